/*
 * Sets, with a seek bar in whole minutes from 0 to 720, the period kept in ConfigModel in
 * milliseconds at which the Bluetooth communication check runs. The stored value is read and shown
 * when the view is built. Each move updates the label, and the value is written back only when the
 * user releases the thumb.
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

public class CheckScanResultPeriodFragment extends DialogFragment {
    public static final String TAG = CheckScanResultPeriodFragment.class.getSimpleName();
    private static Context mContext;
    private Listener mListener;
    private TextView mTextViewTimeOutScanning;
    private SeekBar mSeekBarTimeout;
    private int mStoredMinutes;
    private int mProgress;

    public static CheckScanResultPeriodFragment newInstance(Context context) {
        mContext = context;
        return new CheckScanResultPeriodFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_check_scan_result_period, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        mSeekBarTimeout = view.findViewById(R.id.seekBar_Timeout);
        mTextViewTimeOutScanning = view.findViewById(R.id.textView_timeOut);
        // The bar's range caps the period at 720 minutes, which is twelve hours.
        mSeekBarTimeout.setMax(720);
        // Integer division truncates, so a stored 150000 ms shows as 2 minutes.
        mStoredMinutes = ConfigModel.getInstance().getCheckScanResultPeriod() / 60000;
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

                // Under 2 minutes, the bar is moved back to 2 before the period is written from
                // mProgress.
                if (mProgress < 2) {
                    mSeekBarTimeout.setProgress(2);
                    ConfigModel.getInstance().setCheckScanResultPeriod(mProgress * 60000);
                } else {
                    // Minutes become milliseconds, so 15 becomes 900000, and the maximum of 720
                    // gives 43200000, well within int range.
                    ConfigModel.getInstance().setCheckScanResultPeriod(mProgress * 60000);
                }
            }
        });
    }

    private void setTextView(int value) {
        mTextViewTimeOutScanning.setText("Control of the Bluetooth communication of the PDA is running every: " + Integer.toString(value) + " mn");
    }
}
