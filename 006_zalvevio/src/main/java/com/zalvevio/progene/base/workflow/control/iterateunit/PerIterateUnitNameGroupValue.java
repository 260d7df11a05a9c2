/*
 * Group value named after an iterate unit, created only through byIterateUnitName, which rejects a
 * null name with IllegalArgumentException.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

public class PerIterateUnitNameGroupValue extends AbstractGroupValue{
    private final String iterateUnitName;

    /**
     * Reports the same column label text as the per-input group values.
     */
    public static final String COLUMN_NAME = "Workflow input name";

    private PerIterateUnitNameGroupValue(String iterateunitName) {

        if (iterateunitName == null) {
            throw new IllegalArgumentException("The iterate unit name cannot be null");
        }

        this.iterateUnitName = iterateunitName;
    }

    @Override
    public String getColumnName() {
        return COLUMN_NAME;
    }

    @Override
    public String getValue() {
        return iterateUnitName;
    }

    public static PerIterateUnitNameGroupValue byIterateUnitName(String iterateUnitName) {
        return new PerIterateUnitNameGroupValue(iterateUnitName);
    }    
}
