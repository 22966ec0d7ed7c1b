/*
 * Drives a Bluebird barcode reader through broadcast intents. Each request goes out as a broadcast
 * whose EXTRA_INT_DATA3 carries a sequence number, and the reader answers with callback broadcasts
 * that mReceiver turns into updates of mCurrentStatus. One instance, built by the first
 * getInstance call, registers the receiver when it is constructed. startScan begins a chain driven
 * by the callbacks: it asks for the status, a closed reader is sent an open request whose success
 * stores the handle and calls startScan again, and an open reader is then sent a trigger-on
 * request with that handle.
 */
package com.priribex.scanone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.priribex.scanone.Logger.FileHelper;

import java.io.UnsupportedEncodingException;

public class BluebirdBarcodeservice {
    private static final String STATUS_CLOSE = "STATUS_CLOSE";
    private static final String STATUS_OPEN = "STATUS_OPEN";
    private static final String STATUS_TRIGGER_ON = "STATUS_TRIGGER_ON";
    private static final String TAG = BluebirdBarcodeservice.class.getSimpleName();
    /**
     * Sequence numbers are sent in EXTRA_INT_DATA3 and come back in the callbacks, so a success
     * callback can tell which request it answers.
     */
    private static final int SEQ_BARCODE_OPEN = 100;
    private static final int SEQ_BARCODE_CLOSE = 200;
    private static final int SEQ_BARCODE_GET_STATUS = 300;
    private static final int SEQ_BARCODE_SET_TRIGGER_ON = 400;
    private static final int SEQ_BARCODE_SET_TRIGGER_OFF = 500;
    private static final int SEQ_BARCODE_SET_PARAMETER = 600;
    private static final int SEQ_BARCODE_GET_PARAMETER = 700;
    private static BluebirdBarcodeservice mInstance;
    private String mCurrentStatus;
    private String mSavedStatus;
    private boolean mIsRegisterReceiver;
    /**
     * The reader handle stays -1 until an open request succeeds, and startScan sends it even
     * before then.
     */
    private int mBarcodeHandle = -1;
    /**
     * Counts decoding callbacks over the life of the instance and is never reset.
     */
    private int mCount = 0;
    /**
     * The index order matches the status number in GET_STATUS callbacks: 0 is closed, 1 is open
     * and 2 is trigger on.
     */
    private String[] STATUS_ARR = {STATUS_CLOSE, STATUS_OPEN, STATUS_TRIGGER_ON};
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int handle = intent.getIntExtra("EXTRA_HANDLE", 0);
            int seq = intent.getIntExtra("EXTRA_INT_DATA3", 0);

            if(action.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA")) {

                // Each decoding callback builds a text record of the handle, the running count,
                // the sequence number, the symbology and the decoded text.
                mCount++;
                byte[] barcodeData = intent.getByteArrayExtra("EXTRA_BARCODE_DECODING_DATA");
                int symbology = intent.getIntExtra("EXTRA_INT_DATA2", -1);
                String dataString = "[BarcodeDecodingData handle : " + handle + " / count : " + mCount + " / seq : " + seq + "]\n";
                dataString += "[Symbology] : " + symbology + "\n";

                String msg = "";
                // A missing data extra leaves the text empty.
                if(barcodeData != null){
                    msg = new String(barcodeData);

                    // Undecodable characters: retry as Shift-JIS
                    if(msg.contains("\uFFFD"))
                    {
                        try {
                            msg = new String(barcodeData, "Shift-JIS");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }
                }

                dataString += "[Data] : " + msg;
            } else if(action.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS")) {

                if(seq == SEQ_BARCODE_OPEN) {
                    // The handle is read again from the callback and kept for later trigger
                    // requests.
                    mBarcodeHandle =  intent.getIntExtra("EXTRA_HANDLE", 0);
                    mCurrentStatus = STATUS_OPEN;
                    // The scan that opened the reader goes on: the status reply turns the trigger on.
                    startScan();
                } else if (seq == SEQ_BARCODE_CLOSE) {
                    mCurrentStatus = STATUS_CLOSE;
                } else if(seq == SEQ_BARCODE_GET_STATUS) {
                    // A success for the status request marks the reader closed, and the GET_STATUS
                    // callback sets the state from its own status number.
                    mCurrentStatus = STATUS_CLOSE;
                } else if(seq == SEQ_BARCODE_SET_TRIGGER_ON) {
                    mCurrentStatus =STATUS_TRIGGER_ON;
                } else if(seq == SEQ_BARCODE_SET_TRIGGER_OFF) {
                    mCurrentStatus = STATUS_OPEN;
                }
            } else if(action.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED")) {

                int failCode = intent.getIntExtra("EXTRA_INT_DATA2", 0);

                // Failure codes -4, -5 and -7 mark the reader closed, -8 marks it open, and any
                // other code leaves the status unchanged.
                if(failCode == -4) {
                    mCurrentStatus = STATUS_CLOSE;

                } else if(failCode == -5) {
                    mCurrentStatus = STATUS_CLOSE;
                } else if(failCode == -7) {
                    mCurrentStatus = STATUS_CLOSE;
                } else if(failCode == -8) {
                    mCurrentStatus = STATUS_OPEN;
                }
            } else if(action.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_PARAMETER")) {
                // Parameter replies are received but not used.
            } else if(action.equals("kr.co.bluebird.android.action.BARCODE_CALLBACK_GET_STATUS")) {

                int statusNum = intent.getIntExtra("EXTRA_INT_DATA2",0);

                // A status number outside STATUS_ARR is ignored, and no request is sent.
                if (statusNum < 0 || statusNum >= STATUS_ARR.length)
                    return;

                mCurrentStatus = STATUS_ARR[statusNum];

                // The received intent is reused as the outgoing request. If the reader is closed
                // only an open is sent, and its success asks the status again; otherwise a
                // trigger-on is sent with the stored handle.
                if(mCurrentStatus.equals(STATUS_CLOSE)) {
                    intent.setAction("kr.co.bluebird.android.bbapi.action.BARCODE_OPEN");
                    intent.putExtra("EXTRA_INT_DATA3", SEQ_BARCODE_OPEN);
                    mContext.sendBroadcast(intent);
                    return;
                }
                intent.setAction("kr.co.bluebird.android.bbapi.action.BARCODE_SET_TRIGGER");
                intent.putExtra("EXTRA_HANDLE", mBarcodeHandle);
                intent.putExtra("EXTRA_INT_DATA2", 1);
                intent.putExtra("EXTRA_INT_DATA3", SEQ_BARCODE_SET_TRIGGER_ON);
                context.sendBroadcast(intent);
            }
        }
    };
    private Context mContext;

    private BluebirdBarcodeservice(Context context) {
        // Any exception during setup is logged to file and swallowed, so getInstance still returns
        // an instance even if registration failed.
        try {
            this.mContext = context;
            initialize();
            registerReceiver(context);
        } catch (Exception e) {
            FileHelper.saveToFile(e.getMessage() + "localized: " + e.getLocalizedMessage());
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Not synchronized; the first caller's context is kept, and later arguments are ignored.
     */
    public static BluebirdBarcodeservice getInstance(Context context) {
        if (mInstance == null)
            mInstance = new BluebirdBarcodeservice(context);

        return mInstance;
    }

    private void initialize() {
        mCurrentStatus = STATUS_CLOSE;
        mSavedStatus = STATUS_CLOSE;
        mIsRegisterReceiver = false;
    }

    private void registerReceiver(Context context) {
        // The flag keeps the receiver from being registered twice.
        if (mIsRegisterReceiver)
            return;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA");
        intentFilter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS");
        intentFilter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED");
        intentFilter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_PARAMETER");
        intentFilter.addAction("kr.co.bluebird.android.action.BARCODE_CALLBACK_GET_STATUS");

        // The callbacks come from the reader's service, another app: from Android 14 the receiver
        // must be exported to get them.
        context.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        mIsRegisterReceiver = true;
    }

    /**
     * Entry point of the scan chain, called from outside and again from the open-success callback.
     */
    public void startScan() {
        Intent intent = new Intent();
        intent.setAction("kr.co.bluebird.android.action.BARCODE_GET_STATUS");
        intent.putExtra("EXTRA_HANDLE", mBarcodeHandle);
        intent.putExtra("EXTRA_INT_DATA3", SEQ_BARCODE_GET_STATUS);
        mContext.sendBroadcast(intent);
    }


    /**
     * Undoes registerReceiver, and the flag makes a second call do nothing.
     */
    private void unregisterReceiver() {
        if (!mIsRegisterReceiver)
            return;

        mContext.unregisterReceiver(mReceiver);
        mIsRegisterReceiver = false;
    }
}
