package com.eldatec.libs.remoteconfig;

/**
 * Fetches the raw config and answers through the callback.
 */
interface ConfigFetcher {
    void fetch(FetchCallback callback);

    interface FetchCallback {
        void onSuccess(String data);

        void onFailure(Exception e);
    }
}
