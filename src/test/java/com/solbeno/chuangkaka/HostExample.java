/*
 * Calls every OrderWatchBridge entry point once on Robolectric, with the test acting as the host
 * runtime: an Activity whose content is a WebView, plus the Android system that starts and
 * destroys the watch service and sets process importance. Results are printed to standard output
 * rather than asserted, so the run shows the notifications, started intents and flags after each
 * call changes them. The order of steps matters. The service must be built from the intent that
 * startWatch queued, and the process must be moved to the background before the new-order calls.
 */
package com.solbeno.chuangkaka;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.solbeno.chuangkaka.watch.OrderWatchBridge;
import com.solbeno.chuangkaka.watch.OrderWatchService;
import com.solbeno.chuangkaka.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;

/**
 * 示例: 在 Robolectric 上扮演 uni-app 运行时及其页面, 把每个入口走一遍。
 * mvn -B test -Dtest=HostExample [-Dtitle=… -Dbody=… -DorderId=…]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        // Sends Android log calls from the code under test to the console, next to the printed
        // results.
        ShadowLog.stream = System.out;
        String title = System.getProperty("title", "新订单");
        String body = System.getProperty("body", "距你 2 公里");
        String orderId = System.getProperty("orderId", "10001");
        // 设备的解码器会给出时长, 这里每个音源给 0.5 秒
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));

        // 运行时的主 Activity, 页面在其中的 WebView 里
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.setContentView(new WebView(host));
        NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);

        System.out.println("isSupported = " + OrderWatchBridge.isSupported());
        System.out.println("startWatch = " + OrderWatchBridge.startWatch(host, title, body));
        // startWatch only queues the service intent. Popping it here and building the service from
        // it plays Android's part in starting the service.
        Intent asked = shadowOf(host).getNextStartedService();
        ServiceController<OrderWatchService> service =
                Robolectric.buildService(OrderWatchService.class, asked).create().startCommand(0, 1);
        printNotifications(nm);
        System.out.println("isRunning = " + OrderWatchBridge.isRunning(host));

        // App 退到后台
        ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo();
        me.pid = android.os.Process.myPid();
        // Cached importance makes isAppInForeground report false, so the new orders below are
        // posted as notifications.
        me.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(me));
        System.out.println("isAppInForeground = " + OrderWatchBridge.isAppInForeground(host));

        OrderWatchBridge.notifyNewOrder(host, orderId, title, body, true, true);
        printNotifications(nm);
        // A second order with null texts. The tests show it reuses the same notification id, so
        // the count stays at one and shows the default title with an empty text.
        OrderWatchBridge.notifyNewOrder(host, orderId + "-2", null, null, true, true);
        printNotifications(nm);
        // 15 秒: 1.2 秒后的提示音, 以及第一次 resumeTimers
        ShadowLooper.idleMainLooper(15, SECONDS);

        OrderWatchBridge.playAlert(host, 80);
        // Stops the player just started, so no sound outlives the run.
        OrderWatchBridge.stopAlert();

        System.out.println("isIgnoringBatteryOptimizations = " + OrderWatchBridge.isIgnoringBatteryOptimizations(host));
        OrderWatchBridge.requestIgnoreBatteryOptimizations(host);
        // Each settings call queues one activity intent. Printing right after each call pops them
        // in the same order.
        printStartedActivity(host);
        OrderWatchBridge.openAppSettings(host);
        printStartedActivity(host);
        OrderWatchBridge.openNotificationSettings(host);
        printStartedActivity(host);

        OrderWatchBridge.stopWatch(host);
        System.out.println("stopped service: " + shadowOf(host).getNextStoppedService());
        // stopWatch cancels the foreground notification and asks for a stop, but only destroy ends
        // the service, so isRunning below reports false.
        service.destroy();
        printNotifications(nm);
        System.out.println("isRunning = " + OrderWatchBridge.isRunning(host));

        // 微信回调
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent(host, WXEntryActivity.class)).setup().get();
        System.out.println("WXEntryActivity opened, finishing = " + wx.isFinishing());
    }

    /**
     * Expects a call that started an activity just before. With nothing queued the intent is null
     * and this throws.
     */
    private static void printStartedActivity(Activity host) {
        Intent i = shadowOf(host).getNextStartedActivity();
        System.out.println("started activity: " + i.getAction() + " data=" + i.getDataString()
                + " extras=" + i.getExtras());
    }

    private static void printNotifications(NotificationManager nm) {
        // Lists only notifications still posted, so replaced or cancelled ones drop out.
        StatusBarNotification[] active = shadowOf(nm).getActiveNotifications();
        System.out.println("notifications: " + active.length);
        for (StatusBarNotification sbn : active) {
            Notification n = sbn.getNotification();
            System.out.println("  id=" + sbn.getId() + " channel=" + n.getChannelId()
                    + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
