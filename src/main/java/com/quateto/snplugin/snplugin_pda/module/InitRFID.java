/*
 * Holds the plugin's single UHF reader object and brings it up or down. initUHF gets the reader
 * from the SDK and runs its init() on an AsyncTask, which reports to the JS callback from the
 * background thread. freeUHF releases the reader synchronously. ConfigRFID, HandleRFID and the API
 * classes read the public mReader field directly, so they work only after initUHF has set it.
 */
package com.quateto.snplugin.snplugin_pda.module;

import android.os.AsyncTask;

import com.quateto.snplugin.snplugin_pda.common.UniR;
import com.rscja.deviceapi.RFIDWithUHFUART;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * @description: 初始化UHF模块
 */
public class InitRFID {

    /**
     * UHF模块单例对象
     */
    private static InitRFID instance;

    /**
     * UHF变量
     */
    public RFIDWithUHFUART mReader;

    private InitRFID() {
    }

    /**
     * 获取UHF模块单例对象
     *
     * @return instance
     */
    public static InitRFID getInstance() {
        // Created on the first call and reused on every later one.
        if (instance == null)
            instance = new InitRFID();
        return instance;
    }

    /**
     * UHF模块初始化
     */
    public void initUHF(UniJSCallback callback) {
        UniR uniR = new UniR();
        try {
            // 构造UHF对象
            mReader = RFIDWithUHFUART.getInstance();
        } catch (Exception ex) {
            // If a reader is still held from an earlier call, the task later overwrites both keys
            // set here.
            uniR.setData(false, "初始化异常");
        }
        if (mReader != null) {
            new InitTask(callback, uniR).execute();
        } else {
            // Reached when no reader exists; if getInstance returned null without throwing, the
            // callback receives an empty object.
            callback.invoke(uniR.getData());
        }
    }

    /**
     * 释放UHF模块
     *
     * @return 关闭成功
     */
    public UniR freeUHF() {
        UniR uniR = new UniR();
        if (mReader != null) {
            // mReader is not cleared after free, so it stays non-null.
            if (mReader.free()) {
                uniR.setData(true, "关闭成功");
            } else {
                uniR.setData(false, "关闭失败，UHF模块未开启");
            }
        } else {
            uniR.setData(false, "UHF模块未初始化");
        }

        return uniR;
    }

    public class InitTask extends AsyncTask<String, Integer, Boolean> {
        UniJSCallback callback;

        UniR uniR;

        public InitTask(UniJSCallback callback, UniR uniR) {
            this.callback = callback;
            this.uniR = uniR;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean initSuccess = mReader.init();
            if (initSuccess) {
                uniR.setData(true, "初始化成功");
            } else {
                // A failed init frees the reader at once.
                mReader.free();
                uniR.setData(false, "初始化失败");
            }
            callback.invoke(uniR.getData());
            return initSuccess;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
