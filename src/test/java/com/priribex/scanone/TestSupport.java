/*
 * Resets the shared state that survives between tests, which are run in one process, and supplies
 * helpers for the other test classes. freshApp clears the singletons and the static profile list,
 * grants permissions, turns Bluetooth and location on, and registers the two sounds so that every
 * media player created is recorded for played. advertise, scanCallbacks and record feed fake
 * advertisements to the LE scan callbacks, queryConfig reads the provider back, and get and set
 * reach private fields by reflection.
 */
package com.priribex.scanone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.honeywell.aidc.BarcodeReader;
import com.priribex.scanone.fragment.BluebirdBarcodeservice;
import com.priribex.scanone.models.ConfigModel;
import com.priribex.scanone.service.ScanBarre;
import com.priribex.scanone.service.ScanBle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Puts the app back to a fresh start before each test: its singletons outlive a test in one run. */
public final class TestSupport {
    private static final List<ShadowMediaPlayer> players = new ArrayList<>();

    public static Application freshApp() throws Exception {
        // Nulling each class's static mInstance makes the next getInstance build a new object
        // under the current test's settings.
        for (Class<?> c : new Class<?>[]{ConfigModel.class, ScanBle.class, ScanBarre.class, BluebirdBarcodeservice.class})
            set(c, null, "mInstance", null);
        // The static profile list keeps only "DEFAULT", so profiles added by one test do not show
        // up in the next.
        BarcodeReader.PROFILES.retainAll(List.of("DEFAULT"));
        Application app = RuntimeEnvironment.getApplication();
        // Scanning and location checks read these permissions, the adapter state and
        // LOCATION_MODE, so each test starts with all of them on.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_ON);
        players.clear();
        // Each sound needs media info registered before a player can load it; the listener keeps
        // every created player so played can inspect it later.
        for (int sound : new int[]{R.raw.songc, R.raw.paringble1})
            ShadowMediaPlayer.addMediaInfo(sound(sound), new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return app;
    }

    private static DataSource sound(int sound) {
        // Built from the package name and the raw resource id, the same way the app's players are
        // expected to name their source.
        return DataSource.toDataSource("android.resource://com.priribex.scanone/" + sound);
    }

    /**
     * True only if some player loaded this sound and is still in STARTED; a player that was
     * stopped or released does not count.
     */
    public static boolean played(int sound) {
        for (ShadowMediaPlayer player : players)
            if (sound(sound).equals(player.getDataSource()) && player.getState() == ShadowMediaPlayer.State.STARTED)
                return true;
        return false;
    }

    /** Delivers an advertisement to every callback registered on the LE scanner. */
    public static void advertise(String address, int rssi, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The timestamp is 0 because no callback under test reads it.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0L);
        for (ScanCallback callback : scanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    public static List<ScanCallback> scanCallbacks() {
        // Copied so a callback that stops or restarts the scan while advertise loops over the list
        // does not change that list during the loop.
        return new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
    }

    /** A 31-byte advertisement with the push flag (byte 10), the counter (byte 9) and the battery (byte 29). */
    public static byte[] record(int push, int counter, int battery) {
        // Byte 0 counts the 30 bytes after it, so one structure fills all 31 bytes, and 0xFF in
        // byte 1 is the manufacturer-specific data type of the BLE advertising format.
        byte[] bytes = new byte[31];
        bytes[0] = 30;
        bytes[1] = (byte) 0xFF;
        // The casts keep only the low 8 bits, so values over 127 wrap to negative bytes.
        bytes[9] = (byte) counter;
        bytes[10] = (byte) push;
        bytes[29] = (byte) battery;
        return bytes;
    }

    /** The stored configuration, as the provider's Key/Value rows give it. */
    public static ContentValues queryConfig(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        // Column 0 holds the key and column 1 the value, both read as strings; numbers therefore
        // come back as text, for example "21600000".
        try (Cursor cursor = resolver.query(Uri.parse("content://com.priribex.provider.ble/config"), null, null, null, null)) {
            while (cursor.moveToNext())
                values.put(cursor.getString(0), cursor.getString(1));
        }
        return values;
    }

    public static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the target's runtime class, so an inherited field is not
        // found.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * The class is passed in explicitly so a static field can be set with a null target, as
     * freshApp does.
     */
    public static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
