package com.zalvevio.api.structure.base.utils.propertyformatting;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for formatting tables with properties in HTML.
 */
public class PropertyFormatter {

  /**
   * The default maximum length of molecule names in an HTML table with
   * Molecule properties.
   */
  public static final int MAXIMUM_MOLECULE_NAME_LENGTH = 22;
  /**
   * Width is in pixels; it is passed through FormattingOptions into each row's markup.
   */
  public static final int DEFAULT_FIRST_COLUMN_WIDTH = 70;
  public static final int DEFAULT_ROW_SPACING = 0;
  private final List<Property> properties = new ArrayList<Property>();
  private final FormattingOptions formattingOptions;


  /**
   * Creates a PropertyFormatter with default settings for formatting:
   * First column left-aligned and width 70; Row spacing 0.
   */
  public PropertyFormatter() {
    this(DEFAULT_FIRST_COLUMN_WIDTH, DEFAULT_ROW_SPACING, false);
  }

  /**
   * Creates a PropertyFormatter with specified custom width, spacing and alignment.
   * @param firstColumnWidth pixel width of first column (column with key values)
   * @param rowSpacing must be 0 or positive. Size of the top padding of each row.
   * @param rightAlignFirstColumn true for a right aligned value column. Otherwise left aligned.
   */
  public PropertyFormatter(int firstColumnWidth, int rowSpacing, boolean rightAlignFirstColumn) {
    // These options are shared by every property when getHtml renders.
    formattingOptions = new FormattingOptions(firstColumnWidth, rowSpacing, rightAlignFirstColumn);
  }

  /**
   * value goes through KeyValueProperty.fromObject, so numbers get two decimals and null is
   * rejected.
   */
  public void add(String key, Object value) {
    properties.add(KeyValueProperty.fromObject(key, value));
  }

  public void add(Property property) {
    properties.add(property);
  }

  /**
   * Properties render in insertion order, each emitting its own table rows.
   */
  public String getHtml() {
    StringBuilder sb = new StringBuilder();
    sb.append("<table cellpadding=\"0\" border=0 width=100%>");
    for (Property kv : properties) {
      sb.append(kv.getHtml(formattingOptions));
    }
    sb.append("</table>");
    return sb.toString();
  }

  /**
   * This is a div, not a table row, so it goes outside the table that getHtml builds.
   */
  public static String getHorizontalLine() {
    return "<div style=\"height: 1px; margin: 2px 0px 4px 0px; font-size:1; background:black;\">&nbsp;</div>";
  }
}
