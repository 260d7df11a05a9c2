/*
 * Exposes a widget's range as a property holding a DoubleDouble pair.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.math.misc.DoubleDouble;

public interface RangeWidget extends Widget {

    Property<DoubleDouble> getRangeProperty();
}
