package com.zalvevio.plugins.blast.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds the search parameters of BLAST XML output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "parameters"
})
@XmlRootElement(name = "BlastOutput_param")
public class BlastOutputParam {

    @XmlElement(name = "Parameters", required = true)
    protected Parameters parameters;

    /**
     * @return the content of &lt;Parameters&gt;, or null if the element is absent
     */
    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters value) {
        this.parameters = value;
    }

}
