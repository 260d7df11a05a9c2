package com.zalvevio.rna.editors.rnasecondary.layout;

import static java.lang.Math.PI;

/**
 * Used for bounding <i>relative</i> angles.
 */
public class AngleBounds {

    private static final double TWO_PI = 2 * PI;
    /**
     * Every angle maps to 0. BoundedRotation recognises this instance by identity and skips
     * rotation altogether.
     */
    public static final AngleBounds SINGLETON = new AngleBounds(0, 0) {
        @Override
        public double limitAngle(double theta) {
            return 0;
        }
    };
    /**
     * Returns theta unchanged. Its constructor arguments both reduce to zero, so only this
     * override makes it unbounded.
     */
    public static final AngleBounds UNBOUNDED = new AngleBounds(-TWO_PI, TWO_PI) {
        @Override
        public double limitAngle(double theta) {
            return theta;
        }
    };
    private final double min, max;

    AngleBounds(double min, double max) {
        // After normalising, min lies in (-2PI, 0] and max in [0, 2PI), so zero rotation is always
        // allowed. For example, min = PI/2 becomes -3PI/2.
        min = min % TWO_PI;
        max = max % TWO_PI;

        if (0 < min) {
            min -= TWO_PI;
        }
        if (max < 0) {
            max += TWO_PI;
        }

        this.min = min;
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    /**
     * @param baseAngle        the actual (unbounded) angle of the rotation.
     * @param limitBeforeAngle the lower limit angle for this base angle.
     * @param limitAfterAngle  the upper limit angle for this base angle.
     */
    public static AngleBounds createFromBaseAndLimitAngles(double baseAngle, double limitBeforeAngle, double limitAfterAngle) {
        double min = limitBeforeAngle - baseAngle;
        double max = limitAfterAngle - baseAngle;

        // If the base already sits at or past both limits, both offsets have the wrong sign and no
        // rotation is allowed.
        return 0 <= min && max <= 0 ? SINGLETON : new AngleBounds(min, max);
    }

    /**
     * Make minimum difference to give bounded angle.
     */
    public double limitAngle(double theta) {
        // Brings theta to within one turn of [min, max].
        for (theta = theta; theta < min - TWO_PI; theta += TWO_PI) {
        }
        for (theta = theta; theta > max + TWO_PI; theta -= TWO_PI) {
        }

        if (min <= theta && theta <= max) {
            return theta;
        }
        else if (theta < min) {
            theta += TWO_PI;
            return theta <= max ? theta : theta - max > min - theta + TWO_PI ? min : max;
        }
        else {
            theta -= TWO_PI;
            return theta >= min ? theta : min - theta < theta - max + TWO_PI ? min : max;
        }
    }
}
