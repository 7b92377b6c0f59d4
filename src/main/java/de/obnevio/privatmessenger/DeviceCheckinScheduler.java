/*
 * Turns the periodic device check-in job on or off. When enabled, a DeviceCheckinWorker runs every
 * 15 minutes, the WorkManager minimum, under one unique name. UPDATE changes an existing schedule
 * in place instead of restarting it. When disabled, the unique work is cancelled.
 */
package de.obnevio.privatmessenger;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class DeviceCheckinScheduler {
    public static final String ACTION_HISTORY_EXPIRED =
        "de.obnevio.privatmessenger.DEVICE_HISTORY_EXPIRED";
    private static final String WORK_NAME = "ciphernote-device-checkin-expiry";

    private DeviceCheckinScheduler() {}

    public static void sync(Context context, boolean enabled) {
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        if (!enabled) {
            workManager.cancelUniqueWork(WORK_NAME);
            return;
        }
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                DeviceCheckinWorker.class, 15, TimeUnit.MINUTES)
            .build();
        workManager.enqueueUniquePeriodicWork(
            WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
    }
}
