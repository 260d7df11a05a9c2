/*
 * Presents one BLAST output as a table by wrapping a BlastOutputBaseTableModel built in the
 * constructor and forwarding counts, cell values, column names and header text to it. The same row
 * index is used to pick an entry from both the base model's hit list and its HSP list. The program
 * type, read once at construction, switches the wording of two tooltips between strand and frame.
 * Default visible columns, an SNP check on the first hit, and id and accession lookups complete
 * the model.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast.table;

import com.zalvevio.api.clc.algorithms.blast3.BlastOutputBaseTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.search.GenbankToolsBase;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.util.Arrays;

public class BlastOutputTableModel extends RepaintableTableModel implements BlastOutputTableModelHitProperties
{
    private static final long serialVersionUID = 3613705339707703935L;

    private final BlastOutputBaseTableModel blastTableModel;
    /**
     * Set when the program name contains "blastn"; only the tooltips of columns 19 and 20 read it.
     */
    final boolean isBlastn; // for some tooltips

    public BlastOutputTableModel(BlastOutput output)
    {
        super();
        blastTableModel = new BlastOutputBaseTableModel(output);
        isBlastn = output.getProgram().indexOf("blastn") >= 0;
    }

    @Override
    public boolean isSnp()
    {
        // Only the first hit's id is checked, lower-cased so any capitalisation of "snp" counts; a
        // null or empty hit list means false.
        if ( blastTableModel.getHits() == null || blastTableModel.getHits().isEmpty())
                return false;
        BlastHit bh = (BlastHit) blastTableModel.getHits().get(0);
        if ( bh.getId().toLowerCase().indexOf("snp") > -1 ) // case independent check
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean[] getDefaultColumns()
    {
        // Shows columns 1 to 5 and the third from last, then hides column 2 last so no earlier
        // step re-shows it. With the 21 columns the tooltips describe, that is 1, 3, 4, 5 and 18.
        // The loop needs at least 6 columns.
        boolean[] b = new boolean[getColumnCount()];
        Arrays.fill(b, false);
        for (int i = 1 ; i <= 5 ; i++)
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
        // toString is called directly, so every cell value must be non-null.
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
            case 4:  return "E-value";
            case 5:  return "BLAST alignment score";
            case 6:  return "Bit score";
            case 7:  return "HSP start position";
            case 8:  return "HSP end position";
            case 9:  return "HSP length";
            case 10: return "Query sequence start position";
            case 11: return "Query sequence end position";
            case 12: return "% overlap between hit and query sequence";
            case 13: return "Number of identical residues";
            case 14: return "% Identical residues";
            case 15: return "Number of similar residues";
            case 16: return "% Similar residues";
            case 17: return "Number of gaps in alignment";
            case 18: return "% gaps in alignment";
            // Blastn output is described by strand, and every other program by frame.
            case 19: return isBlastn ? "Strand of query sequence" : "Frame of query sequence";
            case 20: return isBlastn ? "Strand of hit sequence" : "Frame of hit sequence";
            default: return super.getToolTip(columnIndex);
        }

    }

    public int getMaxNumberOfDecimals() {
        return 300;
    }

    @Override
    public BlastHit getBlastHit(final int row)
    {
        return (BlastHit) blastTableModel.getHits().get(row);
    }

    public BlastHsp getBlastHsp(final int row)
    {
    	// Uses the row as an index into the HSP list, while getBlastHit uses the same row in the
    	// hit list.
    	return (BlastHsp) blastTableModel.getHsps().get(row);
    }
    
    @Override
    public String getSeqId(final int row)
    {
        // A null id stays null; otherwise GenbankToolsBase extracts the id from the full id
        // string.
        final String id = ((BlastHit) blastTableModel.getHits().get(row)).getId();
        if ( id == null )
                return null;
        else
            return GenbankToolsBase.getIdFromIdString(id);

    }
    
    @Override
    public String getPDBId(final int row)
    {
    	final String id = ((BlastHit) blastTableModel.getHits().get(row)).getId();
    	
    	// Returns the text after "|pdb|" up to the next '|', so a later '|' must exist or
    	// substring throws on the -1 end index.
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
        return ((BlastHit) blastTableModel.getHits().get(row)).getAccession();
    }

    @Override
    public int getRowCount()
    {
        return blastTableModel.getRowCount();
    }

    @Override
    public int getColumnCount()
    {
        return blastTableModel.getColumnCount();
    }


    @Override
    public String getHeaderText()
    {
        return blastTableModel.getHeaderText();
    }

    @Override
    public Object getValueAt(final int row, final int column)
    {
        return blastTableModel.getValueAt( row, column );
    }

    @Override
    public String getColumnName(final int column)
    {
        return blastTableModel.getColumnName(column);
    }

}
