package com.rscja.deviceapi.entity;

/**
 * Stand-in for the PDA vendor SDK's decode result: result code 1 is a good decode.
 */
public class BarcodeEntity {
    private final int resultCode;
    private final String barcodeData;

    public BarcodeEntity(int resultCode, String barcodeData) {
        this.resultCode = resultCode;
        this.barcodeData = barcodeData;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}
