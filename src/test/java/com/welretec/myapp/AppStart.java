/*
 * Drives one full launch of the app through Host and reports what appears. host.launch().get()
 * yields the running Audio427146 screen. The test prints the list rows, the now-playing text, the
 * play and pause visibility and the seek bar state. It then draws the whole window into a bitmap
 * and writes it as a PNG before stopping the host.
 */
package com.welretec.myapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: launches the launcher activity, connects its
 * services, prints what the screen shows and saves a screenshot as target/screen.png.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio427146 screen = host.launch().get();
        System.out.println("Title: " + screen.getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out are its children, so a long list prints just
        // the rows on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Track " + (i + 1) + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The now-playing text views are looked up from the decor view, while the play and pause
        // buttons and the seek bar are found through the activity.
        System.out.println("Now: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                + ", " + text(screen.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(screen.getWindow().getDecorView(), R.id.time_total)
                + ", play " + shown(screen.findViewById(R.id.play)) + ", pause " + shown(screen.findViewById(R.id.pause))
                + ", seek bar " + (seekBar.isEnabled() ? "enabled" : "disabled"));

        View window = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; draw renders the whole view tree into
        // it under the NATIVE graphics mode the class requests.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // A relative path, resolved against the directory the test runs in.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        host.stop();
    }

    private static String text(View parent, int id) {
        // String.valueOf turns a null text into the string "null" rather than throwing.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
