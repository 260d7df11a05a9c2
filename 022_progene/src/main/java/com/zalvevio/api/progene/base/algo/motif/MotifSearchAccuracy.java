/*
 * Six fixed accuracy thresholds, each holding a whole percentage that doubles as its display name
 * and can also be read as a 0 to 1 fraction.
 */
package com.zalvevio.api.progene.base.algo.motif;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

public enum MotifSearchAccuracy implements Named, Described {

    FIFTY(50), SIXTY(60), SEVENTY(70), EIGHTY(80), NINETY(90), HUNDRED(100);

    int value;


    private MotifSearchAccuracy(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public double getNormalizedValue() {
        // The cast makes this a floating-point division, so EIGHTY gives 0.8 rather than an
        // integer result of 0.
        return ((double) value) / 100;
    }


    public String getDescription() {
        return "Require an accuracy of at least " + getName();
    }


    public String getName() {
        return "" + value;
    }
}
