/*
 * JAXB binding for an isoform: one or more id strings, one or more Name entries, a Sequence
 * element and optional text notes, written in that order. Name and Sequence are nested types
 * declared with an empty type name, so they have no schema type name of their own. The list
 * getters create their lists on demand and return live lists; only the sequence has a setter.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "isoformType", propOrder = {
    "id",
    "name",
    "sequence",
    "text"
})
public class IsoformType {

    // Each repeated id element adds one string, in document order.
    @XmlElement(required = true)
    protected List<String> id;
    @XmlElement(required = true)
    protected List<IsoformType.Name> name;
    @XmlElement(required = true)
    protected IsoformType.Sequence sequence;
    // Free-text notes, each carrying its own evidence list.
    protected List<EvidencedStringType> text;

    // Never returns null. There is no setter, so callers add ids to the returned list.
    public List<String> getId() {
        if (id == null) {
            id = new ArrayList<String>();
        }
        return this.id;
    }

    public List<IsoformType.Name> getName() {
        if (name == null) {
            name = new ArrayList<IsoformType.Name>();
        }
        return this.name;
    }

    public IsoformType.Sequence getSequence() {
        return sequence;
    }

    public void setSequence(IsoformType.Sequence value) {
        this.sequence = value;
    }

    public List<EvidencedStringType> getText() {
        if (text == null) {
            text = new ArrayList<EvidencedStringType>();
        }
        return this.text;
    }

    // The element content of a Name is its text, and its evidence attribute is a
    // whitespace-separated integer list; for example, "1 2" becomes [1, 2].
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class Name {

        @XmlValue
        protected String value;
        @XmlAttribute(name = "evidence")
        protected List<Integer> evidence;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public List<Integer> getEvidence() {
            if (evidence == null) {
                evidence = new ArrayList<Integer>();
            }
            return this.evidence;
        }

    }

    // A Sequence has no content, only attributes: a required type and an optional ref, both kept
    // as raw strings without checks.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Sequence {

        @XmlAttribute(name = "type", required = true)
        protected String type;
        @XmlAttribute(name = "ref")
        protected String ref;

        public String getType() {
            return type;
        }

        public void setType(String value) {
            this.type = value;
        }

        public String getRef() {
            return ref;
        }

        public void setRef(String value) {
            this.ref = value;
        }

    }

}
