/*
 * Walks through the app's start as a test: it starts PlanA and prints each first-page row as
 * artist - title, its info on one line and its stream url. It then draws the decor view into an
 * ARGB bitmap and writes it out as PNG; NATIVE graphics mode makes the drawing produce real
 * pixels.
 */
package ua.bradevex.zk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app as a user meets it, prints the rows of the first
 * page and saves the screen to target/screen.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void run() throws Exception {
        start();
        for (String[] track : activity.tracks) {
            // Field 4 holds duration and size separated by a blank line, as StartTest's sample row
            // shows; the replace keeps each row's output on one line.
            System.out.println(track[0] + " - " + track[1] + "  " + track[4].replace("\n\n", " ") + "  " + track[2]);
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which exists because setup in start ran
        // layout; a zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // For PNG the quality argument has no effect, since the format is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }
}
