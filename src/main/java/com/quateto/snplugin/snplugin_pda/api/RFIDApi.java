/*
 * Exposes the UHF RFID reader and the prompt tones to uni-app JavaScript. Each method reads its
 * options, hands the work to a module class and passes that module's UniR JSON to the callback.
 * The reader lives in the InitRFID singleton, so initUHF must finish before power, read, write,
 * scan or search calls can reach it. Sound state sits in the InitSound singleton, which only
 * initUHF or initSound assign here, so any method that touches initSound needs one of them to have
 * run first. startSearch saves the music-stream volume, and stopSearch and freeUHF put it back.
 */
package com.quateto.snplugin.snplugin_pda.api;

import android.media.AudioManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.quateto.snplugin.snplugin_pda.common.UniR;
import com.quateto.snplugin.snplugin_pda.module.ConfigRFID;
import com.quateto.snplugin.snplugin_pda.module.HandleRFID;
import com.quateto.snplugin.snplugin_pda.module.InitRFID;
import com.quateto.snplugin.snplugin_pda.module.InitSound;
import com.quateto.snplugin.snplugin_pda.module.ScanRFID;
import com.quateto.snplugin.snplugin_pda.module.SearchRFID;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class RFIDApi extends UniModule {

    /**
     * One inventory helper per module instance, so cyclicScan, stopInventory and clearCache all
     * act on the same object.
     */
    private final ScanRFID scanRFID = new ScanRFID();

    private InitRFID initRFID;

    private InitSound initSound;

    /**
     * Music-stream volume saved by startSearch; -1 means nothing was saved, so stopSearch and
     * freeUHF leave the volume alone.
     */
    private int originalVolume = -1;

    @UniJSMethod(uiThread = true)
    public void setConfigRFID(JSONObject options, UniJSCallback callback) {
        // Only the "power" key is used, and it must be present because the Integer is unboxed to
        // int.
        resetPower(options, callback);
    }

    @UniJSMethod(uiThread = true)
    public void initUHF(JSONObject options, UniJSCallback callback) {
        Log.d("TAG", "initUHF: 开始");
        // 存储音频初始化对象
        initSound = InitSound.getInstance();
        initSound.initSound(mUniSDKInstance.getContext());

        // 存储UHF初始化对象
        initRFID = InitRFID.getInstance();
        // The result reaches callback later from InitRFID's background task, not from this method.
        initRFID.initUHF(callback);

    }

    @UniJSMethod(uiThread = true)
    public void freeUHF(JSONObject options, UniJSCallback callback) {
        if (originalVolume != -1) {
            // Restores the level recorded by startSearch before the sound pool is released.
            initSound.am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
        // 释放音频
        initSound.releaseSoundPool();
        callback.invoke(initRFID.freeUHF().getData());
    }

    @UniJSMethod(uiThread = true)
    public void initSound(JSONObject options, UniJSCallback callback) {
        initSound = InitSound.getInstance();
        initSound.initSound(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = true)
    public void freeSound(JSONObject options, UniJSCallback callback) {
        callback.invoke(initSound.releaseSoundPool().getData());
    }

    @UniJSMethod(uiThread = true)
    public void resetPower(JSONObject options, UniJSCallback callback) {
        int power = options.getInteger("power");
        callback.invoke(new ConfigRFID().resetPower(power).getData());
    }

    @UniJSMethod(uiThread = true)
    public void getConfigRFID(JSONObject options, UniJSCallback callback) {
        callback.invoke(new ConfigRFID().getConfigRFID().getData());
    }

    @UniJSMethod(uiThread = true)
    public void cyclicScan(JSONObject options, UniJSCallback callback) {
        callback.invoke(scanRFID.startInventory(options, mUniSDKInstance).getData());
    }

    @UniJSMethod(uiThread = true)
    public void stopInventory(JSONObject options, UniJSCallback callback) {
        callback.invoke(scanRFID.stopInventory().getData());
    }

    @UniJSMethod(uiThread = true)
    public void clearCache(JSONObject options, UniJSCallback callback) {
        callback.invoke(scanRFID.clearCache().getData());
    }

    @UniJSMethod(uiThread = true)
    public void startSearch(JSONObject options, UniJSCallback callback) {
        String epc = options.getString("rfid");
        // Saved before locating starts so that stopSearch can restore it afterwards.
        originalVolume = initSound.am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The same callback is given to the locator and also receives the start result here.
        callback.invoke(SearchRFID.getInstance().startLocated(mUniSDKInstance, epc, callback).getData());
    }

    @UniJSMethod(uiThread = true)
    public void stopSearch(JSONObject options, UniJSCallback callback) {
        if (originalVolume != -1) {
            initSound.am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
        callback.invoke(SearchRFID.getInstance().stopLocated().getData());
    }

    @UniJSMethod(uiThread = true)
    public void resetSound(JSONObject options, UniJSCallback callback) {
        int volume = options.getInteger("volume");
        UniR uniR = new UniR();
        // Failure means the volume read back after setting differs from the clamped request; the
        // beep plays in both cases.
        if (initSound.resetSound(volume)) {
            uniR.setData(true, "设置成功");
        } else {
            uniR.setData(false, "设置失败");
        }
        callback.invoke(uniR.getData());
    }

    @UniJSMethod(uiThread = true)
    public void readData(JSONObject options, UniJSCallback callback) {
        callback.invoke(new HandleRFID().readData().getData());
    }

    @UniJSMethod(uiThread = true)
    public void writeData(JSONObject options, UniJSCallback callback) {
        String filterData = options.getString("filterData");
        String writeData = options.getString("writeData");
        callback.invoke(new HandleRFID().writeData(filterData, writeData).getData());
    }

    /**
     * Declared with uiThread false, unlike the other methods, so it is not dispatched to the UI
     * thread.
     */
    @UniJSMethod(uiThread = false)
    public void playSound(JSONObject options, UniJSCallback callback) {
        int soundId = options.getInteger("id");
        initSound.playSound(soundId);
        UniR uniR = new UniR();
        // Success is reported without checking whether playback happened.
        uniR.setData(true, "成功");
        callback.invoke(uniR.getData());
    }
}
