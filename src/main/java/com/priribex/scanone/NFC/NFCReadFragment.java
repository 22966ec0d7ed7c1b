/*
 * Reads a Bluetooth MAC address from an NFC tag into a pairing dialog. The host context must
 * implement Listener, which is told when the dialog attaches and detaches. onNfcDetected reads the
 * tag's first NDEF record, puts it in colon form with checkedAddressMac, stores it in the
 * ConfigModel singleton and shows it. The other public methods read or refresh the address field
 * and button, so they need the view to exist.
 */
package com.priribex.scanone.NFC;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priribex.scanone.R;
import com.priribex.scanone.inerfaces.Listener;
import com.priribex.scanone.models.ConfigModel;

import java.io.IOException;

public class NFCReadFragment extends DialogFragment {
    public static final String TAG = NFCReadFragment.class.getSimpleName();

    private TextView mTvMessage;
    private EditText mAddress;
    private Button mButtonPairingBLE;
    private Listener mListener;

    public static NFCReadFragment newInstance() {
        return new NFCReadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_address, container, false);
        initViews(v);
        return v;
    }

    private void initViews(View v) {
        mTvMessage = v.findViewById(R.id.tv_message);
        mAddress = v.findViewById(R.id.addresseMac);
        mButtonPairingBLE = v.findViewById(R.id.button_scan_BLE_dialog);
    }

    public boolean theValueIsEmpty() {
        return mAddress.getText().toString().isEmpty();
    }

    public void onShowMessageSearchBLE() {
        mButtonPairingBLE.setText("research ...");
    }

    /**
     * Shows the address held in ConfigModel in both the field and the pairing button, and turns
     * the button green.
     */
    public void validatePairing() {
        mAddress.setText(ConfigModel.getInstance().getAddressMAC());
        mButtonPairingBLE.setBackgroundColor(Color.rgb(7, 134, 13));
        mButtonPairingBLE.setText(ConfigModel.getInstance().getAddressMAC());
    }

    /**
     * Returns the field text in colon form, or "improper" when it has no colon and is not 12
     * characters long.
     */
    public String theValueOfAddressMac() {
        return checkedAddressMac(mAddress.getText().toString());
    }

    // Turns a bare 12-character address into colon-separated form
    private String checkedAddressMac(String address) {

        // indexOf gives -1 when there is no colon and 0 when the text starts with one, and both
        // cases are handled as a bare address.
        if (address.indexOf(":") <= 0) {
            if (address.length() == 12) {
                String addressFinal = "";
                // Each two-character pair gets a colon except the last, which starts at index 10,
                // so "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6".
                for (int i = 0; i < address.length(); i += 2) {
                    if (i != 10)
                        addressFinal += address.substring(i, i + 2) + ":";
                    else
                        addressFinal += address.substring(i, i + 2);
                }
                address = addressFinal;

            } else
                address = "improper";
        }
        return address;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement Listener, or this cast throws ClassCastException on
        // attach.
        mListener = (Listener) context;
        mListener.onDialogDisplayed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener.onDialogDismissed();
    }

    public void onNfcDetected(Ndef ndef) {
        try {
            readFromNFC(ndef);
        } catch (Exception e) {
            Log.i("nfc read", e.toString());
        }
    }

    private void readFromNFC(Ndef ndef) {

        try {
            ndef.connect();
            NdefMessage ndefMessage = ndef.getNdefMessage();
            // Only the first record is read, and its payload bytes are decoded with the platform
            // default charset.
            String message = new String(ndefMessage.getRecords()[0].getPayload());
            if (!message.equals("")) {
                String addressFinal = checkedAddressMac(message);
                // A rejected address leaves the stored address as it was, and the early return
                // still runs the finally block that closes the tag.
                if (addressFinal.equals("improper")) {
                    mTvMessage.setText("The address is improper");
                    return;
                }
                ConfigModel.getInstance().setAddressMAC(addressFinal);
                Log.d(TAG, "readFromNFC: " + addressFinal);
                mTvMessage.setText("Paring successful !!");
                mAddress.setText(addressFinal);
            } else {
                Log.d(TAG, "readFromNFC: " + message);
                mTvMessage.setText("The NFC is empty, Please write mac address before!! ");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("Error read", e.getMessage());
            // A failed read clears the stored address, so an earlier pairing does not survive a
            // bad scan.
            ConfigModel.getInstance().setAddressMAC("");
            mTvMessage.setText("bad reading, please try again !!! ");
        } finally {
            try {
                ndef.close();
            } catch (IOException e) {
                Log.i("Error close", e.toString());
            }
        }
    }
}
