/* Stand-in for the Xiaomi game SDK's real-name verification listener. */
package com.xiaomi.gamecenter.sdk;

public interface OnRealNameVerifyProcessListener {
    void closeProgress();

    void onSuccess();

    void onFailure();
}
