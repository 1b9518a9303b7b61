package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

/**
 * Stand-in for the PDA vendor SDK's inventory callback: one call for each tag seen.
 */
public interface IUHFInventoryCallback {
    void callback(UHFTAGInfo info);
}
