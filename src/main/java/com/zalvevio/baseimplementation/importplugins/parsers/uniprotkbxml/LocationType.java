/*
 * JAXB binding for a location: begin, end and position are child elements bound as PositionType
 * and written in that order, and sequence is an optional attribute. No accessor checks which form
 * is filled in, so readers must test begin, end and position for null themselves.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Either begin and end, or a single position.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "locationType", propOrder = {
    "begin",
    "end",
    "position"
})
public class LocationType {

    protected PositionType begin;
    protected PositionType end;
    protected PositionType position;
    // An optional attribute, null when absent; the getter supplies no default.
    @XmlAttribute(name = "sequence")
    protected String sequence;

    public PositionType getBegin() {
        return begin;
    }

    public void setBegin(PositionType value) {
        this.begin = value;
    }

    public PositionType getEnd() {
        return end;
    }

    public void setEnd(PositionType value) {
        this.end = value;
    }

    public PositionType getPosition() {
        return position;
    }

    public void setPosition(PositionType value) {
        this.position = value;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String value) {
        this.sequence = value;
    }

}
