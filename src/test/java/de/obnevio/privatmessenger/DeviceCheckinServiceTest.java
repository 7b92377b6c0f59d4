/*
 * Exercises the device check-in deadline kept by DeviceCheckinService. The tests cover setting a
 * PIN and a period in days, renewing with that PIN, expiry once the stored deadline has passed,
 * and unlocking an expired device. They also count wrong PINs until the device is marked
 * compromised. Each test reaches these states by calling configure and then editing stored fields
 * with rewrite from AppTest, so no test waits for real time to pass.
 */
package de.obnevio.privatmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceCheckinServiceTest extends AppTest {
    @Test
    public void configureRenewAndWrongPin() {
        DeviceCheckinService checkin = new DeviceCheckinService(app);
        checkin.configure("1357", 7);
        assertTrue(checkin.isConfigured());
        // Seven days in milliseconds is 7 × 86,400,000 = 604,800,000; the one-minute margin below
        // it allows for time spent between configure and remainingMillis.
        long week = 7 * 86_400_000L;
        assertTrue(checkin.remainingMillis() > week - 60_000L);

        // A wrong PIN is refused, and the renewal right after still succeeds, so one wrong try
        // before the deadline does not block renewal.
        assertFalse(checkin.renew("0000"));
        // A second instance over the same app accepts the PIN, so the configuration is read back
        // from storage rather than held only by checkin.
        assertTrue(new DeviceCheckinService(app).renew("1357"));
        assertFalse(checkin.isExpired());
    }

    @Test
    public void passedDeadlineExpiresAndOnlyTheRightPinLiftsIt() throws Exception {
        DeviceCheckinService checkin = new DeviceCheckinService(app);
        checkin.configure("1357", 7);
        // Moving the stored deadline one millisecond into the past makes the device expired
        // without waiting out the seven days.
        rewrite("device-checkin", "config", "deadline", System.currentTimeMillis() - 1);

        assertTrue(checkin.isExpired());
        assertFalse("renewal is refused once the deadline has passed", checkin.renew("1357"));
        assertTrue(DeviceCheckinService.expireAndWipeLocalData(app));
        assertFalse(checkin.unlockExpired("2468"));
        assertTrue(checkin.isExpired());
        assertTrue(checkin.unlockExpired("1357"));
        assertFalse(checkin.isExpired());
    }

    @Test
    public void tenWrongPinsWhileExpiredMarkTheDeviceCompromised() throws Exception {
        DeviceCheckinService checkin = new DeviceCheckinService(app);
        checkin.configure("1357", 7);
        rewrite("device-checkin", "config", "deadline", System.currentTimeMillis() - 1);
        DeviceCheckinService.expireAndWipeLocalData(app);

        for (int i = 1; i <= 10; i++) {
            // Clearing lockedUntil before each try keeps a lockout from the previous wrong PIN
            // from refusing this attempt, so all ten attempts count: after try i, 10 − i remain,
            // for example 7 after the third.
            rewrite("device-checkin", "config", "lockedUntil", 0L);
            assertFalse(checkin.unlockExpired("0000"));
            assertEquals(10 - i, checkin.remainingExpiredUnlockAttempts());
        }
        assertTrue(checkin.isCompromised());
        assertTrue(checkin.isCompromiseReportPending());
        rewrite("device-checkin", "config", "lockedUntil", 0L);
        // Once the device is compromised, even the configured PIN is refused.
        assertFalse("the right PIN no longer unlocks", checkin.unlockExpired("1357"));
        assertTrue(DeviceCheckinService.wipeCompromisedData(app));
        // After the compromise wipe the device still reads as expired.
        assertTrue(checkin.isExpired());
    }
}
