/*
 * Drives the device's 2D barcode decoder from uni-app JavaScript and plays a beep or an error tone
 * for each decode. scanOpen opens the decoder on a background AsyncTask and installs a listener
 * that sends each good scan as the global event "broadcast2D". startScan, stopScan and scanClose
 * act only while isOpen() is true. monitorData instead installs a listener that replies through a
 * kept-alive JS callback. Only scanOpen assigns the InitSound field, so scanClose and both
 * listeners depend on scanOpen having run.
 */
package com.quateto.snplugin.snplugin_pda.api;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.quateto.snplugin.snplugin_pda.common.UniR;
import com.quateto.snplugin.snplugin_pda.module.InitSound;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeFactory;
import com.rscja.deviceapi.entity.BarcodeEntity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class ScanApi extends UniModule {

    private InitSound initSound;

    /**
     * Obtained once when the module is created; every method checks or drives this same decoder.
     */
    BarcodeDecoder barcodeDecoder = BarcodeFactory.getInstance().getBarcodeDecoder();


    @UniJSMethod(uiThread = true)
    public void scanOpen(JSONObject options, UniJSCallback callback) {

        UniR uniR = new UniR();
        // A second open is refused and reported at once, and no task is started.
        if (barcodeDecoder.isOpen()) {
            uniR.setData(false, "打开扫描（初始化）失败，扫描已经开启！");
            callback.invoke(uniR.getData());
        } else {
            // This overload loads sounds only when it creates the singleton; an existing instance
            // is returned unchanged, even if its pool was released.
            initSound = InitSound.getInstance(mUniSDKInstance.getContext());
            // The callback is answered from the task's background thread once open() returns.
            new InitTask(callback).execute();
        }

    }

    @UniJSMethod(uiThread = true)
    public void scanClose(JSONObject options, UniJSCallback callback) {
        UniR uniR = new UniR();
        if (barcodeDecoder.isOpen()) {
            // After this release, playSound meets a null pool, which its own try block catches and
            // prints.
            initSound.releaseSoundPool();
            barcodeDecoder.close();
            uniR.setData(true, "关闭扫描（初始化）成功");
        } else {
            uniR.setData(false, "关闭扫描（初始化）失败，未开启扫描");
        }
        callback.invoke(uniR.getData());
    }

    @UniJSMethod(uiThread = true)
    public void startScan(JSONObject options, UniJSCallback callback) {
        UniR uniR = new UniR();
        if (barcodeDecoder.isOpen()) {
            barcodeDecoder.startScan();
            uniR.setData(true, "开始扫描");
        } else {
            uniR.setData(false, "开始扫描失败，请先打开扫描（初始化）");
        }
        callback.invoke(uniR.getData());
    }

    @UniJSMethod(uiThread = true)
    public void stopScan(JSONObject options, UniJSCallback callback) {
        UniR uniR = new UniR();
        if (barcodeDecoder.isOpen()) {
            barcodeDecoder.stopScan();
            uniR.setData(true, "停止扫描");
        } else {
            uniR.setData(false, "停止扫描失败，未打开扫描（初始化）");
        }
        callback.invoke(uniR.getData());
    }

    @UniJSMethod(uiThread = true)
    public void monitorData(JSONObject options, UniJSCallback callback) {
        // Sends every decode result to callback. invokeAndKeepAlive keeps the JS callback
        // alive for later scans.
        barcodeDecoder.setDecodeCallback(new BarcodeDecoder.DecodeCallback() {
            @Override
            public void onDecodeComplete(BarcodeEntity barcodeEntity) {
                UniR uniR = new UniR();
                // 结果码 1 表示解码成功
                if (barcodeEntity.getResultCode() == 1) {
                    String data = barcodeEntity.getBarcodeData();
                    // Tone 1 is the beep and tone 2 the error sound, as InitSound.initSound loads
                    // them.
                    initSound.playSound(1);
                    uniR.setData(true, "成功", data);
                } else {
                    initSound.playSound(2);
                    // Failed decodes still reply, with data set to the literal "fail".
                    uniR.setData(false, "失败", "fail");
                }
                callback.invokeAndKeepAlive(uniR.getData());
            }
        });
    }


    /**
     * Opens the decoder off the UI thread; the pre and post hooks only call super.
     */
    public class InitTask extends AsyncTask<String, Integer, Boolean> {

        UniJSCallback callback;

        @Override
        protected Boolean doInBackground(String... params) {
            UniR uniR = new UniR();
            // Only this outcome decides what JS is told; the task returns true either way.
            boolean result = barcodeDecoder.open(mUniSDKInstance.getContext());
            if (result) {
                uniR.setData(true, "初始化成功");
            } else {
                uniR.setData(false, "初始化失败");
            }
            callback.invoke(uniR.getData());
            // Installed whether or not open succeeded.
            barcodeDecoder.setDecodeCallback(new BarcodeDecoder.DecodeCallback() {
                @Override
                public void onDecodeComplete(BarcodeEntity barcodeEntity) {
                    // Even with result code 1, a null or empty payload gets the error tone and no
                    // event.
                    if (barcodeEntity.getResultCode() == 1) {
                        String data = barcodeEntity.getBarcodeData();
                        Map<String, Object> map = new HashMap<>();
                        map.put("tagUii", data);
                        if (data != null && !data.equals("")) {
                            // For example, scanning "ABC123" fires broadcast2D with
                            // {"tagUii":"ABC123"}.
                            mUniSDKInstance.fireGlobalEventCallback("broadcast2D", map);
                            initSound.playSound(1);
                        } else {
                            initSound.playSound(2);
                        }
                    } else {
                        initSound.playSound(2);
                    }
                }
            });
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        private InitTask(UniJSCallback callback) {
            this.callback = callback;
        }
    }

}
