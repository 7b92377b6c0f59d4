/*
 * Renders a 64-character hex code as a QR bitmap and saves it as a PNG in the app cache. It then
 * decodes the file, expects the same code back, and checks that matching tolerates a trailing
 * newline but rejects a changed code.
 */
package de.obnevio.privatmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerificationQrTest {
    @Test
    public void codeShownAsQrIsReadBackFromAPhoto() throws Exception {
        String code = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        Bitmap qr = VerificationQr.createBitmap(code);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String scanned = VerificationQr.decodePhoto(photo);
        assertEquals(code, scanned);
        assertTrue(VerificationQr.matches(scanned + "\n", code));
        // Replacing 'f' with 'e' changes four characters of the code, one in each 16-character
        // block.
        assertFalse(VerificationQr.matches(scanned, code.replace('f', 'e')));
    }
}
