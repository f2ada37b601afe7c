/*
 * Returns PackageManager.checkSignatures for the two packages unchanged, so callers compare the
 * result against PackageManager's signature constants.
 */
package packagetools;

import android.content.pm.PackageManager;

/** Signature check, as PackageManager.checkSignatures. */
public class PackageTools {

    public static int checkSignatures(PackageManager pm, String pkg1, String pkg2) {
        return pm.checkSignatures(pkg1, pkg2);
    }
}
