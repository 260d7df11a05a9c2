/*
 * Binds one reference element of a UniProt XML entry through JAXB field access: a required
 * citation, scope strings, an optional source block, evidence numbers read from one attribute, and
 * the required key. The lists have no setters, so callers add to the live lists the getters
 * return.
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
@XmlType(name = "referenceType", propOrder = {
    "citation",
    "scope",
    "source"
})
public class ReferenceType {

    @XmlElement(required = true)
    protected CitationType citation;
    @XmlElement(required = true)
    protected List<String> scope;
    // Optional, so it stays null when the XML has no source element; check before use.
    protected SourceDataType source;
    // JAXB reads a list-typed attribute as whitespace-separated values, so evidence="1 4" yields
    // [1, 4].
    @XmlAttribute(name = "evidence")
    protected List<Integer> evidence;
    @XmlAttribute(name = "key", required = true)
    protected String key;

    public CitationType getCitation() {
        return citation;
    }

    public void setCitation(CitationType value) {
        this.citation = value;
    }

    public List<String> getScope() {
        if (scope == null) {
            scope = new ArrayList<String>();
        }
        return this.scope;
    }

    public SourceDataType getSource() {
        return source;
    }

    public void setSource(SourceDataType value) {
        this.source = value;
    }

    public List<Integer> getEvidence() {
        if (evidence == null) {
            evidence = new ArrayList<Integer>();
        }
        return this.evidence;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

}
