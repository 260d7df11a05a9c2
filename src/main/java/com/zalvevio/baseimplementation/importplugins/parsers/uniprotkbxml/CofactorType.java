/*
 * Binds one cofactor element: a required name and a required database reference as child elements,
 * plus an optional evidence attribute holding a list of integers.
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
@XmlType(name = "cofactorType", propOrder = {
    "name",
    "dbReference"
})
public class CofactorType {

    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected DbReferenceType dbReference;
    // A List bound to an attribute is read as one whitespace-separated list of values, so
    // evidence="1 4" gives the list [1, 4].
    @XmlAttribute(name = "evidence")
    protected List<Integer> evidence;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public DbReferenceType getDbReference() {
        return dbReference;
    }

    public void setDbReference(DbReferenceType value) {
        this.dbReference = value;
    }

    // The list is created on first call and returned live, so an absent attribute yields an empty
    // list rather than null.
    public List<Integer> getEvidence() {
        if (evidence == null) {
            evidence = new ArrayList<Integer>();
        }
        return this.evidence;
    }

}
