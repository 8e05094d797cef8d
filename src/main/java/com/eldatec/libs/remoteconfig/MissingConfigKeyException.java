package com.eldatec.libs.remoteconfig;

/**
 * Thrown for a key that has no default value.
 */
public class MissingConfigKeyException extends RuntimeException {
    public MissingConfigKeyException(String key) {
        super("No default value is defined for the key " + key);
    }
}
