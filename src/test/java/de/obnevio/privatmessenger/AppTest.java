package de.obnevio.privatmessenger;

import android.app.Application;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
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
    private final List<SecondDevice> devices = new ArrayList<>();

    @Before
    public void freshInstall() throws Exception {
        AndroidKeyStoreProvider.install();
        endProcess(getClass().getClassLoader());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void endDevices() throws Exception {
        for (SecondDevice device : devices) endProcess(device.loader);
    }

    /** Another phone with its own storage and process-wide state; it ends with the test. */
    protected SecondDevice secondDevice(String name) throws Exception {
        SecondDevice device = new SecondDevice(app, name);
        devices.add(device);
        return device;
    }

    /** Closes and drops the app's process-wide handles, as the end of its process would. */
    private static void endProcess(ClassLoader loader) throws Exception {
        Object messages = takeStatic(loader, "MessageDatabase", "instance");
        if (messages != null) close(field(field(messages, "db"), "database"));
        close(takeStatic(loader, "EncryptedRecordStore", "database"));
        takeStatic(loader, "AccountSetupService", "shared");
    }

    private static Object takeStatic(ClassLoader loader, String className, String name) throws Exception {
        Field field = Class.forName("de.obnevio.privatmessenger." + className, true, loader).getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        field.set(null, null);
        return value;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void close(Object handle) throws Exception {
        if (handle != null) ((Closeable) handle).close();
    }
}
