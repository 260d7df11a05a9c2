package com.zalvevio.client.thin.gui.admin.grid;

public class SubstituteVarSelectionEditor implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object substituteVarNames;

    public SubstituteVarSelectionEditor() {
    }

    public java.lang.Object getSubstituteVarNames() {
        return substituteVarNames;
    }
}
