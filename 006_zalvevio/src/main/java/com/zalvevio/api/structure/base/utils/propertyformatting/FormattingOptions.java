/*
 * Bundles three layout settings (first-column width, row spacing, right justification) into one
 * immutable value that is passed to Property.getHtml when rendering.
 */
package com.zalvevio.api.structure.base.utils.propertyformatting;

public final class FormattingOptions {
  private final int firstColumnWidth;
  private final int rowSpacing;
  private final boolean rightJustify;

  /**
   * No validation happens here, so a zero or negative width or spacing is kept exactly as passed.
   */
  public FormattingOptions(int firstColumnWidth, int rowSpacing, boolean rightJustify) {
    this.firstColumnWidth = firstColumnWidth;
    this.rowSpacing = rowSpacing;
    this.rightJustify = rightJustify;
  }

  public int getFirstColumnWidth() {
    return firstColumnWidth;
  }

  public int getRowSpacing() {
    return rowSpacing;
  }

  public boolean isRightJustify() {
    return rightJustify;
  }
}
