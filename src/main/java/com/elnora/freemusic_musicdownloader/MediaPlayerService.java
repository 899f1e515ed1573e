package com.elnora.freemusic_musicdownloader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Shows the current track of the player screen in a notification with Play or Pause and Stop, and
 * pauses playback when the headphones are unplugged. The screen stops it and starts it again with
 * an action each time, so each start shows the state afresh.
 */
public class MediaPlayerService extends Service {

    private static final String CHANNEL_ID = "player";
    private static final int NOTIFICATION_ID = 1;

    // Picasso holds its targets weakly, so the cover's target is kept here.
    private Target coverTarget;

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SearchPlayerActivity.headphonesRemoved()) {
                showNotification(false);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        MediaPlayer player = SearchPlayerActivity.mMediaPlayer;

        if ("action_play".equals(action)) {
            // While a track still loads, its progress bar shows and the player may not start yet.
            if (player != null && !player.isPlaying() && SearchPlayerActivity.progressBar.getVisibility() != View.VISIBLE) {
                SearchPlayerActivity.play();
            }
            showNotification(true);
        }
        else if ("action_pause".equals(action)) {
            if (player != null && player.isPlaying()) {
                SearchPlayerActivity.play();
            }
            showNotification(false);
        }
        else if ("action_stop".equals(action)) {
            SearchPlayerActivity.stop();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void showNotification(boolean playing) {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Player", NotificationManager.IMPORTANCE_LOW));
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(SearchPlayerActivity.getTitleName())
                .setContentText(SearchPlayerActivity.getTime())
                .addAction(playing ? R.drawable.ic_pause : R.drawable.ic_play, playing ? "Pause" : "Play",
                        actionIntent(playing ? "action_pause" : "action_play"))
                .addAction(0, "Stop", actionIntent("action_stop"));
        startForeground(NOTIFICATION_ID, builder.build());

        // The cover comes later, when it loads; without it the notification stays as it is.
        coverTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                builder.setLargeIcon(bitmap);
                manager.notify(NOTIFICATION_ID, builder.build());
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        Picasso.with(this).load(SearchPlayerActivity.getUrlImg()).into(coverTarget);
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(this, MediaPlayerService.class).setAction(action);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(noisyReceiver);
        if (coverTarget != null) {
            Picasso.with(this).cancelRequest(coverTarget);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
