package com.elnora.freemusic_musicdownloader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SearchPlayerActivityTest {

    static final String COVER = "file://" + new File("src/main/res/drawable/ic_play.png").getAbsolutePath();

    static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    static Intent queue() {
        for (int i = 0; i < 2; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/song" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(75000 * (i + 1), 0));
        }
        return new Intent().putExtra("isAlbum", false).putExtra("currentPos", 0)
                .putStringArrayListExtra("songFileName", list("First", "Second"))
                .putStringArrayListExtra("timeFileName", list("1:15", "2:30"))
                .putStringArrayListExtra("imgs", list(COVER, COVER))
                .putStringArrayListExtra("artist", list("Ann", "Bob"))
                .putStringArrayListExtra("links", list("http://127.0.0.1/song0.mp3", "http://127.0.0.1/song1.mp3"))
                .putStringArrayListExtra("shareSong", list("http://127.0.0.1/share0", "http://127.0.0.1/share1"));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @After
    public void stopPlayer() {
        SearchPlayerActivity.stop();
    }

    @Test
    public void opensOnQueueAndPlays() throws Exception {
        SearchPlayerActivity activity = Robolectric.buildActivity(SearchPlayerActivity.class, queue()).setup().get();
        waitFor(() -> SearchPlayerActivity.progressBar.getVisibility() == View.INVISIBLE);
        assertEquals("First", SearchPlayerActivity.mSongTitle.getText().toString());
        assertEquals("Ann", SearchPlayerActivity.nowPlayingArtist.getText().toString());
        assertEquals("1:15", SearchPlayerActivity.totalTimerText1.getText().toString());
        assertEquals(75000, SearchPlayerActivity.mSeekBar.getMax());
        assertEquals(R.drawable.ic_pause, shadowOf(SearchPlayerActivity.playBtn.getDrawable()).getCreatedFromResId());
        assertTrue(SearchPlayerActivity.mMediaPlayer.isPlaying());
        assertEquals("action_play", shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }
}
