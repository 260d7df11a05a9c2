package com.zalvevio.client.thin.model.command.workflow.sub;

public class OutputElementPathMapping implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object elementName;
    private java.util.List<String> segments;

    public OutputElementPathMapping() {
    }

    public OutputElementPathMapping(java.lang.String elementName, java.util.List<java.lang.String> segments) {
        this.elementName = elementName;
        this.segments = segments;
    }

    public java.lang.Object getElementName() {
        return elementName;
    }

    public java.util.List<String> getSegments() {
        return segments;
    }
}
