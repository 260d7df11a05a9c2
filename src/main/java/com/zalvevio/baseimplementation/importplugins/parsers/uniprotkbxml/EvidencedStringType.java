/*
 * JAXB binding for an element whose text content becomes value and whose evidence attribute is
 * read as a whitespace-separated list of integers.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "evidencedStringType", propOrder = {
    "value"
})
public class EvidencedStringType {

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

    // Creates the list on the first call and returns the live list, not a copy. There is no
    // setter, so callers add or remove entries on this list. Example: evidence="2 5" unmarshals to
    // [2, 5].
    public List<Integer> getEvidence() {
        if (evidence == null) {
            evidence = new ArrayList<Integer>();
        }
        return this.evidence;
    }

}
