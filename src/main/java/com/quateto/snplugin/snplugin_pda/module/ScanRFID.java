/*
 * Runs a continuous UHF tag inventory and reports each EPC to the uni-app page the first time it
 * is read. startInventory registers a reader callback that posts each tag to handler as message 1.
 * handler records EPC, TID and USER in the shared epcTidUser set and, via checkIsExist, fires an
 * "rfidData" event with a beep only for EPCs not seen before. stopInventory clears loopFlag and
 * detaches the callback, and clearCache forgets the reported EPCs so they are sent again.
 */
package com.quateto.snplugin.snplugin_pda.module;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.quateto.snplugin.snplugin_pda.common.UniR;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class ScanRFID {
    private InitRFID initRFID;

    private InitSound initSound;
    private boolean isFilter;
    /**
     * Set between a successful startInventory and the next stopInventory; it blocks a second start
     * and keeps the message-2 cycle alive.
     */
    public boolean loopFlag;

    public ScanRFID() {
        initRFID = InitRFID.getInstance();
        initSound = InitSound.getInstance();
        isFilter = true;
        loopFlag = false;
    }

    private static final String TAG = "UHFReadTagFragment";
    /**
     * EPCs already reported since the last clearCache, so each tag triggers at most one event
     * until the cache is cleared.
     */
    private HashSet<String> scanData = new HashSet<>();
    /**
     * Static, so shared by every ScanRFID; each EPC, TID and USER value is kept once, in the order
     * first read, and clearCache does not empty it.
     */
    public static LinkedHashSet<String> epcTidUser = new LinkedHashSet<>();
    /**
     * Receives the rfidData events; it is replaced on each startInventory and read by handler when
     * tags arrive.
     */
    public AbsSDKInstance mUniSDKInstance;
    /**
     * A missing isFilter option keeps the previous value. Reading starts only when no inventory is
     * running. On success the 10 ms message-2 cycle begins; on failure the callback is removed and
     * the result is false.
     */
    public UniR startInventory(JSONObject options, AbsSDKInstance instance) {
        mUniSDKInstance = instance;
        Boolean filter = options.getBoolean("isFilter");
        isFilter = filter != null ? filter : isFilter;
        UniR res = new UniR();
        if (!loopFlag) {
            // The callback only forwards each tag to handler as message 1, so tag processing and
            // event firing run on the handler's looper.
            initRFID.mReader.setInventoryCallback(new IUHFInventoryCallback() {
                @Override
                public void callback(UHFTAGInfo obj) {
                    Log.d(TAG, "callback: " + 1);
                    Message m = handler.obtainMessage();
                    m.obj = obj;
                    m.what = 1;
                    handler.sendMessage(m);
                }
            });
            if (initRFID.mReader.startInventoryTag()) {
                loopFlag = true;
                handler.sendEmptyMessageDelayed(2, 10);
                res.setData(true, "开始扫描");
            } else {
                stopInventory();
                initRFID.mReader.setInventoryCallback(null);
                res.setData(false, "扫描失败");
            }
        } else {
            res.setData(false, "扫描已开启，请关闭后再打开扫描");
        }
        return res;
    }

    public UniR stopInventory() {
        UniR res = new UniR();
        if (loopFlag) {
            loopFlag = false;
            // loopFlag is cleared even if the reader refuses to stop, while the callback is
            // detached only on success.
            if (initRFID.mReader.stopInventory()) {
                initRFID.mReader.setInventoryCallback(null);
                res.setData(true, "停止扫描成功");
            } else {
                res.setData(false, "停止扫描失败");
            }
        } else {
            res.setData(false, "扫描未开始");
        }
        return res;
    }

    /**
     * Reports false when nothing has been recorded, and leaves epcTidUser untouched.
     */
    public UniR clearCache() {
        UniR res = new UniR();
        if (scanData.size() > 0) {
            scanData.clear();
            res.setData(true, "清空成功");
        } else {
            res.setData(false, "没有缓存数据");
        }
        return res;
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                UHFTAGInfo info = (UHFTAGInfo) msg.obj;
                String tid = info.getTid();
                String epc = info.getEPC();
                String user = info.getUser();

                // 合并字符
                String content = mergeTidEpc(tid, epc, user);
                // 添加到数据源
                addDataToList(epc, content, info.getRssi());
            } else if (msg.what == 2) {
                // Message 2 re-posts itself every 10 ms while loopFlag holds; once it is false,
                // queued copies are removed and the cycle ends.
                if (loopFlag) {
                    handler.sendEmptyMessageDelayed(2, 10);
                } else {
                    handler.removeMessages(2);
                }
            }
        }
    };

    /**
     * TID is kept only when it is non-empty and not one of the two all-zero values, and USER only
     * when it is non-empty. For example, EPC E200, TID 1234 and an empty USER give EPC:E200 and
     * TID:1234 on two lines.
     */
    private String mergeTidEpc(String tid, String epc, String user) {
        epcTidUser.add(epc);
        String content = "EPC:" + epc ;
        if (!TextUtils.isEmpty(tid)){
            if (!tid.equals("0000000000000000") && !tid.equals("000000000000000000000000")) {
                epcTidUser.add(tid);
                content = content + "\nTID:" + tid;
            }
        }
        if (user != null && user.length() > 0) {
            epcTidUser.add(user);
            content = content + "\nUSER:" + user;
        }
        return content;
    }

    /**
     * For a new EPC the event map carries the EPC as tagUii, a tagCount of "1" and the reader's
     * RSSI string as tagRssi.
     */
    private void addDataToList(String epc, String content, String rssi) {
        if (epc != null && !epc.equals("")) {
            int result = this.checkIsExist(epc);
            Log.d(TAG, "addDataToList: " + epc + ":" + result);
            if (result == 1) {
                initSound.playSound(1);
                HashMap<String,Object> map = new HashMap<String,Object>();
                map.put("tagUii",epc);
                map.put("tagCount",String.valueOf(1));
                map.put("tagRssi",rssi);
                mUniSDKInstance.fireGlobalEventCallback("rfidData", map);

            }

        }
    }

    /**
     * Returns 1 and records the EPC on first sight, and returns -1 for null, empty or already
     * recorded values.
     */
    public int checkIsExist(String strEPC) {
        if (strEPC == null || strEPC.length() == 0 || scanData.contains(strEPC)) {
            return -1;
        } else {
            scanData.add(strEPC);
            return 1;
        }
    }

}
