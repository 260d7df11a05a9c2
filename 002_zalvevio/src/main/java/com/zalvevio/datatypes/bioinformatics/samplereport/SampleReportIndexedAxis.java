/*
 * Adds only a constructor and copyIndexedTo, which fills an AbstractIndexedAxisValue by passing it
 * to the inherited copyTo, so only the id, name and description are written.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.IndexedAxis;
import com.zalvevio.data.bioinformatics.samplereport.AbstractIndexedAxisValue;

abstract class SampleReportIndexedAxis extends SampleReportAxis implements IndexedAxis {


    public SampleReportIndexedAxis(final String id, final String name, final String description) {
        super(id, name, description);
    }
    
    protected final void copyIndexedTo(final AbstractIndexedAxisValue v) {
        super.copyTo(v);
    }
}
