package com.zalvevio.client.thin.model.command.clexe.types;

public class TypeCsvEnum extends com.zalvevio.client.thin.model.command.clexe.types.UserClArg implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object csvEnumDisplayValues;
    private java.lang.Object csvEnumValues;
    private java.lang.String value;

    public TypeCsvEnum() {
    }

    public java.lang.Object getCsvEnumDisplayValues() {
        return csvEnumDisplayValues;
    }

    public java.lang.Object getCsvEnumValues() {
        return csvEnumValues;
    }

    public void setValue(java.lang.String arg0) {
        this.value = arg0;
    }
}
