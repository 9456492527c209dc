package com.fenvalix.cd;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU running while the app works, so detection and location updates go on with the
 * screen off.
 */
public class WakeLock {

	private static PowerManager.WakeLock mCpuWakeLock;

	/**
	 * Acquires a partial wake lock and keeps it; one taken by an earlier call is released first.
	 */
	public static void fullCpuWakeLock(Context context) {
		if (mCpuWakeLock != null && mCpuWakeLock.isHeld()) {
			mCpuWakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cd:fullCpu");
		mCpuWakeLock.acquire();
	}
}
