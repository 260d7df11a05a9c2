/*
 * Holds a parsed URL as three parts: a ClcUrlParsedType kind, a root string and an ordered list of
 * sub-path strings.
 */
package com.zalvevio.client.thin.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;

public class ClcUrlParsed implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private ClcUrlParsedType clcUrlParsedType;
    private String rootString;
    /**
     * Starts as an empty list, not null; the getter returns this same list, so adding to it
     * changes this object, and setSubPathStrings replaces it outright.
     */
    private ArrayList<String> subPathStrings = new ArrayList<>();

    public ClcUrlParsed() {
    }

    public ClcUrlParsedType getClcUrlParsedType() {
        return clcUrlParsedType;
    }

    public String getRootString() {
        return rootString;
    }

    public ArrayList<String> getSubPathStrings() {
        return subPathStrings;
    }

    public void setClcUrlParsedType(ClcUrlParsedType clcUrlParsedType) {
        this.clcUrlParsedType = clcUrlParsedType;
    }

    public void setRootString(String rootString) {
        this.rootString = rootString;
    }

    public void setSubPathStrings(ArrayList<String> subPathStrings) {
        this.subPathStrings = subPathStrings;
    }
}
