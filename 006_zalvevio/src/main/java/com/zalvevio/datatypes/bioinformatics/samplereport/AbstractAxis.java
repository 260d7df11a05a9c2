/*
 * Base for plot axes that hold an id, a name and a description, with the required id as their only
 * identity. Subclasses copy the three fields into their serialized value objects through
 * writeReplaceAbstractAxis.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.Axis;
import com.zalvevio.data.bioinformatics.samplereport.AbstractAxisValue;

abstract class AbstractAxis implements Axis {

    private final String id;
    private final String name;
    private final String description;

    public AbstractAxis(String id, String name, String description) {
        Null.check(id);
        this.id = id;
        this.name = name;
        this.description = description;
    }

    protected final void writeReplaceAbstractAxis(final AbstractAxisValue value){
        value.id = id;
        value.name = name;
        value.description = description;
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

    /**
     * Two axes are equal only when they have the same runtime class and the same id; the name and
     * description are ignored, and hashCode uses the id alone to match.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AbstractAxis other = (AbstractAxis) obj;
        return id.equals(other.id);
    }

    @Override
    public final int hashCode() {
        return id.hashCode();
    }

}
