/*
 * Holds one history entry as a single string; ClcObjectThin keeps its history as an array of
 * these.
 */
package com.zalvevio.client.thin.model.viewer;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class HistoryEntryThin implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setStringRepresentation is called.
     */
    private String stringRepresentation;

    public HistoryEntryThin() {
    }

    public String getStringRepresentation() {
        return stringRepresentation;
    }

    public void setStringRepresentation(String stringRepresentation) {
        this.stringRepresentation = stringRepresentation;
    }
}
