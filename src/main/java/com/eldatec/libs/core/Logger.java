/*
 * Routes debug and warning lines to one replaceable LogListener, but only while the static enabled
 * flag is set. Each call turns its source into a short tag, formats the message with String.format
 * under the US locale, and hands level, tag and text to the listener. The default listener
 * discards everything, so setListener is needed to see any output.
 */
package com.eldatec.libs.core;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

public class Logger {

    private static final LogListener defaultListener = new LogListener();
    /**
     * setListener(null) restores the no-op default, so this field is never null.
     */
    private static LogListener listener = defaultListener;

    /**
     * Starts false, so every log and warn call is dropped until setEnabled(true).
     */
    private static boolean enabled = false;
    private static final String packagePrefix = "com.eldatec.libs.";

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void setListener(LogListener listener) {
        Logger.listener = listener != null ? listener : defaultListener;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Log statement.
     */
    public static void log(Object source, String message, Object... args) {
        if (enabled) {
            String senderName = describeSource(source);
            // Formatting happens only inside the enabled check, so disabled logging skips that
            // work.
            message = formatMessage(message, args);

            listener.onLogReceived(Log.DEBUG, senderName, message);
        }
    }

    public static void warn(Object object, Throwable throwable) {
        if (enabled) {
            String senderName = describeSource(object);
            // Only the throwable's message is passed on, not its stack trace.
            listener.onLogReceived(Log.WARN, senderName, throwable.getMessage());
        }
    }

    public static void warn(Object object, String message, Throwable throwable) {
        if (enabled) {
            String senderName = describeSource(object);
            listener.onLogReceived(Log.WARN, senderName, message + " - " + throwable.getMessage());
        }
    }

    public static void warn(Object object, String message, Object... args) {
        if (enabled) {
            String senderName = describeSource(object);
            message = formatMessage(message, args);
            listener.onLogReceived(Log.WARN, senderName, message);
        }
    }

    /**
     * Turns the source into a tag: a String is used as is, null gives "?". Example:
     * com.eldatec.libs.core.Logger becomes "core:Logger", and other packages give the simple name.
     */
    private static String describeSource(Object source) {
        if (source == null) {
            return "?";
        }

        if (source instanceof String) {
            return (String) source;
        }

        Class<?> clazz;

        if (source instanceof Class<?>) {
            clazz = (Class<?>) source;

        } else {
            clazz = source.getClass();
        }

        String className = clazz.getName();

        if (!className.startsWith(packagePrefix)) {
            return clazz.getSimpleName();

        } else {
            // Takes the first segment after the prefix as the module name; a class directly in the
            // prefix package has no further dot, so com.eldatec.libs.Foo gives "Foo:Foo".
            int endpoint = className.indexOf('.', packagePrefix.length());
            if (endpoint < 0) {
                endpoint = className.length();
            }
            return className.substring(packagePrefix.length(), endpoint) + ":" + clazz.getSimpleName();
        }
    }

    private static String formatMessage(String message, Object... args) {
        try {
            // A stray % or a missing argument throws an IllegalFormatException subclass, and the
            // raw text is then returned unchanged.
            message = String.format(Locale.US, message, args);

        } catch (IllegalFormatException e) {
            // Nothing to do here, at least we have the message to work with
        }
        return message;
    }

    /**
     * Override onLogReceived to capture output; level carries android.util.Log constants such as
     * Log.DEBUG and Log.WARN.
     */
    public static class LogListener {
        public void onLogReceived(int level, String source, String message) {}
    }
}
