/*
 * Drives MainActivity under Robolectric against the real ObjectProvider and the singletons. setUp
 * stores one address in the provider and a different one in memory, then launches the activity, so
 * each test starts from a configuration that was loaded at launch. The open helper clicks a button
 * and flushes the fragment transaction and the main looper, and slide imitates a user releasing a
 * seek bar. The tests cover the launch path, the address dialog fed by typing and by NFC, the
 * battery dialog, and the two period sliders together with their write-back to the provider.
 */
package com.priribex.scanone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priribex.scanone.NFC.NFCReadFragment;
import com.priribex.scanone.fragment.BatteryLevelFragment;
import com.priribex.scanone.fragment.CheckScanResultPeriodFragment;
import com.priribex.scanone.fragment.CheckStopWorkingPeriodFragment;
import com.priribex.scanone.models.ConfigModel;
import com.priribex.scanone.service.ScanBle;
import com.priribex.scanone.service.ServiceBLENotify;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final Uri CONFIG = Uri.parse("content://com.priribex.provider.ble/config");
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // freshApp must come first: it resets ConfigModel, so the values set next land in a new
        // instance.
        app = TestSupport.freshApp();
        ConfigModel.getInstance().setAddressMAC("A1:B2:C3:D4:E5:F6");
        app.getContentResolver().insert(CONFIG, ConfigModel.getInstance().toContentValues());
        // Memory now differs from the stored row, so the launch test can only see
        // "A1:B2:C3:D4:E5:F6" if the activity reloaded it.
        ConfigModel.getInstance().setAddressMAC("default");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Clicking only queues the show transaction; executePendingTransactions attaches the fragment
     * and idling runs any posted work, so findFragmentByTag can find it and its view is built.
     */
    private DialogFragment open(int button, String tag) {
        activity.findViewById(button).performClick();
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void launchLoadsTheConfigurationBringsUpTheScannersAndStartsTheService() throws Exception {
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(ServiceBLENotify.CHANNEL_ID2));
        assertEquals("A1:B2:C3:D4:E5:F6", ConfigModel.getInstance().getAddressMAC());
        // TestSupport.get reads the private field, proving that initDone ran and registered this
        // activity.
        assertSame(activity, TestSupport.get(ScanBle.getInstance(null), "mListener"));

        // This changes memory only, so the provider holds the new address only if the start button
        // saved it first.
        ConfigModel.getInstance().setAddressMAC("11:22:33:44:55:66");
        activity.findViewById(R.id.button_start_service).performClick();
        assertEquals(ServiceBLENotify.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("11:22:33:44:55:66", TestSupport.queryConfig(app.getContentResolver()).getAsString("addressMAC"));
    }

    @Test
    public void addressDialogTakesATypedAddressOrStartsTheSearch() {
        DialogFragment dialog = open(R.id.button_address, NFCReadFragment.TAG);
        EditText field = dialog.getView().findViewById(R.id.addresseMac);
        Button button = dialog.getView().findViewById(R.id.button_scan_BLE_dialog);

        // The three inputs cover the rejected, accepted and empty branches of onPairingBLE, in
        // that order; the rejected one must leave the address stored at launch untouched.
        field.setText("A1B2C3");
        button.performClick();
        assertEquals("The address is improper", ShadowToast.getTextOfLatestToast());
        assertEquals("A1:B2:C3:D4:E5:F6", ConfigModel.getInstance().getAddressMAC());

        field.setText("0011AABBCCDD");
        button.performClick();
        assertEquals("00:11:AA:BB:CC:DD", ConfigModel.getInstance().getAddressMAC());
        assertEquals("00:11:AA:BB:CC:DD", button.getText().toString());

        field.setText("");
        button.performClick();
        assertEquals("default", ConfigModel.getInstance().getAddressMAC());
        assertEquals("research ...", button.getText().toString());
    }

    @Test
    public void addressDialogReadsAnNfcTag() throws Exception {
        DialogFragment dialog = open(R.id.button_address, NFCReadFragment.TAG);
        // A mock tag reporting NDEF; Ndef.get is stubbed below, so its contents never matter.
        Tag tag = Tag.createMockTag(new byte[]{1}, new int[]{TagTechnology.NDEF}, new Bundle[]{new Bundle()}, 0);
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);

        Ndef ndef = mock(Ndef.class);
        // Consecutive calls return these in order: the first read yields the MIME record and the
        // second the text record.
        when(ndef.getNdefMessage()).thenReturn(new NdefMessage(NdefRecord.createMime("text/plain", "0011AABBCCDD".getBytes())),
                new NdefMessage(NdefRecord.createTextRecord("en", "A1B2C3D4E5F6")));
        TextView message = dialog.getView().findViewById(R.id.tv_message);
        // The static stub is active only inside this block, so the third intent below reaches the
        // real Ndef.get.
        try (MockedStatic<Ndef> ndefs = mockStatic(Ndef.class)) {
            ndefs.when(() -> Ndef.get(tag)).thenReturn(ndef);
            controller.newIntent(intent);
            assertEquals("00:11:AA:BB:CC:DD", ConfigModel.getInstance().getAddressMAC());
            // A text record's payload starts with its language: not an address.
            controller.newIntent(intent);
        }
        // Checked after the block: the rejected text record must leave the previous address in
        // place and only change the message.
        assertEquals("00:11:AA:BB:CC:DD", ConfigModel.getInstance().getAddressMAC());
        assertEquals("The address is improper", message.getText().toString());

        // The tag gone before it is read: the address is cleared.
        controller.newIntent(intent);
        assertEquals("", ConfigModel.getInstance().getAddressMAC());
        assertEquals("bad reading, please try again !!! ", message.getText().toString());

        // hideDialog dismisses only while the displayed flag is set, so the fragment being gone
        // proves the flag was still true after three NFC reads.
        activity.hideDialog();
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentByTag(NFCReadFragment.TAG));
    }

    @Test
    public void batteryDialogShowsTheLevelInItsBand() {
        ConfigModel.getInstance().setAddressMAC("AA:BB:CC:DD:EE:FF");
        // Scanning has to be running before advertise, which delivers only to registered scan
        // callbacks; 42 goes into the battery byte.
        ScanBle.getInstance(null).startScanning();
        TestSupport.advertise("AA:BB:CC:DD:EE:FF", -80, TestSupport.record(0, 0, 42));

        DialogFragment dialog = open(R.id.button_battery, BatteryLevelFragment.TAG);
        ProgressBar bar = dialog.getView().findViewById(R.id.progressBarLevel);
        assertEquals("Level: 42 %", ((TextView) dialog.getView().findViewById(R.id.Level_dialog)).getText().toString());
        assertEquals(42, bar.getProgress());
        // The test expects this colour filter on the background layer for 42 percent; it compares
        // PorterDuffColorFilter by value.
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#BDE504"), PorterDuff.Mode.SRC_IN),
                ((LayerDrawable) bar.getProgressDrawable()).findDrawableByLayerId(android.R.id.background).getColorFilter());
    }

    /**
     * The fragments act on onStopTrackingTouch, which setProgress does not raise, so the listener
     * is called by hand after the progress is set.
     */
    private SeekBar slide(DialogFragment dialog, int seekBarId, int minutes) {
        SeekBar seekBar = dialog.getView().findViewById(seekBarId);
        seekBar.setProgress(minutes);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        return seekBar;
    }

    @Test
    public void checkPeriodSliderStoresMillisecondsAndAtLeastTwoMinutes() {
        DialogFragment dialog = open(R.id.button_check_period, CheckScanResultPeriodFragment.TAG);
        // The period is minutes times 60_000: 360 gives 21_600_000, 1 is raised to the 2-minute
        // floor and gives 120_000, and 5 gives 300_000.
        assertEquals(360, slide(dialog, R.id.seekBar_Timeout, 360).getProgress());
        assertEquals(21_600_000, ConfigModel.getInstance().getCheckScanResultPeriod());

        assertEquals(2, slide(dialog, R.id.seekBar_Timeout, 1).getProgress());
        assertEquals(120_000, ConfigModel.getInstance().getCheckScanResultPeriod());
        slide(dialog, R.id.seekBar_Timeout, 5);
        assertEquals(300_000, ConfigModel.getInstance().getCheckScanResultPeriod());

        // Pausing goes through onPause, so the last slider value reaches the provider; the row
        // comes back as a string and getAsInteger converts it.
        controller.pause();
        assertEquals(300_000, (int) TestSupport.queryConfig(app.getContentResolver()).getAsInteger("checkScanResultPeriod"));
    }

    @Test
    public void disconnectionSliderIsDisabledUnder180Minutes() {
        // 12_000_000 ms is 200 minutes, so the slider at 200 changes only the label and leaves the
        // period at that value.
        ConfigModel.getInstance().setCheckStopWorkingPeriod(12_000_000);
        DialogFragment dialog = open(R.id.button_disconnection, CheckStopWorkingPeriodFragment.TAG);
        TextView label = dialog.getView().findViewById(R.id.textView_timeOutStopWorking);

        slide(dialog, R.id.seekBar_Timeout_Stop_Working, 200);
        assertEquals(12_000_000, ConfigModel.getInstance().getCheckStopWorkingPeriod());
        assertEquals("Disconnect the Bluetooth communication of the PDA after: 200 mn unused", label.getText().toString());

        // Any value under 180 snaps the slider to 0 and stores 0, which the label reports as
        // disabled.
        assertEquals(0, slide(dialog, R.id.seekBar_Timeout_Stop_Working, 179).getProgress());
        assertEquals(0, ConfigModel.getInstance().getCheckStopWorkingPeriod());
        assertEquals("Disconnection is disabled", label.getText().toString());
    }
}
