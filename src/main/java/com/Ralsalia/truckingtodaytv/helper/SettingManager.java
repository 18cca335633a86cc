/*
 * Reads the online flag from default shared preferences, false until stored; PlayerServiceTest
 * sets it to change the notification's target intent.
 */
package com.Ralsalia.truckingtodaytv.helper;

import android.content.Context;
import android.preference.PreferenceManager;

import com.Ralsalia.truckingtodaytv.interfaces.ISettingConstants;

public final class SettingManager {

    private SettingManager() {
    }

    public static boolean getOnline(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ISettingConstants.KEY_ONLINE, false);
    }
}
