/*
 * Sets, with a seek bar from 0 to 720 minutes, how long the Bluetooth communication may stay
 * unused before it is disconnected; the value is kept in ConfigModel in milliseconds. The stored
 * value is shown when the view is built. Each move updates the label, and the value is written
 * only when the thumb is released. A zero on the bar reads as disabled.
 */
package com.priribex.scanone.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priribex.scanone.R;
import com.priribex.scanone.inerfaces.Listener;
import com.priribex.scanone.models.ConfigModel;

public class CheckStopWorkingPeriodFragment extends DialogFragment {
    public static final String TAG = CheckStopWorkingPeriodFragment.class.getSimpleName();
    private static Context mContext;
    private Listener mListener;
    private TextView mTextViewTimeOutStopScanning;
    private SeekBar mSeekBarTimeout;
    private int mStoredMinutes;
    private int mProgress;

    public static CheckStopWorkingPeriodFragment newInstance(Context context) {
        mContext = context;
        return new CheckStopWorkingPeriodFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_stop_scan_ble_period, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        mSeekBarTimeout = view.findViewById(R.id.seekBar_Timeout_Stop_Working);
        mTextViewTimeOutStopScanning = view.findViewById(R.id.textView_timeOutStopWorking);
        mSeekBarTimeout.setMax(720);
        // Stored milliseconds become whole minutes by truncating division, so 10799999 ms shows as
        // 179.
        mStoredMinutes =  ConfigModel.getInstance().getCheckStopWorkingPeriod()/60000;
        mSeekBarTimeout.setProgress(mStoredMinutes);
        setTextView(mStoredMinutes);

        // The listener is attached after the initial setProgress, so mProgress starts at the
        // stored value: a release without a change keeps it.
        mProgress = mStoredMinutes;
        mSeekBarTimeout.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mProgress = progress;
                setTextView(progress);
            }



            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Values under 180 minutes disable the disconnection
                if (mProgress < 180) {
                    // The bar snaps to 0 and the label reads as disabled, and then the period is
                    // written from mProgress.
                    mSeekBarTimeout.setProgress(0);
                    mTextViewTimeOutStopScanning.setText("Disconnection is disabled");
                    ConfigModel.getInstance().setCheckStopWorkingPeriod(mProgress * 60000);
                } else {
                    // From 180 minutes up, the value is stored as it is, so a release at 240
                    // writes 14400000 ms.
                    ConfigModel.getInstance().setCheckStopWorkingPeriod(mProgress * 60000);
                }
            }
        });
    }

    private void setTextView(int value) {
        // Zero shows the disabled text, and any other value shows the minutes.
        if(value==0)
        mTextViewTimeOutStopScanning.setText("Disconnection is disabled");
            else
        mTextViewTimeOutStopScanning.setText("Disconnect the Bluetooth communication of the PDA after: " + Integer.toString(value) + " mn unused");
    }
}
