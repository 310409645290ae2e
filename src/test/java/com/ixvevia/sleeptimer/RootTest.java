/*
 * Covers the Root status row and switch, and the Root force-stop when the timer ends. su is driven
 * by files in the ROOT_STUB_DIR directory. The tests expect a file named granted to make the check
 * succeed, foreground to name the app that dumpsys reports, and stopped to collect each package
 * that am force-stop ends.
 */
package com.ixvevia.sleeptimer;

import static com.ixvevia.sleeptimer.MainActivityTest.launch;
import static com.ixvevia.sleeptimer.MainActivityTest.snack;
import static com.ixvevia.sleeptimer.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.materialswitch.MaterialSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The Root check and the Root force-stop at the end, through the su / dumpsys / am stand-ins in stubs/bin. */
@RunWith(RobolectricTestRunner.class)
public class RootTest {

    /**
     * new File throws NullPointerException if the variable is unset, so these tests need it in the
     * environment.
     */
    private final File dir = new File(System.getenv("ROOT_STUB_DIR"));

    @Before
    @After
    public void reset() {
        // Runs both before and after each test: it empties the directory so no file leaks between
        // tests and clears the cached hasRoot answer so each check runs su again. mkdirs comes
        // first so listFiles does not return null.
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();
        RootUtil.resetCache();
        RuntimeEnvironment.getApplication().getSharedPreferences("ui_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("asked_notif", true).apply();
    }

    private void write(String name, String text) throws Exception {
        Files.writeString(new File(dir, name).toPath(), text);
    }

    /** Waits for the Root check threads, then runs what they posted. */
    private static void awaitRoot() throws InterruptedException {
        // Only threads alive at this snapshot are joined; joining one that has already ended
        // returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("root-")) t.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rootRowAndSwitchFollowTheCheckAndRecheck() throws Exception {
        write("granted", "");
        MainActivity a = launch();
        awaitRoot();
        TextView row = a.findViewById(R.id.tvRootStatus);
        MaterialSwitch sw = a.findViewById(R.id.swRoot);
        assertTrue(row.getText().toString().startsWith("● 已获取 Root"));
        assertEquals(ContextCompat.getColor(a, R.color.ok), row.getCurrentTextColor());
        assertTrue(sw.isEnabled());
        sw.setChecked(true);

        // Once granted is removed, a click on the row runs the check again; the failure disables
        // the switch and also unchecks it, so force-stop cannot stay selected without Root.
        new File(dir, "granted").delete();
        row.performClick();
        awaitRoot();
        assertEquals("未获取到 Root（可再点一次重试授权）", snack(a));
        assertTrue(row.getText().toString().startsWith("○ 未检测到 Root"));
        assertFalse(sw.isEnabled());
        assertFalse(sw.isChecked());
    }

    @Test
    public void forceWithoutLockRunsWithoutAccessibilityAndStopsTheForegroundApp() throws Exception {
        write("granted", "");
        write("foreground", "com.example.video");
        MainActivity a = launch();
        awaitRoot();
        ((MaterialSwitch) a.findViewById(R.id.swRoot)).setChecked(true);
        // Lock is turned off while force is on, so start needs neither accessibility nor device
        // admin.
        a.findViewById(R.id.swLock).performClick();
        a.findViewById(R.id.btnStart).performClick();
        assertEquals("已开始：30 分钟后强制结束视频 App", snack(a));

        TimerEngineTest.fire();
        assertEquals("com.example.video\n", Files.readString(new File(dir, "stopped").toPath()));
        assertFalse(TimerEngine.isActive(a));
        assertEquals("开始计时", text(a, R.id.btnStart));

        // The app never stops itself.
        write("foreground", a.getPackageName());
        // finish finds the app's own package in front and skips am force-stop, so stopped keeps
        // only the earlier line.
        TimerEngine.start(a, 1000, false, true);
        TimerEngineTest.fire();
        assertEquals("com.example.video\n", Files.readString(new File(dir, "stopped").toPath()));
    }
}
