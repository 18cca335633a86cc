/*
 * Checks PlayerService's notification, pause button, audio-focus handling and teardown through
 * Android's own entry points. These are notification pending intents, clicks on the inflated
 * notification view, the focus listener registered with AudioManager, and the controller's
 * destroy. Three tests first call play, which waits until the station's first title is on screen,
 * so the player and its focus request exist. The notification is looked up under id 1000, and
 * tearDown clears the service's static state between tests.
 */
package com.Ralsalia.truckingtodaytv;

import static com.Ralsalia.truckingtodaytv.AppStart.idleUntil;
import static com.Ralsalia.truckingtodaytv.AppStart.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Ralsalia.truckingtodaytv.activities.HomeActivity;
import com.Ralsalia.truckingtodaytv.interfaces.ISettingConstants;
import com.Ralsalia.truckingtodaytv.interfaces.PlayerService;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Notification, pause and resume, audio focus and stop, driven as Android drives the service. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(notificationManager);
    private HomeActivity activity;
    private ServiceController<PlayerService> service;

    private void play() throws Exception {
        AppStart.startStation("Artist - Song");
        activity = AppStart.launch().get();
        service = AppStart.runStartedService();
        assertTrue(idleUntil(() -> screen(activity).equals("Now Playing: Artist - Song"), 20_000));
    }

    private View notificationView() {
        // RemoteViews.apply inflates the notification's layout into a real View with no parent, so
        // its children and click handlers can be inspected.
        return notifications.getNotification(1000).contentView.apply(app, null);
    }

    @After
    public void tearDown() throws Exception {
        AppStart.reset();
    }

    @Test
    public void notificationOpensHomeActivityByTheOnlineSetting() throws Exception {
        // No play intent is sent; creating the service alone is expected to post notification 1000
        // showing the app name.
        PlayerService playerService = Robolectric.buildService(PlayerService.class).create().get();
        Notification notification = notifications.getNotification(1000);
        assertEquals("my_channel_02", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), ((TextView) notificationView().findViewById(R.id.tv_text)).getText());

        // With the online setting unset, the notification opens HomeActivity with its own action
        // and CLEAR_TOP.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("com.dobao.intent.notification", opened.getAction());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // apply() updates the in-memory preferences at once, so the rebuilt notification reads
        // true; its intent then carries no action and NEW_TASK.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ISettingConstants.KEY_ONLINE, true).apply();
        playerService.createNotificationPlay();
        notifications.getNotification(1000).contentIntent.send();
        opened = shadowOf(app).getNextStartedActivity();
        assertNull(opened.getAction());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void pauseButtonPausesThenResumes() throws Exception {
        play();
        for (boolean paused : new boolean[] {true, false}) {
            View pauseButton = notificationView().findViewById(R.id.iv_pause);
            // Clearing first means the notification read after the click must have been posted
            // again by the service in response.
            notificationManager.cancelAll();
            // The click sends the button's pending intent, and idling the looper then delivers it
            // to the service.
            pauseButton.performClick();
            ShadowLooper.idleMainLooper();

            // First pass: paused, "pause" stored true, play icon shown; second pass: resumed,
            // false, stop icon.
            assertEquals(!paused, PlayerService.mAudioPlayer.getPlayWhenReady());
            assertEquals(paused, app.getSharedPreferences("MyPref", 0).getBoolean("pause", false));
            ImageView button = notificationView().findViewById(R.id.iv_pause);
            assertEquals(paused ? R.drawable.radio_play : R.drawable.tv_radio_stop,
                    shadowOf(button.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void audioFocusLossPausesDuckLowersGainRestores() throws Exception {
        play();
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        // This listener is whatever the service registered with its focus request, so calling it
        // directly acts as the system changing focus.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);
        SimpleExoPlayer player = PlayerService.mAudioPlayer;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.getPlayWhenReady());
        // Ducking after a full loss is expected to resume playback at 0.1 volume; regaining focus
        // restores full volume and keeps playing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, player.getVolume(), 0);
        assertTrue(player.getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getVolume(), 0);
        assertTrue(player.getPlayWhenReady());

        // Destroy must abandon focus with the same listener it requested with.
        service.destroy();
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void destroyStopsTheStreamAndTheNotification() throws Exception {
        play();
        service.destroy();
        // The broadcast from destroy reaches HomeActivity's receiver only when the main looper
        // runs.
        ShadowLooper.idleMainLooper();

        // Expected results: the stop state on screen, notification 1000 cancelled and the static
        // player nulled.
        assertEquals("State: Stop", screen(activity));
        assertNull(notifications.getNotification(1000));
        assertNull(PlayerService.mAudioPlayer);
    }
}
