/*
 * Keeps a single WorkManager job, under one fixed unique name, that runs `ScheduledMessageWorker`
 * when the next scheduled message is due. Each call replaces the pending job, or cancels it when
 * nothing is pending, so the latest call always decides.
 */
package de.obnevio.privatmessenger;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ScheduledMessageScheduler {
    private static final String WORK_NAME = "ciphernote-scheduled-messages";
    private ScheduledMessageScheduler() {}

    /**
     * A value of zero or less means no message is scheduled and cancels the job; a time already in
     * the past gives a delay of 0, so the job runs as soon as WorkManager allows.
     */
    public static void sync(Context context, long nextSendAt) {
        WorkManager manager = WorkManager.getInstance(context.getApplicationContext());
        if (nextSendAt <= 0L) {
            manager.cancelUniqueWork(WORK_NAME);
            return;
        }
        long delay = Math.max(0L, nextSendAt - System.currentTimeMillis());
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ScheduledMessageWorker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS).build();
        // REPLACE drops any job that is still pending, so repeated calls never stack up several
        // wake-ups.
        manager.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    public static void sync(Context context, SignalChatService service) {
        // Only the first entry's `sendAt` is used as the next time, and an empty list cancels the
        // job.
        List<SignalChatService.ScheduledMessage> scheduled = service.scheduledMessages(null);
        long next = scheduled.isEmpty() ? 0L : scheduled.get(0).sendAt;
        long now = System.currentTimeMillis();
        if (next > 0L && next <= now) {
            // A message that is already overdue is retried in 15 minutes.
            next = now + 15 * 60_000L;
        }
        sync(context, next);
    }
}
