/*
 * Holds one process-wide analytics hub that sends events to the configured trackers (Topaz and/or
 * Flurry) and to registered listeners. Builder collects settings, and its finishInit creates the
 * instance that getInstance returns. Sessions are reference-counted: each startSession must be
 * paired with an endSession, and only the first start and the last end reach the trackers. Events
 * sent while no session is open are serialized with Gson into SharedPreferences and replayed when
 * the next session starts. sendEventOnce also keeps a flag per event name in the same preferences,
 * so such an event is dispatched once across launches.
 */
package com.eldatec.libs.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.localytics.android.SupportedPlatforms;
import com.localytics.android.TopazClient;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.monitoring.Monitoring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

public class AnalyticsManager {

    public static final String SHARED_PREFERENCE_TAG = "Analytics";
    protected static AnalyticsManager instance;
    public static final Gson GSON = new Gson();
    // Stored pending events are split with this separator, so it must not change.
    private static final String EVENT_SEPARATOR = "<#!E!#>";
    private static final String PENDING_EVENTS_KEY = "pending_events";
    /**
     * Topaz, when enabled, is added before Flurry, so start, end, event and screen calls reach the
     * trackers in that order.
     */
    private final List<AnalyticsTracker> sessionTrackers;
    private final Set<AnalyticsEventModifier> eventModifiers;
    private final Set<AnalyticsHeaderModifier> headerModifiers;
    private final Set<AnalyticsSessionListener> sessionListeners;
    private final Set<AnalyticsListener> analyticsListeners;
    private final Context appContext;
    /**
     * Shared by the pending-event list and the sendEventOnce flags, which are stored under the
     * bare event name.
     */
    private SharedPreferences preferences;
    private boolean debug;
    /**
     * Number of startSession calls not yet matched by endSession; a session counts as active
     * whenever this is above zero.
     */
    private int refCount;
    private GDPRHelper gdprHelper;

    protected AnalyticsManager(String flurryAppKey, boolean useTopaz, Context context,
            boolean debug, boolean topazSynchronousServer, SupportedPlatforms platform,
            GDPRHelper gdprHelper) {
        // Strip the activity to application
        this.appContext = context.getApplicationContext();
        this.sessionTrackers = new ArrayList<>();
        this.eventModifiers = new LinkedHashSet<>();
        this.headerModifiers = new LinkedHashSet<>();
        this.sessionListeners = new LinkedHashSet<>();
        this.analyticsListeners = new LinkedHashSet<>();
        this.preferences = context.getSharedPreferences(SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE);
        this.gdprHelper = gdprHelper;
        this.debug = debug;

        if (useTopaz) {
            this.sessionTrackers.add(new TopazTracker(topazSynchronousServer, platform));
        }
        // Runs after the Topaz tracker is created, so a null GDPRHelper fails here with an
        // AssertionFailedError before Flurry or Monitoring is set up.
        Assert.assertNotNull("You must set the gdprHelper", gdprHelper);
        // Without a Flurry key no Flurry tracker exists; with neither Topaz nor a key, events are
        // still logged and passed to listeners but reach no tracker.
        if (flurryAppKey != null) {
            this.sessionTrackers.add(new FlurryTracker(flurryAppKey, gdprHelper));
        }

        Monitoring.init(context).withDebug(debug).build();
    }

    /**
     * Throws instead of returning null until Builder.finishInit has assigned the instance.
     */
    public static AnalyticsManager getInstance() {
        if (instance != null) return instance;
        throw new IllegalArgumentException("You must call init() first");
    }

    /**
     * Example: two activities start, so refCount goes 1 then 2, and trackers start only on the
     * first call. Ending one activity gives 1 and returns early; ending the other gives 0 and
     * closes the session.
     */
    public synchronized void startSession(Activity activity) {
        refCount++;
        Logger.log(this, "Start session requested; refCount=" + refCount);
        if (refCount > 1) return;

        for (AnalyticsTracker item : sessionTrackers) item.start(activity);
        for (AnalyticsSessionListener item : sessionListeners) item.onSessionStarted();
        for (AnalyticsListener listener : analyticsListeners) listener.onSessionStarted();
        // Runs after refCount is raised and the trackers are started, so replayed events find an
        // active session and are dispatched rather than queued again.
        flushPendingEvents();

        Monitoring.onStart();
        GdprSessionStarter.start(this, gdprHelper);
    }

    public synchronized void endSession(Activity activity) {
        refCount--;
        Logger.log(this, "End session requested; refCount=" + refCount);
        // An unmatched end would push the count below zero; it is reset to 0 and ends nothing, so
        // the next startSession opens a session at 1.
        if (refCount > 0) return;
        if (refCount < 0) {
            refCount = 0;
            return;
        }

        for (AnalyticsTracker item : sessionTrackers) item.end(activity);
        for (AnalyticsSessionListener item : sessionListeners) item.onSessionEnded();
        for (AnalyticsListener listener : analyticsListeners) listener.onSessionEnded();

        Monitoring.onStop();
    }

    public void sendEvent(String name) {
        this.sendEvent(name, null);
    }

    public void sendEvent(String name, Map<String, String> params) {
        if (name == null) {
            Logger.warn(this, "Sending Null event");
            return;
        }

        // Listeners hear every non-null event with once=false, even when no session is open and
        // the event is only queued.
        for (AnalyticsListener listener : analyticsListeners) {
            listener.onEvent(name, params, false);
        }

        this.dispatchEvent(name, params);
    }

    /**
     * Send an event only once. Even accross separate launches of the app
     * @param name the event name
     * @return true if the event has not been sent before, false otherwise
     */
    public boolean sendEventOnce(String name) {
        return sendEventOnce(name, null);
    }

    /**
     * Send an event only once. Even accross separate launches of the app
     * @param name the event name
     * @param params The params to send
     * @return true if the event has not been sent before, false otherwise
     */
    public boolean sendEventOnce(String name, Map<String, String> params) {
        if (name == null) {
            Logger.warn(this, "Sending Null event");
            return false;
        }

        // Listeners are notified with once=true before the flag check, so they also see repeated
        // calls that are not sent.
        for (AnalyticsListener analyticsListener : analyticsListeners) {
            analyticsListener.onEvent(name, params, true);
        }

        // The flag is written only when the event is actually dispatched. With no session open the
        // event is queued with once=true, possibly several times, but each copy passes this check
        // again on replay, so only the first is sent.
        if (!preferences.getBoolean(name, false)) {
            if (isSessionActive()) {
                this.dispatchEvent(name, params);
                // Flag that event as sent
                preferences.edit().putBoolean(name, true).apply();
            } else {
                storePendingEvent(name, params, true);
            }
            // Returns true both when the event is dispatched and when it is queued, since in both
            // cases it had not been flagged yet.
            return true;
        }

        return false;
    }

    /**
     * Both public send paths end here: the event is queued when no session is active; otherwise
     * its params are cleaned and handed to every tracker.
     */
    private void dispatchEvent(String name, Map<String, String> params) {
        if (!isSessionActive()) {
            storePendingEvent(name, params, false);
            return;
        }

        if (params != null) {
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries with a null or empty key or value are removed from the caller's own map,
                // e.g. {level=3, mode=""} becomes {level=3} before any tracker sees it.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    Logger.warn(this, "Send event '%s' - Removing invalid attribute: '%s'='%s'",
                            name, key, value);
                    iterator.remove();
                }
            }
        }

        try {
            params = applyEventModifiers(name, params);

            for (AnalyticsTracker item : sessionTrackers) item.sendEvent(name, params);
            Logger.log(this, "Event %s - Params: %s", name, params);
        } catch (Exception e) {
            // In debug mode the failure is rethrown; otherwise it is dropped, and trackers after
            // the failing one do not receive this event.
            if (debug) throw e;
        }
    }

    /**
     * Modifiers run in the order they were added and may edit the passed map before the trackers
     * read it; an event without params gets a new map for them, which is returned.
     */
    private Map<String, String> applyEventModifiers(String name, Map<String, String> params) {
        if (!this.eventModifiers.isEmpty()) {
            if (params == null) params = new HashMap<>();

            for (AnalyticsEventModifier modifier : this.eventModifiers) {
                modifier.editParameters(name, params);
            }
        }
        return params;
    }

    /**
     * Unlike events, screens are neither queued nor checked against the session count, and only
     * IllegalStateException is caught.
     */
    public void trackScreen(String name) {
        try {
            for (AnalyticsTracker item : sessionTrackers) item.trackScreen(name);
            Logger.log(this, "Track screen %s", name);
        }catch (IllegalStateException e) {
            if(debug) throw e;
        }
    }

    /**
     * Replays through the public send methods, so listeners are notified again and once-events are
     * checked against their flags again; the stored list is deleted only after every event has
     * been replayed.
     */
    private void flushPendingEvents() {
        PendingEvent[] pendingEvents = this.getPendingEvents();

        if (pendingEvents != null) {
            Logger.log(this, "Flushing pending events now");
            for (PendingEvent event : pendingEvents) {
                if (event.once) {
                    sendEventOnce(event.name, event.params);
                } else {
                    sendEvent(event.name, event.params);
                }
            }

            preferences.edit().remove(PENDING_EVENTS_KEY).apply();
        }
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Null throws in debug mode and is ignored otherwise; adding the same modifier twice has no
     * effect because the set keeps one copy.
     */
    public void addEventModifier(AnalyticsEventModifier modifier) {
        if (modifier == null) {
            if (this.debug) throw new IllegalArgumentException("The modifier cannot be null");
            return;
        }

        eventModifiers.add(modifier);
    }

    public void removeEventModifier(AnalyticsEventModifier modifier) {
        eventModifiers.remove(modifier);
    }

    Set<AnalyticsEventModifier> getEventModifiers() {
        return eventModifiers;
    }

    public void addHeaderModifier(AnalyticsHeaderModifier modifier) {
        if (modifier == null) {
            if (this.debug) throw new IllegalArgumentException("The modifier cannot be null");
            return;
        }

        headerModifiers.add(modifier);
    }

    public void removeHeaderModifier(AnalyticsHeaderModifier modifier) {
        headerModifiers.remove(modifier);
    }

    /**
     * Builds a fresh map on every call, so callers may keep or change it. With no modifiers the
     * map is empty; outside debug mode, a failing modifier leaves the entries written up to that
     * point.
     */
    public Map<String, String> createHeader() {
        Map<String, String> header = new HashMap<>();
        if (this.headerModifiers.isEmpty()) return header;

        try {
            for (AnalyticsHeaderModifier modifier : this.headerModifiers) {
                if (modifier != null) modifier.editHeader(header);
            }
        }catch (Exception e) {
            if (debug) throw e;
        }

        return header;
    }

    /** @deprecated use {@link #addListener(AnalyticsListener)} instead */
    @Deprecated
    public void addSessionListener(AnalyticsSessionListener sessionListener) {
        if (sessionListener == null) {
            if (debug) throw new IllegalArgumentException("The listener cannot be null");
            return;
        }
        sessionListeners.add(sessionListener);
    }

    /** @deprecated use {@link #removeListener(AnalyticsListener)} instead */
    @Deprecated
    public void removeSessionListener(AnalyticsSessionListener listener) {
        sessionListeners.remove(listener);
    }

    /**
     * Unlike the other add methods, this also logs a warning for a null listener outside debug
     * mode.
     */
    public void addListener(AnalyticsListener listener) {
        if (listener == null) {
            if (debug) throw new IllegalArgumentException("The listener cannot be null");
            Logger.warn(this, "Tried to add a null analytics listener");
            return;
        }
        analyticsListeners.add(listener);
    }

    public void removeListener(AnalyticsListener listener) {
        analyticsListeners.remove(listener);
    }

    private boolean isSessionActive() {
        return refCount > 0;
    }

    /**
     * Appends one Gson-serialized PendingEvent to a single stored string, e.g. two queued events
     * become json1 + separator + json2; apply() writes asynchronously.
     */
    private void storePendingEvent(String name, Map<String, String> params, boolean once) {
        Logger.warn(this, "Event '%s' will be sent when a session is started - Params: %s", name, params);
        PendingEvent pendingEvent = new PendingEvent(name, params, once);
        String json = GSON.toJson(pendingEvent);
        String jsonList = preferences.getString(PENDING_EVENTS_KEY, null);
        if (!TextUtils.isEmpty(jsonList)) {
            jsonList += EVENT_SEPARATOR + json;
        } else {
            jsonList = json;
        }

        preferences.edit().putString(PENDING_EVENTS_KEY, jsonList).apply();
    }

    @Nullable
    private PendingEvent[] getPendingEvents() {
        String jsonList = preferences.getString(PENDING_EVENTS_KEY, null);
        if (TextUtils.isEmpty(jsonList)) return null;

        // String.split takes a regex, and the separator contains no regex metacharacters, so it
        // matches literally.
        String[] pendingEvents = jsonList.split(EVENT_SEPARATOR);
        PendingEvent[] eventArray = new PendingEvent[pendingEvents.length];
        for (int i = 0; i < pendingEvents.length; i++) {
            eventArray[i] = GSON.fromJson(pendingEvents[i], PendingEvent.class);
        }

        return eventArray;
    }

    /** @deprecated use {@link AnalyticsInfoRetriever#isFirstRun(Context)} instead */
    @Deprecated
    public boolean isFirstRun() {
        return AnalyticsInfoRetriever.isFirstRun(this.appContext);
    }

    /** @deprecated use {@link TopazClient#getInfo(String)} instead */
    @Deprecated
    @Nullable
    public String getInfo(AnalyticsInfo analyticsInfo) {
        return getInfo(analyticsInfo, null);
    }

    /** @deprecated use {@link TopazClient#getInfo(String)} instead */
    @Deprecated
    public String getInfo(AnalyticsInfo analyticsInfo, String defaultValue) {
        String result;

        // IS_FRESH_INSTALL is answered locally from the first-run check; every other value is
        // looked up in TopazClient by its enum name.
        switch (analyticsInfo) {
            case IS_FRESH_INSTALL:
                result = String.valueOf(isFirstRun());
                break;
            default:
                result = TopazClient.getInfo(analyticsInfo.name());
                break;
        }

        // Both null and empty results fall back to defaultValue.
        if (TextUtils.isEmpty(result)) {
            return defaultValue;
        } else {
            return result;
        }
    }

    public static Builder init(Context context, @NonNull GDPRHelper gdprHelper) {
        return new Builder(context, gdprHelper);
    }

    public static class Builder {
        private boolean topazEnabled;
        private boolean debugEnabled;
        /**
         * These are HashSets, so duplicates collapse, but finishInit hands modifiers to the
         * manager in hash order, not in the order of the with calls.
         */
        private Set<AnalyticsEventModifier> eventModifiers;
        private Set<AnalyticsHeaderModifier> headerModifiers;
        private Context context;
        private boolean topazSynchronousServer;
        private String flurryKey;
        private SupportedPlatforms platform;
        private GDPRHelper gdprHelper;

        /**
         * Platform defaults to GOOGLE; Topaz and debug stay off unless their with methods are
         * called.
         */
        protected Builder(Context context, @NonNull GDPRHelper gdprHelper) {
            this.context = context;
            this.eventModifiers = new HashSet<>();
            this.headerModifiers = new HashSet<>();
            this.platform = SupportedPlatforms.GOOGLE;
            this.gdprHelper = gdprHelper;
        }

        /** @deprecated use {@link #withTopaz(boolean)} instead */
        @Deprecated
        public Builder withTopaz(boolean enabled, boolean synchronizeServer) {
            this.topazEnabled = enabled;
            this.topazSynchronousServer = synchronizeServer;
            return this;
        }

        public Builder withTopaz(boolean synchronizeServer) {
            // Calling this always enables Topaz.
            this.topazEnabled = true;
            this.topazSynchronousServer = synchronizeServer;
            return this;
        }

        public Builder withGoogleAnalytics(String trackingId) {
            // Intentionally ignored.
            return this;

        }

        public Builder withFlurry(String flurryKey) {
            this.flurryKey = flurryKey;
            return this;
        }

        public Builder withDebug(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            return this;
        }

        public Builder withModifier(AnalyticsEventModifier modifier) {
            this.eventModifiers.add(modifier);
            return this;
        }

        public Builder withModifier(AnalyticsHeaderModifier modifier) {
            this.headerModifiers.add(modifier);
            return this;
        }

        public Builder withPlatform(SupportedPlatforms platform) {
            // A null platform keeps the current value and throws only if withDebug(true) was
            // already called on this builder.
            if (platform == null) {
                if (this.debugEnabled) throw new IllegalArgumentException("Platform cannot be null");
            } else {
                this.platform = platform;
            }

            return this;
        }

        /** @deprecated AnalyticsManager doesn't need to perform any logic when passing the session retention values
         * @noinspection unused */
        @Deprecated
        public Builder withRetention(int[] sessionReferences) {
            return this;
        }

        /**
         * Each call builds a new manager and replaces the static instance, so earlier references
         * keep the old trackers and session count. Null modifiers collected by the builder are
         * then rejected by addEventModifier or addHeaderModifier: thrown in debug mode, skipped
         * otherwise.
         */
        public AnalyticsManager finishInit() {
            AnalyticsManager.instance = new AnalyticsManager(
                    flurryKey,
                    topazEnabled,
                    context,
                    debugEnabled,
                    topazSynchronousServer,
                    platform,
                    gdprHelper);

            for (AnalyticsEventModifier item : this.eventModifiers) {
                AnalyticsManager.instance.addEventModifier(item);
            }

            for (AnalyticsHeaderModifier item : this.headerModifiers) {
                AnalyticsManager.instance.addHeaderModifier(item);
            }

            return AnalyticsManager.instance;
        }
    }
}
