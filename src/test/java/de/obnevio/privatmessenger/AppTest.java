package de.obnevio.privatmessenger;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        endProcess(getClass().getClassLoader());
        app = startProcess();
    }

    /**
     * What the platform does when the app's process starts: the device keystore is there and the
     * manifest's content providers are created (androidx.startup's starts WorkManager).
     */
    static Application startProcess() throws Exception {
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        return app;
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
        takeStatic(loader, "androidx.work.impl.WorkManagerImpl", "sDefaultInstance");
        takeStatic(loader, "androidx.work.impl.WorkManagerImpl", "sDelegatedInstance");
        takeStatic(loader, "androidx.startup.AppInitializer", "sInstance");
    }

    private static Object takeStatic(ClassLoader loader, String className, String name) throws Exception {
        String qualified = className.contains(".") ? className : "de.obnevio.privatmessenger." + className;
        Field field = Class.forName(qualified, true, loader).getDeclaredField(name);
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
