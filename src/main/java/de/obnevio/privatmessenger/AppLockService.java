/*
 * Stores an app-lock PIN or passphrase as a salted PBKDF2 verifier in the encrypted record store
 * and checks entered credentials against it with a growing lockout. One JSON record holds the
 * type, salt, verifier, failure count and lockout end. setCredential() replaces the record and
 * resets the counters, and verify() rewrites it after every attempt that reaches derivation. The
 * instance methods that read or write the record are synchronized.
 */
package de.obnevio.privatmessenger;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

final class AppLockService {
    static final String TYPE_PIN = "pin";
    static final String TYPE_PASSPHRASE = "passphrase";

    private static final int ITERATIONS = 150_000;
    private static final int KEY_BITS = 256;
    private static final String NAMESPACE = "app-lock-v2";
    private static final String KEY = "credential";
    private static final int FREE_FAILURES = 5;
    private static final long BASE_WAIT_MS = 30_000L;
    private static final long MAX_WAIT_MS = 60L * 60L * 1000L;

    private final EncryptedRecordStore records;
    private final SecureRandom random = new SecureRandom();

    AppLockService(Context context) {
        records = new EncryptedRecordStore(context.getApplicationContext());
    }

    synchronized String credentialType() {
        JSONObject document = load();
        // Returns null when no credential is stored or the record cannot be parsed.
        return document == null ? null : document.optString("type", null);
    }

    synchronized void setCredential(String type, String credential) {
        if (!TYPE_PIN.equals(type) && !TYPE_PASSPHRASE.equals(type)) {
            throw new IllegalArgumentException("Unbekannte Sperrart");
        }
        String error = validate(type, credential);
        if (error != null) throw new IllegalArgumentException(error);

        // A fresh 16-byte salt per call makes the verifier differ even when the same credential is
        // set again.
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        byte[] hash = derive(credential.toCharArray(), salt);
        try {
            JSONObject document = new JSONObject()
                    .put("type", type)
                    .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                    .put("verifier", Base64.encodeToString(hash, Base64.NO_WRAP))
                    .put("iterations", ITERATIONS)
                    .put("failures", 0)
                    .put("waitUntil", 0L);
            records.put(NAMESPACE, KEY,
                    document.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        } finally {
            // The derived hash is wiped after encoding, even when the store write fails.
            java.util.Arrays.fill(hash, (byte) 0);
        }
    }

    synchronized void clearCredential() {
        records.delete(NAMESPACE, KEY);
    }

    /**
     * Returns a German error message for the user, or null when the credential is acceptable. A
     * PIN must be 4 to 16 ASCII digits; anything else must be 8 to 128 UTF-16 chars long.
     */
    static String validate(String type, String credential) {
        if (credential == null) return "Bitte gib etwas ein.";
        if (TYPE_PIN.equals(type)) {
            if (!credential.matches("[0-9]{4,16}")) {
                return "Die PIN muss aus 4 bis 16 Ziffern bestehen.";
            }
        } else if (credential.length() < 8 || credential.length() > 128) {
            return "Die Passphrase muss 8 bis 128 Zeichen lang sein.";
        }
        return null;
    }

    synchronized long remainingWaitMs() {
        JSONObject document = load();
        if (document == null) return 0;
        long waitUntil = document.optLong("waitUntil", 0);
        // Clamped to zero and to one hour, so a lockout end far in the future, for example after
        // the clock was moved back, still ends within MAX_WAIT_MS.
        return Math.max(0L, Math.min(MAX_WAIT_MS,
                waitUntil - System.currentTimeMillis()));
    }

    synchronized int failures() {
        JSONObject document = load();
        return document == null ? 0 : document.optInt("failures", 0);
    }

    synchronized boolean verify(String credential) {
        JSONObject document = load();
        if (document == null || credential == null) return false;
        // During a lockout the attempt is refused before derivation and does not count as a
        // failure.
        if (remainingWaitMs() > 0L) return false;

        byte[] salt = Base64.decode(document.optString("salt", ""),
                Base64.DEFAULT);
        byte[] expected = Base64.decode(document.optString("verifier", ""),
                Base64.DEFAULT);
        byte[] actual = derive(credential.toCharArray(), salt);
        // Compares the stored and derived verifiers in constant time.
        boolean ok = MessageDigest.isEqual(expected, actual);
        java.util.Arrays.fill(actual, (byte) 0);

        try {
            if (ok) {
                document.put("failures", 0).put("waitUntil", 0L);
            } else {
                int failures = document.optInt("failures", 0) + 1;
                long wait = 0L;
                // Failures 1 to 4 only count. From the fifth on, the wait is 30 s shifted left by
                // failures minus five: 5 gives 30 s, 6 gives 60 s, and 11 gives 32 min. From 12 on
                // (30 s << 7 = 64 min) the one-hour cap applies, and capping the shift at 10 keeps
                // the value bounded for any failure count.
                if (failures >= FREE_FAILURES) {
                    // Lockout doubles with each failure past the free ones.
                    int level = failures - FREE_FAILURES;
                    wait = Math.min(MAX_WAIT_MS,
                            BASE_WAIT_MS << Math.min(10, level));
                }
                document.put("failures", failures)
                        .put("waitUntil", System.currentTimeMillis() + wait);
            }
            records.put(NAMESPACE, KEY,
                    document.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException ignored) {
            // The result is returned even if the record cannot be updated.
        }
        return ok;
    }

    private JSONObject load() {
        byte[] stored = records.get(NAMESPACE, KEY);
        if (stored == null) return null;
        try {
            return new JSONObject(new String(stored, StandardCharsets.UTF_8));
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Derives a 256-bit PBKDF2-HMAC-SHA1 value with 150,000 iterations, then zeroes both the
     * spec's password copy and the caller's char array, so callers pass a throwaway array such as
     * toCharArray() output.
     */
    private static byte[] derive(char[] credential, byte[] salt) {
        PBEKeySpec spec = new PBEKeySpec(credential, salt, ITERATIONS,
                KEY_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec)
                    .getEncoded();
        } catch (GeneralSecurityException error) {
            // A missing algorithm becomes an unchecked IllegalStateException.
            throw new IllegalStateException("Sperre konnte nicht sicher geprüft werden",
                    error);
        } finally {
            spec.clearPassword();
            java.util.Arrays.fill(credential, '\0');
        }
    }
}
