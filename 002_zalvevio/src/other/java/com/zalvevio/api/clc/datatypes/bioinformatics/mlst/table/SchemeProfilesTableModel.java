/*
 * Wrapper around a SchemeProfilesBaseTableModel built from the given profile and gene count.
 * Columns, rows, values, names and header text all come from that model; only the column classes
 * are decided here.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst.table;

import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.Profile;
import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.SchemeProfilesBaseTableModel;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

public class SchemeProfilesTableModel extends RepaintableTableModel
{

    private static final long serialVersionUID = 3185891946828829575L;
    private final SchemeProfilesBaseTableModel baseModel;
    private final int geneCount;

    public SchemeProfilesTableModel(Profile profile, int geneCount)
    {
        baseModel = new SchemeProfilesBaseTableModel(profile, geneCount);
        this.geneCount = geneCount;
    }

    public int getColumnCount()
    {
        return baseModel.getColumnCount();
    }

    public int getRowCount()
    {
        return baseModel.getRowCount();
    }

    public Object getValueAt(int r, int c)
    {
        return baseModel.getValueAt(r, c);
    }

    public String getColumnName(int columnIndex)
    {
        return baseModel.getColumnName(columnIndex);
    }

    public Class<?> getColumnClass(int columnIndex)
    {
        // Columns 0 through geneCount inclusive are Integer, and all later columns are String. For
        // example, geneCount 7 makes columns 0–7 Integer and column 8 onward String.
        for (int i = 0; i <= geneCount; i++)
        {
            if (columnIndex == i)
                return Integer.class;
        }
        return String.class;
    }

    public String getHeaderText()
    {
        return baseModel.getHeaderText();
    }

}
