// Plain stand-in for Google Drive's DriveFolder (storage service, not rebuilt): a folder of this device.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DriveFolder {
    private final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        // The title is the file name, so a repeated title overwrites the file, while Drive keeps
        // same-titled files apart; the client is ignored.
        File file = new File(folder, changeSet.getTitle());
        try (FileOutputStream out = new FileOutputStream(file)) {
            contents.getOutputStream().writeTo(out);
            return new PendingResult<>(new DriveFileResult(new Status(true)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(new Status(false)));
        }
    }

    public static class DriveFileResult {
        private final Status status;

        DriveFileResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }
}
