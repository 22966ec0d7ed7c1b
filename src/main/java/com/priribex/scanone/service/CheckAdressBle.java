/*
 * Timer task that clears the configured MAC address once no BLE scan result has arrived within the
 * configured check period.
 */
package com.priribex.scanone.service;

import com.priribex.scanone.models.ConfigModel;

import java.util.TimerTask;

public class CheckAdressBle extends TimerTask {

    @Override
    public void run() {
        if (System.currentTimeMillis() - ScanBle.getInstance(null).getLastResults() > ConfigModel.getInstance().getCheckScanResultPeriod()){
            ConfigModel.getInstance().setAddressMAC("");
        }
    }
}
