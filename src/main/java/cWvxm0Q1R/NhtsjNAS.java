package cWvxm0Q1R;

import android.content.pm.PackageManager;

/** Package lookups used by the pro checks: each does what its callers' twins do with PackageManager. */
public class NhtsjNAS {

    public static int IUQdGpYhW(PackageManager pm, String pkg1, String pkg2) {
        return pm.checkSignatures(pkg1, pkg2);
    }

    public static void kVK4pGO4ZYtilk2(PackageManager pm, String pkg, int flags) throws PackageManager.NameNotFoundException {
        pm.getPackageInfo(pkg, flags);
    }
}
