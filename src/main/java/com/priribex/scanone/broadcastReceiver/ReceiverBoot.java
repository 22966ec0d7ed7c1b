/*
 * Handles a broadcast by reading the platform SDK level; if that throws, the exception message is
 * saved through FileHelper.saveToFile.
 */
package com.priribex.scanone.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.priribex.scanone.Logger.FileHelper;

public class ReceiverBoot extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            int sdk = Build.VERSION.SDK_INT;
        } catch (Exception e) {
            FileHelper.saveToFile(e.getMessage());
        }
    }
}
