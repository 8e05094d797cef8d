/*
 * Holds the notification settings, which are filled either through chained setters or from Remote
 * Config under CONFIG_TAG. Most fields use nullable wrappers or arrays so that "unset" (null) can
 * be told apart from false or empty. That lets mergeData overlay only the fields another instance
 * actually sets. The query methods turn unset values into defaults, and toString serialises the
 * object through NotificationManager's shared Gson.
 */
package com.eldatec.libs.notifications;

import android.text.TextUtils;

import com.eldatec.libs.remoteconfig.RemoteConfigCustomDataType;

/**
 * Notification configuration.
 */
@SuppressWarnings("WeakerAccess")
public class NotificationConfig implements RemoteConfigCustomDataType<NotificationConfig> {
    /**
     * The Remote Config tag for the notification configuration.
     */
    public static final String CONFIG_TAG = "TFGNotifications";

    /**
     * Whether notifications are to be enabled or not.
     */
    private Boolean enabled;

    /**
     * Default title for notification.
     */
    private String defaultTitle;

    /**
     * The icon to be displayed as small icon in notifications.
     */
    private Integer defaultIcon;

    /**
     * The set of days in which to schedule delayed notifications.
     */
    private int[] retentionDays;

    /**
     * Title for retention-based notifications.
     */
    private String retentionTitle;

    /**
     * The set of messages to be displayed in delayed notifications.
     */
    private String[] retentionMessages;

    /**
     * Whether the notifications should wake up the device or not.
     */
    private Boolean wakeUp;

    /**
     * Time, in milliseconds, of the vibration pattern to use for notifications.
     */
    private long[] vibrationPattern;

    /**
     * Color, ON, and OFF times, in milliseconds, for the notification lights.
     */
    private Integer lightColorArgb, lightOnMs, lightOffMs;

    /**
     * Whether notifications should sound or not.
     */
    private Boolean soundEnabled;

    /**
     * Whether remote notifications should be shown or not.
     */
    private Boolean remoteEnabled;

    /**
     * The project number for GCM notifications.
     */
    private String gcmProjectNumber;

    /**
     * The application name to be informed to the backend for GCM notifications.
     */
    private String gcmAppName;

    /**
     * The notification channel.
     */
    private String channelId;

    /**
     * Retrieves whether notifications are enabled.
     */
    public boolean isEnabled() {
        // Unset (null) counts as disabled.
        return Boolean.TRUE.equals(this.enabled);
    }

    /**
     * Defines whether notifications are enabled.
     *
     * @param enabled True to enable notifications, false to disable.
     * @return This for chaining purposes.
     */
    public NotificationConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Retrieves the default title for the notification.
     */
    public String getDefaultTitle() {
        return this.defaultTitle;
    }

    /**
     * Defines the default title for notifications.
     *
     * @param title Default title for the notification.
     * @return This for chaining purposes.
     */
    public NotificationConfig setDefaultTitle(String title) {
        this.defaultTitle = title;
        return this;
    }

    /**
     * Retrieves the default icon for the notification.
     */
    public Integer getDefaultIcon() {
        return this.defaultIcon;
    }

    /**
     * Defines the default icon for notifications.
     *
     * @param resourceId Resource ID of the default notification icon.
     * @return This for chaining purposes.
     */
    public NotificationConfig setDefaultIcon(Integer resourceId) {
        this.defaultIcon = resourceId;
        return this;
    }

    /**
     * Retrieves the list of delay (in days) for scheduled notifications.
     */
    public int[] getRetentionDays() {
        return this.retentionDays;
    }

    /**
     * Defines the list of delay (in days) for scheduled notifications.
     *
     * @param days List of delay to be used for scheduled notifications.
     * @return This for chaining purposes.
     */
    public NotificationConfig setRetentionDays(int[] days) {
        this.retentionDays = days;
        return this;
    }

    /**
     * Retrieves the title for scheduled notifications.
     */
    public String getRetentionTitle() {
        return this.retentionTitle;
    }

    /**
     * Defines the title for scheduled notifications.
     *
     * @param title Title for scheduled notifications.
     * @return This for chaining purposes.
     */
    public NotificationConfig setRetentionTitle(String title) {
        this.retentionTitle = title;
        return this;
    }

    /**
     * Retrieves the list of messages for scheduled notifications.
     */
    public String[] getRetentionMessages() {
        return this.retentionMessages;
    }

    /**
     * Defines the list of messages for scheduled notifications.
     *
     * @param messages List of messages for scheduled notifications.
     * @return This for chaining purposes.
     */
    public NotificationConfig setRetentionMessages(String[] messages) {
        this.retentionMessages = messages;
        return this;
    }

    /**
     * Whether to wake up the device on notifications.
     */
    public Boolean getWakeUp() {
        // Unlike enabled, an unset value defaults to true, so the device wakes up unless it was
        // explicitly turned off.
        return wakeUp == null ? true : wakeUp;
    }

    /**
     * Defines whether to wake up or not the device on notification.
     *
     * @param wakeUp True to enable wake up, false otherwise.
     * @return This for chaining purposes.
     */
    public NotificationConfig setWakeUp(boolean wakeUp) {
        this.wakeUp = wakeUp;
        return this;
    }

    /**
     * Retrieves the vibration pattern.
     */
    public long[] getVibrationPattern() {
        return this.vibrationPattern;
    }

    /**
     * Defines the vibration pattern.
     *
     * @param pattern Vibration pattern timings, in milliseconds.
     * @return This for chaining purposes.
     */
    public NotificationConfig setVibrationPattern(long... pattern) {
        // Stores the array as passed, with no copy. When called with no arguments it stores an
        // empty array, not null.
        this.vibrationPattern = pattern;
        return this;
    }

    /**
     * Defines the color, ON, and OFF times, in milliseconds, for the notification lights.
     *
     * @param argb  Color for the lights to be used.
     * @param onMs  Lights ON time, in milliseconds.
     * @param offMs Lights OFF time, in milliseconds.
     * @return This for chaining purposes.
     */
    public NotificationConfig setLights(int argb, int onMs, int offMs) {
        // All three light values are set together here, but mergeData copies each one separately,
        // so they can end up partly set.
        this.lightColorArgb = argb;
        this.lightOnMs = onMs;
        this.lightOffMs = offMs;
        return this;
    }

    /**
     * Retrieves the light color.
     */
    public Integer getLightColorArgb() {
        return this.lightColorArgb;
    }

    /**
     * Retrieves the ON time, in milliseconds.
     */
    public Integer getLightOnMs() {
        return this.lightOnMs;
    }

    /**
     * Retrieves the OFF time, in milliseconds.
     */
    public Integer getLightOffMs() {
        return this.lightOffMs;
    }

    /**
     * Defines whether to enable sounds or not.
     *
     * @param soundEnabled True to enable sound, false otherwise.
     * @return This for chaining purposes.
     */
    public NotificationConfig setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        return this;
    }

    /**
     * Whether to enable sounds or not.
     */
    public Boolean isSoundEnabled() {
        // Returns null when unset, so callers must handle three states, not two.
        return soundEnabled;
    }

    /**
     * Retrieves whether remote notifications are enabled.
     */
    public boolean isRemoteEnabled() {
        // Unset (null) counts as disabled.
        return Boolean.TRUE.equals(this.remoteEnabled);
    }

    /**
     * Defines whether remote notifications are enabled.
     *
     * @param enabled True to enable remote notifications, false to disable.
     * @return This for chaining purposes.
     */
    public NotificationConfig setRemoteEnabled(boolean enabled) {
        this.remoteEnabled = enabled;
        return this;
    }

    /**
     * Retrieves the GCM project number.
     */
    public String getGcmProjectNumber() {
        return this.gcmProjectNumber;
    }

    /**
     * Defines the GCM project number.
     *
     * @param gcmProjectNumber Project number from the GCM console.
     * @return This for chaining purposes.
     */
    public NotificationConfig setGcmProjectNumber(String gcmProjectNumber) {
        this.gcmProjectNumber = gcmProjectNumber;
        return this;
    }

    /**
     * Retrieves the application name.
     */
    public String getGcmAppName() {
        return this.gcmAppName;
    }

    /**
     * Defines the application name.
     *
     * @param gcmAppName Name of the application.
     * @return This for chaining purposes.
     */
    public NotificationConfig setGcmAppName(String gcmAppName) {
        this.gcmAppName = gcmAppName;
        return this;
    }

    /**
     * Checks whether the configuration is fit for scheduling retention notifications.
     */
    public boolean shouldScheduleRetentionNotifications() {
        // Every condition must hold: enabled explicitly true, a non-empty title, at least one day,
        // at least one message and a default icon. For example, days {1, 3} with an empty messages
        // array returns false.
        return (Boolean.TRUE.equals(this.enabled)) && (!TextUtils.isEmpty(this.retentionTitle)) && (this.retentionDays != null) && (this.retentionDays.length > 0) && (this.retentionMessages != null) &&
                (this.retentionMessages.length > 0) && (this.defaultIcon != null);
    }

    /**
     * Checks whether remote notifications should be shown.
     */
    public boolean shouldShowRemoteNotifications() {
        // Both flags must be explicitly true; a null in either one hides remote notifications.
        return (Boolean.TRUE.equals(this.enabled)) && (Boolean.TRUE.equals(this.remoteEnabled));
    }

    /**
     * Retrieves the ID for the default notification channel.
     */
    public String getChannelID() {
        // Null until setDefaultChannel or mergeData sets a value.
        return channelId;
    }

    /**
     * Defines the ID for the default notification channel.
     *
     * @param id The ID to be used for the default channel.
     * @return This for chaining purposes.
     */
    public NotificationConfig setDefaultChannel(String id) {
        channelId = id;
        return this;
    }

    @Override
    public void mergeData(NotificationConfig other) {
        // Each non-null field of other overwrites this one, and null fields leave the current
        // value in place. defaultTitle and defaultIcon are never merged, so they keep this
        // instance's values. Arrays are shared by reference with other, not copied.
        if (other.enabled != null) {
            this.enabled = other.enabled;
        }

        if (other.retentionTitle != null) {
            this.retentionTitle = other.retentionTitle;
        }

        if (other.retentionDays != null) {
            this.retentionDays = other.retentionDays;
        }

        if (other.retentionMessages != null) {
            this.retentionMessages = other.retentionMessages;
        }

        if (other.remoteEnabled != null) {
            this.remoteEnabled = other.remoteEnabled;
        }

        if (other.gcmProjectNumber != null) {
            this.gcmProjectNumber = other.gcmProjectNumber;
        }

        if (other.gcmAppName != null) {
            this.gcmAppName = other.gcmAppName;
        }

        if (other.wakeUp != null) {
            this.wakeUp = other.wakeUp;
        }

        if (other.vibrationPattern != null) {
            this.vibrationPattern = other.vibrationPattern;
        }

        if (other.lightColorArgb != null) {
            this.lightColorArgb = other.lightColorArgb;
        }

        if (other.lightOnMs != null) {
            this.lightOnMs = other.lightOnMs;
        }

        if (other.lightOffMs != null) {
            this.lightOffMs = other.lightOffMs;
        }

        if (other.soundEnabled != null) {
            this.soundEnabled = other.soundEnabled;
        }

        if (other.channelId != null) {
            this.channelId = other.channelId;
        }
    }

    @Override
    public String toString() {
        // Gson omits null fields by default, so unset settings do not appear in the output.
        return NotificationManager.gson.toJson(this);
    }
}
