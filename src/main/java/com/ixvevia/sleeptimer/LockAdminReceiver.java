/*
 * Device admin receiver with the force-lock policy: the fallback that lets TimerEngine lock the
 * screen through DevicePolicyManager.lockNow when the accessibility service is not connected.
 */
package com.ixvevia.sleeptimer;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/** 设备管理器：备用锁屏方式 */
public class LockAdminReceiver extends DeviceAdminReceiver {

    public static ComponentName component(Context ctx) {
        return new ComponentName(ctx, LockAdminReceiver.class);
    }

    public static boolean isActive(Context ctx) {
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(component(ctx));
    }
}
