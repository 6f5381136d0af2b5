/*
 * A Robolectric test that starts the app through AppTestBase, finds a ListView in the window,
 * prints each of its items and draws the whole decor view into target/screenshot.png.
 */
package com.cynovik.guide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The app's start (README): prints the guides the first screen shows and saves a screenshot of it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        View window = startApp().getWindow().getDecorView();
        ListView list = find(window, ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("Guide: " + list.getItemAtPosition(i));
        }
        // The native graphics mode set on the class lets draw produce real pixels for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
