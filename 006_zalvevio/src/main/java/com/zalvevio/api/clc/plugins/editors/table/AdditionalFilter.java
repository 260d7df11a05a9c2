/*
 * A row filter that takes part only while isActive returns true.
 */
package com.zalvevio.api.clc.plugins.editors.table;

public interface AdditionalFilter
{
    public boolean isActive();

    public boolean shouldInclude(int row);
}
