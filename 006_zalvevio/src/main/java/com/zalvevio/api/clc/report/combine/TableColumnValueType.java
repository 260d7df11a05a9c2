package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.datatypes.report.table.NullType;

/**
 * Value type of a table column. Each constant maps to its NullType, and DECIMAL maps to
 * NullType.DOUBLE.
 */
public enum TableColumnValueType
{
    LONG()
    {
        @Override
        public NullType getNullType()
        {
            return NullType.LONG;
        }
        
    },
    DECIMAL()
    {
        @Override
        public NullType getNullType()
        {
            return NullType.DOUBLE;
        }
        
    },
    STRING()
    {
        @Override
        public NullType getNullType()
        {
            return NullType.STRING;
        }
    };

    /**
     * Get the corresponding {@link NullType} for the column type.
     * 
     * @return the null type matching this column value type.
     */
    public abstract NullType getNullType();
}
