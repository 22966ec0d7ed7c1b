/*
 * Keeps one process-wide BLE scanner that watches advertisements from a configured device and
 * turns them into barcode-scan triggers and a battery reading. getInstance builds the singleton,
 * whose constructor switches the adapter on when allowed and schedules periodic timer tasks;
 * startScanning registers a SampleScanCallback and stopScanning unregisters it. Each result first
 * passes through pairringchecked, which, while the configured address is "default", opens a 3 s
 * window for a nearby device, stores its address if it advertises again, and then restarts the
 * adapter. Results from the configured device update the battery level and call
 * ScanBarre.StartScan whenever byte 9 changes.
 */
package com.priribex.scanone.service;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.priribex.scanone.Logger.FileHelper;
import com.priribex.scanone.R;
import com.priribex.scanone.inerfaces.Listener;
import com.priribex.scanone.models.ConfigModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class ScanBle {
    /**
     * True when no pairing window is running; pairringchecked sets it false when it starts the 3 s
     * CountDownTimer, and onFinish sets it back to true.
     */
    private boolean mStartCount;
    /**
     * Set by pairringchecked when the candidate in mAdressMacTemp advertises byte 10 equal to 1;
     * read when the window ends to decide whether to save that address.
     */
    private boolean mPairing;
    /**
     * Address of the candidate device captured when a pairing window opens.
     */
    private String mAdressMacTemp;
    private static final String TAG = ScanBle.class.getSimpleName();
    private BluetoothLeScanner mBluetoothLeScanner;
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    private ScanCallback mScanCallback;
    /**
     * Wall-clock millis of the last scan result from any device, written on each onScanResult; 0
     * until the first one arrives.
     */
    private long mLastResults = 0;
    /**
     * Wall-clock millis of the last ScanBarre.StartScan call that returned without throwing.
     */
    private long mLastScanWork = 0;
    /**
     * Created lazily by getInstance; the context passed on that first call is the one kept for
     * toasts, sounds and permission requests.
     */
    private static ScanBle mInstance;
    /**
     * Byte 29 of the configured device's record, stored as a signed byte, so it ranges from -128
     * to 127.
     */
    private int mBatteryLevel = 0;
    /**
     * Receives hideDialog after a pairing is saved; set through setListener.
     */
    private Listener mListener;
    /**
     * Replaced on each restartBle call; it posts to the looper of the thread that called
     * restartBle.
     */
    private Handler mHandler;
    private boolean msupportPH;

    /**
     * Private so the instance comes only from getInstance. The toasts report whether Bluetooth is
     * missing, is being enabled or is already on.
     */
    private ScanBle(Context context) {

        mContext = context;
        FileHelper.incrementInstancesNumber("ScanBLE");
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(mContext, "Device does not support Bluetooth", Toast.LENGTH_LONG).show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            try {
                // Without BLUETOOTH_CONNECT (Android 12 on) the adapter stays off; the scanner,
                // timers and pairing flags are still set up below.
                if (!isMissing(Manifest.permission.BLUETOOTH_CONNECT)) {
                    mBluetoothAdapter.enable();
                    Toast.makeText(mContext, "Bluetooth is enable", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(mContext, "Bluetooth is " + "enable", Toast.LENGTH_LONG).show();
        }
        // With no adapter the scanner stays null.
        if (mBluetoothAdapter != null)
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        // Two tasks share this Timer's single thread and first run after 3,600,000 ms (1 hour),
        // then hourly; the other task runs every 1,800,000 ms (30 minutes) on a second Timer.
        // Neither Timer is kept in a field, so nothing here cancels them.
        Timer scanresult = new Timer();
        CheckScanResultTask scanResultTask = new CheckScanResultTask();
        scanresult.schedule(scanResultTask, 3600000, 3600000);
        scanresult.schedule(new CheckAdressBle(), 3600000, 3600000);

        Timer AliveService = new Timer();
        CheckStopWorkingTask AliveserviceTask = new CheckStopWorkingTask();
        AliveService.schedule(AliveserviceTask, 1800000, 1800000);
        // Starts idle: ready to open a pairing window, with nothing paired yet.
        mStartCount = true;
        mPairing = false;
    }

    /**
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist from Android 12; before that they are never granted
     * and not needed.
     */
    private boolean isMissing(String permission) {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.R
                && ActivityCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns 0 until a record longer than 29 bytes has been seen from the configured device.
     */
    public int getBattryLevel() {
        return mBatteryLevel;
    }



    /**
     * Creates the instance on the first call only; later calls ignore their context, which is why
     * the scan callback can pass null.
     */
    public static ScanBle getInstance(Context context) {
        if (ScanBle.mInstance == null) {
            ScanBle.mInstance = new ScanBle(context);
        }
        return ScanBle.mInstance;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Replaces the adapter and scanner but leaves mScanCallback as it is, so a scan registered on
     * the old scanner keeps startScanning a no-op until stopScanning clears the callback.
     */
    public void setBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
        FileHelper.saveToFile("Entrée dans ScanBle : setBluetoothAdapter");
        this.mBluetoothAdapter = bluetoothAdapter;
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
    }

    public void setLastResults(long tsInLong) {
        this.mLastResults = tsInLong;
    }

    public long getLastResults() {
        return this.mLastResults;

    }

    public void setLastScanWork(long tsInLong) {
        this.mLastScanWork = tsInLong;
    }

    public long getLastScanWork() {
        return this.mLastScanWork;

    }

    /**
     * If stopScanning returns early for a missing permission, mScanCallback stays set and the
     * following startScanning does nothing.
     */
    public void restartScanning() {
        stopScanning();
        startScanning();
    }

    /**
     * Turns Bluetooth off, then back on 1000 ms later. The adapter's change to STATE_ON reaches
     * ServiceBLENotify's receiver, which calls restartScanning, so scanning resumes on the new
     * adapter session. The permission request casts mContext to Activity, so it needs the context
     * kept by getInstance to be one.
     */
    public void restartBle() {
        if (isMissing(Manifest.permission.BLUETOOTH_CONNECT)) {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 2);
            return;
        }
        mBluetoothAdapter.disable();
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // Checked again because the permission can change during the one-second delay.
                if (isMissing(Manifest.permission.BLUETOOTH_CONNECT)) {
                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 2);
                    return;
                }
                mBluetoothAdapter.enable();
            }
        }, 1000);

    }

    /**
     * The only early return is when a scan is active and the permission (Android 12 on) is
     * missing. Otherwise the callback is dropped so a later startScanning can register a fresh one.
     */
    public void stopScanning() {
        FileHelper.saveToFile("Entrée dans ScanBle : stopScanning");
        if (mBluetoothLeScanner != null && mScanCallback != null && isMissing(Manifest.permission.BLUETOOTH_SCAN)) {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{android.Manifest.permission.BLUETOOTH_SCAN}, 2);
            return;
        }
        if (mBluetoothLeScanner != null)
            mBluetoothLeScanner.stopScan(mScanCallback);
        // Clearing it is what lets the null guard in startScanning pass again.
        mScanCallback = null;
    }


    /**
     * Does nothing while mScanCallback is set, so repeated calls keep a single registration.
     */
    public void startScanning() {

        if (mScanCallback == null) {
            try {
                FileHelper.saveToFile("Entrée dans ScanBle : startScanning");
                Log.d(TAG, "Starting Scanning");
                if (mBluetoothLeScanner == null) {
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
                // The callback is stored before startScan. If startScan throws, the catch clears
                // it so that a later call can try again.
                mScanCallback = new SampleScanCallback();
                // The request is asynchronous, so startScan still runs at once; without the
                // permission it throws SecurityException, which the catch handles.
                if (isMissing(Manifest.permission.BLUETOOTH_SCAN)) {
                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{android.Manifest.permission.BLUETOOTH_SCAN}, 2);
                }

                mBluetoothLeScanner.startScan(buildScanFilters(), buildScanSettings(), mScanCallback);
            } catch (Exception e) {
                FileHelper.saveToFile(e.getMessage() + "Localized: " + e.getLocalizedMessage());
                Log.i(TAG, e.getMessage());
                mScanCallback = null;
                Toast.makeText(mContext, e.toString(),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A single ScanFilter with no criteria matches every advertisement, so all devices reach the
     * callback and the address filtering happens in onScanResult.
     */
    private List<ScanFilter> buildScanFilters() {
        FileHelper.saveToFile("Entrée dans ScanBle : buildScanFilters");
        List<ScanFilter> scanFilters = new ArrayList<>();
        try {
            ScanFilter.Builder builder = new ScanFilter.Builder();
            scanFilters.add(builder.build());
        } catch (Exception ex) {
            FileHelper.saveToFile(ex.getMessage());
        }
        return scanFilters;
    }

    /**
     * setLegacy(false) lets extended advertisements through on the 1M PHY. The balanced mode set
     * in the chain is overwritten by the next line, so scans run in low-latency mode.
     */
    private ScanSettings buildScanSettings() {
        FileHelper.saveToFile("Entrée dans ScanBle : buildScanSettings");
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setPhy(BluetoothDevice.PHY_LE_1M).setLegacy(false).setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        return builder.build();
    }


    /**
     * mCompteur holds the last byte 9 seen from the configured device. It belongs to the
     * instance, so a restarted scan does not take the same counter again.
     */
    private int mCompteur=0;

    /**
     * Reads and writes the outer instance's fields directly, and its handling depends on bytes at
     * fixed offsets in the raw scan record.
     */
    private class SampleScanCallback extends ScanCallback {

        /**
         * Only logs the error code. mScanCallback stays set, so startScanning will not retry until
         * stopScanning clears it.
         */
        @Override
        public void onScanFailed(int errorCode) {
            FileHelper.saveToFile("Entrée dans ScanBle : OnScanFailed");
            FileHelper.saveToFile(Integer.toString(errorCode));
            Log.i(TAG, Integer.toString(errorCode));
        }

        /**
         * The first check flags mPairing when the candidate from an open window advertises byte 10
         * equal to 1 again. The advert that opens a window sets mAdressMacTemp after this check,
         * so it does not count itself unless the same address was also the previous candidate.
         */
        private void pairringchecked(ScanResult result) {

            byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
            if (result.getDevice().getAddress().equals(mAdressMacTemp) && record != null && record.length > 10 && record[10] == 1) {
                mPairing = true;
            }

            // A window opens only while no device is configured, that is, while the stored address
            // is the literal "default".
            if (ConfigModel.getInstance().getAddressMAC().equals("default")) {
                try {
                    // Requires byte 10 equal to 1 and an RSSI of at least -63 dBm: -60 qualifies
                    // and -70 does not. A null scan record throws here, and the catch logs it.
                    if (result.getScanRecord().getBytes().length > 10 && result.getScanRecord().getBytes()[10] == 1 && result.getRssi()>=-63) {
                         // Gates the countdown so only one runs at a time. It is set back to true
                         // when the window ends.
                         if (mStartCount == true) {
                             mStartCount = false;
                            mAdressMacTemp = result.getDevice().getAddress();
                            // A 3000 ms window with 1000 ms ticks that do nothing; only onFinish
                            // acts.
                            new CountDownTimer(3000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }
                                public void onFinish() {
                                    mStartCount = true;
                                    if (mPairing) {
                                        try {
                                            // Once saved, the address check in onScanResult
                                            // matches this device, and the "default" test stops
                                            // further windows.
                                            ConfigModel.getInstance().setAddressMAC(mAdressMacTemp);
                                            MediaPlayer player = MediaPlayer.create(mContext, R.raw.paringble1);
                                            player.setOnCompletionListener(MediaPlayer::release);
                                            player.start();
                                            mListener.hideDialog();
                                        } catch (Exception e) {
                                            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                                        }

                                   }
                                    // Runs whether or not pairing succeeded, so every window ends
                                    // with an adapter restart and, through the state receiver, a
                                    // fresh scan.
                                    restartBle();
                               }
                            }.start();

                        }
                    }
                } catch (Exception e) {
                    FileHelper.saveToFile(e.getMessage() + " Localized: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // getInstance(null) is reached only after the instance exists, so the null context is
            // never used to build one.
            ScanBle.getInstance(null).setLastResults(System.currentTimeMillis());
            // Pairing checks see results from every device, not only the configured one.
            pairringchecked(result);
            if (result.getDevice().getAddress().equals(ConfigModel.getInstance().getAddressMAC())) {
                if (result.getScanRecord() != null && result.getScanRecord().getBytes() != null) {
                    if (result.getScanRecord().getBytes().length > 29) {
                        // Stored as signed: a raw byte of 200 reads as -56.
                        mBatteryLevel = result.getScanRecord().getBytes()[29];
                    }

                    if (result.getScanRecord().getBytes().length > 10) {
                        if (result.getScanRecord().getBytes()[10] == 1) {
                            // Triggers once per new counter value. With mCompteur at 0 and adverts
                            // carrying 5, 5 and 6, StartScan runs for 5 and for 6 only, and a
                            // first advert carrying 0 triggers nothing.
                            if (result.getScanRecord().getBytes()[9] != mCompteur) {
                                mCompteur=result.getScanRecord().getBytes()[9];
                                try {
                                    ScanBarre.getInstance().StartScan();
                                    // Recorded only when StartScan returns without throwing.
                                    ScanBle.getInstance(null).setLastScanWork(System.currentTimeMillis());
                                } catch (Exception e) {
                                    FileHelper.saveToFile(e.getMessage() + " Localized: " + e.getLocalizedMessage());
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
