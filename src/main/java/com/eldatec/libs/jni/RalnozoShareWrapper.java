/*
 * Moves share requests onto the main thread by posting each one to a main-looper handler, where
 * the subclass hooks perform the share. A later response is matched against CoreActivity's pending
 * transaction, and its error text and code go to the native shareCallBack.
 */
package com.eldatec.libs.jni;

import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public abstract class RalnozoShareWrapper implements RalnozoShareJNI {
  /**
   * Bound to the main looper, so the hooks run on the main thread whatever thread built the
   * wrapper or called it.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  protected abstract void onShareToSceneRequest(String url, String scene);
  protected abstract void onShareToSceneWithImageRequest(String fileName, String sceneID);
  protected abstract void onShareToSceneWithLinkRequest(String img, String title, String content, String url, String sceneID);
  
  @Override
  public void shareToScene(final String sceneID, final String url) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        onShareToSceneRequest(url, sceneID);
      }
    });
  }

  @Override
  public void shareToSceneWithImage(final String sceneID, final String fileName) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        onShareToSceneWithImageRequest(fileName, sceneID);
      }
    });
  }

  @Override
  public void shareToSceneWithLink(final String sceneID, final String img, final String title, final String content, final String url) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        onShareToSceneWithLinkRequest(img, title, content, url, sceneID);
      }
    });
  }

  /**
   * Returns true only when the response's transaction equals the pending sharing transaction;
   * errCode is turned into its decimal string, so 0 becomes "0".
   */
  public boolean handleShareResp(BaseResp resp) {
    // 分享之后的回调
    if (CoreActivity.sharingTransaction != null && CoreActivity.sharingTransaction.equals(resp.transaction)) {
      String respStr = resp.errStr;
      String respIndex = resp.errCode + "";
      CoreActivity.getRalnozoShareWrapper().shareCallBack(respStr, respIndex);
      return true;
    } else {
      return false;
    }

  }
  private native void shareCallBack(String respStr, String respIndex);
}
