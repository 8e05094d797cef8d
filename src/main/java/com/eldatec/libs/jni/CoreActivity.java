/*
 * Base activity for the game's main activity. onCreate stores the activity and application context
 * in static fields and builds one static instance of each wrapper (network, NTP, HTTP, keychain,
 * channel SDK, payment, analytics, support, Adjust, ads), which the static getters hand out. The
 * lifecycle callbacks onStart through onRestart, plus onActivityResult and onNewIntent, pass to
 * the channel SDK wrapper after the superclass call, and onDestroy ends the process. The getters
 * return null until onCreate has run.
 */
package com.eldatec.libs.jni;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.cyrator.ralnozo.zq.mi.R;

import com.ralnozo.channelsdk.cocos.ChannelSdkWrapper;
import com.eldatec.bindings.notifications.NotificationsHelper;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.ralnozo.zqyx.ads.AdProvider;
import com.ralnozo.zqyx.ads.AdProviderDummy;
import com.ralnozo.zqyx.ads.util.AdProviderCreator;
import com.ralnozo.zqyx.iap.ProductInfo;
import com.ralnozo.zqyx.iap.RalnozoPayWrapper;
import com.ralnozo.zqyx.iap.RalnozoProductResolver;
import com.ralnozo.zqyx.util.AdjustManagerWrapper;
import com.ralnozo.zqyx.util.HelpShiftWrapper;
import com.ralnozo.zqyx.util.ThinkingDataWrapper;
import com.eldatec.libs.jni.mqtt.MQTTClient;

import java.io.File;

/**
 * Core activity that needs to be extended by the actual main activity on the platform.
 */
public abstract class CoreActivity extends com.eldatec.bindings.core.CoreActivity {

    protected static Activity activity;
    protected static Context context;
    private static NetworkWrapper networkWrapper;
    private static NtpPoolWrapper ntpPoolWrapper;
    private static HttpClientWrapper httpClientWrapper;
    private static PlayerKeychainWrapper playerKeychainWrapper;
    private static ChannelSdkWrapper channelSdkWrapper;
    private static ThinkingDataWrapper thinkingDataWrapper;
    private static RalnozoPayWrapper ralnozoPayWrapper;
    private static HelpShiftWrapper helpShiftWrapper;
    private static AdjustManagerWrapper adjustManagerWrapper;
    private static AdProvider adProviderByteDanceWrapper;

    protected abstract boolean isDebugMode();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaced on each onCreate, so these point at the latest activity and its application
        // context.
        CoreActivity.activity = this;
        CoreActivity.context = getApplicationContext();

        CoreActivity.networkWrapper = new NetworkWrapper(CoreActivity.activity);
        CoreActivity.ntpPoolWrapper = new NtpPoolWrapper(CoreActivity.activity);
        CoreActivity.httpClientWrapper = new HttpClientWrapper(CoreActivity.activity);
        CoreActivity.playerKeychainWrapper = new PlayerKeychainWrapper(CoreActivity.activity);

        CoreActivity.channelSdkWrapper = new ChannelSdkWrapper(this);
        // Overrides requestPurchase to hand each purchase to the channel SDK together with a
        // display name.
        CoreActivity.ralnozoPayWrapper = new RalnozoPayWrapper(this) {
            @Override
            protected void requestPurchase(@NonNull String productId) {
                ProductInfo productInfo = RalnozoProductResolver.INSTANCE.findProductById(productId);

                // Falls back to the app name plus a fixed suffix when the product is unknown or
                // has no name.
                String name = (productInfo == null || productInfo.getName() == null)
                    ? CoreActivity.this.getString(R.string.app_name) + "充值" : productInfo.getName();

                CoreActivity.channelSdkWrapper.requestPurchase("", productId, name);
            }
        };
        CoreActivity.thinkingDataWrapper = new ThinkingDataWrapper(this);
        CoreActivity.helpShiftWrapper = new HelpShiftWrapper(this);
        CoreActivity.adjustManagerWrapper = new AdjustManagerWrapper(this);
        // A null from the creator is replaced with AdProviderDummy, so the ad getter never returns
        // null once onCreate has run.
        CoreActivity.adProviderByteDanceWrapper = AdProviderCreator.createAdProviderByteDance(this);
        if (CoreActivity.adProviderByteDanceWrapper == null) {
            CoreActivity.adProviderByteDanceWrapper = new AdProviderDummy(this);
        }


        // Analytics needs the GDPR helper before the game can call finishInit.
        new GDPRHelper.Builder(CoreActivity.context).build();
        // Notifications show the app's icon; the game's finishInit reads it.
        NotificationsHelper.setDefaultIconId(R.drawable.icon);
        // Both receive the application context rather than the activity.
        MQTTClient.setContext(CoreActivity.context);
        UTF8StringHelperWrapperJNI.setContext(CoreActivity.context);
        // Runs after every wrapper and helper above has been set up.
        CoreActivity.channelSdkWrapper.onGameActivityCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        CoreActivity.channelSdkWrapper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        CoreActivity.channelSdkWrapper.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        CoreActivity.channelSdkWrapper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        CoreActivity.channelSdkWrapper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The channel SDK gets its destroy call before the process ends below, so the next launch
        // rebuilds every static field from scratch.
        CoreActivity.channelSdkWrapper.onDestroy();

        //NOTE: 退出APP 终止进程
        System.exit(0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        CoreActivity.channelSdkWrapper.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        CoreActivity.channelSdkWrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        CoreActivity.channelSdkWrapper.onNewIntent(intent);
        // Unlike the other callbacks, new intents also go to the Adjust wrapper.
        CoreActivity.adjustManagerWrapper.onNewIntent(intent);
    }

    public static boolean isTablet() {
        // Needs the context set by onCreate. Masking keeps only the size bits: large and xlarge
        // count as a tablet, small and normal do not.
        int screenLayout = CoreActivity.context.getResources().getConfiguration().screenLayout;
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return true;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return true;
            default:
                return false;
        }
    }

    public static String getTempDirectory() {
        String slash = File.separator;
        // Adds a trailing separator when missing so callers can append a file name directly.
        String path = CoreActivity.context.getCacheDir().getAbsolutePath();

        if (!path.endsWith(slash)) {
            path += slash;
        }

        return path;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * These getters return null before the first onCreate.
     */
    public static NetworkJNI getNetwork() {
        return CoreActivity.networkWrapper;
    }

    public static NtpPoolJNI getNtpPool() {
        return ntpPoolWrapper;
    }

    public static HttpClientJNI getHttpClient() {
        return httpClientWrapper;
    }

    public static PlayerKeychainJNI getPlayerKeychain() {
        return playerKeychainWrapper;
    }

    public static ChannelSdkWrapper getChannelSdk() {
        return channelSdkWrapper;
    }

    public static RalnozoPayWrapper getRalnozoPayWrapper() {
        return ralnozoPayWrapper;
    }

    public static ThinkingDataWrapper getThinkingDataWrapper() {
        return thinkingDataWrapper;
    }

    public static HelpShiftWrapper getHelpShiftWrapper() {
        return helpShiftWrapper;
    }

    public static AdjustManagerWrapper getAdjustManagerWrapper() {
        return adjustManagerWrapper;
    }

    public static AdProvider getAdProviderByteDanceWrapper() { return adProviderByteDanceWrapper; }

    /**
     * Returns a fixed flavor string rather than reading any build setting.
     */
    public static String getFlavor() {
        return "xiaomi";
    }

}
