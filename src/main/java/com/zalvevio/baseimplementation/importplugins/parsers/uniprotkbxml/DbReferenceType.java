/*
 * Binds a database cross-reference. The required type and id attributes name the target, an
 * optional molecule child and any number of property children add detail, and evidence is a
 * whitespace-separated list of integers. Both list getters create their lists on first use, so
 * they never return null.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dbReferenceType", propOrder = {
    "molecule",
    "property"
})
public class DbReferenceType {

    protected MoleculeType molecule;
    protected List<PropertyType> property;
    @XmlAttribute(name = "type", required = true)
    protected String type;
    @XmlAttribute(name = "id", required = true)
    protected String id;
    // evidence="3" yields [3], and an absent attribute gives an empty list through getEvidence.
    @XmlAttribute(name = "evidence")
    protected List<Integer> evidence;

    public MoleculeType getMolecule() {
        return molecule;
    }

    public void setMolecule(MoleculeType value) {
        this.molecule = value;
    }

    // Returns the live list; because there is no setter, properties are added to it directly.
    public List<PropertyType> getProperty() {
        if (property == null) {
            property = new ArrayList<PropertyType>();
        }
        return this.property;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public List<Integer> getEvidence() {
        if (evidence == null) {
            evidence = new ArrayList<Integer>();
        }
        return this.evidence;
    }

}
