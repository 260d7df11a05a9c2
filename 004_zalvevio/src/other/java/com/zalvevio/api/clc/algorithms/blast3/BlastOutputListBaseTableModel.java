/*
 * Presents a BlastOutputList as a table with one row per query. Each column reads element row from
 * a per-query list getter on the output list. Most value columns are paired with the accession and
 * description of the hit that produced that value. Each cell catches its own failures and returns
 * a fallback, so a bad or missing entry shows as an empty string, -1 or null rather than breaking
 * the table. There is no header text.
 */
package com.zalvevio.api.clc.algorithms.blast3;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;
import com.zalvevio.api.free.datatypes.ClcTableModel;

/**
 * Tablemodel for a list of blast output. One row for each query in the blast search.
 * 
 */
public final class BlastOutputListBaseTableModel implements ClcTableModel {

	/**
	 * The position of each header must match its case in getValueAt. Column 16 is the last one
	 * with a case, and higher indexes fall to the default.
	 */
	private String[] colHeaders = {
            "Query",
            "Number of HSPs",
            "Lowest E-value",
            "Accession (E-value)",
            "Description (E-value)",
            "Greatest identity %",
            "Accession (identity %)",
            "Description (identity %)",
            "Greatest positive %",
            "Accession (positive %)",
            "Description (positive %)",
            "Greatest HSP length",
            "Accession (HSP length)",
            "Description (HSP length)",
            "Greatest bit score",
            "Accession (bit score)",
            "Description (bit score)"
        };
    /**
     * The row count comes from asList, but each cell indexes a different getter list with the same
     * row. Those lists must therefore be aligned with asList, query for query.
     */
    private final BlastOutputList blastOutputs;

    /**
     * Create the table model.
     * @param outputs blast output list
     */
	public BlastOutputListBaseTableModel(BlastOutputList outputs) {
        blastOutputs = outputs;
    }

    @Override
    public int getColumnCount() {
        return colHeaders.length;
    }

    @Override
    public int getRowCount() {
        return blastOutputs.asList().size();
    }

    @Override
    public Object getValueAt(int row, int column) {
        Object ret = null;
        switch (column) {
            case 0: {
                    try {
                        // Only a NullPointerException is caught here, which then gives "". Other
                        // exceptions, such as an out-of-range row, reach the caller.
                        ret = blastOutputs.getQuerySequenceNames().get(row);
                        break;
                    } catch (NullPointerException ex) {
                        ret = "";
                    }
                    break;
                }
            case 1:
                try {
                    // Any failure to read the count turns into -1, so the cell always holds a
                    // value.
                    ret = blastOutputs.getNumHits().get(row);
                    break;
                } catch (Exception ex) {
                    ret = -1;
                }
                break;
            case 2:  {
                try {
                    // The stored value may be a Double or a String. A String is parsed, so "1e-5"
                    // becomes 1.0E-5. A null entry leaves the cell null. A malformed string or an
                    // entry of any other type throws inside the try, and the cell becomes null.
                    Object tmp = blastOutputs.getLowestEValues().get(row);
                    if (tmp != null) {
                        if (!(tmp instanceof Double)) {
                            double tmp2 = Double.parseDouble((String) tmp);
                            ret = Double.valueOf(tmp2);
                        } else {
                            ret = tmp;
                        }
                    }
                } catch (Exception ex) {
                    ret = null;
                }
                }
                break;
            case 3:
                try {
                    // On success the break leaves the switch at once. On failure the catch sets ""
                    // and the break after it leaves instead.
                    ret = blastOutputs.getLowestEValueAccs().get(row);
                    break;
                } catch (Exception ex) {
                    ret = "";
                }
                break;
            case 4:
                try {
                    ret = blastOutputs.getLowestEValueDescs().get(row);
                } catch (Exception ex) {
                    ret = "";
                }
                break;
            case 5: 
                try {
                    // Whatever its type, the stored value is returned unchanged. Only an exception
                    // while reading it turns the cell into null.
                    Object tmp = blastOutputs.getGreatestIdentityPercentages().get(row);
                    if (!(tmp instanceof String)) {
                        ret = tmp;
                    } else {
                        ret = tmp;
                    }
                } catch (Exception ex) {
                    ret = null;
                }
            
                break;
            case 6:
                try {
                    ret = blastOutputs.getGreatestIdentityPercentageAccs().get(row);
                } catch (Exception ex) {
                    ret = "";
                }
            
                break;
            case 7: 
                try {
                    ret = blastOutputs.getGreatestIdentityPercentageDescs().get(row);
                } catch (Exception ex) {
                    ret = "";
                }
            
                break;
            case 8: 
                try {
                    // Same handling as the identity percentage: the value is passed through as
                    // stored, and null is returned on failure.
                    Object tmp = blastOutputs.getGreatestPositivePercentages().get(row);
                    if (!(tmp instanceof String)) {
                        ret = tmp;
                    } else {
                        ret = tmp;
                    }
                } catch (Exception ex) {
                    ret = null;
                }
                break;
            case 9:
                try {
                    ret = blastOutputs.getGreatestPositivePercentageAccs().get(row);
                } catch (Exception ex) {
                    ret = "";
                }
            
                break;
            case 10: 
                try {
                    ret = blastOutputs.getGreatestPositivePercentageDescs().get(row);
                } catch (Exception ex) {
                    ret = "";
                }
            
                break;
            case 11: 
                try {
                    // Passed through as stored, like the other percentage columns, with null
                    // returned on failure.
                    Object tmp = blastOutputs.getGreatestHitLengths().get(row);
                    if (!(tmp instanceof String)) {
                        ret = tmp;
                    } else {
                        ret = tmp;
                    }
                } catch (Exception ex) {
                    ret = null;
                }
            
                break;
            case 12:
                try {
                    ret = blastOutputs.getGreatestHitLengthAccs().get(row);
                } catch (Exception ex) {
                    ret = "";
                }
            
                break;
            case 13: 
                try {
                    ret = blastOutputs.getGreatestHitLengthDescs().get(row);
                } catch (Exception ex) {
                    ret = "";
                }
            
                break;
            case 14: 
                try {
                    // On failure this column gives an empty string, not the null used by the
                    // percentage and length columns.
                    ret = blastOutputs.getGreatestBitScores().get(row);
                } catch (Exception ex) {
                    ret = "";
                }
            
                break;
            case 15: 
                try {
                    ret = blastOutputs.getGreatestBitScoresAccs().get(row);
                } catch (Exception ex) {
                    ret = "";
                }
            
                break;
            case 16: 
                try {
                    ret = blastOutputs.getGreatestBitScoresDescs().get(row);
                } catch (Exception ex) {
                    ret = "";
                }
            
                break;
            default:
                // Any column outside 0 to 16 gets this fixed text instead of throwing.
                ret = "not available";
        }
        return ret;
    }

    @Override
    public String getColumnName(int column) {
        // Unlike getValueAt, this has no default case, so a column outside 0 to 16 throws
        // ArrayIndexOutOfBoundsException.
        return colHeaders[column];
    }

    @Override
    public String getHeaderText() {
        // Always returns null, so this table has no header text.
        return null;
    }
}
