/*
 * Lets the user copy the app's SQLite database, SecuredNotes.db, to and from a NotesBackup folder
 * on external storage or Google Drive, and replace the live database with a chosen copy. The Drive
 * buttons only record a direction in isBackupToDrive and connect the GoogleApiClient. onConnected
 * then opens a Drive folder picker or file picker, and the picker's answer comes back through
 * onActivityResult. The SD card flows check write permission first; if it is missing, they store
 * the deferred step in pendingAction (and selectedBackupPath) for onRequestPermissionsResult to
 * resume. Every flow shares one progress bar, which the toast helpers or the connection callbacks
 * hide again.
 */
package com.renrerix.notespassowrd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.backup.RestoreObserver;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renrerix.notespassowrd.data.NoteDatabase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as its own GoogleApiClient callback target, so connection outcomes arrive at onConnected
 * and onConnectionFailed on this instance.
 */
public class BackupActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for startResolutionForResult; a RESULT_OK answer under it makes
     * onActivityResult call connect again.
     */
    private static final int REQUEST_CODE_RESOLUTION = 1;
    /**
     * Request code for the Drive folder picker used by backups; its result carries the target
     * folder id.
     */
    private static final int REQUEST_CODE_CREATOR = 2;
    /**
     * Request code for the Drive file picker used by restores.
     */
    private static final int REQUEST_CODE_OPENER = 3;
    /**
     * Request code for the local file chooser used to restore from an arbitrary file.
     */
    private static final int REQUEST_CODE_PICK_FILE = 6;
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult acts only on this
     * value.
     */
    private static final int REQUEST_CODE_BACKUP_PERMISSIONS = 5;

    /**
     * Both permissions are requested together, but only the write permission is checked before
     * asking.
     */
    private static String[] storagePermissions =
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    String logTag = "BACKUP_ACTIVITY ";

    Button backupDriveButton;
    Button backupSdButton;
    Button restoreDriveButton;
    Button restoreSdButton;
    /**
     * Built once in onCreate, connected by the Drive buttons and disconnected in onStop, so each
     * Drive action starts from a fresh connect.
     */
    private GoogleApiClient driveClient;
    /**
     * Set up in onCreate to toggle the progress bar around a restore reported through the platform
     * backup service callbacks.
     */
    RestoreObserver restoreObserver;
    /**
     * Shared busy indicator; most paths that show it depend on showBackupSuccess, showBackupError
     * or a connection callback to hide it again.
     */
    ProgressBar progressBar;

    /**
     * Set by the Drive buttons; onConnected reads it to open the backup folder picker when true or
     * the restore file picker when false.
     */
    boolean isBackupToDrive = true;
    /**
     * Cached folder picker sender; onActivityResult resets it to null when the picker returns, so
     * the next backup builds a new one.
     */
    private IntentSender pendingIntentSender;

    /**
     * Step to resume once storage permission is granted: 0 backs up to the SD folder, 1 restores
     * selectedBackupPath, 2 opens the file chooser.
     */
    int pendingAction = 0;
    /**
     * Absolute path of the backup chosen from the list while permission was still pending; read
     * only when pendingAction is 1.
     */
    String selectedBackupPath;

    //Permissions
    public static void requestStoragePermissions(Activity activity) {
        // Asks only when write access is missing. The answer arrives in that activity's
        // onRequestPermissionsResult under REQUEST_CODE_BACKUP_PERMISSIONS, so callers set
        // pendingAction themselves.
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(activity, storagePermissions, REQUEST_CODE_BACKUP_PERMISSIONS);
    }

    // ////////////////////////////////////////////////////////
    // Backup to SD card
    // //////////////////////////////////////////////////////////
    private void backupDatabaseToSdCard(Context context) {
        // Copies the database file byte for byte into NotesBackup under a timestamped name, so
        // backups made in different seconds each get their own file.
        try {
            progressBar.setVisibility(View.VISIBLE);
            File folder = new File(Environment.getExternalStorageDirectory() + "/NotesBackup/");
            if (!folder.exists()) {
                // The result of mkdirs is left to the canWrite test below, which also fails when
                // the folder could not be created.
                folder.mkdirs();
            }
            if (!folder.canWrite()) {
                showBackupError();
                progressBar.setVisibility(View.GONE);
                return;
            }
            // A backup taken at 14:05:09 gives a name ending in _140509.db, after the eight-digit
            // date and an underscore.
            String currentDateTimeString = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String filename = "notes-" + currentDateTimeString + ".db";
            // The platform resolves this to the app's private database path; every restore below
            // writes back to the same name.
            File currentDB = context.getDatabasePath("SecuredNotes.db");
            File backupDB = new File(folder, filename);
            // Try-with-resources closes both channels; transferFrom copies from position 0 for the
            // source's full size in one call.
            try (FileChannel src = new FileInputStream(currentDB).getChannel();
                 FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                dst.transferFrom(src, 0, src.size());
            }
            // The finally block hides the progress bar on both the success and the failure path.
            showToast("Successful saved in " + folder.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            showBackupError();
        } finally {
            progressBar.setVisibility(View.GONE);
        }

    }

    // ///////////////////////////////////////////////////////////////
    // Backup to Google Drive
    // ///////////////////////////////////////////////////////////////

    /**
     * Create a new file and save it to Drive.
     */
    private void uploadDatabaseToDrive(final DriveId folderId) {
        // A null folder id ends the call without starting any Drive request or showing a toast.
        if (folderId != null) {
            final DriveFolder driveFolder = folderId.asDriveFolder();
            // First asks Drive for empty contents asynchronously; the rest of the upload runs only
            // inside this callback.
            Drive.DriveApi.newDriveContents(driveClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(DriveApi.DriveContentsResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.e(logTag,"Error while trying to create new file contents");
                        showBackupError();
                        return;
                    }
                    // The contents handle is captured for the worker thread, which fills it and
                    // then creates the file from it.
                    final DriveContents driveContents = result.getDriveContents();
                    // Perform I/O off the UI thread
                    new Thread() {
                        @Override
                        public void run() {
                            // write content to DriveContents
                            OutputStream outputStream = driveContents.getOutputStream();
                            FileInputStream inputStream = null;
                            try {
                                inputStream = new FileInputStream(getDatabasePath("SecuredNotes.db"));
                            } catch (FileNotFoundException e) {
                                showBackupError();
                                e.printStackTrace();
                            }

                            // Copies in 1 KB chunks; the loop stops when read returns 0 or -1.
                            byte[] bytes = new byte[1024];
                            int length;

                            if (inputStream != null) {
                                try {
                                    while ((length = inputStream.read(bytes)) > 0) {
                                        outputStream.write(bytes, 0, length);
                                    }
                                } catch (IOException e) {
                                    showBackupError();
                                    e.printStackTrace();
                                }
                            }

                            // create the file in the chosen folder
                            String currentDateTimeString = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            // Uses the same timestamped naming as the SD backup.
                            String fileName = "notes-" + currentDateTimeString + ".db";
                            // The sqlite MIME type is one of the two types the restore picker
                            // filters on, so files uploaded here can be picked when restoring.
                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                    .setTitle(fileName)
                                    .setMimeType("application/x-sqlite3")
                                    .build();

                            // Creating the file commits the filled contents into the folder the
                            // user picked; the outcome is reported only through this callback.
                            driveFolder.createFile(driveClient, changeSet, driveContents)
                                    .setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
                                        @Override
                                        public void onResult(DriveFolder.DriveFileResult result) {
                                            if (!result.getStatus().isSuccess()) {
                                                Log.d(logTag, "Error while trying to create the file");
                                                showBackupError();
                                                return;
                                            }
                                            showBackupSuccess();
                                        }
                                    });
                        }
                    }.start();
                }
            });
        }
    }

    /**
     * Open a file from Drive.
     */
    private void restoreDatabaseFromDrive(DriveFile backupFile) {
        // Opens the chosen file read-only, and the callback overwrites the local database with its
        // bytes.
        backupFile.open(driveClient, DriveFile.MODE_READ_ONLY, null)
                .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {
                        if (!result.getStatus().isSuccess()) {
                            showBackupError();
                            return;
                        }

                        InputStream inputStream = result.getDriveContents().getInputStream();

                        try {
                            // Opening a FileOutputStream truncates the existing database file
                            // before any Drive bytes are read, so the live database is replaced in
                            // place.
                            FileOutputStream out = new FileOutputStream(getDatabasePath("SecuredNotes.db"));
                            try {
                                try {
                                    // Copies in 4 KB chunks until read returns -1, then flushes
                                    // before the inner finally closes the file.
                                    byte[] buffer = new byte[4096];
                                    int bytesRead;
                                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                                        out.write(buffer, 0, bytesRead);
                                    }
                                    out.flush();
                                } finally {
                                    out.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showBackupError();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            showBackupError();
                        } finally {
                            // Runs on every path: it closes the Drive input stream, then shows the
                            // success toast unless the close itself throws.
                            try {
                                inputStream.close();
                                showBackupSuccess();
                            } catch (IOException e) {
                                e.printStackTrace();
                                showBackupError();
                            }
                        }
                    }
                });
    }

    /**
     * Overwrites the local database with the file at path using a channel copy. The copy runs only
     * when the external storage root reports itself writable; otherwise the error toast is shown.
     */
    private void restoreDatabaseFromFile(String path) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            if (sd.canWrite()) {
                File currentDB = getDatabasePath("SecuredNotes.db");
                File backupDB = new File(path);
                try (FileChannel src = new FileInputStream(backupDB).getChannel();
                     FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                showBackupSuccess();
            } else {
                showBackupError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showBackupError();
        }
    }

    /**
     * Compares the first 16 characters with the SQLite header text, including its trailing NUL. A
     * missing or unreadable file, or any read exception, gives false.
     */
    private boolean isSqliteFile(String path) {
        File file = new File(path);
        if (file.exists() && file.canRead()) {
            try {
                FileReader fr = new FileReader(file);
                char[] head = new char[16];
                // A read shorter than 16 leaves the remaining slots at the char default, NUL.
                fr.read(head, 0, 16);
                String header = String.valueOf(head);
                fr.close();
                return header.equals("SQLite format 3\0");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Starts a file picker for the user to choose a folder in Drive.
     */
    private void startDriveFolderCreation() {
        // Does nothing unless the client is connected, and reuses the cached sender when one is
        // already built.
        try {
            if (driveClient != null && driveClient.isConnected()) {
                if (pendingIntentSender == null) {
                    pendingIntentSender = buildFolderCreationIntent();
                }
                // The picker's answer comes back in onActivityResult under REQUEST_CODE_CREATOR.
                startIntentSenderForResult(pendingIntentSender, REQUEST_CODE_CREATOR, null, 0, 0, 0);
            }
        } catch (IntentSender.SendIntentException e) {
            Log.e(logTag, "Unable to send intent", e);
        }
    }

    /**
     * Starts a file picker for the user to choose a file database in Drive.
     */
    private void startDriveFilePicker() {
        // The filter admits folders and SQLite files, so the user can browse into folders to reach
        // backups created by uploadDatabaseToDrive.
        IntentSender intentSender = Drive.DriveApi
                .newOpenFileActivityBuilder()
                .setMimeType(new String[]{"application/vnd.google-apps.folder", "application/x-sqlite3"})
                .build(driveClient);
        try {
            // The picked id returns through onActivityResult under REQUEST_CODE_OPENER.
            startIntentSenderForResult(intentSender, REQUEST_CODE_OPENER, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            showBackupError();
        }

    }

    /**
     * Builds an intent sender that lets the user pick a folder in Drive.
     */
    private IntentSender buildFolderCreationIntent() {
        // Only the folder MIME type is offered, so only folders can be picked as upload targets.
        return Drive.DriveApi.newOpenFileActivityBuilder()
                .setMimeType(new String[]{"application/vnd.google-apps.folder"})
                .build(driveClient);
    }


    /**
     * Ends a flow with a short success toast on the application context and hides the shared
     * progress bar.
     */
    private void showBackupSuccess() {
        Toast.makeText(getApplicationContext(), R.string.success, Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Ends a flow with the generic backup error toast and hides the shared progress bar.
     */
    private void showBackupError() {
        Toast.makeText(getApplicationContext(), R.string.error_backup, Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(logTag, "GoogleApiClient connection suspended");
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Connecting is what actually starts a Drive action: the flag set by the button click
        // picks the folder picker for backup or the file picker for restore.
        progressBar.setVisibility(View.VISIBLE);
        if (isBackupToDrive) {
            startDriveFolderCreation();
        } else
            startDriveFilePicker();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The bar is hidden first because either branch below hands control to a dialog or to a
        // resolution screen.
        Log.i(logTag, "GoogleApiClient connection failed: " + result.toString() + " has resolution: "+result.hasResolution());
        progressBar.setVisibility(View.GONE);
        // Without a resolution, only an error dialog is shown. With one, the resolution screen
        // runs, and a RESULT_OK under REQUEST_CODE_RESOLUTION reconnects.
        if (!result.hasResolution()) {
            // Show a localized error dialog.
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            return;
        }
        try {
            result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
        } catch (IntentSender.SendIntentException e) {
        }
    }

    void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }


    public void openFileChooser() {
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.setType("file/*");
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);

        Intent myFilesIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        myFilesIntent.putExtra("CONTENT_TYPE", "file/*");
        myFilesIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent intent;
        // A null from resolveActivity means no app handles the second action, so only the generic
        // chooser is built.
        if (getPackageManager().resolveActivity(myFilesIntent, 0) != null) {
            intent = Intent.createChooser(myFilesIntent, "Open file");
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ chooseFile });
        }
        else {
            intent = Intent.createChooser(chooseFile, "Open file");
        }
        try {
            // The chosen file returns through onActivityResult under REQUEST_CODE_PICK_FILE.
            startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is tested in its own if, and a resolution that succeeded retries
        // connect, which leads back to onConnected.
        if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == RESULT_OK) {
            driveClient.connect();
        }

        if (requestCode == REQUEST_CODE_CREATOR) {
            // Cleared on any result, so a later backup builds a new folder picker sender.
            pendingIntentSender = null;
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen id under this extra key, and it is used as the
                // upload folder.
                DriveId folderId = data.getParcelableExtra(
                        "response_drive_id");
                uploadDatabaseToDrive(folderId);
            }
        }

        if (requestCode == REQUEST_CODE_OPENER) {
            // Cancelling the Drive file picker shows the error toast, which also hides the
            // progress bar.
            if (resultCode == RESULT_OK) {
                DriveId driveId = data.getParcelableExtra("response_drive_id");
                restoreDatabaseFromDrive(driveId.asDriveFile());
            } else {
                showBackupError();
            }
        }

        if (requestCode == REQUEST_CODE_PICK_FILE) {
            if (resultCode == RESULT_OK) {
                // The URI's path component is used directly as a filesystem path for both the
                // header check and the copy.
                Uri fileUri = data.getData();
                String path = fileUri.getPath();
                // A file without the SQLite header is refused with a toast, and the database is
                // left untouched.
                if (isSqliteFile(path)) {
                    restoreDatabaseFromFile(path);
                } else {
                    showToast(getString(R.string.not_db));
                }
            }
        }
    }



    @Override
    public void onBackPressed() {
        // Clears the lock flag on NoteDatabase before returning to MainActivity, then finishes so
        // this screen leaves the back stack.
        Intent i = new Intent(this, MainActivity.class);
        NoteDatabase.locked = false;
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        // The observer callbacks only toggle the progress bar and report any non-zero error code
        // as no backups available.
        restoreObserver = new RestoreObserver() {
            @Override
            public void onUpdate(int nowBeingRestored, String currentPackage) {
                super.onUpdate(nowBeingRestored, currentPackage);
            }

            @Override
            public void restoreFinished(int error) {
                progressBar.setVisibility(View.GONE);
                if (error != 0){
                    Toast.makeText(BackupActivity.this, "No backups available", Toast.LENGTH_LONG).show();
                }
                super.restoreFinished(error);
            }

            @Override
            public void restoreStarting(int numPackages) {
                progressBar.setVisibility(View.VISIBLE);
                super.restoreStarting(numPackages);
            }
        };

        // Limited to Drive.SCOPE_FILE; the client is only built here, and connecting waits for a
        // Drive button press.
        driveClient = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        backupDriveButton = (Button) findViewById(R.id.gd_backup);
        backupDriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                driveClient.connect();
                progressBar.setVisibility(View.VISIBLE);
                // onConnected reads this flag to start the folder picker for an upload.
                isBackupToDrive = true;
            }
        });
        restoreDriveButton = (Button) findViewById(R.id.gd_restore);
        restoreDriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                driveClient.connect();
                progressBar.setVisibility(View.VISIBLE);
                // False makes onConnected open the file picker for a restore.
                isBackupToDrive = false;
            }
        });

        backupSdButton = (Button) findViewById(R.id.sd_backup);
        backupSdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The bar is shown before the check; if permission must be requested, the backup
                // waits for onRequestPermissionsResult with pendingAction 0.
                int permission = ActivityCompat.checkSelfPermission(BackupActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                progressBar.setVisibility(View.VISIBLE);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    // We do not have permission to write something to sdcard
                    // Ask for permissions
                    requestStoragePermissions(BackupActivity.this);
                    pendingAction = 0;
                } else
                    backupDatabaseToSdCard(BackupActivity.this);
            }
        });

        restoreSdButton = (Button) findViewById(R.id.sd_restore);
        restoreSdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // Lists the same NotesBackup folder the SD backup writes to. listFiles returns
                // null when the folder is missing or cannot be listed, which skips straight to the
                // file chooser.
                String path = Environment.getExternalStorageDirectory().toString()+"/NotesBackup";
                final File[] backupFiles = new File(path).listFiles();
                if (backupFiles != null) {
                    // Labels are plain file names in listFiles order, so a clicked position
                    // indexes straight back into backupFiles.
                    String[] fileLabels = new String[backupFiles.length];
                    for (int i = 0; i < backupFiles.length; i++){
                        fileLabels[i] = backupFiles[i].getName();
                    }

                    final AlertDialog.Builder dialog = new AlertDialog.Builder(BackupActivity.this);
                    dialog.setTitle(R.string.choose_backup);
                    ListView backupsList = new ListView(BackupActivity.this);
                    backupsList.setAdapter(new ArrayAdapter<>(BackupActivity.this, android.R.layout.simple_list_item_1, fileLabels));
                    dialog.setView(backupsList);
                    dialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // Browse opens the local file chooser, or defers it as pendingAction 2 behind
                    // a permission prompt.
                    dialog.setNeutralButton(R.string.browse, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int permission = ActivityCompat.checkSelfPermission(BackupActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (permission != PackageManager.PERMISSION_GRANTED) {
                                // We do not have permission to write something to sdcard
                                // Ask for permissions
                                requestStoragePermissions(BackupActivity.this);
                                pendingAction = 2;
                            } else
                                openFileChooser();
                        }
                    });
                    final Dialog fileDialog = dialog.create();
                    fileDialog.show();

                    // Set after the dialog is created so the handler can dismiss fileDialog once
                    // the restore is started or deferred.
                    backupsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            int permission = ActivityCompat.checkSelfPermission(BackupActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (permission != PackageManager.PERMISSION_GRANTED) {
                                // We do not have permission to write something to sdcard
                                // Ask for permissions
                                requestStoragePermissions(BackupActivity.this);
                                pendingAction = 1;
                                // The path is kept because the dialog is dismissed before the
                                // permission answer arrives.
                                selectedBackupPath = backupFiles[position].getAbsolutePath();
                            } else
                                restoreDatabaseFromFile(backupFiles[position].getAbsolutePath());

                            fileDialog.dismiss();
                        }
                    });
                } else {
                    // With no listable backup folder, the flow goes straight to the file chooser,
                    // deferring it as pendingAction 2 if permission is missing.
                    int permission = ActivityCompat.checkSelfPermission(BackupActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        // We do not have permission to write something to sdcard
                        // Ask for permissions
                        requestStoragePermissions(BackupActivity.this);
                        pendingAction = 2;
                    } else
                        openFileChooser();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled, using the same return to MainActivity as the back key;
        // every item is reported as consumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent i = new Intent(this, MainActivity.class);
                NoteDatabase.locked = false;
                startActivity(i);
                finish();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_CODE_BACKUP_PERMISSIONS:
                // Only the first grant result is examined, which matches the first entry in
                // storagePermissions, the read permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Resumes whichever SD step was deferred; pendingAction keeps its last value
                    // afterwards.
                    if (pendingAction == 0)
                        backupDatabaseToSdCard(this);
                    else if (pendingAction == 1)
                        restoreDatabaseFromFile(selectedBackupPath);
                    else if (pendingAction == 2)
                        openFileChooser();
                } else{
                    showBackupError();
                }

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Disconnecting on stop means each later Drive button press reconnects, and onConnected
        // runs again for the next action.
        super.onStop();
        if (driveClient != null) {
            driveClient.disconnect();
        }
    }


}
