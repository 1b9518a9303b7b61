/*
 * Loads and plays two prompt tones, 1 for the beep and 2 for the error sound, and controls the
 * music-stream volume they follow. One process-wide instance is shared by the API and module
 * classes. initSound must run before playSound, muteSound or the volume methods, because it sets
 * the AudioManager those methods read. After releaseSoundPool, playSound fails quietly until
 * initSound loads a new pool.
 */
package com.quateto.snplugin.snplugin_pda.module;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.quateto.snplugin.snplugin_pda.R;
import com.quateto.snplugin.snplugin_pda.common.UniR;

import java.util.HashMap;

/**
 * @description: 初始化音频类
 */
public class InitSound {

    /**
     * 初始化音频对象
     */
    private static InitSound instance;

    /**
     * 音频编号到已加载音频id的映射
     */
    HashMap<Integer, Integer> soundMap = new HashMap<>();

    /**
     * 上下文对象
     */
    private Context mContext;

    /**
     * 音频管理器
     */
    public AudioManager am;

    /**
     * 表示音量
     */
    private float volumeRatio;

    /**
     * 原始音量
     */
    private int originalVolume = 0;

    /**
     * 是否静音
     */
    private boolean isMuted = false;

    /**
     * 音频池
     */
    private SoundPool soundPool;

    /**
     * 返回初始化音频模块单例对象
     *
     * @return instance
     */
    public static InitSound getInstance() {
        if (instance == null) {
            instance = new InitSound();
        }
        return instance;
    }

    /**
     * 返回初始化音频模块单例对象
     *
     * @param context 上下文对象
     * @return instance
     */
    public static InitSound getInstance(Context context) {
        // Unlike the no-argument overload, this one loads the sounds, but only when this call
        // creates the instance.
        if (instance == null) {
            instance = new InitSound();
            instance.initSound(context);
        }
        return instance;
    }

    /**
     * 初始化音频
     */
    public void initSound(Context context) {
        mContext = context;

        // Each call builds a fresh pool of up to 10 streams on the music stream and reloads both
        // tones under keys 1 and 2.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        soundMap.put(1, soundPool.load(mContext, R.raw.barcodebeep, 1));
        soundMap.put(2, soundPool.load(mContext, R.raw.serror, 1));

        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 关闭音频，释放音频
     */
    public UniR releaseSoundPool() {
        UniR uniR = new UniR();
        if (soundPool != null) {
            soundPool.release();
            // Nulling the pool makes a second release report failure instead of releasing twice.
            soundPool = null;
            uniR.setData(true, "关闭成功");
        } else {
            uniR.setData(false, "未开启声音模块！");
        }

        return uniR;
    }

    /**
     * 播放音频
     *
     * @param id 音频id
     */
    public void playSound(int id) {
        float maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The tone follows the current media volume; for example, level 6 of 15 gives 0.4 on both
        // channels.
        volumeRatio = am.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume;
        try {
            // A released pool, or an id other than 1 or 2, throws here and the exception is only
            // printed.
            soundPool.play(soundMap.get(id), volumeRatio, volumeRatio, 1, 0, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置音频静音
     *
     * @param mute 是否静音
     * @return 始终为 true
     */
    public boolean muteSound(boolean mute) {
        // 如果未设置静音，则记录当前音量
        if (!isMuted) {
            originalVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            isMuted = true;
        }

        // At level 8, mute(true) saves 8 and sets 0; a second mute(true) keeps 8; mute(false)
        // restores 8 and clears the flag.
        if (mute) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            isMuted = false;
        }
        return true;
    }

    /**
     * 重置音量并播放提示音
     *
     * @param volume 音量
     * @return 是否设置成功
     */
    public boolean resetSound(int volume) {
        boolean result = setMusicVoiceVolume(volume);
        // The beep plays at the new level, so the user hears the change.
        playSound(1);
        return result;
    }

    /**
     * 设置音量
     *
     * @param volume 音量
     * @return 是否设置成功
     */
    public boolean setMusicVoiceVolume(int volume) {
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.e("最大音量", maxVolume + "");
        // Clamped into 0..max: with a max of 15, 20 becomes 15 and -3 becomes 0.
        if (volume > maxVolume) {
            volume = maxVolume;
        }
        if (volume < 0) {
            volume = 0;
        }
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
        int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Compares the level read back with the clamped request, so the result is false if the
        // system did not apply it.
        return currentVolume == volume;
    }
}
