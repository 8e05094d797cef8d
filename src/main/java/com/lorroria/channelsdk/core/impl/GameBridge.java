/*
 * Calls from the channel SDK into the game: the init result as JSON, and a restart request.
 */
package com.lorroria.channelsdk.core.impl;

import androidx.annotation.NonNull;

public interface GameBridge {
    void notifyChannelSdkInitResult(@NonNull String jsonStr);
    void restartGameFromApp();
}
