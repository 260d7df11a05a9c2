/*
 * Maps an element name to a list of path segments, ordered as stored. The segments start as an
 * empty list. The two-argument constructor stores the given list itself, so later edits to that
 * list by the caller show here.
 */
package com.zalvevio.client.thin.model.command.workflow.sub;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OutputElementPathMapping implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String elementName;
    private List<String> segments = new ArrayList<>();

    public OutputElementPathMapping() {
    }

    public OutputElementPathMapping(String elementName, List<String> segments) {
        this.elementName = elementName;
        this.segments = segments;
    }

    public String getElementName() {
        return elementName;
    }

    public List<String> getSegments() {
        return segments;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public void setSegments(List<String> segments) {
        this.segments = segments;
    }
}
