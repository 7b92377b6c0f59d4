/*
 * Runs one voice call at a time over WebRTC, carrying the call signals (invite, accept, offer,
 * answer, ice, reject, end) as small JSON objects through the chat service to a single contact.
 * Every entry point (startOutgoing, accept, reject, hangup, onSignal and the audio toggles) posts
 * its work to the single-thread exec. Call state, the peer connection and queued ICE are therefore
 * changed only in order on that thread, while volatile fields let the UI read them from other
 * threads. A call moves from IDLE to OUTGOING or INCOMING, to CONNECTING once accepted, to ACTIVE
 * when WebRTC reports CONNECTED, and back to IDLE through endCall and finish, which tear
 * everything down, restore audio and write a history entry. One timeout slot guards ringing,
 * connecting and short disconnects, and a second thread polls for pending chat messages while the
 * call is not idle.
 */
package de.obnevio.privatmessenger;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Sprachanrufe über WebRTC.
 * Alle Signale (offer/answer/ICE/invite/accept/end) gehen über den Chat-Kanal an den Kontakt.
 *
 * Threading: alle Zustandsänderungen laufen über `exec` (ein Worker-Thread).
 */
final class CallManager {
    /**
     * Call lifecycle; only in IDLE is a new outgoing call started or an incoming invite taken, and
     * every other state counts as busy.
     */
    enum State { IDLE, OUTGOING, INCOMING, CONNECTING, ACTIVE }

    /**
     * Invoked on the main thread through changed() after each visible change; the listener then
     * reads the getters itself.
     */
    interface Listener { void onCallChanged(); }

    /**
     * Name of the private SharedPreferences file that holds the call switches and quiet hours.
     */
    private static final String PREFS = "call-settings";
    /**
     * How long an invite rings: the caller's no-answer timeout, and also the maximum age an
     * incoming invite may have.
     */
    static final long RING_TIMEOUT_MS = 45_000L;
    /**
     * Time allowed from accept until WebRTC reports CONNECTED.
     */
    private static final long CONNECT_TIMEOUT_MS = 30_000L;

    /**
     * Process-wide instance, created lazily by get().
     */
    private static CallManager instance;

    /**
     * Calls are off until enabled; while this is false, incoming invites are declined in
     * handleInvite.
     */
    static boolean callsEnabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    static void setCallsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("enabled", enabled).apply();
    }

    /**
     * Defaults to true, so only contacts that the chat service reports as verified may call in.
     */
    static boolean verifiedOnly(Context context) {
        return prefs(context).getBoolean("verified-only", true);
    }

    static void setVerifiedOnly(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("verified-only", enabled).apply();
    }

    /**
     * Defaults to true: createPeer then restricts ICE to relay candidates and fails if no TURN
     * credentials can be fetched.
     */
    static boolean relayOnly(Context context) {
        return prefs(context).getBoolean("relay-only", true);
    }

    static void setRelayOnly(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("relay-only", enabled).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so every caller sees the same preference file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Nicht stören (Ruhezeiten).

    static boolean quietEnabled(Context context) {
        return prefs(context).getBoolean("quiet-enabled", false);
    }

    /** Beginn der Ruhezeit als Minuten seit Mitternacht (Standard 22:00). */
    static int quietFrom(Context context) {
        return prefs(context).getInt("quiet-from", 22 * 60);
    }

    /** Ende der Ruhezeit als Minuten seit Mitternacht (Standard 7:00). */
    static int quietTo(Context context) {
        return prefs(context).getInt("quiet-to", 7 * 60);
    }

    /**
     * Writes all three quiet-hour values in one edit, so they are applied together.
     */
    static void setQuiet(Context context, boolean enabled, int fromMinutes, int toMinutes) {
        prefs(context).edit()
                .putBoolean("quiet-enabled", enabled)
                .putInt("quiet-from", fromMinutes)
                .putInt("quiet-to", toMinutes)
                .apply();
    }

    /** Gilt Nicht stören gerade jetzt? (nutzt die Systemuhr des Geräts) */
    static boolean inQuietHours(Context context) {
        if (!quietEnabled(context)) return false;
        // Local device time, so quiet hours follow the device time zone; 21:30 gives 21*60+30 =
        // 1290 minutes.
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return quietAt(minutes, quietFrom(context), quietTo(context));
    }

    /** Läuft gerade ein anderes Gespräch oder klingelt das Telefon? */
    private static boolean phoneBusy(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an audio service the phone is treated as free.
        if (audio == null) return false;
        // IN_CALL, IN_COMMUNICATION or RINGTONE means some call already holds the audio;
        // startAudio itself sets IN_COMMUNICATION during our own call.
        int mode = audio.getMode();
        return mode == AudioManager.MODE_IN_CALL
                || mode == AudioManager.MODE_IN_COMMUNICATION
                || mode == AudioManager.MODE_RINGTONE;
    }

    /** true, wenn die Minute des Tages in der Ruhezeit liegt ({@code from > to} kreuzt Mitternacht). */
    static boolean quietAt(int minutesOfDay, int fromMinutes, int toMinutes) {
        // Equal start and end means an empty window, not a whole day.
        if (fromMinutes == toMinutes) return false;
        // Same-day window with an exclusive end: from 8:00 (480) to 12:00 (720) covers minutes 480
        // to 719.
        if (fromMinutes < toMinutes) return minutesOfDay >= fromMinutes && minutesOfDay < toMinutes;
        // Window crossing midnight: with the defaults 1320 to 420, 23:00 (1380) and 6:59 (419) are
        // quiet, while 7:00 (420) is not.
        return minutesOfDay >= fromMinutes || minutesOfDay < toMinutes;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the application
     * context keeps no activity alive.
     */
    static synchronized CallManager get(Context context) {
        if (instance == null) instance = new CallManager(context.getApplicationContext());
        return instance;
    }

    /** Verarbeitet ein eingehendes Anrufsignal auf dem Worker-Thread. */
    static void onSignal(Context context, String senderId, JSONObject signal, long messageTimestamp) {
        CallManager manager = get(context);
        // Signals are handled on exec, in arrival order together with all other call work; an
        // exception ends the current call without sending an end signal, unless it came from an
        // invite that has not become the current call.
        manager.exec.execute(() -> {
            try {
                manager.handleSignal(senderId, signal, messageTimestamp);
            } catch (Exception ignored) {
                if (!"invite".equals(signal.optString("t", ""))
                        || signal.optString("id", "").equals(manager.callId)) {
                    manager.endCall("Anruf fehlgeschlagen", false);
                }
            }
        });
    }

    /**
     * Application context, used for system services, preferences and the account and chat
     * services.
     */
    private final Context app;
    /**
     * Single worker thread that serializes all state changes, WebRTC callbacks and timeout
     * actions.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler, used for listener posts and for delaying timeouts.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Written on exec and read by the UI and the polling thread without locks, hence volatile.
     */
    private volatile State state = State.IDLE;
    /**
     * A random UUID for outgoing calls, or the invite's id for incoming ones; every later signal
     * must carry it to be accepted.
     */
    private volatile String callId = "";
    private volatile String peerId = "";
    private volatile String peerName = "";
    /**
     * True on the side that sent the invite; that side creates the offer and the other side
     * answers.
     */
    private volatile boolean outgoing;
    private volatile boolean muted;
    private volatile boolean speaker;
    private volatile boolean bluetooth;
    /**
     * Set only by reject(), so that logCall records a declined call instead of a missed one; it is
     * cleared at the end of finish.
     */
    private volatile boolean rejectedHere;
    private volatile String endText = "";
    /**
     * Holds elapsedRealtime at CONNECTED and 0 if the call never connected; logCall uses it to
     * decide whether to log a duration.
     */
    private volatile long connectedAt;
    private volatile String securityCode = "";
    private volatile Listener listener;

    /**
     * Created once by ensureFactory and kept for later calls; pc, audioSource and audioTrack
     * belong to one call and are disposed in finish.
     */
    private PeerConnectionFactory factory;
    private PeerConnection pc;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    /**
     * Until this is true, remote ICE is queued in pendingRemoteIce, because candidates can only be
     * added after the remote description.
     */
    private boolean remoteDescriptionSet;
    private final List<IceCandidate> pendingRemoteIce = new ArrayList<>();
    /**
     * The single active timeout; replacing or clearing it turns earlier scheduled runs into
     * no-ops.
     */
    private Runnable timeoutTask;
    /**
     * Audio mode and speaker state saved by startAudio and restored by stopAudio.
     */
    private int savedAudioMode = AudioManager.MODE_NORMAL;
    private boolean savedSpeaker;
    /**
     * Either the AudioFocusRequest (API 26 and up) or Boolean.TRUE for the legacy request; null
     * while no focus is held.
     */
    private Object focusRequest;

    /**
     * Separate thread for the receive loop, so that polling never blocks exec.
     */
    private final ExecutorService pollExec = Executors.newSingleThreadExecutor();
    /**
     * Guarded by this object's lock; true while a receive loop is running.
     */
    private boolean polling;
    /**
     * Insertion-ordered ids of recent invites, capped at 32, so that a redelivered invite is
     * ignored.
     */
    private final LinkedHashSet<String> seenInvites = new LinkedHashSet<>();

    private CallManager(Context context) {
        this.app = context;
    }

    // --- Lese-Zugriff für die UI ---

    State state() { return state; }
    String peerId() { return peerId; }
    String peerName() { return peerName; }
    boolean isOutgoing() { return outgoing; }
    boolean isMuted() { return muted; }
    boolean isSpeaker() { return speaker; }
    boolean isBluetooth() { return bluetooth; }
    String endText() { return endText; }
    String securityCode() { return securityCode; }
    long connectedAt() { return connectedAt; }
    /**
     * Any non-IDLE state, including ringing, counts as busy.
     */
    boolean isBusy() { return state != State.IDLE; }

    void setListener(Listener listener) { this.listener = listener; }

    void clearListener(Listener listener) {
        // Clears the listener only if the same one is still registered, so an older screen cannot
        // remove a newer screen's listener.
        if (this.listener == listener) this.listener = null;
    }

    private void changed() {
        // Reads the field once, so a concurrent clear cannot null it between the check and the
        // post.
        Listener current = listener;
        if (current != null) main.post(current::onCallChanged);
    }

    private SignalChatService chats() throws Exception {
        // Opens the account service only to obtain the chat service; try-with-resources closes the
        // account service again, and each send or log entry repeats this.
        try (AccountSetupService profiles = new AccountSetupService(app)) {
            return profiles.chatService();
        }
    }

    private void schedule(long delayMs, Runnable action) {
        // Replaces any pending timeout, waits on the main handler, then hops back to exec so the
        // action runs serialized with all other work.
        cancelTimeout();
        timeoutTask = action;
        main.postDelayed(() -> exec.execute(() -> {
            // Identity check: if cancelTimeout or a newer schedule replaced timeoutTask, this run
            // is skipped. For example, the caller's ring timeout is replaced by the connect
            // timeout on accept, so the old ring action does nothing.
            if (timeoutTask == action) action.run();
        }), delayMs);
    }

    private void cancelTimeout() {
        // Cancels by emptying the slot; the posted runnable still fires but fails the identity
        // check in schedule.
        timeoutTask = null;
    }

    private boolean send(JSONObject signal, boolean store) {
        try {
            // Sends to the current peerId; any exception turns into false. The store flag is
            // passed through unchanged, and only the invite sets it to true.
            return chats().sendCallSignal(peerId, signal, store);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Baut ein Anrufsignal für die laufende Verbindung. */
    private JSONObject signal(String type) throws Exception {
        // Every signal carries its type in t and the current callId in id, which the receiver
        // checks in handleSignal.
        return new JSONObject().put("t", type).put("id", callId);
    }

    // --- Empfang während eines Anrufs ---

    /** Startet höchstens eine Empfangsschleife, solange ein Anruf läuft. */
    private synchronized void ensurePolling() {
        // Checked under the lock, so two callers cannot start two loops.
        if (polling) return;
        polling = true;
        pollExec.execute(() -> {
            try {
                // Loops until the call returns to IDLE, fetching pending chat messages so that
                // call signals arrive promptly; receive errors are ignored and the loop continues.
                while (state != State.IDLE) {
                    try {
                        chats().receivePending();
                    } catch (Exception ignored) {
                    }
                    try {
                        // Polls every 700 ms while ringing and setting up, when offer, answer and
                        // ICE need to move quickly, and every 2.5 s once the call is active.
                        Thread.sleep(state == State.ACTIVE ? 2500 : 700);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } finally {
                // Cleared in finally, so a later call can start a new loop even after an
                // interrupt.
                synchronized (CallManager.this) { polling = false; }
            }
        });
    }

    // --- Start / Annehmen / Ablehnen / Auflegen ---

    /** Prüft, ob ein ausgehender Anruf möglich ist; liefert sonst eine Fehlermeldung. */
    String checkCanStart(String peerContactId) {
        // Runs off the worker thread, so the result is advisory; startOutgoing checks for IDLE
        // again on exec.
        if (state != State.IDLE) return "Du telefonierst bereits.";
        if (phoneBusy(app)) return "Du telefonierst gerade. Beende zuerst das andere Gespräch.";
        try {
            if (!chats().canCall(peerContactId)) return "Mit diesem Kontakt sind Anrufe gerade nicht möglich.";
        } catch (Exception ignored) {
            // Any failure to reach the chat service blocks the call with a not-ready message.
            return "CipherNote ist noch nicht bereit.";
        }
        // null means the call may start.
        return null;
    }

    void startOutgoing(String peerContactId, String displayName) {
        exec.execute(() -> {
            // Queued on exec, so this check and the setup cannot interleave with an incoming
            // invite.
            if (state != State.IDLE) return;
            // Clears what is left from the last call before the new id and peer are set.
            resetCallFields();
            callId = UUID.randomUUID().toString();
            peerId = peerContactId;
            peerName = displayName;
            outgoing = true;
            state = State.OUTGOING;
            // The state is no longer IDLE, so the receive loop now runs and fetches the reply to
            // the invite.
            ensurePolling();
            CallService.startOngoing(app, displayName);
            changed();
            try {
                // The invite is the only signal stored in the chat; if sending fails, the call
                // ends as unreachable without an end signal, since nothing was delivered.
                if (!send(signal("invite").put("audio", true), true)) {
                    endCall("Kontakt nicht erreichbar", false);
                    return;
                }
            } catch (Exception ignored) {
                endCall("Anruf fehlgeschlagen", false);
                return;
            }
            // Starts the 45 s no-answer timer; its endCall sends end so that the callee stops
            // ringing.
            schedule(RING_TIMEOUT_MS, () -> endCall("Keine Antwort", true));
        });
    }

    void accept() {
        exec.execute(() -> {
            // Only a ringing incoming call can be accepted; repeated or late taps are ignored.
            if (state != State.INCOMING) return;
            CallService.cancelIncoming(app);
            CallService.startOngoing(app, peerName);
            state = State.CONNECTING;
            changed();
            try {
                // The peer and local audio are built before accept is sent, so pc already exists
                // when the caller's offer arrives.
                createPeer();
                if (!send(signal("accept"), false)) {
                    endCall("Verbindung fehlgeschlagen", false);
                    return;
                }
                // Der Anrufer sendet jetzt das offer, das handleSignal als Nächstes bearbeitet.
                schedule(CONNECT_TIMEOUT_MS, () -> endCall("Keine Verbindung möglich", true));
            } catch (Exception ignored) {
                // A failure here includes relay-only mode without TURN credentials; the caller is
                // told through an end signal.
                endCall("Verbindung fehlgeschlagen", true);
            }
        });
    }

    void reject() {
        exec.execute(() -> {
            if (state != State.INCOMING) return;
            try {
                // Declines with reason declined; a send failure is ignored because the call ends
                // locally anyway.
                send(signal("reject").put("reason", "declined"), false);
            } catch (Exception ignored) {
            }
            rejectedHere = true;
            // Calls finish directly without an end signal, since the reject already told the
            // caller.
            finish("");
        });
    }

    void hangup() {
        exec.execute(() -> {
            // Does nothing when no call is running.
            if (state == State.IDLE) return;
            endCall("Gespräch beendet", true);
        });
    }

    // --- Steuerung während des Gesprächs ---

    void setMuted(boolean value) {
        // The flag is set at once so the UI sees the new value; the track is changed on exec, and
        // createPeer applies the flag to a track created later.
        muted = value;
        exec.execute(() -> {
            AudioTrack track = audioTrack;
            if (track != null) track.setEnabled(!value);
            changed();
        });
    }

    void setSpeaker(boolean value) {
        exec.execute(() -> {
            AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) return;
            // Speaker and Bluetooth exclude each other: turning the speaker on first releases the
            // headset route.
            if (value && bluetooth) {
                routeBluetooth(audio, false);
                bluetooth = false;
            }
            speaker = value;
            // Before the call takes the audio, only the choice is kept; startAudio applies it.
            if (pc != null) audio.setSpeakerphoneOn(value);
            changed();
        });
    }

    /**
     * Leitet den Anrufton auf ein Bluetooth-Headset bzw. zurück. Der API-31-Weg
     * [setCommunicationDevice] und der ältere SCO-Weg werden in [routeBluetooth] behandelt.
     */
    void setBluetooth(boolean value) {
        exec.execute(() -> {
            AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            // Before the call takes the audio nothing is routed; startAudio prefers a headset.
            if (audio == null || pc == null) return;
            if (value) {
                // Enabling Bluetooth turns the speaker off; bluetooth stays false if no headset
                // could be routed.
                speaker = false;
                audio.setSpeakerphoneOn(false);
                bluetooth = routeBluetooth(audio, true);
            } else {
                routeBluetooth(audio, false);
                bluetooth = false;
            }
            changed();
        });
    }

    /** True if a Bluetooth communication device (headset / car kit) is connected. */
    boolean bluetoothAvailable() {
        // Called from the UI and from startAudio; on API 31 and up it checks the communication
        // devices, on older releases the SCO outputs.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return findBluetoothDevice(audio) != null;
            }
            for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;
            }
        } catch (RuntimeException ignored) {
            // Defensive: Bluetooth detection must never break calls.
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.S)
    private static AudioDeviceInfo findBluetoothDevice(AudioManager audio) {
        // Returns the first classic SCO or BLE headset among the devices usable for communication,
        // or null if there is none.
        for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLE_HEADSET) return device;
        }
        return null;
    }

    /** Leitet Anrufton auf das Bluetooth-Headset bzw. zurück. Liefert true, wenn aktiv. */
    @SuppressWarnings("deprecation") // SCO legacy path is kept for pre-API-31 devices.
    private boolean routeBluetooth(AudioManager audio, boolean enable) {
        try {
            // API 31 and up: routes by choosing the communication device and reports whether the
            // system accepted it; disabling clears the chosen device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!enable) {
                    audio.clearCommunicationDevice();
                    return false;
                }
                AudioDeviceInfo device = findBluetoothDevice(audio);
                return device != null && audio.setCommunicationDevice(device);
            }
            // Older releases: starts or stops SCO and reports the requested state without checking
            // that the link came up.
            if (enable) {
                audio.startBluetoothSco();
                audio.setBluetoothScoOn(true);
            } else {
                audio.setBluetoothScoOn(false);
                audio.stopBluetoothSco();
            }
            return enable;
        } catch (RuntimeException ignored) {
            // Any runtime error counts as not routed.
            return false;
        }
    }

    // --- Signalverarbeitung ---

    private void handleSignal(String from, JSONObject signal, long messageTimestamp) throws Exception {
        String type = signal.optString("t", "");
        String incomingId = signal.optString("id", "");
        // Signals need an id of at most 64 characters; others are dropped silently.
        if (incomingId.isEmpty() || incomingId.length() > 64) return;

        if ("invite".equals(type)) {
            // Invites are handled separately because they may arrive while idle or during another
            // call.
            handleInvite(from, incomingId, messageTimestamp);
            return;
        }
        // Alles andere gehört zur laufenden Verbindung und muss von derselben Person stammen.
        if (state == State.IDLE || !incomingId.equals(callId) || !from.equals(peerId)) return;

        switch (type) {
            case "accept":
                // Only the caller reacts, and only once: the state moves to CONNECTING, so a
                // duplicate accept is ignored.
                if (state == State.OUTGOING && outgoing) {
                    state = State.CONNECTING;
                    changed();
                    // The peer is built first, then the connect timeout replaces the ring timeout,
                    // then the offer is made; if createPeer throws, the catch in onSignal ends the
                    // call.
                    createPeer();
                    schedule(CONNECT_TIMEOUT_MS, () -> endCall("Keine Verbindung möglich", true));
                    createOffer();
                }
                break;
            case "offer":
                // Only the callee answers, and only if accept() has already built pc.
                if (!outgoing && pc != null) setRemoteAndAnswer(signal.optString("sdp", ""));
                break;
            case "answer":
                if (outgoing && pc != null) setRemote(SessionDescription.Type.ANSWER, signal.optString("sdp", ""));
                break;
            case "ice":
                // Missing fields become empty strings or 0; addRemoteIce drops candidates with an
                // empty SDP string.
                addRemoteIce(new IceCandidate(
                        signal.optString("mid", ""),
                        signal.optInt("idx", 0),
                        signal.optString("cand", "")));
                break;
            case "reject": {
                // A reject counts only while ringing out; after accept it is ignored.
                if (state != State.OUTGOING) break;
                String reason = signal.optString("reason");
                // Maps the reason: busy becomes Besetzt, unavailable (quiet hours) becomes Nicht
                // erreichbar, and anything else, including declined, becomes Abgelehnt.
                String text = "busy".equals(reason)
                        ? "Besetzt"
                        : "unavailable".equals(reason)
                        ? "Nicht erreichbar"
                        : "Abgelehnt";
                endCall(text, false);
                break;
            }
            case "end":
                // Legt der Anrufer vor der Annahme auf, gilt der Anruf als verpasst.
                if (state == State.INCOMING) missedCall();
                // No end is sent back, since the peer has already hung up.
                endCall("Gespräch beendet", false);
                break;
            default:
                break;
        }
    }

    /** Merkt sich die letzten Einladungs-IDs, damit jede Einladung nur einmal bearbeitet wird. */
    private boolean firstTimeSeen(String inviteId) {
        // A duplicate returns false before any reply is sent.
        if (seenInvites.contains(inviteId)) return false;
        seenInvites.add(inviteId);
        // Adding a 33rd id evicts the oldest inserted one, keeping the most recent 32.
        if (seenInvites.size() > 32) {
            String oldest = seenInvites.iterator().next();
            seenInvites.remove(oldest);
        }
        return true;
    }

    /** Bearbeitet eine Einladung genau einmal. */
    private void handleInvite(String from, String inviteId, long messageTimestamp) throws Exception {
        // The duplicate check comes first, so a redelivered invite is neither answered nor logged
        // twice.
        if (!firstTimeSeen(inviteId)) return;
        SignalChatService chats = chats();
        boolean canCall = chats.canCall(from);
        // Busy if a call of ours is already in progress, or, for contacts allowed to call, if the
        // phone is in another call; unknown contacts skip the phone check and are declined below.
        if (state != State.IDLE || (canCall && phoneBusy(app))) {
            // Uses from and the invite's own id instead of send(), because peerId and callId
            // belong to the running call.
            chats.sendCallSignal(from, new JSONObject().put("t", "reject").put("id", inviteId).put("reason", "busy"), false);
            // Nur für bekannte Kontakte wird ein Anrufeintrag angelegt. The running call's own peer
            // gets none; while idle, peerId is only left over from the last call.
            if (canCall && (state == State.IDLE || !from.equals(peerId))) {
                chats.recordCallLog(from, "📞 Verpasster Anruf (du hast gerade telefoniert)", true);
                changed();
            }
            return;
        }
        // Disabled calls, contacts that cannot call, and unverified contacts under verified-only
        // are declined with no local notice.
        if (!callsEnabled(app) || !canCall || (verifiedOnly(app) && !chats.isContactVerified(from))) {
            chats.sendCallSignal(from, new JSONObject().put("t", "reject").put("id", inviteId).put("reason", "declined"), false);
            return;
        }
        long signalAge = System.currentTimeMillis() - messageTimestamp;
        // Zu alte oder zu weit in der Zukunft datierte Einladungen gelten als verpasst.
        if (messageTimestamp <= 0 || signalAge > RING_TIMEOUT_MS || signalAge < -60_000) {
            CallService.showMissed(app, chats.callDisplayName(from));
            chats.recordCallLog(from, "📞 Verpasster Anruf", true);
            changed();
            return;
        }
        // Quiet hours are checked after the age check, so stale invites are logged as plain missed
        // calls.
        if (inQuietHours(app)) {
            // Ruhezeit: Das Telefon bleibt stumm, der Anrufer erhält „nicht erreichbar“
            // und der Versuch steht im Verlauf.
            chats.sendCallSignal(from, new JSONObject().put("t", "reject").put("id", inviteId).put("reason", "unavailable"), false);
            chats.recordCallLog(from, "📞 Verpasster Anruf (Ruhezeit)", true);
            changed();
            return;
        }
        // From here on, the invite becomes the current call.
        resetCallFields();
        this.callId = inviteId;
        peerId = from;
        peerName = chats.callDisplayName(from);
        outgoing = false;
        state = State.INCOMING;
        ensurePolling();
        CallService.showIncoming(app, peerName);
        changed();
        // Nur so lange klingeln, wie der Anrufer noch wartet (mindestens eine Sekunde).
        long remainingMs = Math.max(1_000L, RING_TIMEOUT_MS - Math.max(0L, signalAge));
        // missedCall runs while the state is still INCOMING; endCall then ends the call, and
        // logCall records it as missed with a notification.
        schedule(remainingMs, () -> { missedCall(); endCall("", false); });
    }

    private void missedCall() {
        // Must run before the state leaves INCOMING; afterwards it does nothing.
        if (state == State.INCOMING) CallService.showMissed(app, peerName);
    }

    // --- WebRTC ---

    private void ensureFactory() {
        // Initialized once per process and reused across calls.
        if (factory != null) return;
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions());
        // Audio device module with the hardware echo canceller and noise suppressor turned on.
        JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(app)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule();
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory();
        adm.release();
    }

    @SuppressWarnings("deprecation")
    private void createPeer() throws Exception {
        ensureFactory();
        // Read once, so the TURN failure rule and the transport type agree for this call.
        boolean relayOnly = relayOnly(app);
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        try {
            // TURN credentials are fetched per call with the current profile's access token; the
            // reply must contain urls, username and credential.
            JSONObject turn = new RelayApiClient(app).fetchTurnCredentials(accessToken());
            JSONArray array = turn.getJSONArray("urls");
            List<String> urls = new ArrayList<>();
            // Uses at most 6 URLs, all sharing one username and credential.
            for (int i = 0; i < array.length() && i < 6; i++) urls.add(array.getString(i));
            // An empty URL list adds no server and does not throw.
            if (!urls.isEmpty()) {
                iceServers.add(PeerConnection.IceServer.builder(urls)
                        .setUsername(turn.getString("username"))
                        .setPassword(turn.getString("credential"))
                        .createIceServer());
            }
        } catch (Exception ignored) {
            // Ohne TURN-Server geht es nur mit direkten Kandidaten weiter.
            if (relayOnly) {
                // Keine direkte Route offenlegen, wenn nur das Server-Relay erlaubt ist.
                throw new IllegalStateException("Server-Weiterleitung nicht erreichbar");
            }
        }
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        // Unified Plan SDP; continual gathering keeps producing candidates after network changes,
        // and RELAY limits candidates to TURN when relay-only is set.
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        configuration.iceTransportsType =
                relayOnly ? PeerConnection.IceTransportsType.RELAY : PeerConnection.IceTransportsType.ALL;
        // The observer is bound to this callId, so its callbacks are ignored once the call has
        // ended or another one has started.
        pc = factory.createPeerConnection(configuration, new Observer(callId));
        if (pc == null) throw new IllegalStateException("Verbindung konnte nicht erstellt werden");

        audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("audio0", audioSource);
        // The mute flag is applied on creation, since the user may have toggled it before the peer
        // existed.
        audioTrack.setEnabled(!muted);
        pc.addTrack(audioTrack, Collections.singletonList("ciphernote-call"));
        // Reset for each peer, so remote ICE is queued until this peer has a remote description.
        remoteDescriptionSet = false;
        pendingRemoteIce.clear();
        // Audio is taken when the peer is built, which is in CONNECTING; finish restores it only
        // if the call got that far.
        startAudio();
    }

    private String accessToken() {
        try (AccountSetupService profiles = new AccountSetupService(app)) {
            return profiles.currentProfile().accessToken();
        }
    }

    private void startAudio() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        // Saved before any change, so stopAudio can restore the previous mode and speaker.
        savedAudioMode = audio.getMode();
        savedSpeaker = audio.isSpeakerphoneOn();
        requestAudioFocus(audio);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Prefers a connected headset unless the speaker was chosen; setSpeakerphoneOn then
        // applies the speaker choice.
        if (!speaker && bluetoothAvailable()) bluetooth = routeBluetooth(audio, true);
        audio.setSpeakerphoneOn(speaker);
    }

    private void stopAudio() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        // Releases the headset route before restoring speaker and mode, then gives up audio focus.
        if (bluetooth) routeBluetooth(audio, false);
        audio.setSpeakerphoneOn(savedSpeaker);
        audio.setMode(savedAudioMode);
        abandonAudioFocus(audio);
    }

    @SuppressWarnings("deprecation") // Pre-API-26 uses the legacy audio focus call.
    private void requestAudioFocus(AudioManager audio) {
        try {
            // API 26 and up: transient focus for voice communication speech, with focus changes
            // ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ApiModelHelper.prepare();
                AudioFocusRequest request = ApiModelHelper
                        .newAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setOnAudioFocusChangeListener(change -> { })
                        .build();
                audio.requestAudioFocus(request);
                // The request object is kept because abandoning focus on API 26 and up needs the
                // same request.
                focusRequest = request;
            } else {
                audio.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                // Marker that legacy focus is held.
                focusRequest = Boolean.TRUE;
            }
        } catch (RuntimeException ignored) {
            // Audio focus is best-effort; never break call setup over it.
        }
    }

    @SuppressWarnings("deprecation") // Pre-API-26 has no AudioFocusRequest API.
    private void abandonAudioFocus(AudioManager audio) {
        // Taken and cleared first, so focus is abandoned at most once per request.
        Object request = focusRequest;
        focusRequest = null;
        if (request == null) return;
        try {
            // Uses the stored request when it is an AudioFocusRequest, otherwise the legacy call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request instanceof AudioFocusRequest) {
                audio.abandonAudioFocusRequest((AudioFocusRequest) request);
            } else {
                audio.abandonAudioFocus(null);
            }
        } catch (RuntimeException ignored) {
        }
    }

    private void createOffer() {
        MediaConstraints constraints = new MediaConstraints();
        // Caller side only: asks to receive audio in addition to the sent track, and no video.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        pc.createOffer(new Sdp() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                // Callbacks arrive on a WebRTC thread and hop onto exec; pc is checked again
                // because the call may have ended in the meantime.
                exec.execute(() -> {
                    if (pc == null) return;
                    pc.setLocalDescription(new Sdp() {
                        @Override
                        public void onSetSuccess() {
                            exec.execute(() -> {
                                try {
                                    // The offer is sent only after setLocalDescription succeeds.
                                    send(signal("offer").put("sdp", sdp.description), false);
                                } catch (Exception ignored) {
                                    endCall("Anruf fehlgeschlagen", true);
                                }
                            });
                        }
                    }, sdp);
                });
            }
        }, constraints);
    }

    private void setRemote(SessionDescription.Type type, String description) {
        // An empty SDP or one longer than 60 000 characters ends the call and sends an end signal.
        if (description.isEmpty() || description.length() > 60_000) {
            endCall("Anruf fehlgeschlagen", true);
            return;
        }
        pc.setRemoteDescription(new Sdp() {
            @Override
            public void onSetSuccess() {
                exec.execute(() -> {
                    // Once the description is set, queued ICE is applied and later candidates go
                    // straight to pc.
                    remoteDescriptionSet = true;
                    drainRemoteIce();
                });
            }

            @Override
            public void onSetFailure(String error) {
                exec.execute(() -> endCall("Anruf fehlgeschlagen", true));
            }
        }, new SessionDescription(type, description));
    }

    /**
     * Callee side: sets the offer, applies queued ICE, creates the answer, sets it locally and
     * sends it, hopping back to exec after each asynchronous step.
     */
    private void setRemoteAndAnswer(String offerDescription) {
        if (offerDescription.isEmpty() || offerDescription.length() > 60_000) {
            endCall("Anruf fehlgeschlagen", true);
            return;
        }
        pc.setRemoteDescription(new Sdp() {
            @Override
            public void onSetSuccess() {
                exec.execute(() -> {
                    remoteDescriptionSet = true;
                    drainRemoteIce();
                    if (pc == null) return;
                    MediaConstraints constraints = new MediaConstraints();
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                    pc.createAnswer(new Sdp() {
                        @Override
                        public void onCreateSuccess(SessionDescription sdp) {
                            exec.execute(() -> {
                                if (pc == null) return;
                                pc.setLocalDescription(new Sdp() {
                                    @Override
                                    public void onSetSuccess() {
                                        exec.execute(() -> {
                                            try {
                                                send(signal("answer").put("sdp", sdp.description), false);
                                            } catch (Exception ignored) {
                                                endCall("Anruf fehlgeschlagen", true);
                                            }
                                        });
                                    }
                                }, sdp);
                            });
                        }
                    }, constraints);
                });
            }

            @Override
            public void onSetFailure(String error) {
                exec.execute(() -> endCall("Anruf fehlgeschlagen", true));
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, offerDescription));
    }

    private void addRemoteIce(IceCandidate candidate) {
        // Candidates that are empty or longer than 2000 characters are dropped.
        if (candidate.sdp.isEmpty() || candidate.sdp.length() > 2000) return;
        if (remoteDescriptionSet && pc != null) {
            pc.addIceCandidate(candidate);
        } else if (pendingRemoteIce.size() < 64) {
            pendingRemoteIce.add(candidate);
        }
    }

    private void drainRemoteIce() {
        // If pc is already gone, the queue is left for finish to clear.
        if (pc == null) return;
        for (IceCandidate candidate : pendingRemoteIce) pc.addIceCandidate(candidate);
        pendingRemoteIce.clear();
    }

    private final class Observer implements PeerConnection.Observer {
        private final String forCall;
        Observer(String forCall) { this.forCall = forCall; }
        /**
         * Stale when idle or when callId no longer matches forCall, so events from an old peer are
         * ignored.
         */
        private boolean stale() { return state == State.IDLE || !forCall.equals(callId); }

        @Override public void onIceCandidate(IceCandidate candidate) {
            exec.execute(() -> {
                if (stale()) return;
                try {
                    // Local candidates are trickled one by one as ice signals; send errors are
                    // ignored.
                    send(signal("ice").put("mid", candidate.sdpMid)
                            .put("idx", candidate.sdpMLineIndex).put("cand", candidate.sdp), false);
                } catch (Exception ignored) {
                }
            });
        }

        @Override public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            exec.execute(() -> {
                if (stale()) return;
                switch (newState) {
                    case CONNECTED:
                        // Also cancels a pending 10 s disconnect timer when the connection comes
                        // back.
                        cancelTimeout();
                        onConnected();
                        break;
                    case FAILED:
                        endCall("Verbindung verloren", true);
                        break;
                    case DISCONNECTED:
                        // Kurze Netzaussetzer beenden den Anruf nicht sofort.
                        schedule(10_000L, () -> endCall("Verbindung verloren", true));
                        break;
                    default:
                        break;
                }
            });
        }

        /**
         * Other observer events are not used.
         */
        @Override public void onSignalingChange(PeerConnection.SignalingState s) { }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) { }
        @Override public void onIceConnectionReceivingChange(boolean b) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] c) { }
        @Override public void onAddStream(MediaStream s) { }
        @Override public void onRemoveStream(MediaStream s) { }
        @Override public void onDataChannel(DataChannel d) { }
        @Override public void onRenegotiationNeeded() { }
    }

    private void onConnected() {
        // Only CONNECTING moves to ACTIVE; a reconnect during ACTIVE keeps the original
        // connectedAt and security code.
        if (state != State.CONNECTING) return;
        cancelTimeout();
        state = State.ACTIVE;
        connectedAt = SystemClock.elapsedRealtime();
        // Both descriptions exist by now, so the code can be derived from them.
        securityCode = computeSecurityCode();
        changed();
    }

    /** 6-stellige Sicherheitsnummer aus beiden DTLS-Fingerprints. Beide Geräte zeigen denselben Wert. */
    private String computeSecurityCode() {
        try {
            String local = fingerprint(pc.getLocalDescription());
            String remote = fingerprint(pc.getRemoteDescription());
            if (local.isEmpty() || remote.isEmpty()) return "";
            String[] parts = {local, remote};
            // The two fingerprints are sorted before hashing, so both sides hash the same string
            // in the same order.
            Arrays.sort(parts);
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((parts[0] + "|" + parts[1]).getBytes(StandardCharsets.UTF_8));
            // Takes the first four digest bytes as an unsigned 32-bit number, from 0 to 4 294 967
            // 295.
            long value = ((digest[0] & 0xFFL) << 24) | ((digest[1] & 0xFFL) << 16)
                    | ((digest[2] & 0xFFL) << 8) | (digest[3] & 0xFFL);
            // Reduces to six digits split into two groups: the value 4 012 345 678 gives 345 678,
            // shown as "345 · 678", and 7 005 shows as "007 · 005".
            long code = value % 1_000_000L;
            return String.format(Locale.ROOT, "%03d · %03d", code / 1000, code % 1000);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String fingerprint(SessionDescription description) {
        if (description == null) return "";
        for (String line : description.description.split("\r?\n")) {
            // Uses the first a=fingerprint line, dropping its 14-character prefix, trimming and
            // lowercasing, so case differences between the two sides do not matter.
            if (line.startsWith("a=fingerprint:")) return line.substring(14).trim().toLowerCase(Locale.ROOT);
        }
        return "";
    }

    // --- Abbau ---

    private void endCall(String text, boolean sendEnd) {
        // Calls after the end do nothing, so a timeout and a remote end cannot both tear the call
        // down.
        if (state == State.IDLE) return;
        if (sendEnd) {
            try {
                // The end signal is sent while callId and peerId are still set, and finish does
                // not clear them.
                send(signal("end"), false);
            } catch (Exception ignored) {
            }
        }
        finish(text);
    }

    private void finish(String text) {
        // The state becomes IDLE before the peer is disposed, so queued observer callbacks and the
        // polling loop see the call as ended.
        cancelTimeout();
        State previous = state;
        state = State.IDLE;
        endText = text;
        try {
            if (pc != null) pc.close();
        } catch (Exception ignored) {
        }
        try {
            if (pc != null) pc.dispose();
        } catch (Exception ignored) {
        }
        pc = null;
        try {
            if (audioTrack != null) audioTrack.dispose();
        } catch (Exception ignored) {
        }
        try {
            if (audioSource != null) audioSource.dispose();
        } catch (Exception ignored) {
        }
        audioTrack = null;
        audioSource = null;
        pendingRemoteIce.clear();
        // Audio was only taken once the peer was built, so it is restored only if the call reached
        // that point.
        if (previous == State.CONNECTING || previous == State.ACTIVE) stopAudio();
        CallService.cancelIncoming(app);
        CallService.stopOngoing(app);
        // Logged before rejectedHere and the audio flags are reset, because logCall reads
        // rejectedHere; peerId, outgoing and connectedAt stay set until the next resetCallFields.
        logCall(previous, text);
        speaker = false;
        muted = false;
        bluetooth = false;
        rejectedHere = false;
        changed();
    }

    /** Schreibt einen Anrufverlauf-Eintrag in den Gesprächsfaden. */
    private void logCall(State previous, String text) {
        // No peer means no history entry.
        if (peerId.isEmpty()) return;
        String body;
        boolean notify = true;
        // Connected calls log direction and duration as m:ss, without a notification; 125 s gives
        // 2:05.
        if (connectedAt > 0) {
            long seconds = Math.max(0, (SystemClock.elapsedRealtime() - connectedAt) / 1000);
            String duration = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
            body = (outgoing ? "📞 Ausgehender Anruf · " : "📞 Eingehender Anruf · ") + duration;
            notify = false;
        } else if (outgoing) {
            // Unconnected outgoing calls log the end text; an empty text or a plain hangup is
            // shown as abgebrochen.
            body = "📞 Ausgehender Anruf · " + (text == null || text.isEmpty() || "Gespräch beendet".equals(text) ? "abgebrochen" : text);
            notify = false;
        } else if (rejectedHere) {
            body = "📞 Anruf abgelehnt";
            notify = false;
        } else if (previous == State.INCOMING) {
            // The only case that notifies: an incoming call that rang and ended without accept or
            // reject.
            body = "📞 Verpasster Anruf";
        } else {
            // Incoming calls that were accepted but never connected show the end text, or nicht
            // verbunden if there is none.
            body = "📞 Eingehender Anruf · " + (text == null || text.isEmpty() ? "nicht verbunden" : text);
            notify = false;
        }
        try {
            chats().recordCallLog(peerId, body, notify);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs when a new call begins; bluetooth and rejectedHere are cleared at the end of finish
     * instead.
     */
    private void resetCallFields() {
        callId = "";
        peerId = "";
        peerName = "";
        endText = "";
        securityCode = "";
        connectedAt = 0L;
        muted = false;
        speaker = false;
        remoteDescriptionSet = false;
    }

    /**
     * SdpObserver with empty methods, so each step overrides only the callbacks it needs.
     */
    private abstract static class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sdp) { }
        @Override public void onCreateFailure(String error) { }
        @Override public void onSetSuccess() { }
        @Override public void onSetFailure(String error) { }
    }
}
