/*
 * Draws an amino acid track onto the inherited Graphics2D and answers mouse events by hit-testing
 * against what it drew. initRendering must run first in each pass, because it stores the insertion
 * position provider that every coordinate conversion uses and, on a full pass, empties the hit
 * index and the symbol-group map. drawAminoAcidSymbol builds a forward or backward box for each
 * symbol, paints its fill, outline, letter and index, and records the box under its group identity
 * and in renderedAminoAcids. The mouse handlers turn x back into a position, query that index, and
 * hand the matching group to the presentation model.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.editors.graphics.sequence.AgnosticMouseHandler;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.aminoacid.AminoAcidColorModeModel;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.PlatformAgnosticMouseAdapter;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackObjectQueryContainer;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class AminoAcidTrackSessionNode extends
        AbstractTrackSessionNode<AminoAcidTrackSessionRenderer> implements
        AminoAcidTrackSessionRenderer, AgnosticMouseHandler {

    /**
     * Maps symbol bytes to Symbol objects whose character is drawn inside each box.
     */
    private Alphabet proteinAlphabet = AlphabetTools.getProteinAlphabet();

    /**
     * The two half-transparent greys form the vertical gradient that fills variant backgrounds in
     * drawBackground.
     */
    private Color aminoAcidBackground1 = new Color(200, 200, 200, 128);
    private Color aminoAcidBackground2 = new Color(250, 250, 250, 128);

    /**
     * Set by initRendering and null before it; all position-to-canvas conversions, including those
     * made by boxes through the translator, go through it.
     */
    private InsertionPositionProvider insPoser;

    private AminoAcidColorModeModel aminoAcidColorModel;

    private AminoAcidTrackSessionRendererPresentationModel model;

    /**
     * Hit-test index of drawn boxes keyed by insertion positions minus one, queried by the mouse
     * handlers.
     */
    private TrackObjectQueryContainer<AminoAcidHighlightGroupInfo> renderedAminoAcids = new TrackObjectQueryContainer<>();

    /**
     * Identity map, so group keys match by reference and not by equals; each list's last element
     * becomes the predecessor of the next box drawn in that group.
     */
    private Map<Object, List<AminoAcidSymbolBox>> symbolGroups = new IdentityHashMap<>();
    private final AminoAcidHighlightGroupInfoFactory aminoAcidHighlightGroupInfoFactory;

    public AminoAcidTrackSessionNode(AminoAcidTrackSessionRendererPresentationModel model, RendererConfiguration config, AminoAcidHighlightGroupInfoFactory aminoAcidHighlightGroupInfoFactory) {
        super(model, config);
        aminoAcidColorModel = model.getAminoAcidColorModel();
        this.model = model;
        this.aminoAcidHighlightGroupInfoFactory = aminoAcidHighlightGroupInfoFactory;
        // Routes mouse events to the handle methods below.
        addMouseInputListener(new PlatformAgnosticMouseAdapter(this));
    }

    @Override
    public boolean hasScales() {
        return false;
    }

    @Override
    public AminoAcidDrawingResult drawAminoAcidSymbol(final int refStartPosition, final int refEndPosition, final double yPosition, final AminoAcidSymbolData symbol, RenderPosition.RenderPositionDirection direction, boolean first, boolean last, double height, final Interval intersectingInterval, final Object symbolGroupIdentity) {

        // Looks up the last box drawn in the same group so the new box can be laid out after it.
        AminoAcidSymbolBox latest = null;
        if(symbolGroupIdentity != null) {
            List<AminoAcidSymbolBox> list = symbolGroups.get(symbolGroupIdentity);
            if (list != null){
                latest = list.get(list.size()-1);
            }
        }

        AminoAcidSymbolBox symbolBox;
        // The predecessor is cast to the same subclass, so all boxes in one group must share a
        // direction.
        if (direction == RenderPosition.DIRECTION_FORWARD) {
            symbolBox = new ForwardAminoAcidSymbolBox(yPosition, first, last, false, symbol, new PositionToCanvasTranslatorImpl(), refStartPosition, refEndPosition, height, (ForwardAminoAcidSymbolBox)latest);
        } else {
            symbolBox = new BackwardAminoAcidSymbolBox(yPosition, first, last, false, symbol, new PositionToCanvasTranslatorImpl(), refStartPosition, refEndPosition, height, (BackwardAminoAcidSymbolBox)latest);
        }

        Color fillColor = getFillColor(symbol);


        Color outlineColor = ColorTools.getOutlineColor(fillColor);

        // Splits the symbol around an insertion and draws the two pieces recursively. They are
        // linked by using this box as their group key, and the recursive calls pass no interval,
        // so recursion stops there. For example, with interval 100..105, skew 0 and a symbol
        // spanning 98..110, it draws 98..100 and 105..110 and then a caret between the insertion
        // positions of 100 and 105.
        if (intersectingInterval != null) {
            symbol.setSplit(true);


            int intervalMin = intersectingInterval.getFirstPos().getMin() - symbolBox.getFrameshiftCoordinateSkew();
            // The left piece is skipped when the insertion begins exactly at the symbol's start.
            if(refStartPosition != intervalMin) {
                drawAminoAcidSymbol(refStartPosition, intervalMin, yPosition, symbol, direction, first, last, height, null, symbolBox);
            }

            int intervalMax = intersectingInterval.getLastPos().getMax() - symbolBox.getFrameshiftCoordinateSkew();
            drawAminoAcidSymbol(intervalMax, refEndPosition, yPosition, symbol, direction, first, last, height, null, symbolBox);

            // draw line that defines splitting
            Path2D.Double path = new Path2D.Double();
            // The skew is added back here because intervalMin and intervalMax had it subtracted.
            double xStart = pos2Canvas(insPoser.getInsertionPosition(intervalMin + symbolBox.getFrameshiftCoordinateSkew()), direction);
            double xEnd = pos2Canvas(insPoser.getInsertionPosition(intervalMax + symbolBox.getFrameshiftCoordinateSkew()), direction);


            double xMid = (xStart + xEnd) / 2.0;

            // The caret starts and ends 2 pixels above yPosition - height and peaks 5 pixels
            // higher at the midpoint.
            path.moveTo(xStart, yPosition - height - 2);
            path.lineTo(xMid, yPosition - height - 7);
            path.lineTo(xEnd, yPosition - height - 2);

            g2d.setColor(outlineColor);
            g2d.draw(path);
            return null; //TODO return object


        }


        float startCanvasCoordinate = (float) pos2Canvas(symbolBox.getStartInsertionPosition(), direction);
        float endCanvasCoordinate = (float) pos2Canvas(symbolBox.getEndInsertionPosition(), direction);

        // Boxes outside the clip are neither painted nor registered for hit testing. A box
        // starting past the right edge returns a distinct result type, while one ending before the
        // left edge returns null.
        Rectangle bounds = g2d.getClip().getBounds();
        if (endCanvasCoordinate < -bounds.getX()) {
            return null;
        }
        if(startCanvasCoordinate > bounds.getX() + bounds.getWidth())  {
            return new AminoAcidAfterEndDrawingResult();
        }

        Shape aminoAcidBox = symbolBox.createAminoAcidBox();
        g2d.setColor(fillColor);
        g2d.fill(aminoAcidBox);

        g2d.setColor(outlineColor);
        g2d.draw(aminoAcidBox);

        // The frameshift marker is an extra outline shape drawn over the filled box.
        if(symbol.isFrameshift()) {
            Shape s = symbolBox.getFrameshiftShape(yPosition);
            g2d.setColor(outlineColor);
            g2d.draw(s);
        }

        //draw amino acid symbol

        // 127 marks a position without an amino acid, drawn as "-"
        Symbol aminoAcid = null;
        if (symbol.getSymbol() != 127) {
            aminoAcid = proteinAlphabet.getSymbol(symbol.getSymbol());
        }
        // Sets the graphics colour as a side effect, and drawString below uses that colour.
        getTextColor(direction, first, last, symbol.getSymbol());


        AminoAcidVariant aminoAcidVariant = symbol.getAminoAcidVariant();


        // Text is drawn only when the box is wider than 20 pixels and taller than 8. A 20-pixel
        // box gets no letter but is still registered for clicks. Forward boxes start their text at
        // start + 5 and backward boxes at start + 3.
        if (endCanvasCoordinate - startCanvasCoordinate > 20 && height > 8) {
            // we have room for drawing an amino acid symbol
            int skew = direction == RenderPosition.DIRECTION_BACKWARD ? 0 : -2;
            Font font = g2d.getFont();
            // A 7-point bold variant of the current font is used for both the '#' marker and the
            // index label.
            Font smallFont = new Font(font.getName(), font.getStyle() | Font.BOLD, 7);

            String symbolString;
            if (aminoAcid == null)
                symbolString = "-";
            else
                symbolString = "" + aminoAcid.getCharName();
            g2d.drawString(symbolString, startCanvasCoordinate + 3 - skew, (float) yPosition);

            if (aminoAcidVariant != null) {
                //add information that this amino acid symbol is placed in a codon, where more than one mutation have introduced a change in the amino acid.
                Object[] annotation = aminoAcidVariant.getAnnotation("Other variants within codon");
                // The '#' is placed just after the measured letter width and 5 pixels higher, only
                // when the first annotation value equals "Yes"; an empty annotation array draws
                // nothing.
                if (annotation.length > 0 && annotation[0].equals("Yes")) {
                    int stringWidth = g2d.getFontMetrics().stringWidth(symbolString);
                    g2d.setFont(smallFont);
                    g2d.drawString("#", startCanvasCoordinate + 3 - skew + stringWidth, (float) yPosition - 5);
                    g2d.setFont(font);
                }
            }

            // Index labels appear on every fifth index, on the first and last symbols, and on
            // variant symbols. They are right-aligned 3 pixels from the box end in 80% white, and
            // the font and colour are restored afterwards.
            if (symbol.getIndex() % 5 == 0 || first || last || symbol.getAminoAcidVariant() != null) {
                Color color = g2d.getColor();
                g2d.setColor(new Color(1.0f, 1.0f, 1.0f, 0.8f));
                g2d.setFont(smallFont);
                String indexString;
                if(!symbol.isInsertion()) {
                    indexString = "" + symbol.getIndex();
                } else {
                    indexString = "";
                }

                int width = g2d.getFontMetrics().stringWidth(indexString);
                g2d.drawString(indexString, endCanvasCoordinate - width - 3 - skew, (float) yPosition + 1);
                g2d.setFont(font);
                g2d.setColor(color);
            }


        }

        List<AminoAcidSymbolBox> list;
        // With a group key the box is appended to that group's list, which is created on first
        // use, so the whole group highlights together. Without a key the box forms a one-element
        // group.
        if(symbolGroupIdentity != null) {
            list = symbolGroups.get(symbolGroupIdentity);
            if(list == null) {
                list = new ArrayList<AminoAcidSymbolBox>();
                symbolGroups.put(symbolGroupIdentity, list);
            }

            list.add(symbolBox);
        } else {
            list = Arrays.asList(symbolBox);
        }


        // The hit index is keyed by insertion positions minus one, while the highlight info
        // carries the reference region. The box is registered only when that region is not
        // reversed; otherwise only a warning is logged.
        int startReferencePosition = insPoser.getReferencePosition(symbolBox.getStartInsertionPosition());
        int endReferencePosition = insPoser.getReferencePosition(symbolBox.getEndInsertionPosition());
        if(startReferencePosition <= endReferencePosition) {
            if(aminoAcidVariant != null) {
                // Variant symbols carry their variant into the highlight info, and plain ones
                // carry their source sequence.
                renderedAminoAcids.addObject(aminoAcidHighlightGroupInfoFactory.createAminoAcidHighlightGroupInfo(list, symbolBox, aminoAcidVariant, new Region(startReferencePosition, endReferencePosition)), symbolBox.getStartInsertionPosition()-1, symbolBox.getEndInsertionPosition()-1);
            } else {
                renderedAminoAcids.addObject(aminoAcidHighlightGroupInfoFactory.createAminoAcidHighlightGroupInfo(list, symbolBox, symbol.getSeq(), new Region(startReferencePosition, endReferencePosition)), symbolBox.getStartInsertionPosition()-1, symbolBox.getEndInsertionPosition()-1);
            }
        } else {
            ClcLogger.UserInterface.warn(String.format("Start position (%s) is larger than end position (%s)", startReferencePosition, endReferencePosition));
        }
        return null;
    }

    //TODO Should be a part of the presentation model
    public Color getFillColor(final AminoAcidSymbolData symbol) {
        // The fill colour depends only on the symbol byte through the current colour mode.
        return aminoAcidColorModel.getColor(symbol.getSymbol());
    }

    //TODO Should be a part of the presentation model
    public void getTextColor(RenderPosition.RenderPositionDirection direction, boolean first, boolean last, byte symbol) {
        // The start text colour applies to the first symbol when drawing forward and to the last
        // when drawing backward; all other symbols use the normal text colour.
        if((first && direction == RenderPosition.DIRECTION_FORWARD) || (last && direction == RenderPosition.DIRECTION_BACKWARD)) {
            g2d.setColor(aminoAcidColorModel.getStartTextColor(symbol));
        } else {
            g2d.setColor(aminoAcidColorModel.getTextColor(symbol));
        }
    }

    @Override
    public void setHeight(double height) {
        // The height becomes the node's y range from 0 to height.
        setMaxY(height);
        setMinY(0);
    }

    @Override
    public void drawBackground(int startPosition, int endPosition, RenderPosition.RenderPositionDirection direction, double yPosition, double height, Integer previousEndPosition) {

        AminoAcidSymbolBox symbolBox;
        if (direction == RenderPosition.DIRECTION_FORWARD) {
            // The box is placed at yPosition + height and marked as a background with no symbol or
            // predecessor. It counts as first only when no earlier background precedes it.
            symbolBox = new ForwardAminoAcidSymbolBox(yPosition + height, previousEndPosition == null, true, true, new PositionToCanvasTranslatorImpl(), startPosition, endPosition, height, null);
        } else {
            symbolBox = new BackwardAminoAcidSymbolBox(yPosition + height, previousEndPosition == null, true, true, new PositionToCanvasTranslatorImpl(), startPosition, endPosition, height, null);
        }

        Shape backgroundBox = symbolBox.createAminoAcidBox();
        Color backgroundColor = new Color(230, 230, 230);
        g2d.setColor(backgroundColor.darker());
        g2d.draw(backgroundBox);

        float middle = startPosition + (endPosition - startPosition) / 2;


        // Both gradient points share one x, so the gradient runs vertically from yPosition to
        // yPosition + height and its colour does not change along x.
        Paint paint = new GradientPaint(
                new Point2D.Double(middle, yPosition),
                aminoAcidBackground1,
                new Point2D.Double(middle, yPosition + height),
                aminoAcidBackground2);

        g2d.setPaint(paint);
        g2d.fill(backgroundBox);


        // Draws a caret joining the previous background's end to this one's start, inset 2 and 3
        // pixels and peaking 7 pixels above yPosition.
        if (previousEndPosition != null) {
            double xStart = pos2Canvas(insPoser.getInsertionPosition(previousEndPosition), direction);
            double xEnd = pos2Canvas(insPoser.getInsertionPosition(startPosition), direction);

            double xMid = (xStart + xEnd) / 2.0;

            Path2D.Double path = new Path2D.Double();
            path.moveTo(xStart + 2, yPosition - 2);
            path.lineTo(xMid, yPosition - 7);
            path.lineTo(xEnd - 3, yPosition - 2);

            g2d.setColor(backgroundColor.darker());
            g2d.draw(path);
        }

    }

    @Override
    public void initRendering(InsertionPositionProvider insPoser, boolean highlight) {
        //amino acid boxes must be registered even if we render only the highlight layer
        //so we can figure out what was clicked.
        this.insPoser = insPoser;
        // A full pass drops the boxes and group links from the previous pass so that neither stale
        // hits nor stale predecessors survive.
        if (!highlight) {
            renderedAminoAcids.clear();
            symbolGroups.clear();
        }
    }

    /**
     * Gives each box live access to the node's current position provider, insPoser and pos2Canvas,
     * which are read at call time rather than copied.
     */
    private class PositionToCanvasTranslatorImpl implements PositionToCanvasTranslator {
        public PositionToCanvasTranslatorImpl() {
        }

        @Override
        public PositionProvider getPositionProvider() {
            return AminoAcidTrackSessionNode.this.currentPositionProvider;
        }

        @Override
        public InsertionPositionProvider getInsertionPositionProvider() {
            return insPoser;
        }

        @Override
        public double pos2Canvas(int pos, RenderPosition.RenderPositionDirection rpd) {
            return AminoAcidTrackSessionNode.this.pos2Canvas(pos, rpd);
        }
    }


    @Override
    public void handleMouseMove(double x, double y, int tooltipX, int tooltipY, boolean immediatePopup) {
        // Moving over no amino acid is treated as leaving one, so the model can clear its tooltip.
        AminoAcidHighlightGroupInfo vi = getAminoAcidHighlightGroup(x, y);
        if (vi != null) {
            model.handleMouseOverAminoAcid(vi, tooltipX, tooltipY, immediatePopup);
        } else {
            handleMouseLeave();
        }
    }

    private AminoAcidHighlightGroupInfo getAminoAcidHighlightGroup(double x, double y) {
        // The position lookup is coarse, so each candidate's boxes are tested precisely with x
        // shifted by the inherited offset. The first group containing the point wins.
        int position = (int) canvas2Pos(x);
        List<AminoAcidHighlightGroupInfo> overlappingObjects = renderedAminoAcids.getOverlappingObjects(position);
        for(AminoAcidHighlightGroupInfo aainfo : overlappingObjects) {
            for(AminoAcidSymbolBox box : aainfo.getBoxes()) {
                if(box.isInside(x - offset, y)) {
                    return aainfo;
                }
            }
        }
        return null;
    }

    @Override
    public void handlePopupTrigger(ClcMouseEvent event, double x, double y) {
        AminoAcidHighlightGroupInfo vi = getAminoAcidHighlightGroup(x, y);
        if (vi != null) {
            model.handlePopupInvokedOnAminoAcid(event, vi);
        }
    }

    @Override
    public void handleMouseLeave() {
        model.handleMouseLeavingAminoAcid();
    }

    @Override
    public void handleMouseClick(double x, double y) {
        AminoAcidHighlightGroupInfo vi = getAminoAcidHighlightGroup(x, y);
        if (vi != null) {
            model.handleMouseClickedOnAminoAcid(vi, false);
        }
    }

    @Override
    public void handleMouseDoubleClick(double x, double y) {
        AminoAcidHighlightGroupInfo vi = getAminoAcidHighlightGroup(x, y);
        if (vi != null) {
            model.handleMouseClickedOnAminoAcid(vi, true);
        }
    }

    @Override
    public void highlightAminoAcidGroup(AminoAcidHighlightGroupInfo highlightedObject) {
        AminoAcidSymbolBox thisBox = highlightedObject.getThisBox();
        // The box under the pointer gets the strong highlight and the rest of its group the weak
        // one.
        HighlightTools.highlight(g2d, HighlightTools.HIGHLIGHT_COLOR, thisBox.createAminoAcidBox());

        for (AminoAcidSymbolBox box : highlightedObject.getBoxes()) {
            if(!box.equals(thisBox)) {
                HighlightTools.highlight(g2d, HighlightTools.WEAK_HIGHLIGHT_COLOR, box.createAminoAcidBox());
            }
        }
    }

    @Override
    public boolean isBeforeDisplayedArea(final int refPosition, RenderPosition.RenderPositionDirection rpd) {
        Rectangle bound = g2d.getClipBounds();
        // A position counts as before the visible area when its canvas x is left of the clip's x.
        boolean b =  pos2Canvas(insPoser.getInsertionPosition(refPosition), rpd) < bound.x;
        return b;
    }

    @Override
    public boolean isAfterDisplayedArea(final int refPosition, RenderPosition.RenderPositionDirection rpd) {
        Rectangle bound = g2d.getClipBounds();
        // A position counts as after the visible area when its canvas x exceeds the clip width.
        return pos2Canvas(insPoser.getInsertionPosition(refPosition), rpd) > bound.width;
    }
}
