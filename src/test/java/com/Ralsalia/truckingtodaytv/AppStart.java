package com.Ralsalia.truckingtodaytv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.widget.TextView;

import com.Ralsalia.truckingtodaytv.activities.HomeActivity;
import com.Ralsalia.truckingtodaytv.interfaces.PlayerService;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import station.IcyStation;

/**
 * Does Android's part for the app under Robolectric, its host: opens HomeActivity as the launcher
 * would, runs the service that it asks to start and keeps the main looper going. Run alone, as the
 * README's start, it prints what the screen shows each time that changes, for -Dstart.seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static IcyStation station;

    public static ActivityController<HomeActivity> launch() {
        // The phone's MP3 decoder, on Robolectric's MediaCodec: each frame gives 1152 silent samples.
        MediaFormat mp3 = MediaFormat.createAudioFormat(MimeTypes.AUDIO_MPEG, 44100, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        ShadowMediaCodec.addDecoder("mp3.decoder", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(new byte[1152 * 2])));
        MediaCodecUtil.clearDecoderInfoCache();
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** Creates and starts the service that the app last asked Android to start. */
    public static ServiceController<PlayerService> runStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
    }

    /** Starts the station stand-in where the app's stream URL points, with these titles in turn. */
    public static IcyStation startStation(String... titles) throws IOException {
        station = new IcyStation(9286, "Station Show", 1, List.of(titles));
        new Thread(station).start();
        return station;
    }

    /** Stops the station and clears what the service keeps in static fields, for the next run. */
    public static void reset() throws IOException {
        if (station != null) {
            station.close();
            station = null;
        }
        if (PlayerService.mAudioPlayer != null) {
            PlayerService.mAudioPlayer.release();
            PlayerService.mAudioPlayer = null;
        }
        PlayerService.isStartedPlay = false;
    }

    public static String screen(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_info)).getText().toString();
    }

    /** Runs the main looper, its clock moving in steps of 50 ms, until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void start() throws InterruptedException {
        HomeActivity activity = launch().get();
        ServiceController<PlayerService> service = runStartedService();
        System.out.println("HomeActivity opened; PlayerService started in the foreground, notification "
                + shadowOf(service.get()).getLastForegroundNotificationId());
        String[] shown = {null};
        idleUntil(() -> {
            if (!screen(activity).equals(shown[0])) {
                shown[0] = screen(activity);
                System.out.println("Screen: " + shown[0]);
            }
            return false;
        }, Long.getLong("start.seconds", 30) * 1000);
        service.destroy();
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + screen(activity));
    }
}
