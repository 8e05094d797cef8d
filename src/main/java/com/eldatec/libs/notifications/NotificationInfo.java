/*
 * Models one notification request as a mutable bean whose with* setters chain: callers fill it,
 * NotificationManager checks it, and prepareForDisplay fills unset fields from the stored config
 * and assigns a fresh id just before it is shown or scheduled. The object moves between components
 * as Gson JSON stored under the TAG intent extra, and fromIntent, fromBundle and fromJson turn
 * that extra back into an object. The boxed fields use null to mean "not set", so a config default
 * applies only where the caller gave no value. The transient texts and delays are used up before
 * serialization and are not part of the JSON. Equality and hashing use only the id.
 */
package com.eldatec.libs.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Info about a notification to show, including texts, icons and other characteristics.
 */
public class NotificationInfo implements Serializable {

    /**
     * One shared Gson instance serves both toJson and fromJson. Gson reads and writes fields
     * directly, so every non-transient field below is part of the JSON form.
     */
    private static final Gson gson = new Gson();

    /**
     * Zero until prepareForDisplay draws a value from the store. After that it is the request code
     * of the alarm's PendingIntent and the only input to equals and hashCode.
     */
    private int id;
    private String code;
    private Integer bigPicture;
    private String bigPictureUrl;
    private String bigPictureTitle;
    private Integer colorArgb;
    private String bigPictureText;
    private int smallIcon;
    private int largeIcon;
    /**
     * The boxed light, wake-up and sound fields stay null until set. prepareForDisplay uses that
     * null to tell an unset value from an explicit one, and copies the config default only in the
     * unset case.
     */
    private Integer lightColorArgb;
    private Integer lightOnMs;
    private Integer lightOffMs;
    private long[] vibrationPattern;
    private Boolean wakeUp;
    private String title;
    private String text;
    private String targetActivity;
    private boolean targetMain;
    private String group;
    private int priority = NotificationCompat.PRIORITY_DEFAULT;
    private int visibility = 0;
    private boolean autoCancel = true;
    private Boolean defaultSound;
    private String ticker;
    private boolean remote;
    private CustomNotification customNotification;
    /**
     * A null channel lets prepareForDisplay take the channel from the config.
     */
    private String channelId;

    /**
     * Values pass through JSON, so an int put here comes back from fromJson as a Double. That is
     * why the numeric getExtra overloads accept any Number.
     */
    private Map<String, Object> extras;
    /**
     * Transient, so Gson skips it. prepareForDisplay must pick a text from it before the JSON is
     * written.
     */
    private transient String[] randomTexts;
    /**
     * Transient too, so a copy rebuilt from JSON carries no delays and its isTimestamped is false.
     * The delays are read only while NotificationManager schedules.
     */
    private transient List<Long> delayInMillis = new ArrayList<>();

    /**
     * Absolute trigger time in wall-clock milliseconds. It is package-visible so
     * NotificationManager can set it to now plus one delay before scheduleAlarm hands it to
     * AlarmManager.
     */
    Long timestamp;

    /**
     * targetMain starts true, so a pressed notification opens the launch activity unless
     * withTargetActivity or withTargetMain(false) changes that.
     */
    public NotificationInfo() {
        targetMain = true;
    }

    public int getId() {
        return id;
    }

    private void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    /**
     * Set the code used to identify notifications of the same type.
     * @param code notification identifier in the scope of the app, ex: "abandoned_gears"
     * @return NotificationInfo
     */
    public NotificationInfo withCode(String code) {
        this.code = code;
        return this;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    /**
     * Set up the icon to display on the status bar when this notification is shown.
     * @param smallIcon drawable resource of the icon
     * @return NotificationInfo
     */
    public NotificationInfo withSmallIcon(@DrawableRes int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public int getLargeIcon() {
        return largeIcon;
    }

    /**
     * Set up the large icon when this notification is enlarged.
     * @param largeIcon drawable resource of the icon
     * @return NotificationInfo
     */
    public NotificationInfo withLargeIcon(@DrawableRes int largeIcon) {
        this.largeIcon = largeIcon;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Set up notification priority, clamped between the minimum and maximum priority levels.
     * @param priority one of {@link NotificationCompat#PRIORITY_MAX}, {@link NotificationCompat#PRIORITY_HIGH},
     * {@link NotificationCompat#PRIORITY_DEFAULT}, {@link NotificationCompat#PRIORITY_LOW},
     * {@link NotificationCompat#PRIORITY_MIN}
     * @return NotificationInfo
     */
    public NotificationInfo withPriority(int priority) {
        // PRIORITY_MIN is -2 and PRIORITY_MAX is 2, so withPriority(5) stores 2 and
        // withPriority(-7) stores -2. Values already in range pass unchanged.
        this.priority = Math.min(NotificationCompat.PRIORITY_MAX,
                Math.max(NotificationCompat.PRIORITY_MIN, priority));
        return this;
    }

    public int getVisibility() {
        return visibility;
    }

    /**
     * Set up notification visibility level, clamped between secret and public.
     * @param visibility one of {@link NotificationCompat#VISIBILITY_PRIVATE},
     * {@link NotificationCompat#VISIBILITY_PUBLIC}, {@link NotificationCompat#VISIBILITY_SECRET}
     * @return NotificationInfo
     */
    public NotificationInfo withVisibility(int visibility) {
        // Same clamp between VISIBILITY_SECRET (-1) and VISIBILITY_PUBLIC (1): withVisibility(3)
        // stores 1 and withVisibility(-4) stores -1.
        this.visibility = Math.min(NotificationCompat.VISIBILITY_PUBLIC,
                Math.max(NotificationCompat.VISIBILITY_SECRET, visibility));
        return this;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    /**
     * Set up the ability to cancel on press.
     * @param autoCancel whether the notification is to be cleared when pressed
     * @return NotificationInfo
     */
    public NotificationInfo withAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
        return this;
    }

    public boolean isTargetMain() {
        return targetMain;
    }

    /**
     * Indicates whether the target activity if notification is pressed is the default launch
     * activity.
     * @see NotificationInfo#withTargetActivity(Class)
     * @param targetMain whether to navigate to the default launch activity.
     * @return NotificationInfo
     */
    public NotificationInfo withTargetMain(boolean targetMain) {
        this.targetMain = targetMain;
        return this;
    }

    public Integer getBigPicture() {
        return bigPicture;
    }

    /**
     * Sets a large content bitmap to show on the notification (it will be shown when the
     * notification is enlarged).
     * @param bigPicture drawable resource of the image
     * @return NotificationInfo
     */
    public NotificationInfo withBigPicture(@DrawableRes Integer bigPicture) {
        this.bigPicture = bigPicture;
        return this;
    }

    public String getBigPictureUrl() {
        return bigPictureUrl;
    }

    /**
     * Sets the url of a large content bitmap to show on the notification (it will be shown when
     * the notification is enlarged).
     * @param bigPictureUrl url of the image
     * @return NotificationInfo
     */
    public NotificationInfo withBigPictureUrl(String bigPictureUrl) {
        this.bigPictureUrl = bigPictureUrl;
        return this;
    }

    public Integer getColorArgb() {
        return colorArgb;
    }

    /**
     * Set the color (alpha channel option included) of the notification.
     * @param colorArgb a color int value
     * @return NotificationInfo
     */
    public NotificationInfo withColorArgb(@ColorInt Integer colorArgb) {
        this.colorArgb = colorArgb;
        return this;
    }

    public int getLightColorArgb() {
        // These getters map null to 0, so a caller cannot tell an unset light from a zero one.
        // prepareForDisplay therefore reads the fields, not the getters.
        return lightColorArgb == null ? 0 : lightColorArgb;
    }

    public int getLightOnMs() {
        return lightOnMs == null ? 0 : lightOnMs;
    }

    public int getLightOffMs() {
        return lightOffMs == null ? 0 : lightOffMs;
    }

    /**
     * Setup light parameters.
     * @param argb the color of the LED in ARGB
     * @param onMs the number of milliseconds for the LED to be on while it's flashing
     * @param offMs the number of milliseconds for the LED to be off while it's flashing
     * @return NotificationInfo
     */
    public NotificationInfo withLights(Integer argb, Integer onMs, Integer offMs) {
        lightColorArgb = argb;
        lightOnMs = onMs;
        lightOffMs = offMs;
        return this;
    }

    /**
     * Set up a vibrate pattern.
     * @param pattern alternate off/on buzzer in milliseconds.
     * @return NotificationInfo
     */
    public NotificationInfo withVibration(long... pattern) {
        // The varargs array is stored by reference, so later writes to an array the caller passed
        // in show up here.
        this.vibrationPattern = pattern;
        return this;
    }

    public long[] getVibrationPattern() {
        return vibrationPattern;
    }

    /**
     * Enable default notification sound.
     * @param enabled enable default notification sound.
     * @return NotificationInfo
     */
    public NotificationInfo withDefaultSound(boolean enabled) {
        this.defaultSound = enabled;
        return this;
    }

    public boolean isSoundEnabled() {
        // Only an explicit true enables sound, so a value that was never set and has no config
        // default counts as off. shouldWakeUp treats unset the opposite way.
        return Boolean.TRUE.equals(defaultSound);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Set up the main title that identifies the notification. It can be left null.
     * @param title the notification title string
     * @return NotificationInfo
     */
    public NotificationInfo withTitle(String title) {
        this.title = title;
        return this;
    }

    public String getBigPictureTitle() {
        return bigPictureTitle;
    }

    /**
     * Sets a title for display when the large bitmap is shown.
     * @param title the  title to show under the big image
     * @return NotificationInfo
     */
    public NotificationInfo withBigPictureTitle(String title) {
        bigPictureTitle = title;
        return this;
    }

    public String getText() {
        return text;
    }

    /**
     * Set up the main text descriptor of the notification. It can be left null.
     * @param text the notification content to show
     * @return NotificationInfo
     */
    public NotificationInfo withText(String text) {
        this.text = text;
        return this;
    }

    public String getTicker() {
        return ticker;
    }

    /**
     * Set up a text-only descriptor to show on the status bar.
     * @param ticker the notification ticker to show
     * @return NotificationInfo
     * @see android.app.Notification.Builder#setTicker(CharSequence)
     */
    public NotificationInfo withTicker(String ticker) {
        this.ticker = ticker;
        return this;
    }

    public String getBigPictureText() {
        return bigPictureText;
    }

    /**
     * Sets a text for display when the large bitmap is shown.
     * @param bigPictureText the text to show under the big image
     * @return NotificationInfo
     */
    public NotificationInfo withBigPictureText(String bigPictureText) {
        this.bigPictureText = bigPictureText;
        return this;
    }

    public String getTargetActivity() {
        return targetActivity;
    }

    /**
     * Indicates the target activity if notification is pressed. This also sets "targetMain"
     * to false.
     * @param targetActivity the app activity to open when the notification is pressed.
     * @return NotificationInfo
     * @see #withTargetMain(boolean)
     */
    public NotificationInfo withTargetActivity(Class<? extends Activity> targetActivity) {
        // The class name is stored instead of the Class so it survives JSON. A null argument
        // throws NullPointerException at getName.
        this.targetActivity = targetActivity.getName();
        this.targetMain = false;
        return this;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Sets the group this notification should be grouped with.
     * @param group API-defined key of the notification group
     * @return NotificationInfo
     */
    public NotificationInfo withGroup(String group) {
        this.group = group;
        return this;
    }

    public List<Long> getDelayInMillis() {
        // Returns the live list, so a caller that changes it also changes the alarms this object
        // will produce.
        return delayInMillis;
    }

    public CustomNotification getCustomNotification() {
        return customNotification;
    }

    /**
     * Set up the delay in milliseconds from currentTime to show the notification.
     * @param delay amounts of milliseconds from now
     * @return NotificationInfo
     */
    public NotificationInfo withDelayInMillis(long... delay) {
        // Each withDelay* call replaces all earlier delays, so the last call wins. Several values
        // mean one alarm per value; for example, withDelayInMillis(500, 2000) leads to two alarms.
        delayInMillis.clear();
        for (long l : delay) {
            delayInMillis.add(l);
        }
        return this;
    }

    /**
     * Set up the delay in seconds from currentTime to show the notification.
     * @param delay amounts of seconds from now
     * @return NotificationInfo
     */
    public NotificationInfo withDelayInSeconds(long... delay) {
        delayInMillis.clear();
        for (long l : delay) {
            delayInMillis.add(TimeUnit.SECONDS.toMillis(l));
        }
        return this;
    }

    /**
     * Set up the delay in hours from currentTime to show the notification.
     * @param delay amounts of hours from now
     * @return NotificationInfo
     */
    public NotificationInfo withDelayInHours(long... delay) {
        delayInMillis.clear();
        for (long l : delay) {
            // For example, withDelayInHours(1, 24) stores 3,600,000 and 86,400,000 ms.
            delayInMillis.add(TimeUnit.HOURS.toMillis(l));
        }
        return this;
    }

    /**
     * Set up the delay in days from currentTime to show the notification.
     * @param delay number of days from now
     * @return NotificationInfo
     */
    public NotificationInfo withDelayInDays(int... delay) {
        delayInMillis.clear();
        for (int l : delay) {
            // Each int is widened before conversion, so withDelayInDays(2) stores 172,800,000 ms.
            delayInMillis.add(TimeUnit.DAYS.toMillis(l));
        }
        return this;
    }

    public String[] getRandomTexts() {
        return randomTexts;
    }

    /**
     * Set up an array of texts to pick one for this notification.
     * @param array text array to pick from
     * @return NotificationInfo
     */
    public NotificationInfo withRandomTexts(String[] array) {
        this.randomTexts = array;
        return this;
    }

    /**
     * Completes the object just before display or scheduling. NotificationManager calls it once
     * per shown or scheduled copy, so a notification with three delays is renumbered three times
     * in turn. Config defaults apply only where the field is still null or zero (or the title
     * empty), so values the caller set always win. The store is saved at the end.
     */
    public void prepareForDisplay(NotificationAnalytics store) {
        // Every call draws a new id, so preparing the same object again renumbers it, and its
        // equals and hashCode change with it.
        id = store.nextId();
        if (smallIcon == 0 && store.config.getDefaultIcon() != null) {
            withSmallIcon(store.config.getDefaultIcon());
        }
        if (TextUtils.isEmpty(title) && store.config.getDefaultTitle() != null) {
            withTitle(store.config.getDefaultTitle());
        }
        if (randomTexts != null && randomTexts.length > 0) {
            // Math.random() is in [0,1), so the truncated index is in [0, length). For example,
            // with three texts a draw of 0.7 gives 2.1, which truncates to 2. The picked text
            // overrides any text set with withText.
            int index = (int) (Math.random() * randomTexts.length);
            withText(randomTexts[index]);
        }
        if (vibrationPattern == null && store.config.getVibrationPattern() != null) {
            withVibration(store.config.getVibrationPattern());
        }
        if (wakeUp == null && store.config.getWakeUp() != null) {
            withWakeUp(store.config.getWakeUp());
        }
        if (defaultSound == null && store.config.isSoundEnabled() != null) {
            withDefaultSound(store.config.isSoundEnabled());
        }
        if (lightColorArgb == null && store.config.getLightColorArgb() != null) {
            // Each light part is defaulted separately, and each withLights call passes the other
            // two current values so they survive. Order matters: once the config color is set
            // here, the on/off branches below pass that color on instead of null.
            withLights(store.config.getLightColorArgb(), lightOnMs, lightOffMs);
        }
        if (lightOnMs == null && store.config.getLightOnMs() != null) {
            withLights(lightColorArgb, store.config.getLightOnMs(), lightOffMs);
        }
        if (lightOffMs == null && store.config.getLightOffMs() != null) {
            withLights(lightColorArgb, lightOnMs, store.config.getLightOffMs());
        }
        if (channelId == null && store.config.getChannelID() != null) {
            withChannel(store.config.getChannelID());
        }
        store.save();
    }

    public boolean isRemote() {
        return remote;
    }

    public NotificationInfo withRemote(boolean remote) {
        this.remote = remote;
        return this;
    }

    public boolean shouldWakeUp() {
        // An unset wake-up flag means wake, so only an explicit false, from the caller or the
        // config, stops it.
        return wakeUp == null || wakeUp;
    }

    /**
     * Wake up device with a notification.
     * @param wakeUp whether the notification should wake up the device
     * @return NotificationInfo
     */
    public NotificationInfo withWakeUp(boolean wakeUp) {
        this.wakeUp = wakeUp;
        return this;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public boolean hasExtra(String name) {
        return extras != null && extras.containsKey(name);
    }

    /**
     * Returns the value only when it is stored as a Boolean. A stored string such as "true" falls
     * back to the default.
     */
    public boolean getExtra(String name, boolean defaultValue) {
        if (extras == null) {
            return defaultValue;
        }
        Object value = extras.get(name);
        if (value instanceof Boolean) {
            return (boolean) value;
        }
        return defaultValue;
    }

    public int getExtra(String name, int defaultValue) {
        if (extras == null) {
            return defaultValue;
        }
        Object value = extras.get(name);
        if (value instanceof Number) {
            // Any Number is narrowed, so a Double 3.7 read back from JSON yields 3. Strings that
            // hold digits return the default.
            return ((Number) value).intValue();
        }
        return defaultValue;
    }

    public long getExtra(String name, long defaultValue) {
        if (extras == null) {
            return defaultValue;
        }
        Object value = extras.get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return defaultValue;
    }

    public float getExtra(String name, float defaultValue) {
        if (extras == null) {
            return defaultValue;
        }
        Object value = extras.get(name);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        return defaultValue;
    }

    public double getExtra(String name, double defaultValue) {
        if (extras == null) {
            return defaultValue;
        }
        Object value = extras.get(name);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return defaultValue;
    }

    public String getExtra(String name, String defaultValue) {
        if (extras == null) {
            return defaultValue;
        }
        Object value = extras.get(name);
        if (value instanceof String) {
            return (String) value;
        }
        return defaultValue;
    }

    /**
     * Returns the raw stored object with no type check. A key mapped to null also yields the
     * default.
     */
    public Object getExtra(String name, Object defaultValue) {
        if (extras == null) {
            return defaultValue;
        }
        Object value = extras.get(name);
        return value != null ? value : defaultValue;
    }

    public NotificationInfo withExtras(Map<String, Object> extras) {
        // Replaces the map by reference, and withExtra later writes into that same map.
        this.extras = extras;
        return this;
    }

    public NotificationInfo withExtra(String name, Object value) {
        if (extras == null) {
            // The map is created only on first use, so a notification without extras keeps a null
            // field, which Gson leaves out of the JSON by default.
            extras = new HashMap<>();
        }
        extras.put(name, value);
        return this;
    }

    public NotificationInfo withCustomNotification(@NonNull CustomNotification customNotification) {
        this.customNotification = customNotification;
        return this;
    }

    public boolean isTimestamped() {
        // True whenever at least one delay was set. NotificationManager uses it to choose alarms
        // over an immediate broadcast.
        return !delayInMillis.isEmpty();
    }

    private Long getTimestamp() {
        return timestamp;
    }

    private void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getChannelID() {
        return channelId;
    }

    public NotificationInfo withChannel(String channelId) {
        this.channelId = channelId;
        return this;
    }

    /**
     * Reads the fields directly, so it passes only once an icon, a title and a text are actually
     * present, for example after prepareForDisplay has applied the config defaults. With a custom
     * notification, title and text are not required and the custom view's own check decides
     * instead.
     */
    public boolean hasRequiredElements() {
        if (smallIcon == 0) {
            return false;
        }
        if (customNotification == null && (TextUtils.isEmpty(title) || TextUtils.isEmpty(text))) {
            return false;
        }
        if (customNotification != null && !customNotification.hasRequiredElements()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Only ids are compared, so two notifications that were never prepared (both id 0) are
        // equal whatever their content.
        return id == ((NotificationInfo) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @NonNull
    @Override
    public String toString() {
        // Locale.US keeps the digits of the id in plain ASCII form.
        return String.format(Locale.US, "NotificationInfo[id=%d]", id);
    }

    public String toJson() {
        return gson.toJson(this);
    }

    public static NotificationInfo fromJson(String jsonString) {
        // Null or empty input yields null without calling Gson.
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        return gson.fromJson(jsonString, NotificationInfo.class);
    }

    /**
     * Extra key under which createDisplayIntent stores the JSON and fromBundle reads it back.
     */
    public static final String TAG = "com.eldatec.libs.notifications.extra.notification_info";

    public static NotificationInfo fromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String notifJson = bundle.getString(NotificationInfo.TAG);
        // A bundle without this key gives a null string, and fromJson then returns null.
        return fromJson(notifJson);
    }

    public static NotificationInfo fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        // An intent without extras gives a null bundle, which fromBundle turns into a null result.
        Bundle extras = intent.getExtras();
        return fromBundle(extras);
    }
}
