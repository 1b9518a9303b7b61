/*
 * Drives RFIDApi method by method on the in-memory reader: each test starts with initUHF already
 * answered, and ask returns the first answer of a call, waiting for it if it comes late. Tags are
 * put in range by adding them to the reader's live list, and sound and volume effects are checked
 * through Robolectric's SoundPool and AudioManager shadows. The expected msg strings are the
 * module's exact replies, so a change to any reply text must be made here too.
 */
package com.quateto.snplugin.snplugin_pda.api;

import android.content.Context;
import android.media.AudioManager;

import com.alibaba.fastjson.JSONObject;
import com.quateto.snplugin.snplugin_pda.R;
import com.quateto.snplugin.snplugin_pda.UniHost;
import com.quateto.snplugin.snplugin_pda.module.ScanRFID;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import org.junit.Before;
import org.junit.Test;

import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RFIDApiTest extends UniHost {

    /**
     * The two EPCs differ only in their last four hex digits, so a filter on the whole EPC tells
     * them apart.
     */
    private static final String EPC = "E2000017221101441890ABCD";
    private static final String OTHER = "E2000017221101441890BEEF";

    private RFIDApi api;
    private JSONObject init;

    @Before
    public void startReader() throws Exception {
        api = module(new RFIDApi());
        init = ask("initUHF", "{}");
    }

    private JSONObject ask(String method, String options) throws Exception {
        return call(api, method, options).get();
    }

    private void inRange(String epc, String rssi) {
        // Empty TID and USER; only EPC and RSSI matter to these tests.
        reader.tags.add(new UHFTAGInfo(epc, "", "", rssi));
    }

    private AudioManager audio() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void initUHFStartsTheReader() {
        assertEquals("{\"msg\":\"初始化成功\",\"success\":true}", init.toJSONString());
    }

    @Test
    public void freeUHFReleasesTheReaderOnce() throws Exception {
        assertEquals("{\"msg\":\"关闭成功\",\"success\":true}", ask("freeUHF", "{}").toJSONString());
        // free returns true only once after an init, so a second freeUHF reports failure.
        assertFalse(ask("freeUHF", "{}").getBooleanValue("success"));
    }

    @Test
    public void freeSoundReleasesThePoolThatInitSoundReloads() throws Exception {
        assertEquals("{\"msg\":\"关闭成功\",\"success\":true}", ask("freeSound", "{}").toJSONString());
        // The second freeSound fails because the pool is already released; initSound makes a new
        // one, so the third succeeds.
        assertFalse(ask("freeSound", "{}").getBooleanValue("success"));
        call(api, "initSound", "{}");
        assertTrue(ask("freeSound", "{}").getBooleanValue("success"));
    }

    @Test
    public void resetPowerKeepsWhatTheReaderTakes() throws Exception {
        // 30 is the power the reader sets on init.
        assertEquals(30, ask("getConfigRFID", "{}").getJSONObject("data").getIntValue("power"));
        assertEquals("设置功率成功", ask("resetPower", "{power:20}").getString("msg"));
        // 40 is above the reader's limit of 30, so setPower refuses it and the power stays at 20.
        assertEquals("设置功率失败", ask("resetPower", "{power:40}").getString("msg"));
        assertEquals(20, ask("getConfigRFID", "{}").getJSONObject("data").getIntValue("power"));
    }

    @Test
    public void setConfigRFIDSetsThePowerThatGetConfigRFIDReports() throws Exception {
        assertEquals("设置功率成功", ask("setConfigRFID", "{power:25}").getString("msg"));
        assertEquals(25, ask("getConfigRFID", "{}").getJSONObject("data").getIntValue("power"));
    }

    @Test
    public void cyclicScanFiresEachEpcOnceUntilClearCache() throws Exception {
        inRange(EPC, "-55.5");
        inRange(OTHER, "-70");
        // A second cyclicScan while the first is running fails.
        assertEquals("开始扫描", ask("cyclicScan", "{isFilter:true}").getString("msg"));
        assertFalse(ask("cyclicScan", "{isFilter:true}").getBooleanValue("success"));
        // The inventory sees both tags every 100 ms, and pump(250) covers two more rounds, so a
        // count still at 2 shows that repeats are dropped.
        await(() -> events("rfidData").size() >= 2);
        pump(250);
        assertEquals(2, events("rfidData").size());
        // No EPC appears twice in the module's record of tags seen.
        assertEquals(new HashSet<>(ScanRFID.epcTidUser).size(), ScanRFID.epcTidUser.size());
        JSONObject first = events("rfidData").get(0);
        // The first event has tagCount 1 and the RSSI just as the tag gave it.
        assertEquals(EPC + " 1 -55.5", first.getString("tagUii") + " " + first.getString("tagCount") + " "
                + first.getString("tagRssi"));
        // One beep per new tag: two tags, two plays.
        assertEquals(2, played(R.raw.barcodebeep));
        assertEquals("清空成功", ask("clearCache", "{}").getString("msg"));
        // After clearCache the same two tags count as new, so two more events follow, making 4.
        await(() -> events("rfidData").size() >= 4);
        assertEquals(4, events("rfidData").size());
    }

    @Test
    public void stopInventoryEndsTheScan() throws Exception {
        // Stopping before any scan gets its own reply.
        assertEquals("扫描未开始", ask("stopInventory", "{}").getString("msg"));
        assertEquals("开始扫描", ask("cyclicScan", "{}").getString("msg"));
        assertEquals("停止扫描成功", ask("stopInventory", "{}").getString("msg"));
        // A tag put in range after the stop must produce no event in the following 250 ms.
        inRange(EPC, "-50");
        pump(250);
        assertTrue(events.isEmpty());
    }

    @Test
    public void clearCacheWithNothingSeenFails() throws Exception {
        assertEquals("{\"msg\":\"没有缓存数据\",\"success\":false}", ask("clearCache", "{}").toJSONString());
    }

    @Test
    public void startSearchReportsTheMeanRssiOfTheFilteredTag() throws Exception {
        // Only EPC should be searched; OTHER's stronger -40 would change the figures if it got
        // through the filter.
        inRange(EPC, "-61.5");
        inRange(OTHER, "-40");
        assertEquals("开启搜寻成功", ask("startSearch", "{rfid:'" + EPC + "'}").getString("msg"));
        // Six events are awaited so the later ones rest on several readings; each still shows
        // -61.5, since the mean of equal values is that value.
        await(() -> events("rfidRssi").size() >= 6);
        for (JSONObject event : events("rfidRssi")) {
            assertEquals(-61.5, event.getDoubleValue("rssi"), 0);
        }
        JSONObject near = events("rfidRssi").get(5);
        // For -61.5 the sixth event gives signalValue 80 and meter 10 to the power -7/25, about
        // 0.525.
        assertEquals(80, near.getIntValue("signalValue"));
        assertEquals(Math.pow(10, -7 / 25.0), near.getDoubleValue("meter"), 1e-6);
    }

    @Test
    public void stopSearchRestoresTheVolumeThatAFarTagMuted() throws Exception {
        // Volume 7 is set first so the test can see it muted and then put back.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        inRange(EPC, "-95.5");
        ask("startSearch", "{rfid:'" + EPC + "'}");
        await(() -> !events("rfidRssi").isEmpty());
        JSONObject far = events("rfidRssi").get(0);
        // At -95.5 the tag counts as far: signalValue 0, more than 3 metres, and the music stream
        // muted.
        assertEquals(0, far.getIntValue("signalValue"));
        assertTrue(far.getDoubleValue("meter") > 3);
        assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("停止搜寻成功", ask("stopSearch", "{}").getString("msg"));
        pump(100);
        // Setting 3 after the stop shows that both a second stopSearch, which answers that no
        // search is running, and freeUHF still put back the volume of 7 that was in force before
        // the mute.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertEquals("搜寻未开始", ask("stopSearch", "{}").getString("msg"));
        assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ask("freeUHF", "{}");
        assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void resetSoundClampsTheVolumeAndBeeps() throws Exception {
        // 99 is above the stream's maximum and is clamped to it, and -3 is clamped to 0; each call
        // beeps once, so two plays.
        assertEquals("设置成功", ask("resetSound", "{volume:99}").getString("msg"));
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("设置成功", ask("resetSound", "{volume:-3}").getString("msg"));
        assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(2, played(R.raw.barcodebeep));
    }

    @Test
    public void readDataGivesTheEpcInRange() throws Exception {
        // With nothing in range readData fails; once a tag is in range its whole EPC comes back.
        assertEquals("读取失败", ask("readData", "{}").getString("msg"));
        inRange(EPC, "-50");
        assertEquals(EPC, ask("readData", "{}").getJSONObject("data").getString("epc"));
    }

    @Test
    public void writeDataRewritesTheMatchingEpc() throws Exception {
        inRange(EPC, "-50");
        inRange(OTHER, "-50");
        // Four hex digits where a whole EPC is expected gets the length-mismatch reply.
        assertEquals("写入的内容和长度不匹配!",
                ask("writeData", "{filterData:'" + OTHER + "',writeData:'E200'}").getString("msg"));
        assertEquals("写入成功",
                ask("writeData", "{filterData:'" + OTHER + "',writeData:'E2000017221101441890C0DE'}").getString("msg"));
        // OTHER is second in range, so the filter picked it and not the first tag; its EPC now
        // ends in C0DE.
        assertEquals("E2000017221101441890C0DE", reader.tags.get(1).getEPC());
    }

    @Test
    public void playSoundPlaysTheErrorTone() throws Exception {
        // id 2 selects the error tone serror.
        assertEquals("{\"msg\":\"成功\",\"success\":true}", ask("playSound", "{id:2}").toJSONString());
        assertEquals(1, played(R.raw.serror));
    }
}
