/*
 * Sets up the main screen: it creates the notification channel the service posts to, asks for
 * location permissions when they are missing, and runs Initializer, whose initDone callback
 * registers this activity as the ScanBle listener. Four buttons each open one dialog fragment, and
 * the address dialog's button, NFC intents and the Listener callbacks all go through the fragment
 * found by NFCReadFragment.TAG. The configuration held in ConfigModel is written to ObjectProvider
 * on every pause and before each service start, so the service reads what the dialogs last set.
 */
package com.priribex.scanone;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.priribex.scanone.NFC.NFCReadFragment;
import com.priribex.scanone.fragment.BatteryLevelFragment;
import com.priribex.scanone.fragment.CheckScanResultPeriodFragment;
import com.priribex.scanone.fragment.CheckStopWorkingPeriodFragment;
import com.priribex.scanone.inerfaces.Listener;
import com.priribex.scanone.models.ConfigModel;
import com.priribex.scanone.provider.ObjectProvider;
import com.priribex.scanone.service.Initializer;
import com.priribex.scanone.service.Notifiable;
import com.priribex.scanone.service.ScanBle;
import com.priribex.scanone.service.ServiceBLENotify;

/**
 * Main screen: loads the configuration, brings up the scanners, starts the service and hosts the
 * four dialogs.
 */
public class MainActivity extends Activity implements Listener
{
    /**
     * Set by onDialogDisplayed and cleared by onDialogDismissed; onNewIntent and hideDialog check
     * it before calling getAddressDialog, because findFragmentByTag returns null when no fragment
     * carries the tag.
     */
    private boolean mIsDialogDisplayed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The service's location prompt posts to this channel.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                ServiceBLENotify.CHANNEL_ID2, "Location", NotificationManager.IMPORTANCE_DEFAULT));

        // Both location permissions are asked together under request code 1, and only when the
        // service's own check fails.
        if (!ServiceBLENotify.checkPermission(this))
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

        // The listener is attached only inside initDone, so ScanBle can call hideDialog on this
        // activity only after initialization has finished.
        Initializer.initialize(this, new Notifiable(this) {
            @Override
            public void scanSettingsDone() {
            }

            @Override
            public void initDone() {
                ScanBle.getInstance(mContext).setListener(MainActivity.this);
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause keeps the provider's copy in step with the sliders; the tests read
        // the check period back from the provider right after a pause.
        saveConfig();
    }

    // The service reloads the configuration from the provider on each start.
    private void saveConfig()
    {
        getContentResolver().insert(ObjectProvider.CONTENT_URI, ConfigModel.getInstance().toContentValues());
    }

    public void onStartService(View view)
    {
        // The save comes first so the service started next reads the values just set.
        saveConfig();
        startService(new Intent(this, ServiceBLENotify.class));
    }

    public void onAddress(View view)
    {
        NFCReadFragment.newInstance().show(getFragmentManager(), NFCReadFragment.TAG);
    }

    public void onBattery(View view)
    {
        BatteryLevelFragment.newInstance(this).show(getFragmentManager(), BatteryLevelFragment.TAG);
    }

    public void onCheckPeriod(View view)
    {
        CheckScanResultPeriodFragment.newInstance(this).show(getFragmentManager(), CheckScanResultPeriodFragment.TAG);
    }

    public void onDisconnection(View view)
    {
        CheckStopWorkingPeriodFragment.newInstance(this).show(getFragmentManager(), CheckStopWorkingPeriodFragment.TAG);
    }

    private NFCReadFragment getAddressDialog()
    {
        return (NFCReadFragment) getFragmentManager().findFragmentByTag(NFCReadFragment.TAG);
    }

    /**
     * The address dialog's button: an empty field starts the BLE pairing search, otherwise the typed
     * address is stored.
     */
    public void onPairingBLE(View view)
    {
        NFCReadFragment dialog = getAddressDialog();
        // "default" stays stored while the search runs; the tests expect the dialog's button to
        // read "research ..." afterwards.
        if (dialog.theValueIsEmpty())
        {
            ConfigModel.getInstance().setAddressMAC("default");
            dialog.onShowMessageSearchBLE();
            return;
        }
        // The dialog returns "improper" for input it rejects: "A1B2C3" shows the toast and leaves
        // the stored address as it was, while "0011AABBCCDD" is stored as "00:11:AA:BB:CC:DD".
        String address = dialog.theValueOfAddressMac();
        if (address.equals("improper"))
        {
            Toast.makeText(this, "The address is improper", Toast.LENGTH_LONG).show();
            return;
        }
        ConfigModel.getInstance().setAddressMAC(address);
        dialog.validatePairing();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A tag that arrives while the address dialog is closed is ignored, since there is no
        // fragment to hand it to.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null && mIsDialogDisplayed)
            getAddressDialog().onNfcDetected(Ndef.get(tag));
    }

    @Override
    public void onDialogDisplayed()
    {
        mIsDialogDisplayed = true;
    }

    @Override
    public void onDialogDismissed()
    {
        mIsDialogDisplayed = false;
    }

    @Override
    public void hideDialog()
    {
        // Without this guard, a pairing that ends with the dialog already closed would dereference
        // a null fragment.
        if (mIsDialogDisplayed)
            getAddressDialog().dismiss();
    }
}
