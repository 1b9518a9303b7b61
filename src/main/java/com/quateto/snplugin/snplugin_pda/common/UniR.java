/*
 * Builds the {success, msg, data} JSON that plugin methods return to JavaScript. Each instance
 * owns one JSONObject, which setData fills in place and getData returns directly rather than as a
 * copy.
 */
package com.quateto.snplugin.snplugin_pda.common;

import com.alibaba.fastjson.JSONObject;
import com.quateto.snplugin.snplugin_pda.constant.CommonConstant;

/**
 * @description: 通用返回值封装类
 */
public class UniR {

    private JSONObject data = new JSONObject();

    /**
     * Any data key set by an earlier three-argument call stays in place.
     */
    public void setData(Boolean success, String msg) {
        this.data.put(CommonConstant.SUCCESS, success);
        this.data.put(CommonConstant.MSG, msg);
    }

    public void setData(Boolean success, String msg, Object data) {
        this.data.put(CommonConstant.SUCCESS, success);
        this.data.put(CommonConstant.MSG, msg);
        this.data.put(CommonConstant.DATA, data);
    }

    public JSONObject getData() {
        return this.data;
    }

}
