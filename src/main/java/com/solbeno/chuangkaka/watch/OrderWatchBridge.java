/*
 * Turns an untyped host object into an Android Context and, through static entry points, drives
 * order alerts: starting and stopping OrderWatchService, posting a new-order notification, playing
 * an alert sound, and opening system settings pages. Each entry point does nothing or returns
 * false when the host is not a Context. notifyNewOrder first checks whether this process is in the
 * foreground and posts a notification only when it is not. Independently of that, it can schedule
 * playAlert on the main thread 1200 ms later. Playback shares one static MediaPlayer, which
 * playAlert replaces and releasePlayer clears.
 */
package com.solbeno.chuangkaka.watch;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * 订单监听的 Java 侧门面, 所有入口都接收 Object 形式的宿主 Context。
 */
public class OrderWatchBridge {
    private static final String TAG = "CKK_WATCH";
    /**
     * Every new order is posted under this one fixed id, so a later order's notification replaces
     * the earlier one instead of stacking.
     */
    private static final int NOTIF_ID_NEW_ORDER = 62342;
    private static final long CUSTOM_SOUND_DELAY_MS = 1200;
    /**
     * Looked up by name at runtime in alertSoundUri rather than through a generated R constant.
     */
    private static final String RAW_ALERT = "order_alert";

    /**
     * Bound to the main looper, so the delayed sound in notifyNewOrder runs on the main thread
     * whichever thread made the call.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The player that is currently held, or null. playAlert sets it, and releasePlayer releases it
     * and resets it to null.
     */
    private static MediaPlayer alertPlayer;

    private OrderWatchBridge() {}

    /** 所有环境均返回 true */
    public static boolean isSupported() { return true; }

    /** host 应当为调用方的 Context, 非 Context 返回 false。 */
    public static boolean startWatch(Object host, String title, String body) {
        // A null host is also rejected here, because instanceof is false for null.
        Context ctx = toContext(host);
        if (ctx == null) {
            Log.e(TAG, "startWatch: 传进来的不是 Context,实际类型="
                    + (host == null ? "null" : host.getClass().getName()));
            return false;
        }
        // Both calls are made before the service intent is sent.
        OrderWatchService.ensureChannels(ctx);
        OrderWatchService.setHostContext(ctx);
        Intent intent = new Intent(ctx, OrderWatchService.class);
        // The body is stored under the key "text", not "body". Null arguments add no extra at all.
        if (title != null) intent.putExtra("title", title);
        if (body != null) intent.putExtra("text", body);
        try {
            // From API 26 the service is started with startForegroundService, and older systems
            // use startService. Any exception from either call makes this method return false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
            Log.i(TAG, "startWatch: 已请求启动服务,type="
                    + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "startForegroundService" : "startService"));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startWatch: 启动服务抛错 " + e.getClass().getName() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Cancels the service's ongoing notification by its id and then stops the service. Every
     * exception is swallowed, so the caller gets no failure signal.
     */
    public static void stopWatch(Object host) {
        Context ctx = toContext(host);
        if (ctx == null) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // 前台服务的常驻通知
            if (nm != null) nm.cancel(OrderWatchService.NOTIF_ID_SERVICE);
            ctx.stopService(new Intent(ctx, OrderWatchService.class));
        } catch (Exception ignore) {}
    }

    public static boolean isRunning(Object host) {
        // The host argument is not read. The answer comes only from OrderWatchService's static
        // isRunning.
        return OrderWatchService.isRunning();
    }

    /** 当前进程是否在前台 (用 RunningAppProcessInfo 判断)。 */
    public static boolean isAppInForeground(Object host) {
        Context ctx = toContext(host);
        if (ctx == null) return false;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            if (procs == null) return false;
            // Finds the entry whose pid matches this process. Only IMPORTANCE_FOREGROUND counts,
            // and a missing entry, a null list or an exception all give false.
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                if (p.pid == myPid) {
                    return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        } catch (Exception ignore) {}
        return false;
    }

    public static void notifyNewOrder(
            Object host, String orderId, String title, String body,
            boolean hasSound, boolean hasVibrate) {
        final Context ctx = toContext(host);
        if (ctx == null) {
            Log.e(TAG, "notifyNewOrder: 传进来的不是 Context");
            return;
        }
        OrderWatchService.ensureChannels(ctx);

        // Decides only whether a notification is posted. The delayed sound below does not depend
        // on it.
        boolean foreground = isAppInForeground(ctx);
        Log.i(TAG, "notifyNewOrder: foreground=" + foreground
                + " orderId=" + orderId
                + " iconRes=" + resolveSmallIcon(ctx)
                + " notifId=" + NOTIF_ID_NEW_ORDER);

        if (!foreground) {
            // A null title becomes the default Chinese text and a null body becomes an empty
            // string.
            String resolvedTitle = title != null ? title : "附近有新订单";
            String resolvedBody = body != null ? body : "";
            // Tapping the notification opens the app's launch activity and removes the
            // notification, because auto-cancel is set.
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, OrderWatchService.CHANNEL_NEW_ORDER)
                    .setSmallIcon(resolveSmallIcon(ctx))
                    .setContentTitle(resolvedTitle)
                    .setContentText(resolvedBody)
                    .setContentIntent(buildLaunchIntent(ctx))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE);
            // API26+ 声音由渠道定，这里只处理旧机。
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Below API 26, sound and vibration are set on the builder itself. The pattern
                // means wait 0 ms, vibrate 300, pause 200, vibrate 300.
                b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (hasVibrate) b.setVibrate(new long[]{0, 300, 200, 300});
            }
            Notification note = b.build();
            try {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null) {
                    Log.e(TAG, "notifyNewOrder: NotificationManager 为空");
                } else {
                    nm.notify(NOTIF_ID_NEW_ORDER, note);
                    Log.i(TAG, "notifyNewOrder: 已提交通知");
                }
            } catch (Exception e) {
                Log.e(TAG, "notifyNewOrder 抛错: " + e.getClass().getName() + ": " + e.getMessage());
            }
        }

        // Runs whether or not the app is in the foreground. Volume 100 becomes 1.0 in playAlert.
        if (hasSound) {
            MAIN.postDelayed(new Runnable() {
                @Override public void run() { playAlert(ctx, 100); }
            }, CUSTOM_SOUND_DELAY_MS);
        }
    }

    // ── 声音播放 ───────────────────────────────────────

    static Uri alertSoundUri(Context ctx) {
        // getIdentifier returns 0 when no raw resource has that name, and this method then returns
        // null so that playAlert falls back to the default sound.
        int rawId = ctx.getResources().getIdentifier(RAW_ALERT, "raw", ctx.getPackageName());
        if (rawId == 0) return null;
        return Uri.parse("android.resource://" + ctx.getPackageName() + "/" + rawId);
    }

    /** 立即播放预警声(volume 0-100)。 */
    public static void playAlert(Object host, int volume) {
        Context ctx = toContext(host);
        if (ctx == null) return;
        // Releases any earlier player first, so a second call cuts off the first sound instead of
        // leaving two players alive.
        stopAlert();

        // Clamps volume/100 into the range 0 to 1. For example, 50 gives 0.5, 150 gives 1.0 and
        // -20 gives 0.0.
        float v = Math.max(0, Math.min(1, volume / 100f));
        try {
            alertPlayer = new MediaPlayer();
            // Attributes are set before setDataSource and prepare, and the sound is marked as a
            // notification event.
            alertPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());

            Uri uri = alertSoundUri(ctx);
            if (uri == null) {
                Uri dft = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                alertPlayer.setDataSource(ctx, dft);
                Log.i(TAG, "playAlert: 自定义音缺失,退回系统默认音");
            } else {
                alertPlayer.setDataSource(ctx, uri);
                Log.i(TAG, "playAlert: 用 res/raw/order_alert");
            }

            alertPlayer.setVolume(v, v);
            alertPlayer.setLooping(false);
            // When playback ends, the player is released and the field is cleared.
            alertPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) { releasePlayer(); }
            });
            // prepare is synchronous and blocks the calling thread, which is the main thread when
            // the call comes from notifyNewOrder.
            alertPlayer.prepare();
            alertPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "playAlert 抛错: " + e.getClass().getName() + ": " + e.getMessage());
            // On any failure the half-built player is released, so the field never keeps a broken
            // instance.
            releasePlayer();
        }
    }

    /** 立即停止当前预警声。 */
    public static void stopAlert() {
        try {
            // stop is called only while the player is playing. The release after it always runs.
            if (alertPlayer != null && alertPlayer.isPlaying()) {
                alertPlayer.stop();
            }
        } catch (Exception ignore) {}
        releasePlayer();
    }

    private static void releasePlayer() {
        if (alertPlayer == null) return;
        // Errors from release are ignored, and the field is nulled anyway. A second call returns
        // early.
        try { alertPlayer.release(); } catch (Exception ignore) {}
        alertPlayer = null;
    }

    // ── 系统层设置 ───────────────────────────────────────

    /** 引导用户在系统设置中加入"电池白名单"。 */
    public static void requestIgnoreBatteryOptimizations(Object host) {
        Context ctx = toContext(host);
        if (ctx == null) return;
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + ctx.getPackageName()));
            // Starting an activity from a Context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception ignore) {}
    }

    /** 当前是否在电池白名单内 (API < 23 视为 true)。 */
    public static boolean isIgnoringBatteryOptimizations(Object host) {
        Context ctx = toContext(host);
        if (ctx == null) return false;
        // Battery optimization was added in API 23, so older systems are treated as already
        // exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Exception e) {
            Log.e(TAG, "isIgnoringBatteryOptimizations 抛错: " + e.getMessage());
            return false;
        }
    }

    /** 打开应用详情设置页。 */
    public static void openAppSettings(Object host) {
        Context ctx = toContext(host);
        if (ctx == null) return;
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            Log.e(TAG, "openAppSettings 抛错: " + e.getMessage());
        }
    }

    /** 打开通知设置页(引导用户授权通知)。 */
    public static void openNotificationSettings(Object host) {
        Context ctx = toContext(host);
        if (ctx == null) return;
        try {
            Intent i;
            // From API 26 the per-app notification settings page is opened by package extra. Older
            // systems fall back to the app details page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            } else {
                i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + ctx.getPackageName()));
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            Log.e(TAG, "openNotificationSettings 抛错: " + e.getMessage());
        }
    }

    // ── helpers ───────────────────────────────────────

    private static Context toContext(Object host) {
        if (host instanceof Context) return (Context) host;
        return null;
    }

    /**
     * Tries a drawable named "push" first, then the application's icon, and then the system info
     * icon if the package lookup fails.
     */
    static int resolveSmallIcon(Context ctx) {
        int pushRes = ctx.getResources().getIdentifier("push", "drawable", ctx.getPackageName());
        if (pushRes != 0) return pushRes;
        try {
            return ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            return android.R.drawable.ic_dialog_info;
        }
    }

    static PendingIntent buildLaunchIntent(Context ctx) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
            // there.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // If no launch intent exists, an empty Intent is used. Request code 0 with
        // FLAG_UPDATE_CURRENT means later calls update the same PendingIntent instead of creating
        // another.
        if (launch == null) launch = new Intent();
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, 0, launch, flags);
    }
}
