/*
 * JAXB binding for a sequence position given entirely by attributes: an unsigned position, a
 * status string and an evidence integer list.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * An absent status attribute reads as "certain".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "positionType")
public class PositionType {

    /**
     * Mapped to BigInteger because xs:unsignedLong values can exceed Long.MAX_VALUE. The field is
     * null when the attribute is absent, so callers must check it before converting to a
     * primitive.
     */
    @XmlAttribute(name = "position")
    @XmlSchemaType(name = "unsignedLong")
    protected BigInteger position;
    @XmlAttribute(name = "status")
    protected String status;
    @XmlAttribute(name = "evidence")
    protected List<Integer> evidence;

    public BigInteger getPosition() {
        return position;
    }

    public void setPosition(BigInteger value) {
        this.position = value;
    }

    /**
     * The default is applied only on read and the field stays null, so marshalling writes no
     * status attribute. Calling setStatus(null) brings back the default reading.
     */
    public String getStatus() {
        if (status == null) {
            return "certain";
        } else {
            return status;
        }
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public List<Integer> getEvidence() {
        if (evidence == null) {
            evidence = new ArrayList<Integer>();
        }
        return this.evidence;
    }

}
