/*
 * Bridges purchase requests and their results. The static JNI entry points reach the most recently
 * constructed instance and queue purchase or subscription requests on its handler, whose callback
 * hands the sku to the subclass's requestPurchase. Results go back through the native notify
 * methods. finishInitJNI loads the product catalogue that names purchases; most of the other
 * entry points only log or return fixed values.
 */
package com.ralnozo.zqyx.iap;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.taihegames.taihegamessdk.util.LogUtil;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.jni.util.AdjustHelper;
import com.ralnozo.zqyx.net.CommonApi;

import kotlin.Unit;

import java.util.Map;

abstract public class RalnozoPayWrapper implements RalnozoPayJNI,Handler.Callback {

  private static final int REQUEST_PURCHASE = 1;
  private static final int REQUEST_SUBSCRIPTION = 2;

  /**
   * Every constructor sets this, so the latest instance receives all static requests; before any
   * instance exists, requestPurchaseJNI and requestSubscriptionJNI throw a NullPointerException.
   */
  static private RalnozoPayWrapper instance;

  public RalnozoPayWrapper(Activity activity) {
    instance = this;
  }

  private static void finishInitJNI(boolean success, String errorMessage) {
    LogUtil.i("GameBridge", "finishInitJNI");
    CommonApi.INSTANCE.getIAPProducts(response -> {
      if (response.getData() != null) {
        RalnozoProductResolver.INSTANCE.safeResolve(response.getData());
      }
      return Unit.INSTANCE;
    });
  }
  private static void registerProductJNI(String productId, boolean isSubscription) {
    LogUtil.i("GameBridge", "registerProductJNI");
  }
  private static void restorePurchasesJNI() {

  }
  private static void clearPurchasesJNI() {

  }
  private static boolean isStartedJNI() {
    LogUtil.i("GameBridge", "isStartedJNI");
    return true;
  }
  private static boolean isPayingUserJNI() {
    LogUtil.i("GameBridge", "isPayingUserJNI");
    return false;
  }
  private static void requestPurchaseJNI(String id, String customPlayerId) {
    // customPlayerId is not passed on; the product id travels as msg.obj and reaches
    // requestPurchase on the handler's thread.
    instance.handler.sendMessage(instance.handler.obtainMessage(REQUEST_PURCHASE, id));
  }
  private static void requestSubscriptionJNI(String id, String customPlayerId) {
    instance.handler.sendMessage(instance.handler.obtainMessage(REQUEST_SUBSCRIPTION, id));
  }
  @Deprecated
  private static void requestDataJNI() {}

  public void notifyPurchaseFinished(String receipt, String sku, int value) {
    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, sku, "aaa");
    notifyPurchaseSuccess(purchaseInfo.getSku(), purchaseInfo.getOrderId(), purchaseInfo.getToken(), false);
    AdjustHelper.logAdjustPayingSuccessEvent(value);
  }

  @Override
  public native String getCustomPlayerId();

  @Override
  public native Map<String, String> getReceiptPayload();

  @Override
  public native void notifyPurchaseCancelled(String error);

  @Override
  public native void notifyPurchaseFailure(String errorMessage);

  @Override
  public native void notifyPurchaseSuccess(String receipt, String productId, String orderId, boolean hasRealName);

  @Deprecated
  public native void notifySubscriptionUpdate(String productId, int resultCode);

  @Deprecated
  public native void notifyProductsLoaded(ProductInfo[] products);

  public native void notifyUnavailablePurchase(String message);
  public native void notifyUnavailableRestore();

  /**
   * Implemented by subclasses; REQUEST_PURCHASE and REQUEST_SUBSCRIPTION both end here.
   */
  protected abstract void requestPurchase(@NonNull String sku);

  @Override
  public boolean handleMessage(Message msg) {
    // Other codes are ignored; msg.obj must be non-null, because toString() is called on it.
    if (msg.what == REQUEST_PURCHASE) {
      requestPurchase(msg.obj.toString());
    } else if (msg.what == REQUEST_SUBSCRIPTION) {
      requestPurchase(msg.obj.toString());
    }
    return false;
  }

  /**
   * Initialised before the constructor body runs and bound to the constructing thread's looper.
   */
  private Handler handler = new Handler(this);
}
