/*
 * Turns channel login and real-name events into updates on the shared wrapper. On a successful
 * login, RalnozoHelper fetches the ids. The callback built below then stores the channel uid and
 * age and passes the ralnozoId to the wrapper. A real-name change refreshes the account view on
 * the GL thread, rereads the age from the channel SDK and resets anti-addiction.
 */
package com.ralnozo.channelsdk.cocos

import com.ralnozo.channelsdk.cocos.util.RalnozoHelper
import com.ralnozo.zqyx.util.toJson
import com.lorroria.channelsdk.core.entity.LoginResult
import com.lorroria.channelsdk.core.impl.PlayerBridge

class PlayerStateBridge(private val wrapper: ChannelSdkWrapper) : PlayerBridge {
    override fun notifyLoginResult(loginResult: LoginResult) {
        if (loginResult.statusCode == LoginResult.CODE_OK) {
            RalnozoHelper.fetchRalnozoIdAndPlayerId(
                wrapper.activity,
                loginResult.channelRawResult,
                loginResultCallback(loginResult)
            )
        } else {
            // Every login status other than CODE_OK clears the anti-addiction state.
            wrapper.antiAddictionManager.reset()
            // Login is asked for again when the game cannot log out by itself or nobody is logged
            // in.
            if (!wrapper.canLogoutFromGame() || !wrapper.isLogged()) {
                wrapper.requestLogin()
            }
        }
    }

    override fun notifyRealNameChange() {
        wrapper.activity.runOnGLThread {
            wrapper.refreshAccountView()
        }
        wrapper.channelUserAge = wrapper.channelSdk.getUserAge()
        wrapper.antiAddictionManager.reset()
    }

    /**
     * Keeps the channel uid and the age the channel reported at login, then hands the ralnozoId
     * on.
     */
    private fun loginResultCallback(loginResult: LoginResult): (String?, String?, String?) -> Unit =
        { ralnozoId, _, channelUserId ->
            wrapper.channelUid = channelUserId ?: ""
            wrapper.channelUserAge = loginResult.channelRawResult.toJson()?.optInt("xiaomiUserAge") ?: 0
            wrapper.fetchedRalnozoIdAndPlayerId(ralnozoId)
        }
}
