/*
 * JAXB binding for statusType: element text plus an optional status attribute.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "statusType", propOrder = {
    "value"
})
public class StatusType {

    // Holds the element's text content, not a child element.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "status")
    protected String status;

    
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // Reports "known" when the attribute is unset, while the field itself stays null;
    // setStatus(null) restores that default.
    public String getStatus() {
        if (status == null) {
            return "known";
        } else {
            return status;
        }
    }

    public void setStatus(String value) {
        this.status = value;
    }

}
