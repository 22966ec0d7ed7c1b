/*
 * Tests ScanBarre, which picks a barcode trigger from Build's manufacturer and device. create sets
 * the maker before getInstance, because setup depends on it, and checks that the Notifiable is
 * told scanSettingsDone. One test reuses a single instance while the maker changes and checks each
 * StartScan's broadcast action. Other tests cover the reader's profile loading and trigger, a
 * decode that stops on its own, and the status handshake of the BluebirdBarcodeservice instance
 * driven by broadcasts.
 */
package com.priribex.scanone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.datalogic.decode.BarcodeManager;
import com.honeywell.aidc.BarcodeReader;
import com.priribex.scanone.TestSupport;
import com.priribex.scanone.fragment.BluebirdBarcodeservice;
import com.priribex.scanone.models.ConfigModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanBarreTest {
    private Application app;
    /**
     * Mocked so create can verify the callback without needing a real Notifiable.
     */
    private final Notifiable notifiable = mock(Notifiable.class);

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
    }

    private ScanBarre create(Context context, String manufacturer) {
        ShadowBuild.setManufacturer(manufacturer);
        ScanBarre scanBarre = ScanBarre.getInstance(context, notifiable);
        // verify fails if scanSettingsDone was not called exactly once during creation.
        verify(notifiable).scanSettingsDone();
        return scanBarre;
    }

    private Intent lastBroadcast() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        return intents.get(intents.size() - 1);
    }

    @Test
    public void eachMakerGetsItsTrigger() {
        // MainActivity creates it at launch: EA510's trigger is an activity started from it.
        ScanBarre scanBarre = create(Robolectric.buildActivity(Activity.class).get(), "Zebra Technologies");
        // Each row is maker, device and expected action; StartScan reads Build on every call, so
        // one instance created under the first maker serves all the rows.
        String[][] cases = {
                {"Zebra Technologies", "", "com.symbol.datawedge.api.ACTION"},
                {"V720", "", "shmaker.android.intent.action.SCANER_DECODE"},
                {"Custom", "", "shmaker.android.intent.action.SCANER_DECODE"},
                {"RP300", "", "shmaker.android.intent.action.SCANER_DECODE"},
                {"CipherLab", "", "android.intent.action.FUNC_BUTTON"},
                {"M3Mobile", "", "android.intent.action.M3SCANNER_BUTTON_DOWN"},
                {"M3", "", "android.intent.action.M3SCANNER_BUTTON_DOWN"},
                {"xchengtech", "", "android.intent.action.M3SCANNER_BUTTON_DOWN"},
                {"emdoor", "", "com.android.action.keyevent.KEYCODE_KEYCODE_SCAN_F_DOWN"},
                {"Athesi", "E55", "com.android.scanner_settings"},
                {"Athesi_Professional", "E56", ScanBarre.SOFTSCANTRIGGER},
                {"Unitech_Electronics", "PA760", "unitech.scanservice.software_scankey"},
                {"Newland", "NLS-NFT10-GL", "nlscan.action.SCANNER_TRIG"},
        };
        for (String[] c : cases) {
            ShadowBuild.setManufacturer(c[0]);
            ShadowBuild.setDevice(c[1]);
            scanBarre.StartScan();
            // The maker is the failure message, so a mismatch names the row that failed.
            assertEquals(c[0], c[2], lastBroadcast().getAction());
        }
        // These indices count one broadcast sent at creation and then one per row: index 1 is the
        // first row and index 11 is the row with SOFTSCANTRIGGER.
        assertEquals("TOGGLE_SCANNING", shadowOf(app).getBroadcastIntents().get(1).getStringExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER"));
        assertEquals(ScanBarre.START_SCANNING, shadowOf(app).getBroadcastIntents().get(11).getStringExtra(ScanBarre.EXTRA_PARAMETER));

        ShadowBuild.setManufacturer("Unitech_Electronics");
        ShadowBuild.setDevice("EA510");
        scanBarre.StartScan();
        assertEquals("com.ute.eu.scannerintent.on", shadowOf(app).getNextStartedActivity().getAction());

        ShadowBuild.setManufacturer("Acme");
        scanBarre.StartScan();
        // An unknown maker yields only a toast with this text; startsWith keeps the check
        // independent of the rest of the message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your device is not already comptible"));
    }

    @Test
    public void honeywellLoadsTheStoredProfileAndDrivesTheTrigger() throws Exception {
        // Added before create so the stored name "Warehouse" can be loaded when the reader is set
        // up.
        BarcodeReader.PROFILES.addAll(Arrays.asList("Hidden", "Warehouse"));
        ConfigModel.getInstance().setScanProfileName("Warehouse");
        ScanBarre scanBarre = create(app, "Honeywell");
        BarcodeReader reader = (BarcodeReader) TestSupport.get(scanBarre, "barcodeReader");
        assertEquals("Warehouse", reader.getLoadedProfile());

        scanBarre.StartScan();
        assertTrue(reader.isTriggerPressed());
        scanBarre.StopScan();
        assertFalse(reader.isTriggerPressed());
        // The test expects "Hidden" to be left out of the names, though it is in the reader's
        // list.
        assertEquals(Arrays.asList("DEFAULT", "Warehouse"), scanBarre.getProfileNames());

        // With the profile gone, setProfileName falls back to "DEFAULT" in both the reader and
        // ConfigModel.
        BarcodeReader.PROFILES.remove("Warehouse");
        scanBarre.setProfileName("Warehouse");
        assertEquals("DEFAULT", reader.getLoadedProfile());
        assertEquals("DEFAULT", ConfigModel.getInstance().getScanProfileName());

        // Dismissing must release the reader's claim.
        scanBarre.dimssScanBarre();
        assertFalse(reader.isClaimed());
    }

    @Test
    public void datalogicDecodesThenStopsAfter800ms() throws Exception {
        ScanBarre scanBarre = create(app, "Datalogic");
        BarcodeManager manager = (BarcodeManager) TestSupport.get(scanBarre, "mBarcodeManager");
        scanBarre.StartScan();
        assertTrue(manager.isDecoding());
        // A real sleep, not a looper idle: the decode has to end without the test running the main
        // looper, and 1500 ms leaves a margin over 800.
        Thread.sleep(1500);
        assertFalse(manager.isDecoding());
    }

    @Test
    public void bluebirdAsksTheStatusOpensAClosedReaderThenTriggers() throws Exception {
        // The app reuses one intent for its requests: their actions are read as they are sent.
        List<String> sent = new ArrayList<>();
        Context context = new ContextWrapper(app) {
            @Override
            public void sendBroadcast(Intent intent) {
                sent.add(intent.getAction());
                super.sendBroadcast(intent);
            }
        };
        // As on a device that the manifest targets, a receiver for another app's broadcasts must say so.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            create(context, "Bluebird").StartScan();
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        // Passing null returns the instance created just above rather than building a new one.
        BluebirdBarcodeservice bluebird = BluebirdBarcodeservice.getInstance(null);

        // A status reply with 0 must make the service send an open request.
        app.sendBroadcast(new Intent("kr.co.bluebird.android.action.BARCODE_CALLBACK_GET_STATUS").putExtra("EXTRA_INT_DATA2", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("kr.co.bluebird.android.bbapi.action.BARCODE_OPEN", lastBroadcast().getAction());

        // Opened: the status is asked again, and the trigger goes with the new handle.
        String success = "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS";
        // A success reply with 100 and handle 7 must set STATUS_OPEN; the sent list shows the
        // status was asked again after the open.
        app.sendBroadcast(new Intent(success).putExtra("EXTRA_INT_DATA3", 100).putExtra("EXTRA_HANDLE", 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STATUS_OPEN", TestSupport.get(bluebird, "mCurrentStatus"));
        assertEquals(Arrays.asList("kr.co.bluebird.android.action.BARCODE_GET_STATUS",
                "kr.co.bluebird.android.bbapi.action.BARCODE_OPEN", "kr.co.bluebird.android.action.BARCODE_GET_STATUS"), sent);
        // A status reply with 1 must lead to a trigger request that carries the saved handle 7 and
        // the value 1.
        app.sendBroadcast(new Intent("kr.co.bluebird.android.action.BARCODE_CALLBACK_GET_STATUS").putExtra("EXTRA_INT_DATA2", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("kr.co.bluebird.android.bbapi.action.BARCODE_SET_TRIGGER", lastBroadcast().getAction());
        assertEquals(7, lastBroadcast().getIntExtra("EXTRA_HANDLE", 0));
        assertEquals(1, lastBroadcast().getIntExtra("EXTRA_INT_DATA2", 0));
        // Success with 400 sets STATUS_TRIGGER_ON, and the failed callback below must set
        // STATUS_CLOSE.
        app.sendBroadcast(new Intent(success).putExtra("EXTRA_INT_DATA3", 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STATUS_TRIGGER_ON", TestSupport.get(bluebird, "mCurrentStatus"));
        app.sendBroadcast(new Intent("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED").putExtra("EXTRA_INT_DATA2", -5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STATUS_CLOSE", TestSupport.get(bluebird, "mCurrentStatus"));
    }
}
