/*
 * Checks AppLockService against a fresh install from AppTest: a PIN is stored and verified,
 * repeated wrong PINs lead to a timed lockout, and validate returns a message for credentials
 * outside the rules and null otherwise.
 */
package de.obnevio.privatmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppLockServiceTest extends AppTest {
    @Test
    public void pinUnlocksAndWrongPinsLockOutAfterTheFreeTries() {
        AppLockService lock = new AppLockService(app);
        lock.setCredential(AppLockService.TYPE_PIN, "4711");
        // A second instance built on the same app reports the stored type, so the credential
        // persists beyond the object that set it.
        assertEquals(AppLockService.TYPE_PIN, new AppLockService(app).credentialType());
        assertTrue(lock.verify("4711"));

        // The first four wrong PINs each raise the count by one but impose no wait.
        for (int i = 1; i <= 4; i++) {
            assertFalse(lock.verify("0000"));
            assertEquals(i, lock.failures());
            assertEquals(0L, lock.remainingWaitMs());
        }
        // The fifth failure starts a wait longer than 25 seconds.
        assertFalse(lock.verify("0000"));
        assertTrue(lock.remainingWaitMs() > 25_000L);
        // During the lockout even the right PIN is refused and nothing is counted.
        assertFalse(lock.verify("4711"));
        assertEquals(5, lock.failures());
    }

    @Test
    public void credentialsOutsideTheRulesAreRefused() {
        // The messages are compared word for word, so rewording them in AppLockService breaks
        // these assertions.
        assertEquals("Die PIN muss aus 4 bis 16 Ziffern bestehen.",
                AppLockService.validate(AppLockService.TYPE_PIN, "12a4"));
        assertEquals("Die Passphrase muss 8 bis 128 Zeichen lang sein.",
                AppLockService.validate(AppLockService.TYPE_PASSPHRASE, "kurz"));
        assertNull(AppLockService.validate(AppLockService.TYPE_PASSPHRASE, "lang genug"));
    }
}
