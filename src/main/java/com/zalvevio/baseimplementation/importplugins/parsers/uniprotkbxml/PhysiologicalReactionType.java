/*
 * JAXB binding for a reaction entry: one dbReference child element, a required direction attribute
 * and an evidence integer list attribute. Only the evidence list is created on demand; the
 * reference and direction stay null until they are set or read from input.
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
@XmlType(name = "physiologicalReactionType", propOrder = {
    "dbReference"
})
public class PhysiologicalReactionType {

    @XmlElement(required = true)
    protected DbReferenceType dbReference;
    // Kept as a raw string; no values are checked or mapped here.
    @XmlAttribute(name = "direction", required = true)
    protected String direction;
    @XmlAttribute(name = "evidence")
    protected List<Integer> evidence;

    public DbReferenceType getDbReference() {
        return dbReference;
    }

    public void setDbReference(DbReferenceType value) {
        this.dbReference = value;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String value) {
        this.direction = value;
    }

    // Returns the live list and creates it on the first call, so the result is never null.
    public List<Integer> getEvidence() {
        if (evidence == null) {
            evidence = new ArrayList<Integer>();
        }
        return this.evidence;
    }

}
