/*
 * Renders the launcher activity under Robolectric and saves its window as a PNG. The output path
 * comes from the screenshot system property, with target/launcher.png used when it is unset.
 */
package com.mivorio.dev453956.app932755;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric and writes the launcher's screen to target/launcher.png (or the
 * file -Dscreenshot=... names): mvn test -Dtest=Screenshot
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Screenshot {

    @Test
    public void launcher() throws Exception {
        // setup runs the whole activity lifecycle, so the decor view has been laid out and has a
        // width and height.
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The parent folder of the output path must already exist, or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "target/launcher.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
