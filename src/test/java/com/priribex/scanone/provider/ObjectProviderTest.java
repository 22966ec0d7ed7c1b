/*
 * Tests ObjectProvider through the content resolver, checking that the file named in setUp is the
 * store behind the config URI. A query writes the file from memory when it is missing and reads
 * from the file when it exists; an insert writes the file, and a delete removes it. A file whose
 * contents cannot be read makes the query return null.
 */
package com.priribex.scanone.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.priribex.scanone.TestSupport;
import com.priribex.scanone.models.ConfigModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ObjectProviderTest {
    private static final Uri CONFIG = Uri.parse("content://com.priribex.provider.ble/config");
    private ContentResolver resolver;
    private File file;

    @Before
    public void setUp() throws Exception {
        Application app = TestSupport.freshApp();
        resolver = app.getContentResolver();
        // The file lives in the app's private files directory; freshApp does not remove it between
        // tests.
        file = app.getFileStreamPath("ConfigBle1.12.36.dat");
    }

    @Test
    public void firstQueryWritesTheFileAndReturnsSixRows() {
        assertFalse(file.exists());
        ContentValues rows = TestSupport.queryConfig(resolver);
        assertTrue(file.exists());
        // Six rows are expected, one key/value pair per setting, with the default address
        // "default" and a check period of 21600000 ms, which is 360 minutes.
        assertEquals(6, rows.size());
        assertEquals("default", rows.getAsString("addressMAC"));
        assertEquals("21600000", rows.getAsString("checkScanResultPeriod"));
    }

    @Test
    public void insertedValuesComeBackFromTheFile() {
        ContentValues values = ConfigModel.getInstance().toContentValues();
        values.put("addressMAC", "A1:B2:C3:D4:E5:F6");
        values.put("checkStopWorkingPeriod", 10800000);
        resolver.insert(CONFIG, values);
        // Memory is changed behind the file's back: the query reads the file again.
        ConfigModel.getInstance().setAddressMAC("other");
        ContentValues rows = TestSupport.queryConfig(resolver);
        assertEquals("A1:B2:C3:D4:E5:F6", rows.getAsString("addressMAC"));
        assertEquals("10800000", rows.getAsString("checkStopWorkingPeriod"));
    }

    @Test
    public void deleteRemovesTheFileAndTheNextQueryWritesItFromMemory() {
        // The query comes first so the file exists before delete removes it.
        TestSupport.queryConfig(resolver);
        resolver.delete(CONFIG, null, null);
        assertFalse(file.exists());
        ConfigModel.getInstance().setAddressMAC("11:22:33:44:55:66");
        assertEquals("11:22:33:44:55:66", TestSupport.queryConfig(resolver).getAsString("addressMAC"));
        assertTrue(file.exists());
    }

    @Test
    public void anUnreadableFileYieldsNoCursor() throws Exception {
        // Three arbitrary bytes are not a valid stored configuration; the query must return null
        // rather than throw.
        java.nio.file.Files.write(file.toPath(), new byte[]{1, 2, 3});
        assertEquals(null, resolver.query(CONFIG, null, null, null, null));
    }
}
