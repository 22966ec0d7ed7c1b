// Stand-in for the Honeywell scanner SDK's BarcodeReader (a device): it keeps the reader's state
// (claimed, loaded profile, trigger) and refuses use once closed. PROFILES are the device's profiles.
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps claim, trigger and profile as fields only; unlike the Honeywell SDK, softwareTrigger
 * starts no scan, so no barcode is ever read.
 */
public class BarcodeReader {
    public static final List<String> PROFILES = new ArrayList<>(Arrays.asList("DEFAULT"));

    private boolean claimed;
    private boolean closed;
    private boolean triggerPressed;
    private String profile;

    public void claim() throws ScannerUnavailableException {
        if (closed)
            throw new ScannerUnavailableException("The reader is closed");
        claimed = true;
    }

    public void release() {
        claimed = false;
        triggerPressed = false;
    }

    public void close() {
        release();
        closed = true;
    }

    public List<String> getProfileNames() {
        return new ArrayList<>(PROFILES);
    }

    public boolean loadProfile(String name) {
        if (!PROFILES.contains(name))
            return false;
        profile = name;
        return true;
    }

    public void softwareTrigger(boolean pressed) throws ScannerUnavailableException {
        if (!claimed)
            throw new ScannerUnavailableException("The reader is not claimed");
        triggerPressed = pressed;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public boolean isTriggerPressed() {
        return triggerPressed;
    }

    public String getLoadedProfile() {
        return profile;
    }
}
