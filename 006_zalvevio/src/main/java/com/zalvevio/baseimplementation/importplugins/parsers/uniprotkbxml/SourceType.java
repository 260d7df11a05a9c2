/*
 * JAXB binding for sourceType: an optional dbReference child and a ref attribute.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sourceType", propOrder = {
    "dbReference"
})
public class SourceType {

    // Bound as an element through field access even without an annotation.
    protected DbReferenceType dbReference;
    // BigInteger holds an integer of any size; it is null when the attribute is absent.
    @XmlAttribute(name = "ref")
    protected BigInteger ref;

    
    public DbReferenceType getDbReference() {
        return dbReference;
    }

    public void setDbReference(DbReferenceType value) {
        this.dbReference = value;
    }

    public BigInteger getRef() {
        return ref;
    }

    public void setRef(BigInteger value) {
        this.ref = value;
    }

}
