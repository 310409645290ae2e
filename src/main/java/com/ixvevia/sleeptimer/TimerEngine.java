/*
 * Holds the sleep timer's state in the "timer" SharedPreferences (active, end time, lock,
 * force), so the screen, the alarm and a restarted process read the same countdown. The end is
 * reached through an exact AlarmManager alarm to AlarmReceiver, which runs the end action. Every
 * change sends STATE_CHANGED to this package only, and an ongoing notification counts down while
 * the timer runs.
 */
package com.ixvevia.sleeptimer;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 计时引擎：开始 / 取消 / 到点执行（Root 强杀或返回桌面 → 锁屏熄屏）。
 */
public final class TimerEngine {

    public static final String ACTION_STATE_CHANGED = "com.ixvevia.sleeptimer.action.STATE_CHANGED";

    private static final String PREFS = "timer";
    private static final String CHANNEL = "countdown";
    private static final int NOTIF_ID = 1;

    /** dumpsys 中前台 Activity 一行，如 mResumedActivity: ActivityRecord{… u0 com.foo/.Main t9} */
    private static final Pattern RESUMED = Pattern.compile("ResumedActivity.*? u\\d+ ([\\w.]+)/");

    private TimerEngine() {
    }

    /** 开始（或替换）倒计时：millis 后到点执行 */
    public static void start(Context ctx, long millis, boolean lock, boolean force) {
        long end = System.currentTimeMillis() + millis;
        prefs(ctx).edit().putBoolean("active", true).putLong("end", end)
                .putBoolean("lock", lock).putBoolean("force", force).apply();
        // setExactAndAllowWhileIdle replaces the earlier alarm with the same PendingIntent.
        alarms(ctx).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, end, alarmIntent(ctx));
        showNotification(ctx, end);
        notifyChanged(ctx);
    }

    /** 取消倒计时 */
    public static void cancel(Context ctx) {
        alarms(ctx).cancel(alarmIntent(ctx));
        stop(ctx);
    }

    public static boolean isActive(Context ctx) {
        return prefs(ctx).getBoolean("active", false);
    }

    public static long getEndTime(Context ctx) {
        return prefs(ctx).getLong("end", 0);
    }

    public static boolean isLockEnabled(Context ctx) {
        return prefs(ctx).getBoolean("lock", true);
    }

    /** 到点：先退出视频（Root 强杀或返回桌面），再按设置锁屏，最后回到空闲 */
    static void finish(Context ctx) {
        SharedPreferences p = prefs(ctx);
        if (p.getBoolean("force", false)) {
            forceStopForeground(ctx);
        } else {
            ShutoffAccessibilityService.goHome();
        }
        if (p.getBoolean("lock", true) && !ShutoffAccessibilityService.lockScreen()
                && LockAdminReceiver.isActive(ctx)) {
            ((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
        }
        stop(ctx);
    }

    /** 用 Root 找出前台 App 并 am force-stop（不杀自己） */
    private static void forceStopForeground(Context ctx) {
        Matcher m = RESUMED.matcher(RootUtil.exec("dumpsys activity activities"));
        if (m.find() && !m.group(1).equals(ctx.getPackageName())) {
            RootUtil.exec("am force-stop " + m.group(1));
        }
    }

    private static void stop(Context ctx) {
        prefs(ctx).edit().putBoolean("active", false).apply();
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIF_ID);
        notifyChanged(ctx);
    }

    /** 常驻通知：倒计时到结束时间 */
    private static void showNotification(Context ctx, long end) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "倒计时", NotificationManager.IMPORTANCE_LOW));
        nm.notify(NOTIF_ID, new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("睡眠定时进行中")
                .setWhen(end)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
                .setOngoing(true)
                .build());
    }

    /** 只发给本应用（界面的接收器未导出） */
    static void notifyChanged(Context ctx) {
        ctx.sendBroadcast(new Intent(ACTION_STATE_CHANGED).setPackage(ctx.getPackageName()));
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static AlarmManager alarms(Context ctx) {
        return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent alarmIntent(Context ctx) {
        return PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 闹钟到点 */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish(context);
        }
    }
}
