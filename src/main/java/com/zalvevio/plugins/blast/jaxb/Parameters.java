package com.zalvevio.plugins.blast.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds the search parameters of a BLAST run.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "parametersMatrix",
    "parametersExpect",
    "parametersInclude",
    "parametersScMatch",
    "parametersScMismatch",
    "parametersGapOpen",
    "parametersGapExtend",
    "parametersFilter",
    "parametersPattern",
    "parametersEntrezQuery"
})
@XmlRootElement(name = "Parameters")
public class Parameters {

    @XmlElement(name = "Parameters_matrix")
    protected String parametersMatrix;
    @XmlElement(name = "Parameters_expect", required = true)
    protected String parametersExpect;
    @XmlElement(name = "Parameters_include")
    protected String parametersInclude;
    @XmlElement(name = "Parameters_sc-match")
    protected String parametersScMatch;
    @XmlElement(name = "Parameters_sc-mismatch")
    protected String parametersScMismatch;
    @XmlElement(name = "Parameters_gap-open")
    protected String parametersGapOpen;
    @XmlElement(name = "Parameters_gap-extend")
    protected String parametersGapExtend;
    @XmlElement(name = "Parameters_filter")
    protected String parametersFilter;
    @XmlElement(name = "Parameters_pattern")
    protected String parametersPattern;
    @XmlElement(name = "Parameters_entrez-query")
    protected String parametersEntrezQuery;

    /**
     * @return the content of &lt;Parameters_matrix&gt;, or null if the element is absent
     */
    public String getParametersMatrix() {
        return parametersMatrix;
    }

    public void setParametersMatrix(String value) {
        this.parametersMatrix = value;
    }

    /**
     * @return the content of &lt;Parameters_expect&gt;, or null if the element is absent
     */
    public String getParametersExpect() {
        return parametersExpect;
    }

    public void setParametersExpect(String value) {
        this.parametersExpect = value;
    }

    /**
     * @return the content of &lt;Parameters_include&gt;, or null if the element is absent
     */
    public String getParametersInclude() {
        return parametersInclude;
    }

    public void setParametersInclude(String value) {
        this.parametersInclude = value;
    }

    /**
     * @return the content of &lt;Parameters_sc-match&gt;, or null if the element is absent
     */
    public String getParametersScMatch() {
        return parametersScMatch;
    }

    public void setParametersScMatch(String value) {
        this.parametersScMatch = value;
    }

    /**
     * @return the content of &lt;Parameters_sc-mismatch&gt;, or null if the element is absent
     */
    public String getParametersScMismatch() {
        return parametersScMismatch;
    }

    public void setParametersScMismatch(String value) {
        this.parametersScMismatch = value;
    }

    /**
     * @return the content of &lt;Parameters_gap-open&gt;, or null if the element is absent
     */
    public String getParametersGapOpen() {
        return parametersGapOpen;
    }

    public void setParametersGapOpen(String value) {
        this.parametersGapOpen = value;
    }

    /**
     * @return the content of &lt;Parameters_gap-extend&gt;, or null if the element is absent
     */
    public String getParametersGapExtend() {
        return parametersGapExtend;
    }

    public void setParametersGapExtend(String value) {
        this.parametersGapExtend = value;
    }

    /**
     * @return the content of &lt;Parameters_filter&gt;, or null if the element is absent
     */
    public String getParametersFilter() {
        return parametersFilter;
    }

    public void setParametersFilter(String value) {
        this.parametersFilter = value;
    }

    /**
     * @return the content of &lt;Parameters_pattern&gt;, or null if the element is absent
     */
    public String getParametersPattern() {
        return parametersPattern;
    }

    public void setParametersPattern(String value) {
        this.parametersPattern = value;
    }

    /**
     * @return the content of &lt;Parameters_entrez-query&gt;, or null if the element is absent
     */
    public String getParametersEntrezQuery() {
        return parametersEntrezQuery;
    }

    public void setParametersEntrezQuery(String value) {
        this.parametersEntrezQuery = value;
    }

}
