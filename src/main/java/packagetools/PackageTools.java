package packagetools;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Package lookups, as PackageManager.getPackageInfo and checkSignatures. */
public class PackageTools {

    public static PackageInfo getPackageInfo(PackageManager pm, String pkg, int flags) throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(pkg, flags);
    }

    public static int checkSignatures(PackageManager pm, String pkg1, String pkg2) {
        return pm.checkSignatures(pkg1, pkg2);
    }
}
