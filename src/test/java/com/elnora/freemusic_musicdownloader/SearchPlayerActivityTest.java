/*
 * Robolectric tests that drive the player screen as a user and the host would. Each test builds a
 * queue of tracks with queue, opens the screen with open or openLoading, and advances the main
 * looper and background threads with waitFor until a condition holds. Started service intents wait
 * in the shadow application until runServices feeds them, in order, into one MediaPlayerService
 * controller kept in the static field service. notification and the noisy-headphones path
 * therefore need runServices to run first. After each test, stopPlayer clears the screen's static
 * player and destroys that controller, so no test sees the state of another.
 */
package com.elnora.freemusic_musicdownloader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SearchPlayerActivityTest {

    /**
     * A file URL into the source tree lets Picasso load covers with no network; the relative path
     * resolves against the working directory, so the tests must run from the module root.
     */
    static final String COVER = "file://" + new File("src/main/res/drawable/standard_song_icon512x512.png").getAbsolutePath();
    /**
     * A different file from COVER, so the album test can tell the shared album cover apart from
     * each track's own.
     */
    static final String ALBUM_COVER = "file://" + new File("src/main/res/drawable/ic_pause.png").getAbsolutePath();

    /**
     * Null means no service instance exists; runServices, notification and stopPlayer all share
     * it, and PlayerLauncher reaches it through its static import.
     */
    static ServiceController<MediaPlayerService> service;

    /** The extras of a queue of tracks "Song 0", "Song 1", ..., track i lasting (i + 1) * 75 s. */
    static Intent queue(int tracks, int currentPos) {
        // Six parallel lists: index i of each belongs to track i, as the screen reads them from
        // the extras.
        ArrayList<String> titles = new ArrayList<>(), times = new ArrayList<>(), imgs = new ArrayList<>(),
                artists = new ArrayList<>(), links = new ArrayList<>(), share = new ArrayList<>();
        for (int i = 0; i < tracks; i++) {
            String link = "http://127.0.0.1/song" + i + ".mp3";
            // Registers the track's duration with the shadow player and a preparation delay of 0,
            // so preparing finishes at once; for i = 1 that is 150000 ms, which the screen shows
            // as "2:30".
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(75000 * (i + 1), 0));
            titles.add("Song " + i);
            // Uses the screen's own formatter, so the stored time text matches what the screen
            // would produce.
            times.add(SearchPlayerActivity.createTimerLabel(75000 * (i + 1)));
            imgs.add(COVER);
            artists.add("Artist " + i);
            links.add(link);
            share.add("http://127.0.0.1/share" + i);
        }
        // currentPos picks the starting track, and isAlbum false makes each track carry its own
        // artist and cover; albumSharesOneArtistAndCover overrides both.
        return new Intent().putExtra("isAlbum", false).putExtra("currentPos", currentPos)
                .putStringArrayListExtra("songFileName", titles).putStringArrayListExtra("timeFileName", times)
                .putStringArrayListExtra("imgs", imgs).putStringArrayListExtra("artist", artists)
                .putStringArrayListExtra("links", links).putStringArrayListExtra("shareSong", share);
    }

    static SearchPlayerActivity open(Intent extras) {
        // setup() takes the activity through create, start and resume, so its views and player
        // exist when this returns.
        return Robolectric.buildActivity(SearchPlayerActivity.class, extras).setup().get();
    }

    /** Lets the clock run, and the player's and Picasso's threads work, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms on the looper clock and 10 ms of real sleep: 10 s of virtual
        // time and about 2 s of wall time before giving up.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Checks once more so that a timeout fails the test instead of passing silently.
        assertTrue(done.getAsBoolean());
    }

    /** Opens the screen on a track that never finishes loading; like a device, its player refuses stop() meanwhile. */
    static SearchPlayerActivity openLoading(Intent extras) {
        // Re-registers the current track's link with a delay of -1, so it never leaves
        // preparation; this must follow queue, whose registration it overrides.
        String link = extras.getStringArrayListExtra("links").get(extras.getIntExtra("currentPos", 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(75000, -1));
        SearchPlayerActivity activity = open(extras);
        // With ASSERT, any call the player cannot take in its present state throws, so the test
        // fails if the screen calls stop() while the track is still preparing.
        shadowOf(SearchPlayerActivity.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        return activity;
    }

    /** Threads running the screen's own code: the position poller of each track, and briefly its loader. */
    static long pollers() {
        // A snapshot of live threads with a frame in a nested class of the screen; it can change
        // from call to call, so callers poll it through waitFor.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(SearchPlayerActivity.class.getName() + "$"))).count();
    }

    static boolean loaded() {
        // The screen hides the progress bar as INVISIBLE once a track is prepared; the service's
        // play branch checks the same visibility.
        return SearchPlayerActivity.progressBar.getVisibility() == View.INVISIBLE;
    }

    /** The host's part: runs each service intent that was started, as Android would. */
    static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Each loop takes one started intent and at most one stop record. A stop record ends the
        // current instance first, so the next start creates a fresh one, as Android would after
        // stopService.
        while ((intent = app.getNextStartedService()) != null) {
            if (app.getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
            }
            // The first intent runs onCreate, which registers the noisy receiver. Later intents
            // reuse the same instance through withIntent, so its receiver and cover target
            // persist.
            service = (service == null ? Robolectric.buildService(MediaPlayerService.class, intent).create()
                    : service.withIntent(intent)).startCommand(0, 0);
        }
    }

    static Notification notification() {
        // Returns only what startForeground last got; the later manager.notify that adds the cover
        // is not seen here.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    static int icon(ImageView view) {
        // Compares resource ids because the drawable classes alone do not tell the play and pause
        // icons apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String title() {
        return SearchPlayerActivity.mSongTitle.getText().toString();
    }

    /**
     * Public so PlayerLauncher can call it directly; without it a playing static player and a live
     * service would carry into the next test.
     */
    @After
    public void stopPlayer() {
        SearchPlayerActivity.stop();
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    @Test
    public void opensOnQueueAndPlays() throws Exception {
        SearchPlayerActivity activity = open(queue(2, 0));
        waitFor(SearchPlayerActivityTest::loaded);
        waitFor(() -> SearchPlayerActivity.bigSongIc.getDrawable() != null && SearchPlayerActivity.backgroundImg.getDrawable() != null);
        assertEquals("Song 0", title());
        assertTrue(SearchPlayerActivity.mSongTitle.isSelected());
        assertEquals("Artist 0", SearchPlayerActivity.nowPlayingArtist.getText().toString());
        assertEquals("1:15", SearchPlayerActivity.totalTimerText1.getText().toString());
        // The seek bar's maximum is track 0's registered duration, 75000 ms.
        assertEquals(75000, SearchPlayerActivity.mSeekBar.getMax());
        assertEquals(R.drawable.ic_pause, icon(SearchPlayerActivity.playBtn));
        assertTrue(SearchPlayerActivity.mMediaPlayer.isPlaying());
        // runServices is never called here, so the screen's start request is still queued and can
        // be read.
        assertEquals("action_play", shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void reopensWhileTrackStillLoads() throws Exception {
        openLoading(queue(2, 0));
        MediaPlayer loading = SearchPlayerActivity.mMediaPlayer;
        // Opening again while the first player is still preparing must release it to END without
        // calling stop(), which ASSERT would reject.
        open(queue(2, 1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(loading).getState());
        waitFor(SearchPlayerActivityTest::loaded);
        assertEquals("Song 1", title());
    }

    @Test
    public void playButtonPausesAndResumesThroughService() throws Exception {
        open(queue(2, 0));
        waitFor(SearchPlayerActivityTest::loaded);
        runServices();
        // The click only sends an intent; the pause takes effect when runServices runs it in the
        // service.
        SearchPlayerActivity.playBtn.performClick();
        runServices();
        assertFalse(SearchPlayerActivity.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, icon(SearchPlayerActivity.playBtn));
        SearchPlayerActivity.playBtn.performClick();
        runServices();
        assertTrue(SearchPlayerActivity.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(SearchPlayerActivity.playBtn));
    }

    @Test
    public void unpluggedHeadphonesPausePlayback() throws Exception {
        SearchPlayerActivity activity = open(queue(2, 0));
        waitFor(SearchPlayerActivityTest::loaded);
        // The service must exist first, since its onCreate registers the receiver this broadcast
        // reaches.
        runServices();
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(getMainLooper()).idle();
        assertFalse(SearchPlayerActivity.mMediaPlayer.isPlaying());
        // The service rebuilt the notification with playing false, so its first action offers
        // Play.
        assertEquals("Play", notification().actions[0].title.toString());
    }

    @Test
    public void notificationShowsTrackAndStopReleasesPlayer() throws Exception {
        openLoading(queue(2, 1));
        runServices();
        // The title and time come from track 1, the current track, even though it is still
        // loading.
        assertEquals("Song 1", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2:30", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // actions[1] is Stop; send() only queues action_stop, and the next runServices carries it
        // out.
        notification().actions[1].actionIntent.send();
        runServices();
        assertNull(SearchPlayerActivity.mMediaPlayer);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void bannerLoadsUnlessPurchased() throws Exception {
        open(queue(1, 0));
        // A margin of 80 marks the banner as loaded; the AdView stub reports a load at once.
        waitFor(() -> ((ConstraintLayout.LayoutParams) SearchPlayerActivity.playBtn.getLayoutParams()).bottomMargin == 80);
        SearchPlayerActivity.stop();

        RuntimeEnvironment.getApplication().getSharedPreferences("PurchasePref", Context.MODE_PRIVATE)
                .edit().putBoolean("purchased", true).commit();
        AdView banner = open(queue(1, 0)).findViewById(R.id.adViewSearchPlayer);
        waitFor(SearchPlayerActivityTest::loaded);
        // With the purchase flag set, loadAd is never called, so the banner keeps a minimum height
        // of 0 and the button drops to a margin of 24.
        assertEquals(0, banner.getMinimumHeight());
        assertEquals(24, ((ConstraintLayout.LayoutParams) SearchPlayerActivity.playBtn.getLayoutParams()).bottomMargin);
    }

    @Test
    public void albumSharesOneArtistAndCover() throws Exception {
        open(queue(2, 0).putExtra("isAlbum", true).putExtra("currentImg", ALBUM_COVER).putExtra("currentArtist", "Band"));
        waitFor(SearchPlayerActivityTest::loaded);
        // On an album, the next track keeps the album's artist and the cover passed as currentImg,
        // not the per-track lists.
        SearchPlayerActivity.nextBtn.performClick();
        assertEquals("Song 1", title());
        assertEquals("Band", SearchPlayerActivity.nowPlayingArtist.getText().toString());
        assertEquals(ALBUM_COVER, SearchPlayerActivity.getUrlImg());
    }

    @Test
    public void missingTitlesAndCoverAreReported() throws Exception {
        Intent extras = queue(1, 0);
        extras.removeExtra("songFileName");
        // With titles removed, the screen shows a toast and the text "null"; the cover file does
        // not exist, so a rounded 512-pixel-wide image with radius 10 is shown instead.
        extras.putStringArrayListExtra("imgs", new ArrayList<>(List.of("file:///missing/cover.png")));
        open(extras);
        assertEquals("Error occurred", ShadowToast.getTextOfLatestToast());
        assertEquals("null", title());
        waitFor(() -> SearchPlayerActivity.bigSongIc.getDrawable() instanceof RoundedBitmapDrawable);
        RoundedBitmapDrawable icon = (RoundedBitmapDrawable) SearchPlayerActivity.bigSongIc.getDrawable();
        assertEquals(10f, icon.getCornerRadius(), 0f);
        assertEquals(512, icon.getBitmap().getWidth());
    }

    @Test
    public void nextAndPreviousWrapAndNeedNetwork() throws Exception {
        SearchPlayerActivity activity = openLoading(queue(3, 0));
        // Previous from track 0 wraps to the last track, 2; next from 2 wraps back to 0.
        SearchPlayerActivity.prevBtn.performClick();
        assertEquals("Song 2", title());
        // Waits until the new player has been given song2's link, so the following clicks replace
        // a player that already has its source.
        waitFor(() -> shadowOf(SearchPlayerActivity.mMediaPlayer).getDataSource().equals(DataSource.toDataSource("http://127.0.0.1/song2.mp3")));
        SearchPlayerActivity.nextBtn.performClick();
        assertEquals("Song 0", title());
        SearchPlayerActivity.nextBtn.performClick();
        assertEquals("Song 1", title());
        waitFor(SearchPlayerActivityTest::loaded);

        MediaPlayer player = SearchPlayerActivity.mMediaPlayer;
        // With no active network, next leaves the title and the same player instance in place and
        // only shows a toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SearchPlayerActivity.nextBtn.performClick();
        assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals("Song 1", title());
        assertSame(player, SearchPlayerActivity.mMediaPlayer);
    }

    @Test
    public void changingTrackReleasesOldPlayerAndEndsItsPoller() throws Exception {
        open(queue(3, 0));
        waitFor(SearchPlayerActivityTest::loaded);
        MediaPlayer playing = SearchPlayerActivity.mMediaPlayer;
        SearchPlayerActivity.nextBtn.performClick();
        // Two quick changes: the first player must reach END, and in time only the current track's
        // poller may remain.
        SearchPlayerActivity.nextBtn.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        waitFor(() -> pollers() == 1);
    }

    @Test
    public void flingsChangeTrackOnlyWhenFastLongAndHorizontal() {
        SearchPlayerActivity activity = open(queue(3, 0));
        // Rejected for too short a distance (50) and for too low a velocity (50); onFling returns
        // false for both.
        assertFalse(fling(activity, 50, 0, 1000));
        assertFalse(fling(activity, 200, 0, 50));
        // The vertical travel (300) exceeds the horizontal (150), so the title stays "Song 0".
        fling(activity, 150, 300, 1000);
        assertEquals("Song 0", title());
        fling(activity, 200, 0, 1000);
        assertEquals("Song 1", title());
        // A positive dx moves forward; the two negative flings go from 1 to 0 and then wrap to 2.
        fling(activity, -200, 0, 1000);
        fling(activity, -200, 0, 1000);
        assertEquals("Song 2", title());
    }

    static boolean fling(SearchPlayerActivity activity, float dx, float dy, float velocity) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0);
        // The up event comes 100 ms after the down at (300, 300), moved by dx and dy; the same
        // velocity is passed for both axes.
        MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0);
        return activity.onFling(down, up, velocity, velocity);
    }

    @Test
    public void seekBarSeeksAndFollowsPlayback() throws Exception {
        open(queue(1, 0));
        waitFor(SearchPlayerActivityTest::loaded);
        // Calls the listener as a user drag to 30000 ms; the progress must then pass 30000 as
        // playback continues from there.
        shadowOf(SearchPlayerActivity.mSeekBar).getOnSeekBarChangeListener().onProgressChanged(SearchPlayerActivity.mSeekBar, 30000, true);
        waitFor(() -> SearchPlayerActivity.mSeekBar.getProgress() > 30000);
        assertEquals(SearchPlayerActivity.createTimerLabel(SearchPlayerActivity.mSeekBar.getProgress()),
                SearchPlayerActivity.currentTimerText.getText().toString());
    }

    @Test
    public void trackEndPlaysNextOrRepeats() throws Exception {
        open(queue(2, 1));
        waitFor(SearchPlayerActivityTest::loaded);
        // Completing the last track (index 1) wraps to Song 0, which shows the play icon while it
        // loads.
        shadowOf(SearchPlayerActivity.mMediaPlayer).invokeCompletionListener();
        assertEquals("Song 0", title());
        assertEquals(R.drawable.ic_play, icon(SearchPlayerActivity.playBtn));
        waitFor(SearchPlayerActivityTest::loaded);

        SearchPlayerActivity.repeatSongBtn.performClick();
        MediaPlayer finished = SearchPlayerActivity.mMediaPlayer;
        // With repeat on, completion replaces the player with a new one on the same track and
        // starts it.
        shadowOf(finished).invokeCompletionListener();
        waitFor(SearchPlayerActivityTest::loaded);
        assertEquals("Song 0", title());
        assertNotSame(finished, SearchPlayerActivity.mMediaPlayer);
        assertTrue(SearchPlayerActivity.mMediaPlayer.isPlaying());
    }

    @Test
    public void repeatButtonTogglesFlagAndIcon() {
        open(queue(1, 0));
        SearchPlayerActivity.repeatSongBtn.performClick();
        assertTrue(SearchPlayerActivity.shouldRepeat);
        assertEquals(R.drawable.repeat_song_pressed_icon, icon(SearchPlayerActivity.repeatSongBtn));
        SearchPlayerActivity.repeatSongBtn.performClick();
        assertFalse(SearchPlayerActivity.shouldRepeat);
        assertEquals(R.drawable.repeat_song_icon, icon(SearchPlayerActivity.repeatSongBtn));
    }

    @Test
    public void equalizerOpensPanelOrReportsNone() {
        SearchPlayerActivity activity = open(queue(1, 0));
        // No activity resolves the panel intent, so the screen shows a toast instead of starting
        // one.
        SearchPlayerActivity.equalizerBtn.performClick();
        assertEquals("No device equalizer has found", ShadowToast.getTextOfLatestToast());

        Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "equalizer";
        info.activityInfo.name = "Panel";
        // Registering a resolver for the panel intent makes the button start that activity.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(panel, info);
        SearchPlayerActivity.equalizerBtn.performClick();
        assertEquals(panel.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void moreMenuSharesOrStops() {
        SearchPlayerActivity activity = openLoading(queue(2, 1));
        SearchPlayerActivity.moreBtn.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        assertEquals("Stop", menu.findItem(R.id.item1).getTitle().toString());
        assertEquals("Share", menu.findItem(R.id.item2).getTitle().toString());
        assertTrue(menu.performIdentifierAction(R.id.item2, 0));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        assertEquals("http://127.0.0.1/share1", share.getDataString());

        // Drops the stop that onCreate recorded, so the next read sees only the Stop item's stop.
        shadowOf(activity.getApplication()).getNextStoppedService(); // onCreate's, before it restarts the service
        assertTrue(menu.performIdentifierAction(R.id.item1, 0));
        assertFalse(SearchPlayerActivity.mMediaPlayer.isPlaying());
        assertTrue(activity.isFinishing());
        assertEquals(MediaPlayerService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backArrowClosesScreen() {
        SearchPlayerActivity activity = open(queue(1, 0));
        SearchPlayerActivity.backBtn.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restartAsksToAddSong() {
        open(queue(1, 0)).restart();
        assertEquals("Add this song to Favorites or Songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timerLabels() {
        assertEquals("1:15", SearchPlayerActivity.createTimerLabel(75000));
        // Seconds are truncated, so 59999 ms shows 0:59.
        assertEquals("0:59", SearchPlayerActivity.createTimerLabel(59999));
        // Exactly one hour still shows minutes only, as 60:00; an hour field appears only above
        // that, as 1:01:01 for 3661000 ms.
        assertEquals("60:00", SearchPlayerActivity.createTimerLabel(3600000));
        assertEquals("1:01:01", SearchPlayerActivity.createTimerLabel(3661000));
    }
}
