/*
 * Holds the app's device configuration as one serializable, shared instance. getInstance creates
 * it lazily with defaults. setInstance, used after deserializing, copies the loaded fields into
 * the existing instance, so references already obtained stay current. toContentValues and
 * fromContentValues convert the six fields to and from string-keyed values, and both must use the
 * same key spellings for a round trip to work.
 */
package com.priribex.scanone.models;

import android.content.ContentValues;

import java.io.Serializable;

public class ConfigModel implements Serializable
{

    private String mAddressMAC = "default";
    private int mCompteurPush = 1;

    private String mScanProfileName = "DEFAULT";
    private int mPowerBat = 100;
    /**
     * Defaults to 21,600,000 (6 × 3,600,000), well within int range.
     */
    private int mCheckScanResultPeriod = 6 * 3600_000;
    private int mCheckStopWorkingPeriod = 0;
    /**
     * Shared instance; null until getInstance or setInstance first runs.
     */
    private static ConfigModel mInstance = null;


    private ConfigModel()
    {

    }

    public  static ConfigModel getInstance()
    {
        if(mInstance == null)
            mInstance = new ConfigModel();
        return mInstance;

    }


    /**
     * When an instance exists, its fields are overwritten and the argument is not kept, so model
     * must then be non-null; otherwise the argument itself becomes the instance.
     */
    public static void setInstance(ConfigModel model)
    {
        if(mInstance != null)
        {
            mInstance.Copy(model);
        }
        else
            mInstance = model;
    }

    public void setAddressMAC(String addressMAC)
    {
        mAddressMAC = addressMAC;
    }

    public void setCompterPush(int value)
    {
        mCompteurPush = value;
    }

    public void setPowerBat(int value)
    {
        mPowerBat = value;
    }

    public void setScanProfileName(String name)
    {
        mScanProfileName = name;
    }

    public void setCheckScanResultPeriod(int value)
    {
        mCheckScanResultPeriod = value;
    }

    public void setCheckStopWorkingPeriod(int value)
    {
        mCheckStopWorkingPeriod = value;
    }

    public String getAddressMAC()
    {
        return mAddressMAC;
    }

    public String getScanProfileName() {return mScanProfileName;}

    public int getPowerBat()
    {
        return mPowerBat;
    }
    public int getCompterPush()
    {
        return mCompteurPush;
    }

    public int getCheckScanResultPeriod()
    {
        return mCheckScanResultPeriod;
    }

    public int getCheckStopWorkingPeriod()
    {
        return mCheckStopWorkingPeriod;
    }

    public void fromContentValues(ContentValues values)
    {
        // Null input leaves every field unchanged.
        if(values != null)
        {
            mAddressMAC = values.getAsString("addressMAC");
            // getAsInteger returns null for a missing key, and unboxing that into int throws, so
            // all four integer keys must be present.
            mCompteurPush = values.getAsInteger("compterPush");
            mScanProfileName = values.getAsString("scanProfileName");
            mPowerBat = values.getAsInteger("powerBat");
            mCheckScanResultPeriod = values.getAsInteger("checkScanResultPeriod");
            mCheckStopWorkingPeriod = values.getAsInteger("checkStopWorkingPeriod");
        }
    }

    public ContentValues toContentValues() {

        ContentValues tmp = new ContentValues();

        tmp.put("addressMAC", mAddressMAC);
        tmp.put("compterPush", mCompteurPush);
        tmp.put("scanProfileName" , mScanProfileName);
        tmp.put("powerBat", mPowerBat);
        tmp.put("checkScanResultPeriod", mCheckScanResultPeriod);
        tmp.put("checkStopWorkingPeriod", mCheckStopWorkingPeriod);

        return tmp;
    }

    /**
     * Copies all six fields; setInstance relies on this to refresh the shared instance in place.
     */
    public void Copy(ConfigModel model)
    {
        mAddressMAC = model.mAddressMAC;
        mCompteurPush = model.mCompteurPush;
        mScanProfileName = model.mScanProfileName;
        mPowerBat = model.mPowerBat;
        mCheckScanResultPeriod = model.mCheckScanResultPeriod;
        mCheckStopWorkingPeriod = model.mCheckStopWorkingPeriod;
    }
}
