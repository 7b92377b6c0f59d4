/*
 * Previews an image before sending, offers a toggle for the view-once option, and reports the
 * user's choice through two callbacks. Sending passes the current toggle state to sendAccepted.
 * The negative button and any cancel, such as a back press, run cancelled instead.
 */
package de.obnevio.privatmessenger;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.function.Consumer;

/** Shows a local image preview before sending; cancelling returns to the chat. */
final class ImageSendDialog {

    /** User-facing wording for the view-once option. */
    static String viewOnceLabel(boolean enabled) {
        return enabled ? "Einmal ansehen ✓" : "Einmal ansehen";
    }

    private ImageSendDialog() {}

    /** Failure message for an image that could not be opened. */
    static String openFailure(String reason) {
        // A null reason is replaced by a generic wording.
        return "Bild kann nicht geöffnet werden: "
                + (reason == null ? "unbekannter Fehler" : reason);
    }

    static void show(
            MainActivity activity,
            Bitmap preview,
            Consumer<Boolean> sendAccepted,
            Runnable cancelled
    ) {
        ImageView imagePreview = new ImageView(activity);
        // A null preview leaves the image view empty; the dialog still opens.
        if (preview != null) imagePreview.setImageBitmap(preview);
        imagePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imagePreview.setAdjustViewBounds(true);
        imagePreview.setMaxHeight(activity.dp(360));
        imagePreview.setBackground(
                activity.rounded(MainActivity.SURFACE, activity.dp(14))
        );
        imagePreview.setContentDescription("Bildvorschau vor dem Senden");
        imagePreview.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.dp(280)
        ));

        // A one-element array, because lambdas can only capture effectively final locals; the flag
        // starts off for every dialog.
        boolean[] viewOnce = { false };
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Bild senden?")
                .setMessage("Prüfe das Bild. Mit „Zurück“ kommst du ohne Senden zum Chat.")
                .setView(imagePreview)
                .setPositiveButton("Senden", (ignored, which) ->
                        sendAccepted.accept(viewOnce[0]))
                .setNegativeButton("Zurück zum Chat", (ignored, which) ->
                        cancelled.run())
                .setNeutralButton(viewOnceLabel(false), null)
                .create();
        // The neutral handler is attached after showing, so a press toggles the flag and relabels
        // the button without closing the dialog.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(view -> {
                    viewOnce[0] = !viewOnce[0];
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                            .setText(viewOnceLabel(viewOnce[0]));
                }));
        // The negative button dismisses rather than cancels, so this listener fires only for back
        // presses and other cancels, and cancelled runs once per exit.
        dialog.setOnCancelListener(ignored -> cancelled.run());
        dialog.show();
    }
}
