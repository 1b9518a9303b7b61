/*
 * Reads and changes the UHF reader's power through the shared InitRFID singleton and wraps each
 * result in UniR. Both methods use initRFID.mReader directly, so initUHF must have created the
 * reader first.
 */
package com.quateto.snplugin.snplugin_pda.module;

import com.quateto.snplugin.snplugin_pda.common.UniR;

import java.util.HashMap;
import java.util.Map;

public class ConfigRFID {

    private InitRFID initRFID;

    public ConfigRFID() {
        this.initRFID = InitRFID.getInstance();
    }

    /**
     * 更改读头功率
     *
     * @param power 读头功率
     * @return 是否设置成功
     */
    public UniR resetPower(int power) {
        UniR uniR = new UniR();
        if (initRFID.mReader.setPower(power)) {
            uniR.setData(true, "设置功率成功");
        } else {
            uniR.setData(false, "设置功率失败");
        }
        return uniR;
    }

    /**
     * 获取配置信息
     *
     * @return 所有配置信息
     */
    public UniR getConfigRFID() {
        UniR uniR = new UniR();
        Map<String, Object> map = new HashMap<>();
        // Success is always reported, with getPower's value under the key "power".
        map.put("power", initRFID.mReader.getPower());
        uniR.setData(true, "成功", map);
        return uniR;
    }
}
