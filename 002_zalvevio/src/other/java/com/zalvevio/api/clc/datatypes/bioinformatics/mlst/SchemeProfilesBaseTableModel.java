/*
 * Shows scheme profiles as a table with one row per sequence type: column 0 holds the ST number
 * and each further column holds one denotation entry. The sequence type keys are taken once at
 * construction, so later profile changes do not add rows. Columns 1..geneCount are parsed as
 * integers, and later columns are returned as raw strings.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.free.datatypes.ClcTableModel;

public class SchemeProfilesBaseTableModel implements ClcTableModel {


    private final Profile profile;
    private final String[] headers;
    /**
     * Row order follows the iteration order of getAllSequenceTypes.
     */
    private final Integer[] keys;
    private final int geneCount;
    public SchemeProfilesBaseTableModel(Profile profile, int geneCount) {

        this.profile = profile;
        this.keys = profile.getAllSequenceTypes().toArray(new Integer[0]);

        // For example, denotation {"a","b","c"} gives headers {"ST","a","b","c"}.
        headers = new String[profile.getDenotation().length + 1];
        for (int i = 0; i < headers.length; i++) {
            if (i==0) {
                headers[i] = "ST";
            } else {
                headers[i] = profile.getDenotation()[i-1];
            }
        }
        this.geneCount = geneCount;
    }

    @Override
    public int getRowCount() {
        return keys.length;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if( column == 0) {
            // The ST cell is blank when the row's profile content is empty, detected through
            // column 1.
            if(getValueAt(row, column + 1) == null) {
                return null;
            }
            return keys[row];
        }
        final String[] profileContent = profile.getProfileContent(keys[row]);
        if(profileContent.length ==0) {
            return  null;
        }

        // With geneCount 7, column 8 returns profileContent[7] as text and column 3 returns
        // profileContent[2] as an Integer. Non-numeric text there throws NumberFormatException.
        if(column > geneCount) {
            return profileContent[column-1];
        }
        return new Integer(profileContent[column-1]);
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
