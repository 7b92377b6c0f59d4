/*
 * A Consumer of Boolean values that forwards each value to a MainActivity static method. It passes
 * along five values captured at construction: the activity, a Uri, a File, a string, a flag and a
 * chat message.
 */
package de.obnevio.privatmessenger;

import android.net.Uri;

import java.io.File;
import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda179 implements Consumer {
    public final MainActivity f$0;
    public final Uri f$1;
    public final File f$2;
    public final String f$3;
    public final boolean f$4;
    public final SignalChatService.ChatMessage f$5;

    /**
     * Captures all six values once, so every later accept call reuses the same Uri, File, string,
     * flag and message.
     */
    public MainActivity$$ExternalSyntheticLambda179(MainActivity mainActivity, Uri uri, File file, String str, boolean z,
            SignalChatService.ChatMessage chatMessage) {
        this.f$0 = mainActivity;
        this.f$1 = uri;
        this.f$2 = file;
        this.f$3 = str;
        this.f$4 = z;
        this.f$5 = chatMessage;
    }

    @Override
    public final void accept(Object obj) {
        // The argument is cast to Boolean and passed last, after the captured values in their
        // constructor order.
        MainActivity.$r8$lambda$TxSTj6UCcS6BnBouKhd8YW9cF_Q(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, (Boolean) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
