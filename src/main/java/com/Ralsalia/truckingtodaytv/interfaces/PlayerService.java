/*
 * Runs background audio streaming. onStartCommand reads the stream URLs and type from intent
 * extras, and startStream builds a SimpleExoPlayer over a Shoutcast data source, picks an HLS or
 * progressive source, and starts playback. The player, notification builder, manager, remote views
 * and isStartedPlay are static so the broadcast receiver's static pausePlayer/startPlayer calls
 * reach them; those calls need onCreate to have built the notification and startStream to have
 * created the player. Audio focus callbacks update mAudioFocus and re-apply pause or ducking,
 * stream metadata is broadcast as a song title, and onDestroy stops, releases the player and gives
 * up focus.
 */
package com.Ralsalia.truckingtodaytv.interfaces;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.Ralsalia.truckingtodaytv.R;
import com.Ralsalia.truckingtodaytv.activities.HomeActivity;
import com.Ralsalia.truckingtodaytv.helper.AudioFocusHelper;
import com.Ralsalia.truckingtodaytv.helper.SettingManager;
import com.Ralsalia.truckingtodaytv.helper.StringUtils;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import se.norberio.exoplayershoutcast.Metadata;
import se.norberio.exoplayershoutcast.ShoutcastDataSourceFactory;
import se.norberio.exoplayershoutcast.ShoutcastMetadataListener;

public class PlayerService extends Service implements IStreamConstants {

    public static final String TAG = "PlayerService";
    public static NotificationCompat.Builder mBuilder;
    public static NotificationManager mNotificationManager;
    public static RemoteViews remoteViews;
    /**
     * Null until startStream builds it and again after onDestroyAudioDevice releases it. It is
     * static so the static pausePlayer/startPlayer can use it.
     */
    public static SimpleExoPlayer mAudioPlayer = null;
    /**
     * Makes startStream return early while set. It is set by startStream and start, cleared by
     * stopStream, and toggled by the receiver.
     */
    public static boolean isStartedPlay = false;
    /**
     * Its value is copied as the "pause" extra of the notification's play intent.
     */
    private static boolean pause = true;
    /**
     * One OkHttp client per service instance, used as the call factory of the Shoutcast data
     * source.
     */
    private final Call.Factory factory = new OkHttpClient.Builder().build();
    private String mPlayUrl;
    private String mPlayGurbaniUrl;
    /**
     * Replaced in onStartCommand by the KEY_DEFAULT_INFO extra, which is null when that extra is
     * absent.
     */
    private String mDefaultInfo = "Wellcome to my radio";
    private AudioFocusHelper mAudioFocusHelper;
    /**
     * Starts without focus, so the first startStream goes through a real focus request in
     * tryToGetAudioFocus.
     */
    private AudioFocus mAudioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
    private int mSourceStream;
    /**
     * Set to -1 when the extra is missing. Only values above 0 let onStartCommand start a stream.
     */
    private int mTypeStream;
    private String mRootStreamUrl;
    private String song;
    private DataSource.Factory dataSourceFactory;
    private String songName;

    String NOTIFICATION_CHANNEL_ID = "my_channel_02";
    CharSequence name = "my_channel";
    String Description = "This is my channel";
    private String channelId;

    @androidx.annotation.Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched before the channel is created, because createNotificationChannel registers the
        // channel through this manager.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Below that, channelId stays null and
        // createNotificationPlay uses the channel-less builder.
        if (Build.VERSION.SDK_INT >= 26)
            channelId = createNotificationChannel();

        // Both callbacks only record the new focus state and re-apply it through
        // configAndStartRadioMediaPlayer. Exceptions are printed so a focus change cannot crash
        // the service.
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), new IStreamFocusableListener() {
            @Override
            public void onGainedAudioFocus() {
                try {
                    mAudioFocus = AudioFocus.FOCUSED;
                    configAndStartRadioMediaPlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLostAudioFocus(boolean canDuck) {
                try {
                    mAudioFocus = canDuck ?
                            AudioFocus.NO_FOCUS_CAN_DUCK : AudioFocus.NO_FOCUS_NO_DUCK;
                    configAndStartRadioMediaPlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Builds the notification and calls startForeground at creation, before any stream is
        // started.
        createNotificationPlay();
    }

    private String createNotificationChannel() {
        // Low importance lets the ongoing player notification appear without a sound alert.
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        notificationChannel.setDescription(Description);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationChannel.setShowBadge(true);

        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Maps focus state to player state. NO_FOCUS_NO_DUCK pauses, NO_FOCUS_CAN_DUCK plays at 0.1
     * volume (a tenth of full), and FOCUSED plays at 1.0. Returns at once when no player exists,
     * so focus events before startStream only update mAudioFocus.
     */
    private void configAndStartRadioMediaPlayer() {
        try {
            if (mAudioPlayer == null)
                return;

            if (mAudioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
                // Checking getPlayWhenReady first avoids re-sending a state the player already
                // has.
                if (mAudioPlayer.getPlayWhenReady()) {
                    mAudioPlayer.setPlayWhenReady(false);
                }
            } else {
                if (mAudioFocus == AudioFocus.NO_FOCUS_CAN_DUCK)
                    mAudioPlayer.setVolume(0.1f);
                else
                    mAudioPlayer.setVolume(1.0f);

                if (!mAudioPlayer.getPlayWhenReady()) {
                    mAudioPlayer.setPlayWhenReady(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when focus is already held. If the helper's request is refused, mAudioFocus is
     * left as it was; startStream still goes on to play, because start ignores the focus state.
     */
    private void tryToGetAudioFocus() {
        try {
            if (mAudioFocus == null || mAudioFocus == AudioFocus.FOCUSED)
                return;

            if (mAudioFocusHelper != null && mAudioFocusHelper.requestFocus()) {
                mAudioFocus = AudioFocus.FOCUSED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Abandons focus only when it is held. It resets to NO_FOCUS_NO_DUCK only when the helper
     * reports success, so a later tryToGetAudioFocus requests focus again.
     */
    private void giveUpAudioFocus() {
        try {
            if (mAudioFocus == null || mAudioFocus != AudioFocus.FOCUSED)
                return;

            if (mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()) {
                mAudioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three focus states, read by configAndStartRadioMediaPlayer to choose between pausing,
     * ducking and full volume.
     */
    private enum AudioFocus {
        NO_FOCUS_NO_DUCK,
        NO_FOCUS_CAN_DUCK,
        FOCUSED;
    }

    /**
     * Called for each start request. A null intent, which a restarted service may receive, skips
     * all stream setup.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                mPlayUrl = intent.getStringExtra(KEY_URL_PLAY);
                mPlayGurbaniUrl = intent.getStringExtra(KEY_GURBANI_URL_PLAY);
                mDefaultInfo = intent.getStringExtra(KEY_DEFAULT_INFO);
                mSourceStream = intent.getIntExtra(KEY_SOURCE_STREAM, -1);
                mRootStreamUrl = intent.getStringExtra(KEY_URL_ROOT_STREAM);
                mTypeStream = intent.getIntExtra(KEY_TYPE_STREAM, -1);
                Log.i("TYPE", String.valueOf(mTypeStream));
                Log.i("TYPE1", String.valueOf(mRootStreamUrl));
                Log.i(TAG, "=============>mPlayUrl=" + mPlayUrl);
                Log.i(TAG, "=============>mGurbaniPlayUrl=" + mPlayGurbaniUrl);
                // The first route needs both mPlayUrl and mRootStreamUrl to be non-empty; the
                // second needs only mPlayGurbaniUrl. When both match, the second startStream
                // returns early because isStartedPlay is already true.
                if (!StringUtils.isEmptyString(mPlayUrl) && !StringUtils.isEmptyString(mRootStreamUrl)) {
                    if (mTypeStream > 0) {
                        startStream();
                    }
                }
                if (!StringUtils.isEmptyString(mPlayGurbaniUrl)) {
                    if (mTypeStream > 0) {
                        startStream();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while reading extras or starting is reported as an INTENT_EXCEPTION
                // broadcast carrying STATUS_ERROR in KEY_INFO.
                Intent errorIntent = new Intent(INTENT_EXCEPTION);
                errorIntent.putExtra(KEY_INFO, STATUS_ERROR);
                sendBroadcast(errorIntent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startStream() {
        // Guards against building a second player while one is marked as playing. It logs a stack
        // trace instead of throwing.
        if (isStartedPlay) {
            new Exception(TAG + " Streaming is playing").printStackTrace();
            return;
        }

        try {
            // Set before the player is built. If anything below throws, the catch leaves the flag
            // true, and later start requests return early until stopStream or the receiver clears
            // it.
            isStartedPlay = true;
            tryToGetAudioFocus();

            // Adaptive track selection driven by a default bandwidth meter, both handed to the
            // player builder.
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            TrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);

            mAudioPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector)
                    .setBandwidthMeter(bandwidthMeter).build();

            // Only onPlayerError acts: it broadcasts the same error intent as onStartCommand. All
            // other callbacks are empty.
            mAudioPlayer.addListener(new Player.EventListener() {

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Intent intent = new Intent(INTENT_EXCEPTION);
                    intent.putExtra(KEY_INFO, STATUS_ERROR);
                    sendBroadcast(intent);
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }

                @Override
                public void onSeekProcessed() {
                }
            });

            // The Shoutcast factory wraps the OkHttp client and reports in-stream metadata to the
            // listener, which builds the display title.
            dataSourceFactory = new ShoutcastDataSourceFactory(factory, getUserAgent(), null, new ShoutcastMetadataListener() {
                @Override
                public void onMetadataReceived(Metadata metadata) {
                    try {
                        String artist = metadata.getArtist();
                        song = metadata.getSong();
                        String showName = metadata.getShow();
                        StringBuilder stringBuilder = new StringBuilder();
                        // The title is "artist - song", or whichever part is present; the show
                        // name is used only when both are empty. For example, artist "A" and song
                        // "S" give "A - S", song "S" alone gives "S", and artist "A" with show "X"
                        // gives "A".
                        if (!TextUtils.isEmpty(artist)) {
                            stringBuilder.append(artist);
                        }
                        if (!TextUtils.isEmpty(song)) {
                            if (stringBuilder.length() > 0) {
                                stringBuilder.append(" - ");
                            }
                            stringBuilder.append(song);
                        }
                        if (!TextUtils.isEmpty(showName) && stringBuilder.length() == 0) {
                            stringBuilder.append(showName);
                        }
                        Log.i(TAG, "=============>songName=" + stringBuilder);
                        Intent intent = new Intent(INTENT_UPDATE_SONG);
                        intent.putExtra(KEY_INFO, stringBuilder.toString());
                        // The title is kept in songName and broadcast as KEY_INFO on
                        // INTENT_UPDATE_SONG.
                        songName = stringBuilder.toString();
                        sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // mPlayUrl takes precedence whenever it is non-null; mPlayGurbaniUrl is used only when
            // mPlayUrl is null.
            MediaSource mediaSource = null;
            if (mPlayUrl != null) {
                // Only an exact ".m3u8" or ".M3U8" suffix selects HLS. For example, "live.m3u8"
                // goes to HlsMediaSource, while "stream" or "live.mp3" goes to a progressive
                // source with the default extractors.
                if (!(mPlayUrl.endsWith(".m3u8") || mPlayUrl.endsWith(".M3U8"))) {
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .setExtractorsFactory(new DefaultExtractorsFactory())
                            .createMediaSource(Uri.parse(mPlayUrl));
                } else {
                    mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(Uri.parse(mPlayUrl));
                }
            } else {
                if (!mPlayGurbaniUrl.endsWith(".m3u8") && !mPlayGurbaniUrl.endsWith(".M3U8")) {
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .setExtractorsFactory(new DefaultExtractorsFactory())
                            .createMediaSource(Uri.parse(mPlayGurbaniUrl));
                } else {
                    mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(Uri.parse(mPlayGurbaniUrl));
                }
            }

            // Prepares the source and then sets play-when-ready through start, so playback begins
            // as soon as the first data is buffered.
            mAudioPlayer.prepare(mediaSource);
            start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the player to play once ready. It is a no-op before startStream has built a player.
     */
    public void start() {
        try {
            if (mAudioPlayer != null) {
                mAudioPlayer.setPlayWhenReady(true);
                isStartedPlay = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the foreground state and notification and broadcasts STATUS_STOP on INTENT_STOP. It
     * does not release the player; onDestroyAudioDevice does that.
     */
    public void stopStream() {
        stopForeground(true);
        try {
            isStartedPlay = false;
            mNotificationManager.cancel(NOTIFICATION_ID);
            Intent intent = new Intent(INTENT_STOP);
            intent.putExtra(KEY_INFO, STATUS_STOP);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the stop first, then releases the player and abandons focus. Each stage catches
     * its own exceptions, so a failure in one does not skip the others.
     */
    private void stopAndRelease() {
        try {
            stopStream();
            stopForeground(true);
            onDestroyAudioDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        stopAndRelease();
        super.onDestroy();
    }

    /**
     * Nulls the static player after release so that configAndStartRadioMediaPlayer and start see
     * no player. Focus is given up even when release throws, because that call sits outside the
     * try.
     */
    public void onDestroyAudioDevice() {
        try {
            if (mAudioPlayer != null) {
                mAudioPlayer.release();
                mAudioPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        giveUpAudioFocus();
    }

    /**
     * Builds a custom RemoteViews notification showing the launcher icon, the app name and a
     * button that broadcasts "com.example.app.ACTION_PLAY". FLAG_UPDATE_CURRENT keeps one pending
     * intent per request code and replaces its extras on each build.
     */
    public void createNotificationPlay() {
        String contentTitle = getString(R.string.app_name);
        remoteViews = new RemoteViews(getPackageName(), R.layout.custom_push);
        remoteViews.setImageViewResource(R.id.iv_icon, R.mipmap.ic_launcher);
        remoteViews.setTextViewText(R.id.tv_text, contentTitle);
        Intent intent = new Intent("com.example.app.ACTION_PLAY");
        intent.putExtra("pause", pause);
        PendingIntent play = PendingIntent.getBroadcast(getApplicationContext(), 100,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_pause, play);

        if (Build.VERSION.SDK_INT >= 26) {
            mBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Content Title")
                    .setContentText("Content Text")
                    .setContent(remoteViews)
                    .setPriority(NotificationCompat.PRIORITY_MIN);

            Intent intentClick;
            // A tap opens HomeActivity. When SettingManager reports online, it opens in a new
            // task; otherwise the intent carries the SERVICE_SHOW_NOTIFICATION action and clears
            // activities above an existing instance.
            if (SettingManager.getOnline(this)) {
                intentClick = new Intent(this, HomeActivity.class);
                intentClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intentClick = new Intent(this, HomeActivity.class);
                intentClick.setAction(SERVICE_SHOW_NOTIFICATION);
                intentClick.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            // Request code 100 here and 0 in the pre-26 branch. Apart from the channel id, this is
            // the only difference between the two branches.
            PendingIntent pi = PendingIntent.getActivity(this, 100, intentClick,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pi);
            Notification notification = mBuilder.build();
            // FLAG_AUTO_CANCEL is added to the built notification, not to mBuilder, so later
            // rebuilds in pausePlayer/startPlayer do not carry it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Puts the service in the foreground with NOTIFICATION_ID, the same id that stopStream
            // cancels and pausePlayer/startPlayer re-post.
            startForeground(NOTIFICATION_ID, notification);
        } else {
            // Before API 26 the builder is created without a channel id.
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Content Title")
                    .setContentText("Content Text")
                    .setContent(remoteViews)
                    .setPriority(NotificationCompat.PRIORITY_MIN);

            Intent intentClick;
            if (SettingManager.getOnline(this)) {
                intentClick = new Intent(this, HomeActivity.class);
                intentClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intentClick = new Intent(this, HomeActivity.class);
                intentClick.setAction(SERVICE_SHOW_NOTIFICATION);
                intentClick.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            PendingIntent pi = PendingIntent.getActivity(this, 0, intentClick,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pi);
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Static entry used by the receiver. It needs the service created and a stream started, since
     * the player, views, builder and manager are used without null checks. It swaps the button
     * icon to radio_play and re-posts the notification under the same id, because mBuilder holds
     * these same remoteViews.
     */
    public static void pausePlayer() {
        mAudioPlayer.setPlayWhenReady(false);
        remoteViews.setImageViewResource(R.id.iv_pause, R.drawable.radio_play);
        mAudioPlayer.getPlaybackState();
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Counterpart of pausePlayer. It shows the tv_radio_stop icon, resumes playback and re-posts
     * the notification under the same id.
     */
    public static void startPlayer() {
        remoteViews.setImageViewResource(R.id.iv_pause, R.drawable.tv_radio_stop);
        mAudioPlayer.setPlayWhenReady(true);
        mAudioPlayer.getPlaybackState();
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * The user agent combines the app context with the class's simple name, "PlayerService", via
     * ExoPlayer's Util.
     */
    private String getUserAgent() {
        return Util.getUserAgent(this, getClass().getSimpleName());
    }
}
