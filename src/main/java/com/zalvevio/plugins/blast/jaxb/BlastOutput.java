package com.zalvevio.plugins.blast.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds the root element of BLAST XML output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "blastOutputProgram",
    "blastOutputVersion",
    "blastOutputReference",
    "blastOutputDb",
    "blastOutputQueryID",
    "blastOutputQueryDef",
    "blastOutputQueryLen",
    "blastOutputQuerySeq",
    "blastOutputParam",
    "blastOutputIterations",
    "blastOutputMbstat"
})
@XmlRootElement(name = "BlastOutput")
public class BlastOutput {

    @XmlElement(name = "BlastOutput_program", required = true)
    protected String blastOutputProgram;
    @XmlElement(name = "BlastOutput_version", required = true)
    protected String blastOutputVersion;
    @XmlElement(name = "BlastOutput_reference", required = true)
    protected String blastOutputReference;
    @XmlElement(name = "BlastOutput_db", required = true)
    protected String blastOutputDb;
    @XmlElement(name = "BlastOutput_query-ID", required = true)
    protected String blastOutputQueryID;
    @XmlElement(name = "BlastOutput_query-def", required = true)
    protected String blastOutputQueryDef;
    @XmlElement(name = "BlastOutput_query-len", required = true)
    protected String blastOutputQueryLen;
    @XmlElement(name = "BlastOutput_query-seq")
    protected String blastOutputQuerySeq;
    @XmlElement(name = "BlastOutput_param", required = true)
    protected BlastOutputParam blastOutputParam;
    @XmlElement(name = "BlastOutput_iterations", required = true)
    protected BlastOutputIterations blastOutputIterations;
    @XmlElement(name = "BlastOutput_mbstat")
    protected BlastOutputMbstat blastOutputMbstat;

    /**
     * @return the content of &lt;BlastOutput_program&gt;, or null if the element is absent
     */
    public String getBlastOutputProgram() {
        return blastOutputProgram;
    }

    public void setBlastOutputProgram(String value) {
        this.blastOutputProgram = value;
    }

    /**
     * @return the content of &lt;BlastOutput_version&gt;, or null if the element is absent
     */
    public String getBlastOutputVersion() {
        return blastOutputVersion;
    }

    public void setBlastOutputVersion(String value) {
        this.blastOutputVersion = value;
    }

    /**
     * @return the content of &lt;BlastOutput_reference&gt;, or null if the element is absent
     */
    public String getBlastOutputReference() {
        return blastOutputReference;
    }

    public void setBlastOutputReference(String value) {
        this.blastOutputReference = value;
    }

    /**
     * @return the content of &lt;BlastOutput_db&gt;, or null if the element is absent
     */
    public String getBlastOutputDb() {
        return blastOutputDb;
    }

    public void setBlastOutputDb(String value) {
        this.blastOutputDb = value;
    }

    /**
     * @return the content of &lt;BlastOutput_query-ID&gt;, or null if the element is absent
     */
    public String getBlastOutputQueryID() {
        return blastOutputQueryID;
    }

    public void setBlastOutputQueryID(String value) {
        this.blastOutputQueryID = value;
    }

    /**
     * @return the content of &lt;BlastOutput_query-def&gt;, or null if the element is absent
     */
    public String getBlastOutputQueryDef() {
        return blastOutputQueryDef;
    }

    public void setBlastOutputQueryDef(String value) {
        this.blastOutputQueryDef = value;
    }

    /**
     * @return the content of &lt;BlastOutput_query-len&gt;, or null if the element is absent
     */
    public String getBlastOutputQueryLen() {
        return blastOutputQueryLen;
    }

    public void setBlastOutputQueryLen(String value) {
        this.blastOutputQueryLen = value;
    }

    /**
     * @return the content of &lt;BlastOutput_query-seq&gt;, or null if the element is absent
     */
    public String getBlastOutputQuerySeq() {
        return blastOutputQuerySeq;
    }

    public void setBlastOutputQuerySeq(String value) {
        this.blastOutputQuerySeq = value;
    }

    /**
     * @return the content of &lt;BlastOutput_param&gt;, or null if the element is absent
     */
    public BlastOutputParam getBlastOutputParam() {
        return blastOutputParam;
    }

    public void setBlastOutputParam(BlastOutputParam value) {
        this.blastOutputParam = value;
    }

    /**
     * @return the content of &lt;BlastOutput_iterations&gt;, or null if the element is absent
     */
    public BlastOutputIterations getBlastOutputIterations() {
        return blastOutputIterations;
    }

    public void setBlastOutputIterations(BlastOutputIterations value) {
        this.blastOutputIterations = value;
    }

    /**
     * @return the content of &lt;BlastOutput_mbstat&gt;, or null if the element is absent
     */
    public BlastOutputMbstat getBlastOutputMbstat() {
        return blastOutputMbstat;
    }

    public void setBlastOutputMbstat(BlastOutputMbstat value) {
        this.blastOutputMbstat = value;
    }

}
