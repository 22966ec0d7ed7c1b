/*
 * Robolectric tests drive ServiceBLENotify through its lifecycle and check what it leaves behind:
 * the configuration read back from the provider, registered BLE scan callbacks, the foreground
 * notification, the Honeywell reader's state and the Bluetooth receiver. Before each test, setUp
 * takes a new application from TestSupport.freshApp. ConfigModel and ScanBarre are singletons
 * shared between the service and the test, so the assertions read service state straight from
 * them. Most tests go through start(), and the destroy test keeps the returned controller so it
 * can end the service afterwards.
 */
package com.priribex.scanone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.honeywell.aidc.BarcodeReader;
import com.priribex.scanone.TestSupport;
import com.priribex.scanone.broadcastReceiver.ReceiverBoot;
import com.priribex.scanone.models.ConfigModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class ServiceBLENotifyTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
    }

    /**
     * Runs onCreate and then one onStartCommand with flags 0 and startId 1, and returns the
     * controller so callers can reach the instance or destroy it.
     */
    private ServiceController<ServiceBLENotify> start() {
        return Robolectric.buildService(ServiceBLENotify.class).create().startCommand(0, 1);
    }

    @Test
    public void startLoadsTheConfigurationScansAndGoesForeground() {
        // The MAC is saved through the provider and then replaced by "default" in the singleton,
        // so the check below passes only if starting the service read the row back.
        ConfigModel.getInstance().setAddressMAC("A1:B2:C3:D4:E5:F6");
        app.getContentResolver().insert(Uri.parse("content://com.priribex.provider.ble/config"),
                ConfigModel.getInstance().toContentValues());
        ConfigModel.getInstance().setAddressMAC("default");

        ShadowService service = shadowOf(start().get());

        assertEquals("A1:B2:C3:D4:E5:F6", ConfigModel.getInstance().getAddressMAC());
        assertNotNull(ScanBarre.getInstance());
        // A single registered callback means the service started one scan.
        assertEquals(1, TestSupport.scanCallbacks().size());
        // The normal path uses foreground id 2, and the location-off path below uses id 1.
        assertEquals(2, service.getLastForegroundNotificationId());
        Notification notification = service.getLastForegroundNotification();
        assertEquals("com.example.simpleapp", notification.getChannelId());
        assertEquals("com.priribex.scanone.MainActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Starting the service is also expected to play the songc sound.
        assertTrue(TestSupport.played(com.priribex.scanone.R.raw.songc));
    }

    @Test
    public void locationOffPromptsForTheLocationSettings() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

        // With location off, the service is expected to ask for the location settings instead of
        // going the normal way.
        ShadowService service = shadowOf(start().get());

        assertEquals(1, service.getLastForegroundNotificationId());
        Notification notification = service.getLastForegroundNotification();
        assertEquals(ServiceBLENotify.CHANNEL_ID2, notification.getChannelId());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(notification.contentIntent).getSavedIntent().getAction());
        // The pending intent must carry FLAG_IMMUTABLE.
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
    }

    @Test
    public void bluetoothTurnedOnRestartsScanning() {
        start();
        ScanCallback before = TestSupport.scanCallbacks().get(0);

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Idling the main looper delivers the broadcast to the service's receiver before the
        // checks run.
        shadowOf(Looper.getMainLooper()).idle();

        // Still one callback, but a different object, so the old scan was stopped and a new one
        // started rather than a second one added.
        assertEquals(1, TestSupport.scanCallbacks().size());
        assertNotSame(before, TestSupport.scanCallbacks().get(0));
    }

    @Test
    public void destroyStopsScanningReleasesTheHoneywellReaderAndUnregisters() throws Exception {
        ShadowBuild.setManufacturer("Honeywell");
        ServiceController<ServiceBLENotify> controller = start();
        // The reader is taken from ScanBarre's barcodeReader field, because the test needs the
        // reader object itself to check claim state.
        BarcodeReader reader = (BarcodeReader) TestSupport.get(ScanBarre.getInstance(), "barcodeReader");
        assertTrue(reader.isClaimed());

        // Destroy is expected to stop the scan, unclaim the reader, clear the ScanBarre singleton
        // and drop the Bluetooth-state receiver.
        controller.destroy();

        assertTrue(TestSupport.scanCallbacks().isEmpty());
        assertFalse(reader.isClaimed());
        assertNull(ScanBarre.getInstance());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @Test
    public void ownConfigCallsReachTheProvider() {
        // This service is only created and gets no start command, so the config methods are called
        // directly rather than through the start path.
        ServiceBLENotify service = Robolectric.buildService(ServiceBLENotify.class).create().get();
        ConfigModel.getInstance().setAddressMAC("11:22:33:44:55:66");
        service.insertData();
        ConfigModel.getInstance().setAddressMAC("default");

        service.queryGet();
        assertEquals("11:22:33:44:55:66", ConfigModel.getInstance().getAddressMAC());

        service.delete();
        // delete is expected to remove the file ConfigBle1.12.36.dat from the app's file
        // directory.
        assertFalse(app.getFileStreamPath("ConfigBle1.12.36.dat").exists());
    }

    @Test
    public void bootCompletedReachesTheReceiverFromTheManifest() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(shadowOf(app).getReceiversForIntent(boot).get(0) instanceof ReceiverBoot);
        // No assertion follows, so this test fails only if delivering the boot broadcast throws.
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
