package com.eldatec.libs.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class EventManager {

    /**
     * Insertion order is the dispatch order, and adding the same listener twice has no effect.
     */
    private final Set<EventListener> listeners = new LinkedHashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final EventManager instance = new EventManager();

    public synchronized void register(EventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Matches the exact runtime class only; subclasses of clazz stay registered.
     */
    public synchronized void unregister(Class<?> clazz) {
        Iterator<EventListener> iterator = listeners.iterator();

        while (iterator.hasNext()) {
            Class<?> listenerType = iterator.next().getClass();

            if (clazz.equals(listenerType)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns before any listener runs. Delivery happens later on the main looper, and null events
     * are dropped.
     */
    public void fire(final Object event) {
        if (event == null) {
            return;
        }

        // Always handle the event on the main thread
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                // Iterates a copy, taken under the lock, so listeners may register or unregister
                // during dispatch without breaking the loop.
                Iterator<EventListener> iterator;
                synchronized (EventManager.this) {
                    iterator = new ArrayList<>(listeners).iterator();
                }

                while (iterator.hasNext()) {
                    EventListener listener = iterator.next();

                    try {
                        if (listener.onEventReceived(event)) {
                            // The listener claimed the event, remaining listeners are skipped
                            return;
                        }
                    } catch (Exception e) {
                        // Never let execution fail because there's one listener which might fail on a callback
                    }
                }
            }
        });
    }

    public static EventManager get() {
        return instance;
    }
}
