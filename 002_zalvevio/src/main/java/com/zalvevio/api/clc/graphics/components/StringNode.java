/*
 * Draws a text string at a point chosen by fractional anchors, and can rotate it, highlight it on
 * hover and hit-test it. Each change of string or font derives a displayable form of the string
 * and measures it with an approximate render context into a LayoutInfo. The offsets in that
 * LayoutInfo put the chosen anchor of the text on the node origin. At draw time the font is first
 * synced with an optional TextLayoutModel, then the text is rotated and drawn at those offsets.
 * isInside maps a point back into unrotated text space and tests it against the measured box,
 * while hover handlers added by setActive toggle the selection flag and ask the editor to repaint.
 */
package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * A display object with a string and font. The class draws the string anchored at the
 * relative position specified at creation time, and measures the layout of the string
 * so that it can be hit-tested and highlighted.
 */
@SuppressWarnings("all")
public class StringNode extends ChildDrawingNode {
  private Color color;

  /**
   * Holds the measured glyph vector, size and drawing offsets, rebuilt by refreshLayoutInfoX and
   * refreshLayoutInfoY.
   */
  private LayoutInfo layoutInfo;

  /**
   * Set while the mouse hovers over the text; when true, internalDraw adds the highlight box.
   */
  private boolean isSelected;

  private String string;

  private Font font;

  /**
   * The form StringTools derives from string for the current font; this, not string, is measured
   * and drawn, and it is derived again whenever either input changes.
   */
  private String displayableString;

  /**
   * Used only for measuring; drawing builds its own glyph vector from the Graphics2D's context.
   */
  private FontRenderContext frc;

  /**
   * Anchor fractions across the text box: 0 puts the left (or top) edge on the origin, 1 the right
   * (or bottom) edge, 0.5 the middle.
   */
  private double relX;

  private double relY;

  /**
   * Held in radians; setRotationAngle converts from degrees.
   */
  private double rotationAngle;

  private MouseInputListener mouseListener;

  public final static Font DEFAULT_FONT = new Font("Helvetica", Font.PLAIN, 12);

  /**
   * When set, its font replaces font at each draw.
   */
  private TextLayoutModel textLayoutModel;

  private boolean neverBold;
  private GraphicsEditor editor;

  @Override
  public void cleanup(){
    super.cleanup();
    if (textLayoutModel != null){
      textLayoutModel.cleanup();
    }
    editor = null;
  }
  public StringNode(final String string, final double x, final double y) {
    this(string, x, y, StringNode.DEFAULT_FONT);
  }

  public StringNode(final String string, final double x, final double y, final Font font) {
    // Defaults come first because setStringNoRepaint already measures with font and frc, before
    // setFontNoRepaint swaps in the real font and measures again, this time including the height.
    this.layoutInfo = new LayoutInfo();
    this.rotationAngle = 0.0;
    this.color = Color.BLACK;
    this.string = "";
    this.displayableString = "";
    this.font = StringNode.DEFAULT_FONT;
    this.frc = ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
    this.relX = x;
    this.relY = y;
    this.setStringNoRepaint(string);
    this.setFontNoRepaint(font);
  }

  /**
   * Starts from the model's font and keeps the model so internalDraw can follow its later font
   * changes.
   */
  public StringNode(final String string, final double x, final double y, final TextLayoutModel textLayoutModel) {
    this(string, x, y, textLayoutModel.getFont());
    this.textLayoutModel = textLayoutModel;

  }

  public StringNode(final String string, final double x, final double y, final TextLayoutModel textLayoutModel, final GraphicsEditor editor) {
    this(string, x, y, textLayoutModel.getFont(), editor);
  }
  
  public StringNode(final String string, final double x, final double y, final Font font, final GraphicsEditor editor) {
    this(string, x, y, font);
    this.editor = editor;
  }

  public void setNeverBold(final boolean b) {
    this.neverBold = b;
  }

  /**
   * Registering any mouse listener also turns on hover highlighting.
   */
  @Override
  public void addMouseListener(final MouseListener mouseListener) {
    this.setActive(true);
    super.addMouseListener(mouseListener);
  }

  /**
   * The adapter is created once and reused, so switching off removes the same instance that
   * switching on added.
   */
  public void setActive(final boolean isActive) {
    if (isActive) {
      if (this.mouseListener == null) {
        this.mouseListener = new MouseInputAdapter() {
          @Override
          public void mouseEntered(final MouseEvent e) {
            // Hovering while the editor is in any zoom mode leaves the text unhighlighted.
            if ((StringNode.this.editor != null) && StringNode.this.editor.getBaseMouseMode().isAnyZoomMode()) {
              return;
            }
            StringNode.this.isSelected = true;
            if (StringNode.this.editor != null) {
              StringNode.this.editor.repaint();
            }
          }

          @Override
          public void mouseExited(final MouseEvent e) {
            StringNode.this.isSelected = false;
            // Clearing the flag triggers a repaint only when the editor has a scroll pane.
            if ((StringNode.this.editor != null) && (StringNode.this.editor.getScrollPane() != null)) {
              StringNode.this.editor.repaint();
            }
          }
        };
      }
      this.addMouseInputListener(this.mouseListener);
    } else if (this.mouseListener != null) {
      this.removeMouseInputListener(this.mouseListener);
    }
  }

  public double getWidth() {
    return this.layoutInfo.width;
  }

  public double getHeight() {
    return this.layoutInfo.height;
  }

  public LayoutInfo getLayoutInfo() {
    return this.layoutInfo;
  }

  /**
   * Puts the horizontal anchor at x = 0 by interpolating between the logical bounds: with minX 0,
   * maxX 40 and relX 0.5, x is 20 and posX is -20, so the text is centered on the origin. An empty
   * string gets width 0.
   */
  private void refreshLayoutInfoX() {
    this.layoutInfo.gv = this.font.createGlyphVector(this.frc, this.displayableString);
    if ((this.displayableString == null) || this.displayableString.equals("")) {
      this.layoutInfo.width = 0;
    } else {
      this.layoutInfo.width = this.layoutInfo.gv.getLogicalBounds().getWidth();
    }
    double x = (this.relX * this.layoutInfo.gv.getLogicalBounds().getMaxX()) + ((1.0 - this.relX) * this.layoutInfo.gv.getLogicalBounds().getMinX());
    this.layoutInfo.posX = -(float) x;
  }

  /**
   * The height is taken from the glyph "X", so it does not depend on the text, and an empty string
   * still has one. This must run after refreshLayoutInfoX, because posY reads the glyph vector
   * that method stores.
   */
  private void refreshLayoutInfoY() {
    final GlyphVector gv = this.font.createGlyphVector(this.frc, "X");
    this.layoutInfo.height = gv.getLogicalBounds().getHeight();

    // Logical minY lies above the baseline and is negative: with minY -12, maxY 3 and relY 0.5, y
    // is -4.5 and posY is 4.5, so the text spans -7.5 to 7.5 around the origin.
    double y = (this.relY * this.layoutInfo.gv.getLogicalBounds().getMaxY()) + ((1.0 - this.relY) * this.layoutInfo.gv.getLogicalBounds().getMinY());
    this.layoutInfo.posY = -(float) y;
  }

  public String getString() {
    return this.string;
  }

  public void setString(final String string) {
    this.setStringNoRepaint(string);
    this.repaint();
  }

  /**
   * Re-measures only the width and the horizontal offset; the height and posY keep their old
   * values.
   */
  public void setStringNoRepaint(final String string) {
    this.string = string;
    this.setDisplayableString();
    this.refreshLayoutInfoX();
  }

  public Font getFont() {
    return this.font;
  }

  public void setFont(final Font font) {
    this.setFontNoRepaint(font);
    this.repaint();
  }

  /**
   * Rebuilds everything that depends on the font, in the order the Y pass needs.
   */
  public void setFontNoRepaint(final Font font) {
    this.font = font;
    this.setDisplayableString();
    this.refreshLayoutInfoX();
    this.refreshLayoutInfoY();
  }

  private void setDisplayableString() {
    this.displayableString = StringTools.getDisplayableString(this.string, this.font);
  }

  public Color getColor() {
    return this.color;
  }

  public void setColor(final Color color) {
    this.setColorNoRepaint(color);
    this.repaint();
  }

  public void setColorNoRepaint(final Color color) {
    this.color = color;
  }

  /**
   * For example, 90 degrees becomes π/2; the node is neither re-measured nor repainted.
   */
  public void setRotationAngle(final double angle) {
    this.rotationAngle = (angle / 360.0) * 2 * Math.PI;
  }

  /**
   * Uses the model's font when there is one, and clears only the bold bit under neverBold, so
   * BOLD|ITALIC becomes ITALIC.
   */
  private Font getTextLayoutFont() {
    if (this.textLayoutModel == null) {
      return this.font;
    }
    Font result = this.textLayoutModel.getFont();
    if (this.neverBold && result.isBold()) {
      result = result.deriveFont(result.getStyle() & (~Font.BOLD));
    }
    return result;
  }

  @Override
  protected DrawingResult internalDraw(final Graphics2D g2d, final boolean isValidGraphics, final DrawingLayer layer, final double xStart, final double yStart, final double xEnd, final double yEnd) {
    // Font changes in the model are picked up here, so the layout is re-measured before its
    // offsets are used.
    if (!this.font.equals(this.getTextLayoutFont())) {
      this.setFontNoRepaint(this.getTextLayoutFont());
    }
    
    // Rotating about the origin turns the text around its anchor point.
    g2d.rotate(this.rotationAngle);
    g2d.setColor(this.color);

    // Built with the drawing context, while the layoutInfo offsets come from the approximate
    // context.
    final GlyphVector gv = this.font.createGlyphVector(g2d.getFontRenderContext(), this.displayableString);
    g2d.drawGlyphVector(gv, this.layoutInfo.posX, this.layoutInfo.posY);
    if (this.isSelected) {
      // Moves the origin to the baseline start, because the logical bounds are relative to that
      // point and must line up with the drawn glyphs.
      g2d.translate(this.layoutInfo.posX, this.layoutInfo.posY);
      HighlightTools.highlight(g2d, gv.getLogicalBounds());
    }
    return DrawingResult.NORMAL;
  }

  @Override
  protected boolean isInside(final double x, final double y) {
    // Rotates the point by the negative angle into the text's own frame, then tests the anchored
    // box: with relX 0.5 and width 40, rotX must lie between -20 and 20. The vertical test uses
    // the "X" height.
    final double rotX = (Math.cos(this.rotationAngle) * x) + (Math.sin(this.rotationAngle) * y);
    final double rotY = (Math.cos(this.rotationAngle) * y) - (Math.sin(this.rotationAngle) * x);
    return ((-this.relX * this.getWidth()) <= rotX) && (rotX <= ((1.0 - this.relX) * this.getWidth())) && ((-this.relY * this.getHeight()) <= rotY) && (rotY <= ((1.0 - this.relY) * this.getHeight()));
  }

  public boolean isSelected() {
    return this.isSelected;
  }

  /**
   * Holds the measurement results; only width and height can be read from outside.
   */
  public static class LayoutInfo {
    private GlyphVector gv;

    private double width;

    private double height;

    /**
     * These are the offsets passed to drawGlyphVector, which takes floats.
     */
    private float posX;

    private float posY;

    public double getWidth() {
      return this.width;
    }

    public double getHeight() {
      return this.height;
    }
  }
}
