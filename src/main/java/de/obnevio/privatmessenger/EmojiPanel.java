/*
 * Builds a hidden picker panel of tab labels above a scrollable grid of emoji characters. TABS and
 * SETS are parallel arrays: a tab's position selects its row in SETS. fill rebuilds the shared
 * grid for that row whenever a tab is tapped. A cell in an ordinary tab inserts its character into
 * the input at the cursor. Cells in the tab labelled Sticker go to the sticker callback instead.
 * The panel starts GONE, so the caller must make it visible.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * Emoji and sticker picker. Emoji are inserted into the input at the cursor;
 * stickers are handed to the sticker callback.
 */
final class EmojiPanel {
    /**
     * Must match SETS in length and order, because fill indexes SETS by tab position.
     */
    static final String[] TABS = {"Smileys", "Tiere", "Essen", "Symbole", "Sticker"};
    static final String[][] SETS = {
            {"😀", "😁", "😂", "🤣", "😊", "😍", "😘", "😎", "🤔", "😴", "😢", "😭", "😡", "😱", "🥳", "🤗", "🙄", "😅", "😇", "🙂", "😉", "😌", "👍", "👎", "👏", "🙏", "👋", "💪", "🤝", "✌️", "👌", "❤️"},
            {"🐶", "🐱", "🐭", "🐹", "🐰", "🦊", "🐻", "🐼", "🐨", "🐯", "🦁", "🐮", "🐷", "🐸", "🐵", "🐔", "🐧", "🐦", "🦆", "🦉", "🐴", "🦄", "🐝", "🦋", "🐢", "🐍", "🐙", "🐠", "🐬", "🐳", "🐘", "🌳"},
            {"🍏", "🍎", "🍌", "🍉", "🍇", "🍓", "🍒", "🍑", "🍍", "🥝", "🍅", "🥑", "🥕", "🌽", "🍞", "🧀", "🍳", "🥓", "🍔", "🍟", "🍕", "🌭", "🥪", "🌮", "🍝", "🍣", "🍰", "🎂", "🍫", "🍿", "☕", "🍺"},
            {"⭐", "✨", "🔥", "💯", "✅", "❌", "❓", "❗", "⚠️", "💡", "📌", "📎", "🔒", "🔑", "🎉", "🎁", "🏠", "🚗", "✈️", "⚽", "🎵", "📷", "📞", "💻", "⏰", "📅", "💰", "🌍", "☀️", "🌧️", "❄️", "🌙"},
            {"👍", "❤️", "😂", "😍", "🔥", "🎉", "🙏", "👏", "😢", "😎", "🤗", "🌟", "🍀", "☕", "💯", "✅"}
    };

    private final Activity activity;
    private final EditText input;
    private final Consumer<String> onSticker;

    EmojiPanel(Activity activity, EditText input, Consumer<String> onSticker) {
        this.activity = activity;
        this.input = input;
        this.onSticker = onSticker;
    }

    static boolean isStickerTab(int index) {
        // The sticker tab is found by its label, so renaming it would make its cells insert text
        // instead.
        return "Sticker".equals(TABS[index]);
    }

    LinearLayout build() {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setVisibility(View.GONE);

        LinearLayout tabs = new LinearLayout(activity);
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(8);
        for (int i = 0; i < TABS.length; i++) {
            TextView tab = text(TABS[i], 13, MainActivity.ACCENT, true);
            tab.setPadding(dp(9), dp(8), dp(9), dp(8));
            // Copied into an effectively final local so each lambda captures its own tab index.
            int index = i;
            tab.setOnClickListener(view -> fill(grid, index));
            tabs.addView(tab);
        }
        panel.addView(tabs);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(grid);
        panel.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(190)));
        // The first tab is shown before any tap.
        fill(grid, 0);
        return panel;
    }

    private void fill(GridLayout grid, int index) {
        boolean stickers = isStickerTab(index);
        grid.removeAllViews();
        // Stickers get six larger cells per row, emoji eight.
        grid.setColumnCount(stickers ? 6 : 8);
        // Splits the screen width minus 18 dp evenly; e.g. 1080 px at density 3 gives (1080 - 54)
        // / 8 = 128 px per emoji cell.
        int width = (activity.getResources().getDisplayMetrics().widthPixels - dp(18))
                / (stickers ? 6 : 8);
        for (String emoji : SETS[index]) {
            TextView cell = text(emoji, stickers ? 32 : 23, MainActivity.INK, false);
            cell.setGravity(Gravity.CENTER);
            cell.setContentDescription((stickers ? "Sticker " : "Emoji ") + emoji);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = width;
            params.height = dp(stickers ? 56 : 44);
            cell.setLayoutParams(params);
            cell.setOnClickListener(view -> {
                if (stickers) {
                    onSticker.accept(emoji);
                } else {
                    // getSelectionStart returns -1 when there is no cursor, which is clamped to 0
                    // so the emoji goes at the start; selected text is not replaced.
                    int start = Math.max(0, input.getSelectionStart());
                    input.getText().insert(start, emoji);
                }
            });
            grid.addView(cell);
        }
    }

    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        // The single-argument setTextSize interprets the value as sp.
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        // A null typeface with BOLD selects the default family in bold.
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
