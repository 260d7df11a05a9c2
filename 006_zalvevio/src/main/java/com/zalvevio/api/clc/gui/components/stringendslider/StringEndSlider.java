package com.zalvevio.api.clc.gui.components.stringendslider;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * A {@link JPanel} that allows its string to be truncated from either or both
 * ends, by the user dragging "knobs".
 */
public class StringEndSlider extends JPanel {
  /** The serialization id */
  private static final long serialVersionUID = 1L;
  /** The icon width */
  private static final int ICON_WIDTH = 20;
  /** The minimum range knob */
  private static final Icon MIN_KNOB_ICON = IconLoader.loadIcon("buttons/drag_handle_right.png");
  /** The "default" position knob */
  private static final Icon KNOB_ICON = IconLoader.loadIcon("buttons/drag_handle_both.png");
  /** The maximum range knob */
  private static final Icon MAX_KNOB_ICON = IconLoader.loadIcon("buttons/drag_handle_left.png");
  /** The drag cursor on knobs */
  private static final Cursor DRAG_CURSOR = new Cursor(Cursor.W_RESIZE_CURSOR);
  /** Default font */
  public static final Font DEFAULT_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 20);

  // Labels for creating the visual string
  /** Unmodified (left) */
  private final JLabel leftUnmodified = new JLabel();
  /** Modified (left) */
  private final JLabel leftModified = new JLabel();
  /** Blank slack lower padding area (left) */
  private final JLabel leftBlank = new JLabel();
  /** Unmodified (right) */
  private final JLabel rightUnmodified = new JLabel();
  /** Modified (right) */
  private final JLabel rightModified = new JLabel();
  /** Blank slack lower padding area (right) */
  private final JLabel rightBlank = new JLabel();
  /** Center static string */
  private final JLabel staticCenter = new JLabel();

  // Model data
  /** The model */
  private final StringEndSliderModel model;
  /** The character height */
  private int charHeight;
  /** The character width */
  private int charWidth;

  // Knobs for modifying the string
  /** The left knob */
  private final JLabel leftKnob = new JLabel();
  /** The right knob */
  private final JLabel rightKnob = new JLabel();

  /**
   * Creates a new panel displaying the provided model
   * 
   * @param model
   *          The model holding the text, the ranges and the colors
   */
  public StringEndSlider(final StringEndSliderModel model) {
    this.model = model;
    // Captured before any drag changes the panel cursor, so mouseReleased can put it back.
    final Cursor defaultCursor = getCursor();
    // We have exact size and precise placement of all contained components
    setLayout(null);
    setOpaque(false);

    // Create the text components
    leftUnmodified.setForeground(model.colorModel.foregroundUnmodified);
    add(leftUnmodified);
    add(leftModified);
    add(leftBlank);
    rightUnmodified.setForeground(model.colorModel.foregroundUnmodified);
    add(rightUnmodified);
    add(rightModified);
    add(rightBlank);
    staticCenter.setForeground(model.colorModel.foregroundUnmodified);
    add(staticCenter);

    // Create the knobs
    add(leftKnob);
    // The knobs have no mouse listener of their own, so presses on them reach the panel listener
    // in panel coordinates, which is what the bounds checks in mousePressed compare against.
    leftKnob.setCursor(DRAG_CURSOR);
    add(rightKnob);
    rightKnob.setCursor(DRAG_CURSOR);

    // Set initial font to determine sizes
    setFont(DEFAULT_FONT);
    // Update when the model changes
    model.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Every clamped set fires, so each drag step relays out and repaints the whole panel.
        update();
      }
    });
    // React to clicks
    final MouseInputListener mouseListener = new MouseInputAdapter() {
      /** The x-coord of the original mouse pos */
      private int dragAnchor;
      /** The slider position when dragging started */
      private int oldSliderPos;
      /** If non-null, a drag has been initiated on this knob */
      private JLabel selectedKnob;
      /** Which end the knob belongs to */
      private boolean isLeftEnd;

      // Clearing selectedKnob first keeps a press outside both knobs from continuing the previous
      // drag.
      @Override
      public void mousePressed(MouseEvent e) {
        selectedKnob = null;
        // The anchor and start value fix the drag to where it began, so each event sets an
        // absolute value instead of adding up per-event steps.
        dragAnchor = e.getX();
        if (leftKnob.getBounds().contains(e.getPoint())) {
          selectedKnob = leftKnob;
          isLeftEnd = true;
          oldSliderPos = model.currentLeft;
        } else if (rightKnob.getBounds().contains(e.getPoint())) {
          selectedKnob = rightKnob;
          isLeftEnd = false;
          oldSliderPos = model.currentRight;
        }
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        if (selectedKnob != null) {
          setCursor(DRAG_CURSOR);
          final int delta = e.getX() - dragAnchor;
          // Rounds toward positive infinity: with charWidth 12, a drag of +1 px already gives 1
          // position, while -5 px gives 0, so leftward moves need a full character width before
          // they take effect.
          final int positions = (int)Math.ceil((double)delta / charWidth);
          if (isLeftEnd) {
            // No range check here; the model clamps. Dragging right cuts more leading characters.
            model.setCurrentLeft(oldSliderPos + positions);
          } else {
            // Sign flipped because dragging right shortens the trailing cut and restores
            // characters.
            model.setCurrentRight(oldSliderPos - positions);
          }
        }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        // Drags set the panel's own cursor so it stays a resize cursor off the knob; any release
        // resets it.
        setCursor(defaultCursor);
      }
    };
    addMouseListener(mouseListener);
    addMouseMotionListener(mouseListener);

    // First update of layout
    update();
  }

  public StringEndSliderModel getModel() {
    return model;
  }

  /**
   * Updates all components to match the current state of the slider
   */
  private void update() {
    // JPanel's constructor can reach this, through setFont, before the model field is assigned;
    // nothing is laid out until then.
    if (model == null)
      return;
    int xLabelOffset = getInsets().left;
    /** The y-coordinate of the knobs */
    final int yKnobOffset = (model.knobsAboveSlider ? 0 : charHeight);
    
    // Update text components
    leftBlank.setText(model.getLeftBlankFiller());
    leftModified.setText(model.getLeftModifiedString());
    // The characters between initialLeft and currentLeft show as added when fewer are cut than at
    // start, otherwise as removed.
    leftModified.setForeground(model.isLeftAdded() ? model.colorModel.foregroundAdded : model.colorModel.foregroundRemoved);
    leftUnmodified.setText(model.getLeftUnmodifiedString());
    rightBlank.setText(model.getRightBlankFiller());
    rightModified.setText(model.getRightModifiedString());
    rightModified.setForeground(model.isRightAdded() ? model.colorModel.foregroundAdded : model.colorModel.foregroundRemoved);
    rightUnmodified.setText(model.getRightUnmodifiedString());
    staticCenter.setText(model.getStaticCenterString());

    // Constant y-position for text
    int yLabelOffset = (model.knobsAboveSlider ? ICON_WIDTH : 0);

    // No knobs, so no room is needed above the text
    if (model.rangeLeft == 0 && model.rangeRight == 0) {
      yLabelOffset = 0;
    }
    
    // Left area
    leftBlank.setBounds(xLabelOffset, yLabelOffset, leftBlank.getPreferredSize().width, charHeight);
    // Labels sit end to end at their preferred widths: blank, modified, unmodified, center, then
    // the right side mirrored. The left three always hold rangeLeft characters together, so with a
    // monospaced font the center never shifts while dragging.
    xLabelOffset += leftBlank.getPreferredSize().width;
    leftModified.setBounds(xLabelOffset, yLabelOffset, leftModified.getPreferredSize().width, charHeight);
    xLabelOffset += leftModified.getPreferredSize().width;
    leftUnmodified.setBounds(xLabelOffset, yLabelOffset, leftUnmodified.getPreferredSize().width, charHeight);
    xLabelOffset += leftUnmodified.getPreferredSize().width;
    // Center area
    staticCenter.setBounds(xLabelOffset, yLabelOffset, staticCenter.getPreferredSize().width, charHeight);
    xLabelOffset += staticCenter.getPreferredSize().width;
    // Right area
    rightUnmodified.setBounds(xLabelOffset, yLabelOffset, rightUnmodified.getPreferredSize().width, charHeight);
    xLabelOffset += rightUnmodified.getPreferredSize().width;
    rightModified.setBounds(xLabelOffset, yLabelOffset, rightModified.getPreferredSize().width, charHeight);
    xLabelOffset += rightModified.getPreferredSize().width;
    rightBlank.setBounds(xLabelOffset, yLabelOffset, rightBlank.getPreferredSize().width, charHeight);
    // The final offset becomes the panel width.
    xLabelOffset += rightBlank.getPreferredSize().width;

    // Update the knobs
    if (model.rangeLeft == 0) {
      leftKnob.setIcon(null);
      // Zero bounds keep a hidden knob from ever containing a press point.
      leftKnob.setBounds(0, 0, 0, 0);
    } else if (model.currentLeft == 0) {
      // Bounding by left blank
      leftKnob.setBounds(leftBlank.getX(), yKnobOffset, ICON_WIDTH, ICON_WIDTH);
      // Below the text the icon is flipped vertically so the handle faces the text. At 0 the knob
      // starts at the text's left edge; at rangeLeft it ends ICON_WIDTH short of the center.
      leftKnob.setIcon(model.knobsAboveSlider ? MIN_KNOB_ICON : new MirrorXIcon(MIN_KNOB_ICON));
    } else if (model.currentLeft == model.rangeLeft) {
      // Bounding by left unmodified
      leftKnob.setBounds(leftUnmodified.getX() - ICON_WIDTH, yKnobOffset, ICON_WIDTH, ICON_WIDTH);
      leftKnob.setIcon(model.knobsAboveSlider ? MAX_KNOB_ICON : new MirrorXIcon(MAX_KNOB_ICON));
    } else {
      // Bounding by some middle component  
      if (model.currentLeft > model.initialLeft) {
        // Bounding by left unmodified
        leftKnob.setBounds(leftUnmodified.getX() - ICON_WIDTH/2, yKnobOffset, ICON_WIDTH, ICON_WIDTH);
      } else {
        // Bounding by left modified
        leftKnob.setBounds(leftModified.getX() - ICON_WIDTH/2, yKnobOffset, ICON_WIDTH, ICON_WIDTH);
      }
      // The cut is the start of leftUnmodified when more is cut than initially, else the start of
      // leftModified; the knob is centred on it. When currentLeft equals initialLeft, leftModified
      // is empty and both give the same x.
      leftKnob.setIcon(model.knobsAboveSlider ? KNOB_ICON : new MirrorXIcon(KNOB_ICON));
    }

    if (model.rangeRight == 0) {
      rightKnob.setIcon(null);
      rightKnob.setBounds(0, 0, 0, 0);
    } else if (model.currentRight == model.rangeRight) {
      // Bounding by right unmodified
      rightKnob.setBounds(rightUnmodified.getX(), yKnobOffset, ICON_WIDTH, ICON_WIDTH);
      // Everything on the right is cut, so the knob starts where the right area begins and extends
      // right.
      rightKnob.setIcon(model.knobsAboveSlider ? MIN_KNOB_ICON : new MirrorXIcon(MIN_KNOB_ICON));
    } else if (model.currentRight == 0) {
      // Bounding by right blank
      rightKnob.setBounds(rightBlank.getX() - ICON_WIDTH, yKnobOffset, ICON_WIDTH, ICON_WIDTH);
      rightKnob.setIcon(model.knobsAboveSlider ? MAX_KNOB_ICON : new MirrorXIcon(MAX_KNOB_ICON));
    } else {
      // Bounding by some middle component  
      if (model.currentRight < model.initialRight) {
        // The cut sits at length minus currentRight: the start of rightBlank when fewer are cut
        // than initially, else the start of rightModified; the knob is centred on it.
        rightKnob.setBounds(rightBlank.getX() - ICON_WIDTH/2, yKnobOffset, ICON_WIDTH, ICON_WIDTH);
      } else {
        rightKnob.setBounds(rightModified.getX() - ICON_WIDTH/2, yKnobOffset, ICON_WIDTH, ICON_WIDTH);
      }
      rightKnob.setIcon(model.knobsAboveSlider ? KNOB_ICON : new MirrorXIcon(KNOB_ICON));
    }
    
    // Size the panel
    final Dimension d = new Dimension(xLabelOffset, ICON_WIDTH+charHeight);
    // Without knobs only the text row is needed.
    if (model.rangeLeft == 0 && model.rangeRight == 0) {
      d.height = charHeight;
    }
    // Equal minimum, preferred and maximum sizes stop layout managers from resizing a panel whose
    // children sit at fixed pixels.
    setMinimumSize(d);
    setPreferredSize(d);
    setMaximumSize(d);
    revalidate();
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    // A copy, so the hints and stroke set below do not carry over to later painting.
    final Graphics2D g2d = (Graphics2D)g.create();
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // With margin -1 each offset moves the outline 1 px inside the label bounds, and the stroke is
    // 1 px wide; arrow is how far the tip reaches past the label. E.g. bounds x 40..64: the box
    // spans 40 to 63 and the tip is at x 33.
    float margin = -1f;
    float arrow = 7f;
    // Drawn only while leading characters are restored; the tip points left, into the blank area.
    if (model.drawLeftModifiedArrow && model.isLeftAdded()) {
      final Rectangle bounds = leftModified.getBounds();
      g2d.setColor(model.colorModel.foregroundAdded);
      g2d.setStroke(new BasicStroke(Math.abs(margin)));
      final Path2D path = new Path2D.Float();
      path.moveTo(bounds.getMinX(), bounds.getMinY() - margin);
      path.lineTo(bounds.getMaxX() + margin, bounds.getMinY() - margin);
      path.lineTo(bounds.getMaxX() + margin, bounds.getMaxY() + margin);
      path.lineTo(bounds.getMinX(), bounds.getMaxY() + margin);
      path.lineTo(bounds.getMinX() - arrow, bounds.getCenterY());
      path.closePath();
      g2d.draw(path);
    }
    // Mirror of the left case: the tip points right, past the restored trailing run.
    if (model.drawRightModifiedArrow && model.isRightAdded()) {
      final Rectangle bounds = rightModified.getBounds();
      g2d.setColor(model.colorModel.foregroundAdded);
      g2d.setStroke(new BasicStroke(Math.abs(margin)));
      final Path2D path = new Path2D.Float();
      path.moveTo(bounds.getMinX() - margin, bounds.getMinY() - margin);
      path.lineTo(bounds.getMaxX(), bounds.getMinY() - margin);
      path.lineTo(bounds.getMaxX() + arrow, bounds.getCenterY());
      path.lineTo(bounds.getMaxX(), bounds.getMaxY() + margin);
      path.lineTo(bounds.getMinX() - margin, bounds.getMaxY() + margin);
      path.closePath();
      g2d.draw(path);
    }
  }

  @Override
  public void setFont(Font f) {
    // JPanel's constructor can call this before the label fields are initialized, so each is
    // null-checked.
    super.setFont(f);
    // Propagate change to subcomponents
    if (leftUnmodified != null)
      leftUnmodified.setFont(f);
    if (leftModified != null)
      leftModified.setFont(f);
    if (leftBlank != null)
      leftBlank.setFont(f);
    if (rightUnmodified != null)
      rightUnmodified.setFont(f);
    if (rightModified != null)
      rightModified.setFont(f);
    if (rightBlank != null)
      rightBlank.setFont(f);
    if (staticCenter != null)
      staticCenter.setFont(f);
    // Update character size calculation
    FontRenderContext frc = ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
    // Cell size is taken from one "X", which matches every character only for a monospaced font;
    // drag steps assume that width.
    final Rectangle2D bounds = f.getStringBounds("X", frc);
    // Truncated: a width of 12.6 becomes 12.
    charWidth = (int)bounds.getWidth();
    charHeight = (int)bounds.getHeight();
    // Relayout, since label widths and charHeight may have changed.
    update();
  }

  /**
   * Inverts an icon along the x-axis.
   */
  private static final class MirrorXIcon implements Icon {
    private final Icon icon;

    MirrorXIcon(Icon icon) {
      this.icon = icon;
    }

    @Override
    public int getIconHeight() {
      return icon.getIconHeight();
    }

    @Override
    public int getIconWidth() {
      return icon.getIconWidth();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      Graphics2D g2d = (Graphics2D)g;
      AffineTransform tx = g2d.getTransform();
      // Scale then translate maps a point at y to height - y, so an icon painted at y 0 fills the
      // same rows upside down. The caller's Graphics is changed in place, and its transform is
      // restored afterwards.
      g2d.scale(1, -1);
      g2d.translate(0, -icon.getIconHeight());
      icon.paintIcon(c, g, x, y);
      g2d.setTransform(tx);
    }
  }
}
