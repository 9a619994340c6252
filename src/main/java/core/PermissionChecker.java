package core;

import android.app.Activity;

/**
 * Whether the app holds a permission.
 */
public class PermissionChecker {

    public static boolean hasPermission(Activity activity, String permission) {
        return CustomPermission.isGranted(activity, permission);
    }
}
