/*
 * Tests the crash plugin through a launched MainActivity. Crashes are thrown on threads, and
 * actions are called the way cordova.exec would call them, with results caught instead of reaching
 * a page. The default uncaught handler is a recorder in place of the runtime, so a test can check
 * that a crash is passed on after it is recorded. Before each launch the record singleton and the
 * recorder are cleared, so nothing held in memory from an earlier test leaks in.
 */
package com.lorsabex.hcmobile.plugins.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.lorsabex.hcmobile.HcmobileApp;
import com.lorsabex.hcmobile.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashPluginTest {
    /**
     * Exceptions the runtime handler received, in order; cleared before each test.
     */
    static final List<Throwable> handedOn = new ArrayList<>();
    // Stands for Android's runtime handler, which the crash Observer hands each crash on to.
    static final Thread.UncaughtExceptionHandler runtime = (t, e) -> handedOn.add(e);

    CordovaWebView webView;
    CordovaPlugin plugin;

    @BeforeClass
    public static void installRuntimeHandler() {
        Thread.setDefaultUncaughtExceptionHandler(runtime);
    }

    @Before
    public void launch() {
        // Drops the cached record so getInstance() builds a new one, as at a fresh process start.
        ReflectionHelpers.setStaticField(CrashRecord.class, "mInstance", null);
        handedOn.clear();
        // setup() takes the activity through create, start and resume, so Cordova loads
        // CrashPlugin; appView is reached by reflection.
        webView = ReflectionHelpers.getField(Robolectric.buildActivity(MainActivity.class).setup().get(), "appView");
        plugin = webView.getPluginManager().getPlugin("CrashPlugin");
    }

    @After
    public void restoreRuntimeHandler() {
        // Restores the recorder after each test, since the app start in the next test installs its
        // handler on top of whatever is the default at that time.
        Thread.setDefaultUncaughtExceptionHandler(runtime);
    }

    /**
     * join returns only after the thread's uncaught exception has gone through the default
     * handler, so assertions right after it see the crash recorded.
     */
    static void crashOnThread(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    /**
     * The preferences file where crashes are kept; mode 0 is MODE_PRIVATE.
     */
    static SharedPreferences stored() {
        return HcmobileApp.getApplication().getSharedPreferences("powyin_app_data_log_crash", 0);
    }

    /**
     * Gives the result if the action sent one at once, or null if it only posted work to the main
     * looper.
     */
    PluginResult exec(String action) throws Exception {
        PluginResult[] result = new PluginResult[1];
        plugin.execute(action, new JSONArray(), new CallbackContext(action, webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        });
        return result[0];
    }

    static void assertResult(PluginResult.Status status, String message, PluginResult result) {
        // getStatus gives the status's ordinal, hence the comparison through ordinal().
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getMessage());
    }

    @Test
    public void uncaughtCrashIsRecordedAndHandedOn() throws Exception {
        crashOnThread("disk full");
        // One crash is counted, stored with its exception class and message, and then passed on to
        // the runtime handler.
        assertEquals(1, CrashRecord.getInstance().getCrashTime());
        assertTrue(stored().getAll().toString().contains("IllegalStateException: disk full"));
        assertEquals("disk full", handedOn.get(0).getMessage());
    }

    @Test
    public void crashReportThrowsOnTheMainThreadAndIsRecorded() throws Exception {
        // crashReport sends no result; its work throws only when the main looper runs it.
        assertEquals(null, exec("crashReport"));
        StringIndexOutOfBoundsException e = assertThrows(StringIndexOutOfBoundsException.class,
                () -> shadowOf(Looper.getMainLooper()).idle());
        // Robolectric's idle rethrows instead of calling a handler, so the test hands the
        // exception to the default handler, and it is then stored like any other crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        assertTrue(stored().getAll().toString().contains("StringIndexOutOfBoundsException"));
    }

    @Test
    public void getCrashReportGivesTheLogFileAsTheWebviewReachesIt() throws Exception {
        crashOnThread("disk full");
        PluginResult result = exec("getCrashReport");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject item = new JSONObject(result.getMessage());
        String name = item.getString("name");
        // The log file lies in the cache folder, so its address takes the cdvfile form.
        assertEquals("cdvfile://localhost/cache/log_cache/powyin/" + name, item.getString("fullPath"));
        assertEquals("text/plain", item.getString("type"));
        File file = new File(HcmobileApp.getApplication().getCacheDir(), "log_cache/powyin/" + name);
        // The file holds a JSON array with one object per crash; logData carries the crash text.
        JSONArray crashes = new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(1, crashes.length());
        assertTrue(crashes.getJSONObject(0).getString("logData").contains("disk full"));
    }

    @Test
    public void deleteCrashReportClearsRecordsThenBothActionsFindNone() throws Exception {
        crashOnThread("disk full");
        // Results carry JSON-quoted strings, hence the escaped quotes. After deletion both the
        // count and the store are empty, and both actions report the not-found message.
        assertResult(PluginResult.Status.OK, "\"删除成功\"", exec("deleteCrashReport"));
        assertEquals(0, CrashRecord.getInstance().getCrashTime());
        assertTrue(stored().getAll().isEmpty());
        assertResult(PluginResult.Status.ERROR, "\"文件不存在\"", exec("deleteCrashReport"));
        assertResult(PluginResult.Status.ERROR, "\"文件不存在\"", exec("getCrashReport"));
    }

    @Test
    public void otherOrNoActionIsAnError() throws Exception {
        assertResult(PluginResult.Status.ERROR, "\"请检查你的输入 什么乱七八糟\"", exec("bogus"));
        // A null action gives the same error as an unknown one and does not throw.
        assertResult(PluginResult.Status.ERROR, "\"请检查你的输入 什么乱七八糟\"", exec(null));
    }

    @Test
    public void recordsLoadAtNextStartWithoutBadOrExpiredEntriesAndAgedFiles() throws Exception {
        crashOnThread("disk full");
        // 61 days back, in seconds: 61 × 86,400 = 5,270,400, so a current time of 1,700,000,000 s
        // gives 1,694,729,600.
        long sixtyOneDaysAgo = System.currentTimeMillis() / 1000 - 61 * 24 * 60 * 60;
        // Plants a value that isn't JSON and one whose expires_in has already passed, next to the
        // real crash.
        stored().edit().putString("1", "{not json")
                .putString("" + sixtyOneDaysAgo, "{\"expires_in\":" + sixtyOneDaysAgo + "}").commit();
        File dir = new File(HcmobileApp.getApplication().getCacheDir(), "log_cache/powyin");
        // Files are named by a time in milliseconds: 1000.txt lies far in the past, and the other
        // is named by the current time.
        File aged = new File(dir, "1000.txt");
        File fresh = new File(dir, System.currentTimeMillis() + ".txt");
        dir.mkdirs();
        aged.createNewFile();
        fresh.createNewFile();
        // A new instance makes loading run again, as at the next start.
        ReflectionHelpers.setStaticField(CrashRecord.class, "mInstance", null);

        // Only the real crash remains; the bad and expired entries are removed from storage, and
        // the aged file from disk.
        assertEquals(1, CrashRecord.getInstance().getCrashTime());
        assertFalse(stored().contains("1"));
        assertFalse(stored().contains("" + sixtyOneDaysAgo));
        assertFalse(aged.exists());
        assertTrue(fresh.exists());
    }
}
