/*
 * Gives the bindings static access to the running game activity and its application context, and
 * lets them hook its lifecycle. Bindings add callbacks to static lists, and each lifecycle
 * override calls the framework first and then runs every callback of its list in the order they
 * were added. The instance and context are set in onCreate, so getInstance and getContext return
 * null before the first onCreate. Nothing here removes a callback, and the lists are static, so
 * callbacks persist across activity instances for the life of the process.
 */
package com.eldatec.bindings.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the game activity for the bindings: the running instance and its context, the debug
 * flag of the subclass, and callbacks the bindings register on its lifecycle. The login, purchase,
 * exit and user-center hooks are declared here for the subclass to answer.
 */
public abstract class CoreActivity extends Cocos2dxActivity {

    /**
     * A lifecycle hook with no arguments, run from the activity's lifecycle override on the main
     * thread.
     */
    public interface Callback {
        void call();
    }

    /**
     * Receives every activity result, whatever its request code, so each callback must check
     * requestCode itself.
     */
    public interface ActivityResultCallback {
        void call(int requestCode, int resultCode, Intent data);
    }

    /**
     * Set in onCreate to the newest activity; nothing in this class clears it.
     */
    private static CoreActivity instance;
    /**
     * The application context, so it outlives any single activity instance.
     */
    private static Context context;

    /**
     * One list per lifecycle event. A callback added twice runs twice.
     */
    private static final List<Callback> onResumeCallbacks = new ArrayList<>();
    private static final List<Callback> onPauseCallbacks = new ArrayList<>();
    private static final List<Callback> onDestroyCallbacks = new ArrayList<>();
    private static final List<ActivityResultCallback> activityResultCallbacks = new ArrayList<>();

    protected abstract boolean isDebugMode();

    public abstract String getChannel();

    public abstract String getWxAppId();

    public abstract boolean showExitDialog();

    public abstract void onLoginRequest();

    public abstract void onLogoutRequest();

    public abstract void onEnterUserCenterRequest();

    public abstract void onRequestPurchase(boolean isSubscription, String productId);

    /**
     * Tells the game which account is logged in.
     */
    public native void notifyLoginInfoChanged(String uid, String accountName, String sessionId, String avatarUrl, String realNameState, String age);

    public static CoreActivity getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Answers false before the first onCreate, because instance is still null then.
     */
    public static boolean isDebug() {
        return instance != null && instance.isDebugMode();
    }

    public static void registerToOnResume(Callback callback) {
        onResumeCallbacks.add(callback);
    }

    public static void registerToOnPause(Callback callback) {
        onPauseCallbacks.add(callback);
    }

    public static void registerToOnDestroy(Callback callback) {
        onDestroyCallbacks.add(callback);
    }

    public static void registerToActivityResult(ActivityResultCallback callback) {
        activityResultCallbacks.add(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before this activity's first onResume, so resume callbacks already find getInstance
        // set.
        instance = this;
        context = getApplicationContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Iterates over a copy, so a callback may register another without a
        // ConcurrentModificationException. A callback added during the loop first runs at the next
        // resume.
        for (Callback callback : new ArrayList<>(onResumeCallbacks)) {
            callback.call();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (Callback callback : new ArrayList<>(onPauseCallbacks)) {
            callback.call();
        }
    }

    @Override
    protected void onDestroy() {
        // Callbacks run only after the framework's own onDestroy has returned.
        super.onDestroy();
        for (Callback callback : new ArrayList<>(onDestroyCallbacks)) {
            callback.call();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every callback sees every result, after super has handled it.
        for (ActivityResultCallback callback : new ArrayList<>(activityResultCallbacks)) {
            callback.call(requestCode, resultCode, data);
        }
    }
}
