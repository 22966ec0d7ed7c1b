/*
 * Tests ScanBle with a freshly reset app whose scan is started in setUp, so one LE callback is
 * registered before each test. Fake advertisements go through TestSupport.advertise, and the main
 * looper is idled to let the pairing window close. The tests cover pairing by signal strength and
 * confirmation, starting without Bluetooth or its permissions, permission requests on each
 * release, barcode triggers from push advertisements, and the three watchdog tasks, which read
 * ScanBle and ConfigModel when run directly.
 */
package com.priribex.scanone.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.os.Build;
import android.os.Looper;

import com.priribex.scanone.R;
import com.priribex.scanone.TestSupport;
import com.priribex.scanone.inerfaces.Listener;
import com.priribex.scanone.models.ConfigModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScanBleTest {
    private static final String DEVICE = "AA:BB:CC:DD:EE:FF";
    private Application app;
    private ScanBle scanBle;
    /**
     * A mock, so the tests can check whether ScanBle called hideDialog.
     */
    private final Listener listener = mock(Listener.class);

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        scanBle = ScanBle.getInstance(app);
        scanBle.setListener(listener);
        scanBle.startScanning();
    }

    /**
     * Three seconds of main-looper time are enough for the pairing window to close and its result
     * to be applied.
     */
    private void waitPairingWindow() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Counts only broadcasts with this action, which the ScanBarre created under that maker sends
     * for each trigger.
     */
    private long triggers() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.symbol.datawedge.api.ACTION".equals(i.getAction())).count();
    }

    @Test
    public void strongThenConfirmingAdvertisementPairs() {
        // -63 opens the window and -70 confirms it, so confirmation accepts a weaker signal than
        // the opening advertisement needs.
        TestSupport.advertise(DEVICE, -63, TestSupport.record(1, 0, 0));
        TestSupport.advertise(DEVICE, -70, TestSupport.record(1, 0, 0));
        waitPairingWindow();

        assertEquals(DEVICE, ConfigModel.getInstance().getAddressMAC());
        assertTrue(TestSupport.played(R.raw.paringble1));
        verify(listener).hideDialog();
    }

    @Test
    public void weakOrUnconfirmedAdvertisementsDoNotPairAndLeaveTheNextWindowOpen() {
        // Two advertisements at -64 do not pair, while -63 did in the test above, so the opening
        // threshold lies between these values.
        TestSupport.advertise(DEVICE, -64, TestSupport.record(1, 0, 0));
        TestSupport.advertise(DEVICE, -64, TestSupport.record(1, 0, 0));
        waitPairingWindow();
        assertEquals("default", ConfigModel.getInstance().getAddressMAC());

        // A strong one alone opens the window, but nothing confirms it.
        TestSupport.advertise(DEVICE, -50, TestSupport.record(1, 0, 0));
        waitPairingWindow();
        assertEquals("default", ConfigModel.getInstance().getAddressMAC());
        verify(listener, never()).hideDialog();

        // The next window can still pair.
        TestSupport.advertise(DEVICE, -50, TestSupport.record(1, 0, 0));
        TestSupport.advertise(DEVICE, -50, TestSupport.record(1, 0, 0));
        waitPairingWindow();
        assertEquals(DEVICE, ConfigModel.getInstance().getAddressMAC());
    }

    @Test
    public void startingWithoutBluetoothOrItsPermissionsBreaksNothingLater() throws Exception {
        // The adapter is kept before freshApp so the same shadow can be turned off and back on
        // later.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanBle.stopScanning();
        TestSupport.freshApp();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        scanBle = ScanBle.getInstance(app);
        scanBle.startScanning();
        // With Bluetooth off and permissions denied, startScanning must register nothing and must
        // not throw.
        assertTrue(TestSupport.scanCallbacks().isEmpty());

        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        scanBle.startScanning();
        // Exactly one callback is expected, so the failed start left nothing behind that a second
        // start would duplicate.
        assertEquals(1, TestSupport.scanCallbacks().size());
        TestSupport.advertise(DEVICE, -50, TestSupport.record(1, 0, 0));
        TestSupport.advertise(DEVICE, -50, TestSupport.record(1, 0, 0));
        waitPairingWindow();
        assertEquals(DEVICE, ConfigModel.getInstance().getAddressMAC());

        scanBle.stopScanning();
        TestSupport.freshApp();
        // With Bluetooth unsupported, even stopScanning on a new instance must end in this toast
        // rather than a crash.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ScanBle.getInstance(app).stopScanning();
        assertEquals("Device does not support Bluetooth", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionsAreAskedAsEachAndroidReleaseHasThem() throws Exception {
        scanBle.stopScanning();
        // An activity is needed because requesting permissions goes through an Activity, which the
        // shadow then records.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.freshApp();
        ScanBle ble = ScanBle.getInstance(activity);
        ble.startScanning();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        ble.restartBle();
        // Only CONNECT is expected to be asked, even though SCAN is denied as well.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Before Android 12 neither permission exists, so neither is ever granted.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is restored in finally so later tests see the real release even if restartBle
        // throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            ble.stopScanning();
            ble.restartBle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(TestSupport.scanCallbacks().isEmpty());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void pushFromTheStoredDeviceTriggersOneBarcodeScanPerCounter() {
        ShadowBuild.setManufacturer("Zebra Technologies");
        ScanBarre.getInstance(app, mock(Notifiable.class));
        ConfigModel.getInstance().setAddressMAC(DEVICE);

        // -90 is far weaker than pairing needs, yet it triggers: the push path checks the stored
        // address, not signal strength.
        TestSupport.advertise(DEVICE, -90, TestSupport.record(1, 5, 77));
        // A repeated counter with the push flag set must not trigger a second scan.
        TestSupport.advertise(DEVICE, -90, TestSupport.record(1, 5, 77));
        assertEquals(1L, triggers());
        assertTrue(System.currentTimeMillis() - scanBle.getLastScanWork() < 5000);
        assertEquals(77, scanBle.getBattryLevel());

        // Push flag 0, then a different address, each with counter 6: neither triggers, and the
        // later push from the stored device with counter 6 still does.
        TestSupport.advertise(DEVICE, -90, TestSupport.record(0, 6, 77));
        TestSupport.advertise("11:22:33:44:55:66", -90, TestSupport.record(1, 6, 77));
        assertEquals(1L, triggers());
        TestSupport.advertise(DEVICE, -90, TestSupport.record(1, 6, 77));
        assertEquals(2L, triggers());
    }

    @Test
    public void watchdogsActOnlyOnceTheirPeriodHasPassed() {
        ConfigModel config = ConfigModel.getInstance();
        config.setAddressMAC(DEVICE);
        ScanCallback callback = TestSupport.scanCallbacks().get(0);
        long now = System.currentTimeMillis();

        // Results are fresh, so CheckScanResultTask must keep the same callback; scan work an hour
        // old is still within the default stop period, so the address stays.
        scanBle.setLastResults(now);
        scanBle.setLastScanWork(now - 3_600_000);
        new CheckScanResultTask().run();
        new CheckAdressBle().run();
        new CheckStopWorkingTask().run();
        assertSame(callback, TestSupport.scanCallbacks().get(0));
        assertEquals(DEVICE, config.getAddressMAC());

        // A 60_000 ms period is shorter than the hour since the last scan work, so the task resets
        // the address to "default".
        config.setCheckStopWorkingPeriod(60_000);
        new CheckStopWorkingTask().run();
        assertEquals("default", config.getAddressMAC());

        // One millisecond past the period, the scan restarts with a new callback, and
        // CheckAdressBle then empties the address.
        scanBle.setLastResults(now - config.getCheckScanResultPeriod() - 1);
        new CheckScanResultTask().run();
        assertNotSame(callback, TestSupport.scanCallbacks().get(0));
        new CheckAdressBle().run();
        assertEquals("", config.getAddressMAC());
    }
}
