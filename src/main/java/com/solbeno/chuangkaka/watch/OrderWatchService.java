/*
 * Keeps a foreground service alive while orders are being watched. onStartCommand posts an ongoing
 * notification, holds a partial wake lock, and starts a main-thread loop. Every 15 seconds that
 * loop calls resumeTimers() on the first WebView in the host Activity's view tree, but only when
 * the bridge says the app is not in the foreground. ensureChannels is static so other code can
 * create both channels before posting. The host context and running flag are static volatile
 * fields shared with outside callers. onDestroy undoes the start steps in reverse order.
 */
package com.solbeno.chuangkaka.watch;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

/**
 * 新单监听服务:前台服务 + PARTIAL_WAKE_LOCK + 通知渠道,
 * 并在 App 处于后台时周期性调用 WebView.resumeTimers(),
 * 防止 WebView 的 JS 定时器被挂起。
 */
public class OrderWatchService extends Service {

    private static final String TAG = "CKK_WATCH";

    public static final String CHANNEL_SERVICE = "watch_service_v1";
    public static final String CHANNEL_NEW_ORDER = "new_order_v2";
    /**
     * Fixed ID for startForeground, so each start command replaces the same service notification
     * instead of adding another.
     */
    public static final int NOTIF_ID_SERVICE = 62341;

    private static final String WAKE_TAG = "ckk-order-watch";
    /**
     * Gap between resumeTimers calls; the first call also waits this long after the service
     * starts.
     */
    private static final long RESUME_INTERVAL_MS = 15_000L;

    private PowerManager.WakeLock wakeLock;
    private Handler resumeHandler;

    /**
     * Set from outside through setHostContext; only an Activity here lets a tick reach a WebView,
     * and any other Context makes every tick skip.
     */
    private static volatile Context hostContext;
    /**
     * True from a successful foreground start until onDestroy; stays false if startForeground
     * throws.
     */
    private static volatile boolean running = false;

    public static void setHostContext(Context ctx) {
        hostContext = ctx;
    }

    public static boolean isRunning() {
        return running;
    }

    public static void ensureChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // 前台服务通道:低重要度,静默
        if (nm.getNotificationChannel(CHANNEL_SERVICE) == null) {
            // Creation is skipped when the channel already exists, and the system keeps a
            // channel's importance and sound once created, so edits here reach only devices that
            // have not created it yet.
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_SERVICE,
                    "接单中",
                    NotificationManager.IMPORTANCE_LOW
            );
            ch.setDescription("师傅处于接单状态时显示,用于保持后台接收新订单");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        // 新单通道:高重要度,有自定义提示音时使用它
        if (nm.getNotificationChannel(CHANNEL_NEW_ORDER) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_NEW_ORDER,
                    "新订单提醒",
                    NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("附近有新订单时提醒");
            ch.enableVibration(true);
            // A null URI leaves the channel on the system default sound, and a URI that appears
            // later is not applied because the existing channel is never rebuilt.
            Uri soundUri = OrderWatchBridge.alertSoundUri(ctx);
            if (soundUri != null) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                ch.setSound(soundUri, attrs);
                Log.i(TAG, "新订单渠道使用自定义提示音");
            } else {
                Log.i(TAG, "自定义提示音缺失,新订单渠道用系统默认音");
            }
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannels(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can pass a null intent; the defaults below then supply the title and
        // text.
        String title = intent != null ? intent.getStringExtra("title") : null;
        String text = intent != null ? intent.getStringExtra("text") : null;
        Notification notification = buildServiceNotification(
                title != null ? title : "接单中",
                text != null ? text : "正在为你留意附近的新订单"
        );
        try {
            // From Q the three-argument form declares a foreground service type, which the system
            // checks against the manifest; a mismatch throws into the catch below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID_SERVICE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIF_ID_SERVICE, notification);
            }
        } catch (Exception e) {
            // 无法进入前台时直接停止服务,不要求系统重启
            Log.e(TAG, "startForeground 失败: " + e.getClass().getName() + ": " + e.getMessage());
            stopSelf();
            return START_NOT_STICKY;
        }
        // Runs on every start command; the early return in acquireWakeLock keeps repeats from
        // creating a second lock.
        acquireWakeLock();
        running = true;
        // 每 15 秒顶一次 WebView 定时器
        startResumeLoop();
        Log.i(TAG, "服务已进入前台,wakelock=" + (wakeLock != null && wakeLock.isHeld()));
        // START_STICKY asks the system to recreate the service after it is killed, which is how
        // the null intent above arises.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so isRunning reports false while teardown is still under way.
        running = false;
        stopResumeLoop();
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void acquireWakeLock() {
        // A held lock is kept, so repeated start commands hold at most one lock.
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        // PARTIAL_WAKE_LOCK: CPU 保持运行,防止深度省电态下 Java/JS 定时器停摆
        // referenceCounted=false 避免多次 acquire 导致 release 欠债
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_TAG);
        // Not reference counted, so a single release() frees the lock however many times acquire
        // ran.
        wakeLock.setReferenceCounted(false);
        try {
            wakeLock.acquire();
        } catch (Exception ignored) {
            // Nulled on failure so the log in onStartCommand reports false and releaseWakeLock
            // returns early.
            wakeLock = null;
        }
    }

    private void releaseWakeLock() {
        if (wakeLock == null) return;
        try {
            if (wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        // Nulled even if release threw, so the next acquireWakeLock builds a fresh lock.
        wakeLock = null;
    }

    private final Runnable resumeTask = new Runnable() {
        @Override
        public void run() {
            // 每 15s 顶一次定时器,处理完再排下一次
            resumeWebViewTimers();
            // Rescheduling depends on resumeHandler. Once stopResumeLoop nulls it, a tick that is
            // already running does not post again, and the loop ends.
            if (resumeHandler != null) resumeHandler.postDelayed(this, RESUME_INTERVAL_MS);
        }
    };

    private void startResumeLoop() {
        if (resumeHandler == null) resumeHandler = new Handler(Looper.getMainLooper());
        // Dropping any pending tick first prevents parallel loops. For example, a second start 10
        // s after the first restarts the 15 s wait instead of adding a second chain.
        resumeHandler.removeCallbacks(resumeTask);
        resumeHandler.postDelayed(resumeTask, RESUME_INTERVAL_MS);
    }

    private void stopResumeLoop() {
        if (resumeHandler != null) {
            resumeHandler.removeCallbacks(resumeTask);
            resumeHandler = null;
        }
    }

    /**
     * App 在后台时,对宿主 Activity 视图树中的 WebView 调一次 resumeTimers().
     * 没有可用的 Activity 或找不到 WebView 时跳过。
     */
    private void resumeWebViewTimers() {
        if (OrderWatchBridge.isAppInForeground(hostContext)) {
            // 前台时 WebView 自己正常跑 timer,跳过
            return;
        }
        Context ctx = hostContext;
        if (!(ctx instanceof Activity)) {
            Log.i(TAG, "resumeTimers: 没有 Activity 引用,跳过");
            return;
        }
        Activity act = (Activity) ctx;
        if (act.isFinishing() || act.isDestroyed()) {
            Log.i(TAG, "resumeTimers: Activity 已销毁,跳过");
            return;
        }
        // The search starts at the window's decor view; a missing window passes null, which
        // findWebView treats as not found.
        final WebView wv = findWebView(
                act.getWindow() != null ? act.getWindow().getDecorView() : null, 0);
        if (wv == null) {
            Log.i(TAG, "resumeTimers: 视图树里没找到 WebView");
            return;
        }
        try {
            // resumeTimers acts on the whole process, so calling it on this one instance resumes
            // JS timers for every WebView.
            wv.resumeTimers();
            Log.i(TAG, "resumeTimers: 已调用");
        } catch (Exception e) {
            Log.e(TAG, "resumeTimers 抛错: " + e.getClass().getName() + ": " + e.getMessage());
        }
    }

    /**
     * Depth-first pre-order search that returns the first WebView, visiting children in index
     * order. Views deeper than 24 levels are never reached: a WebView at depth 25 below the decor
     * view yields null.
     */
    private static WebView findWebView(View root, int depth) {
        if (root == null || depth > 24) return null;
        if (root instanceof WebView) return (WebView) root;
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                WebView w = findWebView(vg.getChildAt(i), depth + 1);
                if (w != null) return w;
            }
        }
        return null;
    }

    private Notification buildServiceNotification(String title, String content) {
        int iconResId = OrderWatchBridge.resolveSmallIcon(this);
        PendingIntent pi = OrderWatchBridge.buildLaunchIntent(this);
        // Posts on the low-importance service channel; the ongoing flag and low priority keep it
        // persistent and quiet on pre-O devices, where channels do not apply.
        return new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                .setSmallIcon(iconResId)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }
}
