/*
 * Keeps the app's message-notification settings and turns push wake-ups into background syncs and
 * notifications. The global sound, vibration, content-detail and foreground-sound options live in
 * one SharedPreferences file, together with the deferred flag, and per-contact sound overrides
 * live in a second file keyed by sender UUID. A push calls notifyAndSync, which sets the deferred
 * flag and enqueues the unique sync work. The worker then calls notifyForSenders, or
 * notifyDeferred when keys are locked, and each of these clears the flag before showing anything.
 * Android fixes a channel's sound and vibration once it is created, so every sound/vibration
 * combination gets its own hashed channel ID. All message notifications share ID 42001, so each
 * one replaces the last.
 */
package de.obnevio.privatmessenger;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Objects;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class CipherNotePush {
    /**
     * Base channel ID, used unchanged only when no global sound is stored and vibration is on;
     * every other combination gets a hashed suffix in messageChannelId.
     */
    static final String CHANNEL_ID = "ciphernote-messages-v3";
    /**
     * Each call to createMessageChannel deletes any channels that still exist under these IDs.
     */
    private static final String[] OLD_CHANNEL_IDS = new String[] {
        "ciphernote-messages",
        "ciphernote-messages-v2",
    };
    private static final String UPDATE_CHANNEL_ID = "ciphernote-updates";
    static final String UPDATE_TOPIC = "ciphernote_android_updates";
    /**
     * Key in NOTIFICATION_PREFS set by notifyAndSync and removed by notifyForSenders or
     * notifyDeferred, so only a push-triggered sync produces a notification.
     */
    private static final String DEFERRED = "deferred_notification";
    /**
     * Stored value meaning "no sound"; soundUri maps it to null. This keeps silence distinct from
     * an absent key, which means the system default.
     */
    private static final String SILENT_SOUND = "silent";
    /**
     * Standard Android pattern of alternating off/on durations in ms: no delay, vibrate 250, pause
     * 200, vibrate 250.
     */
    private static final long[] VIBRATION = new long[] { 0L, 250L, 200L, 250L };
    /**
     * A single thread runs token registrations one at a time, in the order they were submitted.
     */
    private static final ExecutorService REGISTRATION_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * The same file also holds the options read through options() and the deferred flag read
     * through deferredPrefs().
     */
    private static final String NOTIFICATION_PREFS = "ciphernote-notification-settings";
    private static final String SOUND_KEY = "message_sound_uri";
    private static final String CONTACT_SOUNDS = "contact-notification-sounds";
    /**
     * notifyAndSync, syncAfterUnlock and scheduleOutboxRetry share this unique work name, so their
     * requests coalesce according to the policy each one passes.
     */
    private static final String SYNC_WORK = "ciphernote-message-sync";

    private CipherNotePush() {}

    /**
     * Returns null when nothing was chosen (system default), SILENT_SOUND for off, or otherwise a
     * URI string.
     */
    static String notificationSoundSetting(Context context) {
        return context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
            .getString(SOUND_KEY, null);
    }

    /**
     * A null sound is stored as SILENT_SOUND rather than removed. The channel is then recreated
     * because the sound setting is part of the channel ID.
     */
    static void setNotificationSound(Context context, Uri sound) {
        String value = sound == null ? SILENT_SOUND : sound.toString();
        context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(SOUND_KEY, value)
            .apply();
        createMessageChannel(context.getApplicationContext());
    }

    static String messageSoundLabel(Context context) {
        String setting = notificationSoundSetting(context);
        if (SILENT_SOUND.equals(setting)) {
            return "Aus";
        }
        // An unset setting resolves to the system default notification URI before its title is
        // looked up; if no default exists, the generic label is returned.
        Uri uri = setting == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(setting);
        if (uri == null) {
            return "Standardton";
        }
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone != null) {
                return ringtone.getTitle(context);
            }
        } catch (RuntimeException ignored) {
            // A removed ringtone or denied provider falls back to the default label.
        }
        return "Standardton";
    }

    private static Uri messageSound(Context context) {
        return soundUri(notificationSoundSetting(context));
    }

    /**
     * Maps a stored setting to a URI: SILENT_SOUND gives null, null gives the system default
     * notification sound, and anything else is parsed as a URI.
     */
    private static Uri soundUri(String setting) {
        if (SILENT_SOUND.equals(setting)) {
            return null;
        }
        return setting == null
            ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            : Uri.parse(setting);
    }

    static String contactSoundSetting(Context context, String senderUuid) {
        // A null sender has no override, so effectiveSoundSetting falls back to the global
        // setting.
        if (senderUuid == null) {
            return null;
        }
        return context.getSharedPreferences(CONTACT_SOUNDS, Context.MODE_PRIVATE)
            .getString(senderUuid, null);
    }

    static void setContactSound(Context context, String senderUuid, Uri sound, boolean useDefault) {
        android.content.SharedPreferences prefs =
            context.getSharedPreferences(CONTACT_SOUNDS, Context.MODE_PRIVATE);
        // useDefault deletes the override so the chat follows the global sound; otherwise a null
        // sound is stored as SILENT_SOUND, muting only this contact's sound.
        if (useDefault) {
            prefs.edit().remove(senderUuid).apply();
            return;
        }
        prefs.edit()
            .putString(senderUuid, sound == null ? SILENT_SOUND : sound.toString())
            .apply();
    }

    /// Removes a contact's sound override.
    static void removeContactSound(Context context, String senderUuid) {
        context.getSharedPreferences(CONTACT_SOUNDS, Context.MODE_PRIVATE)
            .edit()
            .remove(senderUuid)
            .apply();
    }

    /// Whether any per-chat sound override is stored.
    static boolean hasContactSounds(Context context) {
        return !context.getSharedPreferences(CONTACT_SOUNDS, Context.MODE_PRIVATE)
            .getAll()
            .isEmpty();
    }

    /**
     * Three states: no override (follows all chats), silent, or a custom sound whose title is
     * shown; "Eigener Ton" is the fallback when the title cannot be resolved.
     */
    static String contactSoundLabel(Context context, String senderUuid) {
        String setting = contactSoundSetting(context, senderUuid);
        if (setting == null) {
            return "Wie alle Chats";
        }
        if (SILENT_SOUND.equals(setting)) {
            return "Lautlos";
        }
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(setting));
            if (ringtone != null) {
                return ringtone.getTitle(context);
            }
        } catch (RuntimeException ignored) {
        }
        return "Eigener Ton";
    }

    /**
     * A contact override always wins. A contact stored as silent stays silent even when the global
     * sound is set, and a contact without an override uses the global value, which may itself be
     * null (default).
     */
    private static String effectiveSoundSetting(Context context, String senderUuid) {
        String contactSetting = contactSoundSetting(context, senderUuid);
        return contactSetting != null ? contactSetting : notificationSoundSetting(context);
    }

    private static android.content.SharedPreferences options(Context context) {
        return context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
    }

    static boolean notificationsEnabled(Context context) {
        // Notifications are on unless explicitly disabled; showNotification checks this flag
        // first.
        return options(context).getBoolean("enabled", true);
    }

    static void setNotificationsEnabled(Context context, boolean enabled) {
        options(context).edit().putBoolean("enabled", enabled).apply();
    }

    static boolean vibrationEnabled(Context context) {
        return options(context).getBoolean("vibrate", true);
    }

    /**
     * The vibration flag is part of the channel ID, so the channel is recreated after the change.
     */
    static void setVibrationEnabled(Context context, boolean enabled) {
        options(context).edit().putBoolean("vibrate", enabled).apply();
        createMessageChannel(context.getApplicationContext());
    }

    /// 0 = nur eine allgemeine Meldung, 1 = Absender, 2 = Absender + Text.
    static int contentMode(Context context) {
        // Clamps the stored value to 0..2, so a stored 5 reads as 2 and -1 reads as 0.
        // setContentMode stores the value unclamped.
        return Math.max(0, Math.min(2, options(context).getInt("content", 0)));
    }

    static void setContentMode(Context context, int mode) {
        options(context).edit().putInt("content", mode).apply();
    }

    static boolean foregroundSoundEnabled(Context context) {
        // Off by default, so the open app plays no sound unless this is enabled.
        return options(context).getBoolean("foreground_sound", false);
    }

    static void setForegroundSoundEnabled(Context context, boolean enabled) {
        options(context).edit().putBoolean("foreground_sound", enabled).apply();
    }

    static void playMessageSound(Context context) {
        // A null sender has no contact override, so this plays the global sound.
        playMessageSound(context, null);
    }

    /**
     * The open app's sound for what it received: with the setting on, the first sender whose chat
     * is not muted plays its sound.
     */
    static void playForSenders(Context context, Set<String> senders) {
        if (!foregroundSoundEnabled(context)) return;
        // Which sender decides depends on the set's iteration order.
        for (String sender : senders) {
            if (!MainActivity.isChatMuted(context, sender)) {
                playMessageSound(context, sender);
                return;
            }
        }
    }

    static void playMessageSound(Context context, String senderUuid) {
        // A silent effective setting returns here without touching the ringtone API.
        Uri sound = soundUri(effectiveSoundSetting(context, senderUuid));
        if (sound == null) {
            return;
        }
        try {
            Ringtone ringtone =
                RingtoneManager.getRingtone(context.getApplicationContext(), sound);
            if (ringtone != null) {
                // The ringtone is played with notification usage attributes, matching the
                // attributes the message channel uses.
                ringtone.setAudioAttributes(
                    new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                ringtone.play();
            }
        } catch (RuntimeException ignored) {
            // A removed audio file or blocked media provider must not affect messaging.
        }
    }

    private static String messageChannelId(Context context) {
        return messageChannelId(context, notificationSoundSetting(context));
    }

    /**
     * Derives a channel ID from the sound setting and the vibration flag. With vibration on and no
     * setting, the result is CHANNEL_ID. With vibration off and no setting, the string
     * "default|ohne-vibration" is hashed. Otherwise the setting, with the vibration suffix when
     * vibration is off, is SHA-256 hashed and the first 12 bytes are appended as 24 hex characters
     * after a dash. The same inputs always give the same ID.
     */
    private static String messageChannelId(Context context, String soundSetting) {
        if (!vibrationEnabled(context)) {
            soundSetting = (soundSetting == null ? "default" : soundSetting) + "|ohne-vibration";
        }
        if (soundSetting == null) {
            return CHANNEL_ID;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(soundSetting.getBytes(StandardCharsets.UTF_8));
            StringBuilder suffix = new StringBuilder(24);
            for (int i = 0; i < 12; i++) {
                // For a Byte, %x formats negative values as unsigned, so each byte yields exactly
                // two hex digits.
                suffix.append(String.format(Locale.ROOT, "%02x", digest[i]));
            }
            return CHANNEL_ID + "-" + suffix;
        } catch (NoSuchAlgorithmException error) {
            // SHA-256 is part of the standard Java providers, so this path is not expected at
            // runtime.
            throw new IllegalStateException("SHA-256 ist auf Android nicht verfügbar", error);
        }
    }

    private static void createMessageChannel(Context context) {
        createMessageChannel(context, notificationSoundSetting(context),
            "CipherNote-Nachrichten");
    }

    private static void createMessageChannel(
            Context context, String soundSetting, String channelName) {
        // Channels exist only from API 26 onward; older versions get their sound and vibration on
        // the notification itself in showNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(
            Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
            messageChannelId(context, soundSetting), channelName,
            NotificationManager.IMPORTANCE_HIGH);
        // A null URI here creates a silent channel.
        Uri sound = soundUri(soundSetting);
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        channel.setSound(sound, attributes);
        if (vibrationEnabled(context)) {
            channel.enableVibration(true);
            channel.setVibrationPattern(VIBRATION);
        } else {
            channel.enableVibration(false);
        }
        // Re-creating an existing channel ID does not change its sound or vibration, which is why
        // a settings change produces a new ID instead.
        manager.createNotificationChannel(channel);
        // Remove the channels of the older fixed channel IDs.
        for (String oldId : OLD_CHANNEL_IDS) {
            if (manager.getNotificationChannel(oldId) != null) {
                manager.deleteNotificationChannel(oldId);
            }
        }
    }

    /**
     * Ensures the channel exists, subscribes to the update topic, then asynchronously fetches the
     * FCM token and passes it to register.
     */
    static void refreshRegistration(Context context) {
        Context app = context.getApplicationContext();
        createMessageChannel(app);
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(UPDATE_TOPIC);
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> register(app, token));
        } catch (IllegalStateException ignored) {
            // Firebase is unavailable; push registration is skipped.
        }
    }

    /**
     * Tokens shorter than 20 or longer than 4096 characters are ignored. Registration happens only
     * for a profile with published prekeys, a non-empty account ID and no pending reactivation.
     * Failures are swallowed, with no retry.
     */
    static void register(Context context, String token) {
        Context app = context.getApplicationContext();
        if (token == null || token.length() < 20 || token.length() > 4096) {
            return;
        }
        // The authenticated network registration runs off the calling thread.
        REGISTRATION_EXECUTOR.execute(() -> {
            try (AccountSetupService setup = new AccountSetupService(app)) {
                AccountSetupService.Profile profile = setup.currentProfile();
                if (profile == null || !profile.prekeysPublished
                        || profile.accountId.isEmpty() || setup.needsReactivation()) {
                    return;
                }
                new RelayApiClient(app).registerPushToken(profile.accessToken(), token);
            } catch (Exception ignored) {
            }
        });
    }

    static void notifyAndSync(Context context) {
        Context app = context.getApplicationContext();
        // An expired device or one needing reactivation neither syncs nor notifies.
        if (isExpiredWhenReadable(app) || needsReactivationWhenReadable(app)) {
            return;
        }
        // While the app is visible, no flag is set and no sync is enqueued here.
        if (MainActivity.isAppVisible()) {
            return;
        }
        // The flag is written before the work is enqueued so the worker sees it.
        deferredPrefs(app).edit().putBoolean(DEFERRED, true).apply();
        // APPEND_OR_REPLACE chains this request after a pending or running sync, so a push
        // arriving mid-sync gets another pass; it replaces existing work that failed or was
        // cancelled.
        enqueueSync(app, ExistingWorkPolicy.APPEND_OR_REPLACE);
    }

    private static android.content.SharedPreferences deferredPrefs(Context context) {
        return context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
    }

    static void notifyForSenders(Context context,
                                 SignalChatService chat,
                                 Set<String> senders) {
        if (!deferredPrefs(context).getBoolean(DEFERRED, false)) {
            return;
        }
        // The flag is cleared before any other check, so an empty sender set also consumes it.
        deferredPrefs(context).edit().remove(DEFERRED).apply();
        if (senders.isEmpty()) {
            return;
        }
        // The first sender whose chat is not muted decides the notification.
        for (String sender : senders) {
            if (!MainActivity.isChatMuted(context, sender)) {
                // Checked again because the app may have come to the foreground while the sync
                // ran.
                if (MainActivity.isAppVisible()) {
                    return;
                }
                String[] summary;
                // Mode 0 never reads message content. For modes 1 and 2, the summary's index 0 is
                // used as the title and index 1 as the text.
                if (contentMode(context) == 0) {
                    summary = null;
                } else {
                    try {
                        summary = chat.describeLatestIncoming(sender);
                    } catch (RuntimeException unreadable) {
                        summary = null;
                    }
                }
                String soundSetting = effectiveSoundSetting(context, sender);
                // A missing summary gives a generic notification with a null peer, so it has no
                // reply action.
                if (summary == null) {
                    showNotification(context, "CipherNote", "Neue Nachricht", soundSetting, null);
                } else {
                    String text = contentMode(context) == 2
                        ? summary[1]
                        : "Neue Nachricht";
                    showNotification(context, summary[0], text, soundSetting, sender);
                }
                return;
            }
        }
    }

    /**
     * Used when keys are locked: the notification carries no sender or text and uses the global
     * sound.
     */
    static void notifyDeferred(Context context) {
        if (deferredPrefs(context).getBoolean(DEFERRED, false)) {
            deferredPrefs(context).edit().remove(DEFERRED).apply();
            if (!MainActivity.isAppVisible()) {
                showGenericNotification(context);
            }
        }
    }

    /**
     * Only expiry is checked here. KEEP leaves an already queued or running sync untouched.
     */
    static void syncAfterUnlock(Context context) {
        Context app = context.getApplicationContext();
        if (isExpiredWhenReadable(app)) {
            return;
        }
        enqueueSync(app, ExistingWorkPolicy.KEEP);
    }

    private static boolean needsReactivationWhenReadable(Context context) {
        try (AccountSetupService setup = new AccountSetupService(context)) {
            return setup.needsReactivation();
        } catch (RuntimeException locked) {
            return false;
        }
    }

    private static boolean isExpiredWhenReadable(Context context) {
        try {
            return new DeviceCheckinService(context).isExpired();
        } catch (RuntimeException locked) {
            // An unreadable store counts as not expired.
            return false;
        }
    }

    /**
     * No constraints are set, so the work is eligible to run without waiting for a network.
     */
    private static void enqueueSync(Context context, ExistingWorkPolicy policy) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CipherNoteSyncWorker.class).build();
        WorkManager.getInstance(context).enqueueUniqueWork(SYNC_WORK, policy, request);
    }

    /**
     * The network constraint and the exponential backoff starting at 5 seconds apply only if no
     * sync work is already queued, because KEEP drops this request otherwise.
     */
    static void scheduleOutboxRetry(Context context) {
        Context app = context.getApplicationContext();
        if (new DeviceCheckinService(app).isExpired()) {
            return;
        }
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CipherNoteSyncWorker.class)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.SECONDS)
            .build();
        WorkManager.getInstance(app).enqueueUniqueWork(
            SYNC_WORK, ExistingWorkPolicy.KEEP, request);
    }

    /// Removes a previously shown message notification.
    static void clearMessageNotification(Context context) {
        // Cancels the single ID shared by every message and reply-result notification.
        NotificationManagerCompat.from(context.getApplicationContext()).cancel(42001);
    }

    static void notifyUpdateAvailable(Context context) {
        Context app = context.getApplicationContext();
        if (MainActivity.isAppVisible()) {
            // While visible, the app is told in-process through a package-limited broadcast
            // instead of a notification.
            app.sendBroadcast(new Intent(
                "de.obnevio.privatmessenger.UPDATE_AVAILABLE").setPackage(app.getPackageName()));
            return;
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                UPDATE_CHANNEL_ID, "CipherNote-Updates", NotificationManager.IMPORTANCE_HIGH));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Request code 1 keeps this PendingIntent separate from the message one (0), so
        // FLAG_UPDATE_CURRENT on one does not overwrite the other.
        PendingIntent intent = PendingIntent.getActivity(app, 1,
            new Intent(app, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, UPDATE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("CipherNote-Update verfügbar")
            .setContentText("Öffne CipherNote, um die neue Version zu installieren.")
            .setContentIntent(intent).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH);
        // ID 42002 keeps update notices separate from the message notification slot.
        NotificationManagerCompat.from(app).notify(42002, builder.build());
    }

    /**
     * Replaces the message notification after a reply typed in it, which also closes its reply
     * field. It stays silent.
     */
    static void showReplyResult(Context context, boolean sent) {
        // Uses the global channel. setSilent keeps the replacement from alerting again.
        createMessageChannel(context);
        NotificationManagerCompat.from(context).notify(42001,
            new NotificationCompat.Builder(context, messageChannelId(context))
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("CipherNote")
                .setContentText(sent ? "Antwort gesendet" : "Antwort konnte nicht gesendet werden")
                .setSilent(true)
                .setAutoCancel(true)
                .build());
    }

    private static void showGenericNotification(Context context) {
        showNotification(context, "CipherNote", "Neue Nachricht");
    }

    private static void showNotification(Context context, String title, String text) {
        // Uses the global sound and a null peer, so there is no reply action.
        showNotification(context, title, text, notificationSoundSetting(context), null);
    }

    /**
     * A named sender (peer) gets a reply action for NotificationReplyReceiver, unless an app lock
     * is configured: the receiver then refuses the reply.
     */
    private static void showNotification(
            Context context, String title, String text, String soundSetting, String peer) {
        // The master switch is checked before any channel work.
        if (!notificationsEnabled(context)) {
            return;
        }
        NotificationManager channelManager = (NotificationManager) context.getSystemService(
            Context.NOTIFICATION_SERVICE);
        if (channelManager == null) {
            return;
        }
        // A sound differing from the global setting gets its own named channel.
        createMessageChannel(context, soundSetting,
            Objects.equals(soundSetting, notificationSoundSetting(context))
                ? "CipherNote-Nachrichten"
                : "CipherNote-Nachrichten (eigener Ton)");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        PendingIntent intent = PendingIntent.getActivity(
            context, 0,
            new Intent(context, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = messageChannelId(context, soundSetting);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("CipherNote")
                .setContentText("Neue Nachricht")
                .build())
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH);
        // Request code 2 with FLAG_UPDATE_CURRENT means each new notification replaces the "peer"
        // extra, so the reply goes to the latest named sender.
        if (peer != null && !MainActivity.isAppLockConfigured(context)) {
            // RemoteInput writes the typed text into this intent, so it must stay mutable.
            PendingIntent reply = PendingIntent.getBroadcast(context, 2,
                new Intent("de.obnevio.privatmessenger.NOTIFICATION_REPLY")
                    .setPackage(context.getPackageName()).putExtra("peer", peer),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            builder.addAction(new NotificationCompat.Action.Builder(0, "Antworten", reply)
                .addRemoteInput(new RemoteInput.Builder("reply_text").setLabel("Antwort").build())
                .build());
        }
        // Before API 26 the channel does not exist, so sound and vibration are set on the
        // notification directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(soundUri(soundSetting));
            if (vibrationEnabled(context)) {
                builder.setVibrate(VIBRATION);
            }
        }
        NotificationManagerCompat.from(context).notify(42001, builder.build());
    }
}
