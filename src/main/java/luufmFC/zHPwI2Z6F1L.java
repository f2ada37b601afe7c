/*
 * Calls PackageManager.getPackageInfo and discards the result, so the only outcome is
 * NameNotFoundException when the package is not installed.
 */
package luufmFC;

import android.content.pm.PackageManager;

/** Installed-package check, as PackageManager.getPackageInfo. */
public class zHPwI2Z6F1L {

    public static void okmL8oz48k(PackageManager pm, String pkg, int flags) throws PackageManager.NameNotFoundException {
        pm.getPackageInfo(pkg, flags);
    }
}
