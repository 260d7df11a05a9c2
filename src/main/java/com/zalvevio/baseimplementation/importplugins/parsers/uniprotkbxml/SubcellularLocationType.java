/*
 * Binds a subcellular location element: location values, then optional topology and orientation
 * values, each an evidenced string. All three are lists that JAXB fills and that are exposed only
 * through getters, which create them empty on demand.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "subcellularLocationType", propOrder = {
    "location",
    "topology",
    "orientation"
})
public class SubcellularLocationType {

    // Marked required, yet a missing location element still leaves getLocation returning an empty
    // list rather than failing.
    @XmlElement(required = true)
    protected List<EvidencedStringType> location;
    protected List<EvidencedStringType> topology;
    protected List<EvidencedStringType> orientation;

    public List<EvidencedStringType> getLocation() {
        if (location == null) {
            location = new ArrayList<EvidencedStringType>();
        }
        return this.location;
    }

    public List<EvidencedStringType> getTopology() {
        if (topology == null) {
            topology = new ArrayList<EvidencedStringType>();
        }
        return this.topology;
    }

    public List<EvidencedStringType> getOrientation() {
        if (orientation == null) {
            orientation = new ArrayList<EvidencedStringType>();
        }
        return this.orientation;
    }

}
