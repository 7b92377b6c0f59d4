/*
 * Runs in the background when the scheduled-message job fires. It opens the account, sends the
 * messages that are due, flushes the outbox, and then schedules the job again for the next pending
 * message. Any exception makes WorkManager retry the job.
 */
package de.obnevio.privatmessenger;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class ScheduledMessageWorker extends Worker {
    public ScheduledMessageWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        // try-with-resources closes the account service after success and after failure alike.
        try (AccountSetupService account = new AccountSetupService(getApplicationContext())) {
            AccountSetupService.Profile profile = account.currentProfile();
            // With no profile, unpublished prekeys or an empty account ID, the job ends as a
            // success without sending or rescheduling, so it is not retried.
            if (profile == null || !profile.prekeysPublished
                    || profile.accountId.isEmpty()) return Result.success();
            SignalChatService chats = account.chatService();
            chats.sendDueScheduled();
            chats.flushOutboxNow();
            // Rescheduling comes after sending and flushing, so the next wake-up is based on the
            // messages that are still pending.
            ScheduledMessageScheduler.sync(getApplicationContext(), chats);
            return Result.success();
        } catch (Exception e) {
            // Any failure is retried later by WorkManager.
            return Result.retry();
        }
    }
}
