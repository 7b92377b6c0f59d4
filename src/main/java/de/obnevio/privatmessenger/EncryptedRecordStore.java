/*
 * The app's encrypted store of small records: namespace and key to bytes. Every instance in the
 * process shares one SQLite database and one data key, so a fresh instance sees what others
 * wrote. Values are sealed with AES-256-GCM under a random data key; the data key is wrapped by
 * an AndroidKeyStore key, the same way MessageDatabase keeps its key. Namespaces and keys are
 * stored only as HMAC lookups; the names themselves travel inside the sealed value.
 */
package de.obnevio.privatmessenger;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedRecordStore implements AutoCloseable {
    /** Thrown while the device keeps the store's key locked; the data is unreadable until unlock. */
    public static final class KeyLockedException extends RuntimeException {
        KeyLockedException(Throwable cause) {
            super("Der Schlüssel ist gesperrt, bis das Gerät entsperrt wird", cause);
        }
    }

    private static final String DB_FILE = "ciphernote-records.db";
    private static final String KEY_FILE = "ciphernote-records.key";
    private static final String WRAP_ALIAS = "ciphernote.records.wrap.v1";
    private static final byte[] KEY_AAD = "ciphernote-records-key".getBytes(StandardCharsets.UTF_8);
    private static final int KEY_BYTES = 32;
    private static final int IV_BYTES = 12;

    private static SQLiteDatabase database;
    private static SecretKeySpec sealKey;
    private static SecretKeySpec lookupKey;

    private final SecureRandom random = new SecureRandom();
    private volatile boolean closed;

    public EncryptedRecordStore(Context context) {
        open(context.getApplicationContext());
    }

    private static synchronized void open(Context app) {
        // The first successful open is kept for the life of the process.
        if (database != null) return;
        byte[] dataKey = loadOrCreateKey(app);
        try {
            sealKey = new SecretKeySpec(dataKey, "AES");
            Mac derive = Mac.getInstance("HmacSHA256");
            derive.init(new SecretKeySpec(dataKey, "HmacSHA256"));
            lookupKey = new SecretKeySpec(
                    derive.doFinal("record-lookup".getBytes(StandardCharsets.UTF_8)), "HmacSHA256");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Datenspeicher konnte nicht vorbereitet werden", e);
        } finally {
            Arrays.fill(dataKey, (byte) 0);
        }
        File file = app.getDatabasePath(DB_FILE);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS records ("
                + "ns TEXT NOT NULL, k TEXT NOT NULL, v BLOB NOT NULL, PRIMARY KEY (ns, k))");
        database = db;
    }

    public byte[] get(String namespace, String key) {
        String ns = lookup(namespace);
        try (Cursor cursor = db().rawQuery("SELECT v FROM records WHERE ns = ? AND k = ?",
                new String[]{ns, lookup(namespace + '\0' + key)})) {
            if (!cursor.moveToFirst()) return null;
            Record record = unseal(ns, cursor.getBlob(0));
            if (!record.key.equals(key)) throw new IllegalStateException("Gespeicherter Datensatz ist beschädigt");
            return record.value;
        }
    }

    public void put(String namespace, String key, byte[] value) {
        ContentValues row = new ContentValues();
        row.put("ns", lookup(namespace));
        row.put("k", lookup(namespace + '\0' + key));
        row.put("v", seal(row.getAsString("ns"), namespace, key, value));
        db().insertWithOnConflict("records", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(String namespace, String key) {
        db().delete("records", "ns = ? AND k = ?",
                new String[]{lookup(namespace), lookup(namespace + '\0' + key)});
    }

    /** A mutable copy of the namespace, key to value, in the order the records were written. */
    public Map<String, byte[]> list(String namespace) {
        Map<String, byte[]> result = new LinkedHashMap<>();
        String ns = lookup(namespace);
        try (Cursor cursor = db().rawQuery("SELECT v FROM records WHERE ns = ? ORDER BY rowid",
                new String[]{ns})) {
            while (cursor.moveToNext()) {
                Record record = unseal(ns, cursor.getBlob(0));
                result.put(record.key, record.value);
            }
        }
        return result;
    }

    /** Hands every record of every namespace to the backup, one at a time. */
    void exportTo(BackupFormat.Sink sink) throws IOException {
        try (Cursor cursor = db().rawQuery("SELECT ns, v FROM records ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                Record record = unseal(cursor.getString(0), cursor.getBlob(1));
                sink.accept(BackupFormat.Entry.record(record.namespace, record.key, record.value));
            }
        }
    }

    /** Deletes every record of every namespace, as when the account is deleted. */
    public void deleteAll() {
        db().delete("records", null, null);
    }

    public int count(String namespace) {
        try (Cursor cursor = db().rawQuery("SELECT COUNT(*) FROM records WHERE ns = ?",
                new String[]{lookup(namespace)})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * SQLite semantics: the transaction belongs to the calling thread, and endTransaction commits
     * only after setTransactionSuccessful; otherwise every write since begin is rolled back.
     */
    public void beginTransaction() {
        db().beginTransaction();
    }

    public void setTransactionSuccessful() {
        db().setTransactionSuccessful();
    }

    public void endTransaction() {
        db().endTransaction();
    }

    /** Closes this instance only; the shared database stays open for the other instances. */
    @Override
    public void close() {
        closed = true;
    }

    private SQLiteDatabase db() {
        if (closed) throw new IllegalStateException("Datenspeicher ist geschlossen");
        return database;
    }

    /** Lookups are bound as hex text, so the SQL takes only string parameters. */
    private static String lookup(String name) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(lookupKey);
            byte[] digest = mac.doFinal(name.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Datenspeicher ist nicht verfügbar", e);
        }
    }

    /**
     * Layout: IV, then GCM over (namespace, key, value), each name with its length; the row's
     * namespace lookup is the AAD, so a value cannot be moved to another namespace.
     */
    private byte[] seal(String ns, String namespace, String key, byte[] value) {
        try {
            byte[] space = namespace.getBytes(StandardCharsets.UTF_8);
            byte[] name = key.getBytes(StandardCharsets.UTF_8);
            ByteBuffer plain = ByteBuffer.allocate(8 + space.length + name.length + value.length);
            plain.putInt(space.length).put(space).putInt(name.length).put(name).put(value);
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sealKey, new GCMParameterSpec(128, iv));
            cipher.updateAAD(ns.getBytes(StandardCharsets.UTF_8));
            byte[] sealed = cipher.doFinal(plain.array());
            return ByteBuffer.allocate(IV_BYTES + sealed.length).put(iv).put(sealed).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Datensatz konnte nicht verschlüsselt werden", e);
        }
    }

    private static final class Record {
        final String namespace;
        final String key;
        final byte[] value;

        Record(String namespace, String key, byte[] value) {
            this.namespace = namespace;
            this.key = key;
            this.value = value;
        }
    }

    private static Record unseal(String ns, byte[] stored) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, sealKey, new GCMParameterSpec(128, stored, 0, IV_BYTES));
            cipher.updateAAD(ns.getBytes(StandardCharsets.UTF_8));
            ByteBuffer plain = ByteBuffer.wrap(cipher.doFinal(stored, IV_BYTES, stored.length - IV_BYTES));
            String namespace = readName(plain);
            String key = readName(plain);
            byte[] value = new byte[plain.remaining()];
            plain.get(value);
            return new Record(namespace, key, value);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalStateException("Gespeicherter Datensatz ist beschädigt", e);
        }
    }

    private static String readName(ByteBuffer plain) {
        byte[] name = new byte[plain.getInt()];
        plain.get(name);
        return new String(name, StandardCharsets.UTF_8);
    }

    /** The data key file holds the 12-byte IV and the wrapped 32-byte key with its GCM tag. */
    private static byte[] loadOrCreateKey(Context context) {
        File keyFile = new File(context.getFilesDir(), KEY_FILE);
        try {
            SecretKey wrapKey = wrapKey(context, !keyFile.exists());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (keyFile.exists()) {
                byte[] data;
                try (FileInputStream input = new FileInputStream(keyFile)) {
                    data = input.readAllBytes();
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                byte[] iv = new byte[IV_BYTES];
                in.readFully(iv);
                byte[] wrapped = new byte[in.available()];
                in.readFully(wrapped);
                cipher.init(Cipher.DECRYPT_MODE, wrapKey, new GCMParameterSpec(128, iv));
                cipher.updateAAD(KEY_AAD);
                return cipher.doFinal(wrapped);
            }
            byte[] dataKey = new byte[KEY_BYTES];
            new SecureRandom().nextBytes(dataKey);
            cipher.init(Cipher.ENCRYPT_MODE, wrapKey);
            cipher.updateAAD(KEY_AAD);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(cipher.getIV());
            out.write(cipher.doFinal(dataKey));
            try (FileOutputStream output = new FileOutputStream(keyFile)) {
                output.write(out.toByteArray());
                // Synced before the first record is written with it.
                output.getFD().sync();
            }
            return dataKey;
        } catch (InvalidKeyException locked) {
            // The keystore refuses the wrap key while the device is locked.
            throw new KeyLockedException(locked);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Datenspeicher-Schlüssel konnte nicht geladen werden", e);
        }
    }

    private static SecretKey wrapKey(Context context, boolean creating) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(WRAP_ALIAS)) {
            return (SecretKey) keyStore.getKey(WRAP_ALIAS, null);
        }
        if (!creating) {
            throw new IOException("Datenspeicher-Schlüssel fehlt im Keystore");
        }
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(WRAP_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        // As for the message database: with a secure lock screen the key is usable only while the
        // device is unlocked.
        if (keyguard != null && keyguard.isDeviceSecure() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setUnlockedDeviceRequired(true);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(builder.build());
        return generator.generateKey();
    }
}
