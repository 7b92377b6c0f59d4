package de.obnevio.privatmessenger;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the app's tests: each test runs as a fresh install. Robolectric gives every test new
 * data folders; the app's process-wide handles are dropped here, as a new process would start
 * without them, and the host's keystore stand-in is installed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    private final List<SecondDevice> devices = new ArrayList<>();
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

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
        for (ActivityController<MainActivity> controller : started) {
            controller.pause().stop().destroy();
            // Work the app queued before it ended still finishes in its own process.
            controller.get().executor.awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS);
        }
        for (SecondDevice device : devices) endProcess(device.loader);
    }

    /**
     * Accounts on this phone and the other, as contacts of each other: this phone adds the other
     * and writes "Hallo", the other accepts the request. Returns {own id, own account, other id,
     * other account}.
     */
    protected String[] connect(SecondDevice other) throws Exception {
        String[] own = Phone.setUp(app).split(" ");
        String[] peer = other.<String>call(Phone.class, "setUp").split(" ");
        Phone.addContact(app, peer[0]);
        Phone.send(app, peer[1], "Hallo");
        other.call(Phone.class, "receive");
        other.call(Phone.class, "accept", own[1]);
        return new String[]{own[0], own[1], peer[0], peer[1]};
    }

    /** Stands in for time passing: rewrites one field of a stored record. */
    protected void rewrite(String namespace, String key, String field, long value) throws Exception {
        EncryptedRecordStore records = new EncryptedRecordStore(app);
        JSONObject record = new JSONObject(new String(records.get(namespace, key), StandardCharsets.UTF_8));
        records.put(namespace, key, record.put(field, value).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the app as the launcher does. */
    protected MainActivity startApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    /** Starts the app and opens the chat with this name from the chat list, once it shows the text. */
    protected MainActivity openChat(String name, String shown) throws Exception {
        MainActivity activity = startApp();
        Screen.waitUntil(activity, () -> Screen.shows(activity, name));
        Screen.tap(activity, name);
        Screen.waitUntil(activity, () -> Screen.shows(activity, shown));
        return activity;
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
        takeStatic(loader, "CallManager", "instance");
        takeStatic(loader, "androidx.work.impl.WorkManagerImpl", "sDefaultInstance");
        takeStatic(loader, "androidx.work.impl.WorkManagerImpl", "sDelegatedInstance");
        takeStatic(loader, "androidx.startup.AppInitializer", "sInstance");
        Field paths = Class.forName("androidx.core.content.FileProvider", true, loader).getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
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
