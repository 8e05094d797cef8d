package com.eldatec.libs.core;

/**
 * Receives the events fired through EventManager, on the main thread. Returning true claims the
 * event, so the listeners after this one don't get it.
 */
public interface EventListener {
    boolean onEventReceived(Object event);
}
