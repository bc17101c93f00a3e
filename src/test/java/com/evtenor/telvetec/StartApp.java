/*
 * Prints the replacement server's URL and launches MainActivity with no input, as the launcher
 * would. It leaves target/start.log and target/start.png behind. launch redirects Robolectric's
 * log into the file, sets up the activity and runs posted main-looper work. It then draws the
 * window's decor view into a bitmap of the same size and saves it as a PNG. SignInTest reuses
 * launch to check the landing page. NATIVE graphics mode is needed for the drawing to produce real
 * pixels.
 */
package com.evtenor.telvetec;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (see README): the replacement server, then MainActivity as the launcher opens
 * it, driven by nothing. Writes target/start.png (the first screen) and target/start.log.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTestCase {
    @Test
    public void start() throws Exception {
        System.out.println("Replacement server at " + server.url());
        launch();
        System.out.println("Screenshot: target/start.png, log: target/start.log");
    }

    static MainActivity launch() throws Exception {
        File target = new File(System.getProperty("basedir", "."), "target");
        // mkdirs creates target when it is missing and does nothing when it already exists.
        target.mkdirs();
        // Autoflush is on, so each log line reaches the file as soon as it is printed.
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(target, "start.log")), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pending posted work runs first, so the decor view has its size when the bitmap is
        // created.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(target, "start.png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }
}
