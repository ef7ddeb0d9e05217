/*
 * Brings up MainActivity through MainActivityTest.start, so the shared speeds are cleared and the
 * connectivity broadcast is delivered. It then renders the window into a bitmap and saves it as a
 * PNG. NATIVE graphics mode makes Robolectric really draw the views into the bitmap.
 */
package com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Not a test: starts the app in its host here, Robolectric, as Android does, and draws the home
 * screen into target/home.png. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws IOException {
        MainActivity activity = MainActivityTest.start(MainActivity.class);

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size as laid out by setup; ARGB_8888 keeps full colour
        // and alpha.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target folder must already exist, or
        // FileOutputStream throws.
        File png = new File("target/home.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen drawn into " + png);
    }
}
