// Plain stand-in for Google Drive's DriveFile (storage service, not rebuilt): a file of this device.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DriveFile {
    public static final int MODE_READ_ONLY = 1;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    /**
     * Reads the whole file at once and ignores client, mode and listener, so no progress is ever
     * reported, unlike Drive's download.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(true),
                    new DriveContents(new ByteArrayInputStream(bytes), new ByteArrayOutputStream())));
        } catch (IOException e) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(false), null));
        }
    }
}
