/*
 * Runs the real first start on a new ServiceHost, so the playlist manager's work is delivered
 * before the rows are printed. NATIVE graphics mode is what lets the decor view draw real pixels
 * into the bitmap.
 */
package com.evnetro.ranumondal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host: `mvn -B test -Dtest=AudioplayerRun -Dsurefire.failIfNoSpecifiedTests=false`.
 * Prints the titles that the grid shows and writes the screen to target/audioplayer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioplayerRun {
    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);

        // This waits for any row, not for all three, so the output shows whatever had been laid
        // out at that moment.
        host.runUntil(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size as measured by setup; ARGB_8888 keeps the alpha
        // channel.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);

        screen.draw(new Canvas(bitmap));
        // The relative path is resolved against the working directory, which is the project root
        // under Maven.
        try (FileOutputStream out = new FileOutputStream("target/audioplayer.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
