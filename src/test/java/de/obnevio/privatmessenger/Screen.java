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

    static TextView find(View root, String text) {
        for (TextView view : texts(root)) {
            if (view.getText().toString().contains(text)) return view;
        }
        return null;
    }

    static void tap(MainActivity activity, String text) {
        TextView view = find(top(activity), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on the screen");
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

    static void tapDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
