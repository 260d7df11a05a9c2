/*
 * Adds no members of its own; it joins Named and Described under the type parameter V.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

public interface TagPropertyEnum<V> extends Named, Described {
}
