/*
 * Wraps AudioManager's focus calls for the music stream and turns each focus change into a call on
 * the listener given to the constructor. The helper passes itself as the focus listener, so
 * abandonFocus releases the request made through this same object.
 */
package com.Ralsalia.truckingtodaytv.helper;

import android.content.Context;
import android.media.AudioManager;

import com.Ralsalia.truckingtodaytv.interfaces.IStreamFocusableListener;

/**
 * Holds the music stream's audio focus for PlayerService and tells it of each change.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager mAudioManager;
    private final IStreamFocusableListener mListener;

    public AudioFocusHelper(Context context, IStreamFocusableListener listener) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mListener = listener;
    }

    /**
     * True only when focus is granted; any other result, such as a refusal, gives false.
     */
    public boolean requestFocus() {
        return mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        return mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent and transient loss both report false, and PlayerServiceTest expects a pause
        // for it. May-duck reports true, which that test expects to lower the volume to 0.1 while
        // playing on. Any other value is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mListener.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mListener.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mListener.onLostAudioFocus(true);
                break;
        }
    }
}
