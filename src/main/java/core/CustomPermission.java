/*
 * Checks whether the current process holds a permission. It passes this process's pid and uid to
 * the context and returns true only for PERMISSION_GRANTED.
 */
package core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * A permission the app asks for.
 */
public class CustomPermission {

    public static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
