/*
 * JAXB binding for a sequence feature. It has optional original text, zero or more variation
 * strings and a location element, written in that order. It also has type, id, description,
 * evidence and ref attributes. The location holds the coordinates, and the list getters create
 * their lists on demand so callers can add to them.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "featureType", propOrder = {
    "original",
    "variation",
    "location"
})
public class FeatureType {

    protected String original;
    // Each repeated variation element adds one string, in document order.
    protected List<String> variation;
    // Although it is marked required, the field stays null on an object built in code until
    // setLocation is called.
    @XmlElement(required = true)
    protected LocationType location;
    @XmlAttribute(name = "type", required = true)
    protected String type;
    @XmlAttribute(name = "id")
    protected String id;
    @XmlAttribute(name = "description")
    protected String description;
    // Holds whitespace-separated integers from one attribute. An absent attribute leaves the field
    // null until getEvidence replaces it with an empty list.
    @XmlAttribute(name = "evidence")
    protected List<Integer> evidence;
    @XmlAttribute(name = "ref")
    protected String ref;

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String value) {
        this.original = value;
    }

    // Returns the live list and creates it if it is null. An empty list means no variation
    // elements were read or added.
    public List<String> getVariation() {
        if (variation == null) {
            variation = new ArrayList<String>();
        }
        return this.variation;
    }

    public LocationType getLocation() {
        return location;
    }

    public void setLocation(LocationType value) {
        this.location = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public List<Integer> getEvidence() {
        if (evidence == null) {
            evidence = new ArrayList<Integer>();
        }
        return this.evidence;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String value) {
        this.ref = value;
    }

}
