/*
 * Stand-in for Cocos2d-x's Cocos2dxActivity (the engine is not rebuilt here). It is a plain
 * Activity that sets up Cocos2dxHelper and the GL view; the "GL thread" is the main thread, so
 * runOnGLThread queues the Runnable there.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        new Cocos2dxGLSurfaceView();
    }

    public void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
