/*
 * Timer task that sets the MAC address to "default" once the last scan work is older than the
 * configured stop-working period; a period of zero or less turns the check off.
 */
package com.priribex.scanone.service;

import com.priribex.scanone.models.ConfigModel;

import java.util.TimerTask;

public class CheckStopWorkingTask extends TimerTask {

    @Override
    public void run() {

        if (ConfigModel.getInstance().getCheckStopWorkingPeriod() > 0 &&
                System.currentTimeMillis() - ScanBle.getInstance(null).getLastScanWork()
                        > ConfigModel.getInstance().getCheckStopWorkingPeriod()){

            ConfigModel.getInstance().setAddressMAC("default");

        }
    }
}
