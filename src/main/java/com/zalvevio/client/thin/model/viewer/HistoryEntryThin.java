package com.zalvevio.client.thin.model.viewer;

public class HistoryEntryThin implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String stringRepresentation;

    public HistoryEntryThin() {
    }

    public java.lang.String getStringRepresentation() {
        return stringRepresentation;
    }
}
