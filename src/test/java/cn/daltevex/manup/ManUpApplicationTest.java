/*
 * Checks that the application the test host builds from the manifest has crash capture installed
 * at startup. An uncaught exception on a new thread must leave exactly one report file in the
 * queue directory. It must also still reach the handler set before startup, and a second install
 * must leave the default handler as it was.
 */
package cn.daltevex.manup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The host starts ManUpApplication from the manifest; a fatal error is then written to the queue.
@RunWith(RobolectricTestRunner.class)
public class ManUpApplicationTest {

    private static final List<Throwable> platformReceived = new ArrayList<>();

    // Plays the platform's own handler, set before the host creates the application.
    @BeforeClass
    public static void setPlatformHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> platformReceived.add(throwable));
    }

    @Test
    public void startCapturesAnUncaughtExceptionIntoTheQueue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ManUpApplication);
        // The handler in place after startup, compared below with the default after a second
        // install.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("disk gone\nsecond line");
        }, "sync-worker");
        worker.start();
        // The uncaught handler runs on the worker before it ends, so join also waits for the
        // report file.
        worker.join();

        File[] files = new File(app.getFilesDir(), "manup-reports").listFiles();
        assertEquals(1, files.length);
        JSONObject report = new JSONObject(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
        assertEquals("crash", report.getString("kind"));
        assertTrue(report.getString("where").contains("sync-worker"));
        assertEquals("IllegalStateException: disk gone", report.getString("error"));
        assertEquals("1.0", report.getString("appVersion"));
        assertEquals(1, report.getLong("versionCode"));
        // The earlier handler still gets the original throwable with its message uncut, so capture
        // passes errors on rather than swallowing them.
        assertEquals(1, platformReceived.size());
        assertEquals("disk gone\nsecond line", platformReceived.get(0).getMessage());

        CrashReporter.install(app);
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
    }
}
