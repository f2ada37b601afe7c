/*
 * Derives package name strings at class load from this class's own package.
 */
package com.talvovex.floatify;

public class AppConstants {
	public static final String packageName = AppConstants.class.getPackage().getName();
	public static final String proPackageName = packageName + ".pro";
}
