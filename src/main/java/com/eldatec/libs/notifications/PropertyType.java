package com.eldatec.libs.notifications;

/** What a NotificationProperty does to its view. */
public enum PropertyType {
    SET_TEXT,
    SET_TEXT_COLOR,
    IMAGE_VIEW_RESOURCE,
    IMAGE_VIEW_URL
}
