// Stand-in for the Datalogic scanner SDK's BarcodeManager (a device): it keeps whether it decodes.
package com.datalogic.decode;

public class BarcodeManager {
    private boolean decoding;

    public void startDecode() {
        decoding = true;
    }

    public void stopDecode() {
        decoding = false;
    }

    public boolean isDecoding() {
        return decoding;
    }
}
