/*
 * Page transformer for a ViewPager that shrinks and slightly fades pages as they slide away from
 * the centre, plus a static check on package state. Pages past ±1 are hidden. Pages in between are
 * scaled to no less than 95% and faded to no less than 92% opacity.
 */
package com.talvovex.floatify;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import cWvxm0Q1R.NhtsjNAS;

public class MainAnim implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.95f;
    private static final float MIN_ALPHA = 0.92f;

    public static final String PACKAGE_NAME = MainAnim.class.getPackage().getName();
    public static final String PACKAGE_NAME_PRO = PACKAGE_NAME + ".pro";

    /**
     * Returns true only when NhtsjNAS.IUQdGpYhW yields 0 for the base and .pro package names.
     */
    public static Boolean isAnim(Context context) {

        final PackageManager pm = context.getPackageManager();
        return NhtsjNAS.IUQdGpYhW(pm, PACKAGE_NAME, PACKAGE_NAME_PRO) == 0;
    }

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1) {
            view.setAlpha(0);
        } else if (position <= 1) {
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            // The page is shifted toward the centre to make up for the shrink. For example,
            // position 0.02 gives scale 0.98 and alpha 0.92 + 0.6 × 0.08 = 0.968.
            if (position < 0) {
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }

            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            view.setAlpha(MIN_ALPHA +
                    (scaleFactor - MIN_SCALE) /
                            (1 - MIN_SCALE) * (1 - MIN_ALPHA));

        } else {
            view.setAlpha(0);
        }
    }
}
