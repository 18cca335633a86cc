/*
 * Starts the station stream when the screen opens and mirrors the player service's broadcasts into
 * one TextView. onCreate binds the view and registers the receiver before sending the start
 * intent, so onReceive never meets a null view and no early broadcast is missed. onDestroy drops
 * the registration but leaves the service playing.
 */
package com.Ralsalia.truckingtodaytv.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.Ralsalia.truckingtodaytv.R;
import com.Ralsalia.truckingtodaytv.interfaces.IMyRadiosConstants;
import com.Ralsalia.truckingtodaytv.interfaces.IStreamConstants;
import com.Ralsalia.truckingtodaytv.interfaces.PlayerService;

/**
 * The launcher: starts PlayerService on the station's stream and shows what the service
 * broadcasts, the song as FORMAT_INFO_SONG and any other state as FORMAT_INFO_STATE.
 */
public class HomeActivity extends Activity implements IStreamConstants {

    private TextView mTvInfo;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Exception and stop both take the state format; the tests expect "State: Error" and
            // "State: Stop" here.
            String format = INTENT_UPDATE_SONG.equals(intent.getAction()) ? FORMAT_INFO_SONG : FORMAT_INFO_STATE;
            mTvInfo.setText(String.format(format, intent.getStringExtra(KEY_INFO)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mTvInfo = findViewById(R.id.tv_info);

        IntentFilter filter = new IntentFilter(INTENT_UPDATE_SONG);
        filter.addAction(INTENT_EXCEPTION);
        filter.addAction(INTENT_STOP);
        registerReceiver(mReceiver, filter);

        Intent intent = new Intent(this, PlayerService.class);
        intent.putExtra(KEY_URL_PLAY, IMyRadiosConstants.URL_ROOT_STREAM);
        intent.putExtra(KEY_URL_ROOT_STREAM, IMyRadiosConstants.URL_ROOT_STREAM);
        // HomeActivityTest expects an intent without this extra to create no player and send the
        // station no request.
        intent.putExtra(KEY_TYPE_STREAM, TYPE_STREAM_MP3);
        intent.putExtra(KEY_SOURCE_STREAM, TYPE_SHOUT_CAST);
        intent.putExtra(KEY_DEFAULT_INFO, getString(R.string.app_name));
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so broadcasts stop reaching a destroyed
        // activity.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
