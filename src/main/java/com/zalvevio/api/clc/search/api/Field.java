package com.zalvevio.api.clc.search.api;

/**
 * A field of the results of a <code>DataSource</code>: its value type, its name (the column
 * title in the results table) and whether it is shown.
 *
 * @param <T> the type of the field's values
 * @see AbstractField
 */
public interface Field<T> {

    /**
     * The type of the values of this field.
     * @return
     */
    public Class<T> getType();

    /**
     * The name of this field.
     * @return
     */
    public String getName();

    /**
     * Whether this field is shown in the results table.
     * @return
     */
    public FieldVisibility getVisibility();
}
