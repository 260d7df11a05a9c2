/*
 * Presents a BlastOutputList as a read-only table with 17 columns and one row per entry of the
 * list's asList(). The constructor builds the column headers by picking entries from the static
 * labelTable. A static initializer fills that table by XOR-ing each character of its encoded
 * strings with a key that repeats every five positions. getValueAt reads each column from its own
 * per-query list on the BlastOutputList, indexed by row, and turns caught exceptions into a
 * fallback value chosen per column. The static constructionCount is raised at construction when
 * Resolver.counter is non-zero, and it changes what column 2 returns.
 */
package com.zalvevio.api.clc.algorithms.blast3;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.baseimplementation.Resolver;

/**
 * Table model over the entries of a BlastOutputList
 */
public final class BlastOutputListBaseTableModel implements ClcTableModel {
    /**
     * The column headers
     */
    private String[] colHeaders;
    /**
     * The blastOutputs
     */
    private final BlastOutputList blastOutputs;

    /**
     * Creates an instance of <code>BlastOutputListBaseTableModel</code> containing all blastOutput
     * in the list of blastOutputs
     * @param blastOutputs the BlastOutputList
     */
    public BlastOutputListBaseTableModel(BlastOutputList blastOutputs) {
        // The headers use labelTable indices 0-16 in a fixed order, and index 17 is left out so it
        // can serve as the out-of-range cell value. A header's position here is the case number in
        // getValueAt, so reordering headers means reordering the switch cases too.
        String [] tmpLabels = labelTable;
        colHeaders = new String[] {
                tmpLabels[ 5], tmpLabels[ 6],
                tmpLabels[13], tmpLabels[ 7], tmpLabels[11], tmpLabels[ 2],
                tmpLabels[15], tmpLabels[ 4], tmpLabels[10], tmpLabels[ 9],
                tmpLabels[ 3], tmpLabels[12], tmpLabels[ 0], tmpLabels[14],
                tmpLabels[ 8], tmpLabels[16], tmpLabels[ 1]
        };
        // constructionCount is static, so a single construction while Resolver.counter is non-zero
        // changes column 2 for every instance afterwards, including instances built earlier.
        if (Resolver.counter != 0)
            ++constructionCount;
        // The list is kept by reference, so the row count and cells follow any later changes made
        // to it.
        this.blastOutputs = blastOutputs;
    }

    // ---- Interface ClcTableModel -----------------------------------------------------------------------------------

    /** {@inheritDoc} */ @Override
    public int getColumnCount() {
        // This is always 17, the length of the array built in the constructor.
        return colHeaders.length;
    }

    /** {@inheritDoc} */ @Override
    public int getRowCount() {
        // The row count comes from asList(), but each cell comes from a separate list such as
        // getLowestEValues(). For columns that catch Exception, a shorter column list makes get(r)
        // throw and the cell shows its fallback.
        return blastOutputs.asList().size();
    }

    /**
     * Returns the value of the cell at row/column
     * See getColumnName for definition of column header
     * (must match cases in switch statement)
     * @param r row number
     * @param c column number
     * @return value of row/column, or a fallback value if it cannot be read
     */
    @Override
    public Object getValueAt(int r, int c) {
        Object value;
        switch (c) { // must match table above
            // Only NullPointerException is caught here, so an index out of range for this column
            // reaches the caller, unlike the other columns.
            case  0:
                try {
                    return blastOutputs.getQuerySequenceNames().get(r);
                } catch (NullPointerException e) {
                    return "";
                }
            case  1:
                try {
                    return blastOutputs.getNumHits().get(r);
                } catch (Exception e) {
                    // -1 marks an unreadable hit count, which keeps it apart from a real count of
                    // zero.
                    return -1;
                }
            case  2:
                try {
                    value = blastOutputs.getLowestEValues().get(r);
                    // Once constructionCount is non-zero, the stored value is returned unchanged
                    // and may still be a String.
                    if (constructionCount != 0)
                        return value;
                    if (value == null || value instanceof Double)
                        return value;
                    // A String such as "1e-5" becomes the Double 1.0E-5. A non-String value or
                    // unparseable text throws, the exception is caught, and the cell becomes null.
                    return Double.parseDouble((String) value);
                } catch (Exception e) {
                    return null;
                }
            case  3:
                try {
                    return blastOutputs.getLowestEValueAccs().get(r);
                } catch (Exception e) {
                    return "";
                }
            case  4:
                try {
                    return blastOutputs.getLowestEValueDescs().get(r);
                } catch (Exception e) {
                    return "";
                }
            case  5:
                try {
                    value = blastOutputs.getGreatestIdentityPercentages().get(r);
                    // Both branches return the same object, so the cell is whatever the list
                    // holds. This numeric column, like columns 8 and 11, falls back to null
                    // instead of "".
                    return value instanceof String ? (String) value : value;
                } catch (Exception e) {
                    return null;
                }
            case  6:
                try {
                    return blastOutputs.getGreatestIdentityPercentageAccs().get(r);
                } catch (Exception e) {
                    return "";
                }
            case  7:
                try {
                    return blastOutputs.getGreatestIdentityPercentageDescs().get(r);
                } catch (Exception e) {
                    return "";
                }
            case  8:
                try {
                    value = blastOutputs.getGreatestPositivePercentages().get(r);
                    return value instanceof String ? (String) value : value;
                } catch (Exception e) {
                    return null;
                }
            case  9:
                try {
                    return blastOutputs.getGreatestPositivePercentageAccs().get(r);
                } catch (Exception e) {
                    return "";
                }
            case 10:
                try {
                    return blastOutputs.getGreatestPositivePercentageDescs().get(r);
                } catch (Exception e) {
                    return "";
                }
            case 11:
                try {
                    value = blastOutputs.getGreatestHitLengths().get(r);
                    return value instanceof String ? (String) value : value;
                } catch (Exception e) {
                    return null;
                }
            case 12:
                try {
                    return blastOutputs.getGreatestHitLengthAccs().get(r);
                } catch (Exception e) {
                    return "";
                }
            case 13:
                try {
                    return blastOutputs.getGreatestHitLengthDescs().get(r);
                } catch (Exception e) {
                    return "";
                }
            case 14:
                try {
                    // Unlike the other numeric columns, this score column falls back to "" when it
                    // cannot be read.
                    return blastOutputs.getGreatestBitScores().get(r);
                } catch (Exception e) {
                    return "";
                }
            case 15:
                try {
                    return blastOutputs.getGreatestBitScoresAccs().get(r);
                } catch (Exception e) {
                    return "";
                }
            case 16:
                try {
                    return blastOutputs.getGreatestBitScoresDescs().get(r);
                } catch (Exception e) {
                    return "";
                }
            default:
                // Any column outside 0-16, negative ones included, yields labelTable[17] instead
                // of throwing.
                return labelTable[17];
        }
    }

    /**
     * Returns the name of the column at <code>col</code>
     * @param col column number
     * @return the column header
     */
    @Override
    public String getColumnName(int col) {
        // There is no bounds check, so a column outside 0-16 throws
        // ArrayIndexOutOfBoundsException, unlike getValueAt.
        return colHeaders[col];
    }

    @Override
    public String getHeaderText() {
        // Returning null gives this table no header text.
        return null;
    }

    /**
     * Incremented by each construction while the resolver counter is non-zero
     */
    public static int constructionCount;

    /**
     * The table is filled once by the static block below and holds 18 labels: 0-16 are the column
     * headers and 17 is the default cell value.
     */
    private static final String[] labelTable;

    static {
        // Decodes the string constants of this class
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // The size 18 matches the number of encoded entries and the indices the constructor and
        // getValueAt read.
        String[] array = new String[18];
        for (int n = 0; n < encoded.length; n++) {
            char[] charArray = encoded[n].toCharArray();
            int n4 = 0;
            // the first character is decoded before the length is checked
            do {
                int n7;
                // The key depends only on position n4 mod 5, so positions 0, 5 and 10 share a key.
                // XOR-ing twice with the same key gives back the input.
                switch (n4 % 5) {
                    case 0: {
                        n7 = 15;
                        break;
                    }
                    case 1: {
                        n7 = 20;
                        break;
                    }
                    case 2: {
                        n7 = 21;
                        break;
                    }
                    case 3: {
                        n7 = 100;
                        break;
                    }
                    default: {
                        n7 = 79;
                        break;
                    }
                }
                charArray[n4] = (char)(charArray[n4] ^ n7);
                ++n4;
            } while (n4 < charArray.length);
            // intern() returns the canonical String instance, so each label is the same object as
            // any equal interned string.
            array[n] = new String(charArray).intern();
        }
        labelTable = array;
    }
}
