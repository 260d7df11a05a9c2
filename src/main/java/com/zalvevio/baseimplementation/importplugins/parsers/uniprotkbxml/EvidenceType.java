/*
 * JAXB binding for an evidence entry: optional source and importedFrom child elements, written in
 * that order when marshalling, plus type and key attributes. Fields are bound directly, so the
 * accessors only read and write with no checks.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "evidenceType", propOrder = {
    "source",
    "importedFrom"
})
public class EvidenceType {

    protected SourceType source;
    protected ImportedFromType importedFrom;
    @XmlAttribute(name = "type", required = true)
    protected String type;
    // BigInteger holds any integer the attribute carries without overflow. A missing attribute
    // leaves the field null, not zero.
    @XmlAttribute(name = "key", required = true)
    protected BigInteger key;

    public SourceType getSource() {
        return source;
    }

    public void setSource(SourceType value) {
        this.source = value;
    }

    public ImportedFromType getImportedFrom() {
        return importedFrom;
    }

    public void setImportedFrom(ImportedFromType value) {
        this.importedFrom = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public BigInteger getKey() {
        return key;
    }

    public void setKey(BigInteger value) {
        this.key = value;
    }

}
