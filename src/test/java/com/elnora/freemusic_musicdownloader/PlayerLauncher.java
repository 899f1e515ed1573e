package com.elnora.freemusic_musicdownloader;

import static com.elnora.freemusic_musicdownloader.SearchPlayerActivityTest.*;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the player screen as the app's other screen would, on a queue of three tracks, with
 * Robolectric as the Android host: prints what the screen and its notification show and writes a
 * picture of the screen to target/screen.png. Run with: mvn -B test -Dtest=PlayerLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PlayerLauncher {

    @Test
    public void launch() throws Exception {
        SearchPlayerActivity activity = open(queue(3, 0));
        waitFor(() -> SearchPlayerActivity.mSeekBar.getProgress() >= 3000);
        runServices();
        Notification notification = notification();
        System.out.println("Title:        " + title());
        System.out.println("Artist:       " + SearchPlayerActivity.nowPlayingArtist.getText());
        System.out.println("Time:         " + SearchPlayerActivity.currentTimerText.getText() + " / " + SearchPlayerActivity.totalTimerText1.getText());
        System.out.println("Play button:  " + (icon(SearchPlayerActivity.playBtn) == R.drawable.ic_pause ? "pause" : "play"));
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ", " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", " + notification.actions[0].title);

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture:      target/screen.png");
        new SearchPlayerActivityTest().stopPlayer();
    }
}
