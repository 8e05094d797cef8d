/*
 * Keeps one private player id per sku, each in its own private SharedPreferences file named by the
 * base prefix plus the sku. Reading an unsaved id gives an empty string, and resetting writes that
 * same empty string back.
 */
package com.eldatec.libs.jni;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayerKeychainWrapper implements PlayerKeychainJNI {

  private static final String SHARED_PREFS_BASE = "playerkeychain_";
  private static final String KEY_PRIVATE_ID = "privateId";

  private Context context;

  PlayerKeychainWrapper(Context context) {
    this.context = context;
  }

  public String getPlayerPrivateId(String sku) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_BASE + sku, Context.MODE_PRIVATE);
    return sharedPreferences.getString(KEY_PRIVATE_ID, "");
  }

  public boolean setPlayerId(String privateId, String sku) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_BASE + sku, Context.MODE_PRIVATE);
    // apply() writes in the background, so the returned true never reflects whether the write
    // reached disk.
    sharedPreferences.edit().putString(KEY_PRIVATE_ID, privateId).apply();
    return true;
  }

  public boolean resetPlayerId(String sku) {
    return setPlayerId("", sku);
  }
}
