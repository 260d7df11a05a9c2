package com.zalvevio.client.thin.model.editor.elementinfo;

public class FixedElementInfo implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object comments;
    private java.lang.Object commonName;
    private java.lang.Object description;
    private java.lang.Object keyWords;
    private java.lang.Object latinName;
    private java.lang.String name;
    private java.lang.Object taxonomyName;
    private java.lang.String elementType;

    public FixedElementInfo() {
    }

    public java.lang.Object getComments() {
        return comments;
    }

    public java.lang.Object getCommonName() {
        return commonName;
    }

    public java.lang.Object getDescription() {
        return description;
    }

    public java.lang.Object getKeyWords() {
        return keyWords;
    }

    public java.lang.Object getLatinName() {
        return latinName;
    }

    public java.lang.String getName() {
        return name;
    }

    public java.lang.Object getTaxonomyName() {
        return taxonomyName;
    }

    public void setElementType(java.lang.String arg0) {
        this.elementType = arg0;
    }
}
