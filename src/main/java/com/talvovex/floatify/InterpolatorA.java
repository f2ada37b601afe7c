/*
 * Turns animation progress t into an exponentially decaying sine wave that starts at 0 and settles
 * on 1.
 */
package com.talvovex.floatify;

import android.view.animation.Interpolator;

// elastic interpolator with mAmplitude as an option
class InterpolatorA implements Interpolator {
    double mAmplitude = 0.9;

    InterpolatorA() {
    }

    InterpolatorA(double amp) {
        mAmplitude = amp;
    }

    @Override
    public float getInterpolation(float t) {
        // At t=0 the sine argument is -π/2, so the result is exactly 0.
        return (float) (Math.pow(2, -10 * t) * Math.sin((t - mAmplitude / 4) * (2 * Math.PI) / (mAmplitude)) + 1);
    }
}
