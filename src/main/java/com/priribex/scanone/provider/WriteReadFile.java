/*
 * Saves the shared ConfigModel to a private app file with Java serialization and loads it back.
 * readFile copies the loaded object into the singleton through setInstance, so code holding the
 * instance sees the new values. Every I/O error is logged through FileHelper.saveToFile and
 * rethrown to the caller. A file whose stored class no longer matches is also deleted.
 */
package com.priribex.scanone.provider;

import android.content.Context;

import com.priribex.scanone.Logger.FileHelper;
import com.priribex.scanone.models.ConfigModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class WriteReadFile
{

    private Context mContext;
    /**
     * Every method finds the file only by this name, so changing it leaves any saved configuration
     * unread.
     */
    private final String FILENAME = "ConfigBle1.12.36.dat";

    public WriteReadFile(Context context)
    {
        mContext = context;
        // Makes sure the singleton exists before any read or write uses it.
        ConfigModel.getInstance(); //Permet d'initialiser le singleton
    }

    public void writeFile() throws IOException
    {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try
        {

            // Ecrit les Variables de congiguration de l'appareil


            fos = mContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            // ConfigModel declares no serialVersionUID, so changing its fields changes the
            // computed one, and older files then fail to read.
            oos.writeObject(ConfigModel.getInstance());

            oos.close();
            fos.close();

        }
        catch (IOException e)
        {
            FileHelper.saveToFile(e.getMessage());
            throw e;
        }
        finally
        {
            // Closing again here covers the path where writeObject threw before the closes above.
            try
            {
                if(oos != null)
                    oos.close();
                if(fos != null)
                    fos.close();
            }
            catch (IOException e)
            {
                FileHelper.saveToFile(e.getMessage());
                throw e;
            }

        }
    }

    public boolean isConfigFileExists()
    {
        // getFileStreamPath points into the same private directory that openFileOutput writes to.
        return  (new File(mContext.getFileStreamPath(FILENAME).getAbsolutePath()).exists());
    }

    public void deleteFile()
    {
        File tmpfile = new File(mContext.getFileStreamPath(FILENAME).getAbsolutePath());
        if (tmpfile.exists())
            tmpfile.delete();
    }

    public void readFile() throws InvalidClassException, IOException, ClassNotFoundException
    {

        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try
        {


            fis = mContext.openFileInput(FILENAME);
            ois = new ObjectInputStream(fis);

            // Deserialization fails with ClassNotFoundException or InvalidClassException if the
            // stored class cannot be resolved or no longer matches.
            ConfigModel tmpModel = (ConfigModel) ois.readObject();

            ConfigModel.setInstance(tmpModel);

            ois.close();
            fis.close();
        }
        catch (InvalidClassException e)
        {
            FileHelper.saveToFile(e.getMessage());
            // Removing the unreadable file lets the next query write a fresh one from the
            // in-memory values.
            deleteFile();
            throw e;
        }
        catch (IOException e)
        {
            FileHelper.saveToFile(e.getMessage());
            throw e;
        }
        catch (ClassNotFoundException e)
        {
            FileHelper.saveToFile(e.getMessage());
            throw e;
        }
        finally
        {

            try
            {
                if (ois != null)
                    ois.close();

                if (fis != null)
                    fis.close();
            }
            catch (IOException e)
            {
                FileHelper.saveToFile(e.getMessage());
                throw e;
            }

        }


    }

}
