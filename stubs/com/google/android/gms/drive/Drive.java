// Plain stand-in for Google Drive (a sign-in and storage service, not rebuilt). Drive's files live in one
// folder of this device, "drive" under the app's files dir; DriveIds name files and folders by their path.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public class Drive {
    public static final Api API = new Api();
    /**
     * Empty here, where Drive's constant names its per-file access scope.
     */
    public static final Scope SCOPE_FILE = new Scope();
    public static final DriveApi DriveApi = new DriveApi();
}
