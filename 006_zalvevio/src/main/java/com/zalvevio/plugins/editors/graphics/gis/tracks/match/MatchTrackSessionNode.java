/*
 * Draws a track made of a coverage graph band at the top (graphHeight tall) and, below it,
 * fixed-height rows separated by gaps, plus an overlay vertical scroll bar. The presentation model
 * calls setLayout first and then calls the draw callbacks while the base class paints.
 * internalDraw records the visible y range, and isInView and drawRectangle use it to skip
 * off-screen rows. Mouse listeners turn pointer positions into a sequence position and a row and
 * pass hover, highlighting, selection and scroll requests back to the model. The mouse handlers
 * hit-test against the scroll bar shapes that drawScrollBar stores. Graph drawing must run as
 * graphInitialize, then any number of graphDrawTo calls, then graphFinalize, because the first
 * call replaces the Graphics2D transform and the last one restores it.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.AlphabetGlyphInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.LineGraphRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.ScaleStamp;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;

public final class MatchTrackSessionNode extends AbstractTrackSessionNode<MatchTrackSessionRenderer> implements MatchTrackSessionRenderer {
    /**
     * Scroll bar state. GONE hides the bar and turns off its hit testing. INACTIVE draws it at
     * alpha 102 (255 - 60*255/100 in integer maths). ACTIVE draws it at alpha 174 (255 - 81), adds
     * the row range box and allows thumb drags.
     */
    private enum ScrollBarMode {
        GONE, INACTIVE, ACTIVE
    };

    private final static Stroke CLIPPED_STROKE = new BasicStroke(0.5f);
    /**
     * The thumb never gets shorter than this, so it stays grabbable when there are very many rows.
     */
    private final static int SCROLLBAR_THUMB_MIN_HEIGHT = 4;
    private final static int SCROLLBAR_WIDTH = 10;
    /**
     * A pointer within this many units of the trough or range box bounds counts as near and
     * switches the bar to ACTIVE.
     */
    private final static int SCROLLBAR_NEAR_LIMIT = 20;
    /**
     * Rectangles and coverage columns narrower than this on screen are not drawn at all.
     */
    private final static double MIN_WIDTH_TO_DRAW = 0.2;

    /**
     * Reused by the draw callbacks so that no shape is allocated per call; the contents are only
     * meaningful during a single call.
     */
    private final Line2D line = new Line2D.Double();
    private final Rectangle2D rectangle = new Rectangle2D.Double();
    private final ScaleStamp scaleStamp;
    private LineGraphRenderer graphRenderer;
    /**
     * rowRenderHeight is the painted height of a row, rowGap the space between rows, and
     * rowFullHeight their sum. All three are set by setLayout.
     */
    private double rowRenderHeight;
    private double rowGap;
    private double rowFullHeight;
    /**
     * Height of the coverage graph band; row 0 starts at this y.
     */
    private double graphHeight;
    /**
     * Pixels per coverage count. Each graph callback recomputes it as graphHeight divided by that
     * call's maximum.
     */
    private double graphScaleFactorY;
    /**
     * Vertical range of the current paint, recorded in internalDraw and used for culling rows.
     */
    private double minRenderingY;
    private double maxRenderingY;
    private final Rectangle2D box = new Rectangle2D.Double();
    private final GeneralPath gp = new GeneralPath();
    /**
     * Width of a residue's background box, set to nine times scaleX during layout.
     */
    private double width;
    /**
     * alphabet and font act as the cache key for glyphInfo; drawResidue rebuilds glyphInfo only
     * when either reference changes.
     */
    private Alphabet alphabet;
    private Font font;
    private AlphabetGlyphInfo glyphInfo;
    /**
     * When true, residues are drawn with drawString; otherwise the precomputed glyph vectors in
     * glyphInfo are used.
     */
    private boolean drawStringResidue;
    /**
     * Transform saved by graphInitialize and restored by graphFinalize.
     */
    private AffineTransform originalTransform;
    private final AbstractMatchTrackSessionRendererPresentationModel model;
    private ScrollBarMode scrollBarMode = ScrollBarMode.GONE;
    /**
     * Scroll bar shapes from the last drawScrollBar call, with x shifted by offset, for mouse hit
     * testing. scrollRangeBox is null unless the bar was drawn ACTIVE.
     */
    private Shape scrollRangeBox;
    private Shape scrollTrough;
    private Shape scrollThumb;
    private Timer scrollTimer;
    private ScrollAction scrollAction;

    /**
     * Wires up three mouse behaviours: Alt+wheel row scrolling, hover and selection reporting, and
     * scroll bar dragging and auto-repeat.
     */
    public MatchTrackSessionNode(final AbstractMatchTrackSessionRendererPresentationModel model, RendererConfiguration config) {
        super(model, config);
        this.model = model;
        this.scaleStamp = new ScaleStamp();
        this.scrollAction = new ScrollAction();
        // A press in the trough scrolls once at once (in mousePressed). While the button stays
        // down, the timer repeats the step after 300 ms and then every 60 ms.
        this.scrollTimer = new Timer(60, scrollAction);
        this.scrollTimer.setInitialDelay(300);
        addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // The wheel scrolls rows only while Alt is held, and Shift asks for a fast scroll.
                // Plain wheel events are left for other listeners.
                if (e.isAltDown()) {
                    model.verticalScroll(e.getWheelRotation(), e.isShiftDown());
                }
            }
        });
        addMouseInputListener(new MouseInputAdapter() {
            // draggingThumb and thumbPressedYOffset last for one press-drag-release cycle.
            // isInside tracks whether the pointer is over the node, so that release can refresh
            // the hover state.
            private boolean draggingThumb;
            private double thumbPressedYOffset;
            private boolean isInside = false;

            public void mouseMoved(MouseEvent e) {
                isInside = true;
                ClcMouseEvent event = (ClcMouseEvent) e;
                double x = event.getDoubleX();
                // Positions exist only between the provider's start and end coordinates. Outside
                // them the hover position is cleared and no row highlighting is marked.
                double startCoord=currentPositionProvider.getStartCoordinate(scaleX);
                double endCoord = currentPositionProvider.getEndCoordinate(scaleX);
                if (x < startCoord || endCoord < x) { // Mouse outside the alignment graphics
                    model.setMouseHoverPosition(e, null);
                } else {
                    int pos = getPosition(x);
                    model.setMouseHoverPosition(e, pos);
                    // The row is -1 over the graph band. It is not limited to the number of rows,
                    // so the model gets whatever index the y gives.
                    int row = getRowFromEvent(event);
                    model.setMarkedHighlighting(pos, row);
                }
                // While a thumb drag is in progress the bar stays ACTIVE even if the pointer moves
                // far away from it.
                scrollBarMode = draggingThumb || isNearScrollBar(event) ? ScrollBarMode.ACTIVE : ScrollBarMode.INACTIVE;
            }

            // A press starts a thumb drag only when the bar is ACTIVE and the press hits the thumb
            // or the range box next to it.
            private boolean canStartScrollDrag(ClcMouseEvent event) {
                return scrollBarMode == ScrollBarMode.ACTIVE && (scrollThumb.contains(event.getDoubleX(), event.getDoubleY()) || scrollRangeBox != null && scrollRangeBox.contains(event.getDoubleX(), event.getDoubleY()));
            }

            private boolean isInsideScrollBar(ClcMouseEvent event) {
                return scrollBarMode != ScrollBarMode.GONE && scrollTrough != null && scrollTrough.contains(event.getDoubleX(), event.getDoubleY());
            }

            // Compares the pointer with the bounding boxes of the trough and the range box, each
            // grown by SCROLLBAR_NEAR_LIMIT on every side.
            private boolean isNearScrollBar(ClcMouseEvent event) {
                if (scrollBarMode != ScrollBarMode.GONE && scrollTrough != null) {
                    return isNearShape(event, scrollTrough) || (scrollRangeBox != null && isNearShape(event, scrollRangeBox));
                }
                return false;
            }

            private boolean isNearShape(ClcMouseEvent event, Shape shape) {
                Rectangle2D bounds = shape.getBounds2D();
                return event.getDoubleX() >= bounds.getX() - SCROLLBAR_NEAR_LIMIT && event.getDoubleX() <= bounds.getMaxX() + SCROLLBAR_NEAR_LIMIT && event.getDoubleY() >= bounds.getY() - SCROLLBAR_NEAR_LIMIT && event.getDoubleY() <= bounds.getMaxY() + SCROLLBAR_NEAR_LIMIT;
            }

            // Rows are counted from the bottom of the graph band. For example, with graphHeight 50
            // and rowFullHeight 10, y = 73 gives floor(23 / 10) = 2.
            private int getRowFromEvent(ClcMouseEvent event) {
                if (event.getDoubleY() < graphHeight) {
                    return -1;
                }
                int row = (int) Math.floor((event.getDoubleY() - graphHeight) / rowFullHeight);
                return row;
            }

            private int getPosition(double x) {
                // Looks up the position for a point half a position width to the left of x, not
                // for x itself.
                return currentPositionProvider.getPosition(x - 0.5 * currentPositionProvider.getPositionWidth(scaleX), scaleX);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                mouseMoved(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                model.setMouseHoverPosition(e, null);
                model.clearMarkedHighlighting();
                scrollBarMode = ScrollBarMode.GONE;
                isInside = false;
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Selection handling runs before the scroll bar checks, so even a press on the bar
                // first updates the selection state.
                updateSelection(e);
                ClcMouseEvent event = (ClcMouseEvent) e;
                draggingThumb = canStartScrollDrag(event);
                // The offset between the pointer and the top of the thumb is kept so that the
                // thumb doesn't jump to the pointer during the drag.
                if (draggingThumb) {
                    thumbPressedYOffset = event.getDoubleY() - scrollThumb.getBounds2D().getY();
                    model.stopAutoPan();
                    e.consume();
                } else if (isInsideScrollBar(event) && e.getButton() == MouseEvent.BUTTON1) {
                    boolean aboveThumb = event.getDoubleY() < scrollThumb.getBounds2D().getY();
                    boolean fastScroll = (e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0;
                    model.verticalScroll(aboveThumb ? -1 : +1, fastScroll);
                    model.stopAutoPan();
                    scrollAction.update(aboveThumb, fastScroll);
                    scrollTimer.start();
                    e.consume();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                updateSelection(e);
                // Ends either a thumb drag or trough auto-repeat. mouseMoved recomputes the bar
                // mode only if the pointer is still inside, since mouseExited has already set it
                // to GONE.
                if (draggingThumb || scrollTimer.isRunning()) {
                    draggingThumb = false;
                    scrollTimer.stop();
                    if (isInside) {
                        mouseMoved(e);
                    }
                    e.consume();
                }
            }

            private void updateSelection(MouseEvent e) {
                // The popup trigger can come with either the press or the release, so this runs
                // for both. Over a row it selects that position and row; over the graph band it
                // clears the selection. An ordinary press clears the selection.
                if (e.isPopupTrigger()) {
                    ClcMouseEvent evnt = ClcMouseEvent.cast(e);
                    int row = getRowFromEvent(evnt);
                    if (row < 0) {
                        model.clearSelectionHighlighting();
                    } else {
                        model.setSelectedHighlighting(getPosition(evnt.getDoubleX()), row);
                    }
                } else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                    model.clearSelectionHighlighting();
                }
            }

            public void mouseDragged(MouseEvent e) {
                // Reacts only when button 1 is the only modifier held. The new thumb top is scaled
                // to a scroll fraction over the free travel (trough height minus thumb height).
                // For example, a travel of 160 with the thumb top at 80 gives 0.5. The fraction is
                // clamped to 0..1.
                if (draggingThumb && e.getModifiersEx() == MouseEvent.BUTTON1_DOWN_MASK) {
                    ClcMouseEvent event = (ClcMouseEvent) e;
                    double newThumbTop = event.getDoubleY() - graphHeight - thumbPressedYOffset;
                    double scrollRange = scrollTrough.getBounds2D().getHeight() - scrollThumb.getBounds2D().getHeight();
                    double fraction = Math.min(1.0, Math.max(0.0, newThumbTop / scrollRange));
                    model.setVerticalScroll(fraction);
                    e.consume();
                }
                // The hover position is cleared on every drag, whether or not the thumb is being
                // dragged.
                model.setMouseHoverPosition(e, null);
            }
        });
    }

    @Override
    public boolean hasScales() {
        return true;
    }

    @Override
    protected void doLayoutInner() {
        // Each residue background box spans nine times the current horizontal scale.
        this.width = scaleX * 9;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
        // The bounds are stored before the base class draws, because the draw callbacks it
        // triggers use them for culling.
        minRenderingY = minY;
        maxRenderingY = maxY;
        return super.internalDraw(g2d, drawOutline, drawingLayer, minX, maxX, minY, maxY);
    }

    @Override
    public void setLayout(double totalHeight, int rows, double rowHeight, double rowGap, double graphHeight) {
        setMinY(0);
        setMaxY(totalHeight);
        this.rowRenderHeight = rowHeight;
        this.rowGap = rowGap;
        this.graphHeight = graphHeight;
        this.rowFullHeight = rowHeight + rowGap;
    }

    @Override
    public void drawCoverageMetadata(Font font, String maxCoverage, boolean showTitle) {
        g2d.setFont(font);
        g2d.setColor(Color.BLACK);
        // The scale stamp is labelled with the maximum coverage. The optional title goes to the
        // left of the node, 11 units past the parent's full x offset, and is centred vertically in
        // the graph band.
        scaleStamp.stamp(g2d, this, null, maxCoverage);
        if (showTitle) {
            String title = "Coverage";
            GlyphVector glyphs = font.createGlyphVector(g2d.getFontRenderContext(), title);
            Rectangle2D glyphBounds = glyphs.getVisualBounds();
            g2d.drawGlyphVector(glyphs, (float) (-glyphBounds.getWidth() - parent.getGlobalFullOffsetX() - 11), (float) (getMinY() + (graphHeight + glyphBounds.getHeight()) / 2));
        }
    }

    @Override
    public void drawScrollBar(int topRow, int visibleRows, int totalRows) {
        // The bar is hidden when every row fits and the view is at the top. Nothing here makes it
        // visible again: only mouseMoved moves the mode out of GONE, so the bar shows up once the
        // pointer moves over the node.
        if (visibleRows >= totalRows && topRow == 0) {
            scrollBarMode = ScrollBarMode.GONE;
        }
        if (scrollBarMode == ScrollBarMode.GONE) {
            return;
        }

        // Antialiasing is turned off so that the one-unit borders stay crisp. The original hint is
        // restored at the end.
        Object orgAntialising = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        // Calculating the variables
        int scrollWidth = SCROLLBAR_WIDTH;
        // The trough runs from just below the graph band to the bottom of the node.
        int scrollHeight = (int) (getMaxY() - graphHeight + 2 - 2);
        Rectangle2D clipBounds = g2d.getClip().getBounds2D();
        double scrollX = clipBounds.getMaxX() - scrollWidth;
        // Removes the fractional part of the device x, so the bar lands on a whole pixel. For
        // example, scrollX 500.3 with a translation of 10 becomes 500.0.
        scrollX -= (scrollX + g2d.getTransform().getTranslateX()) % 1;
        double scrollY = (int) graphHeight + 2;
        // The thumb length matches the fraction of rows visible. For example, a height of 200 with
        // 20 of 100 rows visible gives 40, and it is never below 4.
        float thumbHeight = Math.max(SCROLLBAR_THUMB_MIN_HEIGHT, Math.round(scrollHeight * (float) visibleRows / (float) totalRows));
        // The thumb offset is placed in proportion over the free travel. Continuing the example,
        // topRow 40 gives (200 - 40) * 40 / 80 = 80.
        float thumbOffset = Math.round((scrollHeight - thumbHeight) * topRow / (float) (totalRows - visibleRows));

        int alpha = (255 - ((scrollBarMode == ScrollBarMode.ACTIVE ? 32 : 60) * 255) / 100);

        Color troughBorderColor = new Color(0x6F, 0x6F, 0x6F, alpha);
        Color troughFillColor = new Color(0xAC, 0xAC, 0xAC, alpha);
        Color thumbBorderColor = new Color(0x5D, 0x5D, 0x5D, alpha);
        Color thumbFillColor = new Color(0x7A, 0x7A, 0x7A, alpha);

        // Borders are drawn one unit smaller than the extent and fills two units smaller, so each
        // border stroke covers the outer edge of its fill.
        Rectangle2D.Double trough = new Rectangle2D.Double(scrollX, scrollY, scrollWidth - 1, scrollHeight - 1);
        Rectangle2D.Double troughFill = new Rectangle2D.Double(scrollX, scrollY, scrollWidth - 2, scrollHeight - 2);
        Rectangle2D.Double thumb = new Rectangle2D.Double(scrollX, scrollY + thumbOffset, scrollWidth - 1, thumbHeight - 1);
        Rectangle2D.Double thumbFill = new Rectangle2D.Double(scrollX, scrollY + thumbOffset, scrollWidth - 2, thumbHeight - 2);

        g2d.setColor(troughFillColor);
        g2d.fill(troughFill);
        g2d.setColor(troughBorderColor);
        g2d.draw(trough);
        g2d.setColor(thumbFillColor);
        g2d.fill(thumbFill);
        g2d.setColor(thumbBorderColor);
        g2d.draw(thumb);

        if (scrollBarMode == ScrollBarMode.ACTIVE) {
            // Draw range box
            String rangeBoxText = (topRow + 1) + "-" + (topRow + visibleRows);
            GlyphVector rangeBoxGlyphVector = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), rangeBoxText);
            int textHeight = (int) rangeBoxGlyphVector.getVisualBounds().getHeight();
            int textWidth = g2d.getFontMetrics().stringWidth(rangeBoxText);
            int rangeBoxWidth = textWidth + 6;
            int rangeBoxHeight = textHeight + 6;
            double rangeBoxX = scrollX - rangeBoxWidth - 2;
            // The range box sits 2 units left of the trough, level with the top of the thumb, but
            // is moved up when it would reach below the bottom of the trough.
            double rangeBoxY = Math.min(thumb.getY(), trough.getMaxY() - rangeBoxHeight);
            Rectangle2D.Double rangeBox = new Rectangle2D.Double(rangeBoxX, rangeBoxY, rangeBoxWidth - 1, rangeBoxHeight - 1);
            Color rangeBoxBorderColor = new Color(0x5C5CF2);
            Color rangeBoxFillColor = new Color(0xE1E1E1);
            g2d.setColor(rangeBoxFillColor);
            g2d.fill(rangeBox);
            g2d.setColor(rangeBoxBorderColor);
            g2d.draw(rangeBox);
            g2d.setColor(Color.BLACK);
            g2d.drawGlyphVector(rangeBoxGlyphVector, (float) rangeBoxX + 2, (float) rangeBoxY + 3 + textHeight);
            // The stored shapes are shifted by offset so that the mouse handlers can compare them
            // with event coordinates. The shapes that were drawn keep unshifted coordinates.
            rangeBox.x += offset;
            scrollRangeBox = rangeBox;
        } else {
            scrollRangeBox = null;
        }

        trough.x += offset;
        thumb.x += offset;
        scrollTrough = trough;
        scrollThumb = thumb;
 
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, orgAntialising);
    }

    @Override
    public void drawLine(Color color, Stroke stroke, int start, int end, double row) {
        if (!isInView(row)) {
            return;
        }

        double y = getRowCenter(row);
        double x1 = pos2Canvas(Math.max(this.start, start), RenderPosition.DIRECTION_FORWARD);
        double x2 = pos2Canvas(Math.min(this.end, end), RenderPosition.DIRECTION_BACKWARD);

        // Widen a zero-length line slightly so that it stays visible
        if (start == end) {
            final double margin = this.getCurrentPositionProvider().getPositionWidth(scaleX) * 0.1;
            x1 -= margin;
            x2 += margin;
        }

        line.setLine(x1, y, x2, y);
        g2d.setColor(color);
        g2d.setStroke(stroke);
        g2d.draw(line);
    }

    @Override
    public void drawLineBelowRow(Color color, Stroke stroke, int start, int end, double row) {
        if (!isInView(row)) {
            return;
        }

        final Object orgAntialising = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        double y1 = getRowCenter(row);
        double y2 = getRowCenter(row + 1);
        // The line is drawn midway between this row and the next one
        double y = y1 + (y2 - y1) / 2;
        final double verticalLineHeight = getRowFullHeight() * 0.1;
        final double x1 = residue2Canvas(Math.max(this.start, start));
        final double x2 = residue2Canvas(Math.min(this.end, end));
        gp.reset();
        if (start != Integer.MIN_VALUE) {
            gp.moveTo(x1, y + verticalLineHeight);
            gp.lineTo(x1, y);
        } else {
            gp.moveTo(x1, y);
        }
        gp.lineTo(x2, y);

        if (end != Integer.MAX_VALUE) {
            gp.lineTo(x2, y - verticalLineHeight);
        }
        g2d.setColor(color);
        g2d.setStroke(stroke);
        g2d.draw(gp);

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, orgAntialising);
    }

    @Override
    public void drawRectangle(Color color, int start, int end, double row) {
        if (!isInView(row)) {
            return;
        }

        double y = getRowTop(row) + 0.5 * rowGap;
        if (y + rowRenderHeight < minRenderingY || maxRenderingY < y) {
            return; // Not visible
        }

        double x = pos2Canvas(start, RenderPosition.DIRECTION_FORWARD);
        double width = pos2Canvas(end, RenderPosition.DIRECTION_BACKWARD) - pos2Canvas(start, RenderPosition.DIRECTION_FORWARD);
        if (width < MIN_WIDTH_TO_DRAW) {
            return;
        }
        rectangle.setRect(x, y, width, rowRenderHeight);
        g2d.setColor(color);
        g2d.fill(rectangle);
    }

    @Override
    public void renderRowCountLimited(Font font, String message) {
        Rectangle2D clipBounds = g2d.getClip().getBounds2D();
        double displayYPos = getMaxY() - 15;
        double textWidth = g2d.getFont().getStringBounds(message, g2d.getFontRenderContext()).getWidth();
        double displayXPos = clipBounds.getMinX() + (clipBounds.getWidth() - textWidth) / 2.0;
        g2d.setFont(font);
        g2d.setColor(Color.BLACK);
        g2d.drawString(message, (float) displayXPos, (float) displayYPos);
    }

    @Override
    public void renderMissingData(int insStart, int insEnd, String text, Font font, Color color) {
        double startPos = pos2Canvas(insStart, RenderPosition.DIRECTION_NO);
        double endPos = pos2Canvas(insEnd, RenderPosition.DIRECTION_NO);
        double textWidth = font.getStringBounds(text, g2d.getFontRenderContext()).getWidth();
        double displayPos = startPos + (endPos - startPos - textWidth) / 2;
        g2d.setColor(color);
        g2d.setFont(font);
        g2d.drawString(text, (float) displayPos, (float) (getMaxY() - getMinY()) / 2);
    }

    @Override
    public void drawRowHighlighting(int start, int end, int row, Color highlightColor) {
        if (drawingLayer != DrawingLayer.MOUSE_HOVER) {
            return;
        }
        if (!isInView(row)) {
            return;
        }

        drawRectangle(highlightColor, start, end, row);
    }

    @Override
    public void drawRowSelection(int start, int end, double row, Color highlightColor) {
        if (isInView(row) && drawingLayer != DrawingLayer.MOUSE_HOVER) {
            drawRectangle(highlightColor, start, end, row);
        }
    }

    @Override
    public void drawResidue(int pos, byte residue, boolean drawAsDot, Alphabet alphabet, Font font, Color fgColor, Color bgColor, double row) {
        if (!isInView(row)) {
            return;
        }

        if (this.alphabet != alphabet || this.font != font) {
            this.alphabet = alphabet;
            this.font = font;
            glyphInfo = GraphicsTools.getCharGlyphInfo(font, g2d.getFontRenderContext(), alphabet);
        }
        double x = residue2Canvas(pos);
        double y = getRowTop(row);
        if (bgColor != null) {
            // The background box is centred on the residue's x, starts half a gap below the row
            // top and is a full row (rowFullHeight) tall.
            box.setRect(x - width / 2, y + 0.5 * rowGap, width, rowFullHeight);
            g2d.setColor(bgColor);
            g2d.fill(box);
        }

        if (fgColor != null) {
            g2d.setColor(fgColor);
            drawResidue(alphabet, residue, drawAsDot, x, y);
        }
    }

    private void drawResidue(Alphabet alphabet, byte residue, boolean drawAsDot, double x, double y) {
        if (drawStringResidue) {
            drawStringResidue(alphabet, residue, drawAsDot, x, y);
        } else {
            drawGlyphVectorResidue(residue, drawAsDot, x, y);
        }
    }

    @Override
    public void drawHiddenInsertion(int inGapBeforeInsPos, double row) {
        if (!isInView(row)) {
            return;
        }

        double x = pos2Canvas(inGapBeforeInsPos, RenderPosition.DIRECTION_BACKWARD);
        double y1 = getRowTop(row);
        double y2 = getRowTop(row + 1);
        g2d.setStroke(LineType.LINE.createStroke(LineWidth.WIDE));
        line.setLine(x, y1, x, y2);
        g2d.setColor(Color.BLACK);
        g2d.draw(line);
    }

    /**
     * Used for filling the coverage graph
     * @param color the fill color
     * @param insPos insertion position
     * @param rowFrom the row count the rectangle starts from. Scaled to the graph height.
     * @param rowTo the row count the rectangle is filled to. Scaled to the graph height.
     * @param maxRows the number of coverage rows. Used for scaling
     */
    @Override
    public void drawRectangleInCoverageGraph(Color color, int insPos, int rowFrom, int rowTo, int maxRows) {
        // Worked example: graphHeight 50 and maxRows 100 give 0.5 per row, so rowFrom 10 and rowTo
        // 30 give y = 50 - 15 = 35 and height 10.
        double width = currentPositionProvider.getPositionWidth(scaleX);
        if (currentPositionProvider.getPositionWidth(scaleX) < MIN_WIDTH_TO_DRAW) {
            return;
        }
        graphScaleFactorY = graphHeight / maxRows;
        double y = graphHeight - graphScaleFactorY * rowTo;
        double x = pos2Canvas(insPos, RenderPosition.DIRECTION_BACKWARD);
        double height = graphScaleFactorY * (rowTo - rowFrom);
        /* It is sometimes possible, "y + height" is larger than graphHeight 
          as the result of round hence it must be verified.
          If this happens then:
          - If the height is larger than 1 then the height is floored otherwise
          - the y coordinate is floored
        */
        if (round(y) + ceil(height) > graphHeight) {
            if (height > 1) {
                height = Math.floor(height);
            }
            if (round(y) + ceil(height) > graphHeight) {
                y = Math.floor(y);
            }
        }
        // x and y are rounded, and width and height rounded up, so that neighbouring columns meet
        // with no gap between them.
        rectangle.setRect(round(x), round(y), ceil(width), ceil(height));
        g2d.setColor(color);
        g2d.fill(rectangle);
    }

    private int round(double coordinate) {
        return (int) Math.round(coordinate);
    }

    private int ceil(double coordinate) {
        return (int) Math.ceil(coordinate);
    }

    @Override
    public void drawHiddenInsertionsInCoverageGraph(Color color, int inGapBeforeInsPos, int rowFrom, int rowTo, int maxRows) {
        if (currentPositionProvider.getPositionWidth(scaleX) < MIN_WIDTH_TO_DRAW) {
            return;
        }
        graphScaleFactorY = graphHeight / maxRows;
        double x = pos2Canvas(inGapBeforeInsPos, RenderPosition.DIRECTION_BACKWARD);
        double yFrom = graphHeight - rowFrom * graphScaleFactorY;
        double yTo = graphHeight - rowTo * graphScaleFactorY;
        double height = yFrom - yTo;
        g2d.setStroke(LineType.LINE.createStroke(LineWidth.WIDE));
        if (height <= 1) {
            line.setLine(x, yTo, x, yTo - 1);
            g2d.setColor(Color.WHITE);

            g2d.draw(line);
        }
        g2d.setColor(color);
        line.setLine(x, yFrom, x, yTo);
        g2d.draw(line);
    }

    private void drawStringResidue(Alphabet alphabet, byte residue, boolean drawAsDot, double x, double y) {
        // A residue byte of -1 is drawn as "-" at the gap offset. drawAsDot draws "." at the dot
        // offset. Any other byte indexes the per-residue x offsets. The baseline is the row top
        // plus 7 plus glyphInfo.offsetY.
        if (residue != -1) {
            if (drawAsDot) {
                g2d.drawString(".", (float) (x + glyphInfo.dotOffsetX), (float) (y + 7 + glyphInfo.offsetY));
            } else {
                String residueChar = new String(alphabet.getCharNames(new byte[] { residue }));
                g2d.drawString(residueChar, (float) (x + glyphInfo.offsetX[residue]), (float) (y + 7 + glyphInfo.offsetY));
            }
        } else {
            g2d.drawString("-", (float) (x + glyphInfo.gapOffsetX), (float) (y + 7 + glyphInfo.offsetY));
        }
    }

    private void drawGlyphVectorResidue(byte residue, boolean drawAsDot, double x, double y) {
        // Uses the same offsets as drawStringResidue, but draws the glyph vectors held in
        // glyphInfo instead of building strings.
        if (residue != -1) {
            if (drawAsDot) {
                g2d.drawGlyphVector(glyphInfo.dotGlyph, (float) (x + glyphInfo.dotOffsetX), (float) (y + 7 + glyphInfo.offsetY));
            } else {
                g2d.drawGlyphVector(glyphInfo.glyphs[residue], (float) (x + glyphInfo.offsetX[residue]), (float) (y + 7 + glyphInfo.offsetY));
            }
        } else {
            g2d.drawGlyphVector(glyphInfo.gapGlyph, (float) (x + glyphInfo.gapOffsetX), (float) (y + 7 + glyphInfo.offsetY));
        }
    }

    @Override
    public void graphInitialize(int maxCount, LineGraphRenderer.GraphTypeEnum type) {
        graphScaleFactorY = graphHeight / maxCount;
        originalTransform = g2d.getTransform();
        g2d.translate(0.0, graphHeight);
        g2d.scale(1, -graphScaleFactorY);
        g2d.setStroke(LineGraphRenderer.GRAPH_STROKE_DEFAULT);
        graphRenderer = new LineGraphRenderer(g2d, type, maxCount);
    }

    /**
     * Returns whether the given row is in the visible area for the alignment
     * result (more or less). 
     * @param row row number starting at 0 
     * @return whether the given row is visible
     */
    private boolean isInView(double row) {
        double y = getRowCenter(row);
        return Math.max(minRenderingY, graphHeight) <= y + rowFullHeight && y - rowFullHeight <= maxRenderingY;
    }

    @Override
    public void graphDrawTo(int position, int count) {
        // The provider coordinate of the position is reduced by offset before it is handed to the
        // graph renderer.
        double beforePosX = currentPositionProvider.getCoordinate(position, RenderPosition.DIRECTION_BACKWARD, scaleX)
                - offset;
        graphRenderer.drawTo((float) beforePosX, count);
    }

    @Override
    public void graphFinalize(Color lineColor, Color fillColor, boolean highlight) {
        // The renderer is finalized with false as its third argument, and then the transform saved
        // in graphInitialize is put back.
        graphRenderer.finalize(lineColor, fillColor, false, highlight);
        g2d.setTransform(originalTransform);
    }

    @Override
    public void sequenceClippedAtLeftEdge(int row) {
        // Marks a row clipped at the left with an open chevron whose tip is at the row centre. The
        // half height is at most 3.75; for example, rowRenderHeight 4 gives 1.5, and the width is
        // then 2.
        double halfHeight = Math.min(3.75, rowRenderHeight / 2 - 0.5);
        double width = halfHeight + 0.5;
        gp.reset();
        double offset = pos2Canvas(0, RenderPosition.DIRECTION_FORWARD);
        double y = getRowCenter(row);
        gp.moveTo(-(float) offset, (float) (y + halfHeight));
        gp.lineTo(-(float) (width - offset), (float) y);
        gp.lineTo(-(float) offset, (float) (y - halfHeight));
        g2d.setColor(Color.BLACK);
        g2d.setStroke(CLIPPED_STROKE);
        g2d.draw(gp);
    }

    @Override
    public void sequenceClippedAtRightEdge(int row) {
        double halfHeight = Math.min(3.75, rowRenderHeight / 2 - 0.5);
        double width = halfHeight + 0.5;
        gp.reset();
        double y = getRowCenter(row);
        double offset = pos2Canvas(currentPositionProvider.getEndPosition().position, RenderPosition.DIRECTION_BACKWARD);
        gp.moveTo((float) offset, (float) (y + halfHeight));
        gp.lineTo((float) (offset + width), (float) y);
        gp.lineTo((float) offset, (float) (y - halfHeight));
        g2d.setColor(Color.BLACK);
        g2d.setStroke(CLIPPED_STROKE);
        g2d.draw(gp);
    }

    @Override
    public void circularWrappedAtLeftEdge(int row) {
    	// Draws two chevrons 2 units apart to mark a circular wrap. Because width is capped at
    	// chevronSpacing (2), the one-unit shift tx always applies.
    	final double halfHeight = Math.min(3.75, rowRenderHeight/2-0.5);
    	final double chevronSpacing = 2;
    	double width = Math.min(halfHeight + 0.5, chevronSpacing);		

    	gp.reset();
		final double offset = pos2Canvas(0, RenderPosition.DIRECTION_FORWARD);
		final double y = getRowCenter(row);
		final float tx = (width <= 3) ? -1 : 0;
		gp.moveTo(tx+(float)-offset,			(float)(y+halfHeight));
		gp.lineTo(tx+(float)-(width-offset),	(float)y);
		gp.lineTo(tx+(float)-offset,			(float)(y-halfHeight));
		gp.moveTo(tx+(float)-(offset+chevronSpacing),			(float)(y+halfHeight));
		gp.lineTo(tx+(float)-(width-offset +chevronSpacing),	(float)y);
		gp.lineTo(tx+(float)-(offset+chevronSpacing),	(float)(y-halfHeight));
		g2d.setColor(Color.BLACK);
		g2d.setStroke(CLIPPED_STROKE);
		g2d.draw(gp);
    }

    @Override
    public void circularWrappedAtRightEdge(int row) {
    	// Mirrors circularWrappedAtLeftEdge at the end position, shifted one unit to the right.
    	final double halfHeight = Math.min(3.75, rowRenderHeight/2-0.5);
    	final double chevronSpacing = 2;
    	double width = Math.min(halfHeight + 0.5, chevronSpacing);		

    	gp.reset();
		final double y = getRowCenter(row);
		final double offset = pos2Canvas(currentPositionProvider.getEndPosition().position, RenderPosition.DIRECTION_BACKWARD);
		
		final float tx = (width <= 3) ? 1 : 0;
		gp.moveTo(tx+(float)offset,				(float)(y+halfHeight));
		gp.lineTo(tx+(float)(offset+width),		(float)y);
		gp.lineTo(tx+(float)offset,				(float)(y-halfHeight));
		gp.moveTo(tx+(float)(offset+chevronSpacing),				(float)(y+halfHeight));
		gp.lineTo(tx+(float)(offset+width+chevronSpacing),	(float)y);
		gp.lineTo(tx+(float)(offset+chevronSpacing),				(float)(y-halfHeight));

		g2d.setColor(Color.BLACK);
		g2d.setStroke(CLIPPED_STROKE);
		g2d.draw(gp);
    }

    /**
     * Row geometry starts at the bottom of the graph band. getRowTop and getRowCenter map a row
     * index to y, and getRow maps y back to a fractional row.
     */
    private double getRowCenter(double row) {
        return graphHeight + (row + 0.5) * rowFullHeight;
    }

    public double getRowTop(double row) {
        return graphHeight + row * rowFullHeight;
    }

    /**
     * Returns the value left by the most recent graph callback.
     */
    public double getGraphScaleFactor() {
        return graphScaleFactorY;
    }

    public double getRowFullHeight() {
        return rowFullHeight;
    }

    public double getRow(double y) {
        return (y - graphHeight) / rowFullHeight;
    }

    public void setPreferredGraphHeight(int preferredGraphHeight) {
        model.setPreferredGraphHeight(preferredGraphHeight);
    }

    @Override
    public boolean canRenderSymbols() {
        return 1 <= scaleX;
    }

    @Override
    public double getHeight() {
        return getMaxY();
    }

    public boolean isDrawStringResidue() {
        return drawStringResidue;
    }

    public void setDrawStringResidue(boolean drawStringResidue) {
        this.drawStringResidue = drawStringResidue;
    }

    /**
     * Timer callback that repeats the last trough scroll. mousePressed calls update before
     * starting the timer, so the direction and speed match the press.
     */
    private final class ScrollAction implements ActionListener {
        public boolean scrollUp;
        public boolean fastScroll;

        @Override
        public void actionPerformed(ActionEvent e) {
            model.verticalScroll(scrollUp ? -1 : +1, fastScroll);
        }

        public void update(boolean scrollUp, boolean fastScroll) {
            this.scrollUp = scrollUp;
            this.fastScroll = fastScroll;
        }
    }

}
