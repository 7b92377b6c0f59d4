/*
 * Checks two properties of EncryptedRecordStore. Writes made between beginTransaction and
 * endTransaction, with nothing marking success in between, are rolled back. Neither record values
 * nor keys appear as readable text in any file of the database directory.
 */
package de.obnevio.privatmessenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class EncryptedRecordStoreTest extends AppTest {
    @Test
    public void unfinishedTransactionRollsBackAndNothingIsStoredInPlainText() throws Exception {
        EncryptedRecordStore records = new EncryptedRecordStore(app);
        records.put("contacts", "alice-account", "Alice Wunderland".getBytes(StandardCharsets.UTF_8));
        records.beginTransaction();
        try {
            records.put("contacts", "bob-account", new byte[]{1});
            records.delete("contacts", "alice-account");
        } finally {
            // endTransaction sits in finally so it runs even if a write throws; with no success
            // mark, both the put and the delete are discarded.
            records.endTransaction();
        }
        // A second instance reads the result, so the assertions reflect stored data rather than
        // the first object.
        EncryptedRecordStore other = new EncryptedRecordStore(app);
        assertNull(other.get("contacts", "bob-account"));
        assertArrayEquals("Alice Wunderland".getBytes(StandardCharsets.UTF_8), other.get("contacts", "alice-account"));
        assertEquals(1, other.count("contacts"));
        assertEquals("alice-account", other.list("contacts").keySet().iterator().next());

        // getDatabasePath("x") is used only for its parent directory, so every file beside the
        // database is scanned as well.
        for (File file : app.getDatabasePath("x").getParentFile().listFiles()) {
            // ISO-8859-1 maps each byte to exactly one char, so any raw bytes can be searched as a
            // string without decoding errors.
            String bytes = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            assertFalse(bytes.contains("Wunderland"));
            assertFalse(bytes.contains("alice-account"));
        }
    }
}
