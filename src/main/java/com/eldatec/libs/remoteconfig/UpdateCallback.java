package com.eldatec.libs.remoteconfig;

import org.json.JSONObject;

import java.util.Map;

/**
 * Takes part in each fetch: adds request parameters and may refuse a fetched config.
 */
public interface UpdateCallback {
    boolean shouldAcceptConfig(JSONObject config);

    Map<String, String> retrieveAdditionalParams();
}
