/*
 * Presents a Profile as a table: column 0 holds the sequence type key and each later column one
 * gene's content in denotation order. Rows follow the key order captured at construction. Cells
 * are read through Profile.getProfileContent(int), which pads the stored array and puts it back,
 * so reading a cell can change the profile.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcTableModel;

/**
 * Holds profiles in tabular form. The columns are ST along with the enumeration of the genes in
 * the profile, and the rows are the sequence types.
 */
public class SchemeProfilesBaseTableModel implements ClcTableModel {

    private final Profile profile;
    private final String[] headers;
    private final Integer[] keys;
    private final int geneCount;

    public SchemeProfilesBaseTableModel(Profile profiles, int aGeneCount) {
        this.profile = profiles;
        // Keys are a snapshot, so sequence types added later get no row, and a removed key gives
        // null cells.
        keys = profiles.getAllSequenceTypes().toArray(new Integer[0]);
        headers = new String[profiles.getDenotation().length + 1];
        for (int i = 0; i < headers.length; i++) {
            if (i == 0) headers[i] = "ST";
            else headers[i] = profiles.getDenotation()[i - 1];
        }

        geneCount = aGeneCount;
    }

    @Override
    public int getRowCount() {
        return keys.length;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (column == 0) {
            // The key is hidden only when the profile has no content for it, since column 1 is
            // null only for an empty content array.
            boolean allEmpty = getValueAt(row, column + 1) == null;
            if (allEmpty) {
                return null;
            }
            return keys[row];
        } else {
            String[] content = profile.getProfileContent(keys[row]);
            if (content.length == 0) return null;
            // Columns past geneCount come back as raw strings; earlier ones are trimmed and become
            // an Integer when they parse, so " 12 " gives 12.
            if (column > geneCount) return content[column - 1];
            String stringContent = content[column - 1].trim();
            if (StringTools.isJavaInteger(stringContent))
                return Integer.parseInt(stringContent);
            return stringContent;
        }
    }

    @Override
    public String getColumnName(int column) {
        return headers[column];
    }

    @Override
    public int getColumnCount() {
        return headers.length;
    }

    @Override
    public String getHeaderText() {
        return "MLST Scheme Profiles";
    }
}
