/*
 * Binds the source block of a reference, whose children may be strain, plasmid, transposon and
 * tissue elements in any mix. All four kinds are read into one list in document order, and each
 * item is an instance of the nested class chosen by its element name. The nested classes share one
 * shape: the element text plus an optional evidence list.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sourceDataType", propOrder = {
    "strainOrPlasmidOrTransposon"
})
public class SourceDataType {

    // The element name selects the class stored, so a tissue child becomes a Tissue and a plasmid
    // child a Plasmid, all in the same list.
    @XmlElements({
        @XmlElement(name = "strain", type = SourceDataType.Strain.class),
        @XmlElement(name = "plasmid", type = SourceDataType.Plasmid.class),
        @XmlElement(name = "transposon", type = SourceDataType.Transposon.class),
        @XmlElement(name = "tissue", type = SourceDataType.Tissue.class)
    })
    protected List<Object> strainOrPlasmidOrTransposon;

    // Returns the live list, created empty on first call; it is typed Object, so readers test each
    // item with instanceof against the four nested classes.
    public List<Object> getStrainOrPlasmidOrTransposon() {
        if (strainOrPlasmidOrTransposon == null) {
            strainOrPlasmidOrTransposon = new ArrayList<Object>();
        }
        return this.strainOrPlasmidOrTransposon;
    }

    // The empty type name makes this an anonymous type local to its element, with no schema type
    // name of its own.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class Plasmid {

        @XmlValue
        protected String value;
        // Whitespace-separated evidence numbers; the getter creates an empty list when the
        // attribute was absent.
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

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class Strain {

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

    // Same shape as Plasmid; one instance is created for each tissue child.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class Tissue {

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

    // Same shape as Plasmid; one instance is created for each transposon child.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class Transposon {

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

        // Returns the live list, so adding to it changes what is written into the evidence
        // attribute on marshalling.
        public List<Integer> getEvidence() {
            if (evidence == null) {
                evidence = new ArrayList<Integer>();
            }
            return this.evidence;
        }

    }

}
