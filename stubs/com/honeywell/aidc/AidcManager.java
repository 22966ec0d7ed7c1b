// Stand-in for the Honeywell scanner SDK's AidcManager (a device; the SDK is not served here).
// It hands a manager to the callback at once and makes readers that only keep their state.
package com.honeywell.aidc;

import android.content.Context;

public class AidcManager {
    public interface CreatedCallback {
        void onCreated(AidcManager aidcManager);
    }

    public static void create(Context context, CreatedCallback callback) {
        callback.onCreated(new AidcManager());
    }

    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }
}
