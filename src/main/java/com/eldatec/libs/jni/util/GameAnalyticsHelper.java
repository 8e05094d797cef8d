/*
 * Drives GameAnalytics sessions by hand and records login and registration design events.
 * startSession and endSession share the isInCurrentApp flag, which stops a second session start
 * while the app is still in front. endSession reads the running-task list to decide whether
 * leaving a screen really means leaving the game. Each failure method pairs a design event with an
 * Info-severity error event that carries the message.
 */
package com.eldatec.libs.jni.util;

import android.app.ActivityManager;
import android.content.Context;

import com.gameanalytics.sdk.GAErrorSeverity;
import com.gameanalytics.sdk.GameAnalytics;
import com.eldatec.libs.jni.CoreActivity;

import java.util.List;

public class GameAnalyticsHelper {

    /**
     * True while a session counts as open for this app; endSession clears it unless the top
     * activity is in this package and is not a direct CoreActivity subclass.
     */
    private static boolean isInCurrentApp = false;
    public static void startSession(){
        // Manual handling is switched on at every call, so the SDK does not open or close sessions
        // by itself.
        GameAnalytics.setEnabledManualSessionHandling(true);
        if(!isInCurrentApp){
            GameAnalytics.startSession();
        }
        isInCurrentApp = true;
    }
    public static void endSession(Context context){
        // 若其他应用在前台，或顶层Activity继承自CoreActivity（或无法判断），则结束会话
        isInCurrentApp = false;
        boolean topIsCoreActivity = true;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> allTask = null;
            if (activityManager != null) {
                allTask = activityManager.getRunningTasks(1);
            }
            if (allTask != null && allTask.size() != 0) {
                // Compares the package of the top activity of the most recent task with this app's
                // own package.
                isInCurrentApp = allTask.get(0).topActivity.getPackageName().equals(context.getPackageName());
                // Only a direct superclass match counts, so a class two levels below CoreActivity
                // gives false. Any exception here leaves topIsCoreActivity true, and the session
                // then ends.
                topIsCoreActivity = Class.forName(allTask.get(0).topActivity.getClassName()).getSuperclass() == CoreActivity.class;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(!isInCurrentApp || topIsCoreActivity) {
            isInCurrentApp = false;
            GameAnalytics.endSession();
        }
    }

    public static void logLoginFailed(String errorInfo) {
        GameAnalytics.addDesignEventWithEventId("Login_Failed");
        GameAnalytics.addErrorEventWithSeverity(GAErrorSeverity.Info, errorInfo);
    }

    public static void ralnozoRegisterStart() {
        GameAnalytics.addDesignEventWithEventId("Ralnozo_Register_Start");
    }

    public static void ralnozoRegisterSuccess() {
        GameAnalytics.addDesignEventWithEventId("Ralnozo_Register_Success");
    }

    public static void ralnozoRegisterFailed(String errorInfo) {
        GameAnalytics.addDesignEventWithEventId("Ralnozo_Register_Failed");
        GameAnalytics.addErrorEventWithSeverity(GAErrorSeverity.Info, errorInfo);
    }

    public static void ralnozoVisitorLoginFailed(String errorInfo) {
        GameAnalytics.addDesignEventWithEventId("Ralnozo_Visitor_Login_Failed");
        GameAnalytics.addErrorEventWithSeverity(GAErrorSeverity.Info, errorInfo);
    }

}
