/*
 * Stand-in for Cocos2d-x's GL surface view: no renderer, only the event queue, which runs the
 * events on the main thread (the stand-in's GL thread).
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView {

    private static Cocos2dxGLSurfaceView instance;

    Cocos2dxGLSurfaceView() {
        instance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return instance;
    }

    public void queueEvent(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
