/*
 * Runs the real activity and service on Robolectric against the local IcyStation on port 9286.
 * Each test launches HomeActivity and starts the service from the intent it queued. It then polls
 * the TextView, letting the main looper run, until the expected text appears or the wait ends.
 */
package com.Ralsalia.truckingtodaytv;

import static com.Ralsalia.truckingtodaytv.AppStart.idleUntil;
import static com.Ralsalia.truckingtodaytv.AppStart.launch;
import static com.Ralsalia.truckingtodaytv.AppStart.screen;
import static com.Ralsalia.truckingtodaytv.AppStart.startStation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.Ralsalia.truckingtodaytv.activities.HomeActivity;
import com.Ralsalia.truckingtodaytv.interfaces.IMyRadiosConstants;
import com.Ralsalia.truckingtodaytv.interfaces.IStreamConstants;
import com.Ralsalia.truckingtodaytv.interfaces.PlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import station.IcyStation;

/** Launch, stream, now playing and errors, from HomeActivity as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @After
    public void tearDown() throws Exception {
        // The service keeps its player and started flag in static fields, and the station holds
        // port 9286. Without this, the next test would inherit a playing player or fail to bind
        // the port.
        AppStart.reset();
    }

    @Test
    public void launchPlaysTheStationAndShowsTheSong() throws Exception {
        startStation("Artist - Song");
        HomeActivity activity = launch().get();
        // Peeks, so the intent stays queued for runStartedService, which takes it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(IMyRadiosConstants.URL_ROOT_STREAM, started.getStringExtra(IStreamConstants.KEY_URL_PLAY));

        AppStart.runStartedService();

        assertTrue(idleUntil(() -> screen(activity).equals("Now Playing: Artist - Song"), 20_000));
    }

    @Test
    public void titleIsArtistAndSongOrTheSongOrTheShow() throws Exception {
        // Each title lasts one second and they cycle, so each recurs within the wait; the empty
        // title is expected to show the icy-name "Station Show".
        startStation("A - B", "Just A Song", "");
        HomeActivity activity = launch().get();
        AppStart.runStartedService();

        for (String shown : new String[] {"A - B", "Just A Song", "Station Show"}) {
            assertTrue(shown, idleUntil(() -> screen(activity).equals("Now Playing: " + shown), 20_000));
        }
    }

    @Test
    public void stationDownShowsError() throws Exception {
        // Nothing listens on the station's port, so the stream connection fails; the longer wait
        // gives the player time to give up and broadcast the error.
        HomeActivity activity = launch().get();
        AppStart.runStartedService();

        assertTrue(idleUntil(() -> screen(activity).equals("State: Error"), 60_000));
    }

    @Test
    public void startWithoutStreamTypeStartsNothing() throws Exception {
        IcyStation station = startStation("Artist - Song");
        launch();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        intent.removeExtra(IStreamConstants.KEY_TYPE_STREAM);

        Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // The wall-clock pause leaves time for any background request to reach the station before
        // requests is checked.
        Thread.sleep(1000);

        assertNull(PlayerService.mAudioPlayer);
        assertEquals(0, station.requests.get());
    }
}
