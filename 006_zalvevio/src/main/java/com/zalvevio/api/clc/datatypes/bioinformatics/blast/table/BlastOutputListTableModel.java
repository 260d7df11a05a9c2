/*
 * Builds a summary table, one row per BLAST search result, by delegating row count, column count,
 * cell values and column names to a BlastOutputListBaseTableModel. The static COLUMN_INFO list
 * supplies each column's tooltip and value class by position, so its order has to match the base
 * model's column order. Columns past its end fall back to Object and an empty tooltip. The first
 * four columns are shown by default, and null cells are described as empty strings.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast.table;

import com.zalvevio.api.clc.algorithms.blast3.BlastOutputListBaseTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class BlastOutputListTableModel extends RepaintableTableModel
{
    private static final long serialVersionUID = 5597406589437783402L;
    private final BlastOutputListBaseTableModel tableModel;
    /**
     * Built once when the class loads and shared by every instance; entry i describes column i,
     * with seventeen entries in all.
     */
    private static final List<BlastColumnInfo> COLUMN_INFO = getColumnInfo();

    public BlastOutputListTableModel(BlastOutputList bos)
    {
        super();
        tableModel = new BlastOutputListBaseTableModel(bos);
    }

    private static List<BlastColumnInfo> getColumnInfo()
    {
        // Entries are appended in column order, so inserting or moving one shifts the class and
        // tooltip of every later column.
        List<BlastColumnInfo> infos = new ArrayList<BlastColumnInfo>();

        infos.add(new BlastColumnInfo("The query sequence used in the BLAST search" , String.class));
        infos.add(new BlastColumnInfo("The number of HSPs found during the BLAST search" , Integer.class));
        infos.add(new BlastColumnInfo("The lowest e-value of the BLAST search" , Double.class));
        infos.add(new BlastColumnInfo("The accession number of the hit containing the HSP with lowest e-value" , String.class));
        infos.add(new BlastColumnInfo("The description of the hit containing the HSP with the lowest e-value" , String.class));
        infos.add(new BlastColumnInfo("The greatest identity percentage" , Double.class));
        infos.add(new BlastColumnInfo("The accession number of the hit container the HSP with the greatest identity percentage" , String.class));
        infos.add(new BlastColumnInfo("The description of the hit containing the HSP with the greatest identity percentage" , String.class));
        infos.add(new BlastColumnInfo("The greatest positive percentage" , Double.class));
        infos.add(new BlastColumnInfo("The accession number of the hit containing the HSP with the greatest positive percentage" , String.class));
        infos.add(new BlastColumnInfo("The description of the hit containing the HSP with the greatest positive percentage" , String.class));
        infos.add(new BlastColumnInfo("The greatest HSP length" , Integer.class));
        infos.add(new BlastColumnInfo("The acession number of the hit container the HSP with the greatest length" , String.class));
        infos.add(new BlastColumnInfo("The description of the hit containing the HSP with the greatest length" , String.class));
        infos.add(new BlastColumnInfo("The hit containing the HSP with the greatest bit score" , Double.class));
        infos.add(new BlastColumnInfo("The accession number of the hit containing the HSP with the greatest bit score" , String.class));
        infos.add(new BlastColumnInfo("The description of the hit containing the HSP with the greatest bit score" , String.class));

        return infos;
    }

    public BlastOutputListTableModel(List<BlastOutput> bos)
    {
        // Each output's createObject result is cast back to BlastOutput and added in its own
        // one-element list. The new BlastOutputList therefore gets one addBlastOutputs call per
        // input, in input order.
        BlastOutputList blastOutputs = new BlastOutputList();
        for (Iterator<BlastOutput> it = bos.iterator(); it.hasNext();)
        {
            BlastOutput bo = it.next();
            List<BlastOutput> bl = new ArrayList<BlastOutput>();
            bl.add((BlastOutput)bo.createObject());
            blastOutputs.addBlastOutputs(bl);
        }
        tableModel = new BlastOutputListBaseTableModel(blastOutputs);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        // For example, index 2 gives Double (lowest e-value), while index 17, just past the
        // entries at 0 to 16, falls through to Object.
        if ( columnIndex < COLUMN_INFO.size() )
                return COLUMN_INFO.get(columnIndex).getColumnClass();

        return Object.class;
    }

    @Override
    public String getToolTip(final int columnIndex)
    {
        if ( columnIndex < COLUMN_INFO.size() )
                return COLUMN_INFO.get(columnIndex).getToolTip();

        return "";
    }

    @Override
    public boolean[] getDefaultColumns()
    {
        // Shows only columns 0 to 3, which are the query, the HSP count, the lowest e-value and
        // that hit's accession. At least four columns are needed.
        boolean[] b = new boolean[getColumnCount()];
        Arrays.fill(b, false);
        b[0] = true;
        b[1] = true;
        b[2] = true;
        b[3] = true;
        return b;
    }

    @Override
    public String getDescription(final int row, final int col)
    {
        final Object valueAt = getValueAt(row, col);
        // A null cell becomes an empty string instead of throwing on toString.
        if ( valueAt == null )
                return "";
        return valueAt.toString();
    }


    @Override
    public Object getValueAt(final int row, final int column)
    {
        return tableModel.getValueAt(row, column);
    }

    @Override
    public int getRowCount()
    {
        return tableModel.getRowCount();
    }

    @Override
    public int getColumnCount()
    {
        return tableModel.getColumnCount();
    }

    @Override
    public String getColumnName(final int column)
    {
        return tableModel.getColumnName(column);
    }

    /**
     * Immutable pair of tooltip text and value class for one column position.
     */
    private static class BlastColumnInfo
    {
        private final String toolTip;
        private final Class<?> klass;

        protected BlastColumnInfo(final String toolTip, final Class<?> klass)
        {
            this.toolTip = toolTip;
            this.klass = klass;
        }

        protected String getToolTip()
        {
            return toolTip;
        }

        protected Class<?> getColumnClass()
        {
            return klass;
        }

    }

}
