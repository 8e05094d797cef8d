/*
 * Describes a custom notification layout: a resource package name, a small layout ID, an optional
 * big layout ID and an ordered list of NotificationProperty entries. A caller picks a constructor,
 * chains addProperty calls, then checks hasRequiredElements before relying on the layout.
 */
package com.eldatec.libs.notifications;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The model class for creating customized layout for notification.
 */
public class CustomNotification {
    private String packageName;
    private int remoteViewId;
    /**
     * Stays 0 when the two-argument constructor is used, because only the three-argument
     * constructor assigns it.
     */
    private int bigRemoteViewId;
    private List<NotificationProperty> properties = new ArrayList<>();

    /**
     * Creates a new customized notification model that will use the specified RemoteView layout ID.
     *
     * @param packageName  String containing the URI that represents the resources package.
     * @param smallRemoteViewId The ID of the RemoteView layout to be used in the Notification.
     */
    public CustomNotification(String packageName, int smallRemoteViewId) {
        this.packageName = packageName;
        this.remoteViewId = smallRemoteViewId;
    }

    /**
     * Creates a new customized notification model that will use the specified RemoteView layout ID.
     *
     * @param packageName  String containing the URI that represents the resources package.
     * @param smallRemoteViewId The ID of the RemoteView layout to be used in the Notification small views.
     * @param bigRemoteViewId   The ID of the RemoteView layout to be used in the Notification big views.
     */
    public CustomNotification(String packageName, int smallRemoteViewId, int bigRemoteViewId) {
        this.packageName = packageName;
        this.remoteViewId = smallRemoteViewId;
        this.bigRemoteViewId = bigRemoteViewId;
    }

    /**
     * Adds a property to the customized notification layout object.
     *
     * @param property Non null NotificationProperty object with the property type, view and value.
     */
    public CustomNotification addProperty(@NonNull final NotificationProperty property) {
        // Properties are appended in call order and duplicates are kept. The method returns this
        // so calls can be chained.
        this.properties.add(property);
        return this;
    }

    public List<NotificationProperty> getProperties() {
        // Returns the live list rather than a copy, so changes made by a caller are seen by this
        // object.
        return properties;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getRemoteViewId() {
        return remoteViewId;
    }

    public int getBigRemoteViewId() {
        return bigRemoteViewId;
    }

    /**
     * Checks for the required elements of the customized layout to be set.
     *
     * @return true when it has the minimum data required, otherwise it returns false.
     */
    public boolean hasRequiredElements() {
        // Only the package name and the small layout ID are required; the big layout ID is not
        // checked. For example, ("pkg", 0, 5) fails because the small ID is 0, while ("pkg", 7)
        // passes.
        return !TextUtils.isEmpty(packageName) && this.remoteViewId != 0;
    }
}
