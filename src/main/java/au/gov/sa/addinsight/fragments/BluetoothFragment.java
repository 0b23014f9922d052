/*
 * Shows a yes/no dialog about switching Bluetooth on. Yes starts the system's
 * ACTION_REQUEST_ENABLE activity and no only dismisses it. No answer is read back, so whether
 * Bluetooth actually came on is not seen here.
 */
package au.gov.sa.addinsight.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import au.gov.sa.addinsight.R;

/**
 * Asks the user to switch Bluetooth on; yes asks the system to enable it.
 */
public class BluetoothFragment extends DialogFragment {

    public static BluetoothFragment newInstance() {
        return new BluetoothFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The intent is started without asking for a result, so the host gets no callback about
        // what the user chose in the system prompt.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bluetooth__enable_title)
                .setMessage(R.string.bluetooth__enable_body)
                .setPositiveButton(R.string.all__yes, (dialog, which) ->
                        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)))
                .setNegativeButton(R.string.all__no, null)
                .create();
    }
}
