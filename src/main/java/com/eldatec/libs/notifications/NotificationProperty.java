/*
 * Describes one change to a custom remote view: a kind, the target view id and the value to apply.
 * Instances come only from the static factories, and each factory pairs a PropertyType with the
 * value type it stores. The code that applies a property reads the value back through the generic
 * getData.
 */
package com.eldatec.libs.notifications;

/**
 * Wrapper for a property to be set in a custom remote view. Use the static helpers to create new
 * instances.
 */

public class NotificationProperty {

    private PropertyType type;
    private int viewId;
    private Object data;

    /**
     * Private, so every instance comes from a factory and its type matches its value.
     */
    private NotificationProperty(PropertyType type, int viewId, Object data) {
        this.type = type;
        this.viewId = viewId;
        this.data = data;
    }

    public PropertyType getType() {
        return type;
    }

    // Must match R.id.*
    public int getViewId() {
        return viewId;
    }

    // Must match right type
    public <T> T getData() {
        // Unchecked cast: T is whatever the caller assigns to, so reading a text property as
        // Integer throws ClassCastException at the caller's assignment, not here. text and
        // imageViewUrl store a String; textColor and imageViewResource store a boxed Integer.
        return (T) data;
    }

    // ---------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------- HELPERS

    /**
     * Setup the runtime value (string) for a text view.
     *
     * @param viewId R.id.xxx of the text view
     * @param text string value to set
     * @return instance parametrized to be processed according to those static parameters
     */
    public static NotificationProperty text(int viewId, String text) {
        return new NotificationProperty(PropertyType.SET_TEXT, viewId, text);
    }

    /**
     * Setup the runtime value (int) for text color.
     *
     * @param viewId R.id.xxx of the text view
     * @param color color int value
     * @return instance parametrized to be processed according to those static parameters
     */
    public static NotificationProperty textColor(int viewId, int color) {
        // The int color is autoboxed to Integer.
        return new NotificationProperty(PropertyType.SET_TEXT_COLOR, viewId, color);
    }

    /**
     * Setup the runtime value (int) for image resource.
     *
     * @param viewId R.id.xxx of the image view
     * @param drawableRes R.drawable.xxx
     * @return instance parametrized to be processed according to those static parameters
     */
    public static NotificationProperty imageViewResource(int viewId, int drawableRes) {
        return new NotificationProperty(PropertyType.IMAGE_VIEW_RESOURCE, viewId, drawableRes);
    }

    /**
     * Setup the runtime value (string) for image url.
     *
     * @param viewId R.id.xxx of the image view
     * @param url image url
     * @return instance parametrized to be processed according to those static parameters
     */
    public static NotificationProperty imageViewUrl(int viewId, String url) {
        return new NotificationProperty(PropertyType.IMAGE_VIEW_URL, viewId, url);
    }
}
