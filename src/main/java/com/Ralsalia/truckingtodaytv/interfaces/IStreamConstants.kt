/*
 * Groups the constants shared by the streaming code: display format templates, status labels, key
 * strings, notification ids, a buffering threshold, stream and cast type codes, and broadcast
 * intent action names.
 */
package com.Ralsalia.truckingtodaytv.interfaces

interface IStreamConstants {
    companion object {
        /**
         * Each template takes one positional string argument, so String.format(FORMAT_INFO_STATE,
         * STATUS_PLAY) yields "State: Play".
         */
        const val FORMAT_INFO_STATE = "State: %1\$s"
        const val FORMAT_INFO_BUFFERING = "Buffering: %1\$s"

        const val FORMAT_INFO_SONG = "Now Playing: %1\$s"
        const val FORMAT_INFO_ARTIST = "Artist: %1\$s"

        const val STATUS_PLAY = "Play"
        const val STATUS_STOP = "Stop"
        const val STATUS_ERROR = "Error"
        const val STATUS_GURBANI_PLAY = "PlayGurbani"
        const val STATUS_GURBANI__STOP = "StopGurbani"

        const val KEY_INFO = "KEY_INFO"
        const val KEY_DEFAULT_INFO = "KEY_DEFAULT_INFO"
        const val KEY_SOURCE_STREAM = "KEY_SOURCE_STREAM"
        const val KEY_URL_PLAY = "KEY_URL_PLAY"
        const val KEY_TYPE_STREAM = "KEY_TYPE_STREAM"
        const val KEY_DATA_SONG = "KEY_SONG"
        const val KEY_ARTIST = "KEY_ARTIST"
        const val KEY_URL_ROOT_STREAM = "KEY_ROOT_STREAM"

        /**
         * The two ids differ, so a notification posted under one does not replace one posted under
         * the other.
         */
        const val NOTIFICATION_ID = 1000
        const val NOTIFICATION_GCM_ID = 2

        const val KEY_GURBANI_URL_PLAY = "KEY_GURBANI_URL_PLAY"

        /**
         * Typed Long by the 75L suffix, not Int.
         */
        const val MAX_PERCENT_BUFFERRING = 75L

        /**
         * These codes 1 and 2 overlap the cast type codes below, so a bare Int cannot tell the two
         * sets apart.
         */
        const val TYPE_STREAM_AAC = 1
        const val TYPE_STREAM_MP3 = 2

        // Value broadcast intent
        const val SERVICE_SHOW_NOTIFICATION = "com.dobao.intent.notification"
        const val INTENT_PLAY = "com.dobao.intent.play"
        const val INTENT_STOP = "com.dobao.intent.stop"
        const val INTENT_BUFFERING = "com.dobao.intent.buffering"
        const val INTENT_UPDATE_SONG = "com.dobao.intent.update.song"
        const val INTENT_EXCEPTION = "com.dobao.intent.exception"

        const val TYPE_ICE_CAST = 1
        const val TYPE_SHOUT_CAST = 2
        const val TYPE_NONE_CAST = 3
    }
}
