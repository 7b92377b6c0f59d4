/*
 * Offers emoji reactions in two dialogs: a row of quick chips with a "+" chip that leads to free
 * text entry, and a text field for a custom emoji. The caller's existing reactions mark the user's
 * own choice, and the picked value, or "" to remove it, goes back through `onPick`. `show` only
 * calls `onCustom`, so opening the custom dialog with `showCustom` is left to the caller.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.function.Consumer;

final class ReactionPicker {
    /**
     * Each entry becomes one 43dp chip, in this order, in the picker row.
     */
    static final String[] QUICK = {"👍", "❤️", "😂", "😮", "😢", "🔥"};
    private final Activity activity;
    ReactionPicker(Activity activity) { this.activity = activity; }
    /**
     * The user's own reaction is read from the `_self` key; a null map or a missing key gives "",
     * which callers treat as no reaction.
     */
    static String ownReaction(Map<String, String> reactions) {
        String own = reactions == null ? null : reactions.get("_self"); return own == null ? "" : own;
    }
    void show(Map<String, String> reactions, Consumer<String> onPick, Runnable onCustom) {
        String own = ownReaction(reactions);
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER);
        row.setPadding(dp(8), dp(6), dp(8), dp(6));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Reaktion auswählen").setView(row)
                .setNegativeButton("Schließen", null).create();
        for (String emoji : QUICK) {
            TextView option = chip(emoji, MainActivity.INK, false,
                    emoji.equals(own) ? MainActivity.SECONDARY_SURFACE : MainActivity.BACKGROUND);
            option.setContentDescription("Reaktion " + emoji);
            row.addView(option, chipParams());
            // The dialog is dismissed before `onPick` runs, so the callback can open new UI
            // without the picker still showing.
            option.setOnClickListener(v -> { dialog.dismiss(); onPick.accept(emoji); });
        }
        TextView custom = chip("＋", MainActivity.ACCENT, true, MainActivity.SECONDARY_SURFACE);
        custom.setContentDescription("Weitere Emoji-Reaktion eingeben");
        row.addView(custom, chipParams());
        custom.setOnClickListener(v -> { dialog.dismiss(); onCustom.run(); });
        // "Reaktion entfernen" is only offered when the user already has a reaction, and it
        // reports removal as the empty string.
        if (!own.isEmpty()) dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                "Reaktion entfernen", (item, which) -> onPick.accept(""));
        // `getButton` returns the neutral button only once the dialog is shown, so this listener
        // replaces its click handler at that point, dismissing first and then reporting "".
        dialog.setOnShowListener(item -> {
            if (!own.isEmpty()) dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener(v -> { dialog.dismiss(); onPick.accept(""); });
        });
        dialog.show();
    }
    /**
     * Null becomes "" and other text is trimmed, so input made only of spaces counts as empty.
     */
    static String cleanCustom(CharSequence value) { return value == null ? "" : value.toString().trim(); }
    void showCustom(Consumer<String> onPick) {
        EditText input = new MainActivity.PrivateEditText(activity); input.setSingleLine(true);
        input.setTextSize(24); input.setGravity(Gravity.CENTER); input.setHint("Emoji eingeben");
        // The input is capped at 48 characters, which leaves room for multi-codepoint emoji;
        // nothing checks that it holds only one emoji.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(48)});
        new AlertDialog.Builder(activity).setTitle("Eigene Emoji-Reaktion")
                .setMessage("Gib ein einzelnes Emoji ein.").setView(input)
                .setNegativeButton("Abbrechen", null).setPositiveButton("Reagieren", (d, w) -> {
                    String value = cleanCustom(input.getText());
                    // Empty input closes the dialog without calling `onPick`.
                    if (!value.isEmpty()) onPick.accept(value);
                }).show();
    }
    private TextView chip(String text, int color, boolean bold, int background) {
        TextView view = new TextView(activity); view.setText(text); view.setTextSize(22);
        view.setTextColor(color); if (bold) view.setTypeface(null, Typeface.BOLD);
        view.setGravity(Gravity.CENTER); GradientDrawable shape = new GradientDrawable();
        shape.setColor(background); shape.setCornerRadius(dp(16)); view.setBackground(shape); return view;
    }
    private LinearLayout.LayoutParams chipParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(43), dp(43));
        params.leftMargin = dp(2); params.rightMargin = dp(2); return params;
    }
    /**
     * Turns dp into pixels using the screen density; for example, at density 2.75 `dp(43)` is
     * round(118.25), which is 118.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
