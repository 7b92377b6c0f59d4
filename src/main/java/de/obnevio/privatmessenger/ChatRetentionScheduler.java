/*
 * Keeps one periodic WorkManager job, under a fixed unique name, that purges expired conversation
 * data. It is kept while any retention policy exists (a default or per-chat duration, an expiring
 * message or queue item) and cancelled otherwise; callers pass
 * SignalChatService.hasConversationRetentionPolicies().
 */
package de.obnevio.privatmessenger;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class ChatRetentionScheduler {
    private static final String WORK_NAME = "ciphernote-chat-retention";

    private ChatRetentionScheduler() {}

    public static void sync(Context context, boolean hasPolicies) {
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        if (!hasPolicies) {
            workManager.cancelUniqueWork(WORK_NAME);
            return;
        }
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                ChatRetentionWorker.class, 15, TimeUnit.MINUTES)
            .build();
        // As for the check-in job: UPDATE keeps an existing schedule, so repeated calls agree.
        workManager.enqueueUniquePeriodicWork(
            WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
    }
}
