/*
 * Robolectric tests for location, message notifications and incoming calls. Most of them run
 * through the bridge of a launched MainActivity, and one drives Locator directly against the
 * shadow LocationManager. What reaches the page is checked against the exact script callJs
 * evaluates, rebuilt by js(). fix() builds GPS fixes at longitude 121.5 with a chosen latitude,
 * accuracy and age, and the main looper is idled or advanced so that posted callbacks and timeouts
 * run.
 */
package com.evvebex.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** 定位、消息通知和来电：经 MainActivity 注册的 JS 桥调用。 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager lm = app.getSystemService(LocationManager.class);
    final NotificationManager nm = app.getSystemService(NotificationManager.class);

    static String js(String name, String arg) {
        // Must stay identical to the string callJs builds, or every page assertion here fails.
        return "window." + name + "&&" + name + "(" + arg + ")";
    }

    static Location fix(double lat, float acc, long ageMs) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(121.5);
        l.setAccuracy(acc);
        // The wall-clock time is set ageMs in the past to give the fix an age, while the
        // elapsed-realtime stamp stays current.
        l.setTime(System.currentTimeMillis() - ageMs);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void locationReachesPage() throws Exception {
        // Only fine location is granted, with GPS enabled, so a simulated fix can be delivered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = AppTest.launch().get();
        AppTest.bridge(main).getLocation();
        shadowOf(lm).simulateLocation(fix(31.25, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The fix at lat 31.25 with 10 m accuracy becomes
        // {"lat":31.25,"lng":121.5,"acc":10.0,"fromCache":false} on the page.
        assertEquals(js("onNativeLocation", "{\"lat\":31.25,\"lng\":121.5,\"acc\":10.0,\"fromCache\":false}"), AppTest.lastJs(main));
    }

    @Test
    public void locationWithoutPermissionAsksOnceThenPointsToSettings() throws Exception {
        MainActivity main = AppTest.launch().get();
        AppTest.bridge(main).getLocation();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The first request has fine location as its first entry.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Both permissions are denied, so the page gets the perm_location error.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(js("onNativeLocation", "{\"error\":\"" + main.getString(R.string.perm_location) + "\"}"), AppTest.lastJs(main));

        AppTest.bridge(main).getLocation();
        // The second call must not prompt again: the last request is still the first one, and a
        // toast plus an error go to the page.
        assertEquals(asked, shadowOf(main).getLastRequestedPermission());
        assertEquals(main.getString(R.string.loc_need_open), ShadowToast.getTextOfLatestToast());
        assertEquals(js("onNativeLocation", "{\"error\":\"" + main.getString(R.string.loc_need_open) + "\"}"), AppTest.lastJs(main));
    }

    @Test
    public void locatorKeepsAccurateFixesReportsRecentCacheFirstAndTimesOut() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<String> got = new ArrayList<>();
        Locator locator = new Locator(app);
        Locator.Callback cb = new Locator.Callback() {
            @Override public void onResult(double lat, double lng, float acc, boolean fromCache) {
                got.add(lat + (fromCache ? " cache" : " fresh"));
            }
            @Override public void onFail(String reason) { got.add(reason); }
        };
        locator.locate(cb);
        locator.locate(cb);
        // A second locate while one is running must not register another listener.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // With no fix at all, 12 s of idling produces the timeout message.
        assertEquals(List.of("定位超时，请到开阔处重试"), got);

        got.clear();
        // The cached fix is 10 minutes old with 500 m accuracy. It must not be reported at once,
        // only after the timeout and marked as cache.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(6, 500, 600_000));
        locator.locate(cb);
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(List.of("6.0 cache"), got);

        got.clear();
        // The cached fix is 1 minute old with 30 m accuracy. The expected list shows it reported
        // at once, before any fresh fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1, 30, 60_000));
        locator.locate(cb);
        float[] accuracies = {100, 0, 20, 20};
        for (int i = 0; i < accuracies.length; i++) {
            // Fixes at latitudes 2 to 5 arrive 1.3 s apart with accuracies 100, 0, 20 and 20 m.
            shadowOf(lm).simulateLocation(fix(i + 2, accuracies[i], 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // Exactly one fresh report must follow, latitude 4, which is the first 20 m fix. None may
        // come after the timeout.
        assertEquals(List.of("1.0 cache", "4.0 fresh"), got);
    }

    @Test
    public void messageNotificationSkipsOpenChatAndItsTapOpensUrl() throws Exception {
        ActivityController<MainActivity> c = AppTest.launch();
        NativeBridge b = AppTest.bridge(c.get());
        String msg = "{\"title\":\"小王\",\"body\":\"在吗\",\"url\":\"/chat?to=7\",\"from\":7}";
        b.setChatPeer(7);
        b.notifyMessage(msg);
        // In the foreground, with peer 7 open and from 7, no notification is posted.
        assertNull(shadowOf(nm).getNotification(NotifyHelper.NOTIFY_ID));

        c.pause();
        b.setBadge(5);
        // After pause, the same message notifies, and since it has no unread field it shows the
        // badge count 5.
        b.notifyMessage(msg);
        Notification n = shadowOf(nm).getNotification(NotifyHelper.NOTIFY_ID);
        assertEquals("小王", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(5, n.number);
        // Delivering the notification's tap intent must load the server plus /chat?to=7.
        c.resume().newIntent(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(ChatApp.get().prefs().server() + "/chat?to=7", AppTest.lastUrl(c.get()));

        b.setBadge(0);
        // A badge of 0 removes the message notification.
        assertNull(shadowOf(nm).getNotification(NotifyHelper.NOTIFY_ID));
    }

    @Test
    public void incomingCallRingsAndAnswerOrDeclineReachPage() throws Exception {
        ActivityController<MainActivity> c = AppTest.launch();
        NativeBridge b = AppTest.bridge(c.get());
        b.ringIncoming(42, "小李", true, 1);
        Notification n = shadowOf(nm).getNotification(NotifyHelper.CALL_NOTIFY_ID);
        // A video call gets the 视频通话 title.
        assertEquals("视频通话", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // actions[0] is answer. Delivering it as a new intent must cancel the ringing and send
        // callId 42.
        c.newIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertNull(shadowOf(nm).getNotification(NotifyHelper.CALL_NOTIFY_ID));
        assertEquals(js("onNativeCallAction", "{\"action\":\"answer\",\"callId\":42}"), AppTest.lastJs(c.get()));

        b.ringIncoming(43, "小李", false, 1);
        // actions[1] is decline, sent as a broadcast. Idling lets CallActionReceiver run, which
        // cancels the notification and posts the decline script.
        shadowOf(nm).getNotification(NotifyHelper.CALL_NOTIFY_ID).actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(NotifyHelper.CALL_NOTIFY_ID));
        assertEquals(js("onNativeCallAction", "{\"action\":\"decline\"}"), AppTest.lastJs(c.get()));

        b.ringIncoming(44, "小李", false, 1);
        // stopRing alone removes the ringing notification.
        b.stopRing();
        assertNull(shadowOf(nm).getNotification(NotifyHelper.CALL_NOTIFY_ID));

        AudioManager am = app.getSystemService(AudioManager.class);
        // With speaker on, the call sets communication mode and enables the loudspeaker. endCall
        // must restore normal mode with the speaker off.
        b.setCallAudio(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        b.endCall();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
    }
}
