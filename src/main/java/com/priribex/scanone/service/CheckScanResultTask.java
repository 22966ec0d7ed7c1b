/*
 * Timer task that restarts BLE scanning whenever the last scan result is older than the configured
 * check period.
 */
package com.priribex.scanone.service;

import com.priribex.scanone.models.ConfigModel;

import java.util.TimerTask;

public class CheckScanResultTask extends TimerTask {
    @Override
    public void run() {
        if (System.currentTimeMillis() - ScanBle.getInstance(null).getLastResults() > ConfigModel.getInstance().getCheckScanResultPeriod())
            ScanBle.getInstance(null).restartScanning();
    }
}
