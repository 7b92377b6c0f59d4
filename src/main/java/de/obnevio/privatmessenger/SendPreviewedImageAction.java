/*
 * A Consumer of Boolean values that forwards each value to a MainActivity static method. It passes
 * along six values captured at construction: the activity, a Uri, a File, a string, a flag and a
 * chat message.
 */
package de.obnevio.privatmessenger;

import android.net.Uri;

import java.io.File;
import java.util.function.Consumer;

public final class SendPreviewedImageAction implements Consumer {
    public final MainActivity activity;
    public final Uri uri;
    public final File file;
    public final String mimeType;
    public final boolean camera;
    public final SignalChatService.ChatMessage reply;

    /**
     * Captures all six values once, so every later accept call reuses the same Uri, File, string,
     * flag and message.
     */
    public SendPreviewedImageAction(MainActivity activity, Uri uri, File file, String mimeType, boolean camera,
            SignalChatService.ChatMessage reply) {
        this.activity = activity;
        this.uri = uri;
        this.file = file;
        this.mimeType = mimeType;
        this.camera = camera;
        this.reply = reply;
    }

    @Override
    public final void accept(Object viewOnce) {
        // The argument is cast to Boolean and passed last, after the captured values in their
        // constructor order.
        MainActivity.sendPreviewedImage(this.activity, this.uri, this.file, this.mimeType, this.camera, this.reply, (Boolean) viewOnce);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
