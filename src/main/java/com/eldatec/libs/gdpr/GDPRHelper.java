/*
 * Decides whether the app should ask for GDPR consent and what the current consent answer is. It
 * combines a stored consent value with the device's locale country and an ad-tracking-limit flag
 * fetched on a background thread. One shared instance is made by the Builder. Each fetch, grant or
 * revoke rechecks the state. One-shot callbacks fire once the tracking flag is known and no
 * question is pending. Persistent listeners hear about every change in consent status or in the
 * should-ask answer. Fetch results are always delivered on the main thread.
 */
package com.eldatec.libs.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;

import androidx.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.eldatec.libs.core.DeviceInfoRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Helper Class for GDPR for global user advertising and data consent.
 * This class has 2 main concepts. ShouldAskForConsent & CurrentConsentStatus.
 * ShouldAskForConsent determines if we should ask the user for their consent,
 * if this is true you should interrupt the user with a popup asking it.
 * CurrentConsentStatus is the current answer we have from the user and can
 * be Unknown, NotApplicable, Granted and NotGranted. These permits
 * us to check the exact answer the user had to the popup.
 */
public class GDPRHelper {

    /**
     * Null until Builder.build runs, so getInstance returns null before that.
     */
    private static GDPRHelper instance;

    private static final String SHARED_PREFERENCES_TAG = "TFGGdprHelper";
    private static final String SHARED_PREFERENCES_GDPR_CONSENT = "TFG_GDPR_CONSENT_VALUE";

    private SharedPreferences sharedPreferences;

    /**
     * Three states: null until the first ad-ID fetch finishes, then true or false; null counts as
     * "tracking not enabled".
     */
    private Boolean isAdTrackingLimited;

    /**
     * Last should-ask answer given to listeners. It is first computed in the constructor while the
     * tracking flag is still null, so it starts as false.
     */
    private boolean lastShouldAskForConsentValue;
    /**
     * Starts as null so that the first check always notifies the status listeners once.
     */
    private ConsentStatus lastConsentStatus;

    private String[] gdprCountryCodes = {"AT",
            "BE",
            "BG",
            "HR",
            "CY",
            "CZ",
            "DK",
            "EE",
            "FI",
            "FR",
            "DE",
            "GR",
            "HU",
            "IE",
            "IT",
            "LV",
            "LT",
            "LU",
            "MT",
            "NL",
            "PL",
            "PT",
            "RO",
            "SK",
            "SI",
            "ES",
            "SE",
            "GB"};
    /**
     * Set built from the codes above; lookups need an exact, case-sensitive match.
     */
    private Set<String> gdprCountryCodesSet = new HashSet<>(Arrays.asList(gdprCountryCodes));

    /**
     * One-shot callbacks, cleared after they fire.
     */
    private final List<OnConsentResolvedCallback> callbacks;
    /**
     * Persistent listeners, notified on every change until removed.
     */
    private final Set<OnShouldAskForConsentListener> listeners;

    private ConsentStatus currentConsent;

    // Whether the ad tracking limit is read from the system settings instead of the ads identifier client
    private boolean useAmazonLib;

    // Fetches the ADID again, e.g. at each activity start.
    public void onActivityStart(Context context) {
        // Starts a new background fetch, so a reset ad ID or a changed tracking limit is picked up
        // and consent may have to be asked again.
        updateADID(context);
    }

    /**
     * Consent status.
     * Explained on each possible status.
     */
    public enum ConsentStatus {
        Unknown(0),         // No consent answer is stored yet.
        NotApplicable(1),   // The user is not in a GDPR location or ad tracking is limited.
        Granted(2),         // The user has granted consent.
        NotGranted(3);      // The user has NOT granted consent.

        private final int value;

        ConsentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unlike Enum.valueOf(String), this indexes values() by position. It works because each
         * value equals its ordinal, which saveConsent stores. An int outside 0..3 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static ConsentStatus valueOf(int value) {
            return ConsentStatus.values()[value];
        }
    }

    /**
     * loadConsent must run before shouldAskForConsent, which reads currentConsent; the fetch is
     * started last, once all state exists.
     */
    private GDPRHelper(Context context, boolean useAmazonLib) {
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
        listeners = new HashSet<>();
        callbacks = new LinkedList<>();
        isAdTrackingLimited = null;
        this.useAmazonLib = useAmazonLib;
        loadConsent();
        lastShouldAskForConsentValue = shouldAskForConsent();
        lastConsentStatus = null;
        updateADID(context);
    }

    public static GDPRHelper getInstance() {
        return instance;
    }

    /**
     * Forced fetch of the ADID, to be used every time we should test if the
     * ADID has been reset and requires a new consent.
     * @param context is the context of the application.
     */
    private void updateADID(final Context context) {
        // Fetch on a background thread, then notify on the main thread
        final Handler originalHandler = new Handler(context.getMainLooper());
        // A new thread on each call, because reading the ad info blocks.
        new Thread(new Runnable() {

            @Override
            public void run() {
                fetchAdID(context);

                // Moves back to the main looper, so callbacks and listeners always run on the main
                // thread after a fetch.
                originalHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        checkAndTriggerCallbacks();
                        checkAndTriggerListeners();
                    }
                });
            }
        }).start();
    }

    /**
     * Does nothing if consent is already Granted, so repeated grants neither store nor notify
     * again.
     */
    public void grantConsent() {
        if(currentConsent != ConsentStatus.Granted) {
            currentConsent = ConsentStatus.Granted;
            saveConsent();
            checkAndTriggerCallbacks();
            checkAndTriggerListeners();
        }
    }

    public ConsentStatus getCurrentConsent() {
        // An Unknown answer is shown as NotApplicable when tracking is not enabled, including
        // before the first fetch ends, or outside a listed country. Example: stored Unknown with
        // the tracking flag still null returns NotApplicable.
        if (currentConsent == ConsentStatus.Unknown && (!isAdIDTrackingEnabled() || !checkIfGDPRLocation())) {
             return ConsentStatus.NotApplicable;
        }
        return currentConsent;
    }

    public void revokeConsent() {
        // Mirrors grantConsent: stores and notifies only on a real change to NotGranted.
        if (currentConsent != ConsentStatus.NotGranted) {
            currentConsent = ConsentStatus.NotGranted;
            saveConsent();
            checkAndTriggerCallbacks();
            checkAndTriggerListeners();
        }
    }

    /**
     * Used to determine if we should ask the user for their consent.
     * @return true if we should ask for consent.
     */
    public boolean shouldAskForConsent() {
        // True only in a listed country with tracking known and not limited, when no Granted or
        // NotGranted answer is stored. Example: locale in the set, limit false, consent Unknown
        // gives true; after grantConsent it gives false.
        return checkIfGDPRLocation()
                && isAdIDTrackingEnabled()
                && (currentConsent == ConsentStatus.Unknown || currentConsent == ConsentStatus.NotApplicable);
    }

    private boolean isAdIDTrackingEnabled() {
        return isAdTrackingLimited != null && !isAdTrackingLimited;
    }

    /**
     * Checks if given the preset out of GDPR country codes if the current user is in a location that needs gdpr.
     *
     * @return true if the current user is in a gdpr location.
     */
    public Boolean checkIfGDPRLocation() {
        // Checked again on every call, so a locale change takes effect without rebuilding the set.
        String currentCountryCode = DeviceInfoRetriever.getRegionCode();
        return gdprCountryCodesSet.contains(currentCountryCode);
    }

    /**
     * Adds a callback to be triggered as soon as the shouldAskForConsent and AD Tracking allow reading values.
     * If shouldAskForConsent and AD tracking are already loaded the callback will be triggered asap.
     *
     * @param callback callback to be added to be triggered when allowed.
     */
    public void addOnConsentResolvedCallback(OnConsentResolvedCallback callback) {
        // If we already received AD Tracking answer and don't need to ask for consent
        // we no longer need to add a callback.
        // We trigger the callback directly and move on.
        if (isAdTrackingLimited != null && !shouldAskForConsent() && callback != null) {
            // Already resolved, so the callback runs at once on the calling thread and is never
            // queued.
            callback.onConsentResolved(getCurrentConsent());
        } else {
            if(callback != null) {
                // Kept until a later fetch, grant or revoke finds the state resolved.
                callbacks.add(callback);
            }
        }
    }

    /**
     * Adds a listener that will be adviced as soon as the shouldAskForConsent value changes.
     *
     * @param listener listener to be adviced.
     */
    public void addListener(OnShouldAskForConsentListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a listener to the GDPR.
     *
     * @param listener listener to be removed.
     */
    public void removeListener(OnShouldAskForConsentListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    private void saveConsent() {
        // Stores the ordinal, which the int valueOf in loadConsent turns back into a status.
        sharedPreferences.edit()
                .putInt(SHARED_PREFERENCES_GDPR_CONSENT, currentConsent.ordinal())
                .apply();
    }

    private void loadConsent() {
        // Without a stored value the default is Unknown's ordinal, so a new install starts as
        // Unknown.
        currentConsent = ConsentStatus.valueOf(sharedPreferences.getInt(SHARED_PREFERENCES_GDPR_CONSENT, ConsentStatus.Unknown.ordinal()));
    }

    private void checkAndTriggerCallbacks() {
        // Fires only once the tracking flag is known and no question is pending; clearing the list
        // afterwards makes each callback fire once.
        if (isAdTrackingLimited != null && !shouldAskForConsent()) {
            for (OnConsentResolvedCallback item : callbacks) {
                item.onConsentResolved(getCurrentConsent());
            }
            callbacks.clear();
        }
    }

    private void checkAndTriggerListeners() {
        // Status listeners are told first, then should-ask listeners; each group is notified only
        // when its value has changed since the last check.
        if (lastConsentStatus != getCurrentConsent()) {
            lastConsentStatus = getCurrentConsent();
            triggerConsentStatusListeners();
        }
        if (lastShouldAskForConsentValue != shouldAskForConsent()) {
            lastShouldAskForConsentValue = shouldAskForConsent();
            triggerShouldAskListeners();
        }
    }

    private void triggerConsentStatusListeners() {
        for (OnShouldAskForConsentListener listener : new ArrayList<>(listeners)) {
            listener.gdprConsentStatusUpdated(getCurrentConsent());
        }
    }

    private void triggerShouldAskListeners() {
        for (OnShouldAskForConsentListener listener : new ArrayList<>(listeners)) {
            listener.shouldAskForConsentUpdated(shouldAskForConsent());
        }
    }

    @WorkerThread
    private void fetchAdID(Context context) {
        try {
            if(useAmazonLib) {
                // A nonzero "limit_ad_tracking" system setting means limited; a missing setting
                // throws and falls into the catch below.
                isAdTrackingLimited = Settings.Secure.getInt(context.getContentResolver(),
                        "limit_ad_tracking") != 0;
            } else {
                final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                isAdTrackingLimited = adInfo.isLimitAdTrackingEnabled();
            }
        } catch (Exception ex) {
            // Any failure counts as limited, so consent is never asked and Unknown is reported as
            // NotApplicable.
            isAdTrackingLimited = true;
            ex.printStackTrace();
        }
    }

    /**
     * Builder Class for constructing GDPR Helper.
     */
    public static class Builder {

        private Context context;
        private Set<OnShouldAskForConsentListener> listeners;
        private List<OnConsentResolvedCallback> callbacks;
        /**
         * Defaults to false, so the ads identifier client is used unless withAmazon is called.
         */
        private boolean useAmazonLib;

        public Builder(Context context) {
            this.listeners = new HashSet<>();
            this.callbacks = new ArrayList<>();
            this.context = context;
            this.useAmazonLib = false;
        }

        /**
         * Adds a callback to be triggered as soon as the shouldAskForConsent and AD Tracking allow reading values.
         * If shouldAskForConsent and AD tracking are already loaded the callback will be triggered asap.
         *
         * @param callback callback to be added to be triggered when allowed.
         */
        public void addOnConsentResolvedCallback(OnConsentResolvedCallback callback) {
            if(callback != null) {
                callbacks.add(callback);
            }
        }

        /**
         * Adds a listener that will be adviced as soon as the shouldAskForConsent value changes.
         *
         * @param listener listener to be adviced.
         */
        public void addListener(OnShouldAskForConsentListener listener) {
            if (listener != null) {
                listeners.add(listener);
            }
        }

        // Reads the ad tracking limit from the system settings
        public void withAmazon() {
            // Returns nothing, so it cannot be chained like the other builder calls.
            useAmazonLib = true;
        }

        /**
         * Constructs the GDPR Helper object.
         *
         * @return the singleton instance of the GDPR Helper
         */
        public GDPRHelper build() {
            // Only the first build creates the helper; later builds ignore their context and
            // withAmazon but still add their listeners and callbacks.
            if(instance == null) {
                instance = new GDPRHelper(context, useAmazonLib);
            }

            // Adds all registered Listeners to instance of GDPR
            for (OnShouldAskForConsentListener listener : listeners) {
                instance.addListener(listener);
            }

            // Adds all missed callback to instance of GDPR
            for (OnConsentResolvedCallback callback : callbacks) {
                // Goes through the instance method, so a callback fires at once if the state is
                // already resolved and is queued otherwise.
                instance.addOnConsentResolvedCallback(callback);
            }

            return instance;
        }
    }
}
