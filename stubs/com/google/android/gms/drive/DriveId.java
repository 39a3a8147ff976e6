// Plain stand-in for Google Drive's DriveId (storage service, not rebuilt): the path of a file or folder
// in the device folder that stands for Drive (see Drive). Drive's pickers answer with one.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class DriveId implements Parcelable {
    private final String path;

    /**
     * Built here from any local File, while Drive's ids come from the Drive service.
     */
    public DriveId(File file) {
        this.path = file.getPath();
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(new File(path));
    }

    public DriveFile asDriveFile() {
        return new DriveFile(new File(path));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(new File(source.readString()));
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
