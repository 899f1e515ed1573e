/*
 * Plays a queue of streamed tracks that the launching Intent passes in as extras. onCreate copies
 * the extras into static lists, releases any leftover static MediaPlayer, builds a player for the
 * starting index through initMusicPlayer and sends MediaPlayerService a play action. The next and
 * previous buttons, horizontal flings and track completion all wrap the shared position index
 * around the queue, check connectivity, rebuild the player and restart the service with the play
 * action. The player, index, lists and views are static, so the public static methods here act on
 * the current track without a reference to the activity. For each player, a background thread
 * polls the playback position and hands it to a main-thread Handler that moves the seek bar and
 * the elapsed-time label.
 */
package com.elnora.freemusic_musicdownloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.BlurTransformation;

/**
 * Handles clicks on the overflow popup menu and receives gestures from mGestureDetector. Of the
 * gesture callbacks, only onFling acts; it turns horizontal swipes into track changes.
 */
public class SearchPlayerActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, GestureDetector.OnGestureListener {

    /**
     * The views are static so the static methods below can update icons and labels. Each onCreate
     * points them at the views of the newest instance.
     */
    static SeekBar mSeekBar;
    static TextView mSongTitle;
    static TextView nowPlayingArtist;
    static ImageView playBtn;
    /**
     * When true, the completion listener rebuilds the player for the same index instead of moving
     * on. It is toggled by repeatSong and cleared in onCreate.
     */
    static boolean shouldRepeat;
    /**
     * Set by the stop menu item. The polling thread posts no progress while it is true. onCreate
     * clears it because the static value would otherwise carry over from an earlier screen.
     */
    static boolean shouldStop;
    static ProgressBar progressBar;
    AdView mAdview;
    static ImageView repeatSongBtn;
    static ImageView moreBtn;
    static ImageView backBtn;
    /**
     * Minimum horizontal distance, in pixels, that onFling needs before a swipe changes tracks.
     */
    public static final int SWIPE_THRESHOLD = 100;
    /**
     * Minimum horizontal fling speed, in pixels per second, as reported by GestureDetector.
     */
    public static final int SWIPE_VELOCITY_TRESHOLD = 100;
    GestureDetector mGestureDetector;
    static ImageView prevBtn;
    static ImageView nextBtn;
    static ImageView equalizerBtn;
    static ImageView backgroundImg;
    static ImageView bigSongIc;
    static TextView currentTimerText;
    static TextView totalTimerText1;
    /**
     * Parallel lists indexed by position. In album mode strImgs and strArtists hold only one
     * entry, which is read at index 0 for every track.
     */
    static ArrayList<String> strTitles;
    static ArrayList<String> times;
    static ArrayList<String> strImgs;
    static ArrayList<String> strLinks;
    static ArrayList<String> strArtists;
    static ArrayList<String> strShareSong;

    /**
     * Volatile because the polling threads and the prepare thread read it while the main thread
     * replaces it or sets it to null.
     */
    static volatile MediaPlayer mMediaPlayer;

    /**
     * Index of the current track in strLinks. Next, previous, fling and completion wrap it within
     * 0 to strLinks.size()-1.
     */
    static int position;
    static boolean isAlbum;
    Bundle songExtraData;

    @SuppressLint("HandlerLeak")
    private Handler handler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            currentTimerText.setText(createTimerLabel(msg.what));
            mSeekBar.setProgress(msg.what);
        }
    };

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        setContentView(R.layout.activity_search_player);

        // Lets the window extend past the screen decorations, so the blurred background can reach
        // behind the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        shouldRepeat = false;
        shouldStop = false;

        mSeekBar = findViewById(R.id.seekBar);
        mSongTitle = findViewById(R.id.songLabel);
        nowPlayingArtist = findViewById(R.id.now_playingSearch);
        // A TextView only scrolls a marquee while it is selected. This lets a marquee set in the
        // layout run for long titles.
        mSongTitle.setSelected(true);
        playBtn = findViewById(R.id.pause1_search);
        prevBtn = findViewById(R.id.previous);
        nextBtn = findViewById(R.id.next);
        backBtn = findViewById(R.id.back_arrow_search);
        equalizerBtn = findViewById(R.id.equalizer_search);
        moreBtn = findViewById(R.id.more_playerBtn);
        backgroundImg = findViewById(R.id.backgroundImgSearch);
        bigSongIc = findViewById(R.id.bigSongIcon);
        repeatSongBtn = findViewById(R.id.repeat_song_button);
        currentTimerText = findViewById(R.id.currentTimer);
        totalTimerText1 = findViewById(R.id.totalTimer1);
        progressBar = findViewById(R.id.progressBarActivity);
        mAdview = findViewById(R.id.adViewSearchPlayer);

        mGestureDetector = new GestureDetector(this, this);

        // Ads are set up only when the stored "purchased" flag is false or was never written.
        final SharedPreferences sp = getSharedPreferences("PurchasePref", MODE_PRIVATE);
        final boolean purchased = sp.getBoolean("purchased", false);

        if (!purchased)
        {
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

            // Builds the ad request off the main thread, then hands it back to the UI thread,
            // because loadAd must be called on the view's thread.
            new Thread() {
                public void run() {
                    final AdRequest request = new AdRequest
                            .Builder()
                            .build();
                    SearchPlayerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdview.loadAd(request);
                        }
                    });
                }
            }.start();

            // Once a banner loads, the play button's bottom margin is set to 80 pixels, moving the
            // controls up.
            mAdview.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) playBtn.getLayoutParams();
                    layoutParams.bottomMargin = 80;
                    playBtn.setLayoutParams(layoutParams);
                }
            });
        }

        // The player is static and can outlive a previous instance of this screen. It is released
        // before the new queue starts. reset() is allowed in every state, also while a track loads.
        if (mMediaPlayer != null) {
            // reset before release puts a player in any state, even mid-prepare, back to Idle
            // before its resources are freed.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // The code assumes the extras are present. A missing "isAlbum" key reads as false.
        songExtraData = getIntent().getExtras();

        isAlbum = songExtraData.getBoolean("isAlbum");

        // addAll throws NullPointerException when "songFileName" is absent. The catch swaps in a
        // one-entry list holding "null" and shows a toast. The other lists below have no such
        // fallback.
        try {
            strTitles = new ArrayList<>();
            strTitles.addAll(songExtraData.getStringArrayList("songFileName"));
        }
        catch (NullPointerException e) {
            e.printStackTrace();
            strTitles = new ArrayList<>();
            strTitles.add("null");
            Toast.makeText(MyApplication.getAppContext(), "Error occurred", Toast.LENGTH_SHORT).show();
        }

        times = new ArrayList<>();
        strImgs = new ArrayList<>();
        strLinks = new ArrayList<>();
        strArtists = new ArrayList<>();
        strShareSong = new ArrayList<>();

        // A missing "currentPos" reads as 0, which starts at the first track.
        position = songExtraData.getInt("currentPos");
        times.addAll(songExtraData.getStringArrayList("timeFileName"));

        // Album mode stores a single image and artist shared by every track. Otherwise both lists
        // run parallel to strLinks.
        if (isAlbum) {
            strImgs.add(songExtraData.getString("currentImg"));
            strArtists.add(songExtraData.getString("currentArtist"));
        }
        else {
            strImgs.addAll(songExtraData.getStringArrayList("imgs"));
            strArtists.addAll(songExtraData.getStringArrayList("artist"));
        }

        strLinks.addAll(songExtraData.getStringArrayList("links"));
        strShareSong.addAll(songExtraData.getStringArrayList("shareSong"));

        // The player is built before the service is sent its action, so mMediaPlayer already holds
        // the new instance when the service receives "action_play".
        initMusicPlayer(position);

        final Intent i = new Intent(MyApplication.getAppContext(), MediaPlayerService.class);
        // Stops any running service instance, then starts it again with the action set, so the
        // action arrives in a fresh start command.
        stopService(i);
        i.setAction("action_play");
        startService(i);

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the service action from the player's current state: "action_pause" while
                // playing, "action_play" otherwise, including while the track is still preparing.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                {
                    Intent i = new Intent(getApplicationContext(), MediaPlayerService.class);
                    stopService(i);
                    i.setAction("action_pause");
                    startService(i);
                }
                else
                {
                    Intent i = new Intent(getApplicationContext(), MediaPlayerService.class);
                    stopService(i);
                    i.setAction("action_play");
                    startService(i);
                }
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances with wrap-around. With 5 links, index 4 becomes 0. The index changes
                // before the connectivity check, so when offline position moves on while the
                // screen keeps the old track.
                if (position < strLinks.size()-1)
                    position++;
                else
                    position = 0;


                ConnectivityManager conManager;
                // getActiveNetworkInfo returns null when there is no default network. In that
                // case, or when disconnected, only a toast is shown and no player is built.
                if ((conManager = (ConnectivityManager)MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)) != null) {
                    try {
                        NetworkInfo netInfo = conManager.getActiveNetworkInfo();

                        if (netInfo != null && netInfo.isConnected()) {
                            initMusicPlayer(position);
                        }
                        else
                            Toast.makeText(MyApplication.getAppContext(), "Check your internet connection", Toast.LENGTH_SHORT).show();
                    }
                    catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }

                // The service is restarted with the play action even when no new player was built.
                final Intent i = new Intent(MyApplication.getAppContext(), MediaPlayerService.class);
                stopService(i);
                i.setAction("action_play");
                startService(i);
            }
        });

        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back with wrap-around. With 5 links, index 0 becomes 4. An index below 0
                // is also sent to the last track.
                if (position <= 0)
                    position = strLinks.size()-1;
                else
                    position--;

                ConnectivityManager conManager;
                if ((conManager = (ConnectivityManager)MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)) != null) {
                    try {
                        NetworkInfo netInfo = conManager.getActiveNetworkInfo();

                        if (netInfo != null && netInfo.isConnected()) {
                            initMusicPlayer(position);
                        }
                        else
                            Toast.makeText(MyApplication.getAppContext(), "Check your internet connection", Toast.LENGTH_SHORT).show();
                    }
                    catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }

                final Intent i = new Intent(MyApplication.getAppContext(), MediaPlayerService.class);
                stopService(i);
                i.setAction("action_play");
                startService(i);
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        equalizerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent equalizerIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

                // Checks whether any app handles the audio-effect panel before launching it, since
                // starting an Intent with no handler would throw ActivityNotFoundException.
                if (equalizerIntent.resolveActivity(getPackageManager())!=null)
                {
                    startActivityForResult(equalizerIntent, 1);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); //transition blending
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "No device equalizer has found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup_player(v);
            }
        });

        repeatSongBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatSong();
            }
        });
    }

    /**
     * Anchors the popup to the tapped view, aligned to its end edge. Clicks go back to
     * onMenuItemClick in this activity.
     */
    public void showPopup_player(View v) {
        PopupMenu popupMenuOnPlayer = new PopupMenu(getApplicationContext(), v, Gravity.END);
        popupMenuOnPlayer.setOnMenuItemClickListener(this);
        popupMenuOnPlayer.inflate(R.menu.popupplayersearch_menu);
        popupMenuOnPlayer.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item1:
                // After reset the player is idle but still the same instance, so its polling loop
                // keeps running. shouldStop stops that loop from posting progress.
                mMediaPlayer.reset();
                shouldStop = true;
                onBackPressed();
                // The service is stopped after finish(). The static player stays unreleased until
                // the next initMusicPlayer or stop().
                stopService(new Intent(getApplicationContext(), MediaPlayerService.class));
                return true;
            case R.id.item2:
                // The share entry for the current position is parsed as a URI. Whichever app
                // handles ACTION_VIEW for it opens it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strShareSong.get(position))));
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Shows the track at Position and builds a fresh player that prepares its stream
     * asynchronously and starts once prepared. Position is captured by the completion listener, so
     * the repeat path replays this exact index even if position changes in the meantime.
     */
    private void initMusicPlayer(final int Position) {

        // The old player is reset and released, whether playing, loading or failed. A fresh
        // MediaPlayer replaces it further down.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        try {
            // The spinner stays visible until onPrepared hides it.
            progressBar.setVisibility(View.VISIBLE);

            // Album mode uses the single stored artist at index 0 for every track.
            if (isAlbum)
                nowPlayingArtist.setText(strArtists.get(0));
            else
                nowPlayingArtist.setText(strArtists.get(Position));

            mSongTitle.setText(strTitles.get(Position));

            if (strImgs != null) {
                if (isAlbum) {
                    // Album mode loads the same cover at index 0 for every track, drawn twice:
                    // blurred with radius 30 and sampling 10 as the background, and plain as the
                    // large icon.
                    Picasso.with(getApplicationContext())
                            .load(strImgs.get(0))
                            .fit()
                            .transform(new BlurTransformation(MyApplication.getAppContext(), 30, 10))
                            .into(backgroundImg);

                    Picasso.with(getApplicationContext())
                            .load(strImgs.get(0))
                            .fit()
                            .into(bigSongIc, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {
                                    // When the cover fails to load, a bundled default icon with
                                    // 10-pixel rounded corners takes its place.
                                    Bitmap bigIc = BitmapFactory.decodeResource(MyApplication.getAppResources(), R.drawable.standard_song_icon512x512);
                                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(MyApplication.getAppResources(), bigIc);
                                    drawable.setCornerRadius(10f);
                                    bigSongIc.setImageDrawable(drawable);
                                }
                            });
                } else {
                    // Same two loads as the album branch, using the image for Position.
                    Picasso.with(getApplicationContext())
                            .load(strImgs.get(Position))
                            .fit()
                            .transform(new BlurTransformation(MyApplication.getAppContext(), 30, 10))
                            .into(backgroundImg);

                    Picasso.with(getApplicationContext())
                            .load(strImgs.get(Position))
                            .fit()
                            .into(bigSongIc, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {
                                    Bitmap bigIc = BitmapFactory.decodeResource(MyApplication.getAppResources(), R.drawable.standard_song_icon512x512);
                                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(MyApplication.getAppResources(), bigIc);
                                    drawable.setCornerRadius(10f);
                                    bigSongIc.setImageDrawable(drawable);
                                }
                            });
                }
            }
            else {
                // Without an image list, the default rounded icon is shown and the background is
                // left unchanged.
                Bitmap bigIc = BitmapFactory.decodeResource(MyApplication.getAppResources(), R.drawable.standard_song_icon512x512);
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(MyApplication.getAppResources(), bigIc);
                drawable.setCornerRadius(10f);
                bigSongIc.setImageDrawable(drawable);
            }

            // setDataSource with a URL can throw IOException. The catch below then ends the
            // method's try block, and the player stays unprepared and never starts.
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(strLinks.get(Position));
            // A local copy keeps the prepare thread working on this instance even if mMediaPlayer
            // is replaced before the thread runs.
            final MediaPlayer player = mMediaPlayer;

            // Registering the listener and calling prepareAsync on a worker thread leaves the main
            // thread free. Callbacks go to the Looper of the thread that created the player, here
            // the main thread, so the listeners may touch views.
            new Thread() {
                public void run() {
                    super.run();

                    try {
                        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                try {
                                    progressBar.setVisibility(View.INVISIBLE);

                                    playBtn.setImageResource(R.drawable.ic_pause);
                                    // Duration in milliseconds sets the seek bar maximum, so
                                    // handler progress values map straight onto the bar. The total
                                    // label comes from the same value.
                                    mSeekBar.setMax(mMediaPlayer.getDuration());
                                    totalTimerText1.setText(createTimerLabel(mMediaPlayer.getDuration()));
                                    mMediaPlayer.start();

                                    // Registered only after prepare. A player released before
                                    // preparing never gets a completion listener.
                                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            try {
                                                if (shouldRepeat == true) {
                                                    // Replaying goes through initMusicPlayer, which
                                                    // resets and releases the finished player and then
                                                    // streams the same URL again.
                                                    initMusicPlayer(Position);
                                                } else {
                                                    // Shows the play icon first. The advance below
                                                    // repeats the next button's logic: wrap,
                                                    // connectivity check, rebuild and service restart.
                                                    playBtn.setImageResource(R.drawable.ic_play);

                                                    if (position < strLinks.size() - 1)
                                                        position++;
                                                    else
                                                        position = 0;

                                                    ConnectivityManager conManager;
                                                    if ((conManager = (ConnectivityManager)MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)) != null) {
                                                        try {
                                                            NetworkInfo netInfo = conManager.getActiveNetworkInfo();

                                                            if (netInfo != null && netInfo.isConnected()) {
                                                                initMusicPlayer(position);
                                                            }
                                                            else
                                                                Toast.makeText(MyApplication.getAppContext(), "Check your internet connection", Toast.LENGTH_SHORT).show();
                                                        }
                                                        catch (NullPointerException e1) {
                                                            e1.printStackTrace();
                                                        }
                                                        catch (RuntimeException e1) {
                                                            e1.printStackTrace();
                                                        }
                                                    }

                                                    final Intent i = new Intent(MyApplication.getAppContext(), MediaPlayerService.class);
                                                    stopService(i);
                                                    i.setAction("action_play");
                                                    startService(i);
                                                }
                                            }
                                            catch (IllegalStateException e) {
                                                e.printStackTrace();
                                            }
                                            catch (RuntimeException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    });

                                }
                                catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Starts loading the stream. onPrepared fires when it is ready. An
                        // IllegalStateException here means the player was not in the Initialized
                        // state.
                        player.prepareAsync();
                    }
                    catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }

        // A SeekBar keeps a single change listener, so each call replaces the previous one.
        // Seeking reads mMediaPlayer when the event fires, so it always targets the current
        // player.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The Handler's own setProgress calls arrive with fromUser
                // false, which keeps polling updates from seeking the player.
                if (fromUser) {
                    try {
                        mMediaPlayer.seekTo(progress);
                        mSeekBar.setProgress(progress);
                    }
                    catch (NullPointerException e) {
                        Toast.makeText(MyApplication.getAppContext(), "Error occurred", Toast.LENGTH_SHORT).show();
                    }
                    catch (RuntimeException e) {
                        Toast.makeText(MyApplication.getAppContext(), "Error occurred", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Polls the playback position every 500 ms while playing and not stopped, and posts it to
        // the handler above. Every call to initMusicPlayer starts another of these threads, and each
        // loop ends once mMediaPlayer is no longer the player that this call created.
        final MediaPlayer player = mMediaPlayer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends when stop(), a menu reset followed by a new player, or the next
                // initMusicPlayer call replaces or clears mMediaPlayer.
                while (mMediaPlayer != null && mMediaPlayer == player) {
                    try {
                        // Progress is posted only while playing and not stopped. The 500 ms sleep
                        // sits inside this branch, so it sets the update rate while playing.
                        if (mMediaPlayer.isPlaying() && !shouldStop) {
                            Message msg = new Message();
                            msg.what = mMediaPlayer.getCurrentPosition();
                            handler.sendMessage(msg);

                            Thread.sleep(500);
                        }
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Pauses only if the player exists and is playing. It returns true only when it actually
     * paused, so a caller can tell whether playback was interrupted.
     */
    public static boolean headphonesRemoved() {
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                playBtn.setImageResource(R.drawable.ic_play);
                return true;
            }
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Toggles between pause and start on the current player and swaps the play button icon to
     * match. It does nothing when no player exists.
     */
    public static void play() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            playBtn.setImageResource(R.drawable.ic_play);
        }
        else if (mMediaPlayer != null) {
            mMediaPlayer.start();
            playBtn.setImageResource(R.drawable.ic_pause);
        }
    }

    public static void stop() {
        // Setting the field to null also ends the polling loop for the released player.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Flips shouldRepeat and swaps the repeat icon. The next completion reads the flag.
     */
    public void repeatSong() {
        if (shouldRepeat) {
            shouldRepeat = false;
            repeatSongBtn.setImageResource(R.drawable.repeat_song_icon);
        }
        else {
            shouldRepeat = true;
            repeatSongBtn.setImageResource(R.drawable.repeat_song_pressed_icon);
        }
    }

    public void restart() {
        // Only shows a toast. It does not touch the player or the queue.
        Toast.makeText(MyApplication.getAppContext(), "Add this song to Favorites or Songs", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the title at the current position, or "null" when that entry is null. An index
     * outside the list throws IndexOutOfBoundsException.
     */
    public static String getTitleName() {
        if (strTitles.get(position) != null) {
            return strTitles.get(position);
        }
        return "null";
    }

    public static String getTime() {
        // Returns the duration string at the current position from the "timeFileName" extra, or
        // "0:00" when that entry is null.
        if (times.get(position) != null) {
            return times.get(position);
        }
        return "0:00";
    }

    public static String getUrlImg() {
        // Album mode always returns the single image at index 0. Either branch returns "0" when
        // the chosen entry is null.
        if (isAlbum) {
            if (strImgs.get(0) != null) {
                return strImgs.get(0);
            }
            return "0";
        }
        else {
            if (strImgs.get(position) != null) {
                return strImgs.get(position);
            }
            return "0";
        }
    }

    /**
     * Formats milliseconds as m:ss, or as h:mm:ss once the whole minutes exceed 60. For 3725000
     * ms, sec is 5 and min is 62, which becomes hours 1 and min 2, giving "1:02:05". For 3600000
     * ms, min is exactly 60, which does not exceed 60, so the result is "60:00".
     */
    public static String createTimerLabel(int duration) {
        String timerLabel = "";
        int min;
        int sec;

        sec = (duration/1000) % 60;
        min = (duration/1000) / 60;

        if (min > 60) {
            int hours = min/60;
            min = min%60;

            timerLabel += hours + ":";
            if (min < 10)
                timerLabel += "0";
        }

        timerLabel += min + ":";

        // Pads seconds to two digits: 5 seconds gives "0:05", not "0:5".
        if (sec < 10)
            timerLabel += "0";

        timerLabel += sec;
        return timerLabel;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch the activity receives is passed to the detector, which calls onFling when it
        // sees a fling. The activity's normal handling still decides the return value.
        mGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();

            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_TRESHOLD) {
                    if (diffX > 0) {
                        if (position < strLinks.size()-1)
                            position++;
                        else
                            position = 0;

                        ConnectivityManager conManager;
                        if ((conManager = (ConnectivityManager)MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)) != null) {
                            try {
                                NetworkInfo netInfo = conManager.getActiveNetworkInfo();

                                if (netInfo != null && netInfo.isConnected()) {
                                    initMusicPlayer(position);
                                }
                                else
                                    Toast.makeText(MyApplication.getAppContext(), "Check your internet connection", Toast.LENGTH_SHORT).show();
                            }
                            catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }

                        final Intent i = new Intent(MyApplication.getAppContext(), MediaPlayerService.class);
                        stopService(i);
                        i.setAction("action_play");
                        startService(i);
                        return false;
                    } else {
                        if (position <= 0)
                            position = strLinks.size()-1;
                        else
                            position--;

                        ConnectivityManager conManager;
                        if ((conManager = (ConnectivityManager)MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)) != null) {
                            try {
                                NetworkInfo netInfo = conManager.getActiveNetworkInfo();

                                if (netInfo != null && netInfo.isConnected()) {
                                    initMusicPlayer(position);
                                }
                                else
                                    Toast.makeText(MyApplication.getAppContext(), "Check your internet connection", Toast.LENGTH_SHORT).show();
                            }
                            catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }

                        final Intent i = new Intent(MyApplication.getAppContext(), MediaPlayerService.class);
                        stopService(i);
                        i.setAction("action_play");
                        startService(i);
                    }
                }
            }
            return false;
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        return false;
    }
}
