/*
 * Shows the records of a MultiContigTableIF as a typed table, one row per record, with columns
 * fixed by the table type read once at construction. A NOVO_ASSEMBLY table gets four header
 * columns and any other type gets eight, the last four holding reference data. getValueAt,
 * getColumnClass and getColumnDescription each switch on the column index and check the cached
 * type for columns 4 to 7. All header and description texts are taken from the shared columnTexts
 * array by fixed index.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;

@Deprecated
public class MultiContigTableBaseTableModel implements TypedClcTableModel {
    /**
     * Source of both the records and the cluster list; it is read again on every row count and
     * cell lookup.
     */
    private MultiContigTableIF mct;
    /**
     * Cached from mct in the constructor; every column method branches on this copy rather than
     * asking mct again.
     */
    public MultiContigTableIF.TableType type;
    private String[] colHeaders;
    /**
     * Entries are picked by fixed index in the constructor, getValueAt and getColumnDescription,
     * so reordering this array changes which text appears where; index 8 is the filler value for
     * cells that have no data.
     */
    private final static String[] columnTexts = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    // Column texts are stored XOR-encoded with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles by position, e.g. the character at index 7 gives 7 % 5 = 2 and uses
            // key 98.
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 54;
                    break;
            }
            // XOR is its own inverse, so applying the same key sequence to the result gives back
            // the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled canonical instance, so equal texts share one String object.
        return new String(chars).intern();
    }

    public MultiContigTableBaseTableModel(MultiContigTableIF mct) {
        this.mct = mct;
        this.type = this.mct.getTableType();

        // Both branches put the same four headers first; the second branch adds four more at
        // positions 4 to 7, which match the reference cases in getValueAt.
        if (this.type == MultiContigTableIF.TableType.NOVO_ASSEMBLY) {
            colHeaders = new String[4];
            colHeaders[0] = columnTexts[11];
            colHeaders[1] = columnTexts[16];
            colHeaders[2] = columnTexts[14];
            colHeaders[3] = columnTexts[13];
        } else {
            colHeaders = new String[8];
            colHeaders[0] = columnTexts[11];
            colHeaders[1] = columnTexts[16];
            colHeaders[2] = columnTexts[14];
            colHeaders[3] = columnTexts[13];
            colHeaders[4] = columnTexts[10];
            colHeaders[5] = columnTexts[12];
            colHeaders[6] = columnTexts[9];
            colHeaders[7] = columnTexts[15];
        }
    }

    public int getColumnCount() {
        // Gives 4 for NOVO_ASSEMBLY and 8 otherwise, following the header array built in the
        // constructor.
        return colHeaders.length;
    }

    public String getColumnName(int col) {
        // An index outside the header array throws ArrayIndexOutOfBoundsException.
        return colHeaders[col];
    }

    public String getHeaderText() {
        return null;
    }

    public int getRowCount() {
        return mct.getRecordCount();
    }

    public Object getValueAt(int row, int col) {
        // The record is fetched once per cell, whichever column is asked for.
        MultiContigTableRecord rec = mct.getRecord(row);

        switch (col) {
            case 0:
                String name = rec.getClusterName();
                // With no stored name, it falls back to the cluster at the same index in
                // mct.getClusters(), so records and clusters must be in the same row order.
                return (name == null) ? mct.getClusters().get(row).getName() : name;
            case 1:
                return rec.getMainSequenceLength();
            case 2:
                return rec.getReadCount();
            case 3:
                return rec.getAverageCoverage();
            case 4:
                // For NOVO_ASSEMBLY the reference columns give the filler text at index 8 instead
                // of record data, as does any unknown column.
                return this.type == MultiContigTableIF.TableType.NOVO_ASSEMBLY ? columnTexts[8] : rec.getReferenceName();
            case 5:
                return this.type == MultiContigTableIF.TableType.NOVO_ASSEMBLY ? columnTexts[8] : rec.getLenReference();
            case 6:
                return this.type == MultiContigTableIF.TableType.NOVO_ASSEMBLY ? columnTexts[8] : rec.getRefCommonName();
            case 7:
                return this.type == MultiContigTableIF.TableType.NOVO_ASSEMBLY ? columnTexts[8] : rec.getRefLatinName();
            default:
                return columnTexts[8];
        }

    }

    /**
     * The classes follow the values from getValueAt; null is returned for reference columns of a
     * NOVO_ASSEMBLY table and for any index past 7.
     */
    public Class<?> getColumnClass(int column) {
        switch (column) {
            case 0:
                return String.class;
            case 1:
                return Long.class;
            case 2:
                return Long.class;
            case 3:
                return Double.class;
            case 4:
                return this.type == MultiContigTableIF.TableType.NOVO_ASSEMBLY ? null : String.class;
            case 5:
                return this.type == MultiContigTableIF.TableType.NOVO_ASSEMBLY ? null : Long.class;
            case 6:
                return this.type == MultiContigTableIF.TableType.NOVO_ASSEMBLY ? null : String.class;
            case 7:
                return this.type == MultiContigTableIF.TableType.NOVO_ASSEMBLY ? null : String.class;
            default:
                return null;
        }
    }

    /**
     * Descriptions use a different index order in columnTexts than the headers do; reference
     * columns of a NOVO_ASSEMBLY table and unknown indices get an empty string.
     */
    public String getColumnDescription(int column) {
        switch (column) {
            case 0:
                return columnTexts[2];
            case 1:
                return columnTexts[5];
            case 2:
                return columnTexts[3];
            case 3:
                return columnTexts[4];
            case 4:
                return this.type == MultiContigTableIF.TableType.NOVO_ASSEMBLY ? "" : columnTexts[1];
            case 5:
                return this.type == MultiContigTableIF.TableType.NOVO_ASSEMBLY ? "" : columnTexts[6];
            case 6:
                return this.type == MultiContigTableIF.TableType.NOVO_ASSEMBLY ? "" : columnTexts[7];
            case 7:
                return this.type == MultiContigTableIF.TableType.NOVO_ASSEMBLY ? "" : columnTexts[0];
            default:
                return "";
        }
    }

    /**
     * Only columns 6 and 7, the common and Latin reference names in getValueAt, are flagged,
     * whatever the table type.
     */
    public boolean containsSecondaryData(int columnIndex) {
        boolean ret = false;
        if (columnIndex == 6 || columnIndex == 7) {
            ret = true;
        }

        return ret;
    }
}
