/*
 * On each process start, installs crash capture first, then hands earlier queued reports to
 * background sending.
 */
package cn.daltevex.manup;

import android.app.Application;

// 应用入口：启动时装上闪退捕获，并在后台补发上次留下的报告。
public class ManUpApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReporter.install(this);
        CrashReporter.sendPendingAsync(this);
    }
}
