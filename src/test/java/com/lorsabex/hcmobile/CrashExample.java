/*
 * Drives the app end to end under Robolectric and prints what happens instead of asserting. The
 * order matters: crash threads finish, the activity is set up, and the background looper is
 * drained. Then each action runs, and the main looper is drained after it, so posted work and its
 * results appear before the next action.
 */
package com.lorsabex.hcmobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * The README's example, not a test: plays the host and the page. Crashes given by -Dcrashes happen on
 * threads, then MainActivity is launched (Cordova starts CrashPlugin, which uploads), and the actions
 * given by -Dactions go to the plugin as cordova.exec would send them.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashExample {

    @BeforeClass
    public static void runtimeHandler() {
        // What Android's runtime would do with an uncaught exception: here it only prints it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("runtime: uncaught on " + t.getName() + ": " + e));
    }

    @Test
    public void run() throws Exception {
        // An unset property splits into one empty string, which is skipped, so no crash runs. For
        // example, -Dcrashes=a,b throws two exceptions, on threads named "crash a" and "crash b".
        for (String message : System.getProperty("crashes", "").split(",")) {
            if (!message.isEmpty()) {
                Thread thread = new Thread(() -> {
                    throw new IllegalStateException(message);
                }, "crash " + message);
                thread.start();
                // join makes each crash finish, handled by the default handler installed at that
                // moment, before the next crash or the launch.
                thread.join();
            }
        }
        // setup() takes the activity through create, start and resume, so Cordova loads its
        // plugins.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the background looper so work posted there during launch, such as the upload,
        // completes before any action runs.
        shadowOf(HcmobileApp.getExtHandle().getLooper()).idle();
        // appView is a protected CordovaActivity field, read by reflection to reach the plugin
        // manager.
        CordovaWebView webView = ReflectionHelpers.getField(activity, "appView");
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("CrashPlugin");
        for (String action : System.getProperty("actions", "").split(",")) {
            // This CallbackContext prints each result in place of sending it to a page; the status
            // number indexes PluginResult.StatusMessages.
            plugin.execute(action, new JSONArray(), new CallbackContext(action, webView) {
                @Override
                public void sendPluginResult(PluginResult result) {
                    System.out.println(action + ": " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
                    // A JSON result is read as the getCrashReport item: its name locates the log
                    // file in the cache folder, and the file's contents are printed.
                    if (result.getMessageType() == PluginResult.MESSAGE_TYPE_JSON) {
                        try {
                            String name = new JSONObject(result.getMessage()).getString("name");
                            File file = new File(activity.getCacheDir(), "log_cache/powyin/" + name);
                            System.out.println("  " + file + " holds " + new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            });
            try {
                // Runs what the action posted to the main thread. Anything it throws is passed by
                // hand to the default handler, as the runtime would do, so later actions still
                // run.
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable e) {
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
        }
    }
}
