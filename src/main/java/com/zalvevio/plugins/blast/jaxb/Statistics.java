package com.zalvevio.plugins.blast.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds search statistics of a BLAST run or iteration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "statisticsDbNum",
    "statisticsDbLen",
    "statisticsHspLen",
    "statisticsEffSpace",
    "statisticsKappa",
    "statisticsLambda",
    "statisticsEntropy"
})
@XmlRootElement(name = "Statistics")
public class Statistics {

    @XmlElement(name = "Statistics_db-num")
    protected String statisticsDbNum;
    @XmlElement(name = "Statistics_db-len")
    protected String statisticsDbLen;
    @XmlElement(name = "Statistics_hsp-len", required = true)
    protected String statisticsHspLen;
    @XmlElement(name = "Statistics_eff-space", required = true)
    protected String statisticsEffSpace;
    @XmlElement(name = "Statistics_kappa", required = true)
    protected String statisticsKappa;
    @XmlElement(name = "Statistics_lambda", required = true)
    protected String statisticsLambda;
    @XmlElement(name = "Statistics_entropy", required = true)
    protected String statisticsEntropy;

    /**
     * @return the content of &lt;Statistics_db-num&gt;, or null if the element is absent
     */
    public String getStatisticsDbNum() {
        return statisticsDbNum;
    }

    public void setStatisticsDbNum(String value) {
        this.statisticsDbNum = value;
    }

    /**
     * @return the content of &lt;Statistics_db-len&gt;, or null if the element is absent
     */
    public String getStatisticsDbLen() {
        return statisticsDbLen;
    }

    public void setStatisticsDbLen(String value) {
        this.statisticsDbLen = value;
    }

    /**
     * @return the content of &lt;Statistics_hsp-len&gt;, or null if the element is absent
     */
    public String getStatisticsHspLen() {
        return statisticsHspLen;
    }

    public void setStatisticsHspLen(String value) {
        this.statisticsHspLen = value;
    }

    /**
     * @return the content of &lt;Statistics_eff-space&gt;, or null if the element is absent
     */
    public String getStatisticsEffSpace() {
        return statisticsEffSpace;
    }

    public void setStatisticsEffSpace(String value) {
        this.statisticsEffSpace = value;
    }

    /**
     * @return the content of &lt;Statistics_kappa&gt;, or null if the element is absent
     */
    public String getStatisticsKappa() {
        return statisticsKappa;
    }

    public void setStatisticsKappa(String value) {
        this.statisticsKappa = value;
    }

    /**
     * @return the content of &lt;Statistics_lambda&gt;, or null if the element is absent
     */
    public String getStatisticsLambda() {
        return statisticsLambda;
    }

    public void setStatisticsLambda(String value) {
        this.statisticsLambda = value;
    }

    /**
     * @return the content of &lt;Statistics_entropy&gt;, or null if the element is absent
     */
    public String getStatisticsEntropy() {
        return statisticsEntropy;
    }

    public void setStatisticsEntropy(String value) {
        this.statisticsEntropy = value;
    }

}
