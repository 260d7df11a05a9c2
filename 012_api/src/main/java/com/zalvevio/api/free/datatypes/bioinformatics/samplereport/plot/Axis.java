/*
 * Base type for plot axes: adds nothing to the identity, name and description it inherits.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot;

import com.zalvevio.api.base.persistence.model.Identified;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

public interface Axis extends Identified, Named, Described {
}
