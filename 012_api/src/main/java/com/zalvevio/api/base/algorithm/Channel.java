/*
 * A typed, identifiable, named and described channel that reports its multiplicity and value
 * class.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.framework.Identifiable;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

public interface Channel<T> extends Identifiable, Named, Described {
    Multiplicity getMultiplicity();

    Class<T> getType();
}
