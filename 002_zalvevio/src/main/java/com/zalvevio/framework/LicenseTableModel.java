/*
 * Table model listing the license features currently checked out from the license manager, one row
 * each. It has five read-only text columns and a sixth borrow column backed by one FeatureState
 * per row. reload snapshots the feature map's values into an array and rebuilds the row states
 * beside it, so both arrays share indices and length. It must be called again to pick up newer
 * checkouts. Only network features with a positive borrow period get an editable borrow cell, and
 * those start ticked; getMaxBorrowLimit then reports the longest borrow period among ticked rows.
 */
package com.zalvevio.framework;

import com.zalvevio.baseimplementation.license.LicenseFeature;
import com.zalvevio.baseimplementation.license.LmxCenter;

import java.util.Collection;

import javax.swing.table.AbstractTableModel;

class LicenseTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 3907744283804146294L;

    private final LmxCenter licenseManager;

    private final String columnNames[] = {"Product ID:", "License type:",
        "Expires in:", "Status:", "Borrow limit:", "Borrow:"};

    private LicenseFeature[] licenses;

    private FeatureState[] rowStates;

    LicenseTableModel(final LmxCenter lm) {
        licenseManager = lm;
        reload();
    }

    @SuppressWarnings("unchecked")
    void reload() {
        final Collection<LicenseFeature> features = licenseManager.getCheckedOutFeatures().values();
        // The array is sized from the collection and filled in its iteration order, so row order
        // follows the map's iteration order.
        licenses = new LicenseFeature[features.size()];

        int index = 0;
        for (LicenseFeature licenseFeature : features) {
            licenses[index] = licenseFeature;
            index++;
        }

        rowStates = new FeatureState[licenses.length];
        for (int i = 0; i < rowStates.length; i++) {
            // Example: a network feature with borrow period 7 gets FeatureState(true, true),
            // ticked and editable. A non-network feature, or one with period 0, gets an unticked
            // cell that cannot be edited.
            if (licenses[i].isNetwork() && licenses[i].getBorrowPeriod() > 0) {
                rowStates[i] = new FeatureState(true, true);
            } else {
                rowStates[i] = new FeatureState(false, false);
            }
        }
        fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return licenses.length;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // borrowable is final in FeatureState, so a row built as non-borrowable never becomes
        // editable.
        if ((col == 5) && rowStates[row].isBorrowable()) {
            return true;
        }
        return false;
    }

    @Override
    public void setValueAt(Object val, int row, int col) {
        if (col == 5) {
            // Only column 5 changes state, yet an update event is fired for whatever column was
            // passed.
            rowStates[row].setBorrowed((Boolean) val);
        }
        fireTableCellUpdated(row, col);
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return getValueAt(0, col).getClass();
    }

    @Override
    public Object getValueAt(int row, int col) {
        LicenseFeature feature = licenses[row];

        switch (col) {
            case 0 :
                return feature.getFeatureName();
            case 1 :
                return feature.getLicenseTypeString();
            case 2 :
                return feature.getExpireString();
            case 3 :
                return feature.getStatusString();
            case 4 :
                return feature.getBorrowString();
            case 5 :
                return rowStates[row];
            default :
                return "-";
        }
    }

    public LicenseFeature[] getLicenses() {
        return licenses;
    }

    LicenseFeature getLicenseAt(int row) {
        return licenses[row];
    }

    public FeatureState[] getRowStates() {
        return rowStates;
    }

    public int getMaxBorrowLimit() {
        // Example: ticked rows with periods 3 and 10 plus an unticked row with 30 give 10; with no
        // ticked rows the result is 0.
        int max = 0;
        for (int i = 0; i < licenses.length; i++) {
            if (rowStates[i].isBorrowed()
                    && licenses[i].getBorrowPeriod() > max) {
                max = licenses[i].getBorrowPeriod();
            }
        }
        return max;
    }

    boolean hasAnyLicenseFlagged() {
        boolean anyFlag = false;
        for (int i = 0; i < licenses.length; i++) {
            // Reads the borrowed flag of the features themselves, not the row checkboxes, and
            // scans every row even after a match.
            if (licenses[i].isBorrowed()) {
                anyFlag = true;
            }
        }
        return anyFlag;
    }
}
