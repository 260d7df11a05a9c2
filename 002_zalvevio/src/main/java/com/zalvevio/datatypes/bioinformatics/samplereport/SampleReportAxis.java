/*
 * Base for plot axes in a sample report: it holds an id, a name and a description, copies them
 * into an AbstractAxisValue through copyTo, and bases equality on the id alone. Subclasses call
 * copyTo when they fill their own value objects.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.Axis;
import com.zalvevio.data.bioinformatics.samplereport.AbstractAxisValue;

abstract class SampleReportAxis implements Axis {
    
    private final String id;
    
    private final String name;
    
    private final String description;
    
    public SampleReportAxis(final String id, final String name, final String description) {
        Null.check(id);
        this.id = id;
        this.name = name;
        this.description = description;
    }

    protected final void copyTo(final AbstractAxisValue v) {
        v.id = id;
        v.name = name;
        v.description = description;
    }
    
    public final String getId() {
        return id;
    }
    
    public final String getName() {
        return name;
    }
    
    public final String getDescription() {
        return description;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Equality needs the exact same runtime class, so two different axis subclasses that share
        // an id are not equal; hashCode uses only the id, which keeps it consistent with this.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final SampleReportAxis other = (SampleReportAxis) obj;
        return id.equals(other.id);
    }

    @Override
    public final int hashCode() {
        return id.hashCode();
    }
}
