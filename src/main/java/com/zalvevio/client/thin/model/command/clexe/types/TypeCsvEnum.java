/*
 * A user argument holding a chosen value plus two strings, csvEnumValues and csvEnumDisplayValues.
 * All three are stored as given, with no parsing here, and the type is tagged TYPE_CSV_ENUM at
 * construction.
 */
package com.zalvevio.client.thin.model.command.clexe.types;

import java.io.Serializable;

public class TypeCsvEnum extends UserClArg implements Serializable {

    private static final long serialVersionUID = 1L;

    private String csvEnumDisplayValues;
    private String csvEnumValues;
    /**
     * The selected value; nothing here checks that it appears among csvEnumValues.
     */
    private String value;

    public TypeCsvEnum() {
        setArgumentType(UserArgumentType.TYPE_CSV_ENUM);
    }

    public String getCsvEnumDisplayValues() {
        return csvEnumDisplayValues;
    }

    public String getCsvEnumValues() {
        return csvEnumValues;
    }

    public String getValue() {
        return value;
    }

    public void setCsvEnumDisplayValues(String csvEnumDisplayValues) {
        this.csvEnumDisplayValues = csvEnumDisplayValues;
    }

    public void setCsvEnumValues(String csvEnumValues) {
        this.csvEnumValues = csvEnumValues;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
