package com.eldatec.libs.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.monitoring.Monitoring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("SameParameterValue")
public class RemoteConfig {

    public static RemoteConfig getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must init the remote config manager module before calling this method. " +
                    "Start by calling RemoteConfig.init(context).");
        }
        return instance;
    }

    private static final String KEY_RAW_DATA = "rcd";
    private static final String KEY_APP_VERSION = "lav";
    private static final String KEY_LAST_UPDATE = "lut";

    private static final String PACKAGE_NAME = "com.eldatec.libs.remoteconfig";
    private static RemoteConfig instance;

    private final SharedPreferences prefs;
    private final Context appContext;
    private final Handler handler;
    private final String appVersion;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Class<?>> valueTypes = new HashMap<>();
    private final List<UpdateListener> listeners = new ArrayList<>();
    private final List<UpdateCallback> callbacks = new ArrayList<>();

    private final long updateInterval;
    private boolean passiveMode;
    private boolean updating;
    private boolean debug;

    private ConfigFetcher fetcher;

    /**
     * Creates a new instance of the Remote Config Library. This method should
     * only be called once (preferably inside the application onCreate), unless there is a
     * good reason to create multiple instances.
     * From within the app, you should call getInstance() to get access to the library methods.
     *
     * @param context           The context instance to be used
     * @param updateInterval    The amount of milliseconds to wait for the next fetch of data.
     *                          Should be greater than zero.
     * @param passiveMode       Determines if the remote config should be on passive mode or not.
     *                          When on passive mode, no config is fetched automatically on start
     * @param debug             The debug mode, also handed to Monitoring
     */
    RemoteConfig(Context context, long updateInterval, boolean passiveMode, boolean debug) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        if (updateInterval <= 0) {
            throw new IllegalArgumentException("Interval must be greater than 0");
        }

        appContext = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        this.updateInterval = updateInterval;
        prefs = appContext.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        appVersion = DeviceInfoRetriever.getAppVersionName(context);
        this.passiveMode = passiveMode;
        this.debug = debug;
        instance = this;

        Monitoring.init(context)
                .withDebug(debug)
                .build();
    }

    /**
     * Creates a new instance of the Remote Config Library. This method should
     * only be called once (preferably inside the application onCreate), unless there is a
     * good reason to create multiple instances.
     * From within the app, you should call getInstance() to get access to the library methods.
     *
     * @param context           The context instance to be used
     * @param updateInterval    The amount of milliseconds to wait for the next fetch of data.
     *                          Should be greater than zero.
     * @param manager           {@link AnalyticsManager} instance.
     *                          If this is null, the update will be passive
     */
    @Deprecated
    @SuppressWarnings("unused")
    public RemoteConfig(Context context, long updateInterval, AnalyticsManager manager) {
        this(context, updateInterval, null == manager, false);
    }

    public static RemoteConfigBuilder init(Context context) {
        if (instance != null) {
            Logger.log(null, "RemoteConfig.init is being called more than once.");
        }
        return new RemoteConfigBuilder(context);
    }

    /**
     * Checks if the remote config library containing the specific key has been initialized with default value
     *
     * @param key The key mapping to the desired value from the remote config
     * @return true if the key exists and it's intialized, false otherwise
     */
    public boolean hasDefaultValue(String key) {
        return valueTypes.containsKey(key) && values.containsKey(key);
    }

    /**
     * Defines the default key mapping for a specific value.
     *
     * @param defaultValue The default value to map to the key
     */
    public <T> void defineDefaultValue(String key, T defaultValue) {
        valueTypes.put(key, defaultValue.getClass());
        values.put(key, defaultValue);
        //When trying to create a default key but there's data stored, we fetch the data
        if (getStoredRawData() != null) {
            values.put(key, parseStoredValue(key));
        }
    }

    /**
     * Forces the fetch and update of an until-then invalidated config.
     * This can be used in case a server update is imminent before the
     * update interval actually changes.
     */
    public synchronized void forceUpdate() {
        if (updating) {
            Logger.warn(this, "Cannot update: already running");
            return;
        }

        updating = true;
        notifyUpdateStarted();
        ConfigFetcher configFetcher = fetcher;
        if (configFetcher == null) {
            configFetcher = new HttpConfigFetcher(appContext, collectAdditionalParams(), debug);
        }
        configFetcher.fetch(new ConfigFetcher.FetchCallback() {
            @Override
            public void onSuccess(String data) {
                setData(data);
            }

            @Override
            public void onFailure(Exception e) {
                updating = false;
                notifyUpdateFailed();
            }
        });
    }

    /**
     * This method is for retrieving specific values from the config map.
     * Should always be used regardless of the library state.
     *
     * @param key The key mapping to the desired value from the remote config
     * @param <T> The expected type of the value
     * @return The config value
     * @throws MissingConfigKeyException in case the key isn't mapped
     *                                   Use hasDefaultValue to check if the key exists
     */
    public <T> T getData(String key) {
        if (!valueTypes.containsKey(key)) {
            throw new MissingConfigKeyException(key);
        }
        return (T) values.get(key);
    }

    /**
     * Should be called on the onStart() callback for any class that is using the library.
     * Checks whether a fetch is needed and performs it.
     *
     */
    public void onStart() {
        checkForUpdate();
        Monitoring.onStart();
    }

    public void onStop() {
        Monitoring.onStop();
    }

    /**
     * Checks if an update is needed
     *
     * @return true if needed, false otherwise
     */
    private boolean isUpdateNeeded() {
        long lastUpdateTime = getLastUpdateTime();

        return !appVersion.equals(getStoredAppVersion()) ||       //Version has changed
                System.currentTimeMillis() - lastUpdateTime > updateInterval; //Time has passed
    }

    /**
     * Returns the stored version from the device, so it can be compared against the device version
     *
     * @return The stored app version
     */
    private String getStoredAppVersion() {
        return prefs.getString(KEY_APP_VERSION, "");
    }

    /**
     * Returns the stored raw data from the device, so it can be parsed
     * as needed by the parsing logic
     *
     * @return The stored raw data
     */
    @Nullable
    private String getStoredRawData() {
        return prefs.getString(KEY_RAW_DATA, null);
    }

    /**
     * Returns the stored millis since the epoch of the last time
     * the data was retrieved
     *
     * @return The stored millis since the epoch for the last fetch
     */
    public long getLastUpdateTime() {
        return prefs.getLong(KEY_LAST_UPDATE, 0);
    }

    /**
     * Restores the value of the specific key stored on device.
     * If nothing can be parsed, the value currently in memory is returned.
     */
    private <T> T parseStoredValue(String key) {
        try {
            String rawData = getStoredRawData();
            if (rawData != null) {
                JSONObject configJson = new JSONObject(rawData);
                Object value = values.get(key);
                if(configJson.has(key)) {
                    if(value instanceof RemoteConfigCustomDataType) {
                        // Used to process complex config type
                        Class<?> expectedType = valueTypes.get(key);
                        Gson gson = new Gson();
                        Object newValue = gson.fromJson(configJson.getJSONObject(key).toString(), expectedType);
                        if(null == value) {
                            return (T) newValue;
                        }
                        // Lets the current object merge in the parsed data
                        ((RemoteConfigCustomDataType) value).mergeData(newValue);
                    } else if(value instanceof String){
                        // Used to process String Payloads
                        value = configJson.getString(key);
                    } else if(value instanceof Integer){
                        // Used to process integer payloads
                        value = configJson.getInt(key);
                    } else if(value instanceof Long) {
                        // Used to process Long payloads
                        value = configJson.getLong(key);
                    } else if(value instanceof Float) {
                        // Used to process Float payloads
                        value = (float) configJson.getDouble(key);
                    } else if(value instanceof Double) {
                        // Used to process Double payloads
                        value = configJson.getDouble(key);
                    } else if(value instanceof Boolean) {
                        // Used to process Boolean payloads
                        value = configJson.getBoolean(key);
                    } else if(value instanceof int[]) {
                        // Used to process integer array payload
                        JSONArray entries = configJson.getJSONArray(key);
                        int[] data = new int[entries.length()];
                        for(int i =0 ; i< entries.length(); i++) {
                            data[i] = entries.getInt(i);
                        }
                        value = data;
                    } else if(value instanceof Integer[]) {
                        // Used to process Integer wrapper array payload
                        JSONArray entries = configJson.getJSONArray(key);
                        Integer[] data = new Integer[entries.length()];
                        for(int i =0 ; i< entries.length(); i++) {
                            data[i] = entries.getInt(i);
                        }
                        value = data;
                    } else if(value instanceof String[]) {
                        // Used to process String array payload
                        JSONArray entries = configJson.getJSONArray(key);
                        String[] data = new String[entries.length()];
                        for(int i =0 ; i< entries.length(); i++) {
                            data[i] = entries.getString(i);
                        }
                        value = data;
                    } else if (value instanceof float[]) {
                        // Used to process float array payload
                        JSONArray entries = configJson.getJSONArray(key);
                        float[] data = new float[entries.length()];
                        for(int i =0 ; i< entries.length(); i++) {
                            data[i] = (float) entries.getDouble(i);
                        }
                        value = data;
                    } else if (value instanceof Float[]) {
                        // Used to process Float wrapper array payload
                        JSONArray entries = configJson.getJSONArray(key);
                        Float[] data = new Float[entries.length()];
                        for(int i =0 ; i< entries.length(); i++) {
                            data[i] = (float) entries.getDouble(i);
                        }
                        value = data;
                    } else if (value instanceof double[]) {
                        // Used to process double array payload
                        JSONArray entries = configJson.getJSONArray(key);
                        double[] data = new double[entries.length()];
                        for(int i =0 ; i< entries.length(); i++) {
                            data[i] = entries.getDouble(i);
                        }
                        value = data;
                    } else if (value instanceof Double[]) {
                        // Used to process Double wrapper array payload
                        JSONArray entries = configJson.getJSONArray(key);
                        Double[] data = new Double[entries.length()];
                        for(int i =0 ; i< entries.length(); i++) {
                            data[i] = entries.getDouble(i);
                        }
                        value = data;
                    } else if (value instanceof long[]) {
                        // Used to process long array payload
                        JSONArray entries = configJson.getJSONArray(key);
                        long[] data = new long[entries.length()];
                        for(int i =0 ; i< entries.length(); i++) {
                            data[i] = entries.getLong(i);
                        }
                        value = data;
                    } else if (value instanceof Long[]) {
                        // Used to process Long wrapper array payload
                        JSONArray entries = configJson.getJSONArray(key);
                        Long[] data = new Long[entries.length()];
                        for(int i =0 ; i< entries.length(); i++) {
                            data[i] = entries.getLong(i);
                        }
                        value = data;
                    } else if (value instanceof boolean[]) {
                        // Used to process boolean array payload
                        JSONArray entries = configJson.getJSONArray(key);
                        boolean[] data = new boolean[entries.length()];
                        for(int i =0 ; i< entries.length(); i++) {
                            data[i] = entries.getBoolean(i);
                        }
                        value = data;
                    } else if (value instanceof Boolean[]) {
                        // Used to process Boolean wrapper array payload
                        JSONArray entries = configJson.getJSONArray(key);
                        Boolean[] data = new Boolean[entries.length()];
                        for(int i =0 ; i< entries.length(); i++) {
                            data[i] = entries.getBoolean(i);
                        }
                        value = data;
                    }
                }
                return (T) value;
            }
        } catch (Exception e) {
            Logger.warn(this, e);
        }

        return (T) values.get(key);
    }

    /**
     * Receives and processes the retrieved data.
     * This method will be called by the fetcher service once the
     * remote configuration call has finished. If the data is valid
     * it will be propagated through the app, otherwise it will be
     * ignored.
     *
     * @param data The retrieved config data
     */
    public void setData(@Nullable String data) {
        try {
            applyConfig(data);
            notifyUpdateFinished();
        } catch (Exception e) {
            Logger.warn(this, e);
            notifyUpdateFailed();
        } finally {
            updating = false;
        }
    }

    /**
     * Applies valid config data to the library by
     * parsing and storing the information, as well as
     * injecting the values into the library memory
     *
     * @param data The valid raw data retrieved from the server
     * @throws JSONException if there's an error parsing the raw data
     */
    private void applyConfig(@Nullable String data) throws JSONException {
        //Main object
        JSONObject configJson = new JSONObject(data);

        //Check with callback if it will accept this config
        for (UpdateCallback callback : callbacks) {
            if (!callback.shouldAcceptConfig(configJson)) {
                throw new RuntimeException("Remote config blocked by update callback: " + callback.getClass().getName());
            }
        }

        //Configs map - update config values on memory
        JSONArray keysJson = configJson.names();
        if (keysJson == null) {
            return; // no keys found on the json, we should terminate this
        }

        //Store the data, application version and last updated time
        prefs.edit().putString(KEY_RAW_DATA, data)
                    .putString(KEY_APP_VERSION, DeviceInfoRetriever.getAppVersionName(appContext))
                    .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
                    .apply();

        //Inject the data into the memory
        for (int i = 0; i < keysJson.length(); i++) {
            String key = keysJson.getString(i);
            values.put(key, parseStoredValue(key));
        }
    }

    /**
     * Analyzes if the library needs to update the data and performs it
     * before notifying the update attempt has been initiated.
     * <p>
     * If the library is on Passive Mode, no update is performed automatically
     * and listeners are notified that the update is unnecessary.
     * <p>
     * When on Active Mode, the update logic is the following:
     * Update this config if:
     * - This version firstly run this config
     * - The difference between the last time updated and now is bigger than the
     * time interval defined.
     */
    private void checkForUpdate() {
        if (passiveMode || !isUpdateNeeded()) {
            notifyUpdateUnnecessary();
            return;
        }

        forceUpdate();
    }

    /**
     * Adds the specific listener to the list of listeners that will be notified of update events.
     * If the listener is already registered, it will be ignored.
     *
     * @param listener {@link UpdateListener} instance to register
     */
    public void registerListener(UpdateListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }

    /**
     * Removes the specific listener from the list of listeners that are notified of update events.
     * If the listener wasn't previously registered, it will be ignored.
     *
     * @param listener {@link UpdateListener} instance to unregister
     */
    public void unregisterListener(UpdateListener listener) {
        if (listener == null) {
            return;
        }

        listeners.remove(listener);
    }

    /**
     * Registers a specific {@link UpdateCallback} to use during the config fetching process.
     * If the provided callbacks has already been registered, it will be ignored.
     *
     * @param callback {@link UpdateCallback} instance to register
     */
    public void registerCallback(UpdateCallback callback) {
        if (callback == null || callbacks.contains(callback)) {
            return;
        }

        callbacks.add(callback);
    }

    /**
     * Unregisters the {@link UpdateCallback} from the list of callbacks to process
     * during the config fetching process.
     *
     * @param callback {@link UpdateCallback} instance to unregister
     */
    public void unregisterCallback(UpdateCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Overrides the default ConfigFetcher
     *
     * @param configFetcher The {@link ConfigFetcher} object to use while fetching the config
     */
    void setFetcher(ConfigFetcher configFetcher) {
        this.fetcher = configFetcher;
    }

    /**
     * Toggles the debug mode used when retrieving the configuration.
     *
     * @param debug the debug mode indicator
     */
    @SuppressWarnings("WeakerAccess")
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Utility method for notifying any listeners that there has been an update attempt
     * in the Remote Config. This method will be called right before the update being performed
     */
    private void notifyUpdateStarted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (UpdateListener listener : listeners) {
                    listener.onUpdateStarted();
                }
            }
        });
    }

    private void notifyUpdateFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (UpdateListener listener : listeners) {
                    listener.onUpdateFinished();
                }
            }
        });
    }

    private void notifyUpdateFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (UpdateListener listener : listeners) {
                    listener.onUpdateFailed();
                }
            }
        });
    }

    private void notifyUpdateUnnecessary() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (UpdateListener listener : listeners) {
                    listener.onUpdateUnnecessary();
                }
            }
        });
    }

    /**
     * Collects additional parameters to pass to the config request.
     *
     * @return the map of additional parameters to send maybe null.
     */
    @Nullable
    Map<String, String> collectAdditionalParams() {
        final Map<String, String> params = callbacks.isEmpty() ? null : new HashMap<String, String>();

        for (UpdateCallback callback : callbacks) {
            Map<String, String> callbackParams = callback.retrieveAdditionalParams();
            if (null != callbackParams) {
                params.putAll(callbackParams);
            }
        }

        return params;
    }
}
