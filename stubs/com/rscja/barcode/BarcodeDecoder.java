/*
 * Each startScan delivers at most one entry; a later startScan or stopScan replaces or clears
 * scan, and the thread checks scan under the inView lock before polling, so a superseded scan
 * delivers nothing.
 */
package com.rscja.barcode;

import android.content.Context;

import com.rscja.deviceapi.entity.BarcodeEntity;

import java.util.LinkedList;

/**
 * Stand-in for the PDA's barcode decoder, an in-memory device. inView holds the barcodes in front of
 * the scanner, which the example and the tests fill; a null entry is one that can't be read. A scan
 * answers on its own thread a short while after it starts.
 */
public class BarcodeDecoder {

    public interface DecodeCallback {
        void onDecodeComplete(BarcodeEntity barcodeEntity);
    }

    public final LinkedList<String> inView = new LinkedList<>();
    private volatile boolean open;
    private volatile DecodeCallback decodeCallback;
    private volatile Thread scan;

    public boolean open(Context context) {
        open = true;
        return true;
    }

    public void close() {
        stopScan();
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public void startScan() {
        if (!open) {
            return;
        }
        scan = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                BarcodeEntity entity;
                synchronized (inView) {
                    if (scan != this) {
                        return;
                    }
                    scan = null;
                    String data = inView.poll();
                    entity = data != null ? new BarcodeEntity(1, data) : new BarcodeEntity(-1, null);
                }
                DecodeCallback callback = decodeCallback;
                if (callback != null) {
                    callback.onDecodeComplete(entity);
                }
            }
        };
        scan.start();
    }

    public void stopScan() {
        synchronized (inView) {
            if (scan != null) {
                scan.interrupt();
                scan = null;
            }
        }
    }
}
