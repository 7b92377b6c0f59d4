/*
 * Opens a full-screen black dialog for one image and loads the image bytes on the supplied
 * executor. It decodes them there and posts the result back through the handler, which either
 * shows the image or shows an error text. The dialog is built and shown before loading starts, so
 * the loading text is visible while the work runs. A decoded bitmap is recycled when the dialog is
 * dismissed, or at once if the dialog was already closed when loading finished. View-once images
 * get a secure window, and the caller's callback runs after that dialog closes.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Executor;

/** Zeigt Bilder in einer Vollbildansicht an. */
final class ImageViewer {
    private final Activity activity;
    /**
     * Runs the fetch and decode work; results reach the views only through mainHandler, which must
     * post to the thread that owns the dialog's views.
     */
    private final Executor executor;
    private final Handler mainHandler;

    ImageViewer(Activity activity, Executor executor, Handler mainHandler) {
        this.activity = activity;
        this.executor = executor;
        this.mainHandler = mainHandler;
    }

    /**
     * Returns right after showing the dialog, and the image arrives later; nothing happens when
     * imageId is null or the activity is finishing. A non-null viewOnceId selects
     * consumeViewOnceImage instead of image. afterViewOnceClosed runs only for view-once images
     * that loaded successfully.
     */
    void show(
            SignalChatService service,
            String imageId,
            String viewOnceId,
            SignalChatService.ChatMessage message,
            Runnable afterViewOnceClosed
    ) {
        if (imageId == null || activity.isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);

        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setContentDescription("Vergrößertes Bild");
        root.addView(imageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        TextView status = whiteText("Bild wird geladen …", 15);
        status.setGravity(Gravity.CENTER);
        // The centered status text covers the whole root on top of the image view.
        root.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView close = whiteText("×", 34);
        close.setGravity(Gravity.CENTER);
        GradientDrawable closeBackground = new GradientDrawable();
        closeBackground.setColor(Color.argb(150, 35, 35, 35));
        closeBackground.setCornerRadius(dp(24));
        close.setBackground(closeBackground);
        close.setContentDescription("Bildansicht schließen");
        close.setClickable(true);
        close.setFocusable(true);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                dp(48),
                dp(48),
                Gravity.TOP | Gravity.END
        );
        closeParams.setMargins(0, dp(12), dp(12), 0);
        root.addView(close, closeParams);

        dialog.setContentView(root);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Dismissing here also fires the dismiss listener, but that listener exists only after a
        // successful load.
        close.setOnClickListener(view -> dialog.dismiss());
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.black);
            // The window is configured after show(), and setLayout(-1, -1) stretches it to full
            // width and height.
            window.setLayout(-1, -1);
            // FLAG_SECURE is copied over from the activity window, so a protected screen stays
            // protected inside the dialog; view-once images always get the flag.
            boolean activityProtected = (activity.getWindow().getAttributes().flags
                    & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0;
            if (viewOnceId != null || activityProtected) {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            }
        }

        executor.execute(() -> {
            byte[] bytes = null;
            Bitmap bitmap = null;
            try {
                if (service != null) {
                    bytes = viewOnceId == null
                            ? service.image(imageId)
                            : service.consumeViewOnceImage(viewOnceId, imageId);
                    // The restoreAttachment fallback applies only to regular images that have a
                    // message; a view-once image never gets a second source.
                    if (bytes == null && viewOnceId == null && message != null) {
                        bytes = service.restoreAttachment(message);
                    }
                    if (bytes != null) {
                        // Decoding is bounded by the display's pixel width and height.
                        bitmap = AttachmentMedia.decodeForViewer(
                                bytes,
                                activity.getResources().getDisplayMetrics().widthPixels,
                                activity.getResources().getDisplayMetrics().heightPixels
                        );
                    }
                }
            } catch (Exception ignored) {
                // Fehlertext unten.
            } finally {
                // Overwrites the fetched array with zeros whether decoding succeeded, failed or
                // threw, so only the decoded bitmap outlives this block.
                if (bytes != null) {
                    Arrays.fill(bytes, (byte) 0);
                }
            }

            final Bitmap loaded = bitmap;
            mainHandler.post(() -> {
                // If the dialog was closed or the activity is ending before loading finished, no
                // dismiss listener owns the bitmap, so it is recycled here.
                if (!dialog.isShowing() || activity.isFinishing()) {
                    if (loaded != null && !loaded.isRecycled()) {
                        loaded.recycle();
                    }
                    return;
                }
                if (loaded == null) {
                    // A null result covers every failure: no service, no bytes, a decode failure
                    // or a caught exception.
                    status.setText(viewOnceId == null
                            ? "Bild konnte nicht geladen werden"
                            : "Einmalbild konnte nicht geöffnet werden. Prüfe die Verbindung und versuche es erneut.");
                    return;
                }
                imageView.setImageBitmap(loaded);
                status.setVisibility(View.GONE);
                // Installed only after a successful load, so this listener owns the bitmap: it
                // detaches the bitmap from the view before recycling it.
                dialog.setOnDismissListener(closed -> {
                    imageView.setImageDrawable(null);
                    if (!loaded.isRecycled()) {
                        loaded.recycle();
                    }
                    // Bei Einmalbildern nach dem Schließen den Abschluss-Callback ausführen.
                    if (viewOnceId != null && afterViewOnceClosed != null) {
                        afterViewOnceClosed.run();
                    }
                });
            });
        });
    }

    private TextView whiteText(String value, int sizeSp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE);
        return view;
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and rounding; for example, 48 at
     * density 2.75 gives 132.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
