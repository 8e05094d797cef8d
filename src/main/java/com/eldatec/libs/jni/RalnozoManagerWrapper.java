/*
 * Implements the account and UI bridge on Android. Calls that need the UI thread, such as login,
 * logout, user center, exit dialog and activity center, only post a message to a handler, and
 * handleMessage later passes it to the subclass hooks or builds the dialog itself. Account queries
 * read fields from the default shared preferences and return empty strings or false when a field
 * was never saved. Native methods carry results back. Subclasses shape the activity-center URL
 * through getChannel and the exit prompt through showExitDialog.
 */
package com.eldatec.libs.jni;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.taihegames.taihegamessdk.util.LogUtil;
import com.taihegames.taihegamessdk.util.SharedPreferencesUtil;
import com.taihegames.taihegamessdk.views.WebViewDialog;
import com.eldatec.libs.jni.util.AdjustHelper;

import java.util.Map;

public abstract class RalnozoManagerWrapper implements RalnozoManagerJNI, Handler.Callback {

    /**
     * Used for preference reads and package info, while dialogs and activity starts go through
     * CoreActivity.getInstance() instead.
     */
    private Context context;

    /**
     * Message codes that handleMessage forwards to the abstract hooks.
     */
    private static final int REQUEST_LOGIN = 200;
    private static final int REQUEST_LOGOUT = 201;
    private static final int REQUEST_ENTER_USER_CENTER = 202;

    /**
     * Message codes for dialogs that handleMessage builds itself.
     */
    private static final int SHOW_USER_WINDOWS = 115;
    private static final int SHOW_ACTIVITY_CENTER = 123;
    private static final int SHOW_OUT_GAME_DIALOG = 886;

    RalnozoManagerWrapper(Context context) {
        this.context = context;
    }

    /**
     * These hooks run from handleMessage on the handler's thread. When showExitDialog returns
     * true, the subclass has shown its own exit prompt and the default one is skipped.
     */
    protected abstract void onLoginRequest();
    protected abstract void onLogoutRequest();
    protected abstract void onEnterUserCenterRequest();
    protected abstract boolean showExitDialog();

    /**
     * Implemented natively; logout calls the static notifyRestartGame with an empty user id.
     */
    public native void notifyLoginSuccess(String nickname, String ralnozo, String token, String pkv4, String userid, String is_realname, String mon_user);
    public native void notifyUpdateBox(String urlVersionInfo);
    public native void notifyAntiAddictionStateChange(int antiAddictionState, int ageRange, int onlineLimitState, int onLineTime);
    public static native void notifyRestartGame(String userId);

    /**
     * Goes into the channel query parameter of the activity-center URL, so it must not be null.
     */
    @NonNull
    public abstract String getChannel();

    /**
     * Runs on the looper m_handler was created on. Unknown codes fall through with no effect, and
     * the method always returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case REQUEST_LOGIN: {
                onLoginRequest();
                break;
            }
            case REQUEST_LOGOUT: {
                onLogoutRequest();
                break;
            }
            case REQUEST_ENTER_USER_CENTER: {
                onEnterUserCenterRequest();
                break;
            }
            case SHOW_USER_WINDOWS:
                // Shows msg.obj as the message with a single confirm button that finishes every
                // activity in this task; the dialog is not cancelable, so back cannot dismiss it.
                android.app.AlertDialog.Builder showHaoPingBuilder = new android.app.AlertDialog.Builder(CoreActivity.getInstance());
                showHaoPingBuilder.setTitle("确认");
                showHaoPingBuilder.setMessage((String) msg.obj);
                showHaoPingBuilder.setCancelable(false);
                showHaoPingBuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CoreActivity.getInstance().finishAffinity();
                    }
                });
                showHaoPingBuilder.show();
                break;
            case SHOW_ACTIVITY_CENTER:
                // An empty user id is still sent as an empty uid parameter, so the page opens even
                // when nobody is logged in.
                String user_id = PreferenceManager.getDefaultSharedPreferences(CoreActivity.getInstance()).getString("user_id", "");
                PackageInfo packageInfo;
                String activity_center_url ="";
                try {
                    packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    // The t parameter carries the current time in milliseconds, which makes every
                    // URL distinct.
                    activity_center_url = "https://activity.example/m/checkIn.html" + "?channel=" + getChannel() + "&uid=" + user_id +"&appBuild=" + packageInfo.versionCode + "&appVersion=" + packageInfo.versionName + "&t=" + System.currentTimeMillis();
                    WebViewDialog dialog = new WebViewDialog(CoreActivity.getInstance());
                    dialog.showUrl("活动中心",activity_center_url,true);

                } catch (PackageManager.NameNotFoundException e) {
                    // If the app's own package info cannot be read, no dialog is shown and the
                    // message is simply dropped.
                    e.printStackTrace();
                }
                break;

            case SHOW_OUT_GAME_DIALOG:
                // The default prompt appears only when the subclass did not handle the exit
                // itself; 是 finishes the task's activities and 否 only dismisses the dialog.
                if (!showExitDialog()) {
                    new android.app.AlertDialog.Builder(CoreActivity.getInstance())
                            .setTitle("提示")
                            .setMessage("确认退出")
                            .setCancelable(false)
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CoreActivity.getInstance().finishAffinity();
                                }
                            })
                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
        }
        return false;
    }

    /**
     * Handler(Callback) binds to the looper of the constructing thread, so this object must be
     * created on a thread that has one, normally the main thread.
     */
    private Handler m_handler = new Handler(this);

    @Override
    public void login() {
        // Only queues the request; onLoginRequest runs later, when the looper processes the
        // message.
        m_handler.sendEmptyMessage(REQUEST_LOGIN);
    }

    @Override
    public void logout() {
        m_handler.sendEmptyMessage(REQUEST_LOGOUT);
        // Runs at once on the caller's thread, before the queued logout message reaches
        // onLogoutRequest.
        notifyRestartGame("");
    }

    @Override
    public String getPlayerId() {
        LogUtil.i("GameBridge", "getPlayerId");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("game_player_id", "");
    }

    @Override
    public String getCurrentId() {
        LogUtil.i("GameBridge", "getCurrentId");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("ralnozo_id", "");
    }

    @Override
    public String getCurrentToken() {
        LogUtil.i("GameBridge", "getCurrentToken");
        // Always returns an empty string; no token is read.
        return "";
    }

    @Override
    public boolean isLogged() {
        LogUtil.i("GameBridge", "isLogged");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String ralnozo_id = preferences.getString("ralnozo_id", "");

        // A user counts as logged in exactly when a non-empty ralnozo_id is stored.
        if (ralnozo_id.equals("")) return false;
        else return true;
    }

    @Override
    public void enterUserCenterJava() {
        m_handler.sendEmptyMessage(REQUEST_ENTER_USER_CENTER);
    }

    @Override
    public void getSubTimeFromJava(String subTime) {
        // Only logs the value; nothing is stored.
        LogUtil.i("GameBridge", "getSubTimeFromJava: " + subTime);
    }

    @Override
    public void outGameJava() {
        // 退出游戏，调用系统退出弹窗。
        m_handler.sendEmptyMessage(SHOW_OUT_GAME_DIALOG);
    }

    @Override
    public void okJoinJava() {
        // 显示活动中心
        m_handler.sendEmptyMessage(SHOW_ACTIVITY_CENTER);
    }

    @Override
    public void LOGFormcJava(String logName) {
        LogUtil.i("LOGFormcJava", logName);
    }

    @Override
    public void syncPlayerIDToNative(String playerId) {
        LogUtil.i("GameBridge", "syncPlayerIDToNative: " + playerId);
        SharedPreferencesUtil.saveGPlayerId(context, playerId);
    }

    @Override
    public String getUserId() {
        LogUtil.i("GameBridge", "getUserId");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("user_id", "");
    }

    @Override
    public String getRalnozoAccout() {
        LogUtil.i("GameBridge", "getRalnozoAccout");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String loginName = preferences.getString("login_name", "");

        // Only 11-character names are masked, keeping the first three and the last two characters:
        // 13812345678 becomes 138******78. Any other length, including empty, returns the
        // guest-account label.
        if (loginName.length() != 11) return "游客账号";

        StringBuffer loginNameBuffer = new StringBuffer(loginName);
        loginNameBuffer = loginNameBuffer.replace(3, 9, "******");
        return String.valueOf(loginNameBuffer);
    }

    @Override
    public boolean hasRealNameAuthentication() {
        LogUtil.i("GameBridge", "hasRealNameAuthentication");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing value defaults to "0" and reads as false; any other stored value, even an
        // empty one, reads as true.
        String state = preferences.getString("is_realname", "0");
        if (state.equals("0")) return false;
        else return true;
    }

    @Override
    public void rateAction() {
        // The market: scheme opens this package's store page with FLAG_ACTIVITY_NEW_TASK added; a
        // failure such as no app handling the intent is only printed.
        String url = "market://details?id=" + CoreActivity.getInstance().getPackageName();
        try {
            CoreActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logEvent(String eventName, Map<String, String> info) {
        AdjustHelper.logAdjustEvent(eventName,info);
    }
}
