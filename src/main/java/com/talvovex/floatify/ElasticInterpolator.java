package com.talvovex.floatify;

import android.view.animation.Interpolator;

class ElasticInterpolator implements Interpolator {
    double period = 0.9d;

    // Damped sine wave that overshoots and settles at 1
    public float getInterpolation(float input) {
        // 6.28… is 2π. At input 0 the result is 0, since sin(-π/2) = -1, and the value tends to 1
        // as input grows.
        return (float) (Math.pow(2.0d, (double) (-10.0f * input)) * Math.sin((((double) input) - (this.period / 4.0d)) * 6.283185307179586d / this.period) + 1.0d);
    }
}
