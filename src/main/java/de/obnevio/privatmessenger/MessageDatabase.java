/*
 * Keeps chat messages in a SQLCipher-encrypted SQLite table, reached through one lazily created
 * shared instance. open loads the native library, gets a 32-byte database key from
 * loadOrCreateKey, opens the database with it, and creates the messages table and index before any
 * query runs. The database key is random and lives on disk only as AES-GCM ciphertext under a
 * wrapping key held in the Android Keystore; wrapKey creates that wrapping key on first use. Every
 * data method is synchronized on the one instance, so calls on the one connection run one at a
 * time.
 */
package de.obnevio.privatmessenger;

import android.app.KeyguardManager;
import android.content.Context;
import android.database.Cursor;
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
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

final class MessageDatabase {

  private static final String DB_FILE = "ciphernote-messages.db";
  private static final String KEY_FILE = "ciphernote-messages.key";
  /**
   * Keystore alias of the AES-256 wrapping key; the key file can only be decrypted while this
   * entry exists.
   */
  private static final String WRAP_ALIAS = "ciphernote.msgdb.wrap.v1";
  private static final int KEY_BYTES = 32;
  private static final int IV_BYTES = 12;
  /**
   * Passed as GCM associated data on both encrypt and decrypt, so the stored key only decrypts
   * when the same bytes are supplied again.
   */
  private static final byte[] KEY_AAD =
    "ciphernote-msgdb-key".getBytes(StandardCharsets.UTF_8);

  /**
   * Set only after a successful open, so a failed open leaves it null and the next call tries
   * again.
   */
  private static MessageDatabase instance;

  private final SQLiteDatabase db;

  private MessageDatabase(SQLiteDatabase db) {
    this.db = db;
  }

  static synchronized MessageDatabase open(Context context) throws IOException {
    if (instance != null) return instance;
    Context app = context.getApplicationContext();
    // The native SQLCipher code must be loaded before the first SQLiteDatabase call below.
    System.loadLibrary("sqlcipher");
    byte[] key = loadOrCreateKey(app);
    try {
      File file = app.getDatabasePath(DB_FILE);
      // The databases directory may not exist yet on a fresh install, and opening would fail
      // without it.
      file.getParentFile().mkdirs();
      // A copy is passed so this method still holds the original and can zero it on both the
      // success and failure paths.
      SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
        file.getAbsolutePath(),
        key.clone(),
        null,
        null);
      Arrays.fill(key, (byte) 0);
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS messages ("
          + "id TEXT PRIMARY KEY, "
          + "peer TEXT NOT NULL, "
          + "created_at INTEGER NOT NULL, "
          + "data TEXT NOT NULL)");
      // Serves the per-peer queries, which filter on peer and sort by created_at then id.
      db.execSQL(
        "CREATE INDEX IF NOT EXISTS messages_peer_time "
          + "ON messages(peer, created_at, id)");
      instance = new MessageDatabase(db);
      return instance;
    } catch (RuntimeException e) {
      Arrays.fill(key, (byte) 0);
      throw new IOException("Message database could not be opened", e);
    }
  }

  /**
   * Because id is the primary key, writing an existing id replaces that row rather than adding a
   * second one.
   */
  synchronized void put(String id, String peer, long createdAt, String data) {
    db.execSQL(
      "INSERT OR REPLACE INTO messages (id, peer, created_at, data) "
        + "VALUES (?, ?, ?, ?)",
      new Object[] { id, peer, createdAt, data });
  }

  synchronized void delete(String id) {
    db.execSQL("DELETE FROM messages WHERE id = ?", new Object[] { id });
  }

  /**
   * Matches rows whose data text contains the substring "receiptId":"<receiptId>", so it depends
   * on data being stored with that exact quoting and no spaces.
   */
  synchronized boolean hasMessageWithReceipt(String peer, String receiptId) {
    Cursor cursor = db.rawQuery(
      "SELECT 1 FROM messages WHERE peer = ? AND data LIKE ? LIMIT 1",
      new String[] {
        peer,
        "%\"receiptId\":\"" + receiptId + "\"%"
      });
    try {
      return cursor.moveToFirst();
    } finally {
      cursor.close();
    }
  }

  synchronized String get(String id) {
    Cursor cursor = db.rawQuery(
      "SELECT data FROM messages WHERE id = ?", new String[] { id });
    try {
      // An unknown id yields null rather than an exception.
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    } finally {
      cursor.close();
    }
  }

  synchronized int count(String peer) {
    Cursor cursor = db.rawQuery(
      "SELECT COUNT(*) FROM messages WHERE peer = ?",
      new String[] { peer });
    try {
      return cursor.moveToFirst() ? cursor.getInt(0) : 0;
    } finally {
      cursor.close();
    }
  }

  /** Returns [id, data] pairs, oldest first. */
  synchronized List<String[]> newest(String peer, int limit) {
    // Takes the newest rows first, then reverses them. With created_at 1 to 5 and limit 3, the
    // query gives 5,4,3 and the caller receives 3,4,5.
    List<String[]> rows = new ArrayList<>();
    Cursor cursor = db.rawQuery(
      "SELECT id, data FROM messages WHERE peer = ? "
        + "ORDER BY created_at DESC, id DESC LIMIT ?",
      new String[] { peer, String.valueOf(limit) });
    try {
      while (cursor.moveToNext()) {
        rows.add(new String[] { cursor.getString(0), cursor.getString(1) });
      }
    } finally {
      cursor.close();
    }
    Collections.reverse(rows);
    return rows;
  }

  /** Returns [id, peer, data] for the newest message of every contact. */
  synchronized List<String[]> latestPerContact() {
    List<String[]> rows = new ArrayList<>();
    // The subquery finds each peer's largest created_at, and the join keeps rows at that time. The
    // outer GROUP BY m.peer reduces ties at the same timestamp to one row per peer.
    Cursor cursor = db.rawQuery(
      "SELECT m.id, m.peer, m.data FROM messages m "
        + "JOIN (SELECT peer, MAX(created_at) AS newest FROM messages "
        + "GROUP BY peer) g ON m.peer = g.peer AND m.created_at = g.newest "
        + "GROUP BY m.peer",
      null);
    try {
      while (cursor.moveToNext()) {
        rows.add(new String[] {
          cursor.getString(0), cursor.getString(1), cursor.getString(2)
        });
      }
    } finally {
      cursor.close();
    }
    return rows;
  }

  /** Returns [id, data] pairs, oldest first, for one paginated window. */
  synchronized List<String[]> window(String peer, int offset, int limit) {
    List<String[]> rows = new ArrayList<>();
    // Counts from the newest end. With offset 50 and limit 25, it returns the 51st to 75th newest
    // rows, reordered oldest first.
    Cursor cursor = db.rawQuery(
      "SELECT id, data FROM messages WHERE peer = ? "
        + "ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?",
      new String[] { peer, String.valueOf(limit), String.valueOf(offset) });
    try {
      while (cursor.moveToNext()) {
        rows.add(new String[] { cursor.getString(0), cursor.getString(1) });
      }
    } finally {
      cursor.close();
    }
    Collections.reverse(rows);
    return rows;
  }

  /** Every stored row: [id, data]. */
  synchronized List<String[]> all() {
    List<String[]> rows = new ArrayList<>();
    // Unordered and unpaged; the whole table is loaded into memory.
    Cursor cursor = db.rawQuery("SELECT id, data FROM messages", null);
    try {
      while (cursor.moveToNext()) {
        rows.add(new String[] { cursor.getString(0), cursor.getString(1) });
      }
    } finally {
      cursor.close();
    }
    return rows;
  }

  synchronized int countAll() {
    Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM messages", null);
    try {
      return cursor.moveToFirst() ? cursor.getInt(0) : 0;
    } finally {
      cursor.close();
    }
  }

  /**
   * Clears rows only; the table, index, database file and key file remain.
   */
  synchronized void deleteAll() {
    db.execSQL("DELETE FROM messages");
  }

  private static byte[] loadOrCreateKey(Context context) throws IOException {
    File keyFile = new File(context.getFilesDir(), KEY_FILE);
    try {
      // A missing key file means first run, which is the only case in which wrapKey may create a
      // new Keystore key.
      SecretKey wrapKey = wrapKey(context, !keyFile.exists());
      if (keyFile.exists()) {
        byte[] data = readAll(keyFile);
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        byte[] iv = new byte[IV_BYTES];
        input.readFully(iv);
        // Whatever follows the 12-byte IV is ciphertext plus the 16-byte GCM tag, so a 32-byte key
        // gives a 60-byte file.
        byte[] encrypted = new byte[input.available()];
        input.readFully(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A tampered file, the wrong wrapping key or a different AAD makes doFinal throw, and that
        // failure becomes an IOException below.
        cipher.init(Cipher.DECRYPT_MODE, wrapKey, new GCMParameterSpec(128, iv));
        cipher.updateAAD(KEY_AAD);
        return cipher.doFinal(encrypted);
      }
      byte[] dbKey = new byte[KEY_BYTES];
      new SecureRandom().nextBytes(dbKey);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is supplied, so the provider generates one; it is read back with getIV and stored
      // ahead of the ciphertext.
      cipher.init(Cipher.ENCRYPT_MODE, wrapKey);
      cipher.updateAAD(KEY_AAD);
      byte[] encrypted = cipher.doFinal(dbKey);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(cipher.getIV());
      out.write(encrypted);
      // The file is replaced, and sync forces it to storage before the key is used to create the
      // database.
      try (FileOutputStream output = new FileOutputStream(keyFile)) {
        output.write(out.toByteArray());
        output.getFD().sync();
      }
      return dbKey;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Message database key could not be prepared", e);
    }
  }

  /**
   * Returns the existing Keystore key when present. It creates one only when creating is true, so
   * a key file whose wrapping key has gone fails instead of being silently orphaned.
   */
  private static SecretKey wrapKey(Context context, boolean creating) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (keyStore.containsAlias(WRAP_ALIAS)) {
      return (SecretKey) keyStore.getKey(WRAP_ALIAS, null);
    }
    if (!creating) {
      throw new IOException("Message database key is missing from the Keystore");
    }
    KeyguardManager keyguard =
      (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    // isDeviceSecure is true only when a PIN, pattern, password or SIM lock is set.
    boolean authenticationAvailable = keyguard != null && keyguard.isDeviceSecure();
    KeyGenParameterSpec.Builder builder =
      new KeyGenParameterSpec.Builder(
        WRAP_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256);
    // setUnlockedDeviceRequired exists from API 28. Once set, the key cannot be used while the
    // device is locked, so open fails in that state.
    if (authenticationAvailable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      builder.setUnlockedDeviceRequired(true);
    }
    KeyGenerator generator =
      KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(builder.build());
    return generator.generateKey();
  }

  /**
   * Reads the file in 4096-byte chunks until end of stream, so files of any length are returned
   * whole.
   */
  private static byte[] readAll(File file) throws IOException {
    try (FileInputStream input = new FileInputStream(file)) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * Formats each byte as two lowercase hex digits, with negative bytes shown unsigned (-1 becomes
   * "ff"). The result is always twice the input length.
   */
  private static String toHex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      builder.append(String.format(Locale.ROOT, "%02x", value));
    }
    return builder.toString();
  }
}
