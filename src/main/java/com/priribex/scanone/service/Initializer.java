/*
 * Runs app start-up by loading key/value configuration from a content provider into the
 * ConfigModel singleton. It then obtains the barcode scanner singleton and, once that reports its
 * settings done, creates the BLE scanner and calls initDone on the given Notifiable. That
 * notifiable is kept in a static field because the scanner callback can arrive after initialize
 * has returned.
 */
package com.priribex.scanone.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.priribex.scanone.Logger.FileHelper;
import com.priribex.scanone.models.ConfigModel;

public class Initializer {
    private static Uri mUriConfig;

    private static Notifiable mNotifiable;

    public static void initialize(Context context, Notifiable notifiable){

        mNotifiable = notifiable;

        // Must be set before getConfig, which queries it.
        mUriConfig = Uri.parse("content://com.priribex.provider.ble/config");

        getConfig(context);

        scanningInit(context);
    }

    private static void getConfig(Context context) {
        try {

            FileHelper.saveToFile("Entrée dans MainActivity : queryGet");
            Cursor cursor = context.getContentResolver().query(mUriConfig, null, null, null, null, null);
            ContentValues contentValues = new ContentValues();
            // An empty result leaves ConfigModel unchanged; column 0 is the key, column 1 the
            // value, and a repeated key keeps its last value.
            if (cursor.moveToFirst()) {
                // Chaque ligne est une paire clé / valeur de configuration
                do {
                    contentValues.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
                ConfigModel.getInstance().fromContentValues(contentValues);
            }
            cursor.close();

        } catch (Exception ex) {
            // Any failure, including a null cursor, is only toasted and logged, so start-up still
            // goes on to scanning with whatever ConfigModel already holds.
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
            FileHelper.saveToFile(ex.getMessage() + " Localized: " + ex.getLocalizedMessage());
        }
    }

    private static void scanningInit(Context context){
        ScanBarre.getInstance(context, new Notifiable(context) {
            @Override
            public void scanSettingsDone() {
                initBLE(mContext);
            }
        });
    }

    private static void initBLE(Context context){
        ScanBle.getInstance(context);
        mNotifiable.initDone();
    }
}
