/*
 * Lays the started screen out by hand at a size fixed in pixels and draws it with native graphics,
 * so the saved picture has real pixels. The rows are printed from the adapter, not from the
 * laid-out views, so rows that would fall off screen are printed too.
 */
package com.torravex.iamyoustraykids.musickpop;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app's launcher screen, prints the rows it lists and writes a picture of it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness app = new AppHarness();
        Audio447199 screen = app.start();
        View root = screen.getWindow().getDecorView();
        // 360 by 640 dp at xhdpi's scale of 2 gives 720 by 1280 pixels, matching the config
        // qualifiers.
        int width = 720;
        int height = 1280;
        // EXACTLY forces the root to that size before layout and drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);

        RecyclerView list = screen.findViewById(R.id.recycler);
        System.out.println("Title: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Assumes the adapter is an AudioListAdapter whose items are AudioItem.
            AudioItem item = (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(i);
            System.out.println("Row " + (i + 1) + ": " + item.title + " - " + item.description);
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        // The target directory must already exist, or opening the stream throws.
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: " + file.getAbsolutePath());
        // A non-empty file shows the PNG was written.
        assertTrue(file.length() > 0);
    }
}
