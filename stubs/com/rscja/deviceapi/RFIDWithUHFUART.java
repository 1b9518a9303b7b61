/*
 * A lazily made singleton whose state outlives its callers, so tests reset it with free() and by
 * clearing tags. startInventoryTag runs one polling thread; stopInventory ends it by clearing the
 * inventory field, which the loop checks each round, and interrupting its sleep. setFilter and
 * writeData both match tags by an upper-cased EPC prefix of cnt / 4 hex digits, while readData
 * returns the first tag's EPC cut to cnt * 4 digits.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the PDA's UHF RFID reader, an in-memory device. tags holds the tags in range, which
 * the example and the tests fill. Nothing works before init(). Only the EPC bank (1) is served.
 */
public class RFIDWithUHFUART {

    private static RFIDWithUHFUART instance;

    public final List<UHFTAGInfo> tags = new CopyOnWriteArrayList<>();
    private final Queue<UHFTAGInfo> buffer = new ConcurrentLinkedQueue<>();
    private volatile boolean initialised;
    private volatile IUHFInventoryCallback inventoryCallback;
    private volatile String filter = "";
    private volatile Thread inventory;
    private int power;

    public static synchronized RFIDWithUHFUART getInstance() {
        if (instance == null) {
            instance = new RFIDWithUHFUART();
        }
        return instance;
    }

    public boolean init() {
        initialised = true;
        power = 30;
        filter = "";
        return true;
    }

    /**
     * true once after an init.
     */
    public boolean free() {
        boolean was = initialised;
        stopInventory();
        initialised = false;
        filter = "";
        return was;
    }

    public boolean setPower(int power) {
        if (!initialised || power < 1 || power > 30) {
            return false;
        }
        this.power = power;
        return true;
    }

    public int getPower() {
        return initialised ? power : -1;
    }

    /**
     * Bank 1 from bit 32 is the EPC: only tags whose EPC starts with the first cnt / 4 hex digits
     * of data are seen; cnt 0 clears the filter.
     */
    public boolean setFilter(int bank, int ptr, int cnt, String data) {
        if (!initialised || bank != 1 || ptr != 32 || data.length() < cnt / 4) {
            return false;
        }
        filter = data.substring(0, cnt / 4).toUpperCase();
        return true;
    }

    public void setInventoryCallback(IUHFInventoryCallback callback) {
        inventoryCallback = callback;
    }

    /**
     * Every 100 ms each tag in range that passes the filter goes to the inventory callback, or
     * without one to the buffer that readTagFromBuffer empties.
     */
    public synchronized boolean startInventoryTag() {
        if (!initialised || inventory != null) {
            return false;
        }
        buffer.clear();
        inventory = new Thread() {
            @Override
            public void run() {
                while (inventory == this) {
                    for (UHFTAGInfo tag : tags) {
                        if (!matches(tag, filter)) {
                            continue;
                        }
                        IUHFInventoryCallback callback = inventoryCallback;
                        if (callback != null) {
                            callback.callback(tag);
                        } else {
                            buffer.add(tag);
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        inventory.start();
        return true;
    }

    public synchronized boolean stopInventory() {
        Thread running = inventory;
        if (running == null) {
            return false;
        }
        inventory = null;
        running.interrupt();
        return true;
    }

    public UHFTAGInfo readTagFromBuffer() {
        return buffer.poll();
    }

    /**
     * Bank 1 from word 2: the first cnt words of the EPC of the first tag in range.
     */
    public String readData(String accessPwd, int bank, int ptr, int cnt) {
        if (!initialised || bank != 1 || ptr != 2 || tags.isEmpty()) {
            return null;
        }
        String epc = tags.get(0).getEPC();
        return epc.substring(0, Math.min(epc.length(), cnt * 4));
    }

    /**
     * Rewrites the EPC of the tag in range that the filter matches with data, which must be cnt
     * words of hex.
     */
    public boolean writeData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                             int bank, int ptr, int cnt, String data) {
        if (!initialised || filterBank != 1 || filterPtr != 32 || bank != 1 || ptr != 2
                || filterData == null || filterData.length() < filterCnt / 4
                || data.length() != cnt * 4 || !data.matches("[0-9A-Fa-f]*")) {
            return false;
        }
        String prefix = filterData.substring(0, filterCnt / 4).toUpperCase();
        for (int i = 0; i < tags.size(); i++) {
            UHFTAGInfo tag = tags.get(i);
            if (matches(tag, prefix)) {
                tags.set(i, new UHFTAGInfo(data.toUpperCase(), tag.getTid(), tag.getUser(), tag.getRssi()));
                return true;
            }
        }
        return false;
    }

    private static boolean matches(UHFTAGInfo tag, String prefix) {
        return tag.getEPC() != null && tag.getEPC().toUpperCase().startsWith(prefix);
    }
}
