/*
 * Guides the user toward one tag by signal strength. startLocated restricts the reader to tags
 * matching code, starts inventory and launches two threads that run while loopFlag is set.
 * SearchThread reads tags from the reader's buffer, smooths their RSSI and turns it into an
 * estimated distance and a signalValue from 0 to 100. It sends these as an "rfidRssi" event and
 * sets the beep interval that SoundThread follows. stopLocated clears loopFlag, which ends both
 * threads, and SearchThread then resets the filter.
 */
package com.quateto.snplugin.snplugin_pda.module;

import com.quateto.snplugin.snplugin_pda.common.UniR;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchRFID {
    private static SearchRFID instance;
    private InitRFID initRFID;
    private InitSound initSound;
    private AbsSDKInstance mUniSDKInstance;
    private UniJSCallback callback;
    /**
     * Volatile because both worker threads poll it to know when to stop, while start and stop
     * change it from the caller's thread.
     */
    public volatile boolean loopFlag;


    /**
     * Milliseconds between beeps, written by SearchThread and read by SoundThread; 1300 applies
     * until the first reading sets it.
     */
    private long period = 1300;

    public static SearchRFID getInstance() {
        if (instance == null) {
            instance = new SearchRFID();
        }
        return instance;
    }

    public SearchRFID() {
        initRFID = InitRFID.getInstance();
        initSound = InitSound.getInstance();
        loopFlag = false;
    }

    /**
     * A search that is already running is left as is and reports true. The filter matches code
     * against 96 bits of bank 1 starting at bit 32. If the reader fails to start, inventory is
     * stopped and no threads are launched.
     */
    public UniR startLocated(AbsSDKInstance uniSDKInstance, String code, UniJSCallback cb) {
        UniR res = new UniR();
        if (loopFlag) {
            res.setData(true, "已开启搜寻");
            return res;
        }
        mUniSDKInstance = uniSDKInstance;
        callback = cb;
        initRFID.mReader.setFilter(1, 32, 96, code);
        if (initRFID.mReader.startInventoryTag()) {
            loopFlag = true;
            new SoundThread().start();
            new SearchThread().start();
            res.setData(true, "开启搜寻成功");
        } else {
            res.setData(false, "开启搜寻失败");
            initRFID.mReader.stopInventory();
        }
        return res;
    }


    public UniR stopLocated() {
        UniR res = new UniR();
        if (loopFlag) {
            loopFlag = false;
            if (initRFID.mReader.stopInventory()) {
                res.setData(true, "停止搜寻成功");
            } else {
                res.setData(false, "停止搜寻失败");
            }
        } else {
            res.setData(false, "搜寻未开始");
        }
        return res;
    }


    /**
     * Only called with exactly five values, so the list is never empty here.
     */
    private static double mean(List<Double> values) {
        double sum = 0;
        for (int i = 0; i < values.size(); i++) {
            sum += values.get(i);
        }
        return sum / values.size();
    }


    class SoundThread extends Thread {
        @Override
        public void run() {
            // Sleeps before each beep, so a new interval takes effect after the current wait;
            // muteSound decides whether the beep is heard.
            while (loopFlag) {
                try {
                    Thread.sleep(period);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                initSound.playSound(1);
            }
        }
    }

    class SearchThread extends Thread {
        @Override
        public void run() {
            long emptyPolls = 0;

            double meters;
            List<Double> list = new ArrayList<>();
            // Polls until stopLocated clears loopFlag; after the loop the filter is replaced with
            // a zero-length, empty-code one.
            while (loopFlag) {
                UHFTAGInfo info = initRFID.mReader.readTagFromBuffer();
                int signalValue = 0;
                if (info != null) {
                    String rssi = info.getRssi();
                    double rssid = Double.parseDouble(rssi);
                    list.add(rssid);
                    // Before five readings the raw RSSI is used. At five, the value becomes their
                    // mean and the oldest is dropped, so from then on each read averages the
                    // newest five.
                    if (list.size() == 5) {
                        rssi = mean(list) + "";
                        list.remove(0);
                    }
                    int absRssi = (int) Math.abs(Double.parseDouble(rssi));
                    // Estimated distance is 10^((|RSSI|-68)/25) using the truncated absolute RSSI.
                    // For example, -68 gives 1.0 m (interval 400 ms, signal 60) and -55 gives
                    // about 0.30 m (130 ms, signal 90).
                    meters = Math.pow(10, (float) ((absRssi - 68) / 25.0));
                    // Sound is unmuted for every reading and muted again only by the far branches,
                    // so a tag moving closer restores the beep.
                    initSound.muteSound(false);
                    if (meters < 0.1) {
                        period = 100;
                        signalValue = 100;
                    } else if (meters < 0.2) {
                        period = 100;
                        signalValue = 100;
                    } else if (meters < 0.4) {
                        period = 130;
                        signalValue = 90;
                    } else if (meters < 0.6) {
                        period = 160;
                        signalValue = 80;
                    } else if (meters < 1) {
                        period = 220;
                        signalValue = 70;
                    } else if (meters < 1.3) {
                        period = 400;
                        signalValue = 60;
                    } else if (meters < 1.6) {
                        period = 500;
                        signalValue = 50;
                    } else if (meters < 1.8) {
                        period = 700;
                        signalValue = 40;
                    } else if (meters <= 2) {
                        period = 800;
                        signalValue = 20;
                    } else if (meters < 3) {
                        period = 800;
                        signalValue = 10;
                        initSound.muteSound(true);
                    } else if (meters > 3) {
                        period = 800;
                        initSound.muteSound(true);
                    }
                    // 添加到数据源
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("meter", meters);
                    data.put("rssi", Double.parseDouble(rssi));
                    data.put("signalValue", signalValue);

                    mUniSDKInstance.fireGlobalEventCallback("rfidRssi", data);
                    emptyPolls = 0;
                } else {
                    emptyPolls++;
                    // This loop polls without sleeping. After 70000 empty polls in a row the beep
                    // is muted, and emptyPolls wraps after 500000 so the mute repeats while no tag
                    // is seen; any read resets emptyPolls.
                    if (emptyPolls == 70000) {
                        period = 800;
                        initSound.muteSound(true);
                    }
                    if (emptyPolls > 500000) {
                        emptyPolls = 0;
                    }
                }

            }

            // 清除过滤条件
            initRFID.mReader.setFilter(1, 32, 0, "");
        }
    }
}
