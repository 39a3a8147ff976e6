// Plain stand-in for Google Drive's DriveContents (storage service, not rebuilt): a file's bytes.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class DriveContents {
    private final InputStream input;
    private final ByteArrayOutputStream output;

    DriveContents(InputStream input, ByteArrayOutputStream output) {
        this.input = input;
        this.output = output;
    }

    public InputStream getInputStream() {
        return input;
    }

    /**
     * Typed as a ByteArrayOutputStream here, while Drive's returns a plain OutputStream.
     */
    public ByteArrayOutputStream getOutputStream() {
        return output;
    }
}
