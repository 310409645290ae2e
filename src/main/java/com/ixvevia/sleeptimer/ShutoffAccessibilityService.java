/*
 * Accessibility service through which TimerEngine leaves the video (global Home action) and
 * locks the screen (global lock-screen action). The connected instance is kept in a static field
 * from onServiceConnected until onUnbind or onDestroy; connecting and unbinding send
 * STATE_CHANGED so the open screen redraws its rows.
 */
package com.ixvevia.sleeptimer;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/** 无障碍服务：到点返回桌面、锁屏熄屏 */
public class ShutoffAccessibilityService extends AccessibilityService {

    private static ShutoffAccessibilityService instance;

    public static boolean isConnected() {
        return instance != null;
    }

    /** 返回桌面，让视频退出；未连接时返回 false */
    static boolean goHome() {
        return instance != null && instance.performGlobalAction(GLOBAL_ACTION_HOME);
    }

    /** 锁屏熄屏；未连接时返回 false */
    static boolean lockScreen() {
        return instance != null && instance.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        TimerEngine.notifyChanged(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        TimerEngine.notifyChanged(this);
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
