package com.zalvevio.plugins.blast.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds the database statistics of BLAST XML output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "statistics"
})
@XmlRootElement(name = "BlastOutput_mbstat")
public class BlastOutputMbstat {

    @XmlElement(name = "Statistics", required = true)
    protected Statistics statistics;

    /**
     * @return the content of &lt;Statistics&gt;, or null if the element is absent
     */
    public Statistics getStatistics() {
        return statistics;
    }

    public void setStatistics(Statistics value) {
        this.statistics = value;
    }

}
