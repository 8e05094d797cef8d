package com.eldatec.libs.billing.operations;

/** An operation that waits in a provider's queue until the running one ends. */
public interface QueuedOperation {
}
