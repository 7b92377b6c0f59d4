/*
 * Gives a test a second app instance in the same JVM. DeviceLoader defines classes in the
 * OWN_PACKAGES prefixes again from target/classes and target/test-classes, and leaves every other
 * class to the test's own loader. DeviceContext keeps the first app as its base but moves every
 * storage directory under device-<name> and prefixes preference file names. call loads the holder
 * class through the device loader and invokes a static method with the device Context put first,
 * so app classes reached from there are the device's copies. Values handed across must be types
 * both loaders share: an app type from the device is a different class from the test's, and a cast
 * to it would fail.
 */
package de.obnevio.privatmessenger;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A second phone inside one test, as the host sees it: the app's classes (and the AndroidX parts
 * that keep process-wide state) are loaded once more, so the second account has its own
 * process-wide state, and its Context has its own files, databases, cache and preferences. Code
 * runs on it through {@link #call}: a static method of a test class, loaded on this device, that
 * takes the device's Context first and returns plain Java values.
 */
final class SecondDevice {
    /**
     * A name matches on the prefix with its trailing dot, so only those packages and their
     * subpackages are loaded separately.
     */
    private static final String[] OWN_PACKAGES = {"de.obnevio.privatmessenger.", "androidx.work.",
            "androidx.room.", "androidx.sqlite.", "androidx.startup.", "com.google.firebase."};

    /**
     * Passed as the first argument of every call.
     */
    final Context context;
    final ClassLoader loader;

    SecondDevice(Application app, String name) throws MalformedURLException {
        // Lies inside the first app's data directory; different names give separate roots.
        File root = new File(app.getDataDir(), "device-" + name);
        context = new DeviceContext(app, root, name);
        // The two paths are relative to the working directory, so tests have to run from the
        // module root.
        loader = new DeviceLoader(new URL[]{new File("target/classes").toURI().toURL(),
                new File("target/test-classes").toURI().toURL()}, getClass().getClassLoader(), root);
    }

    @SuppressWarnings("unchecked")
    <T> T call(Class<?> holder, String method, Object... args) throws Exception {
        // Puts the device Context first, followed by the caller's arguments in order.
        Object[] all = new Object[args.length + 1];
        all[0] = context;
        System.arraycopy(args, 0, all, 1, args.length);
        // The first declared method with a matching name is taken whatever its parameters, so
        // methods reached this way should not be overloaded.
        for (Method candidate : loader.loadClass(holder.getName()).getDeclaredMethods()) {
            if (!candidate.getName().equals(method)) continue;
            // Lets package-private helpers such as those in Phone be called.
            candidate.setAccessible(true);
            try {
                // The null receiver requires the method to be static.
                return (T) candidate.invoke(null, all);
            } catch (InvocationTargetException e) {
                // Checked and runtime exceptions are unwrapped, so a test catches the same type as
                // from a direct call; an Error such as AssertionError stays wrapped.
                if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                throw e;
            }
        }
        throw new NoSuchMethodException(holder.getName() + "." + method);
    }

    private static final class DeviceLoader extends URLClassLoader {
        private final File root;

        DeviceLoader(URL[] urls, ClassLoader parent, File root) {
            super(urls, parent);
            this.root = root;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Checks findLoadedClass first under the per-name lock, so this loader never defines a
            // class twice.
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                for (String own : OWN_PACKAGES) {
                    if (!name.startsWith(own)) continue;
                    try {
                        // findClass only searches this loader's two directories. An own-prefix
                        // class that is not there falls through to the parent and is shared with
                        // the first phone.
                        return findClass(name);
                    } catch (ClassNotFoundException notHere) {
                        break;
                    }
                }
                // Every other class is loaded parent-first.
                return super.loadClass(name, resolve);
            }
        }

        /** A native library loads once per file and JVM, so this device loads its own copy. */
        @Override
        protected String findLibrary(String name) {
            // Turns a bare name into the platform's file name, for example libfoo.so on Linux.
            String fileName = System.mapLibraryName(name);
            for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
                File library = new File(dir, fileName);
                if (!library.isFile()) continue;
                try {
                    // Copied to a path inside this device's root and replaced on every load, so
                    // the JVM sees a different file from the first phone's.
                    File copy = new File(root, "lib/" + fileName);
                    copy.getParentFile().mkdirs();
                    Files.copy(library.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return copy.getAbsolutePath();
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Null tells the JVM this loader has no path of its own for the library.
            return null;
        }
    }

    private static final class DeviceContext extends ContextWrapper {
        private final File root;
        private final String name;

        DeviceContext(Context base, File root, String name) {
            super(base);
            this.root = root;
            this.name = name;
        }

        /**
         * Creates the directory on each call, so callers can write into it at once.
         */
        private File dir(String child) {
            File dir = new File(root, child);
            dir.mkdirs();
            return dir;
        }

        /**
         * Returns itself so that code asking for the application context keeps this device's
         * directories instead of the first app's.
         */
        @Override public Context getApplicationContext() { return this; }
        @Override public File getDataDir() { return dir(""); }
        @Override public File getFilesDir() { return dir("files"); }
        @Override public File getNoBackupFilesDir() { return dir("no_backup"); }
        @Override public File getCacheDir() { return dir("cache"); }
        @Override public File getCodeCacheDir() { return dir("code_cache"); }
        @Override public File getDatabasePath(String file) { return new File(dir("databases"), file); }
        @Override public File getDir(String dirName, int mode) { return dir("app_" + dirName); }

        @Override
        public SharedPreferences getSharedPreferences(String file, int mode) {
            // Prefs go through the base app's storage, so the device name prefix keeps B's files
            // apart from the first phone's files of the same name.
            return super.getSharedPreferences(name + "." + file, mode);
        }
    }
}
