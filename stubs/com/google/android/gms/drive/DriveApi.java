// Plain stand-in for Google Drive's DriveApi (storage service, not rebuilt): new contents are held in memory
// until DriveFolder.createFile writes them; the open-file builder makes the IntentSender of Drive's picker.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class DriveApi {
    public static final String ACTION_PICK = "com.google.android.gms.drive.PICK";

    /**
     * Ignores the client and always succeeds with empty in-memory contents, while Drive creates
     * the contents through the connected service.
     */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(new DriveContentsResult(new Status(true),
                new DriveContents(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream())));
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    public static class DriveContentsResult {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public static class OpenFileActivityBuilder {
        private String[] mimeTypes;

        public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
            this.mimeTypes = mimeTypes;
            return this;
        }

        public IntentSender build(GoogleApiClient client) {
            // The client only lends its context, and the mime types go in a plain extra.
            Intent picker = new Intent(ACTION_PICK).putExtra("mime_types", mimeTypes);
            return PendingIntent.getActivity(client.getContext(), 0, picker, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
        }
    }
}
