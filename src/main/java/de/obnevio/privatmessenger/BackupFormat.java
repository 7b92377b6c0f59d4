/*
 * Defines and implements an encrypted, streamed backup container: a header carrying magic,
 * version, iteration count and salt, followed by length-prefixed AES-GCM entries. A 32-byte AES
 * key comes from a hand-written single-block PBKDF2-HMAC-SHA256 over the passphrase and salt.
 * Writer seals each Entry under a fresh random nonce, binds it through the AAD to the header and
 * its running index, and counts records and messages; finish appends a type-0 entry holding those
 * counts. read reverses this one entry at a time into a Sink and returns only when the end entry's
 * counts match and no bytes follow.
 */
package de.obnevio.privatmessenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Verschluesseltes Sicherungsformat fuer die Chat-Uebernahme auf ein neues Geraet.
 *
 * <p>Aufbau der Datei:</p>
 * <pre>
 *   "CNBAK" 0x00          Magic
 *   u8                    Format-Version (1)
 *   u32 BE                PBKDF2-Iterationen (HMAC-SHA256)
 *   16 Byte               Salt
 *   Eintraege ...         u32 BE Ciphertext-Laenge, 12 Byte Nonce, AES-GCM-Ciphertext;
 *                         jeder Eintrag ist mit seinem Index im AAD gebunden
 *                         (Schutz gegen Umsortieren/Streichen). Der letzte
 *                         Eintrag hat Typ 0 und als Daten die
 *                         Zaehler u64 BE Datensaetze + u64 BE Nachrichten.
 * </pre>
 *
 * <p>Klartext-Eintrag (nur nach dem Entschluesseln sichtbar):
 * u8 Typ (1 = Datensatz, 2 = Nachricht), UTF String a,
 * UTF String b, u64 BE Zeit, u32 BE Laenge + Daten.</p>
 */
final class BackupFormat {

    static final byte[] MAGIC = {'C', 'N', 'B', 'A', 'K', 0x00};
    static final int VERSION = 1;
    /** Standardanzahl der PBKDF2-HMAC-SHA256-Iterationen. */
    static final int DEFAULT_ITERATIONS = 310_000;
    /** Mindestlaenge der Passphrase. */
    static final int MIN_PASSPHRASE = 12;

    private static final int SALT_BYTES = 16;
    private static final int NONCE_BYTES = 12;
    /**
     * Caps the ciphertext length taken from the file, so a corrupt length cannot trigger a huge
     * allocation before any tag is checked.
     */
    private static final int MAX_ENTRY = 64 * 1024 * 1024;

    static final byte TYPE_END = 0;
    static final byte TYPE_RECORD = 1;
    static final byte TYPE_MESSAGE = 2;

    private BackupFormat() {}

    /** PBKDF2-HMAC-SHA256, erster Block (32 Byte). */
    static byte[] pbkdf2(char[] passphrase, byte[] salt, int iterations) throws GeneralSecurityException {
        byte[] utf8 = new String(passphrase).getBytes(StandardCharsets.UTF_8);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Leerer Schluessel waere fuer SecretKeySpec ungueltig.
            mac.init(new SecretKeySpec(utf8.length == 0 ? new byte[1] : utf8, "HmacSHA256"));
            mac.update(salt);
            // Appending block number 1 as a big-endian int gives U1; since HMAC-SHA256 yields 32
            // bytes, this single block is the whole key.
            mac.update(new byte[] {0, 0, 0, 1});
            byte[] u = mac.doFinal();
            byte[] result = u.clone();
            // Each further U is the HMAC of the previous one, XORed into result; for iterations of
            // 1 or less the loop is skipped and result is U1 alone.
            for (int i = 1; i < iterations; i++) {
                u = mac.doFinal(u);
                for (int j = 0; j < result.length; j++) {
                    result[j] ^= u[j];
                }
            }
            return result;
        } finally {
            Arrays.fill(utf8, (byte) 0);
        }
    }

    private static byte[] header(int iterations, byte[] salt) {
        // Header length is 6 magic + 1 version + 4 iterations + 16 salt = 27 bytes.
        return ByteBuffer.allocate(MAGIC.length + 5 + salt.length)
                .put(MAGIC).put((byte) VERSION).putInt(iterations).put(salt).array();
    }

    private static byte[] aad(byte[] header, long index) {
        // The AAD is the header plus an 8-byte index, e.g. 35 bytes for entry 0; altering the salt
        // or iteration count therefore breaks every tag.
        return ByteBuffer.allocate(header.length + 8).put(header).putLong(index).array();
    }

    /** Ein Klartext-Eintrag. */
    static final class Entry {
        final byte type;
        final String a;
        final String b;
        final long time;
        /**
         * The constructor stores the array reference as given.
         */
        final byte[] data;

        Entry(byte type, String a, String b, long time, byte[] data) {
            this.type = type;
            this.a = a;
            this.b = b;
            this.time = time;
            this.data = data;
        }

        static Entry record(String a, String b, byte[] data) {
            return new Entry(TYPE_RECORD, a, b, 0, data);
        }

        /**
         * The message text is stored as UTF-8 bytes in data.
         */
        static Entry message(String a, String b, long time, String text) {
            return new Entry(TYPE_MESSAGE, a, b, time,
                    text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Schreibt ein Backup Eintrag fuer Eintrag. */
    static final class Writer implements AutoCloseable {
        private final DataOutputStream out;
        private final byte[] header;
        private final SecretKeySpec key;
        private final SecureRandom random = new SecureRandom();
        /**
         * Counts every sealed entry, the end entry included, and must advance exactly like the
         * reader's index.
         */
        private long index;
        private long records;
        private long messages;
        private boolean finished;

        Writer(OutputStream stream, char[] passphrase, int iterations) throws IOException, GeneralSecurityException {
            this.out = new DataOutputStream(stream);
            byte[] salt = new byte[SALT_BYTES];
            // A new salt per writer means the same passphrase yields a different key for every
            // file.
            random.nextBytes(salt);
            this.header = header(iterations, salt);
            out.write(header);
            byte[] keyBytes = pbkdf2(passphrase, salt, iterations);
            this.key = new SecretKeySpec(keyBytes, "AES");
            Arrays.fill(keyBytes, (byte) 0);
        }

        void add(Entry entry) throws IOException, GeneralSecurityException {
            if (entry.type == TYPE_RECORD) {
                records++;
            } else if (entry.type == TYPE_MESSAGE) {
                messages++;
            }
            // writeUTF stores a and b with a 2-byte length, so either string over 65535 encoded
            // bytes throws UTFDataFormatException.
            ByteArrayOutputStream plain = new ByteArrayOutputStream(entry.data.length + 64);
            DataOutputStream body = new DataOutputStream(plain);
            body.writeByte(entry.type);
            body.writeUTF(entry.a);
            body.writeUTF(entry.b);
            body.writeLong(entry.time);
            body.writeInt(entry.data.length);
            body.write(entry.data);
            body.flush();
            byte[] bytes = plain.toByteArray();

            byte[] nonce = new byte[NONCE_BYTES];
            random.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A new Cipher and a fresh random 12-byte nonce for every entry, so no nonce is
            // deliberately repeated under this key.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad(header, index++));
            // sealed is the ciphertext plus the 16-byte tag, so it is exactly 16 bytes longer than
            // the plaintext.
            byte[] sealed = cipher.doFinal(bytes);
            Arrays.fill(bytes, (byte) 0);
            // The length prefix covers ciphertext and tag only, not the nonce that follows it.
            out.writeInt(sealed.length);
            out.write(nonce);
            out.write(sealed);
        }

        /** Schliesst den Container mit dem Endvermerk ab (Zaehler zum Kontrollieren). */
        void finish() throws IOException, GeneralSecurityException {
            // The counts exclude the end entry itself, since add counts only types 1 and 2.
            byte[] counts = ByteBuffer.allocate(16).putLong(records).putLong(messages).array();
            add(new Entry(TYPE_END, "", "", 0, counts));
            out.flush();
            finished = true;
        }

        /** Ob {@link #finish()} gelaufen ist. */
        boolean isFinished() {
            return finished;
        }

        @Override
        public void close() throws IOException {
            // Only flushes, without closing the stream or calling finish; a writer closed without
            // finish leaves no end entry, and read then reports the file as incomplete.
            out.flush();
        }
    }

    /** Empfaenger eines Klartext-Eintrags aus {@link #read}. */
    interface Sink {
        void accept(Entry entry) throws IOException;
    }

    /**
     * Liest einen Backup-Container und reicht jeden Klartext-Eintrag an
     * {@code sink} weiter; gibt {@code {records, messages}} zurueck. Nur ein
     * Eintrag liegt je im Speicher.
     *
     * @throws BadPassphraseException falsche Passphrase oder beschaedigtes Backup
     * @throws IOException kaputte oder unbekannte Datei
     */
    static long[] read(InputStream stream, char[] passphrase, Sink sink) throws IOException, GeneralSecurityException {
        DataInputStream in = new DataInputStream(stream);
        byte[] magic = new byte[MAGIC.length];
        in.readFully(magic);
        if (!Arrays.equals(magic, MAGIC)) {
            throw new IOException("Keine CipherNote-Sicherung");
        }
        int version = in.readUnsignedByte();
        if (version != VERSION) {
            throw new IOException("Unbekannte Version der Sicherung: " + version);
        }
        int iterations = in.readInt();
        // Untergrenze gegen Herunterstufen, Obergrenze gegen Hängenbleiben.
        if (iterations < 10_000 || iterations > 10_000_000) {
            throw new IOException("Ungültige Sicherung");
        }
        byte[] salt = new byte[SALT_BYTES];
        in.readFully(salt);
        byte[] header = header(iterations, salt);
        // Key derivation runs before any entry is checked, so a wrong passphrase costs the full
        // iteration time and only shows at the first tag check.
        byte[] keyBytes = pbkdf2(passphrase, salt, iterations);
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Arrays.fill(keyBytes, (byte) 0);

        long records = 0, messages = 0;
        long index = 0;
        while (true) {
            int length;
            try {
                // A clean end of stream at an entry boundary means the end entry never arrived.
                length = in.readInt();
            } catch (EOFException e) {
                throw new IOException("Sicherung ist unvollständig");
            }
            // Ciphertext muss laenger als das 16-Byte-GCM-Tag sein.
            if (length <= 16 || length > MAX_ENTRY) {
                throw new IOException("Ungültige Sicherung");
            }
            byte[] nonce = new byte[NONCE_BYTES];
            in.readFully(nonce);
            byte[] sealed = new byte[length];
            // A file cut inside an entry makes readFully throw EOFException, which reaches the
            // caller as a plain IOException.
            in.readFully(sealed);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            // A dropped, duplicated or reordered entry is read under a different index, so its AAD
            // differs and its tag fails.
            cipher.updateAAD(aad(header, index++));
            byte[] bytes;
            try {
                bytes = cipher.doFinal(sealed);
            } catch (AEADBadTagException e) {
                // Every tag failure lands here, so a wrong passphrase and modified data cannot be
                // told apart.
                throw new BadPassphraseException();
            }
            DataInputStream plain = new DataInputStream(new ByteArrayInputStream(bytes));
            byte type = plain.readByte();
            String a = plain.readUTF();
            String b = plain.readUTF();
            long time = plain.readLong();
            byte[] data = new byte[plain.readInt()];
            plain.readFully(data);
            // Only the decrypted buffer is wiped; data is a separate copy handed on to the sink.
            Arrays.fill(bytes, (byte) 0);

            if (type == TYPE_END) {
                ByteBuffer counts = ByteBuffer.wrap(data);
                if (counts.getLong() != records || counts.getLong() != messages) {
                    throw new IOException("Sicherung ist unvollständig");
                }
                // Bytes after the end entry are rejected even when every tag verified.
                if (in.read() != -1) {
                    throw new IOException("Ungültige Sicherung");
                }
                return new long[] {records, messages};
            }
            if (type == TYPE_RECORD) {
                records++;
            } else if (type == TYPE_MESSAGE) {
                messages++;
            } else {
                throw new IOException("Ungültige Sicherung");
            }
            // The sink sees an entry only after its tag verified, but it may already hold entries
            // from a file that later fails the end-count or trailing-byte checks.
            sink.accept(new Entry(type, a, b, time, data));
        }
    }

    /** Passphrase falsch oder Backup verändert (AEAD-Auth-Tag ungültig). */
    static final class BadPassphraseException extends IOException {
        /**
         * Extends IOException to fit read's declared exceptions, so callers must catch it before a
         * general IOException handler.
         */
        BadPassphraseException() {
            super("Passphrase falsch oder Datei verändert");
        }
    }
}
