/*
 * Wraps constructors and methods from newer Android releases in small static methods marked with
 * @TargetApi, so each caller only has to guard the call with its own SDK version check.
 */
package de.obnevio.privatmessenger;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.media.AudioFocusRequest;
import android.os.Build;
import android.window.OnBackInvokedDispatcher;

/**
 * Kapselt versionsabhängige API-Aufrufe. Die Aufrufer prüfen die SDK-Version.
 */
final class ApiModelHelper {
    @TargetApi(Build.VERSION_CODES.O)
    static void prepareOne() { }

    @TargetApi(Build.VERSION_CODES.O)
    static void prepareTwo() { }

    @TargetApi(Build.VERSION_CODES.O)
    static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int gain) {
        return new AudioFocusRequest.Builder(gain);
    }

    @TargetApi(Build.VERSION_CODES.O)
    static NotificationChannel createNotificationChannel(String id, CharSequence label, int importance) {
        return new NotificationChannel(id, label, importance);
    }

    @TargetApi(Build.VERSION_CODES.O)
    static ShortcutInfo.Builder newShortcutInfoBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    static OnBackInvokedDispatcher getOnBackInvokedDispatcher(CallActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    static void startForeground(CallService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    static void prepare() { }
}
