/*
 * Application subclass that, once created, publishes itself and two handlers through static
 * getters: one handler on the main looper and one on a background thread. It then calls each
 * application observer's onCreate in turn. Every getter gives null until onCreate has run.
 */
package com.lorsabex.hcmobile;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.lorsabex.hcmobile.appplugin.ApplicationObserver;
import com.lorsabex.hcmobile.plugins.crash.Observer;

public class HcmobileApp extends Application {

    private static HcmobileApp application;
    private static Handler handle;
    private static Handler extHandle;

    public static HcmobileApp getApplication() {
        return application;
    }

    /**
     * 主线程的 Handler
     */
    public static Handler getHandle() {
        return handle;
    }

    /**
     * 后台线程的 Handler
     */
    public static Handler getExtHandle() {
        return extHandle;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        handle = new Handler(Looper.getMainLooper());
        // The thread is never quit, so its looper serves the whole process.
        HandlerThread extThread = new HandlerThread("hcmobile-ext");
        extThread.start();
        extHandle = new Handler(extThread.getLooper());
        // The handlers are set first, so getHandle and getExtHandle are already non-null inside an
        // observer's onCreate.
        ApplicationObserver[] observers = {new Observer()};
        for (ApplicationObserver observer : observers) {
            observer.onCreate();
        }
    }
}
