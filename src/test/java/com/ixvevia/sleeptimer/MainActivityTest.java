/*
 * Launches MainActivity under Robolectric and checks the screen against the "ui_prefs" preferences
 * it reads and writes. The static helpers launch, text and snack are imported by the other test
 * classes, so changing them changes every suite. Connecting the accessibility service sets a
 * static instance inside ShutoffAccessibilityService, so any test that connects it must destroy it
 * before the next test runs.
 */
package com.ixvevia.sleeptimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.chip.Chip;
import com.google.android.material.materialswitch.MaterialSwitch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The screen: restored settings, chips, stepper, lock switch and the permission rows and buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShutoffAccessibilityService service;

    @After
    public void disconnect() {
        // onDestroy clears the static instance; without this, later tests in the same process
        // would see the service as connected.
        if (service != null) service.onDestroy();
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so
     * listeners and restored values are in place before a test touches any view.
     */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String snack(MainActivity a) {
        // The Snackbar appears through posted work, so the looper is idled first; before that the
        // snackbar text view may not be attached yet.
        shadowOf(Looper.getMainLooper()).idle();
        return text(a, com.google.android.material.R.id.snackbar_text);
    }

    /**
     * These are the screen's own settings (duration, lock, asked_notif), kept apart from the
     * "timer" preferences that TimerEngine uses.
     */
    private SharedPreferences ui() {
        return app.getSharedPreferences("ui_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void restoresDurationAndLockAndShowsIdlePreview() {
        // 37 matches no chip, so every chip stays unchecked while the idle preview shows 37
        // minutes as 00:37:00.
        ui().edit().putInt("duration", 37).putBoolean("lock", false).apply();
        MainActivity a = launch();
        assertEquals("00:37:00", text(a, R.id.tvCountdown));
        assertEquals("37", text(a, R.id.tvMinutes));
        assertFalse(((MaterialSwitch) a.findViewById(R.id.swLock)).isChecked());
        for (int id : new int[]{R.id.chip15, R.id.chip30, R.id.chip45, R.id.chip60, R.id.chip90}) {
            assertFalse(((Chip) a.findViewById(id)).isChecked());
        }
    }

    @Test
    public void chipsApplyAndKeepOneChecked() {
        MainActivity a = launch();
        Chip chip30 = a.findViewById(R.id.chip30);
        Chip chip45 = a.findViewById(R.id.chip45);
        assertTrue(chip30.isChecked());
        chip45.performClick();
        assertEquals(45, ui().getInt("duration", 0));
        assertEquals("00:45:00", text(a, R.id.tvCountdown));
        assertFalse(chip30.isChecked());
        // Clicking the already checked chip must leave it checked, so one chip always stays
        // selected.
        chip45.performClick();
        assertTrue(chip45.isChecked());
    }

    @Test
    public void steppersClampSaveAndFollowChips() {
        // Trace: 3 minus 5 clamps to 1; plus 5 reaches 596 after 119 clicks, the next click would
        // give 601 and clamps to 600; 117 clicks of minus 5 give 600 − 585 = 15; plus 1 then minus
        // 1 returns to 15, which checks the 15 chip again.
        ui().edit().putInt("duration", 3).apply();
        MainActivity a = launch();
        a.findViewById(R.id.btnMinus5).performClick();
        assertEquals(1, ui().getInt("duration", 0));
        for (int i = 0; i < 130; i++) a.findViewById(R.id.btnPlus5).performClick();
        assertEquals("600", text(a, R.id.tvMinutes));
        assertEquals(600, ui().getInt("duration", 0));
        for (int i = 0; i < 117; i++) a.findViewById(R.id.btnMinus5).performClick();
        a.findViewById(R.id.btnPlus1).performClick();
        a.findViewById(R.id.btnMinus1).performClick();
        assertTrue(((Chip) a.findViewById(R.id.chip15)).isChecked());
    }

    @Test
    public void lockSwitchIsSaved() {
        MainActivity a = launch();
        a.findViewById(R.id.swLock).performClick();
        // The fallback here is true, so this passes only if the click actually wrote false.
        assertFalse(ui().getBoolean("lock", true));
    }

    @Test
    public void notificationPermissionAskedOnceThenSettingsOpen() {
        ShadowActivity s = shadowOf(launch());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, s.getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(ui().getBoolean("asked_notif", false));
        // A second launch must not ask again once asked_notif is set, so the button falls back to
        // this package's notification settings.
        MainActivity again = launch();
        assertNull(shadowOf(again).getLastRequestedPermission());
        again.findViewById(R.id.btnNotif).performClick();
        Intent i = shadowOf(again).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals(app.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void accessibilityRowTurnsGreenOnConnectOrSetting() {
        MainActivity a = launch();
        int warn = ContextCompat.getColor(a, R.color.warn);
        int ok = ContextCompat.getColor(a, R.color.ok);
        TextView row = a.findViewById(R.id.tvAccStatus);
        TextView banner = a.findViewById(R.id.tvBanner);
        assertTrue(row.getText().toString().contains("未开启"));
        assertEquals(warn, row.getCurrentTextColor());
        assertEquals(warn, banner.getCurrentTextColor());
        assertTrue(banner.getText().toString().contains(a.getString(R.string.acc_label)));

        // Connecting while the screen is open sends STATE_CHANGED; idling delivers it, and the row
        // and banner turn from warn to ok.
        service = Robolectric.setupService(ShutoffAccessibilityService.class);
        service.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row.getText().toString().contains("已开启"));
        assertEquals(ok, row.getCurrentTextColor());
        assertEquals(ok, banner.getCurrentTextColor());
        // The field is cleared so disconnect does not destroy the service again, and the next case
        // has no live instance: only the setting can turn the row green.
        service.onDestroy();
        service = null;

        // The component is the second entry in the colon-separated list, so the screen has to find
        // it past other entries.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/.X:" + new ComponentName(app, ShutoffAccessibilityService.class).flattenToShortString());
        MainActivity b = launch();
        assertTrue(text(b, R.id.tvAccStatus).contains("已开启"));
    }

    @Test
    public void permissionButtonsOpenTheirScreens() {
        // Preset so that launch makes no notification permission request.
        ui().edit().putBoolean("asked_notif", true).apply();
        MainActivity a = launch();
        ShadowActivity s = shadowOf(a);
        a.findViewById(R.id.btnAcc).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, s.getNextStartedActivity().getAction());
        a.findViewById(R.id.tvBanner).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, s.getNextStartedActivity().getAction());

        a.findViewById(R.id.btnAdmin).performClick();
        Intent admin = s.getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(LockAdminReceiver.component(a),
                admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(admin.hasExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
        // Once the receiver is an active admin, the button starts nothing and only reports this in
        // a snackbar.
        shadowOf(a.getSystemService(DevicePolicyManager.class)).setActiveAdmin(LockAdminReceiver.component(a));
        a.findViewById(R.id.btnAdmin).performClick();
        assertNull(s.getNextStartedActivity());
        assertEquals("设备管理器已激活", snack(a));

        a.findViewById(R.id.btnBatt).performClick();
        Intent batt = s.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, batt.getAction());
        assertEquals("package:" + a.getPackageName(), batt.getDataString());
        // Neither settings screen can start: a message is shown instead.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, the battery settings intent resolves to no activity, so the
        // button shows its failure message instead.
        a.findViewById(R.id.btnBatt).performClick();
        assertEquals("无法打开电池优化设置", snack(a));
    }
}
