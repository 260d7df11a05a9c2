/*
 * Adds no fields to AbstractAxis; it only ties the base axis to the IndexedAxis interface.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.IndexedAxis;
import com.zalvevio.data.bioinformatics.samplereport.AbstractIndexedAxisValue;

abstract class AbstractIndexedAxis extends AbstractAxis implements IndexedAxis {

    public AbstractIndexedAxis(String id, String name, String description) {
        super(id, name, description);
    }

    /**
     * Fills only the shared axis fields of the indexed value.
     */
    protected final void writeReplaceAbstractIndexedAxis(final AbstractIndexedAxisValue value){
        super.writeReplaceAbstractAxis(value);
    }

}
