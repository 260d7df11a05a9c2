/*
 * Reads a table cell as a trimmed string, returning null for an empty cell instead of calling
 * toString on null.
 */
package com.zalvevio.genomics.base.algo.multiplex.tabular;

import com.zalvevio.api.free.datatypes.ClcTableModel;

public class TabularValueUtils
{
    public static String getStringValue(final ClcTableModel model, int rowIndex, int columnIndex)
    {
        final Object value = model.getValueAt(rowIndex, columnIndex);
        if( value!=null )
        {
            return value.toString().trim();
        }
        return null;
    }
}
