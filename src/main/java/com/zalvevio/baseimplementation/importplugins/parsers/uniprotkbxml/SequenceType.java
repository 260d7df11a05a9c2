/*
 * Holds the sequence element of a UniProt entry. The residue string comes from the element text,
 * and the length, mass, checksum, modification date, version and optional precursor and fragment
 * values come from its attributes. JAXB fills the fields directly, so the setters serve only code
 * that builds or edits these objects itself.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sequenceType", propOrder = {
    "value"
})
public class SequenceType {

    @XmlValue
    protected String value;
    // A primitive int keeps 0 when the attribute is missing and the unmarshaller does not
    // validate, so 0 cannot be told apart from an absent value; the same holds for mass and
    // version.
    @XmlAttribute(name = "length", required = true)
    protected int length;
    @XmlAttribute(name = "mass", required = true)
    protected int mass;
    @XmlAttribute(name = "checksum", required = true)
    protected String checksum;
    // Bound as an XML date, so it carries year, month and day while its time fields stay
    // undefined.
    @XmlAttribute(name = "modified", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar modified;
    @XmlAttribute(name = "version", required = true)
    protected int version;
    @XmlAttribute(name = "precursor")
    protected Boolean precursor;
    @XmlAttribute(name = "fragment")
    protected String fragment;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int value) {
        this.length = value;
    }

    public int getMass() {
        return mass;
    }

    public void setMass(int value) {
        this.mass = value;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String value) {
        this.checksum = value;
    }

    public XMLGregorianCalendar getModified() {
        return modified;
    }

    public void setModified(XMLGregorianCalendar value) {
        this.modified = value;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int value) {
        this.version = value;
    }

    // Returns the wrapper, which is null when the attribute is absent; unboxing it into a boolean
    // then throws NullPointerException.
    public Boolean isPrecursor() {
        return precursor;
    }

    public void setPrecursor(Boolean value) {
        this.precursor = value;
    }

    public String getFragment() {
        return fragment;
    }

    public void setFragment(String value) {
        this.fragment = value;
    }

}
