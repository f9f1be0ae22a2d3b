/*
 * Wraps the two permission queries so that callers need no version check.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime permission checks; before Android 6 every permission in the manifest is granted at
 * install time.
 */
public final class PermissionUtil {

    /**
     * The short-circuit keeps checkSelfPermission, added in Android 6, from being called on older
     * versions.
     */
    static boolean isGranted(Context context, String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        // Below Android 6 there is never a rationale to show.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }
}
