package com.eldatec.libs.remoteconfig;

/**
 * A config value of its own type: the fetched object (parsed by Gson into the default value's
 * class) is merged into the default.
 */
public interface RemoteConfigCustomDataType<T> {
    void mergeData(T other);
}
