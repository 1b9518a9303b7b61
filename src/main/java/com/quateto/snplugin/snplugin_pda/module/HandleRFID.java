/*
 * Reads and writes tag data through the reader held by InitRFID and plays tone 1 on success or
 * tone 2 on failure through the InitSound singleton. Both calls pass fixed literal arguments
 * straight to the reader, so callers supply only the filter and the data to write.
 */
package com.quateto.snplugin.snplugin_pda.module;

import android.text.TextUtils;

import com.quateto.snplugin.snplugin_pda.common.UniR;
import com.rscja.utility.StringUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * @description: 处理RFID数据
 */
public class HandleRFID {

    private final InitRFID initRFID;
    private final InitSound initSound;

    public HandleRFID() {
        this.initRFID = InitRFID.getInstance();
        this.initSound = InitSound.getInstance();
    }


    /**
     * 读取数据
     *
     * @return data数据
     */
    public UniR readData() {
        UniR uniR = new UniR();
        // A null or empty result counts as a failed read.
        String epc = initRFID.mReader.readData("00000000", 1, 2, 6);
        if (!StringUtility.isEmpty(epc)) {
            Map<String, Object> map = new HashMap<>();
            map.put("epc", epc);
            uniR.setData(true, "读取成功", map);
        } else {
            uniR.setData(false, "读取失败");
        }
        if (TextUtils.isEmpty(epc)) {
            initSound.playSound(2);
        } else {
            initSound.playSound(1);
        }
        return uniR;
    }

    /**
     * 写入data到EPC标签区
     *
     * @param filterData filterData
     * @param data       data
     * @return data数据
     */
    public UniR writeData(String filterData, String data) {
        UniR uniR = new UniR();
        // Four characters count as one word: 24 characters give 6 and pass, 20 give 5 and are
        // rejected, and 27 also pass because the division truncates.
        int wordCount = data.length() / 4;
        if (wordCount < 6) {
            uniR.setData(false, "写入的内容和长度不匹配!");
            return uniR;
        }
        if (initRFID.mReader.writeData("00000000", 1, 32, 96, filterData, 1, 2, 6, data)) {
            uniR.setData(true, "写入成功");
            initSound.playSound(1);
        } else {
            uniR.setData(false, "长度必须为十进制数据");
            // The failure tone plays whenever the reader's writeData returns false.
            initSound.playSound(2);
        }
        return uniR;
    }
}
