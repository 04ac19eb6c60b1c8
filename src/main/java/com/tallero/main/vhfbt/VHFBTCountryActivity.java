/*
 * Screen that lets the user pick a country and an initialize type, confirm with a check box, and
 * then send a receiver command built from both. The country spinner drives the check box: any new
 * pick clears it and shows it only past the first position. The ticked check box in turn enables
 * the initialize button. Pressing the button in special mode passes the command to
 * TalleRoApplication.updateLicense and shows a done dialog whose OK closes the screen with
 * RESULT_OK. Outside special mode it shows a not-connected notice whose OK does nothing more.
 */
package com.tallero.main.vhfbt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import app.license.ReceiverCommand;

import com.tallero.main.TalleRoApplication;
import com.tallero.main.R;

public class VHFBTCountryActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private CheckBox confirmCheckBox;

    private Spinner countrySpinner;

    private Button initializeButton;

    /**
     * Maps the spinner position to the value at the same index of the values array, so the array
     * must line up with the spinner entries.
     */
    private int getSelectedCountry() {
        return getResources().getIntArray(R.array.vhfbtcountry_country_values)[this.countrySpinner.getSelectedItemPosition()];
    }

    private int getSelectedInitializeType() {
        return getResources().getIntArray(R.array.vhfbtcountry_initializetype_values)[((Spinner) findViewById(R.id.vhfbtcountry_initializetype)).getSelectedItemPosition()];
    }

    private void updateInitializeButton() {
        this.initializeButton.setEnabled(this.confirmCheckBox.isChecked());
    }

    public void onClick(View view) {
        if (view.getId() == R.id.vhfbtcountry_confirminitialize) {
            updateInitializeButton();
        } else if (view.getId() == R.id.vhfbtcountry_initialize) {
            // The not-connected text is the fallback message when special mode is off; the string
            // id also serves as the dialog id.
            int messageId = R.string.deviceinfo_dialog_vhfbt_notconnected;
            if (TalleRoApplication.isSpecialMode()) {
                int selectedCountry = getSelectedCountry();
                // A country value of zero or less sends nothing and shows no dialog.
                if (selectedCountry <= 0) {
                    return;
                }
                int selectedInitializeType = getSelectedInitializeType();
                TalleRoApplication.updateLicense(ReceiverCommand.commandFor(selectedCountry, selectedInitializeType));
                // Type 1 reports receiver-only setup; any other type reports receiver and collar.
                messageId = selectedInitializeType == 1 ? R.string.deviceinfo_dialog_vhfbt_initializationdone_receiveronly : R.string.deviceinfo_dialog_vhfbt_initializationdone_receiverandcollar;
            }
            showDialog(messageId);
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.vhfbtcountry);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.vhfbtcountry_title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.countrySpinner = (Spinner) findViewById(R.id.vhfbtcountry_country);
        this.countrySpinner.setOnItemSelectedListener(this);
        this.confirmCheckBox = (CheckBox) findViewById(R.id.vhfbtcountry_confirminitialize);
        this.confirmCheckBox.setOnClickListener(this);
        this.initializeButton = (Button) findViewById(R.id.vhfbtcountry_initialize);
        this.initializeButton.setOnClickListener(this);
        updateInitializeButton();
    }

    /**
     * The dialog id is a string resource id and is used as the message; only the two done messages
     * get the listener that finishes the screen.
     */
    protected Dialog onCreateDialog(int i) {
        DialogInterface.OnClickListener listener;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (i) {
            case R.string.deviceinfo_dialog_vhfbt_initializationdone_receiveronly:
            case R.string.deviceinfo_dialog_vhfbt_initializationdone_receiverandcollar:
                builder.setTitle(R.string.dialog_info_title);
                builder.setMessage(i);
                listener = new VHFBTCountryConfirmListener(this);
                break;
            default:
                builder.setTitle(R.string.dialog_info_title);
                builder.setMessage(i);
                listener = new VHFBTCountryCancelListener(this);
                break;
        }
        builder.setPositiveButton(R.string.menu_ok, listener);
        return builder.create();
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapterView.getId() == R.id.vhfbtcountry_country) {
            // A new country choice clears the confirmation, so each country must be confirmed
            // again.
            this.confirmCheckBox.setChecked(false);
            this.confirmCheckBox.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return false;
        }
        finish();
        return true;
    }
}
