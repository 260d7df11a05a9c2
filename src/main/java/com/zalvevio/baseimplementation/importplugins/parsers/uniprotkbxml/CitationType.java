/*
 * Holds one citation read from XML through JAXB. The title, editorList, authorList, locator and
 * dbReference child elements fill the first five fields, in that order, and the remaining fields
 * come from attributes of the same element. With field access, JAXB reads and writes the fields
 * directly, so the getters and setters serve code that works with the object after unmarshalling.
 * Every attribute except type is optional and stays null when it is absent.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binds each non-static, non-transient field, annotated or not. Fields without an
 * attribute annotation become child elements named after the field, and propOrder fixes the order
 * in which they are written when marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "citationType", propOrder = {
    "title",
    "editorList",
    "authorList",
    "locator",
    "dbReference"
})
public class CitationType {

    protected String title;
    protected NameListType editorList;
    protected NameListType authorList;
    protected String locator;
    // Repeatable element: each dbReference child is added to this list in document order.
    protected List<DbReferenceType> dbReference;
    // The mapping marks this attribute required, but nothing in this class checks it, so code
    // reading type should still handle null.
    @XmlAttribute(name = "type", required = true)
    protected String type;
    // anySimpleType keeps the date as the raw attribute text, so no date parsing happens and a
    // value in any format passes through unchanged as a String.
    @XmlAttribute(name = "date")
    @XmlSchemaType(name = "anySimpleType")
    protected String date;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "volume")
    protected String volume;
    @XmlAttribute(name = "first")
    protected String first;
    @XmlAttribute(name = "last")
    protected String last;
    @XmlAttribute(name = "publisher")
    protected String publisher;
    @XmlAttribute(name = "city")
    protected String city;
    @XmlAttribute(name = "db")
    protected String db;
    @XmlAttribute(name = "country")
    protected String country;
    @XmlAttribute(name = "number")
    protected String number;
    @XmlAttribute(name = "institute")
    protected String institute;

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public NameListType getEditorList() {
        return editorList;
    }

    public void setEditorList(NameListType value) {
        this.editorList = value;
    }

    public NameListType getAuthorList() {
        return authorList;
    }

    public void setAuthorList(NameListType value) {
        this.authorList = value;
    }

    public String getLocator() {
        return locator;
    }

    public void setLocator(String value) {
        this.locator = value;
    }

    // There is no setter for this list. The getter creates an empty ArrayList on first call and
    // returns the live list, never a copy, so callers add or remove references through it and
    // never get null.
    public List<DbReferenceType> getDbReference() {
        if (dbReference == null) {
            dbReference = new ArrayList<DbReferenceType>();
        }
        return this.dbReference;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String value) {
        this.date = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String value) {
        this.volume = value;
    }

    public String getFirst() {
        return first;
    }

    public void setFirst(String value) {
        this.first = value;
    }

    public String getLast() {
        return last;
    }

    public void setLast(String value) {
        this.last = value;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String value) {
        this.publisher = value;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public String getDb() {
        return db;
    }

    public void setDb(String value) {
        this.db = value;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String value) {
        this.number = value;
    }

    public String getInstitute() {
        return institute;
    }

    public void setInstitute(String value) {
        this.institute = value;
    }

}
