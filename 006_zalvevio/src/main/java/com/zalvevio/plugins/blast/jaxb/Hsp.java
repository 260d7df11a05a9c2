package com.zalvevio.plugins.blast.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Hsp_num" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Hsp_bit-score" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Hsp_score" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Hsp_evalue" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Hsp_query-from" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Hsp_query-to" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Hsp_hit-from" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Hsp_hit-to" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Hsp_pattern-from" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Hsp_pattern-to" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Hsp_query-frame" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Hsp_hit-frame" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Hsp_identity" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Hsp_positive" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Hsp_gaps" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Hsp_align-len" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Hsp_density" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Hsp_qseq" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Hsp_hseq" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Hsp_midline" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "hspNum",
    "hspBitScore",
    "hspScore",
    "hspEvalue",
    "hspQueryFrom",
    "hspQueryTo",
    "hspHitFrom",
    "hspHitTo",
    "hspPatternFrom",
    "hspPatternTo",
    "hspQueryFrame",
    "hspHitFrame",
    "hspIdentity",
    "hspPositive",
    "hspGaps",
    "hspAlignLen",
    "hspDensity",
    "hspQseq",
    "hspHseq",
    "hspMidline"
})
@XmlRootElement(name = "Hsp")
public class Hsp {

    // Field access is used, so JAXB reads and writes these fields directly and never calls the
    // setters while unmarshalling. Each element's text goes through the named adapter. The
    // propOrder list above fixes the order of elements on output, so a new field must be added
    // there as well.
    @XmlElement(name = "Hsp_num", required = true)
    @XmlJavaTypeAdapter(type=int.class, value=BlastOutputMapper.IntToStringXmlAdapter.class)
    protected int hspNum;
    // Boxed Double rather than double, so this stays null when the element is absent from the
    // input instead of reading as zero.
    @XmlElement(name = "Hsp_bit-score", required = true)
    @XmlJavaTypeAdapter(value=BlastOutputMapper.DoubleToStringXmlAdapter.class)
    protected Double hspBitScore;
    @XmlElement(name = "Hsp_score", required = true)
    @XmlJavaTypeAdapter(value=BlastOutputMapper.DoubleToStringXmlAdapter.class)
    protected Double hspScore;
    @XmlElement(name = "Hsp_evalue", required = true)
    @XmlJavaTypeAdapter(value=BlastOutputMapper.DoubleToStringXmlAdapter.class)
    protected Double hspEvalue;
    // required = true only marks the element in a generated schema. Unmarshalling without a schema
    // set does not enforce it, so a missing coordinate here reads back as 0.
    @XmlElement(name = "Hsp_query-from", required = true)
    @XmlJavaTypeAdapter(type=int.class, value=BlastOutputMapper.IntToStringXmlAdapter.class)
    protected int hspQueryFrom;
    @XmlElement(name = "Hsp_query-to", required = true)
    @XmlJavaTypeAdapter(type=int.class, value=BlastOutputMapper.IntToStringXmlAdapter.class)
    protected int hspQueryTo;
    @XmlElement(name = "Hsp_hit-from", required = true)
    @XmlJavaTypeAdapter(type=int.class, value=BlastOutputMapper.IntToStringXmlAdapter.class)
    protected int hspHitFrom;
    @XmlElement(name = "Hsp_hit-to", required = true)
    @XmlJavaTypeAdapter(type=int.class, value=BlastOutputMapper.IntToStringXmlAdapter.class)
    protected int hspHitTo;
    // This and the other optional int fields down to hspDensity are primitive. An absent element
    // and an explicit 0 both read back as 0, and callers cannot tell them apart.
    @XmlElement(name = "Hsp_pattern-from")
    @XmlJavaTypeAdapter(type=int.class, value=BlastOutputMapper.IntToStringXmlAdapter.class)
    protected int hspPatternFrom;
    @XmlElement(name = "Hsp_pattern-to")
    @XmlJavaTypeAdapter(type=int.class, value=BlastOutputMapper.IntToStringXmlAdapter.class)
    protected int hspPatternTo;
    @XmlElement(name = "Hsp_query-frame")
    @XmlJavaTypeAdapter(type=int.class, value=BlastOutputMapper.IntToStringXmlAdapter.class)
    protected int hspQueryFrame;
    @XmlElement(name = "Hsp_hit-frame")
    @XmlJavaTypeAdapter(type=int.class, value=BlastOutputMapper.IntToStringXmlAdapter.class)
    protected int hspHitFrame;
    @XmlElement(name = "Hsp_identity")
    @XmlJavaTypeAdapter(type=int.class, value=BlastOutputMapper.IntToStringXmlAdapter.class)
    protected int hspIdentity;
    @XmlElement(name = "Hsp_positive")
    @XmlJavaTypeAdapter(type=int.class, value=BlastOutputMapper.IntToStringXmlAdapter.class)
    protected int hspPositive;
    @XmlElement(name = "Hsp_gaps")
    @XmlJavaTypeAdapter(type=int.class, value=BlastOutputMapper.IntToStringXmlAdapter.class)
    protected int hspGaps;
    @XmlElement(name = "Hsp_align-len")
    @XmlJavaTypeAdapter(type=int.class, value=BlastOutputMapper.IntToStringXmlAdapter.class)
    protected int hspAlignLen;
    @XmlElement(name = "Hsp_density")
    @XmlJavaTypeAdapter(type=int.class, value=BlastOutputMapper.IntToStringXmlAdapter.class)
    protected int hspDensity;
    // The sequence strings have no adapter and keep the element text as given. If the element is
    // absent the field is left null.
    @XmlElement(name = "Hsp_qseq", required = true)
    protected String hspQseq;
    @XmlElement(name = "Hsp_hseq", required = true)
    protected String hspHseq;
    // Optional element, so this is null whenever the input has no midline.
    @XmlElement(name = "Hsp_midline")
    protected String hspMidline;

    /**
     * Gets the value of the hspNum property.
     * 
     * @return
     *     possible object is
     *     {@code int}
     *     
     */
    public int getHspNum() {
        // Returns 0 if the element was missing, since the required flag is not checked on input.
        return hspNum;
    }

    /**
     * Sets the value of the hspNum property.
     * 
     * @param value
     *     allowed object is
     *     {@code int}
     *     
     */
    public void setHspNum(int value) {
        this.hspNum = value;
    }

    /**
     * Gets the value of the hspBitScore property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getHspBitScore() {
        // May return null. Assigning the result to a double unboxes it and throws
        // NullPointerException.
        return hspBitScore;
    }

    /**
     * Sets the value of the hspBitScore property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setHspBitScore(Double value) {
        this.hspBitScore = value;
    }

    /**
     * Gets the value of the hspScore property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getHspScore() {
        return hspScore;
    }

    /**
     * Sets the value of the hspScore property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setHspScore(Double value) {
        this.hspScore = value;
    }

    /**
     * Gets the value of the hspEvalue property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getHspEvalue() {
        // May be null for the same reason as the bit score, so check it before unboxing or
        // comparing.
        return hspEvalue;
    }

    /**
     * Sets the value of the hspEvalue property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setHspEvalue(Double value) {
        this.hspEvalue = value;
    }

    /**
     * Gets the value of the hspQueryFrom property.
     * 
     * @return
     *     possible object is
     *     {@code int}
     *     
     */
    public int getHspQueryFrom() {
        return hspQueryFrom;
    }

    /**
     * Sets the value of the hspQueryFrom property.
     * 
     * @param value
     *     allowed object is
     *     {@code int}
     *     
     */
    public void setHspQueryFrom(int value) {
        this.hspQueryFrom = value;
    }

    /**
     * Gets the value of the hspQueryTo property.
     * 
     * @return
     *     possible object is
     *     {@code int}
     *     
     */
    public int getHspQueryTo() {
        return hspQueryTo;
    }

    /**
     * Sets the value of the hspQueryTo property.
     * 
     * @param value
     *     allowed object is
     *     {@code int}
     *     
     */
    public void setHspQueryTo(int value) {
        this.hspQueryTo = value;
    }

    /**
     * Gets the value of the hspHitFrom property.
     * 
     * @return
     *     possible object is
     *     {@code int}
     *     
     */
    public int getHspHitFrom() {
        return hspHitFrom;
    }

    /**
     * Sets the value of the hspHitFrom property.
     * 
     * @param value
     *     allowed object is
     *     {@code int}
     *     
     */
    public void setHspHitFrom(int value) {
        this.hspHitFrom = value;
    }

    /**
     * Gets the value of the hspHitTo property.
     * 
     * @return
     *     possible object is
     *     {@code int}
     *     
     */
    public int getHspHitTo() {
        return hspHitTo;
    }

    /**
     * Sets the value of the hspHitTo property.
     * 
     * @param value
     *     allowed object is
     *     {@code int}
     *     
     */
    public void setHspHitTo(int value) {
        this.hspHitTo = value;
    }

    /**
     * Gets the value of the hspPatternFrom property.
     * 
     * @return
     *     possible object is
     *     {@code int}
     *     
     */
    public int getHspPatternFrom() {
        // Returns 0 when no pattern element was present, which is the usual case for searches
        // without a pattern.
        return hspPatternFrom;
    }

    /**
     * Sets the value of the hspPatternFrom property.
     * 
     * @param value
     *     allowed object is
     *     {@code int}
     *     
     */
    public void setHspPatternFrom(int value) {
        this.hspPatternFrom = value;
    }

    /**
     * Gets the value of the hspPatternTo property.
     * 
     * @return
     *     possible object is
     *     {@code int}
     *     
     */
    public int getHspPatternTo() {
        return hspPatternTo;
    }

    /**
     * Sets the value of the hspPatternTo property.
     * 
     * @param value
     *     allowed object is
     *     {@code int}
     *     
     */
    public void setHspPatternTo(int value) {
        this.hspPatternTo = value;
    }

    /**
     * Gets the value of the hspQueryFrame property.
     * 
     * @return
     *     possible object is
     *     {@code int}
     *     
     */
    public int getHspQueryFrame() {
        return hspQueryFrame;
    }

    /**
     * Sets the value of the hspQueryFrame property.
     * 
     * @param value
     *     allowed object is
     *     {@code int}
     *     
     */
    public void setHspQueryFrame(int value) {
        this.hspQueryFrame = value;
    }

    /**
     * Gets the value of the hspHitFrame property.
     * 
     * @return
     *     possible object is
     *     {@code int}
     *     
     */
    public int getHspHitFrame() {
        return hspHitFrame;
    }

    /**
     * Sets the value of the hspHitFrame property.
     * 
     * @param value
     *     allowed object is
     *     {@code int}
     *     
     */
    public void setHspHitFrame(int value) {
        this.hspHitFrame = value;
    }

    /**
     * Gets the value of the hspIdentity property.
     * 
     * @return
     *     possible object is
     *     {@code int}
     *     
     */
    public int getHspIdentity() {
        return hspIdentity;
    }

    /**
     * Sets the value of the hspIdentity property.
     * 
     * @param value
     *     allowed object is
     *     {@code int}
     *     
     */
    public void setHspIdentity(int value) {
        this.hspIdentity = value;
    }

    /**
     * Gets the value of the hspPositive property.
     * 
     * @return
     *     possible object is
     *     {@code int}
     *     
     */
    public int getHspPositive() {
        return hspPositive;
    }

    /**
     * Sets the value of the hspPositive property.
     * 
     * @param value
     *     allowed object is
     *     {@code int}
     *     
     */
    public void setHspPositive(int value) {
        this.hspPositive = value;
    }

    /**
     * Gets the value of the hspGaps property.
     * 
     * @return
     *     possible object is
     *     {@code int}
     *     
     */
    public int getHspGaps() {
        return hspGaps;
    }

    /**
     * Sets the value of the hspGaps property.
     * 
     * @param value
     *     allowed object is
     *     {@code int}
     *     
     */
    public void setHspGaps(int value) {
        this.hspGaps = value;
    }

    /**
     * Gets the value of the hspAlignLen property.
     * 
     * @return
     *     possible object is
     *     {@code int}
     *     
     */
    public int getHspAlignLen() {
        return hspAlignLen;
    }

    /**
     * Sets the value of the hspAlignLen property.
     * 
     * @param value
     *     allowed object is
     *     {@code int}
     *     
     */
    public void setHspAlignLen(int value) {
        this.hspAlignLen = value;
    }

    /**
     * Gets the value of the hspDensity property.
     * 
     * @return
     *     possible object is
     *     {@code int}
     *     
     */
    public int getHspDensity() {
        return hspDensity;
    }

    /**
     * Sets the value of the hspDensity property.
     * 
     * @param value
     *     allowed object is
     *     {@code int}
     *     
     */
    public void setHspDensity(int value) {
        this.hspDensity = value;
    }

    /**
     * Gets the value of the hspQseq property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHspQseq() {
        // Null if the input lacked the element. Its length is not checked against hspHseq or
        // hspAlignLen here.
        return hspQseq;
    }

    /**
     * Sets the value of the hspQseq property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHspQseq(String value) {
        this.hspQseq = value;
    }

    /**
     * Gets the value of the hspHseq property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHspHseq() {
        return hspHseq;
    }

    /**
     * Sets the value of the hspHseq property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHspHseq(String value) {
        this.hspHseq = value;
    }

    /**
     * Gets the value of the hspMidline property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHspMidline() {
        // Null when the input has no midline, so guard this before using its length or characters.
        return hspMidline;
    }

    /**
     * Sets the value of the hspMidline property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHspMidline(String value) {
        this.hspMidline = value;
    }

}
