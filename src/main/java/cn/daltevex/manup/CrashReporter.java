/*
 * Turns thrown exceptions into JSON reports and queues them as files for upload to a fixed HTTPS
 * endpoint. Errors that the app survives go through reportHandled: a signature check against
 * SharedPreferences, a save and an immediate send, all on the single background executor. Fatal
 * errors go through the default handler that install sets; it only writes the file on the dying
 * thread. sendPendingAsync later drains the queue oldest-first through upload, and the attempt
 * count is kept inside each report file.
 */
package cn.daltevex.manup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 闪退/异常捕获上报：把异常自动上报到后台。
//
// 通道：未崩溃的捕获直接上报；uncaughtException 时进程紧跟着要死，只把报告写到文件，之后再发送。
//
// 绝不能自己把 manup 搞崩——全程自兜底（线程里再套 try/catch）。
abstract class CrashReporter {

    // 同签名的错误只报一次（本地去重，防同一个坏状态循环刷屏，最多记 100 条）。
    private static final String KEY_SIGNATURES = "sentSignatures";
    // 待上传的报告目录，一份报告一个文件。
    private static final String PENDING_DIR = "manup-reports";
    // 队列上限：满了丢最旧的一份。
    private static final int MAX_PENDING = 10;
    // 单份报告读取上限。
    private static final long MAX_REPORT_BYTES = 64 * 1024;
    /**
     * These values go into the report's "kind" field and so into the dedup signature. Crash
     * reports skip the signature check entirely.
     */
    private static final String KIND_CRASH = "crash";
    private static final String KIND_FALLBACK = "fallback";
    private static final String ENDPOINT = "https://reports.example/api/app/crash-report";
    // 落盘 / 发送只在这条后台守护线程上进行。
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "manup-crash-report");
        thread.setDaemon(true);
        return thread;
    });

    private static boolean installed;

    /**
     * getApplicationContext can return null, for example very early in startup. In that case the
     * given context is kept, so the caller always gets a non-null value.
     */
    private static Context getAppContext(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext != null) return appContext;
        return context;
    }

    // 未捕获（进程真死）：用进程级 handler 兜全进程；
    // 只采集 + 落队列文件、不上报（进程紧跟着死，发不出去），再转交旧 handler 保持原死法。
    static synchronized void install(Context context) {
        // Repeat calls return here, so the handler is never wrapped around itself. The method is
        // synchronized, which makes the check and the set happen as one step.
        if (installed) return;
        installed = true;
        final Context appContext = getAppContext(context);
        // The earlier handler is captured before replacing it, so the original crash behaviour can
        // still run after the report is written.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                String where = "未处理的异常（线程 " + thread.getName() + "）";
                // This writes straight to disk on the crashing thread instead of going through the
                // executor. The process may die before a queued task would ever run.
                saveReport(appContext, buildReport(appContext, KIND_CRASH, where, throwable));
            } catch (Throwable ignored) {
            }
            if (previous != null) previous.uncaughtException(thread, throwable);
            else {
                // With no earlier handler, the process is ended by hand so it does not linger
                // after an uncaught exception.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }

    // 兜底捕获（进程还活着）：
    // 采集 + 签名去重 + 写独立文件 + 立刻触发一次发送，全在后台线程，不阻塞 / 不再抛回调用方。
    private static final String TAG = "ManUpCrash";

    static void reportHandled(Context context, String where, Throwable throwable) {
        // 本地留痕。
        Log.w(TAG, where, throwable);
        try {
            final Context appContext = getAppContext(context);
            // The report and its signature are built on the caller's thread, so they capture the
            // state at the moment of failure. Only disk and network work is handed to the
            // executor.
            final JSONObject report = buildReport(appContext, KIND_FALLBACK, where, throwable);
            final String signature = signatureOf(report);
            executor.execute(() -> {
                try {
                    // The dedup list lives in SharedPreferences, so an error reported once stays
                    // suppressed across restarts. It stays suppressed until it drops out of the
                    // last 100 entries.
                    if (recordSignature(appContext, signature)) {
                        saveReport(appContext, report);
                        sendPending(appContext);
                    }
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
            // 上报本身绝不能引出新异常。
        }
    }

    // 错误标题行：异常类名 + 消息，只取第一行。
    // 被 android.os.RemoteException（"Remote stack trace"）包住时沿 cause 下钻，硬上限 10 层。
    static String describeError(Throwable throwable) {
        Throwable t = throwable;
        int depth = 0;
        // Walking down stops when there is no cause, when a cause points to itself, or after 10
        // steps. For example, a RemoteException wrapping an IOException reports the IOException.
        while (isRemoteException(t) && t.getCause() != null && t.getCause() != t && depth < 10) {
            t = t.getCause();
            depth++;
        }
        String line = t.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the full binary name is used instead.
        if (line.isEmpty()) line = t.getClass().getName();
        String message = t.getMessage();
        if (message != null) line += ": " + message;
        int newline = line.indexOf('\n');
        // A message such as "Foo: a\nb" is cut to "Foo: a". This keeps the title, and so the
        // signature, to one line.
        return newline < 0 ? line : line.substring(0, newline);
    }

    // 按类名 + 固定消息前缀识别 android.os.RemoteException 包装。
    private static boolean isRemoteException(Throwable throwable) {
        String message = throwable.getMessage();
        return "android.os.RemoteException".equals(throwable.getClass().getName())
                && message != null && message.startsWith("Remote stack trace");
    }

    // 去重签名：kind | where | error。
    private static String signatureOf(JSONObject report) {
        // The time field is left out on purpose, so the same error at a different moment yields
        // the same signature. Missing fields become empty strings.
        return report.optString("kind") + "|" + report.optString("where") + "|" + report.optString("error");
    }

    // 在后台线程发送队列里的报告。
    static void sendPendingAsync(Context context) {
        final Context appContext = getAppContext(context);
        try {
            executor.execute(() -> {
                try {
                    sendPending(appContext);
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    // 先把旧单文件 manup-crash.json 搬进目录，再按时间顺序逐份上传。
    private static void sendPending(Context context) {
        // The old single-file location is read once, deleted, and re-saved into the queue
        // directory. After that it is sent like any other report.
        File legacy = new File(context.getFilesDir(), "manup-crash.json");
        if (legacy.isFile()) {
            JSONObject old = readReport(legacy);
            legacy.delete();
            if (old != null) {
                try {
                    saveReport(context, old);
                } catch (Throwable ignored) {
                }
            }
        }
        // Any file that cannot be read is removed. A failed upload stops the whole pass, so later
        // reports wait for the next call.
        for (File file : listReportFiles(getReportDir(context))) {
            JSONObject report = readReport(file);
            if (report == null) {
                // 空文件 / 解析不出 / 超上限：清掉接着下一份。
                file.delete();
                continue;
            }
            if (upload(report)) {
                file.delete();
                continue;
            }
            // 上传失败：记一次尝试，满 5 次删除；本轮到此为止，剩下的留待下次。
            int attempts = report.optInt("attempts", 0) + 1;
            if (attempts >= 5) {
                file.delete();
                return;
            }
            try {
                report.put("attempts", attempts);
                writeJson(file, report);
            } catch (Throwable ignored) {
            }
            return;
        }
    }

    private static boolean upload(JSONObject report) {
        HttpURLConnection connection = null;
        try {
            byte[] body = report.toString().getBytes(StandardCharsets.UTF_8);
            // The system property manup.crash.endpoint, when set, points the upload elsewhere.
            connection = (HttpURLConnection) new URL(System.getProperty("manup.crash.endpoint", ENDPOINT)).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Setting a fixed length sends a Content-Length header instead of chunked encoding.
            // The body is fully encoded beforehand so its size is known.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // 2xx 与 400 都返回 true，调用方随后删掉这份报告。
            int code = connection.getResponseCode();
            // For example, 204 gives 2 and is accepted, and 400 is accepted too. Codes such as 500
            // or 302 leave the file queued for another attempt.
            return code / 100 == 2 || code == 400;
        } catch (Throwable e) {
            // 网络 / 任何异常都当失败，留文件下次重试，绝不外抛。
            Log.w(TAG, "upload failed", e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static File getReportDir(Context context) {
        File dir = new File(context.getFilesDir(), PENDING_DIR);
        // 已存在返回 false 是常态；真失败时后续写文件会抛出、由捕获点吞掉。
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    // 队列集合；只收 .json。
    private static File[] listReportFiles(File dir) {
        File[] files = dir.listFiles((parent, name) -> name.endsWith(".json"));
        // listFiles returns null when the directory is missing or cannot be read. An empty array
        // lets callers loop without a null check.
        if (files == null) return new File[0];
        // 文件名以时间戳开头，字典序即时间序——先写的先传。
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    // 落盘：每份报告一个独立文件名（时间戳 + pid + 随机数）。队列满先删最旧的，再写新的一份。
    private static void saveReport(Context context, JSONObject report) throws IOException {
        File dir = getReportDir(context);
        File[] existing = listReportFiles(dir);
        // With 10 files, index 0 is deleted, leaving 9 before the new one makes 10. With 12 files,
        // indices 0 to 2 go. With fewer than 10, nothing is deleted.
        for (int i = 0; i <= existing.length - MAX_PENDING; i++) existing[i].delete();
        // The name starts with the millisecond clock, so it sorts by time while those numbers keep
        // the same number of digits. The pid and random suffix separate reports written in the
        // same millisecond.
        File file = new File(dir, System.currentTimeMillis()
                + "-" + android.os.Process.myPid()
                + "-" + (int) (Math.random() * 1_000_000) + ".json");
        writeJson(file, report);
    }

    // 整份读（与 writeJson 配对）：空文件、超上限或解析失败返回 null。
    private static JSONObject readReport(File file) {
        if (!file.isFile() || file.length() == 0 || file.length() > MAX_REPORT_BYTES) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            // The cast to int cannot overflow, because the length was already capped at 64 KB
            // above.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                // If the file is shorter than its reported length, the loop stops at end of stream
                // and only the bytes actually read are parsed.
                if (n < 0) break;
                read += n;
            }
            return new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
            return null;
        }
    }

    // 写完 fsync。
    private static void writeJson(File file, JSONObject json) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            // Syncing before close forces the bytes to storage, so a report written on the crash
            // path survives the process being killed right after.
            out.getFD().sync();
        }
    }

    // 同签名去重：已记录过返回 false；否则记下（只保留最近 100 条）并返回 true。
    private static boolean recordSignature(Context context, String signature) {
        SharedPreferences prefs = context.getSharedPreferences("manup-crash", Context.MODE_PRIVATE);
        JSONArray sent;
        try {
            sent = new JSONArray(prefs.getString(KEY_SIGNATURES, "[]"));
        } catch (Throwable ignored) {
            sent = new JSONArray();
        }
        for (int i = 0; i < sent.length(); i++) {
            if (signature.equals(sent.optString(i))) return false;
        }
        JSONArray kept = new JSONArray();
        // With 100 stored entries, indices 1 to 99 are kept and the new signature is added, which
        // holds the list at 100. The oldest entry is forgotten first.
        for (int i = Math.max(0, sent.length() - 99); i < sent.length(); i++) {
            kept.put(sent.optString(i));
        }
        kept.put(signature);
        // commit writes synchronously. This is acceptable because the method only runs on the
        // executor thread.
        prefs.edit().putString(KEY_SIGNATURES, kept.toString()).commit();
        return true;
    }

    private static JSONObject buildReport(Context context, String kind, String where, Throwable throwable) throws JSONException {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        String stack = sw.toString();
        // Stacks over 8000 characters are cut and marked, which keeps reports well under the 64 KB
        // read limit.
        if (stack.length() > 8000) stack = stack.substring(0, 8000) + "\n…（已截断）";

        JSONObject report = new JSONObject();
        report.put("kind", kind);
        report.put("where", where);
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
        // this method runs on both the crashing thread and the caller's thread.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        report.put("time", format.format(new Date()));
        report.put("error", describeError(throwable));
        report.put("stack", stack);
        // 机型 / 系统：远程排障的常用维度。
        report.put("manufacturer", android.os.Build.MANUFACTURER);
        report.put("model", android.os.Build.MODEL);
        report.put("android", android.os.Build.VERSION.RELEASE);
        report.put("sdk", android.os.Build.VERSION.SDK_INT);
        report.put("system", android.os.Build.DISPLAY + " " + android.os.Build.VERSION.INCREMENTAL);
        // WebView 内核版本。
        report.put("webview", getWebViewVersion());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            report.put("appVersion", info.versionName);
            // getLongVersionCode exists from API 28. Older releases fall back to the int
            // versionCode, widened to long.
            report.put("versionCode", android.os.Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
        } catch (Throwable e) {
            report.put("appVersion", "unknown");
        }
        return report;
    }

    // Android 8+ 才有 WebView.getCurrentWebViewPackage（低版本标 unknown）。
    private static String getWebViewVersion() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                PackageInfo webView = android.webkit.WebView.getCurrentWebViewPackage();
                if (webView != null) return webView.packageName + " " + webView.versionName;
                // On API 26 and above, a null package means no WebView provider is available, and
                // that case is reported as "none".
                return "none";
            }
        } catch (Throwable ignored) {
            // 取不到不抛，标 unknown。
        }
        return "unknown";
    }
}
