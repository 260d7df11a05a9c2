/*
 * Type combining an identifier, a name and a description, with no members of its own.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.persistence.model.Identified;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

public interface SampleReportItemType extends Identified, Named, Described {
}
