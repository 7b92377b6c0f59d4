/*
 * Runs one background sync pass under WorkManager. It first checks device expiry, profile
 * readiness and pending reactivation, and any of these ends the pass with success. Otherwise it
 * receives pending messages and, when the app is hidden, hands the received senders to
 * CipherNotePush.notifyForSenders. Locked keys produce a deferred generic notification and
 * success, so the pass is not retried until a new sync is enqueued. Any other exception returns
 * retry, so WorkManager applies its backoff. Every outcome ends with a package-limited broadcast
 * so listeners can refresh their sync state.
 */
package de.obnevio.privatmessenger;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class CipherNoteSyncWorker extends Worker {
    public CipherNoteSyncWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        try (AccountSetupService setup = new AccountSetupService(getApplicationContext())) {
            if (new DeviceCheckinService(getApplicationContext()).isExpired()) {
                return Result.success();
            }
            AccountSetupService.Profile profile = setup.currentProfile();
            if (profile == null || !profile.prekeysPublished || profile.accountId.isEmpty()) {
                return Result.success();
            }
            // A device that needs reactivation does not poll the relay.
            if (setup.needsReactivation()) {
                return Result.success();
            }
            SignalChatService chat = setup.chatService();
            chat.receivePending();
            // The hidden check is repeated here because the app can come to the foreground during
            // receivePending.
            if (!MainActivity.isAppVisible()) {
                CipherNotePush.notifyForSenders(getApplicationContext(), chat, chat.takeReceivedSenders());
            }
            return Result.success();
        } catch (EncryptedRecordStore.KeyLockedException locked) {
            // Keys are locked: show a generic notification and wait for unlock.
            CipherNotePush.notifyDeferred(getApplicationContext());
            return Result.success();
        } catch (Exception error) {
            // Only the exception type is logged.
            Log.w("CipherNoteSync", "sync will retry: "
                + error.getClass().getSimpleName());
            return Result.retry();
        } finally {
            getApplicationContext().sendBroadcast(new Intent(
                "de.obnevio.privatmessenger.SYNC_STATE_CHANGED")
                .setPackage(getApplicationContext().getPackageName()));
        }
    }
}
