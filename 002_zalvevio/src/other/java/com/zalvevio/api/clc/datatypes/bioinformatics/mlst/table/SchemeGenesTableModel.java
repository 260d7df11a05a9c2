/*
 * Table model over a map from gene name to its allele sequence list. Each map key becomes one row,
 * showing the gene name and the number of alleles in its list. Row order follows the order in
 * which the map's key set iterates.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst.table;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.util.Map;

public class SchemeGenesTableModel extends RepaintableTableModel
{

    private static final long serialVersionUID = -7192757138178458395L;
    private String[] headers;
    private Map<String, SequenceList> alleles;

    public SchemeGenesTableModel(final Map<String, SequenceList> alleles)
    {
        this.alleles = alleles;
        this.headers = new String[] { "Gene", "Number of alleles" };
    }

    public int getColumnCount()
    {
        return headers.length;
    }

    public int getRowCount()
    {
        return alleles.keySet().size();
    }

    public Object getValueAt(final int r, final int c)
    {
        // Finds the gene for row r by its position in the key set, so row order depends on how
        // that set iterates; a HashMap gives no stable sorted order.
        final String gene = (String) IteratorTools.get(alleles.keySet(), r);
        final SequenceList list = alleles.get(gene);
        switch (c)
        {
            case 0:
                return gene;
            case 1:
                return list.size();
        }
        return null;
    }

    @Override
    public String getColumnName(final int columnIndex)
    {
        return headers[columnIndex];
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex)
    {
        // The column class is chosen by header text: "Gene" is String and every other column is
        // Integer. Renaming the header changes this result.
        if (getColumnName(columnIndex).equals("Gene"))
            return String.class;
        return Integer.class;
    }

    @Override
    public String getHeaderText()
    {
        return "MLST Scheme Alleles";
    }

}
