package com.eldatec.libs.jni;

/**
 * Private player ids of the core, one per sku.
 */
public interface PlayerKeychainJNI {
    String getPlayerPrivateId(String sku);

    boolean setPlayerId(String privateId, String sku);

    boolean resetPlayerId(String sku);
}
