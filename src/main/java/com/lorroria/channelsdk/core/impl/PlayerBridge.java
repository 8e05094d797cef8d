/*
 * Receives login outcomes from the channel SDK and a signal that the player's real-name status
 * changed.
 */
package com.lorroria.channelsdk.core.impl;

import androidx.annotation.NonNull;

import com.lorroria.channelsdk.core.entity.LoginResult;

public interface PlayerBridge {
    void notifyLoginResult(@NonNull LoginResult loginResult);

    void notifyRealNameChange();
}
