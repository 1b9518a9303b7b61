/*
 * Tests ScanApi against the in-memory decoder, where each startScan takes the next entry of inView
 * and reports it on its own thread about 50 ms later. Because answers arrive that way, tests wait
 * on a played tone or on Answer.get instead of reading results straight after the call.
 */
package com.quateto.snplugin.snplugin_pda.api;

import com.alibaba.fastjson.JSONObject;
import com.quateto.snplugin.snplugin_pda.R;
import com.quateto.snplugin.snplugin_pda.UniHost;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScanApiTest extends UniHost {

    private final ScanApi api = module(new ScanApi());

    private JSONObject ask(String method) throws Exception {
        return call(api, method, "{}").get();
    }

    /** Opens the scanner, and lets the open task put its decode callback in place. */
    private JSONObject open() throws Exception {
        JSONObject answer = ask("scanOpen");
        pump(100);
        return answer;
    }

    private void inView(String data) {
        // Locked like the decoder's own poll, so this add and a running scan's poll do not
        // overlap.
        synchronized (decoder.inView) {
            decoder.inView.add(data);
        }
    }

    @Test
    public void scanOpenFiresEachGoodDecodeOnce() throws Exception {
        assertEquals("{\"msg\":\"初始化成功\",\"success\":true}", open().toJSONString());
        // A second scanOpen on an open scanner fails.
        assertFalse(ask("scanOpen").getBooleanValue("success"));
        inView("6901234567892");
        ask("startScan");
        await(() -> played(R.raw.barcodebeep) > 0);
        // Exactly one event: the decode fired broadcast2D once, with the barcode as tagUii.
        assertEquals(Collections.singletonList("broadcast2D {\"tagUii\":\"6901234567892\"}"), events);
    }

    @Test
    public void broadcast2DSkipsAnEmptyDecode() throws Exception {
        open();
        // An empty string is a read that succeeded with no data: it sounds the error tone but
        // fires no event.
        inView("");
        ask("startScan");
        await(() -> played(R.raw.serror) > 0);
        assertEquals(1, played(R.raw.serror));
        assertTrue(events.isEmpty());
    }

    @Test
    public void scanCloseClosesAnOpenScanner() throws Exception {
        open();
        assertEquals("关闭扫描（初始化）成功", ask("scanClose").getString("msg"));
        assertFalse(ask("scanClose").getBooleanValue("success"));
    }

    @Test
    public void startAndStopScanNeedAnOpenScanner() throws Exception {
        // Before scanOpen both calls fail.
        assertFalse(ask("startScan").getBooleanValue("success"));
        assertFalse(ask("stopScan").getBooleanValue("success"));
        open();
        assertEquals("开始扫描", ask("startScan").getString("msg"));
        assertEquals("停止扫描", ask("stopScan").getString("msg"));
    }

    @Test
    public void monitorDataAnswersEveryDecode() throws Exception {
        open();
        // monitorData's callback stays alive and answers every decode, so answer 0 is the first
        // scan and answer 1 the second.
        Answer decodes = call(api, "monitorData", "{}");
        inView("ABC-123");
        // null makes the second scan an unreadable one, which gives the fail answer.
        inView(null);
        ask("startScan");
        assertEquals("{\"msg\":\"成功\",\"data\":\"ABC-123\",\"success\":true}", decodes.get(0).toJSONString());
        ask("startScan");
        assertEquals("{\"msg\":\"失败\",\"data\":\"fail\",\"success\":false}", decodes.get(1).toJSONString());
    }
}
