package de.obnevio.privatmessenger;

import android.app.Application;

import java.lang.reflect.Field;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: each test runs as a fresh install. Robolectric gives every test new
 * data folders; the app's process-wide handles are dropped here, as a new process would start
 * without them, and the host's keystore stand-in is installed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void freshInstall() throws Exception {
        AndroidKeyStoreProvider.install();
        clearStatic(EncryptedRecordStore.class, "database");
        clearStatic(MessageDatabase.class, "instance");
        clearStatic(AccountSetupService.class, "shared");
        app = RuntimeEnvironment.getApplication();
    }

    static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
