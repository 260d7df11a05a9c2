package com.zalvevio.framework.license.managerdialog;

import com.zalvevio.baseimplementation.license.LicenseFeature;
import com.zalvevio.baseimplementation.license.LmxCenter;

import java.util.Collection;

import javax.swing.table.AbstractTableModel;

/**
 * Table model with one row per checked-out license feature and an editable borrow checkbox in the
 * last column.
 */
class LicenseTableModel extends AbstractTableModel {

  private static final long serialVersionUID = -2871543105946238125L;

  /**
   * The borrow checkbox column; the column order below fixes it at index 5.
   */
  private static final int SELECT_COLUMN = 5;

  private final String[] columnNames = {"Product ID:", "License type:", "Expires in:", "Status:", "Borrow limit:", "Borrow:"};

  private final LmxCenter licenseCenter;

  private LicenseFeature[] licenses;

  /**
   * Runs parallel to licenses: selected[i] holds the borrow choice for licenses[i].
   */
  private SelectValue[] selected;

  LicenseTableModel(LmxCenter lm) {
    licenseCenter = lm;
    reload();
  }

  /**
   * Reads the checked-out features again and tells attached tables that every row may have
   * changed.
   */
  void refreshContent() {
    reload();
    fireTableDataChanged();
  }

  private void reload() {
    Collection<LicenseFeature> features = licenseCenter.getCheckedOutFeatures().values();
    licenses = features.toArray(new LicenseFeature[0]);

    // Only network features with a positive borrow period can be borrowed, and those rows start
    // ticked.
    selected = new SelectValue[licenses.length];
    for (int i = 0; i < licenses.length; i++) {
      boolean borrowable = licenses[i].canBorrow() && licenses[i].getBorrowPeriod() > 0;
      selected[i] = new SelectValue(borrowable, borrowable);
    }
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
  public Class<?> getColumnClass(int col) {
    if (col == SELECT_COLUMN) {
      return SelectValue.class;
    }
    return String.class;
  }

  @Override
  public boolean isCellEditable(int row, int col) {
    // Only the borrow column of a borrowable row can be toggled.
    return col == SELECT_COLUMN && selected[row].isCanSelect();
  }

  @Override
  public void setValueAt(Object val, int row, int col) {
    if (col == SELECT_COLUMN) {
      selected[row].setSelected((Boolean) val);
      fireTableCellUpdated(row, col);
    }
  }

  @Override
  public Object getValueAt(int row, int col) {
    LicenseFeature feature = licenses[row];
    switch (col) {
      case 0:
        return feature.getFeatureName();
      case 1:
        return feature.getLicenseTypeString();
      case 2:
        return feature.getExpireString();
      case 3:
        return feature.getStatusString();
      case 4:
        return feature.getBorrowString();
      case SELECT_COLUMN:
        return selected[row];
      default:
        return "-";
    }
  }

  LicenseFeature[] getLicenses() {
    return licenses;
  }

  SelectValue[] getSelected() {
    return selected;
  }

  LicenseFeature getLicense(int row) {
    return licenses[row];
  }

  /**
   * True if any listed feature is currently borrowed.
   */
  boolean containsBorrowedLicenses() {
    for (LicenseFeature license : licenses) {
      if (license.isBorrowed()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The longest borrow period, in hours, among the rows ticked for borrowing, or 0 if none are
   * ticked. For example, ticked periods of 24 and 72 give 72.
   */
  int getMaxBorrowPeriod() {
    int max = 0;
    for (int i = 0; i < licenses.length; i++) {
      if (selected[i].isSelected() && licenses[i].getBorrowPeriod() > max) {
        max = licenses[i].getBorrowPeriod();
      }
    }
    return max;
  }
}
