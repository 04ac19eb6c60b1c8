/*
 * Screen for creating or editing one landmark. Launch extras choose the mode, onCreate fills the
 * form either with defaults or from the stored landmark, and save validates the name, writes the
 * landmark into the session's landmark store and returns its id in the result intent. Errors are
 * shown through a managed dialog whose id is the message's string resource.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.gps.MarkerIcons;
import app.track.FeatureDevice;
import app.track.Position;
import app.track.LandmarkStore;
import app.track.MapSettings;
import app.track.Track;

public class LandmarkEditActivity extends android.support.v7.app.AppCompatActivity
        implements
        AdapterView.OnItemClickListener,
        View.OnClickListener {
    /**
     * 1 for create, 2 for update, -1 when the launch extras are invalid.
     */
    private int mode;
    /**
     * Id of the edited landmark; after creating, it holds the id the store assigned.
     */
    private int landmarkId;
    /**
     * Map centre from the session profile, used as the position when creating a landmark without a
     * trail.
     */
    private Position landmark = null;

    private EditText nameField;
    private Spinner visibleSpinner;
    private Gallery iconGallery;
    private TextView pointCountView;

    private void populateFields(String name, boolean visible, int icon, int pointCount) {
        nameField.setText(name);
        visibleSpinner.setSelection(visible ? 1 : 0);

        // The stored icon code is converted to a gallery position before selecting it; new
        // landmarks pass -1.
        int index = MarkerIcons.toIconIndex(icon, 20);
        iconGallery.setSelection(index);
        pointCountView.setText(String.valueOf(pointCount));
    }

    // 1 = create, 2 = update, -1 = invalid arguments
    private int resolveLaunchMode(Intent intent) {
        // Exactly one of the two extras must be present; both or neither give -1. The update key
        // is also the key under which save returns the id.
        boolean createNote = intent.hasExtra("o982674o h");
        boolean updateNote = intent.hasExtra("98yr3kjbvg");

        int mode;
        if (createNote) {
            if (updateNote) {
                mode = -1;
            } else {
                mode = 1;
            }
        } else {
            if (updateNote) {
                mode = 2;
            } else {
                mode = -1;
            }
        }

        return mode;
    }

    private void save() {
        // The name is trimmed, so a name of only spaces counts as empty and opens the error dialog
        // instead of saving.
        String name = nameField.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showDialog(R.string.landmarkedit_error_nameempty);
            return;
        }

        boolean visible = visibleSpinner.getSelectedItemPosition() == 1;
        // The gallery position itself is stored as the icon.
        int icon = iconGallery.getSelectedItemPosition();

        LandmarkStore store = TalleRoApplication.getSession().landmarkStore;

        FeatureDevice newPoint = null;
        FeatureDevice updateLandmark;

        if (mode == 1) {
            // With a trail the store builds the landmark itself; without one it is built at the
            // map centre. If neither exists nothing is saved and the screen stays open.
            Track trail = store.trail;
            if (trail != null) {
                newPoint = store.addNewLandmark(name, visible, icon);
            } else {
                if (landmark != null) {
                    newPoint = LandmarkStore.createLandmark(name,
                            visible,
                            icon,
                            landmark);
                }
            }

            if (newPoint != null) {
                landmarkId = store.addLandmark(newPoint);
            }
        } else {
            // The landmark is looked up again by id; after changing it the store is marked dirty.
            updateLandmark = store.getLandmark(landmarkId);
            if (updateLandmark != null) {
                updateLandmark.setFeature(name, visible, icon);
                store.markDirty();
                newPoint = updateLandmark;
            }
        }

        // The screen only closes with RESULT_OK once a landmark was created or updated; the result
        // carries its id.
        if (newPoint != null) {
            Intent intent = new Intent();
            intent.putExtra("98yr3kjbvg", landmarkId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.landmarkedit_save) {
            save();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mode = resolveLaunchMode(intent);
        if (mode == -1) {
            Toast.makeText(this, String.format("Invalid launching arguments."), Toast.LENGTH_SHORT).show();
            finish();
        }

        LandmarkStore store = TalleRoApplication.getSession().landmarkStore;
        FeatureDevice updateLandmark = null;
        if (mode == 2) {
            // A missing id becomes -1, whose lookup leads to the invalid-landmark toast when it
            // finds nothing.
            landmarkId = intent.getIntExtra("98yr3kjbvg",
                    -1);
            updateLandmark = store.getLandmark(landmarkId);
            if (updateLandmark == null) {
                Toast.makeText(this, String.format("Invalid landmark, cannot edit!"), Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        setContentView(R.layout.landmarkedit);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            // Title depends on the mode: edit title for update, add title otherwise.
            actionBar.setTitle(
                    (mode == 2) ? R.string.landmarkedit_title
                            : R.string.landmarkedit_title_add);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View v = findViewById(R.id.landmarkedit_save);
        v.setOnClickListener(this);

        nameField = (EditText) findViewById(R.id.landmarkedit_name);
        visibleSpinner = (Spinner) findViewById(R.id.landmarkedit_visible);
        iconGallery = (Gallery) findViewById(R.id.landmarkedit_icon);
        pointCountView = (TextView) findViewById(R.id.landmarkedit_pointcount);

        GalleryImageAdapter galleryAdapter = new GalleryImageAdapter(this, TalleRoApplication.getBitmaps());

        iconGallery.setAdapter(galleryAdapter);
        iconGallery.setOnItemClickListener(this);

        MapSettings ms = TalleRoApplication.getSession().getProfile();
        if (ms != null) {
            // Captured here because save needs it in create mode when the store has no trail.
            landmark = ms.getCenter();
        }

        if (mode == 1) {
            Track trail = store.trail;
            // The point count shows the trail size, or 1 when there is no trail.
            int pointCount = 1;
            if (trail != null) {
                pointCount = trail.size();
            }

            populateFields("", true, -1, pointCount);
        } else {
            if (updateLandmark != null) {
                populateFields(updateLandmark.getFeatureName(),
                        updateLandmark.isVisible(),
                        updateLandmark.code,
                        updateLandmark.size());
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_error_title);
        builder.setMessage(id);
        builder.setPositiveButton(R.string.menu_ok,
                new LandmarkEditNoOpListener(this));

        return builder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.landmarkedit, menu);

        return true;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Toast.makeText(this, R.string.app_iconselected, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.landmarkedit_menu_save:
                save();
                handled = true;
                break;

            case android.R.id.home:
                // Up navigation closes without saving and without setting a result.
                finish();
                handled = true;
                break;

            default:
                handled = false;
        }

        return handled;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AlertDialog errorDialog = (AlertDialog) dialog;
        errorDialog.setMessage(getResources().getString(id));
    }
}
