/*
 * Writes and reads the encrypted backup file for BackupController. A backup holds every record of
 * the EncryptedRecordStore (account, keys, sessions, contacts, settings, attachments) and every
 * chat message of the MessageDatabase, in BackupFormat. Both run on the caller's worker thread and
 * return {records, messages}.
 */
package de.obnevio.privatmessenger;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class BackupService {
    private BackupService() {}

    static long[] export(Context context, Uri uri, char[] passphrase, Consumer<String> progress)
            throws IOException, GeneralSecurityException, JSONException {
        Context app = context.getApplicationContext();
        long[] counts = new long[2];
        try (OutputStream out = app.getContentResolver().openOutputStream(uri, "w")) {
            if (out == null) throw new IOException("Datei konnte nicht geöffnet werden");
            BackupFormat.Writer writer = new BackupFormat.Writer(out, passphrase, BackupFormat.DEFAULT_ITERATIONS);
            progress.accept("Konto und Einstellungen werden gesichert …");
            new EncryptedRecordStore(app).exportTo(entry -> {
                add(writer, entry);
                counts[0]++;
            });
            progress.accept("Nachrichten werden gesichert …");
            for (String[] row : MessageDatabase.open(app).all()) {
                JSONObject message = new JSONObject(row[1]);
                add(writer, BackupFormat.Entry.message(row[0], message.getString("peerId"),
                        message.getLong("createdAt"), row[1]));
                counts[1]++;
            }
            writer.finish();
        }
        return counts;
    }

    /**
     * Records are written in one transaction, so a wrong passphrase or a damaged file leaves the
     * account as it was; messages go to their own database as they are read.
     */
    static long[] restore(Context context, Uri uri, char[] passphrase, Consumer<String> progress)
            throws IOException, GeneralSecurityException {
        Context app = context.getApplicationContext();
        EncryptedRecordStore records = new EncryptedRecordStore(app);
        MessageDatabase messages = MessageDatabase.open(app);
        progress.accept("Sicherung wird entschlüsselt …");
        records.beginTransaction();
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Datei konnte nicht geöffnet werden");
            long[] counts = BackupFormat.read(in, passphrase, entry -> {
                if (entry.type == BackupFormat.TYPE_RECORD) {
                    records.put(entry.a, entry.b, entry.data);
                } else {
                    messages.put(entry.a, entry.b, entry.time, new String(entry.data, StandardCharsets.UTF_8));
                }
            });
            records.setTransactionSuccessful();
            return counts;
        } finally {
            records.endTransaction();
        }
    }

    private static void add(BackupFormat.Writer writer, BackupFormat.Entry entry) throws IOException {
        try {
            writer.add(entry);
        } catch (GeneralSecurityException e) {
            throw new IOException("Sicherung konnte nicht verschlüsselt werden", e);
        }
    }
}
