/*
 * The call screen. It shows the contact's name and the call's state from CallManager's getters,
 * redrawn on each change the Listener reports: accept and reject while an invite rings, then
 * mute, speaker, Bluetooth (when a headset is there) and hang up; once connected, the running
 * time and the security code both phones show. The incoming-call notification opens it, with
 * EXTRA_ACTION set for its accept and reject buttons. It closes itself shortly after a call it
 * showed has ended.
 */
package de.obnevio.privatmessenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Anrufbildschirm.
 */
public final class CallActivity extends Activity implements CallManager.Listener {
    /**
     * Read by handle. The notification's accept and reject intents set it to ACCEPT or REJECT;
     * other launches leave it null, so handle only shows the screen.
     */
    static final String EXTRA_ACTION = "call_action";
    static final String ACCEPT = "accept";
    static final String REJECT = "reject";
    /**
     * Ties the RECORD_AUDIO answer in onRequestPermissionsResult back to accept.
     */
    private static final int REQUEST_CALL_AUDIO = 7441;
    private static final int BACKGROUND = Color.rgb(16, 20, 24);
    private static final int ACTION_COLOUR = Color.rgb(36, 44, 52);
    private static final int ACCEPT_COLOUR = Color.rgb(11, 110, 99);
    private static final int END_COLOUR = Color.rgb(179, 38, 30);

    /**
     * Carries the delayed finish after a shown call ends, on the same main looper as the UI.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private CallManager calls;
    /** Set once this screen has shown a call, so that its end closes the screen. */
    private boolean shownCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calls = CallManager.get(this);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
    }

    /**
     * Called from both onCreate and onNewIntent, so a notification button works whether the screen
     * is new or already open. A null or unknown action does nothing here.
     */
    private void handle(Intent intent) {
        String action = intent.getStringExtra(EXTRA_ACTION);
        if (ACCEPT.equals(action)) accept();
        else if (REJECT.equals(action)) calls.reject();
    }

    /** Accepting needs the microphone; without it the permission is asked for first. */
    private void accept() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            calls.accept();
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CALL_AUDIO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant completes the accept. A denial, or a cancelled dialog with empty results,
        // leaves the invite ringing, and accept can be tapped again.
        if (requestCode == REQUEST_CALL_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) calls.accept();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The redraw right after registering shows the current state, even if it changed while the
        // screen was stopped and no listener was set.
        calls.setListener(this);
        onCallChanged();
    }

    @Override
    protected void onStop() {
        // While stopped no redraws happen; onStart redraws on return.
        calls.clearListener(this);
        super.onStop();
    }

    @Override
    public void onCallChanged() {
        // The whole layout is rebuilt on every change instead of updating views, so each label and
        // button always matches the getters at that moment.
        CallManager.State state = calls.state();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setBackgroundColor(BACKGROUND);
        page.setPadding(dp(24), dp(72), dp(24), dp(48));
        page.addView(label(calls.peerName(), 28, true));
        page.addView(label(status(state), 16, false));
        if (state == CallManager.State.ACTIVE) {
            Chronometer duration = new Chronometer(this);
            duration.setTextColor(Color.WHITE);
            // Chronometer counts from its base on the SystemClock.elapsedRealtime clock, so the
            // shown time is right only when connectedAt is a value on that clock.
            duration.setBase(calls.connectedAt());
            duration.start();
            page.addView(duration);
            if (!calls.securityCode().isEmpty()) {
                page.addView(label("Sicherheitsnummer " + calls.securityCode(), 14, false));
            }
        }
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setPadding(0, dp(48), 0, 0);
        if (state == CallManager.State.IDLE) {
            actions.addView(button("Schließen", ACTION_COLOUR, v -> finish()));
            // Only a screen that has already shown a non-idle state closes itself, 1500 ms later.
            // One opened on an idle call stays until Schließen is tapped.
            if (shownCall) main.postDelayed(this::finish, 1500L);
        } else if (state == CallManager.State.INCOMING) {
            actions.addView(button("Annehmen", ACCEPT_COLOUR, v -> accept()));
            actions.addView(button("Ablehnen", END_COLOUR, v -> calls.reject()));
        } else {
            // Each toggle flips the current value, and the label names what a tap does. While
            // muted it reads "Stummschaltung aus".
            actions.addView(button(calls.isMuted() ? "Stummschaltung aus" : "Stumm", ACTION_COLOUR,
                    v -> calls.setMuted(!calls.isMuted())));
            actions.addView(button(calls.isSpeaker() ? "Lautsprecher aus" : "Lautsprecher", ACTION_COLOUR,
                    v -> calls.setSpeaker(!calls.isSpeaker())));
            if (calls.bluetoothAvailable()) {
                actions.addView(button(calls.isBluetooth() ? "Bluetooth aus" : "Bluetooth", ACTION_COLOUR,
                        v -> calls.setBluetooth(!calls.isBluetooth())));
            }
            actions.addView(button("Auflegen", END_COLOUR, v -> calls.hangup()));
        }
        // This is set after the idle check above. The draw that first sees IDLE therefore uses the
        // value from earlier draws, so IDLE on the very first draw never schedules the close.
        shownCall |= state != CallManager.State.IDLE;
        page.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(page);
    }

    private String status(CallManager.State state) {
        switch (state) {
            case OUTGOING: return "Klingelt …";
            case INCOMING: return "Eingehender Anruf";
            case CONNECTING: return "Verbindung wird aufgebaut …";
            case ACTIVE: return "Verbunden";
            // Reached for IDLE. CallManager's end text is shown when it is non-empty; otherwise a
            // generic ended message appears.
            default: return calls.endText().isEmpty() ? "Anruf beendet" : calls.endText();
        }
    }

    private TextView label(String value, int sizeSp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    private TextView button(String value, int colour, View.OnClickListener action) {
        // Starts from label's white bold 16 sp text, then replaces the padding with 14 dp and adds
        // a rounded fill with 24 dp corners. The 12 dp top margin spaces the stacked buttons.
        TextView button = label(value, 16, true);
        GradientDrawable background = new GradientDrawable();
        background.setColor(colour);
        background.setCornerRadius(dp(24));
        button.setBackground(background);
        button.setPadding(0, dp(14), 0, dp(14));
        button.setOnClickListener(action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        button.setLayoutParams(params);
        return button;
    }

    private int dp(float value) {
        // Converts dp to pixels, rounding to nearest. At density 2.75, dp(24) = round(66.0) = 66
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
