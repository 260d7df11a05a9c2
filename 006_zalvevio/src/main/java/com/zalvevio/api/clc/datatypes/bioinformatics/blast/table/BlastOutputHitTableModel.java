/*
 * Presents the hits of one BLAST output as a table by wrapping a BlastOutputBaseHitTableModel
 * built in the constructor and forwarding row and column counts, cell values, column names and
 * header text to it. On top of that it adds per-row lookups, where the row number is used directly
 * as an index into the base model's hit list, plus default visible columns, per-column tooltips
 * and an SNP check that looks only at the first hit.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast.table;

import com.zalvevio.api.clc.algorithms.blast3.BlastOutputBaseHitTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.search.GenbankToolsBase;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.util.Arrays;

public class BlastOutputHitTableModel extends RepaintableTableModel implements BlastOutputTableModelHitProperties
{
    private static final long serialVersionUID = -6975172789547861998L;

    private final BlastOutputBaseHitTableModel blastHitTableModel;
    /**
     * True when the program name contains "blastn" anywhere, as a plain case-sensitive substring
     * test.
     */
    final boolean isBlastn;

    public BlastOutputHitTableModel(BlastOutput output)
    {
        super();
        blastHitTableModel = new BlastOutputBaseHitTableModel(output);
        isBlastn = output.getProgram().indexOf("blastn") >= 0;
    }

    @Override
    public boolean isSnp()
    {
        // A null or empty hit list has nothing to inspect, so the answer is false.
        if ( blastHitTableModel.getHits() == null || blastHitTableModel.getHits().isEmpty())
                return false;
        // Only the first hit's id decides, and lower-casing it means any capitalisation of "snp"
        // matches.
        BlastHit bh = (BlastHit) blastHitTableModel.getHits().get(0);
        if ( bh.getId().toLowerCase().indexOf("snp") > -1 ) // case independent check
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean[] getDefaultColumns()
    {
        // Shows columns 1 to 6 and the third from last, then hides column 2; clearing it last
        // keeps it hidden whatever the earlier steps set. With 12 columns the shown set is 1, 3,
        // 4, 5, 6 and 9. The loop writes up to index 6, so at least 7 columns are needed.
        boolean[] b = new boolean[getColumnCount()];
        Arrays.fill(b, false);
        for (int i = 1 ; i <= 6 ; i++)
        {
            b[i] = true;
        }
        b[getColumnCount()-3] = true;
        b[2] = false;

        return b;
    }

    @Override
    public String getDescription(final int row, final int col)
    {
        // toString is called on the cell directly, so every cell value must be non-null here.
        return getValueAt(row, col).toString();
    }

    @Override
    public String getToolTip(final int columnIndex)
    {
        switch (columnIndex)
        {
            case 0:  return "Query sequence";
            case 1:  return "Hit sequence";
            case 2:  return "Id for hit sequence";
            case 3:  return "Description for hit sequence";
            case 4:  return "Total score for all HSPs";
            case 5: return "BLAST alignment score";
            case 6: return "Min E-value";
            case 7: return "Max Bit score";
            case 8: return "Max number of identical residues";
            case 9: return "Max % identical residues";
            case 10: return "Max number of similar residues";
            case 11: return "Max % similar residues";
            default: return super.getToolTip(columnIndex);
        }

    }

    public int getMaxNumberOfDecimals() {
        return 300;
    }

    @Override
    public BlastHit getBlastHit(final int row)
    {
        return (BlastHit) blastHitTableModel.getHits().get(row);
    }

    @Override
    public String getSeqId(final int row)
    {
        // A null id passes through as null; otherwise GenbankToolsBase extracts the id from the
        // full id string.
        final String id = ((BlastHit) blastHitTableModel.getHits().get(row)).getId();
        if ( id == null )
            return null;
        else
            return GenbankToolsBase.getIdFromIdString(id);
    }
    
    @Override
    public String getPDBId(final int row)
    {
    	final String id = ((BlastHit) blastHitTableModel.getHits().get(row)).getId();
    	
    	// Takes the text between "|pdb|" and the next '|': for "x|pdb|1ABC|A" the index is 1, the
    	// code starts at 6 and ends before the '|' at 10, giving "1ABC". Without a later '|',
    	// indexOf returns -1 and substring throws.
    	int index = id.indexOf("|pdb|");
    	if (index == -1)
    	{
    		return null;
    	}
    	
    	int endIndex = id.indexOf('|', index+5);
    	
    	return id.substring(index+5, endIndex);
    	
    }

    @Override
    public String getAccession(final int row)
    {
        return ((BlastHit) blastHitTableModel.getHits().get(row)).getAccession();
    }

    @Override
    public int getRowCount()
    {
        return blastHitTableModel.getRowCount();
    }

    @Override
    public int getColumnCount()
    {
        return blastHitTableModel.getColumnCount();
    }


    @Override
    public String getHeaderText()
    {
        return blastHitTableModel.getHeaderText();
    }

    @Override
    public Object getValueAt(final int row, final int column)
    {
        return blastHitTableModel.getValueAt( row, column );
    }

    @Override
    public String getColumnName(final int column)
    {
        return blastHitTableModel.getColumnName(column);
    }

}
