package de.obnevio.privatmessenger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import relay.RelayServer;

/**
 * The start command's host (README): Robolectric is the app's host here. It starts the relay
 * stand-in and the app through MainActivity's real start, taps the texts -Dstart.taps names
 * (comma-separated) as a user would, and leaves a PNG of the window after each step under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppTest.startProcess();
        RelayServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        snapshot(activity, "app-start");
        int step = 0;
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (tap.isBlank()) continue;
            Screen.tap(activity, tap.trim());
            Screen.waitUntil(activity, () -> !Screen.shows(activity, tap.trim()));
            Screen.waitUntil(activity, () -> true);
            snapshot(activity, "app-step-" + ++step);
        }
    }

    private static void snapshot(MainActivity activity, String name) throws Exception {
        View window = Screen.top(activity);
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Bild des Fensters: " + file.getAbsolutePath());
    }
}
