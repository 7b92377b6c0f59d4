/*
 * Handles the reply action of a message notification. It reads the typed text from the RemoteInput
 * result and, on a worker thread, queues it to the contact, marks the conversation read and
 * flushes the outbox. It then replaces the notification with a success or failure result.
 */
package de.obnevio.privatmessenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

/**
 * Sends a quick reply typed directly in an Android notification. It does nothing while the
 * local app lock is configured; the notification is then only cleared.
 */
public final class NotificationReplyReceiver extends BroadcastReceiver {
    static final String ACTION_REPLY="de.obnevio.privatmessenger.NOTIFICATION_REPLY";
    /**
     * These keys must match those used by any intent that targets this receiver, or peer and text
     * read as null.
     */
    static final String EXTRA_PEER="peer",KEY_TEXT="reply_text";

    @Override
    public void onReceive(Context context,Intent intent){
        if(!ACTION_REPLY.equals(intent.getAction()))return;
        String peerId=intent.getStringExtra(EXTRA_PEER);
        Bundle results=RemoteInput.getResultsFromIntent(intent);
        CharSequence raw=results==null?null:results.getCharSequence(KEY_TEXT);
        // The text is trimmed, so a whitespace-only reply counts as empty and is dropped.
        String reply=raw==null?"":raw.toString().trim();
        Context app=context.getApplicationContext();

        // A missing peer, an empty reply or a configured app lock all end here without sending
        // anything.
        if(peerId==null||reply.isEmpty()||MainActivity.isAppLockConfigured(app)){
            CipherNotePush.clearMessageNotification(app);
            return;
        }

        /* goAsync keeps the receiver alive while the reply is sent on a background thread. */
        PendingResult pending=goAsync();
        new Thread(()->{
            boolean sent=false;
            // try-with-resources closes the account service once the reply work is done, even on
            // failure.
            try(AccountSetupService account=new AccountSetupService(app)){
                SignalChatService service=account.chatService();
                SignalChatService.Contact contact=service.getContact(peerId);
                // An unknown contact or canCall returning false leaves sent false, so the failure
                // result is shown.
                if(contact!=null&&service.canCall(peerId)){
                    // The reply is queued first, then the chat is marked read, then the outbox is
                    // flushed so the message goes out now.
                    service.queueText(contact,reply,null);
                    service.markConversationRead(peerId);
                    service.flushOutboxNow();
                    sent=true;
                }
            }catch(Exception ignored){
                // Failures are reported through the reply result notification.
            }finally{
                /* Update the notification before releasing the PendingResult. */
                CipherNotePush.showReplyResult(app,sent);
                pending.finish();
            }
        },"CipherNote-Antwort").start();
    }
}
