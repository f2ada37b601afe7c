package cWvxm0Q1R;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Package info lookup, as PackageManager.getPackageInfo. */
public class PackageUtils {

    public static PackageInfo getPackageInfo(PackageManager pm, String pkg, int flags) throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(pkg, flags);
    }
}
