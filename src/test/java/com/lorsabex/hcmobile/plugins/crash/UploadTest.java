/*
 * Tests the upload at launch against the LogServer program from stubs, run as a child process.
 * Each test starts as a new process would: the upload flag is cleared and the record singleton
 * dropped. Crashes are stored directly. Then MainActivity is launched and the background looper
 * drained, so the upload has finished before the assertions.
 */
package com.lorsabex.hcmobile.plugins.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lorsabex.hcmobile.HcmobileApp;
import com.lorsabex.hcmobile.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Before
    public void newProcess() {
        // isUpload is static, so without this reset it would stay set from a launch in an earlier
        // test of the same JVM.
        CrashPlugin.isUpload = false;
        ReflectionHelpers.setStaticField(CrashRecord.class, "mInstance", null);
    }

    static void storeCrash(String logData) {
        CrashItem item = new CrashItem();
        item.logData = logData;
        CrashRecord.getInstance().add(item);
    }

    static void launchAndWaitForUpload() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(HcmobileApp.getExtHandle().getLooper()).idle();
    }

    @Test
    public void storedCrashesAreUploadedOnceAndCleared() throws Exception {
        File folder = Files.createTempDirectory("uploads").toFile();
        // Runs the server from its source file with the JDK's java launcher, storing uploads in a
        // temporary folder; the relative path needs the project root as the working directory.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/LogServer.java", folder.getPath()).redirectErrorStream(true).start();
        try {
            // Waits for the server's first output line, its listening message, so the upload can't
            // start before the server does.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            storeCrash("disk full");
            storeCrash("no user");
            launchAndWaitForUpload();
            // After a successful upload, the count, the stored entries and the cache log folder
            // are all gone.
            assertEquals(0, CrashRecord.getInstance().getCrashTime());
            assertTrue(CrashPluginTest.stored().getAll().isEmpty());
            assertFalse(new File(HcmobileApp.getApplication().getCacheDir(), "log_cache/powyin").exists());

            // isUpload is still set from the first launch, so the second launch sends nothing: the
            // folder holds one file, with both earlier crashes in it.
            storeCrash("later");
            launchAndWaitForUpload();
            File[] uploads = folder.listFiles();
            assertEquals(1, uploads.length);
            String upload = new String(Files.readAllBytes(uploads[0].toPath()), "UTF-8");
            assertTrue(upload.contains("disk full") && upload.contains("no user"));
        } finally {
            // waitFor makes sure the server process has exited before the test ends.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void recordsStayWhenNoServerAnswers() {
        // With no server listening, the upload fails and the record and its stored entry are kept.
        storeCrash("disk full");
        launchAndWaitForUpload();
        assertEquals(1, CrashRecord.getInstance().getCrashTime());
        assertFalse(CrashPluginTest.stored().getAll().isEmpty());
    }
}
