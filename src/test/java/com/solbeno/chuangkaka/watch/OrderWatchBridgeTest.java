/*
 * Checks the order-watch bridge and its foreground service under Robolectric, with the test
 * playing Android. It builds the service from the intent the bridge queued, sets the process
 * importance, and advances the main looper to fire delayed work. setUp gives each test a host
 * Activity holding a WebView that counts resumeTimers calls. It also sets every media source to
 * 500 ms and records each media player in creation order. tearDown destroys any service still held
 * and stops the alert, so wake locks, timers and players do not carry into the next test.
 */
package com.solbeno.chuangkaka.watch;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderWatchBridgeTest {

    /**
     * The expected URI of the order alert sound, shared by the alert player and the new-order
     * channel.
     */
    private static final Uri ORDER_ALERT = Uri.parse("android.resource://com.solbeno.chuangkaka/2131558400");

    /** ShadowWebView records no resumeTimers call, so this one counts them. */
    static class CountingWebView extends WebView {
        int resumed;
        CountingWebView(Context ctx) { super(ctx); }
        @Override public void resumeTimers() { resumed++; }
    }

    private Activity host;
    private CountingWebView webView;
    private NotificationManager nm;
    private ServiceController<OrderWatchService> service;
    /**
     * Filled by the create listener in creation order, so index 0 is the first player a test made;
     * a released player stays listed.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new CountingWebView(host);
        host.setContentView(webView);
        nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        // As a device's decoder would, every data source has half a second of media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // Tests that destroy the service themselves set this field to null, so it is not destroyed
        // a second time.
        if (service != null) service.destroy();
        // The alert is reached through a static call, so a player left running would carry into
        // the next test.
        OrderWatchBridge.stopAlert();
    }

    /**
     * Replaces the whole process list with one entry for this process, so the bridge sees exactly
     * the given importance.
     */
    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo();
        me.pid = android.os.Process.myPid();
        me.importance = importance;
        ActivityManager am = (ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(me));
    }

    private void toBackground() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    /** startWatch, then Android starting the service from the intent that startWatch asked for. */
    private OrderWatchService startWatching(String title, String body) {
        // startWatch returns true once it has queued the service intent. That intent is then
        // popped, and the service is created and given its first start command.
        assertTrue(OrderWatchBridge.startWatch(host, title, body));
        service = Robolectric.buildService(OrderWatchService.class, shadowOf(host).getNextStartedService())
                .create().startCommand(0, 1);
        return service.get();
    }

    private static String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }

    private static String text(Notification n) { return n.extras.getString(Notification.EXTRA_TEXT); }

    // J1
    @Test
    public void startWatchRunsTheServiceInTheForeground() {
        OrderWatchService svc = startWatching("接单模式", "附近 3 公里");

        assertNotNull(nm.getNotificationChannel(OrderWatchService.CHANNEL_SERVICE));
        assertNotNull(nm.getNotificationChannel(OrderWatchService.CHANNEL_NEW_ORDER));
        // The foreground notification uses the fixed id that stopWatch later cancels in the stop
        // test.
        assertEquals(62341, shadowOf(svc).getLastForegroundNotificationId());
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("watch_service_v1", n.getChannelId());
        assertEquals("接单模式", title(n));
        assertEquals("附近 3 公里", text(n));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("ckk-order-watch", shadowOf(lock).getTag());
        // Reads the lock's flags field by reflection to confirm it is a partial wake lock.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
        assertTrue(OrderWatchBridge.isRunning(host));
    }

    @Test
    public void startWatchWithNullTextsShowsTheDefaults() {
        assertTrue(OrderWatchBridge.startWatch(host, null, null));
        // peek leaves the intent queued, so startWatching below can still pop it. Null texts put
        // no extras on it, and the service falls back to its defaults.
        Intent asked = shadowOf(host).peekNextStartedService();
        assertFalse(asked.hasExtra("title"));
        assertFalse(asked.hasExtra("text"));

        Notification n = shadowOf(startWatching(null, null)).getLastForegroundNotification();
        assertEquals("接单中", title(n));
        assertEquals("正在为你留意附近的新订单", text(n));
    }

    @Test
    public void aHostThatIsNotAContextStartsNothing() {
        // A host that is not a Context, such as a plain string, gets false and starts no service.
        assertFalse(OrderWatchBridge.startWatch("page", "t", "b"));
        assertNull(shadowOf(host).getNextStartedService());
        assertFalse(OrderWatchBridge.isAppInForeground("page"));
    }

    // J2
    @Test
    public void stopWatchCancelsTheNotificationAndStopsTheService() {
        startWatching("接单模式", "附近");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        OrderWatchBridge.stopWatch(host);

        assertNull(shadowOf(nm).getNotification(62341));
        assertEquals(OrderWatchService.class.getName(),
                shadowOf(host).getNextStoppedService().getComponent().getClassName());
        // Robolectric records the stop but does not destroy the service, so destroy is called here
        // to release the wake lock. Clearing the field keeps tearDown from destroying it again.
        service.destroy();
        service = null;
        assertFalse(lock.isHeld());
        assertFalse(OrderWatchBridge.isRunning(host));
    }

    // J3
    @Test
    public void isRunningFollowsTheServiceNotTheRequest() {
        assertTrue(OrderWatchBridge.startWatch(host, "t", "b"));
        // The request alone is not enough: until the service is created, isRunning is false.
        assertFalse(OrderWatchBridge.isRunning(host));
        startWatching("t", "b");
        // Once the service exists, isRunning answers true even with a null context.
        assertTrue(OrderWatchBridge.isRunning(null));
    }

    // J4
    @Test
    public void onlyAForegroundProcessCountsAsForeground() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        assertTrue(OrderWatchBridge.isAppInForeground(host));
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
        // Visible importance is not enough; only IMPORTANCE_FOREGROUND counts.
        assertFalse(OrderWatchBridge.isAppInForeground(host));
        ActivityManager am = (ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.emptyList());
        // With no entry for this process, the answer is false.
        assertFalse(OrderWatchBridge.isAppInForeground(host));
    }

    // J5
    @Test
    public void aNewOrderInTheBackgroundIsNotifiedAndSounded() {
        toBackground();
        OrderWatchBridge.notifyNewOrder(host, "A1", "新订单", "朝阳区 2 公里", true, true);

        Notification n = shadowOf(nm).getNotification(62342);
        assertEquals("new_order_v2", n.getChannelId());
        assertEquals("新订单", title(n));
        assertEquals("朝阳区 2 公里", text(n));
        assertEquals(0x7f0600db, n.getSmallIcon().getResId());
        assertNotNull(n.contentIntent);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The sound is delayed: no player exists until the looper is advanced by 1200 ms.
        assertTrue(players.isEmpty());

        ShadowLooper.idleMainLooper(1200, MILLISECONDS);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(1f, players.get(0).getLeftVolume(), 0f);

        // A second order reuses the same id, so it replaces the first instead of adding one. Its
        // null texts fall back to the default title and an empty text.
        OrderWatchBridge.notifyNewOrder(host, "A2", null, null, false, false);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        n = shadowOf(nm).getNotification(62342);
        assertEquals("附近有新订单", title(n));
        assertEquals("", text(n));
    }

    @Test
    public void aNewOrderInTheForegroundIsOnlySounded() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        OrderWatchBridge.notifyNewOrder(host, "A1", "新订单", "b", true, true);
        ShadowLooper.idleMainLooper(1200, MILLISECONDS);

        // In the foreground nothing is posted, but the delayed sound still plays.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    // J6
    @Test
    public void playAlertPlaysTheRawSoundAndReleasesItWhenDone() {
        OrderWatchBridge.playAlert(host, 50);

        ShadowMediaPlayer p = players.get(0);
        assertEquals(ORDER_ALERT, p.getSourceUri());
        // A volume of 50 gives 0.5f, so the argument is read as a percentage.
        assertEquals(0.5f, p.getLeftVolume(), 0f);
        assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
        // The media is 500 ms long, so after one second playback has finished and the player has
        // been released to END.
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, p.getState());
    }

    @Test
    public void playAlertClampsTheVolume() {
        OrderWatchBridge.playAlert(host, 150);
        assertEquals(1f, players.get(0).getLeftVolume(), 0f);
        // 150 clamps to 1f and -5 to 0f. Starting a new alert ends the previous player, which is
        // why player 0 is at END.
        OrderWatchBridge.playAlert(host, -5);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(0f, players.get(1).getLeftVolume(), 0f);
    }

    @Test
    public void stopAlertStopsAPlayingAlert() {
        OrderWatchBridge.playAlert(host, 100);
        // Stopping releases the player at once, without advancing the looper.
        OrderWatchBridge.stopAlert();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    // J7
    @Test
    public void ensureChannelsMakesBothChannels() {
        OrderWatchService.ensureChannels(host);

        NotificationChannel watch = nm.getNotificationChannel("watch_service_v1");
        assertEquals(NotificationManager.IMPORTANCE_LOW, watch.getImportance());
        assertFalse(watch.canShowBadge());
        NotificationChannel order = nm.getNotificationChannel("new_order_v2");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, order.getImportance());
        assertTrue(order.shouldVibrate());
        // The order channel uses the same alert URI as playAlert.
        assertEquals(ORDER_ALERT, order.getSound());
    }

    @Test
    public void ensureChannelsKeepsAnExistingChannel() {
        nm.createNotificationChannel(new NotificationChannel(
                "new_order_v2", "旧渠道", NotificationManager.IMPORTANCE_DEFAULT));
        // A channel that already exists under this id keeps its name and its empty description, so
        // ensureChannels does not overwrite it.
        OrderWatchService.ensureChannels(host);
        NotificationChannel order = nm.getNotificationChannel("new_order_v2");
        assertEquals("旧渠道", order.getName());
        assertNull(order.getDescription());
    }

    // J8
    @Test
    public void batteryWhitelistIsRequestedAndReported() {
        OrderWatchBridge.requestIgnoreBatteryOptimizations(host);
        Intent i = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:com.solbeno.chuangkaka", i.getDataString());

        PowerManager pm = (PowerManager) host.getSystemService(Context.POWER_SERVICE);
        assertFalse(OrderWatchBridge.isIgnoringBatteryOptimizations(host));
        // The shadow reports false until this package is marked as ignoring battery optimizations.
        shadowOf(pm).setIgnoringBatteryOptimizations("com.solbeno.chuangkaka", true);
        assertTrue(OrderWatchBridge.isIgnoringBatteryOptimizations(host));
    }

    // J9
    @Test
    public void settingsPagesOpenForThisApp() {
        OrderWatchBridge.openAppSettings(host);
        Intent app = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        assertEquals("package:com.solbeno.chuangkaka", app.getDataString());

        OrderWatchBridge.openNotificationSettings(host);
        Intent notes = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notes.getAction());
        // The notification settings page takes the package as an extra, not as data.
        assertEquals("com.solbeno.chuangkaka", notes.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    // J10
    @Test
    public void theServiceResumesThePageTimersEvery15sInTheBackground() {
        toBackground();
        startWatching("t", "b");

        // Timers resume every 15 s: none at 14 s, then two by 30 s, at 15 s and 30 s.
        ShadowLooper.idleMainLooper(14, SECONDS);
        assertEquals(0, webView.resumed);
        ShadowLooper.idleMainLooper(16, SECONDS);
        assertEquals(2, webView.resumed);

        // Destroying the service stops the repeating task, so another 30 s adds no resumes.
        service.destroy();
        service = null;
        ShadowLooper.idleMainLooper(30, SECONDS);
        assertEquals(2, webView.resumed);
    }

    @Test
    public void theTimersAreLeftAloneInTheForeground() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        startWatching("t", "b");
        // In the foreground, 30 s pass with no resume at all.
        ShadowLooper.idleMainLooper(30, SECONDS);
        assertEquals(0, webView.resumed);
    }
}
