/*
 * Loads four effect sounds from raw resources into one SoundPool, which plays up to 5 streams at
 * once on the music stream. Sounds are played by the sample ids stored in the public SOUNDID
 * fields. initialize must run before playEffect, and the ids stay -1 until then. playEffect checks
 * the SFX preference on every call.
 */
package com.welvabex.tebak.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.welvabex.tebak.R;

public class SoundUtils {
    private static SoundPool mSoundPool;
    private static Context mContext;

    /**
     * Each field receives the sample id returned by SoundPool.load.
     */
    public static int SOUNDID_CLICK = -1;
    public static int SOUNDID_FALSE = -1;
    public static int SOUNDID_CLAP = -1;
    public static int SOUNDID_IYAA = -1;

    /**
     * Only logs the sample id. Loading is asynchronous, so a play made before a sample has loaded
     * gives no sound.
     */
    private static SoundPool.OnLoadCompleteListener completeListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            Log.i("SoundUtils", "sample id : " + sampleId);
        }
    };

    public static void initialize(final Context context) {
        mContext = context;
        // The arguments are at most 5 simultaneous streams, the music stream, and sample-rate
        // quality 0.
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.setOnLoadCompleteListener(completeListener);

        preparing();
    }

    private static void preparing() {
        SOUNDID_CLICK = prepareSource(R.raw.buble02);
        SOUNDID_FALSE = prepareSource(R.raw.beep00);
        SOUNDID_CLAP = prepareSource(R.raw.applause);
        SOUNDID_IYAA = prepareSource(R.raw.iyaa);
    }

    public static boolean isInit() {
        return mSoundPool != null;
    }

    /**
     * Loads with priority 1 and returns the new sample id.
     */
    private static int prepareSource(int soundResource) {
        return mSoundPool.load(mContext, soundResource, 1);
    }

    /**
     * Plays once (loop 0) at full left and right volume, with priority 1 and normal rate 1.0.
     */
    public static void playEffect(int soundId) {

        if (SessionUtils.isSFXEnable(mContext))
            mSoundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    /**
     * Exceptions from release are logged, not thrown; one example is mSoundPool being null when
     * initialize never ran.
     */
    public static void destroy() {
        try {
            mSoundPool.release();
        } catch (Exception e) {
            Log.e("SoundUtils", "error on destroy");
        }
    }

}
