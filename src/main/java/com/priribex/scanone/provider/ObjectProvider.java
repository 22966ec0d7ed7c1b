/*
 * Exposes the shared ConfigModel through a content provider and persists it to a file through
 * WriteReadFile. query makes sure the file exists, reloads it into the singleton and returns one
 * Key/Value row per field. insert merges the given values into the singleton, notifies observers
 * and saves the file. delete removes only the file, and update changes nothing. onCreate must run
 * first, since the other methods use the static mWR it sets.
 */
package com.priribex.scanone.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.priribex.scanone.Logger.FileHelper;
import com.priribex.scanone.models.ConfigModel;

import java.io.IOException;
import java.util.Map;

public class ObjectProvider extends ContentProvider
{
    // The authority is the symbolic name for the provider class
    static final String PROVIDER_NAME = "com.priribex.provider.ble";

    // URI to access the content provider
    static final String URL = "content://" + PROVIDER_NAME + "/config";

    // Parses the URL and returns a Uri object to the content provider
    public static final Uri CONTENT_URI = Uri.parse(URL);




    /**
     * Static, so it is shared by every instance of this provider and replaced on each onCreate.
     */
    static WriteReadFile mWR;

    //region Méthodes hérités du content provider


    @Override
    public boolean onCreate() {

        mWR = new WriteReadFile(getContext());

        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {

        // With no file, the current in-memory values, the defaults on first run, are written
        // before reading.
        if (!mWR.isConfigFileExists())   //S'il n'existe pas, On crée un fichier avec les variables par defaut
        {
            try
            {
                mWR.writeFile();
            }
            catch (IOException e)
            {
                FileHelper.saveToFile(e.getMessage());
                e.printStackTrace();
            }
        }

        // Stays null when reading fails, so callers then receive a null cursor.
        MatrixCursor cursor = null;

        try {

            mWR.readFile(); //Récupération du fichier
            String [] columnsName = {"Key","Value"};

            cursor = new MatrixCursor(columnsName);

            // Read after readFile so the rows reflect the file, six rows in all.
            ContentValues tmpContent = ConfigModel.getInstance().toContentValues();

            for (Map.Entry<String, Object> set :
                    tmpContent.valueSet()) {

                String key = set.getKey();
                Object value = set.getValue();

                cursor.addRow(new Object[]{key,value});

            }

            // notify for insert updates
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        catch (IOException e)
        {
            FileHelper.saveToFile(e.getMessage());
        }
        catch (ClassNotFoundException e)
        {
            FileHelper.saveToFile(e.getMessage());
        }



        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        try
        {
            ConfigModel.getInstance().fromContentValues(values);
            getContext().getContentResolver().notifyChange(uri, null);

            mWR.writeFile();
        }
        catch (IOException e)
        {
            FileHelper.saveToFile(e.getMessage());
            e.printStackTrace();
        }

        // Returns the given uri whether or not saving succeeded.
        return uri;
    }

    @Override
     public int delete(Uri uri, String selection, String[] selectionArgs) {

        // The singleton keeps its values, so the next query rewrites the file from them rather
        // than from defaults.
        mWR.deleteFile();

        getContext().getContentResolver().notifyChange(uri, null);
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }


    // endregion
}
