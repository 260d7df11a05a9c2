/*
 * Serializable record pairing a graphlet's attribute map with its region; it is one row of the
 * track table's IoList. Its fields are set only through the private setters that the constructor
 * calls. The package-level getters return the fields as stored.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.io.Serializable;
import java.util.Map;

final class GraphletRow implements Serializable
{
    /**
     * Fixed so that Java serialization does not derive a version from the class's shape.
     */
    private static final long serialVersionUID = 6003160548776177123L;
    private Map<String, Object> attributes;
    private Region region;
    
    public GraphletRow(final Map<String, Object> attributes, final Region region) {
        super();
        this.setAttributes(attributes);
        this.setRegion(region);
    }
    
    Map<String, Object> getAttributes() {
        return this.attributes;
    }
    
    private void setAttributes(final Map<String, Object> attributes) {
        this.attributes = attributes;
    }
    
    Region getRegion() {
        return this.region;
    }
    
    private void setRegion(final Region region) {
        this.region = region;
    }
}
