/*
 * Shows the battery level reported by the ScanBle singleton as a percentage bar and a text, tinted
 * by level band. The context comes in through newInstance and is kept in a static field, so
 * newInstance must be called before the view is built. The level is read once, when the view is
 * built, and is not refreshed while the dialog stays open.
 */
package com.priribex.scanone.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priribex.scanone.R;
import com.priribex.scanone.inerfaces.Listener;
import com.priribex.scanone.service.ScanBle;

public class BatteryLevelFragment extends DialogFragment {
    public static final String TAG = BatteryLevelFragment.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and holds whichever context the latest newInstance
     * call passed.
     */
    private static Context mContext;

    private ProgressBar mProgress;
    private TextView mTvMessage;
    private Listener mListener;
    private int mValueBatteryLevel;

    public static BatteryLevelFragment newInstance(Context context) {
        mContext = context;
        return new BatteryLevelFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_battery_value, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View v) {
        mTvMessage = v.findViewById(R.id.Level_dialog);
        mProgress = v.findViewById(R.id.progressBarLevel);
        // ScanBle is looked up with the static context, which is null if newInstance was never
        // called.
        mValueBatteryLevel = ScanBle.getInstance(mContext).getBattryLevel();
        mProgress.setProgress(mValueBatteryLevel);
        mTvMessage.setText("Level: " + mValueBatteryLevel + " %");

        // There are four tints by band: 50 and up, 30 to 49, 10 to 29, and under 10. A level of 35
        // takes the second branch, and any negative value takes the last.
        if (mValueBatteryLevel >= 50) {
            mProgress.getProgressDrawable().setColorFilter(
                    Color.parseColor("#2CAA09"), PorterDuff.Mode.SRC_IN);
        } else if (mValueBatteryLevel >= 30 && mValueBatteryLevel < 50) {
            mProgress.getProgressDrawable().setColorFilter(
                    Color.parseColor("#BDE504"), PorterDuff.Mode.SRC_IN);
        } else if (mValueBatteryLevel >= 10 && mValueBatteryLevel < 30) {
            mProgress.getProgressDrawable().setColorFilter(
                    Color.parseColor("#F48C35"), PorterDuff.Mode.SRC_IN);
        } else if (mValueBatteryLevel < 10) {
            mProgress.getProgressDrawable().setColorFilter(
                    Color.parseColor("#FB3626"), PorterDuff.Mode.SRC_IN);
        }

    }

}
