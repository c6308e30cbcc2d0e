/*
 * Plays one alert sound through a SoundPool kept in static fields, so every object from
 * getInstance shares the same pool, sound and stream. initSounds must run first, because it
 * creates the pool that addSound, stopSound and autoPause use. addSound starts loading the clip.
 * The load listener plays the clip as soon as loading ends and stores the stream ID that stopSound
 * later stops. cleanup releases the pool and clears the singleton, so initSounds is needed again
 * after it.
 */
package com.cydarix.nordicbleapp;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundManager {

    private static SoundManager _instance;
    private static SoundPool mSoundPool;
    private static Context mContext;
    private static AudioManager  mAudioManager;     // volume control
    private static int soundId;
    private static int streamId;

    public static synchronized SoundManager getInstance() {
        if (_instance == null) {
            _instance = new SoundManager();

        }
        return _instance;
    }

    public void initSounds(Context theContext) {
        mContext = theContext;

        // The pool allows one playing stream at a time, on the music stream.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        mSoundPool.setOnLoadCompleteListener(new LoadListener());
    }

    public void addSound() {
        soundId = mSoundPool.load(mContext, R.raw.low_alert, 1);
    }

    public void stopSound() {
        mSoundPool.stop(streamId);
    }

    public static void cleanup() {
        mSoundPool.release();
        mSoundPool = null;
        mAudioManager.unloadSoundEffects();
        _instance = null;
    }

    public static void autoPause() {
        mSoundPool.autoPause();
    }

    private class LoadListener implements SoundPool.OnLoadCompleteListener {

        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId,
                                   int status) {
            final AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

            float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The volume is the current music volume as a fraction of its maximum. For example, 10
            // of 15 gives about 0.67 on both channels.
            float volume = actualVolume / maxVolume;

            streamId = mSoundPool.play(soundId, volume, volume, 1, 0, 1f);
        }

    }

}
