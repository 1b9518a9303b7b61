package com.quateto.snplugin.snplugin_pda.api;

import com.alibaba.fastjson.JSONObject;
import com.quateto.snplugin.snplugin_pda.UniHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RFIDApiTest extends UniHost {

    private final RFIDApi api = module(new RFIDApi());

    @Test
    public void initUHF() throws Exception {
        assertEquals("{\"msg\":\"初始化成功\",\"success\":true}", call(api, "initUHF", "{}").get().toJSONString());
    }
}
