/*
 * Installs, when the application observer is created, a process-wide handler for uncaught
 * exceptions that records each crash before handing the exception on. The handler gathers device,
 * OS, channel, app ID, package and debug details, adds the stack trace to a text log, and stores
 * the item through CrashRecord.add. It then calls the handler that was in place before.
 */
package com.lorsabex.hcmobile.plugins.crash;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.lorsabex.hcmobile.HcmobileApp;
import com.lorsabex.hcmobile.appplugin.ApplicationObserver;
import com.lorsabex.hcmobile.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class Observer extends ApplicationObserver {
    /**
     * Cached for the whole process: it is read from the Cordova config on first use and set to
     * "yd" when the config has no value.
     */
    static String android_canal;
    @Override
    public void onCreate() {
        super.onCreate();
        // The previous default handler is captured first so the new one can delegate to it after
        // recording.
        final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                PrintWriter printWriter = new PrintWriter(stream);
                // Writes the stack trace into an in-memory buffer so it can be stored as text.
                e.printStackTrace(printWriter);
                printWriter.flush();
                printWriter.close();
                CrashItem item = new CrashItem();
                if(TextUtils.isEmpty(android_canal)){
                    android_canal = Util.getCordovaConfigTag("android_canal", "value");
                    if(TextUtils.isEmpty(android_canal)){
                        android_canal = "yd";
                    }
                }
                item.recordTime = System.currentTimeMillis() / 1000;
                item.expires_in = System.currentTimeMillis() / 1000;
                item.mobileType = Build.MODEL;
                item.mobileBrand = Build.BRAND;
                item.system = "android";
                item.channel = android_canal != null ? android_canal : "易动平台";
                String appID = Util.getCordovaConfigTag("appID", "value");
                // 如果应用码是以下划线开头得话去掉下划线
                if (!TextUtils.isEmpty(appID) && appID.startsWith("_")) {
                    // Example: an appID of "_abc" becomes "abc".
                    appID = appID.substring(1);
                }
                appID = appID != null ? appID : "12345";
                item.appID = appID;
                item.systemVersion = Build.VERSION.RELEASE;
                item.isRelease = !isApkDebugable(HcmobileApp.getApplication());
                // If the package lookup fails, bundleID and appVersion stay null and appear as
                // null in logData.
                try {
                    PackageInfo packageInfo = HcmobileApp.getApplication().getPackageManager()
                            .getPackageInfo(HcmobileApp.getApplication().getPackageName(), 0);
                    item.bundleID = packageInfo.packageName;
                    item.appVersion = packageInfo.versionName;
                } catch (Exception pe) {
                }
                item.logData = "recordTime:"       + item.recordTime
                        + "\nbundleID:"          + item.bundleID
                        + "\nappVersion:"        + item.appVersion
                        + "\nmobileType:"        + item.mobileType
                        + "\nmobileBrand:"       + item.mobileBrand
                        + "\nsystemPhoneVersion:" + item.systemVersion
                        + "\nsystem:"            + item.system
                        + "\nisRelease:"         + item.isRelease
                        + "\nname:"              + stream.toString();
                // add stamps expires_in again and commits synchronously, so the record is stored
                // before control passes to the previous handler.
                CrashRecord.getInstance().add(item);
                uncaughtExceptionHandler.uncaughtException(t, e);
            }
        });
    }

    public static boolean isApkDebugable(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // isRelease is the negation of this, so any exception while reading the flags makes
            // the crash count as a release build.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
        }
        return false;
    }

}
