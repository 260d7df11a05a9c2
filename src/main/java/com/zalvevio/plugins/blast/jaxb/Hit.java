package com.zalvevio.plugins.blast.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds one database sequence hit by the query.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "hitNum",
    "hitId",
    "hitDef",
    "hitAccession",
    "hitLen",
    "hitHsps"
})
@XmlRootElement(name = "Hit")
public class Hit {

    @XmlElement(name = "Hit_num", required = true)
    protected String hitNum;
    @XmlElement(name = "Hit_id", required = true)
    protected String hitId;
    @XmlElement(name = "Hit_def", required = true)
    protected String hitDef;
    @XmlElement(name = "Hit_accession", required = true)
    protected String hitAccession;
    @XmlElement(name = "Hit_len", required = true)
    protected String hitLen;
    @XmlElement(name = "Hit_hsps")
    protected HitHsps hitHsps;

    /**
     * @return the content of &lt;Hit_num&gt;, or null if the element is absent
     */
    public String getHitNum() {
        return hitNum;
    }

    public void setHitNum(String value) {
        this.hitNum = value;
    }

    /**
     * @return the content of &lt;Hit_id&gt;, or null if the element is absent
     */
    public String getHitId() {
        return hitId;
    }

    public void setHitId(String value) {
        this.hitId = value;
    }

    /**
     * @return the content of &lt;Hit_def&gt;, or null if the element is absent
     */
    public String getHitDef() {
        return hitDef;
    }

    public void setHitDef(String value) {
        this.hitDef = value;
    }

    /**
     * @return the content of &lt;Hit_accession&gt;, or null if the element is absent
     */
    public String getHitAccession() {
        return hitAccession;
    }

    public void setHitAccession(String value) {
        this.hitAccession = value;
    }

    /**
     * @return the content of &lt;Hit_len&gt;, or null if the element is absent
     */
    public String getHitLen() {
        return hitLen;
    }

    public void setHitLen(String value) {
        this.hitLen = value;
    }

    /**
     * @return the content of &lt;Hit_hsps&gt;, or null if the element is absent
     */
    public HitHsps getHitHsps() {
        return hitHsps;
    }

    public void setHitHsps(HitHsps value) {
        this.hitHsps = value;
    }

}
