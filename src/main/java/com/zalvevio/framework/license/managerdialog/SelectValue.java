package com.zalvevio.framework.license.managerdialog;

/**
 * Borrow checkbox state for one license row. Whether the row can be selected is fixed at creation;
 * the selection can be toggled.
 */
class SelectValue {

  private final boolean canSelect;
  private boolean selected;

  SelectValue(boolean canSelect, boolean selected) {
    this.canSelect = canSelect;
    this.selected = selected;
  }

  boolean isCanSelect() {
    return canSelect;
  }

  boolean isSelected() {
    return selected;
  }

  void setSelected(boolean selected) {
    this.selected = selected;
  }
}
