package com.zalvevio.plugins.blast.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds one iteration of BLAST XML output: the hits of one query, or of one search round.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "iterationIterNum",
    "iterationQueryID",
    "iterationQueryDef",
    "iterationQueryLen",
    "iterationHits",
    "iterationStat",
    "iterationMessage"
})
@XmlRootElement(name = "Iteration")
public class Iteration {

    @XmlElement(name = "Iteration_iter-num", required = true)
    protected String iterationIterNum;
    @XmlElement(name = "Iteration_query-ID")
    protected String iterationQueryID;
    @XmlElement(name = "Iteration_query-def")
    protected String iterationQueryDef;
    @XmlElement(name = "Iteration_query-len")
    protected String iterationQueryLen;
    @XmlElement(name = "Iteration_hits")
    protected IterationHits iterationHits;
    @XmlElement(name = "Iteration_stat")
    protected IterationStat iterationStat;
    @XmlElement(name = "Iteration_message")
    protected String iterationMessage;

    /**
     * @return the content of &lt;Iteration_iter-num&gt;, or null if the element is absent
     */
    public String getIterationIterNum() {
        return iterationIterNum;
    }

    public void setIterationIterNum(String value) {
        this.iterationIterNum = value;
    }

    /**
     * @return the content of &lt;Iteration_query-ID&gt;, or null if the element is absent
     */
    public String getIterationQueryID() {
        return iterationQueryID;
    }

    public void setIterationQueryID(String value) {
        this.iterationQueryID = value;
    }

    /**
     * @return the content of &lt;Iteration_query-def&gt;, or null if the element is absent
     */
    public String getIterationQueryDef() {
        return iterationQueryDef;
    }

    public void setIterationQueryDef(String value) {
        this.iterationQueryDef = value;
    }

    /**
     * @return the content of &lt;Iteration_query-len&gt;, or null if the element is absent
     */
    public String getIterationQueryLen() {
        return iterationQueryLen;
    }

    public void setIterationQueryLen(String value) {
        this.iterationQueryLen = value;
    }

    /**
     * @return the content of &lt;Iteration_hits&gt;, or null if the element is absent
     */
    public IterationHits getIterationHits() {
        return iterationHits;
    }

    public void setIterationHits(IterationHits value) {
        this.iterationHits = value;
    }

    /**
     * @return the content of &lt;Iteration_stat&gt;, or null if the element is absent
     */
    public IterationStat getIterationStat() {
        return iterationStat;
    }

    public void setIterationStat(IterationStat value) {
        this.iterationStat = value;
    }

    /**
     * @return the content of &lt;Iteration_message&gt;, or null if the element is absent
     */
    public String getIterationMessage() {
        return iterationMessage;
    }

    public void setIterationMessage(String value) {
        this.iterationMessage = value;
    }

}
