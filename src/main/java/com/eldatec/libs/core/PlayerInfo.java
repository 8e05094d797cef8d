/*
 * Keeps one player id per process, stored encrypted with Encoder in the default shared preferences
 * and decrypted when the single instance is built. init must run once with a Context before
 * getInstance; setId saves a changed non-empty id and then notifies registered listeners
 * synchronously on the caller's thread.
 */
package com.eldatec.libs.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class PlayerInfo {

    private static final String idPrefKey = "UeiL8cofLfZBl105Pezn";

    private SharedPreferences preferences;
    private String id;
    /**
     * Assigned by the constructor itself; getInstance returns whatever is held here.
     */
    public static PlayerInfo sInstance = null;
    private Set<PlayerInfoListener> listeners;

    private PlayerInfo(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String id = preferences.getString(idPrefKey, null);

        if (id != null) {
            // A stored value that cannot be decrypted makes Encoder throw RuntimeException, so
            // construction fails.
            id = Encoder.decrypt(id);
        }

        this.id = id;

        // A HashSet gives no notification order, and adding the same listener twice keeps one
        // entry.
        listeners = new HashSet<PlayerInfoListener>();

        sInstance = this;
    }

    public final void addListener(PlayerInfoListener listener) {
        if (null == listener) {
            return;
        }

        listeners.add(listener);
    }

    public final boolean removeListener(PlayerInfoListener listener) {
        if (!listeners.contains(listener)) {
            return false;
        }

        listeners.remove(listener);

        return true;
    }

    public final void setId(String id) {

        // Null, empty or unchanged ids return early, so listeners hear only real changes.
        if (null == id || id.isEmpty() || id.equals(this.id)) {
            return;
        }

        this.id = id;

        // apply() writes in the background; the in-memory id is already updated before listeners
        // run.
        putEncryptedString(idPrefKey, this.id);

        // Iterates a copy so a listener may remove itself during its callback.
        for (final PlayerInfoListener listener : new ArrayList<>(listeners)) {
            listener.onIdHasChanged(id);
        }
    }

    public final String getId() {
        return id;
    }

    private void putEncryptedString(String key, String value) {
        value = Encoder.encrypt(value);

        preferences.edit().putString(key, value).apply();
    }

    private String getEncryptedString(String key) {
        String value = null;

        value = preferences.getString(key, null);

        if (value != null) {
            value = Encoder.decrypt(value);
        }

        return value;
    }

    /**
     * Synchronized so concurrent first calls build one instance; contexts passed after that are
     * ignored.
     */
    public static synchronized PlayerInfo init(Context context) {
        if (sInstance != null) {
            return sInstance;
        }

        return new PlayerInfo(context);
    }

    public static PlayerInfo getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("You must init the player info module before calling this method. Start by calling PlayerInfo.init(context).");
        }

        return sInstance;
    }

    public interface PlayerInfoListener {
        public void onIdHasChanged(String id);
    }
}
