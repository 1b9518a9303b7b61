/*
 * Every call returns the same decoder.
 */
package com.rscja.barcode;

/**
 * Stand-in for the PDA vendor SDK's decoder factory: the device has one decoder.
 */
public class BarcodeFactory {
    private static final BarcodeFactory instance = new BarcodeFactory();
    private final BarcodeDecoder decoder = new BarcodeDecoder();

    public static BarcodeFactory getInstance() {
        return instance;
    }

    public BarcodeDecoder getBarcodeDecoder() {
        return decoder;
    }
}
