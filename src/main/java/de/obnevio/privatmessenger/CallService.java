/*
 * The call notifications. A running call (outgoing, or accepted) keeps this foreground service
 * with its ongoing notification; a ringing invite shows the incoming notification, which opens
 * CallActivity full-screen and carries its accept and reject buttons; an unanswered invite leaves
 * a missed-call notification. CallManager drives all of it through the static methods.
 */
package de.obnevio.privatmessenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Vordergrunddienst für laufende Anrufe und die Anruf-Benachrichtigungen.
 */
public final class CallService extends Service {
    /**
     * These channels are set up in createChannels: ongoing is low importance, incoming is high
     * importance with the ringtone, and missed uses default importance.
     */
    private static final String CHANNEL_ONGOING = "ciphernote-calls-ongoing";
    private static final String CHANNEL_INCOMING = "ciphernote-calls-incoming";
    private static final String CHANNEL_MISSED = "ciphernote-calls-missed";
    /** Message notifications use 42001 and 42002. */
    private static final int ID_ONGOING = 43001;
    /**
     * A separate ID lets cancelIncoming remove just the ringing notification while the ongoing one
     * stays.
     */
    private static final int ID_INCOMING = 43002;
    private static final int ID_MISSED = 43003;
    private static final String EXTRA_NAME = "name";

    /**
     * startForegroundService requires the service to call startForeground soon after;
     * onStartCommand does so on every start. A second start with another name replaces the
     * notification under ID_ONGOING.
     */
    static void startOngoing(Context context, String name) {
        ContextCompat.startForegroundService(context,
                new Intent(context, CallService.class).putExtra(EXTRA_NAME, name));
    }

    static void stopOngoing(Context context) {
        // Stopping the foreground service also removes its ongoing notification.
        context.stopService(new Intent(context, CallService.class));
    }

    static void showIncoming(Context context, String name) {
        // On Android O and later, a notification needs its channel to exist first. Recreating an
        // existing channel keeps its earlier sound and importance.
        createChannels(context);
        // Ringing goes on until the call is answered, declined or over (FLAG_INSISTENT).
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_INCOMING)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("Eingehender Anruf")
                .setContentText(name)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setContentIntent(callScreen(context, 1, null))
                .setFullScreenIntent(callScreen(context, 1, null), true)
                .addAction(0, "Annehmen", callScreen(context, 2, CallActivity.ACCEPT))
                .addAction(0, "Ablehnen", callScreen(context, 3, CallActivity.REJECT))
                .build();
        // The builder has no setter for FLAG_INSISTENT, so it is added to the built notification.
        notification.flags |= Notification.FLAG_INSISTENT;
        // Reusing ID_INCOMING replaces any invite notification still showing.
        NotificationManagerCompat.from(context).notify(ID_INCOMING, notification);
    }

    static void cancelIncoming(Context context) {
        NotificationManagerCompat.from(context).cancel(ID_INCOMING);
    }

    static void showMissed(Context context, String name) {
        createChannels(context);
        // Request code 4 keeps this PendingIntent apart from callScreen's codes 0 to 3. CLEAR_TOP
        // with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new one.
        PendingIntent chats = PendingIntent.getActivity(context, 4,
                new Intent(context, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A fixed ID means a later missed call replaces the earlier notification rather than
        // adding another.
        NotificationManagerCompat.from(context).notify(ID_MISSED,
                new NotificationCompat.Builder(context, CHANNEL_MISSED)
                        .setSmallIcon(android.R.drawable.sym_call_missed)
                        .setContentTitle("Verpasster Anruf")
                        .setContentText(name)
                        .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                        .setContentIntent(chats)
                        .setAutoCancel(true)
                        .build());
    }

    /** Opens the call screen; action is CallActivity.ACCEPT, REJECT or null. */
    private static PendingIntent callScreen(Context context, int requestCode, String action) {
        // PendingIntents that differ only in extras count as equal. That is why each caller passes
        // its own request code; with a shared code, FLAG_UPDATE_CURRENT would give every button
        // the last action set.
        Intent intent = new Intent(context, CallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(CallActivity.EXTRA_ACTION, action);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void createChannels(Context context) {
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        manager.createNotificationChannel(ApiModelHelper.createNotificationChannel(
                CHANNEL_ONGOING, "Laufende Anrufe", NotificationManager.IMPORTANCE_LOW));
        NotificationChannel incoming = ApiModelHelper.createNotificationChannel(
                CHANNEL_INCOMING, "Eingehende Anrufe", NotificationManager.IMPORTANCE_HIGH);
        // The sound must be set before createNotificationChannel, since a channel's sound cannot
        // be changed once it is created.
        incoming.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        manager.createNotificationChannel(incoming);
        manager.createNotificationChannel(ApiModelHelper.createNotificationChannel(
                CHANNEL_MISSED, "Verpasste Anrufe", NotificationManager.IMPORTANCE_DEFAULT));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createChannels(this);
        // A null intent or a missing name falls back to the generic "Anruf läuft" text.
        String name = intent == null ? null : intent.getStringExtra(EXTRA_NAME);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ONGOING)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle("CipherNote-Anruf")
                .setContentText(name == null ? "Anruf läuft" : "Anruf mit " + name)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(callScreen(this, 0, null))
                .build();
        // From Tiramisu on, the phone-call foreground service type is passed through
        // ApiModelHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiModelHelper.startForeground(this, ID_ONGOING, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            startForeground(ID_ONGOING, notification);
        }
        // After the process is killed, the system does not recreate the service; only a new
        // startOngoing brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
