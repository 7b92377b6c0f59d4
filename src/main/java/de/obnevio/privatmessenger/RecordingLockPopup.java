/*
 * Shows a small floating hint above a record button: an open lock icon with an upward chevron
 * beneath it. `show` places the popup and returns a handle, or null if it could not be shown. The
 * caller then passes the finger's travel to `update`, which lifts both icons and fades the
 * chevron, and finally calls `dismiss`.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

final class RecordingLockPopup {
    private final Activity activity;
    private final PopupWindow popup;
    private final ImageView lock;
    private final ImageView chevron;

    private RecordingLockPopup(Activity activity, PopupWindow popup, ImageView lock,
            ImageView chevron) {
        this.activity = activity;
        this.popup = popup;
        this.lock = lock;
        this.chevron = chevron;
    }

    /**
     * Clamps `distance / required` to the range 0 to 1, and returns 1 when `required` is zero or
     * less; for example, 40 of 80 gives 0.5, -10 gives 0 and 200 gives 1.
     */
    static float progress(float distance, float required) {
        return required <= 0f ? 1f : Math.max(0f, Math.min(1f, distance / required));
    }

    static RecordingLockPopup show(Activity activity, View anchor) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(0, dp(activity, 12), 0, dp(activity, 8));

        ImageView lock = new ImageView(activity);
        // `mutate` gives this drawable its own state, so the tint does not reach other users of
        // the same resource.
        Drawable lockIcon = activity.getDrawable(R.drawable.ic_lock_open).mutate();
        lockIcon.setTint(MainActivity.INK);
        lock.setImageDrawable(lockIcon);
        content.addView(lock, new LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 24)));

        ImageView chevron = new ImageView(activity);
        Drawable chevronIcon = activity.getDrawable(R.drawable.ic_chevron_up).mutate();
        chevronIcon.setTint(MainActivity.MUTED);
        chevron.setImageDrawable(chevronIcon);
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                dp(activity, 22), dp(activity, 22));
        chevronParams.topMargin = dp(activity, 22);
        content.addView(chevron, chevronParams);

        int width = dp(activity, 42);
        int height = dp(activity, 108);
        // Created as not focusable and, on the next line, not touchable, so input keeps going to
        // the views underneath while the popup is visible.
        PopupWindow popup = new PopupWindow(content, width, height, false);
        popup.setTouchable(false);
        GradientDrawable background = new GradientDrawable();
        background.setColor(MainActivity.SURFACE);
        background.setCornerRadius(dp(activity, 21));
        popup.setBackgroundDrawable(background);
        popup.setElevation(dp(activity, 5));

        // The popup is centred over the anchor and its bottom edge sits 12dp above the anchor's
        // top; for example, an anchor at x=300 that is 120px wide, with a popup 84px wide at
        // density 2, gives x = 300 + 18 = 318.
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        try {
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY,
                    location[0] + (anchor.getWidth() - width) / 2,
                    location[1] - height - dp(activity, 12));
        } catch (RuntimeException ignored) {
            return null;
        }
        return new RecordingLockPopup(activity, popup, lock, chevron);
    }

    /**
     * Full progress is reached after 80dp of travel; at 40dp the lock rises 5dp, the chevron rises
     * 15dp and its alpha drops to 0.5.
     */
    void update(float distance) {
        float progress = progress(distance, dp(activity, 80));
        lock.setTranslationY(-progress * dp(activity, 10));
        chevron.setAlpha(1f - progress);
        chevron.setTranslationY(-progress * dp(activity, 30));
    }

    /**
     * Errors from dismissing, for example when the window is already gone, are swallowed, so a
     * second call does not throw.
     */
    void dismiss() {
        try {
            popup.dismiss();
        } catch (RuntimeException ignored) {
        }
    }

    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
