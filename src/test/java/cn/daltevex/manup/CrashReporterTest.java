/*
 * Checks CrashReporter end to end. Each test writes files into the queue directory or calls
 * reportHandled, then waits on the reporter's executor. It then inspects what a local HTTP server
 * received and which files remain. The answers queue scripts success, rejection or failure per
 * request, in order.
 */
package cn.daltevex.manup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.RemoteException;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Handled reports and the upload queue, against a report server of the test's own on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    /**
     * Parsed bodies in arrival order; filled on the server's thread and read on the test thread,
     * hence a concurrent list.
     */
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    // Status codes for the next requests in turn; 204 once they run out.
    private final Queue<Integer> answers = new ConcurrentLinkedQueue<>();
    private HttpServer server;
    private Application app;
    private File queue;

    @Before
    public void startServerAndApp() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the endpoint URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/app/crash-report", exchange -> {
            try {
                received.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IOException(e);
            }
            Integer status = answers.poll();
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status == null ? 204 : status, -1);
            exchange.close();
        });
        server.start();
        // The tests rely on the reporter posting to the URL in this property, so it is set before
        // any send.
        System.setProperty("manup.crash.endpoint",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/app/crash-report");
        app = RuntimeEnvironment.getApplication();
        // The application built for the test may already have begun sending pending reports;
        // waiting here keeps that work from racing with files the test writes next.
        drain();
        queue = new File(app.getFilesDir(), "manup-reports");
        queue.mkdirs();
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("manup.crash.endpoint");
    }

    @Test
    public void reportHandledSendsEachSignatureOnce() throws Exception {
        // Identical errors share one signature, so only the timeout and refused reports are sent,
        // and each file goes once the server answers 204.
        CrashReporter.reportHandled(app, "sync", new IOException("timeout"));
        CrashReporter.reportHandled(app, "sync", new IOException("timeout"));
        CrashReporter.reportHandled(app, "sync", new IOException("refused"));
        drain();

        assertEquals(2, received.size());
        assertEquals("fallback", received.get(0).getString("kind"));
        assertEquals("sync", received.get(0).getString("where"));
        assertEquals("IOException: timeout", received.get(0).getString("error"));
        assertEquals("IOException: refused", received.get(1).getString("error"));
        assertEquals(0, queue.list().length);
    }

    @Test
    public void sendPendingMovesTheLegacyFileAndSendsOldestFirst() throws Exception {
        // The legacy file sits outside the queue directory, yet it is expected to be sent after
        // the named queue files and then be gone.
        write(app.getFilesDir(), "manup-crash.json", report("legacy"));
        // Neither the empty file nor the broken JSON is sent, yet the queue ends empty, so
        // unreadable files are removed.
        write(queue, "1000000000001-1-1.json", "");
        write(queue, "1000000000002-1-1.json", "{broken");
        // Written out of order to show that sending follows file names, not write order.
        write(queue, "1000000000004-1-1.json", report("second"));
        write(queue, "1000000000003-1-1.json", report("first"));
        // The first send gets 204, the second 400 and the legacy one the default 204; the queue
        // still ends empty, so a 400 also removes its file.
        answers.add(204);
        answers.add(400);

        CrashReporter.sendPendingAsync(app);
        drain();

        assertEquals(3, received.size());
        assertEquals("first", received.get(0).getString("error"));
        assertEquals("second", received.get(1).getString("error"));
        assertEquals("legacy", received.get(2).getString("error"));
        assertEquals(0, queue.list().length);
        assertFalse(new File(app.getFilesDir(), "manup-crash.json").exists());
    }

    @Test
    public void failedUploadKeepsTheFileUntilTheFifthAttempt() throws Exception {
        // Three earlier failures are recorded, so this 500 makes four and the refused connection
        // below makes five.
        File first = write(queue, "1000000000001-1-1.json", new JSONObject(report("first")).put("attempts", 3).toString());
        File second = write(queue, "1000000000002-1-1.json", report("second"));
        answers.add(500);

        CrashReporter.sendPendingAsync(app);
        drain();
        // Only one request arrives: after the 500 the pass stops, so the second file gets no
        // attempts field.
        assertEquals(1, received.size());
        assertEquals(4, read(first).getInt("attempts"));
        assertFalse(read(second).has("attempts"));

        // A refused connection is the fifth failure.
        server.stop(0);
        CrashReporter.sendPendingAsync(app);
        drain();
        // After the fifth failure the file is dropped, and the second file has still not been
        // tried.
        assertFalse(first.exists());
        assertFalse(read(second).has("attempts"));
    }

    @Test
    public void newReportBesideAFullQueueDropsTheOldest() throws Exception {
        // Ten queued files, then a new report below, so one of the eleven has to give way.
        for (int i = 0; i < 10; i++) write(queue, "100000000000" + i + "-1-1.json", report("queued " + i));

        CrashReporter.reportHandled(app, "render", new IllegalStateException("no surface"));
        drain();

        // The oldest, queued 0, is the one dropped; queued 1 comes first and the new report comes
        // last.
        assertEquals(10, received.size());
        assertEquals("queued 1", received.get(0).getString("error"));
        assertEquals("IllegalStateException: no surface", received.get(9).getString("error"));
    }

    @Test
    public void describeErrorGivesOneTitleLine() throws Exception {
        // The message is a remote stack trace, so the expected title comes from the cause.
        RemoteException remote = new RemoteException("Remote stack trace:\n\tat a.B.c(B.java:1)");
        remote.initCause(new IOException("pipe closed"));
        assertEquals("IOException: pipe closed", CrashReporter.describeError(remote));
        assertEquals("IllegalStateException: a", CrashReporter.describeError(new IllegalStateException("a\nb")));
        // An anonymous class has an empty simple name, so the full class name is expected.
        Throwable anonymous = new RuntimeException("odd") {};
        assertEquals(anonymous.getClass().getName() + ": odd", CrashReporter.describeError(anonymous));
    }

    // Waits until the reporter's single background thread has run all that was handed to it.
    private static void drain() throws Exception {
        Field executor = CrashReporter.class.getDeclaredField("executor");
        // The private static executor is reached by reflection; an empty task submitted last
        // finishes only after earlier work on the single thread, and the 30-second limit fails the
        // test rather than hanging.
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    private static String report(String error) throws Exception {
        return new JSONObject().put("kind", "crash").put("where", "test").put("error", error).toString();
    }

    private static File write(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
