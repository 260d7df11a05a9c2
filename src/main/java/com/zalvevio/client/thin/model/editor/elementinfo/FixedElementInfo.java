/*
 * A flat bean of descriptive element fields: names, description, comments, keywords, type, source,
 * taxonomy, a modification date kept as a string, and an integer length. Each field has a plain
 * getter and setter with no checks, so values pass between server and client unchanged.
 */
package com.zalvevio.client.thin.model.editor.elementinfo;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class FixedElementInfo implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String comments;
    private String commonName;
    private String dbSource;
    private String description;
    private String elementType;
    private String gbDivision;
    private String keyWords;
    private String latinName;
    /**
     * The only primitive field. It reads 0, not null, when never set, so an unset length can't be
     * told apart from a real length of 0.
     */
    private int length;
    /**
     * Stored as text rather than a date type, so no parsing or format check happens here.
     */
    private String modificationDate;
    private String name;
    private String taxonomyName;

    /**
     * Leaves every String field null and length at 0.
     */
    public FixedElementInfo() {
    }

    public String getComments() {
        return comments;
    }

    public String getCommonName() {
        return commonName;
    }

    public String getDbSource() {
        return dbSource;
    }

    public String getDescription() {
        return description;
    }

    public String getElementType() {
        return elementType;
    }

    public String getGbDivision() {
        return gbDivision;
    }

    public String getKeyWords() {
        return keyWords;
    }

    public String getLatinName() {
        return latinName;
    }

    public int getLength() {
        return length;
    }

    public String getModificationDate() {
        return modificationDate;
    }

    public String getName() {
        return name;
    }

    public String getTaxonomyName() {
        return taxonomyName;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void setDbSource(String dbSource) {
        this.dbSource = dbSource;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public void setGbDivision(String gbDivision) {
        this.gbDivision = gbDivision;
    }

    public void setKeyWords(String keyWords) {
        this.keyWords = keyWords;
    }

    public void setLatinName(String latinName) {
        this.latinName = latinName;
    }

    /**
     * Accepts any int, negatives included; nothing here bounds it.
     */
    public void setLength(int length) {
        this.length = length;
    }

    public void setModificationDate(String modificationDate) {
        this.modificationDate = modificationDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTaxonomyName(String taxonomyName) {
        this.taxonomyName = taxonomyName;
    }
}
