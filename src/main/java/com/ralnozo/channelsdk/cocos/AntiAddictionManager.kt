/*
 * Runs a one-second timer that, once per heartbeat cycle, reports the current channel user's play
 * to CommonApi.uploadTime, stores the returned anti-addiction state and minute counters, and then
 * calls onAntiAddictionStateChange. The getters expose those stored values, and
 * showAntiAddictionAlert turns a state into a blocking dialog or a direct login or real-name
 * request. Call start() once and stop() to end. A change of uid resets the state and forces the
 * next tick to beat.
 */
package com.ralnozo.channelsdk.cocos

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import com.ralnozo.zqyx.net.CommonApi
import com.ralnozo.zqyx.util.log
import java.util.Timer
import java.util.TimerTask
import kotlin.system.exitProcess

/**
 * Counted in one-second ticks: after a beat the counter climbs from 0 to 60, and the tick that
 * sees 60 beats again, so beats come 61 ticks apart.
 */
private const val HEART_BEAT_INTERVAL = 60

class AntiAddictionManager(
    private val activity: Activity,
    private val requestShowLoginView: () -> Unit,
    private val requestShowRealNameView: () -> Unit,
    private val onAntiAddictionStateChange: () -> Unit,
    private val getChannelUid: () -> String,
    private val getChannelUserAge: () -> Int,
    private val isRalnozoChannelVisitor: () -> Boolean,
) {
    /**
     * Uid seen on the previous tick; a mismatch with the current uid means the user changed.
     */
    private var lastUid = ""
    private var timer: Timer? = null
    /**
     * Starts at the threshold so the first tick with a stable uid beats at once.
     */
    private var intervalSinceLastBeat = HEART_BEAT_INTERVAL
    /**
     * Lets showAntiAddictionAlert skip building a second dialog while one is still visible.
     */
    private var showingDialog: Dialog? = null

    private var antiAddictionState = AntiAddictionState.Unknown
    private var minorTodayPlayTimeInMin = 0
    private var visitorTotalTimeInMin = 0
    private var minorLeftTime = 0

    fun getAntiAddictionState(): AntiAddictionState = antiAddictionState
    fun getMinorTodayPlayTimeInMin(): Int = minorTodayPlayTimeInMin
    fun getVisitorTotalTimeInMin(): Int = visitorTotalTimeInMin
    fun getMinorLeftTime(): Int = minorLeftTime

    fun start() {
        if (timer != null) {
            return // prevent double running
        }
        // The first tick runs at once, then every 1000 ms, on the Timer's own background thread.
        timer = Timer().also { timer ->
            timer.scheduleAtFixedRate(
                object : TimerTask() {
                    override fun run() {
                        this@AntiAddictionManager.actionTimer()
                    }
                },
                0,
                1000
            )
        }
    }

    /**
     * Dropping the reference lets a later start() create a new timer.
     */
    fun stop() {
        timer?.cancel()
        timer = null
    }

    /**
     * Setting the counter to the threshold makes the next tick with an unchanged uid beat
     * immediately; the minute counters keep their old values.
     */
    fun reset() {
        intervalSinceLastBeat = HEART_BEAT_INTERVAL
        antiAddictionState = AntiAddictionState.Unknown
    }

    private fun actionTimer() {
        // A blank uid resets on every tick, so nothing is sent until a user exists; a new uid
        // resets once, and the beat follows on the next tick.
        if (getChannelUid().isBlank() || lastUid != getChannelUid()) {
            lastUid = getChannelUid()
            reset()
            return
        }

        if (intervalSinceLastBeat >= HEART_BEAT_INTERVAL) {
            intervalSinceLastBeat = 0
            beat()
        } else {
            intervalSinceLastBeat++
        }
    }

    private fun beat() {
        log("AntiAddictionManager#beat call CommonApi.uploadTime with params getChannelUid(): ${getChannelUid()} BuildConfig.FLAVOR: ${BuildConfig.FLAVOR} getChannelUserAge(): ${getChannelUserAge()}")
        CommonApi.uploadTime(getChannelUid(), BuildConfig.FLAVOR, getChannelUserAge()) { state, minorTodayPlayTimeInMin, visitorTotalTimeInMin, minorLeftTime ->
            log("AntiAddictionManager#beat CommonApi.uploadTime response: state: $state minorTodayPlayTimeInMin: $minorTodayPlayTimeInMin visitorTotalTimeInMin: $visitorTotalTimeInMin minorLeftTime: $minorLeftTime")
            // Raw codes with no matching entry become Unknown instead of failing.
            antiAddictionState = AntiAddictionState.valueOf(state) ?: AntiAddictionState.Unknown
            this.minorTodayPlayTimeInMin = minorTodayPlayTimeInMin
            this.visitorTotalTimeInMin = visitorTotalTimeInMin
            this.minorLeftTime = minorLeftTime

            // Runs after all four fields are updated, so the listener reads the new values.
            onAntiAddictionStateChange()
        }
    }

    fun showAntiAddictionAlert(state: AntiAddictionState, withoutAsk: Boolean) {
        // Only one alert is shown at a time, so a call made while it is visible is ignored.
        if (showingDialog?.isShowing == true)
            return

        AlertDialog.Builder(activity)
            .setNeutralButton("退出") { _: DialogInterface, _: Int ->
                activity.finishAffinity()
                exitProcess(0)
            }
            .also {
                // The account-switch button is added only for the thgames flavor.
                if (BuildConfig.FLAVOR == "thgames") {
                    it.setPositiveButton("切换账号") { _: DialogInterface, _: Int ->
                        requestShowLoginView()
                    }
                }
            }
            .setCancelable(false)
            .apply {
                when (state) {
                    AntiAddictionState.MinorOutOfPeriod -> {
                        setTitle("防沉迷限制")
                        setMessage("根据国家新闻出版署发布的《关于防止未成年人沉迷网络游戏的通知》规定，未成年玩家每日22时至次日8时，无法进行游戏。")
                    }
                    AntiAddictionState.MinorTimeout -> {
                        setTitle("防沉迷限制")
                        setMessage("根据国家新闻出版署发布的《关于防止未成年人沉迷网络游戏的通知》规定，未成年玩家每日游戏时间为1.5小时（节假日为3小时），您的游戏时间已结束。")
                    }
                    AntiAddictionState.VisitorTimeout -> {
                        // With withoutAsk set, no dialog is shown: a channel visitor is sent to
                        // login and others to real-name, and the method returns before show().
                        if (withoutAsk) {
                            if (isRalnozoChannelVisitor()) {
                                requestShowLoginView()
                            } else {
                                requestShowRealNameView()
                            }
                            return
                        }
                        setTitle("实名登记")
                        setMessage("根据国家新闻出版署发布的《关于防止未成年人沉迷网络游戏的通知》规定，未实名将最多只可试玩1小时游戏。您的试玩时间已结束，请进行实名登记。")
                        // Channel visitors get no real-name button, only exit and, on thgames,
                        // account switch.
                        if (!isRalnozoChannelVisitor()) {
                            setNegativeButton("实名认证") { _: DialogInterface, _: Int ->
                                requestShowRealNameView()
                            }
                        }
                    }
                    else -> {
                        // Normal and Unknown show no dialog.
                        return // otherwise we handle nothing
                    }
                }
                showingDialog = show()
            }
    }
}
