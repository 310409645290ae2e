/*
 * Drives the sleep timer's single screen: the user picks a duration, chooses whether to lock the
 * screen and whether to force-stop via Root, and starts or cancels a countdown held by
 * TimerEngine. The duration and lock choice are stored in the "ui_prefs" SharedPreferences and
 * restored in onCreate. The countdown text is redrawn from TimerEngine's stored end time by a 500
 * ms main-thread ticker and by a non-exported state-change broadcast, both active only between
 * onStart and onStop. Permission rows for accessibility, device admin, notifications, battery
 * optimisation and Root are recomputed on every resume, every broadcast and after each background
 * Root check.
 */
package com.ixvevia.sleeptimer;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 睡眠关闭：设置时长 → 主按钮开始计时（倒计时立即显示并持续刷新）→ 到点由
 * TimerEngine 执行退出视频 / 锁屏熄屏 / Root 强制结束。
 *
 * 权限状态用「●」（已开启）/「○」（未开启）点 + 文案与颜色区分，实时刷新。
 */
public class MainActivity extends AppCompatActivity {

    /** 预设时长（分钟） */
    private static final int[] PRESETS = {15, 30, 45, 60, 90};

    /**
     * Keys kept in this preferences file are "duration", "lock" and "asked_notif".
     */
    private static final String UI_PREFS = "ui_prefs";
    /**
     * Request code for the notification permission; onRequestPermissionsResult refreshes the rows
     * whatever code comes back.
     */
    private static final int REQ_NOTIF = 2001;

    // ---- 视图 ----
    private TextView tvCountdown;
    private TextView tvStatus;
    private TextView tvEndsAt;
    private TextView tvRootHint;
    private MaterialSwitch swRoot;
    private TextView tvMinutes;
    private TextView tvBanner;
    private TextView tvAccStatus;
    private TextView tvAdminStatus;
    private TextView tvNotifStatus;
    private TextView tvBattStatus;
    private TextView tvRootStatus;
    private MaterialButton btnStart;
    private MaterialButton btnCancel;
    private MaterialButton btnMinus5;
    private MaterialButton btnMinus1;
    private MaterialButton btnPlus1;
    private MaterialButton btnPlus5;
    private MaterialButton btnAcc;
    private MaterialButton btnAdmin;
    private MaterialButton btnNotif;
    private MaterialButton btnBatt;
    private MaterialSwitch swLock;

    /**
     * Index i of this array must line up with PRESETS[i]; bindViews fills it in the same
     * 15/30/45/60/90 order.
     */
    private Chip[] chips;

    /**
     * Bound to the main looper so the ticker can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept within 1..600 by applyDuration; 30 is used only if no saved value exists.
     */
    private int durationMinutes = 30;
    /**
     * Set while chip states are changed in code, so the chip listeners ignore those changes
     * instead of calling applyDuration again.
     */
    private boolean syncingChips = false;

    /** 当前设备是否获取到 Root（用于「到点强制停止 App」模式） */
    private boolean rootAvailable = false;

    /** 每 500ms 刷新倒计时，保证切回界面时立即是最新剩余 */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Reposts itself after each run, so it keeps going until onStop removes it from the
            // handler.
            refreshTimer();
            handler.postDelayed(this, 500);
        }
    };

    /** 引擎状态变更广播 */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes both the countdown and the permission rows, since a state change may come
            // from the engine or from a newly connected service.
            refreshTimer();
            refreshPermissions();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bindViews();

        // Restores the last duration and lock choice; the lock switch defaults to on.
        SharedPreferences ui = getSharedPreferences(UI_PREFS, MODE_PRIVATE);
        durationMinutes = ui.getInt("duration", 30);
        swLock.setChecked(ui.getBoolean("lock", true));

        setupChips();
        setupStepper();
        setupButtons();
        setupPermissionButtons();

        // persist is false here, so restoring the saved value does not write it back; syncChips
        // highlights the matching preset, or none if, say, 37 was saved.
        applyDuration(durationMinutes, true, false);

        // Android 13+ 检查通知权限：首次打开且未授权时主动拉起系统弹窗（一次性）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                && !ui.getBoolean("asked_notif", false)) {
            // The flag is written before the request, so the system dialog is launched
            // automatically at most once; later taps on btnNotif go to the settings page instead.
            ui.edit().putBoolean("asked_notif", true).apply();
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
        }

        // Root 首次检测完成前保持禁用，检测结果到后由 checkRootAsync 接管启用/禁用与刷新。
        swRoot.setEnabled(false);
        // The 0.45 alpha used throughout marks a control as unavailable.
        swRoot.setAlpha(0.45f);

        // 点 Root 状态行 → 清除缓存并重新触发 Root 检测
        tvRootStatus.setOnClickListener(v -> {
            snack("正在重新检测 Root…");
            // The cache is reset on the main thread before the new thread calls hasRoot.
            RootUtil.resetCache();
            new Thread(() -> {
                boolean ok = RootUtil.hasRoot();
                // Views are changed only on the UI thread; when Root is not found the switch is
                // also unchecked, so onStartClicked computes force as false.
                runOnUiThread(() -> {
                    rootAvailable = ok;
                    swRoot.setEnabled(ok);
                    swRoot.setAlpha(ok ? 1f : 0.45f);
                    if (!ok) swRoot.setChecked(false);
                    refreshPermissions();
                    snack(ok ? "Root 可用" : "未获取到 Root（可再点一次重试授权）");
                });
            }, "root-recheck").start();
        });

        // 异步检测 Root，不阻塞 UI
        checkRootAsync();
    }

    /** 后台检测 Root，完成后再决定「Root 立即结束」开关是否可用 */
    private void checkRootAsync() {
        // The Root probe runs off the main thread; until it posts its result the switch stays
        // disabled as set in onCreate.
        new Thread(() -> {
            boolean ok = RootUtil.hasRoot();
            runOnUiThread(() -> {
                rootAvailable = ok;
                swRoot.setEnabled(ok);
                swRoot.setAlpha(ok ? 1f : 0.45f);
                if (!ok) swRoot.setChecked(false);
                refreshPermissions();
            });
        }, "root-check").start();
    }

    private void bindViews() {
        tvCountdown = findViewById(R.id.tvCountdown);
        tvStatus = findViewById(R.id.tvStatus);
        tvEndsAt = findViewById(R.id.tvEndsAt);
        tvBanner = findViewById(R.id.tvBanner);
        tvMinutes = findViewById(R.id.tvMinutes);
        tvAccStatus = findViewById(R.id.tvAccStatus);
        tvAdminStatus = findViewById(R.id.tvAdminStatus);
        tvNotifStatus = findViewById(R.id.tvNotifStatus);
        tvBattStatus = findViewById(R.id.tvBattStatus);
        tvRootStatus = findViewById(R.id.tvRootStatus);
        tvRootHint = findViewById(R.id.tvRootHint);
        swLock = findViewById(R.id.swLock);
        swRoot = findViewById(R.id.swRoot);
        btnStart = findViewById(R.id.btnStart);
        btnCancel = findViewById(R.id.btnCancel);
        btnMinus5 = findViewById(R.id.btnMinus5);
        btnMinus1 = findViewById(R.id.btnMinus1);
        btnPlus1 = findViewById(R.id.btnPlus1);
        btnPlus5 = findViewById(R.id.btnPlus5);
        btnAcc = findViewById(R.id.btnAcc);
        btnAdmin = findViewById(R.id.btnAdmin);
        btnNotif = findViewById(R.id.btnNotif);
        btnBatt = findViewById(R.id.btnBatt);

        // Order matches PRESETS, which setupChips and applyDuration rely on by index.
        chips = new Chip[]{
                findViewById(R.id.chip15),
                findViewById(R.id.chip30),
                findViewById(R.id.chip45),
                findViewById(R.id.chip60),
                findViewById(R.id.chip90)
        };
    }

    /** chip 单选，但至少保持一个选中，避免全灭看不出当前时长 */
    private void setupChips() {
        for (int i = 0; i < chips.length; i++) {
            // Captured per chip so each listener applies its own preset length.
            final int minutes = PRESETS[i];
            chips[i].setOnCheckedChangeListener((button, checked) -> {
                // Without this guard, setChecked calls from applyDuration would fire this listener
                // and re-enter applyDuration.
                if (syncingChips) return;
                if (checked) {
                    applyDuration(minutes, true, true);
                } else if (!anyChipChecked()) {
                    syncingChips = true;
                    button.setChecked(true);
                    syncingChips = false;
                }
            });
        }
    }

    private boolean anyChipChecked() {
        for (Chip c : chips) if (c.isChecked()) return true;
        return false;
    }

    private void setupStepper() {
        // Values outside range are clamped by applyDuration, e.g. -5 from 3 gives 1 and +5 from
        // 598 gives 600.
        btnMinus5.setOnClickListener(v -> applyDuration(durationMinutes - 5, true, true));
        btnMinus1.setOnClickListener(v -> applyDuration(durationMinutes - 1, true, true));
        btnPlus1.setOnClickListener(v -> applyDuration(durationMinutes + 1, true, true));
        btnPlus5.setOnClickListener(v -> applyDuration(durationMinutes + 5, true, true));
    }

    private void setupButtons() {
        btnStart.setOnClickListener(v -> onStartClicked());
        btnCancel.setOnClickListener(v -> {
            // The countdown is redrawn at once rather than waiting up to 500 ms for the ticker.
            TimerEngine.cancel(this);
            refreshTimer();
            snack("已取消计时");
        });

        // Only the lock choice is saved here; the Root switch state is not stored.
        swLock.setOnCheckedChangeListener((b, checked) ->
                getSharedPreferences(UI_PREFS, MODE_PRIVATE).edit().putBoolean("lock", checked).apply());
    }

    /**
     * 开始计时。既无无障碍也无设备管理员时，除非只用 Root 强制结束且不锁屏，
     * 否则阻断并引导开启无障碍；无障碍未开启但要锁屏时给出提示。
     */
    private void onStartClicked() {
        // force needs both the switch and a positive Root check, so a stale checked switch does
        // nothing.
        if (durationMinutes <= 0) return;
        boolean lock = swLock.isChecked();
        boolean force = swRoot.isChecked() && rootAvailable;
        boolean accOn = isAccessibilityEnabled();
        boolean adminOn = LockAdminReceiver.isActive(this);

        // 无可用手段完成所选动作 → 阻断并引导
        if (!accOn && !adminOn && (lock || !force)) {
            // Blocks when neither accessibility nor device admin is on, unless lock is off and
            // force is on. For example, lock off with Root on proceeds, while lock on with Root on
            // is still blocked.
            Snackbar.make(findViewById(android.R.id.content),
                    "请先开启「无障碍服务」：到点退出视频与熄屏都依赖它",
                    Snackbar.LENGTH_LONG)
                    .setAction("去开启", v -> openAccessibility())
                    .show();
            return;
        }
        // 无无障碍但有设备管理员：到点可直接锁屏熄屏，但无法先退出视频
        if (!accOn && lock) {
            snack("无障碍未开启：到点只能直接锁屏，无法先退出视频界面");
        }

        // The long literal keeps the multiply in long arithmetic; 600 minutes gives 36,000,000 ms.
        TimerEngine.start(this, durationMinutes * 60_000L, lock, force);
        // Lock takes priority in the message, so lock on plus force on still reads as exit and
        // lock.
        String action = lock ? "退出视频并锁屏熄屏" : force ? "强制结束视频 App" : "退出视频";
        snack("已开始：" + durationMinutes + " 分钟后" + action);
        refreshTimer();
    }

    /**
     * 应用时长并立即刷新倒计时显示。
     *
     * @param syncChips 是否同步预设 chip 高亮
     * @param persist   是否记住到下次打开（用户手动改时长才记）
     */
    private void applyDuration(int minutes, boolean syncChips, boolean persist) {
        // Clamps to 1..600 minutes before anything is shown or saved.
        durationMinutes = Math.max(1, Math.min(600, minutes));
        tvMinutes.setText(String.valueOf(durationMinutes));
        if (persist) {
            getSharedPreferences(UI_PREFS, MODE_PRIVATE).edit().putInt("duration", durationMinutes).apply();
        }
        if (syncChips) {
            // Each chip is checked only if it equals the new value, so 45 checks chip45 and 46
            // clears them all.
            syncingChips = true;
            for (int i = 0; i < chips.length; i++) {
                chips[i].setChecked(durationMinutes == PRESETS[i]);
            }
            syncingChips = false;
        }
        refreshTimer();
    }

    /** 根据引擎状态刷新倒计时显示与按钮 */
    private void refreshTimer() {
        boolean active = TimerEngine.isActive(this);
        long end = TimerEngine.getEndTime(this);
        // Remaining time is clamped at zero, so an engine that is still active after its end time
        // shows the idle state.
        long remaining = active ? Math.max(0, end - System.currentTimeMillis()) : 0;

        // While a countdown runs, the start button reads as restart, because starting again calls
        // TimerEngine.start with the current settings.
        if (active && remaining > 0) {
            tvCountdown.setText(formatHms(remaining));
            tvStatus.setText(TimerEngine.isLockEnabled(this) ? "计时中 · 到点退出视频并锁屏熄屏" : "计时中 · 到点退出正在播放的视频");
            tvEndsAt.setText("预计 " + formatClock(end) + " 自动执行");
            btnStart.setText("重新开始");
            btnCancel.setEnabled(true);
            btnCancel.setAlpha(1f);
        } else {
            // When idle, the chosen duration is shown as a preview, e.g. 30 minutes as 00:30:00.
            tvCountdown.setText(formatHms(durationMinutes * 60_000L));
            tvStatus.setText("未开始 · 设定时长后点击开始计时");
            tvEndsAt.setText("");
            btnStart.setText("开始计时");
            btnCancel.setEnabled(false);
            btnCancel.setAlpha(0.45f);
        }
    }

    /**
     * 刷新所有权限状态：实时核对无障碍、设备管理员、通知、电池优化、Root；
     * 并据此着色顶部状态横幅。
     */
    private void refreshPermissions() {
        boolean accOn = isAccessibilityEnabled();
        boolean adminOn = LockAdminReceiver.isActive(this);
        boolean notifOn = NotificationManagerCompat.from(this).areNotificationsEnabled();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A null PowerManager counts as not exempt from battery optimisation.
        boolean battOn = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());

        setStatus(tvAccStatus, accOn, "已开启 · 可退出视频并熄屏", "未开启 · 必需");
        setStatus(tvAdminStatus, adminOn, "已激活 · 可作为备用锁屏方式", "未激活 · 可选");
        setStatus(tvNotifStatus, notifOn, "已允许 · 可显示倒计时通知", "未允许 · 看不到倒计时通知");
        setStatus(tvBattStatus, battOn, "已加入白名单 · 后台更稳定", "未加入 · 建议开启，防后台清理");

        // Root 状态行与提示文案直接体现当前 Root 能力
        if (rootAvailable) {
            // The switch is enabled here as well, so any refresh after Root is found turns it on.
            tvRootStatus.setText("● 已获取 Root · 可用 force-stop 强杀视频 App");
            tvRootStatus.setTextColor(ContextCompat.getColor(this, R.color.ok));
            tvRootHint.setText("到点先用 am force-stop 结束前台视频 App，再锁屏熄屏，彻底停止播放");
            swRoot.setEnabled(true);
            swRoot.setAlpha(1f);
        } else {
            tvRootStatus.setText("○ 未检测到 Root · 使用无障碍返回桌面方式退出视频（点击此处重试授权）");
            tvRootStatus.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            tvRootHint.setText("普通方式：到点回到桌面让视频退出，再自动锁屏熄屏，无需 Root");
        }

        // The banner follows only the accessibility state, which this screen treats as required;
        // the admin row is marked optional.
        if (accOn) {
            tvBanner.setText("● 无障碍已开启，到点可自动退出视频并熄屏");
            tvBanner.setTextColor(ContextCompat.getColor(this, R.color.ok));
        } else {
            tvBanner.setText("○ 还需开启「无障碍服务」：点击此处打开设置，开启「"
                    + getString(R.string.acc_label) + "」");
            tvBanner.setTextColor(ContextCompat.getColor(this, R.color.warn));
        }
    }

    /** 就绪=「● 」+ ok 色，未就绪=「○ 」+ warn 色 */
    private void setStatus(TextView tv, boolean ok, String okText, String badText) {
        if (ok) {
            tv.setText("● " + okText);
            tv.setTextColor(ContextCompat.getColor(this, R.color.ok));
        } else {
            tv.setText("○ " + badText);
            tv.setTextColor(ContextCompat.getColor(this, R.color.warn));
        }
    }

    /** 无障碍是否已开启：先看进程内连接实例，再查系统设置兜底 */
    private boolean isAccessibilityEnabled() {
        // A live in-process connection is checked first; the system setting is only read when that
        // reports false.
        if (ShutoffAccessibilityService.isConnected()) return true;
        try {
            String enabled = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // A null or empty setting means no service is enabled.
            if (enabled == null || enabled.isEmpty()) return false;
            ComponentName cn = new ComponentName(this, ShutoffAccessibilityService.class);
            String flat = cn.flattenToString();
            String shortFlat = cn.flattenToShortString();
            // The setting is a colon-separated list of component names; each entry is compared,
            // ignoring case, with both the full and short flattened forms of this service.
            for (String s : enabled.split(":")) {
                if (s.equalsIgnoreCase(flat) || s.equalsIgnoreCase(shortFlat)) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** 绑定「引导开启」按钮 + 可点击的状态行，统一收敛到对应系统设置页 */
    private void setupPermissionButtons() {
        // 顶部无障碍横幅本身可点击 → 打开无障碍设置
        tvBanner.setOnClickListener(v -> openAccessibility());
        btnAcc.setOnClickListener(v -> openAccessibility());

        // If admin is already active, only a message is shown and no settings screen opens.
        btnAdmin.setOnClickListener(v -> {
            if (LockAdminReceiver.isActive(this)) {
                snack("设备管理器已激活");
                return;
            }
            try {
                ComponentName cn = LockAdminReceiver.component(this);
                // The system add-admin screen shows the given explanation next to this receiver's
                // component.
                Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn)
                        .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                "用于在无障碍服务不可用时，到点自动锁定屏幕并熄屏");
                startActivity(i);
            } catch (Exception e) {
                snack("无法打开设备管理器设置");
            }
        });

        btnNotif.setOnClickListener(v -> {
            // On Android 13 and later, the runtime dialog is used once while permission is
            // missing; any other case opens the app's notification settings page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                SharedPreferences ui = getSharedPreferences(UI_PREFS, MODE_PRIVATE);
                if (!ui.getBoolean("asked_notif", false)) {
                    ui.edit().putBoolean("asked_notif", true).apply();
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
                    return;
                }
            }
            // 已授权 / 已申请过 → 直接打开应用通知设置页
            try {
                Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(i);
            } catch (Exception e) {
                snack("无法打开通知设置");
            }
        });

        btnBatt.setOnClickListener(v -> {
            try {
                // Asks directly for an exemption for this package; if that screen cannot start,
                // the general list is tried and then a message shown.
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } catch (Exception e) {
                try {
                    startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (Exception ex) {
                    snack("无法打开电池优化设置");
                }
            }
        });
    }

    private void openAccessibility() {
        try {
            // The hint names the service label so the user can find it in the system list.
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            snack("请在列表中找到「" + getString(R.string.acc_label) + "」并开启");
        } catch (Exception e) {
            snack("无法打开无障碍设置");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted or denied, the notification row is redrawn, since the request code and results
        // are not read.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 不论用户同意还是拒绝，都刷新状态
        refreshPermissions();
    }

    private void snack(String msg) {
        Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered as not exported, so only broadcasts from within this app reach it; it pairs
        // with unregisterReceiver in onStop.
        ContextCompat.registerReceiver(this, stateReceiver,
                new IntentFilter(TimerEngine.ACTION_STATE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Posting starts the self-repeating ticker, so the countdown runs only while the screen is
        // visible.
        handler.post(ticker);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after returning from any settings page, so rows show whatever the user just
        // changed.
        refreshTimer();
        refreshPermissions();
    }

    @Override
    protected void onStop() {
        // Stops the ticker so it does not keep reposting while the screen is hidden.
        handler.removeCallbacks(ticker);
        try {
            // Exceptions on unregistering are ignored.
            unregisterReceiver(stateReceiver);
        } catch (Exception ignored) {
        }
        super.onStop();
    }

    /** 剩余毫秒 → HH:mm:ss */
    private static String formatHms(long millis) {
        // Rounds up to whole seconds, so 1 ms shows 00:00:01 and 3,661,000 ms shows 01:01:01;
        // hours are not wrapped, so 600 minutes shows 10:00:00.
        long totalSec = (millis + 999) / 1000;
        // Catches negative input that rounding does not raise to zero, e.g. -5000 ms gives -4 and
        // is shown as 00:00:00.
        if (totalSec < 0) totalSec = 0;
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }

    /** 时间戳 → 同日仅 HH:mm，跨日附 MM-dd */
    private static String formatClock(long millis) {
        Date d = new Date(millis);
        SimpleDateFormat sameDay = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Dates are compared as yyyyMMdd strings in the default time zone to decide whether the
        // end falls on today.
        SimpleDateFormat today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String day = today.format(d);
        String nowDay = today.format(new Date());
        // An end time of 23:50 today prints as "23:50"; 00:20 tomorrow prints with its month and
        // day, such as "03-15 00:20".
        if (day.equals(nowDay)) return sameDay.format(d);
        return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(d);
    }
}
