/*
 * Keeps one process-wide barcode scanner facade and picks how to trigger a scan from
 * Build.MANUFACTURER. On Honeywell devices the constructor asynchronously creates an AidcManager
 * and BarcodeReader, loads the configured profile and only then calls the Notifiable's
 * scanSettingsDone; on any other manufacturer that callback runs inside the constructor. StartScan
 * drives the Honeywell reader or the Datalogic BarcodeManager directly, or hands the trigger to
 * the device with a vendor-specific intent. StopScan, profile handling and dimssScanBarre work
 * only through the Honeywell reader.
 */
package com.priribex.scanone.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.priribex.scanone.Logger.FileHelper;
import com.priribex.scanone.fragment.BluebirdBarcodeservice;
import com.priribex.scanone.models.ConfigModel;
import com.cipherlab.barcode.ReaderManager;
import com.cipherlab.barcodebase.ReaderCallback;
import com.datalogic.decode.BarcodeManager;
import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerUnavailableException;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanBarre {

    /**
     * Action, extra key and value of the soft-scan-trigger broadcast that StartScan sends on
     * Athesi devices other than the E55.
     */
    public static final String SOFTSCANTRIGGER = "com.hht.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER";
    public static final String EXTRA_PARAMETER = "com.hht.emdk.datawedge.api.EXTRA_PARAMETER";
    public static final String START_SCANNING = "START_SCANNING";
    public static final String STOP_SCANNING = "STOP_SCANNING";

    private ReaderCallback mReaderCallback = null;
    private ReaderManager mReaderManager;
    private BarcodeManager mBarcodeManager;
    private static final String TAG = "ScanBarre";
    /**
     * Honeywell reader, non-null only after the AidcManager created callback has run and until
     * dimssScanBarre nulls it; on other manufacturers it stays null, which StartScan, StopScan and
     * getProfileNames check for.
     */
    private BarcodeReader barcodeReader;

    private AidcManager manager;
    private Context mContext;
    private IntentFilter filter;

    /**
     * Notifiable from the first getInstance call; its scanSettingsDone is the one run after
     * Honeywell setup.
     */
    private Notifiable mNotifiable;

    /**
     * Singleton, set by the two-argument getInstance and cleared by dimssScanBarre.
     */
    private static ScanBarre mInstance;

    /**
     * Construction never throws: any exception, for example from creating the BarcodeManager, is
     * logged and swallowed, and then scanSettingsDone is not called from here. The BarcodeManager
     * is created on every manufacturer though StartScan uses it only for Datalogic.
     */
    private ScanBarre(Context context, Notifiable notifiable){
        FileHelper.incrementInstancesNumber("ScanBarre");
        try {
            mNotifiable = notifiable;
            mContext = context;
            mBarcodeManager = new BarcodeManager();
            if (Build.MANUFACTURER.equals("Honeywell")) {
                aidsManagerCreation();
            }else{
                // The callback runs synchronously, before getInstance has stored mInstance, so
                // getInstance() called from inside it still returns null.
                mNotifiable.scanSettingsDone();
            }
        }catch (Exception e){
            FileHelper.saveToFile(e.getMessage() + "localized: " + e.getLocalizedMessage());
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Returns the singleton without creating it; null before the first two-argument call or after
     * dimssScanBarre.
     */
    public static ScanBarre getInstance(){
        return mInstance;
    }
    /**
     * Later calls ignore the context, do not store the new notifiable and invoke its
     * scanSettingsDone at once, so callers get the same signal whether the scanner is new or
     * reused.
     */
    public static ScanBarre getInstance(Context context, Notifiable notifiable){
        if(mInstance == null){
            mInstance = new ScanBarre(context, notifiable);
        }else{
            notifiable.scanSettingsDone();
        }
        return mInstance;
    }

    /**
     * The callback stores the manager, creates the reader, applies the profile named in
     * ConfigModel and signals scanSettingsDone last, so BLE start-up chained on that signal in
     * Initializer runs only after the reader is configured. If a reader already exists, nothing is
     * created and no signal is sent from here.
     */
    private void aidsManagerCreation() {
        FileHelper.saveToFile("Entrée dans ScanBarre : aidsManagerCreation");
        if (barcodeReader == null) {
            // create the AidcManager providing a Context and a
            // CreatedCallback implementation.
            AidcManager.create(mContext, new AidcManager.CreatedCallback() {
                @Override
                public void onCreated(AidcManager aidcManager) {

                    FileHelper.saveToFile("Entrée dans ScanBarre : aidsManagerCreation => onCreated");
                    manager = aidcManager;
                    barcodeReader = manager.createBarcodeReader();

                    setProfileName(ConfigModel.getInstance().getScanProfileName());

                    mNotifiable.scanSettingsDone();
                }
            });
        }
    }

    /**
     * Loads profileName when the reader lists it; otherwise loads DEFAULT, stores DEFAULT in
     * ConfigModel and shows a toast. For example, a saved name X absent from the list ends up as
     * DEFAULT on both reader and config. Any exception, including a NullPointerException with no
     * reader, is logged and toasted, not thrown.
     */
    public void setProfileName(String profileName){
        try {

            // try to claim the barcode scanner for use
            barcodeReader.release();
            barcodeReader.claim();

            List<String> listNames = barcodeReader.getProfileNames();

            String[] profiles = listNames.toArray(new String[0]);
            boolean isExist = false;
            for (int profilesIterator = 0; profilesIterator < profiles.length; profilesIterator++) {
                // Exact, case-sensitive match; the loop stops at the first hit.
                if (profiles[profilesIterator].equals(profileName)) {
                    barcodeReader.loadProfile(profileName);
                    isExist = true;
                    break;
                }
            }
            if (!isExist){
                barcodeReader.loadProfile("DEFAULT");
                ConfigModel.getInstance().setScanProfileName("DEFAULT");
                Toast.makeText(mContext, "Profile par défaut car l'ancien profile n'existe plus", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {

            FileHelper.saveToFile(ex.getMessage() + " Localized: " + ex.getLocalizedMessage());
            Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the reader's profile names minus the entry at index 1, or null when no reader
     * exists. ScannerUnavailableException from claim is logged and rethrown wrapped in a plain
     * Exception; other runtime errors pass through unwrapped.
     */
    public List<String> getProfileNames() throws Exception {
        FileHelper.saveToFile("Entrée dans ScanBarre : getProfileNames");
        try {
            List<String> listNames = null;

            if (barcodeReader != null) {
                // try to claim the barcode scanner for use
                barcodeReader.claim();

                listNames = barcodeReader.getProfileNames();
                // Removes by position, not value: [A, B, C] becomes [A, C]; with fewer than two
                // names it throws IndexOutOfBoundsException, not caught here.
                listNames.remove(1);

            }else{
                FileHelper.saveToFile("BarcodeReader is null");
            }

            return listNames;

        } catch (ScannerUnavailableException ex) {
            FileHelper.saveToFile(ex.getMessage() + " Localized: " + ex.getLocalizedMessage());
            throw new Exception(ex);
        }

    }

    /**
     * One branch runs, chosen by an exact, case-sensitive match on Build.MANUFACTURER and for some
     * vendors Build.DEVICE; the first match wins. Failures inside try blocks are logged, in some
     * branches toasted, but never reported to the caller.
     */
    public void StartScan() {
        if (Build.MANUFACTURER.equals("Zebra Technologies")) {
            try {
                FileHelper.saveToFile("Entrée dans ScanBarre : StatScan");
                Intent i = new Intent();
                i.setAction("com.symbol.datawedge.api.ACTION");
                // Lancement du scan
                i.putExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER", "TOGGLE_SCANNING");
                mContext.sendBroadcast(i);
            } catch (Exception e) {
                android.util.Log.i(TAG, e.toString());
                FileHelper.saveToFile(e.getMessage() + "localized: " + e.getLocalizedMessage());
                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (Build.MANUFACTURER.equals("Honeywell")) {
            if (barcodeReader != null) {
                try {
                    // Forcing the trigger off and waiting 30 ms restarts a read that may still be
                    // active; the sleep blocks the calling thread for that time.
                    barcodeReader.softwareTrigger(false);
                    Thread.sleep(30);
                    barcodeReader.softwareTrigger(true);
                } catch (Exception e) {
                    android.util.Log.i(TAG, e.toString());
                    FileHelper.saveToFile(e.getMessage() + "localized: " + e.getLocalizedMessage());
                    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();

                }
            }else{
                FileHelper.saveToFile("BarcodeReader is null  => StopScan methode");
            }
        } else if (Build.MANUFACTURER.equals("Datalogic")) {
            // Démarrage du décodage
            mBarcodeManager.stopDecode();
            // stopDecode first ends any decode still running, so each call starts a fresh one.
            mBarcodeManager.startDecode();

            // Arrêt du décodage après 800 ms
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    mBarcodeManager.stopDecode();
                }
            }, 800);


        } else if (Build.MANUFACTURER.equals("V720")) {
            try {
                Intent mIntent = new Intent();
                // The V720, Custom and RP300 branches all send this same decode action with no
                // extras.
                mIntent.setAction("shmaker.android.intent.action.SCANER_DECODE");
                mContext.sendBroadcast(mIntent);
            } catch (Exception e) {
                android.util.Log.i(TAG, e.toString());
                FileHelper.saveToFile(e.getMessage() + "localized: " + e.getLocalizedMessage());
            }
        } else if (Build.MANUFACTURER.equals("CipherLab")) {
            Intent intent = new Intent("android.intent.action.FUNC_BUTTON");
            mContext.sendBroadcast(intent);
        } else if (Build.MANUFACTURER.equals("M3Mobile")) {
            // M3Mobile, M3 and xchengtech all send the same scanner-button-down action.
            Intent intent = new Intent("android.intent.action.M3SCANNER_BUTTON_DOWN");
            mContext.sendBroadcast(intent);
        } else if (Build.MANUFACTURER.equals("M3")) {
            Intent intent = new Intent("android.intent.action.M3SCANNER_BUTTON_DOWN");
            mContext.sendBroadcast(intent);
        } else if (Build.MANUFACTURER.equals("xchengtech")) {
            Intent intent = new Intent("android.intent.action.M3SCANNER_BUTTON_DOWN");
            mContext.sendBroadcast(intent);
        } else if (Build.MANUFACTURER.equals("Custom")) {
            try {
                Intent mIntent = new Intent();
                mIntent.setAction("shmaker.android.intent.action.SCANER_DECODE");
                mContext.sendBroadcast(mIntent);
            } catch (Exception e) {
                android.util.Log.i(TAG, e.toString());
                FileHelper.saveToFile(e.getMessage() + "localized: " + e.getLocalizedMessage());
            }
        } else if (Build.MANUFACTURER.equals("RP300")) {
            try {
                Intent mIntent = new Intent();
                mIntent.setAction("shmaker.android.intent.action.SCANER_DECODE");
                mContext.sendBroadcast(mIntent);
            } catch (Exception e) {
                android.util.Log.i(TAG, e.toString());
                FileHelper.saveToFile(e.getMessage() + "localized: " + e.getLocalizedMessage());
            }
        } else if (Build.MANUFACTURER.equals("emdoor")) {
            try {
                Intent mIntent = new Intent();
                mIntent.setAction("com.android.action.keyevent.KEYCODE_KEYCODE_SCAN_F_DOWN");
                mContext.sendBroadcast(mIntent);
            } catch (Exception e) {
                android.util.Log.i(TAG, e.toString());
                FileHelper.saveToFile(e.getMessage() + "localized: " + e.getLocalizedMessage());
            }
        } else if (Build.MANUFACTURER.equals("Athesi_Professional") || Build.MANUFACTURER.equals("Athesi")) {
            // Athesi devices split on Build.DEVICE: the E55 gets a scanner_settings START_DECODE
            // command, every other model the soft-scan-trigger broadcast built from the class
            // constants.
            if (Build.DEVICE.equals("E55"))
            {
                try {
                    Intent intent = new Intent("com.android.scanner_settings");
                    intent.putExtra("scan_command", "START_DECODE");
                    mContext.sendBroadcast(intent);
                } catch (Exception e) {
                    android.util.Log.i(TAG, e.toString());
                    FileHelper.saveToFile(e.getMessage() + "localized: " + e.getLocalizedMessage());
                }
            } else {
                try {
                    Intent i = new Intent();

                    i.setAction(SOFTSCANTRIGGER);

                    // Lancement du scan
                    i.putExtra(EXTRA_PARAMETER, START_SCANNING);
                    mContext.sendBroadcast(i);
                } catch (Exception e) {
                    android.util.Log.i(TAG, e.toString());
                    FileHelper.saveToFile(e.getMessage() + "localized: " + e.getLocalizedMessage());
                }
            }
        }else if(Build.MANUFACTURER.equals("Bluebird")){
            try{
                // Bluebird scanning is delegated to the BluebirdBarcodeservice singleton for this
                // context.
                BluebirdBarcodeservice.getInstance(mContext).startScan();
            } catch (Exception e) {
                android.util.Log.i(TAG, e.toString());
                FileHelper.saveToFile(e.getMessage() + "localized: " + e.getLocalizedMessage());
            }
        }
        else if (Build.MANUFACTURER.equals("Athesi") && Build.DEVICE.equals("E55"))
        {
            try {
                Intent intent = new Intent("com.android.scanner_settings");
                intent.putExtra("scan_command", "START_DECODE");
                mContext.sendBroadcast(intent);
            } catch (Exception e) {
                android.util.Log.i(TAG, e.toString());
                FileHelper.saveToFile(e.getMessage() + "localized: " + e.getLocalizedMessage());
            }

        } else if (Build.MANUFACTURER.equals("Unitech_Electronics"))
        {

            // The model checks are independent ifs; a Unitech device that is neither PA760 nor
            // EA510 gets no trigger and no toast.
            if (Build.DEVICE.equals("PA760")) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("scan", true);
                intent.setAction("unitech.scanservice.software_scankey").putExtras(bundle);
                mContext.sendBroadcast(intent);
            }
            if (Build.DEVICE.equals("EA510")) {
                try {
                    Intent scanKeyIntent = new Intent("com.ute.eu.scannerintent.on");
                    // The EA510 is triggered by starting an activity rather than a broadcast; any
                    // exception, such as no activity handling the action, is only printed.
                    mContext.startActivity(scanKeyIntent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (Build.MANUFACTURER.equals("Newland"))
        {

            // Only the NLS-NFT10-GL model is triggered; other Newland devices get no trigger and
            // no toast.
            if (Build.DEVICE.equals("NLS-NFT10-GL")) {
                try {
                    Intent intent = new Intent("nlscan.action.SCANNER_TRIG");
                    intent.putExtra("SCAN_TIMEOUT", 1);
                    mContext.sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        /*
        These branches delegate the trigger of the barcode capture to the device
        */
        else{
            // Reached only for manufacturers not matched above, so no scan is started.
            Toast.makeText(mContext, "Your device is not already comptible if needed, please contact support@scanner-help.example", Toast.LENGTH_LONG).show();
        }
    }




    /**
     * Only the Honeywell software trigger is released; elsewhere barcodeReader is null and the
     * call just logs, so scans started by intent or by Datalogic are not stopped here.
     */
    public void StopScan() {
        FileHelper.saveToFile("Entrée dans ScanBarre : StopScan");

        if (barcodeReader != null) {
            try {
                barcodeReader.softwareTrigger(false);
            } catch (Exception e) {
                android.util.Log.i(TAG, e.toString());
                FileHelper.saveToFile(e.getMessage() + "localized: " + e.getLocalizedMessage());
                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();

            }
        }else{
            FileHelper.saveToFile("BarcodeReader is null  => StopScan methode");
        }
    }

    /**
     * Tears down the Honeywell reader by claim, release and close, then clears the singleton. A
     * ScannerUnavailableException is logged and toasted, leaving reader and singleton in place;
     * with no reader, claim throws a NullPointerException that is not caught here and the
     * singleton stays set.
     */
    public void dimssScanBarre() throws ScannerUnavailableException {
        try {
            FileHelper.saveToFile("Entrée dans ScanBarre : dimssScanBarre");
            barcodeReader.claim();
            barcodeReader.release();
            barcodeReader.close();
            barcodeReader = null;
            // Cleared before mReaderManager.Release, so a failure there still lets the next
            // getInstance build a new instance. Only a CipherLab reader manager needs releasing.
            mInstance = null;
            if (mReaderManager != null)
                mReaderManager.Release();
        } catch (ScannerUnavailableException ex) {
            FileHelper.saveToFile(ex.getMessage() + "localized: " + ex.getLocalizedMessage());
            Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Simule un appui clavier au niveau du système
     *
     * @param keyCode Code du bouton que l'on veut simuler, valeur accessible dans KeyEvent.
     */
    private void simulateKeyPress(int keyCode) {
        try {
            String keyCommand = "input keyevent " + keyCode;
            Runtime.getRuntime().exec(keyCommand);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
