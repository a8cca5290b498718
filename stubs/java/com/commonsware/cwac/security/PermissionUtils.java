// Stand-in for CWAC-Security (PermissionUtils): the custom-permission audit; here it finds no package, so the map is empty.
package com.commonsware.cwac.security;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtils {

    private PermissionUtils() {
    }

    /** Packages that define a custom permission this app also defines, with those permissions' names. */
    public static Map<PackageInfo, List<String>> checkCustomPermissions(Context context) {
        // Always empty; CWAC-Security's version scans installed packages for such permissions.
        return new HashMap<>();
    }
}
