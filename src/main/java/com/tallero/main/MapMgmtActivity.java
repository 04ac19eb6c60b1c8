/*
 * Screen for deleting cached map files. It shows the map database id (from the "mapdbid" extra or
 * the session profile), free storage space, and a delete button that a confirmation checkbox
 * enables. Dialog 11111 picks a map id, 22222 confirms the delete, and any other id is an error
 * dialog with that string as message. startDelete runs a MapDeleteTask through a
 * ProgressTaskDialog, which is detached when the activity is recreated and restored in onCreate.
 * onFinished then reports the outcome and refreshes space and button state.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.billing.FileCacheStore;
import app.gps.StorageBackend;
import app.progress.ProgressTask;
import app.progress.ProgressTaskDialog;
import app.progress.ProgressTaskListener;
import app.util.DataUtils;

import java.io.File;

public class MapMgmtActivity extends android.support.v7.app.AppCompatActivity
        implements
        View.OnClickListener, ProgressTaskListener {
    /**
     * Together with taskRunner this decides whether deleting is allowed.
     */
    private CheckBox confirmCheckBox;
    private Button deleteButton;
    /**
     * Runs the delete task and outlives recreation through detach and restore.
     */
    private ProgressTaskDialog taskRunner;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        int dialogId;

        // The map-id button opens the chooser, the checkbox only re-evaluates the button, the
        // delete button asks for confirmation, and other views are ignored.
        if (id == R.id.mapmgmt_changemapdbid) {
            dialogId = 11111;
        } else if (id == R.id.mapmgmt_confirmdelete) {
            updateDeleteButton();
            return;
        } else if (id == R.id.mapmgmt_delete) {
            dialogId = 22222;
        } else {
            return;
        }

        this.showDialog(dialogId);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        this.setContentView(R.layout.mapmgmt);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.mapmgmt_menutitle);
        actionBar.setDisplayHomeAsUpEnabled(true);

        String selectedIdString = getIntent().getStringExtra("mapdbid");
        if (selectedIdString == null) {
            // With no extra the profile's current map database id is shown.
            selectedIdString = String.valueOf(TalleRoApplication.getSession().profile.mapDbId);
        }

        EditText et = (EditText) findViewById(R.id.mapmgmt_mapdbid);
        et.setText(selectedIdString);

        ImageButton btn = (ImageButton) findViewById(R.id.mapmgmt_changemapdbid);
        btn.setOnClickListener(this);

        taskRunner = new ProgressTaskDialog(this, this);
        // Restores a task still running from the previous instance; this must happen before
        // updateDeleteButton, which reads isRunning.
        taskRunner.restore(getLastCustomNonConfigurationInstance());

        confirmCheckBox = (CheckBox) findViewById(R.id.mapmgmt_confirmdelete);
        confirmCheckBox.setOnClickListener(this);

        deleteButton = (Button) findViewById(R.id.mapmgmt_delete);
        deleteButton.setOnClickListener(this);

        // Starts disabled unless the checkbox is already checked and no task runs.
        updateDeleteButton();

        updateAvailableSpace();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;

        if (id == 11111) {
            EditText et = (EditText) findViewById(R.id.mapmgmt_mapdbid);
            String selectedValue = et.getText().toString();

            // Account mode picks between the sp and up arrays of ids and labels; each label array
            // must be in the same order as its value array.
            boolean proMode = TalleRoApplication.getAccountStore().spService;

            Resources res = getResources();
            String[] dialogValues = res
                    .getStringArray(proMode ? R.array.settingsmap_sp_mapdbid_values
                            : R.array.settingsmap_up_mapdbid_values);
            // Preselects the row whose value equals the text in the field; a negative index (no
            // match) becomes 0.
            int selectIdx = Math.max(0, DataUtils.indexOfString(selectedValue, dialogValues));


            d = new AlertDialog.Builder(this)
                    .setTitle("")
                    .setSingleChoiceItems(proMode ? R.array.settingsmap_sp_mapdbid_items
                            : R.array.settingsmap_up_mapdbid_items,
                            selectIdx,
                            new MapMgmtMapIdListener(this))
                    .setNegativeButton(R.string.menu_cancel,
                            new MapMgmtNoopListener(this))
                    .create();
        } else if (id == 22222) {
            // OK continues in MapMgmtDialogListener; Cancel goes to MapMgmtDeleteCancelListener.
            d = new AlertDialog.Builder(this).setTitle(R.string.dialog_info_title)
                    .setMessage(R.string.mapmgmt_dialog_confirmdelete)
                    .setPositiveButton(R.string.menu_ok,
                            new MapMgmtDialogListener(this))
                    .setNegativeButton(R.string.menu_cancel,
                            new MapMgmtDeleteCancelListener(this))
                    .create();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_error_title);
            builder.setMessage(id);
            builder.setPositiveButton(R.string.menu_ok, new MapMgmtNoopListener(this));

            d = builder.create();
        }

        return d;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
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
        // The chooser and the confirm dialog keep their content; error dialogs get their message
        // set again, as they are cached after first creation.
        if ((id != 11111)
                && (id != 22222)) {
            AlertDialog ad = (AlertDialog) dialog;
            ad.setMessage(getResources().getString(id));
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The detached state is handed to the new instance and passed to restore.
        return taskRunner.detach();
    }

    private void updateDeleteButton() {
        // Deleting is allowed only while the box is checked and no task is running.
        boolean enabled = confirmCheckBox.isChecked() && !taskRunner.isRunning();
        deleteButton.setEnabled(enabled);
    }

    private int getTimeFilterValue(int[] filterValues, int position) {
        // position must be a valid index, so the spinner's entries must line up with
        // mapmgmt_timefilter_values.
        return filterValues[position];
    }

    final void startDelete() {
        EditText et = (EditText) findViewById(R.id.mapmgmt_mapdbid);
        String mapdbId = et.getText().toString().trim();

        Resources res = getResources();

        int[] timeFilterValues = res
                .getIntArray(R.array.mapmgmt_timefilter_values);
        Spinner timeSpinner = (Spinner) findViewById(R.id.mapmgmt_timefilter);
        int timeFilter = getTimeFilterValue(timeFilterValues,
                timeSpinner.getSelectedItemPosition());

        // Values of 0 or below are used as the time as they are; any positive value becomes a
        // cutoff of exactly 24 hours ago, e.g. 7 gives now minus 86,400,000 ms.
        long time0 = timeFilter;
        if (timeFilter > 0L) {
            time0 = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        }

        EditText fnt = (EditText) findViewById(R.id.mapmgmt_filenamefilter);
        String nameFilter = fnt.getText().toString().trim();
        // An empty name filter is passed as null.
        if (nameFilter.length() == 0) {
            nameFilter = null;
        }

        // Progress strings are read here on the UI thread and handed to the task.
        MapDeleteTask task = new MapDeleteTask(mapdbId,
                time0,
                nameFilter,
                res.getString(R.string.mapmgmt_delete_searching),
                res.getString(R.string.mapmgmt_delete_deleting));
        taskRunner.start(task);

        // Called after start so the button turns off while the task runs.
        updateDeleteButton();
    }

    private void updateAvailableSpace() {
        String dir = TalleRoApplication.getSession().getStorageDir(true);

        // Above 1 MiB whole megabytes are shown, above 1 KiB whole kilobytes, else the "not known"
        // text; 5,000,000 bytes gives 4 MB by integer division.
        long freeSpace = StorageBackend.create(dir).getFreeSpace();

        String spaceString = getResources().getString(R.string.mapmgmt_availspace_notknown);
        if (freeSpace > 1024 * 1024) {
            spaceString = String.valueOf(freeSpace / (1024 * 1024)) + " MB";
        } else if (freeSpace > 1024) {
            spaceString = String.valueOf(freeSpace / 1024) + " KB";
        }

        TextView tv = (TextView) findViewById(R.id.mapmgmt_availspace);
        tv.setText(spaceString);
    }

    /**
     * Background delete with its inputs fixed at construction; progress text is "label
     * done/total".
     */
    final class MapDeleteTask extends ProgressTask {
        private final String mapDbId;
        private final long startTime;
        private final String filenameFilter;

        private final String searchingText;
        private final String progressLabel;

        public MapDeleteTask(String mapDbId,
                             long startTime,
                             String filenameFilter,
                             String searchingText,
                             String progressLabel) {
            this.mapDbId = mapDbId;
            this.startTime = startTime;
            this.filenameFilter = filenameFilter;
            this.searchingText = searchingText;
            this.progressLabel = progressLabel;
        }

        /**
         * Deletes every tier-0 file of the cache store one by one, stopping with false at
         * cancellation or the first failed delete. An empty or null list returns true, and any
         * exception returns false.
         */
        private boolean deleteAllMaps() {
            int r = 0;
            int done = 0;
            int total = 0;
            File[] files = null;

            try {
                String storageDir = TalleRoApplication.getSession().getStorageDir(true);
                FileCacheStore store = new FileCacheStore(storageDir,
                        "xxxxx",
                        0,
                        false);
                files = store.listTier0Files();

                if (files != null && files.length > 0) {
                    total = files.length;
                    for (File f : files) {
                        if (isCancelled()) {
                            r = -1;
                            break;
                        }

                        done++;
                        boolean isok = store.deleteFile(f);
                        if (isok) {
                            r = 0;
                        } else {
                            r = -1;
                            break;
                        }

                        String progressMessage = progressLabel + " "
                                + String.valueOf(done) + "/"
                                + String.valueOf(total);
                        publishProgress(progressMessage);
                    }
                }
            } catch (Exception e) {
                r = -1;
            }

            return r == 0;
        }

        /**
         * For each tier-1 entry of the given map id, deleteFiles removes what matches the time and
         * name filters. A negative count, cancellation or an exception gives false.
         */
        private boolean deleteMatching(String mapDbId, long startTime, String filenameFilter) {
            int r = 0;
            int done = 0;
            int total = 0;
            File[] files = null;

            try {
                String storageDir = TalleRoApplication.getSession().getStorageDir(true);
                FileCacheStore store = new FileCacheStore(storageDir,
                        "xxxxx",
                        0,
                        false);
                files = store.listTier1Files(mapDbId);

                if (files != null && files.length > 0) {
                    total = files.length;
                    for (File f : files) {
                        long fileLastModifiedMs = System.currentTimeMillis() - f.lastModified();
                        long fileLastModifiedSec = fileLastModifiedMs / 1000L;

                        if (isCancelled()) {
                            r = -1;
                            break;
                        }

                        done++;
                        int dr = store.deleteFiles(f, startTime, filenameFilter);
                        if (dr < 0) {
                            r = -1;
                            break;
                        }

                        String progressMessage = progressLabel + " "
                                + String.valueOf(done) + "/"
                                + String.valueOf(total);
                        publishProgress(progressMessage);
                    }
                }
            } catch (Exception e) {
                r = -1;
            }

            return r == 0;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Publishes the searching text first. Matching files are deleted only if the tier-0
            // pass succeeded, and the result is Integer 0 on success, -1 otherwise.
            boolean isok = false;

            publishProgress(searchingText);

            if (deleteAllMaps()) {
                boolean filesDeleted = deleteMatching(mapDbId,
                        startTime,
                        filenameFilter);
                if (filesDeleted) {
                    isok = true;
                }
            }

            return isok ? Integer.valueOf(0) : Integer.valueOf(-1);
        }
    }

    @Override
    public void onFinished(ProgressTask result) {
        int messageId = R.string.mapmgmt_delete_failed;

        if (result.isCancelled()) {
            messageId = R.string.mapmgmt_delete_cancelled;
        } else {
            Integer resultCode = Integer.valueOf(0);
            try {
                resultCode = (Integer) result.get();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (resultCode.intValue() >= 0) {
                messageId = R.string.mapmgmt_delete_complete;
            }
        }

        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();

        // Space and button are refreshed after the task ends so the button can be enabled again.
        updateAvailableSpace();
        updateDeleteButton();
    }
}
