package com.priribex.scanone.Logger;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Appends dated lines to the app's log file on the device's shared storage. Called from catch
 * blocks and constructors, so it never throws.
 */
public class FileHelper
{
    private static final String FILENAME = "scanone_log.txt";
    private static final Map<String, Integer> mInstances = new HashMap<>();

    public static synchronized void saveToFile(String message)
    {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), FILENAME), true))
        {
            writer.write(date + " " + message + "\n");
        }
        catch (Exception e)
        {
            // The log is best effort: without storage the line is dropped.
        }
    }

    /**
     * Counts the instances made under each name and logs the name with its count.
     */
    public static synchronized void incrementInstancesNumber(String name)
    {
        int count = mInstances.merge(name, 1, Integer::sum);
        saveToFile("Instances of " + name + ": " + count);
    }
}
