/*
 * Flips a "pause" flag in the "MyPref" shared preferences on every broadcast and copies the new
 * state into PlayerService.isStartedPlay. Only for the notification's play action does it act on
 * the shared player: it resumes or pauses depending on the flag's value before the flip.
 */
package com.Ralsalia.truckingtodaytv.interfaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class AudioPlayerBroadcastReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {

        String action = intent.getAction();

        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPref",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean isPaused = sharedPreferences.getBoolean("pause", false);

        if (isPaused)
        {
            editor.putBoolean("pause", false).apply();
            PlayerService.isStartedPlay = true;
        }
        else
        {
            editor.putBoolean("pause", true).apply();
            PlayerService.isStartedPlay = false;
        }

        Log.i("ACTION", action);
        Log.i("PAUSE", String.valueOf(isPaused));

        if (action.equalsIgnoreCase("com.example.app.ACTION_PLAY"))
        {
            // isPaused holds the value read before the flip. A stored true means the player was
            // paused, so it is resumed. A stored false means it was playing, so it is paused.
            if (isPaused)
            {
                PlayerService.startPlayer();
            }
            else
            {
                PlayerService.pausePlayer();
            }
        }
    }
}
