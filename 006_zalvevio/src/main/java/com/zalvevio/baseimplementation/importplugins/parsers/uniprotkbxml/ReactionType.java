/*
 * JAXB binding for reactionType: required text, then a list of dbReference children, plus an
 * optional evidence attribute.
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
@XmlType(name = "reactionType", propOrder = {
    "text",
    "dbReference"
})
public class ReactionType {

    @XmlElement(required = true)
    protected String text;
    @XmlElement(required = true)
    protected List<DbReferenceType> dbReference;
    // A List on an attribute binds to a whitespace-separated value, so evidence="1 3" becomes [1,
    // 3].
    @XmlAttribute(name = "evidence")
    protected List<Integer> evidence;

    
    public String getText() {
        return text;
    }

    public void setText(String value) {
        this.text = value;
    }

    // Both list getters create their list on first call and return it live for callers to fill.
    public List<DbReferenceType> getDbReference() {
        if (dbReference == null) {
            dbReference = new ArrayList<DbReferenceType>();
        }
        return this.dbReference;
    }

    public List<Integer> getEvidence() {
        if (evidence == null) {
            evidence = new ArrayList<Integer>();
        }
        return this.evidence;
    }

}
