/*
 * Shared look-and-feel constants for Swing code. It holds fonts derived from the default label
 * font, fixed colours for backgrounds, hover, lines, errors and alternating table rows, and HTML
 * fragments for wrapping paragraph text. A helper computes a pale tint of the current table
 * selection colour.
 */
package com.zalvevio.api.free.gui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.UIManager;

public class CLCStyles {
  /**
   * Built when the class loads, so it takes the label font of whatever look and feel is installed
   * at that moment, and every other font here derives from it.
   */
  public static final Font FONT_DEFAULT = new JLabel().getFont();
  public static final Font FONT_STRONG = FONT_DEFAULT.deriveFont(Font.BOLD);
  public static final Font FONT_SMALL = FONT_DEFAULT.deriveFont(11f);
  public static final Font FONT_HEADLINE = FONT_DEFAULT.deriveFont(Font.BOLD).deriveFont(16f);
  public static final Color COLOR_BASE = Color.WHITE;
  public static final Color COLOR_HOVER = new Color(240, 240, 240);
  public static final Color COLOR_LINE = Color.GRAY;
  public static final Color COLOR_ERROR = Color.RED;
  public static final String HTML_HEADER = "<html><body>";
  public static final String HTML_FOOTER = "</body></html>";
  public static final String HTML_P_START = "<p><font face='arial, sans-serif' size='3'>";
  public static final String HTML_P_END = "</font></p>";
  public static final Color COLOR_TABLE_BACKGROUND_1 = new Color(255, 255, 255);
  public static final Color COLOR_TABLE_BACKGROUND_2 = new Color(240, 240, 240);
  public static final Color COLOR_TABLE_SELECTED = new Color(61, 128, 223);
  public static final Color COLOR_TABLE_SELECTED_INACTIVE = new Color(192, 192, 192);
  public static final Color COLOR_TABLE_LINE = new Color(217, 217, 217);

  /**
   * Keeps only the hue of the look and feel's table selection colour and replaces its saturation
   * and brightness. A grey selection (saturation 0) becomes light grey at brightness 0.8. Any
   * other colour, such as blue (61, 128, 223), keeps its hue at saturation 0.2 and brightness
   * 0.95, giving a faint blue. If the key is not defined, the null colour makes getRed throw.
   */
  public static Color getPaleSelectionColor() {
    Color selection = UIManager.getColor("Table.selectionBackground");
    float[] hsb = Color.RGBtoHSB(selection.getRed(), selection.getGreen(),
        selection.getBlue(), null);
    float sat, bright;
    if (hsb[1] == 0) {
      sat = 0;
      bright = 0.8f;
    } else {
      sat = 0.2f;
      bright = 0.95f;
    }
    return Color.getHSBColor(hsb[0], sat, bright);
  }

}
