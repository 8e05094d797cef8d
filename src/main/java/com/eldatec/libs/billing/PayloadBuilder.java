package com.eldatec.libs.billing;

import java.util.Map;

/** Gives the custom fields sent with each receipt for verification. */
public interface PayloadBuilder {
    Map<String, String> onPayloadRequested();
}
