package de.obnevio.privatmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What a user sees and touches, for the tests: texts on the screen, taps, typing and waiting. */
final class Screen {
    private Screen() {
    }

    /** Lets background work and the main thread run until the condition holds. */
    static void waitUntil(MainActivity activity, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000L;
        while (true) {
            activity.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached in time");
            Thread.sleep(50);
        }
    }

    /** The root of what shows on top: the newest open dialog, else the Activity's window. */
    static View top(MainActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }

    static boolean shows(MainActivity activity, String text) {
        return find(top(activity), text) != null;
    }

    /** The view showing exactly this text, else the first one containing it. */
    static TextView find(View root, String text) {
        TextView containing = null;
        for (TextView view : texts(root)) {
            String shown = view.getText().toString();
            if (shown.equals(text)) return view;
            if (containing == null && shown.contains(text)) containing = view;
        }
        return containing;
    }

    /** Taps the view whose content description is given, such as an icon button. */
    static void tapDescribed(MainActivity activity, String description) {
        View view = described(top(activity), description);
        if (view == null) throw new AssertionError("nothing described as \"" + description + "\"");
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View described(View view, String description) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = described(group.getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void longPress(MainActivity activity, String text) {
        View view = find(top(activity), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on the screen");
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the text, or the nearest clickable view around it, such as a list row. */
    static void tap(MainActivity activity, String text) {
        View view = find(top(activity), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on the screen");
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the n-th text field of what shows on top. */
    static void type(MainActivity activity, int field, String value) {
        int index = 0;
        for (TextView view : texts(top(activity))) {
            if (view instanceof EditText && index++ == field) {
                view.setText(value);
                return;
            }
        }
        throw new AssertionError("no text field " + field);
    }

    /** Chooses an entry of the open dialog's list by its text. */
    static void choose(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().contains(label)) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry \"" + label + "\"");
    }

    static void tapDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
