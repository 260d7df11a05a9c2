/*
 * Marker type for sample report tables, adding nothing to TypedTabular.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.table;

import com.zalvevio.api.free.datatypes.TypedTabular;

public interface SampleReportTable extends TypedTabular {
	
}
