/*
 * Callback base: subclasses must handle scanSettingsDone, while initDone is an optional no-op
 * hook.
 */
package com.priribex.scanone.service;

import android.content.Context;

public abstract class Notifiable {

    protected Context mContext;

    public Notifiable(Context context){
        mContext = context;
    }
    public abstract void scanSettingsDone();

    public void initDone(){}
}
