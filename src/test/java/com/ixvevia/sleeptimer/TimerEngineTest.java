/*
 * Runs TimerEngine end to end: each timer starts from the screen or by a direct call, and the
 * scheduled alarm is then fired through Robolectric's AlarmManager shadow so that AlarmReceiver
 * calls finish. The tests check the global actions, lockNow, the stored state, the notification
 * and the redrawn screen. The accessibility service is connected by hand and its static instance
 * is cleared after each test. asked_notif is preset so that no permission request interrupts
 * launch.
 */
package com.ixvevia.sleeptimer;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN;
import static com.ixvevia.sleeptimer.MainActivityTest.launch;
import static com.ixvevia.sleeptimer.MainActivityTest.snack;
import static com.ixvevia.sleeptimer.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** TimerEngine through the screen: start, live countdown, cancel and the end action. */
@RunWith(RobolectricTestRunner.class)
public class TimerEngineTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShutoffAccessibilityService service;

    @Before
    public void skipPermissionDialog() {
        app.getSharedPreferences("ui_prefs", Context.MODE_PRIVATE).edit().putBoolean("asked_notif", true).apply();
    }

    @After
    public void disconnect() {
        // Clears the static instance so the next test starts with no service connected.
        if (service != null) service.onDestroy();
    }

    private void connect() {
        // setupService creates the service, but TimerEngine can see it only after
        // onServiceConnected stores the instance.
        service = Robolectric.setupService(ShutoffAccessibilityService.class);
        service.onServiceConnected();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    private int notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    /** Fires the scheduled alarm and runs its receiver. */
    static void fire() {
        // Fires the next alarm whatever its trigger time, so tests need not wait; idling then
        // delivers the broadcast to AlarmReceiver, which runs finish.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startIsBlockedWithoutAccessibilityOrAdmin() {
        // With neither the service connected nor an active admin, the screen refuses to start, and
        // the snackbar action leads to accessibility settings.
        MainActivity a = launch();
        a.findViewById(R.id.btnStart).performClick();
        assertTrue(snack(a).startsWith("请先开启「无障碍服务」"));
        assertFalse(TimerEngine.isActive(a));
        TextView action = a.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("去开启", action.getText().toString());
        action.performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void startCountsDownAndCancelReturnsToIdle() throws InterruptedException {
        connect();
        MainActivity a = launch();
        long before = System.currentTimeMillis();
        a.findViewById(R.id.btnStart).performClick();
        assertEquals("已开始：30 分钟后退出视频并锁屏熄屏", snack(a));
        assertTrue(TimerEngine.isActive(a));
        long end = TimerEngine.getEndTime(a);
        // The default 30-minute chip gives an end within 1000 ms of start time plus 30 × 60,000
        // ms, and the alarm triggers at exactly that stored end.
        assertEquals(before + 30 * 60_000L, end, 1000);
        assertEquals(end, alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(1, notifications());
        assertEquals("重新开始", text(a, R.id.btnStart));
        assertTrue(text(a, R.id.tvEndsAt).matches("预计 \\d\\d:\\d\\d 自动执行"));
        assertEquals("计时中 · 到点退出视频并锁屏熄屏", text(a, R.id.tvStatus));
        assertTrue(a.findViewById(R.id.btnCancel).isEnabled());
        // The 500 ms ticker redraws the countdown.
        String shown = text(a, R.id.tvCountdown);
        // The end is stored as wall-clock time, so a real sleep is needed for the remaining time
        // to drop; idleFor then runs the ticker posts. Equal-width HH:MM:SS strings compare like
        // the times, so a smaller string means the countdown moved on.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(text(a, R.id.tvCountdown).compareTo(shown) < 0);

        a.findViewById(R.id.btnCancel).performClick();
        assertEquals("已取消计时", snack(a));
        assertFalse(TimerEngine.isActive(a));
        // Cancel has to remove the alarm as well as clear the flag, or the alarm would still run
        // finish later.
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(0, notifications());
        assertEquals("开始计时", text(a, R.id.btnStart));
        assertEquals("00:30:00", text(a, R.id.tvCountdown));
    }

    @Test
    public void endGoesHomeThenLocksThroughAccessibility() {
        connect();
        MainActivity a = launch();
        a.findViewById(R.id.btnStart).performClick();
        fire();
        // The order follows finish: goHome first, then lockScreen.
        assertEquals(Arrays.asList(GLOBAL_ACTION_HOME, GLOBAL_ACTION_LOCK_SCREEN),
                shadowOf(service).getGlobalActionsPerformed());
        assertFalse(TimerEngine.isActive(a));
        assertEquals(0, notifications());
        // STATE_CHANGED reaches the open screen.
        assertEquals("开始计时", text(a, R.id.btnStart));
    }

    @Test
    public void endWithLockOffOnlyGoesHome() {
        connect();
        // Lock is false and force is false, so finish skips the lock step and the list holds only
        // HOME.
        TimerEngine.start(app, 60_000, false, false);
        fire();
        assertEquals(Arrays.asList(GLOBAL_ACTION_HOME), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void adminAloneLocksWithLockNow() {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(LockAdminReceiver.component(app));
        MainActivity a = launch();
        a.findViewById(R.id.btnStart).performClick();
        assertTrue(TimerEngine.isActive(a));
        fire();
        // With no service connected, lockScreen returns false, so finish falls back to lockNow
        // because the receiver is an active admin; the shadow keyguard then reports locked.
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertFalse(TimerEngine.isActive(a));
    }
}
