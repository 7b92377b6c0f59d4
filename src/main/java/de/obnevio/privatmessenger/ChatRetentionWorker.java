/*
 * Runs when the retention job fires: it opens the account, removes expired messages and queue
 * items, and then keeps or cancels the job by the policies that are left. Any exception makes
 * WorkManager retry the job.
 */
package de.obnevio.privatmessenger;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class ChatRetentionWorker extends Worker {
    public ChatRetentionWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        try (AccountSetupService account = new AccountSetupService(getApplicationContext())) {
            AccountSetupService.Profile profile = account.currentProfile();
            // Without a finished account there is nothing to purge.
            if (profile == null || !profile.prekeysPublished
                    || profile.accountId.isEmpty()) return Result.success();
            SignalChatService chats = account.chatService();
            chats.purgeExpiredConversationData();
            ChatRetentionScheduler.sync(getApplicationContext(), chats.hasConversationRetentionPolicies());
            return Result.success();
        } catch (Exception e) {
            return Result.retry();
        }
    }
}
