package com.eldatec.libs.remoteconfig;

/**
 * Hears each config update attempt of RemoteConfig, on the main thread.
 */
public interface UpdateListener {
    void onUpdateStarted();

    void onUpdateFinished();

    void onUpdateUnnecessary();

    void onUpdateFailed();
}
