/*
 * Base class for one channel's SDK adapter. The constructor stores the game activity, the bridges
 * and the order maker, records itself in currentChannelSdk and then calls initSdk. A purchase
 * first asks OrderMaker for a game order: a usable order goes to the subclass's
 * onOrderMakeSuccess, and any other result is reported to iapBridge as CODE_ERROR. Subclasses
 * override whichever empty lifecycle hooks they need.
 */
package com.lorroria.channelsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorroria.channelsdk.core.entity.OrderInfo;
import com.lorroria.channelsdk.core.entity.PurchaseResult;
import com.lorroria.channelsdk.core.impl.GameBridge;
import com.lorroria.channelsdk.core.impl.IAPBridge;
import com.lorroria.channelsdk.core.impl.OrderMaker;
import com.lorroria.channelsdk.core.impl.OrderMakingHandler;
import com.lorroria.channelsdk.core.impl.PlayerBridge;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseChannelSdk {

    /**
     * Each constructor overwrites this, so it always points to the most recently built instance.
     */
    public static BaseChannelSdk currentChannelSdk;

    protected Activity gameActivity;
    protected GameBridge gameBridge;
    public IAPBridge iapBridge;
    public PlayerBridge playerBridge;
    private OrderMaker orderMaker;

    public BaseChannelSdk(@NonNull Activity gameActivity, @NonNull GameBridge gameBridge,
                          @NonNull IAPBridge iapBridge, @NonNull PlayerBridge playerBridge,
                          @NonNull OrderMaker orderMaker) {
        currentChannelSdk = this;
        this.gameActivity = gameActivity;
        this.gameBridge = gameBridge;
        this.iapBridge = iapBridge;
        this.playerBridge = playerBridge;
        this.orderMaker = orderMaker;
        // initSdk runs inside this constructor, before the subclass's field initializers and
        // constructor body, so any field a subclass sets itself is still unset here.
        initSdk();
    }

    public abstract String getChannel();
    public abstract void initSdk();
    public abstract void requestLogin();
    public abstract void requestLogout();
    public abstract boolean isVisitor();
    public abstract String getUserName();
    public abstract boolean hasRealNameAuth();
    public abstract boolean canOpenPlayerCenter();
    public abstract boolean canLogoutFromGame();
    public abstract boolean requestExitGame();
    public abstract void openPlayerCenter();
    public abstract void showRealNameView();
    public abstract void onOrderMakeSuccess(@NonNull OrderInfo orderInfo);

    /**
     * Builds a JSON string of package, app version, channel and fixed SDK version values. If the
     * package lookup fails, the keys added so far are still returned, so the result may hold only
     * packageName.
     */
    public String getAppInfo() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("packageName", gameActivity.getPackageName());
            PackageInfo pi = gameActivity.getPackageManager().getPackageInfo(gameActivity.getPackageName(), 0);
            // getLongVersionCode exists only from API 28 (P), so older devices use the int
            // versionCode; both are stored as strings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                obj.put("appVersionCode", pi.getLongVersionCode()+"");
            } else {
                obj.put("appVersionCode", pi.versionCode+"");
            }
            obj.put("appVersionName", pi.versionName);
            obj.put("channel", getChannel());
            obj.put("channelSdkVersionCode", "2");
            obj.put("channelSdkVersionName", "0.2");
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public void onGameActivityCreate() {
    }
    public void onGameActivityResume() {
    }
    public void onGameActivityStart() {
    }
    public void onGameActivityRestart() {
    }
    public void onGameActivityPause() {
    }
    public void onGameActivityStop() {
    }
    public void onGameActivityDestroy() {
    }
    public void onGameActivityResult(int requestCode, int resultCode, Intent data) {
    }
    public void onGameActivityNewIntent(@Nullable Intent newIntent) {
    }

    public void requestPurchase(@NonNull String playerExtra, @NonNull String productId, @NonNull String displayName) {
        orderMaker.makeOrder(playerExtra, productId, displayName, new OrderMakingHandler() {
            @Override
            public void onMakeOrderResult(boolean success, @Nullable OrderInfo orderInfo) {
                // A result of success with a null orderInfo is still reported as an error, not
                // passed on.
                if (success && orderInfo != null) {
                    onOrderMakeSuccess(orderInfo);
                } else {
                    iapBridge.notifyPurchaseResult(new PurchaseResult(PurchaseResult.CODE_ERROR, orderInfo, "[BaseChannelSdk]onMakeOrderResult called with success: false and orderInfo: " + orderInfo));
                }
            }
        });
    }

    /**
     * Reads a value from the application's manifest meta-data and returns its toString form, so an
     * integer value 5 comes back as "5". Returns null if there is no meta-data, the key is absent
     * or the package lookup fails.
     */
    @Nullable
    protected String getApplicationMetaDataString(String key) {
        try {
            PackageManager packageManager = gameActivity.getPackageManager();
            ApplicationInfo app = packageManager.getApplicationInfo(gameActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle == null) {
                return null;
            }
            Object obj = bundle.get(key);
            return obj == null ? null : obj.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public abstract String getWxId();

}
