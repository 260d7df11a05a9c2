/*
 * Draws the restriction-enzyme cut sites of one sequence as a track of vertical cut lines with
 * triangular ticks, and can add name flags or stacked labels above them. Layout fixes the track's
 * vertical extent from the shared offset source. In stacked-name mode it also builds a child label
 * layer, which layoutCuts fills with one label per visible cut. Each paint rebuilds the CutBounds
 * geometry and re-lays the labels when the visible range, scale, font or cut list changed; it then
 * draws unselected cuts, selected cuts and finally the highlighted cut, so later ones paint over
 * earlier ones. Layout and drawing share one visibility test, which also checks copies shifted by
 * the sequence length so cuts of a circular sequence can wrap across the origin; mouse and label
 * events reach the cuts through an inner handler and the SequenceNameListener methods.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.ScalingSensitiveLayouter;
import com.zalvevio.api.clc.graphics.util.HorizontalAlignment;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.plugins.editors.graphics.sequence.LabelInfo;
import com.zalvevio.plugins.editors.graphics.sequence.LabelLayer;
import com.zalvevio.plugins.editors.graphics.sequence.LabelLayer2;
import com.zalvevio.plugins.editors.graphics.sequence.LayeredLabelLayout;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceNameListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own ScalingSensitiveLayouter so the label layer is rebuilt on every layout pass, and
 * as SequenceNameListener so clicks and pointer events on that layer's labels come back here.
 */
class RestrictionSiteLayer extends SequentialChildNode implements ScalingSensitiveLayouter, SequenceNameListener {

    private final SequenceTypeEditor editor;
    /**
     * Supplies the per-cutter hit lists, cutters, colours, visibility flags and name mode; the
     * same index i selects a cut list, its cutter, its colour and its shouldShow flag.
     */
    private final RestrictionSiteInfoProvider infoProvider;
    private final Sequence sequence;
    /**
     * Read on every layout; half its value plus 7.5 becomes offset.
     */
    private final Source<Double> offsetSource;
    /**
     * May be null; when present, growth of the label area is reported to it and that paint returns
     * REVALIDATED.
     */
    private final ChildSizeTracker sizeTracker;
    /**
     * Set only by a layout in STACKED name mode with labels shown; labelCollection is nulled at
     * the start of each layout, and while it is null internalDraw skips label relayout.
     */
    private LabelLayer2 labelLayer;
    private LabelLayer labelCollection;
    private final RestrictionSiteListener clickHandler;
    /**
     * True when the offset source is non-zero; createBounds then places the middle at 0, between
     * the two strand lines.
     */
    private boolean hasOffset;
    /**
     * Hit-test handler; internalDraw hands it the bounds of each paint.
     */
    private final CutMouseHandler mouseListener;
    /**
     * Suppresses both the stacked labels and the flags drawn in FLAG mode.
     */
    private final boolean labelsHidden;
    /**
     * Distance in pixels from the middle to the top and bottom ends of a cut line, computed in
     * doLayoutWithPresentScaling.
     */
    private float offset;
    /**
     * Keys of the last label layout: internalDraw re-lays labels only when one of them differs
     * from the current values.
     */
    private int lastStart;
    private int lastEnd;
    private double lastScale;
    private Font lastFont;
    private List<RestrictionHit>[] lastCuts;
    /**
     * Passed on to the mouse handler's base class.
     */
    private final boolean interactive;

    /**
     * Registers the inner mouse handler at once; its bounds stay null until the first paint, so
     * hit tests before then check only the x coordinate.
     */
    RestrictionSiteLayer(PositionProvider letterPositions,
                         PositionProvider linePositions,
                         ChildSizeTracker sizeTracker,
                         SequenceTypeEditor editor,
                         RestrictionSiteInfoProvider infoProvider,
                         Sequence sequence,
                         Source<Double> offsetSource,
                         boolean labelsHidden,
                         boolean interactive) {
        super(letterPositions, linePositions);
        this.editor = editor;
        this.clickHandler = new RestrictionSiteMouseHandler(editor, infoProvider);
        this.interactive = interactive;
        this.sizeTracker = sizeTracker;
        this.offsetSource = offsetSource;
        // The italic label font is derived once here, from the editor's text font at construction
        // time.
        initFont();
        this.infoProvider = infoProvider;
        this.sequence = sequence;
        this.labelsHidden = labelsHidden;
        this.mouseListener = new CutMouseHandler();
        addMouseInputListener(mouseListener);
    }

    /**
     * Height of an equilateral triangle with side 6: ticks span x-3 to x+3, so arrowHeight is
     * sqrt(3)*3, about 5.196 pixels.
     */
    private static final float arrowHeight = (float)Math.sqrt(3f) * 3f;

    /**
     * Recomputes the vertical extent and builds a new label layer on each pass. Example: an offset
     * source of 0 gives offset 0/2+7.5 = 7.5 and hasOffset false; maxY is 7.5+5.196, about 12.7,
     * and minY is about -12.7, or about -35.2 when names are shown, which leaves 22.5 more pixels
     * above for names. Labels are laid out here only when present is true.
     */
    @Override
    public void doLayoutWithPresentScaling(boolean present) {
        // Remove the previous label layer first, so repeated layouts do not leave several label
        // layers as children.
        if (labelLayer != null) {
            labelLayer.cleanup();
            removeChild(labelLayer);
            labelCollection = null;
        }
        double offset = this.offsetSource.get();
        if (offset == 0.0) {
            hasOffset = false;
        } else {
            hasOffset = true;
        }
        // The constant 7.5 keeps the strand lines apart even when the source is zero; a source of
        // 10 gives 12.5.
        this.offset = (float)(offset / 2.0 + 7.5);
        if (infoProvider.getNameMode() != NameMode.NONE) {
            setMinY(-15f - 7.5 - this.offset - arrowHeight);
        } else {
            setMinY(-this.offset - arrowHeight);
        }
        setMaxY(this.offset + arrowHeight);
        if (!labelsHidden && infoProvider.getNameMode() == NameMode.STACKED) {
            double depth;
            // Stacked labels reach deeper when tick numbers are shown and not locked: -15-7.5-10 =
            // -32.5 instead of -20.
            if (this.editor.getLayoutModel().isTicked() && !this.editor.getLayoutModel().isNumbersLocked()) {
                depth = -15 - 7.5 - 10;
            } else {
                depth = -20;
            }
            labelCollection = new LayeredLabelLayout(10, -17, depth, currentPositionProvider.getStartCoordinate(scaleX), currentPositionProvider.getEndCoordinate(scaleX));
            labelLayer = new LabelLayer2(this.editor, labelCollection, letterPositionProvider, linePositionProvider);
            labelLayer.addListener(this);
            addChild(labelLayer);
            if (present) {
                layoutCuts(createBounds(), currentPositionProvider.getStartPosition().position, currentPositionProvider.getEndPosition().position, 0.0);
            }
            labelLayer.doLayoutWithPresentScaling(present);
            // The label layer may extend higher than the flag area, so minY takes the lower of the
            // two.
            setMinY(Math.min(getMinY(), labelLayer.getMinY()));
        }
    }

    /**
     * Strand ends get the full offset only when the letter position provider is active or an
     * offset is set; otherwise top, middle and bottom are all 0, which CutBounds marks as
     * collapsed. Examples: offset 12.5 with hasOffset gives top -12.5, middle 0, bottom 12.5;
     * offset 7.5 without it, on letter positions, gives top -7.5 and middle = bottom = 7.5.
     */
    private CutBounds createBounds() {
        float top = 0, middle = 0, bottom = 0;
        if (currentPositionProvider == letterPositionProvider || hasOffset) {
            bottom = offset;
            top = -offset;
            if (!hasOffset) {
                middle = bottom;
            }
        }
        return new CutBounds(top, middle, bottom);
    }

    /**
     * Walks the cutters in index order, skips null, empty or hidden ones, and adds labels for
     * every hit that overlaps [startPos, endPos]. reverse is the mirror of the cutter's cut
     * offsets, used for hits on the minus strand. Coordinates are made relative by subtracting
     * startPixel, and addCutLabel adds it back. Only reached while labelCollection is non-null,
     * which addCutLabel needs.
     */
    private void layoutCuts(CutBounds bounds, int startPos, int endPos, double startPixel) {
        List[] cuts = infoProvider.getCuts(sequence);
        if (cuts == null) {
            return;
        }
        for (int i = 0; i < cuts.length; i++) {
            if (cuts[i] == null || cuts[i].size() == 0 || !infoProvider.shouldShow(i)) {
                continue;
            }
            SequenceCutter cutter = infoProvider.getCutters()[i];
            CutSiteUtil.CutterInfo forward = new CutSiteUtil.CutterInfo(cutter, cutter.getCutsOnPlusStrand(), cutter.getCutsOnMinusStrand());
            CutSiteUtil.CutterInfo reverse = CutSiteUtil.mirrorCuts(forward);
            Color color = infoProvider.getColor(i);
            List<RestrictionHit> hits = cuts[i];
            for (RestrictionHit hit : hits) {
                layoutCut(startPos, endPos, startPixel, hit, forward, reverse, bounds, color);
            }
        }
    }

    /**
     * Picks the strand's cut offsets and adds labels for each copy of the cut span that overlaps
     * the view. A single cut offset gives one label at that position. Cuts less than 0.2 pixels
     * apart in total get one label at their midpoint, and wider spans label their first
     * plus-strand cut through layoutCutLabel.
     */
    private void layoutCut(int startPos, int endPos, double startPixel, RestrictionHit hit, CutSiteUtil.CutterInfo forward, CutSiteUtil.CutterInfo reverse, CutBounds bounds, Color color) {
        int position = hit.getPos();
        CutSiteUtil.CutterInfo cutterInfo = forward;
        if (!hit.isOnPosStrand()) {
            cutterInfo = reverse;
        }
        final int pcLength = sequence.getLength();
        // Returns unless one of three copies overlaps [startPos, endPos]: the span itself, the
        // span shifted by minus the length, or the span shifted by plus the length. Example: with
        // length 1000, view 0..50 and span 998..1002, only the copy shifted by -1000, at -2..2,
        // overlaps.
        if (!(cutterInfo.maxCut + position >= startPos && endPos >= cutterInfo.minCut + position) && !(cutterInfo.maxCut + position - pcLength >= startPos && endPos  >= cutterInfo.minCut + position - pcLength) && !(cutterInfo.maxCut + position + pcLength >= startPos && endPos  >= cutterInfo.minCut + position + pcLength)) {
            return;
        }
        SequenceCutter cutter = forward.cutter;
        if (cutterInfo.minCut == cutterInfo.maxCut) {
            if (cutterInfo.minCut + position <= endPos && startPos <= cutterInfo.maxCut + position) {
                addCutLabel(hit, color, startPixel, cutter, bounds, (float) (this.currentPositionProvider.getCoordinate(cutterInfo.minCut + position, this.scaleX) - startPixel));
            }
            // On a circular sequence, a cut at position length is the same place as position 0, so
            // when the view starts at 0 it is also labelled at the left end; the next test does
            // the same for a cut at 0 when the view ends at length.
            if (!sequence.isLinear() && cutterInfo.minCut + position == pcLength && (startPos == 0)) {
                addCutLabel(hit, color, startPixel, cutter, bounds, (float) (this.currentPositionProvider.getCoordinate(0, this.scaleX) - startPixel));
            }
            if (!sequence.isLinear() && cutterInfo.minCut + position == 0 && (endPos == pcLength)) {
                addCutLabel(hit, color, startPixel, cutter, bounds, (float) (this.currentPositionProvider.getCoordinate(pcLength, this.scaleX) - startPixel));
            }
        } else if (this.currentPositionProvider.getPositionWidth(this.scaleX) * Math.abs(cutterInfo.maxCut - cutterInfo.minCut) < 0.2) {
            // Cuts too close together to tell apart: one label at their midpoint
            if (cutterInfo.minCut + position <= endPos && startPos <= cutterInfo.maxCut + position) {
                addCutLabel(hit, color, startPixel, cutter, bounds, ((float) (this.currentPositionProvider.getCoordinate(cutterInfo.minCut + position, this.scaleX) - startPixel) + (float) (this.currentPositionProvider.getCoordinate(cutterInfo.maxCut + position, this.scaleX) - startPixel)) / 2);
            }
            // The next two tests add the copies that wrap past the end or the start of a circular
            // sequence.
            if (!sequence.isLinear() && cutterInfo.maxCut + position >= pcLength && startPos <= cutterInfo.maxCut + position - pcLength) {
                addCutLabel(hit, color, startPixel, cutter, bounds, ((float)(this.currentPositionProvider.getCoordinate(cutterInfo.minCut + position - pcLength, this.scaleX) - startPixel) + (float)(this.currentPositionProvider.getCoordinate(cutterInfo.maxCut + position - pcLength, this.scaleX) - startPixel)) / 2);
            }
            if (!sequence.isLinear() && cutterInfo.minCut + position <= 0 && endPos >= cutterInfo.minCut + position + pcLength) {
                addCutLabel(hit, color, startPixel, cutter, bounds, ((float)(this.currentPositionProvider.getCoordinate(cutterInfo.minCut + position - pcLength, this.scaleX) - startPixel) + (float)(this.currentPositionProvider.getCoordinate(cutterInfo.maxCut + position - pcLength, this.scaleX) - startPixel)) / 2);
            }
        } else {
            // Visible-width spans go through layoutCutLabel once per overlapping copy, each with
            // its own shifted position.
            if (cutterInfo.minCut + position <= endPos && startPos <= cutterInfo.maxCut + position) {
                layoutCutLabel(hit, color, startPixel, cutterInfo, bounds, position);
            }
            if (!sequence.isLinear() && cutterInfo.maxCut + position >= pcLength && startPos <= cutterInfo.maxCut + position - pcLength) {
                layoutCutLabel(hit, color, startPixel, cutterInfo, bounds, position - pcLength);
            }
            if (!sequence.isLinear() && cutterInfo.minCut + position <= 0 && endPos >= cutterInfo.minCut + position + pcLength) {
                layoutCutLabel(hit, color, startPixel, cutterInfo, bounds, position + pcLength);
            }
        }
    }

    /**
     * Clamps the cut span to the visible positions held in bounds and labels the first plus-strand
     * cut inside it; if no plus cut falls in the clamped span, no label is added. Filtering works
     * on offsets relative to position. Example: position 100, plus cuts {1, 5}, minCut 1, maxCut 5
     * and a view starting at 103: minCut clamps to 103, offsets 3..5 keep only 5, and the label
     * goes at position 105.
     */
    private void layoutCutLabel(RestrictionHit hit, Color color, double startPixel, CutSiteUtil.CutterInfo cutterInfo, CutBounds bounds, int position) {
        int startPos = bounds.startPos;
        int endPos = bounds.endPos;
        int minCut = cutterInfo.minCut + position;
        if (minCut < startPos) {
            minCut = startPos;
        }
        int maxCut = cutterInfo.maxCut + position;
        if (maxCut > endPos) {
            maxCut = endPos;
        }
        filterPositions(minCut - position + 1, maxCut - position - 1, cutterInfo.plusCuts);
        int[] minCuts = filterPositions(minCut - position, maxCut - position, cutterInfo.plusCuts);
        for (int j = 0; j < minCuts.length; j++) {
            float coord = (float) (this.currentPositionProvider.getCoordinate(minCuts[j] + position, this.scaleX) - startPixel);
            if (j == 0) {
                addCutLabel(hit, color, startPixel, cutterInfo.cutter, bounds, coord);
            }
        }
    }

    @Override
    public void cleanup() {
        // Also cleans up the label layer, which is a child created during layout.
        super.cleanup();
        if (labelLayer != null) {
            labelLayer.cleanup();
        }
    }

    private void initFont() {
        italicFont = editor.getTextLayoutModel().getFont().deriveFont(Font.ITALIC);
    }

    /**
     * The thick stroke draws cut lines; the thin stroke outlines the filled ticks.
     */
    private static final Stroke thickStroke = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    private static final Stroke thinStroke = new BasicStroke(1f);
    /**
     * Scratch shapes shared by all cuts; drawCut and drawCutLabel reset them before each use
     * instead of allocating new ones.
     */
    private final GeneralPath linePath = new GeneralPath();
    private final GeneralPath fillPath = new GeneralPath();
    private final Rectangle2D labelBox = new Rectangle2D.Float();
    private final GeneralPath leaderPath = new GeneralPath();
    private Font italicFont;


    /**
     * Provider coordinates are turned into drawing coordinates by subtracting pixels. An empty
     * range draws nothing and leaves the cached keys unchanged.
     */
    @Override
    protected DrawingResult internalDraw(Graphics2D g, boolean shouldFlush, DrawingLayer layer, int startPos, int endPos, double pixels) {
        if (startPos == endPos) {
            return DrawingResult.NORMAL;
        }
        CutBounds bounds = createBounds();
        // Give the mouse handler the geometry of this paint, so hit tests use the band that was
        // drawn last.
        mouseListener.bounds = bounds;
        List<RestrictionHit>[] cuts = infoProvider.getCuts(sequence);
        if (cuts == null) {
            return DrawingResult.NORMAL;
        }
        // Re-lay the stacked labels only when the range, scale, font or cut array changed; font
        // and array are compared by identity, so a new but equal object still triggers a relayout.
        if (labelCollection != null && (startPos != lastStart || endPos != lastEnd || scaleX != lastScale || editor.getTextLayoutModel().getFont() != lastFont || cuts != lastCuts)) {
            labelCollection.clear();
            layoutCuts(bounds, startPos, endPos, pixels);
            labelLayer.doLayoutWithPresentScaling(sizeTracker != null);
            lastStart = startPos;
            lastEnd = endPos;
            lastFont = editor.getTextLayoutModel().getFont();
            lastCuts = cuts;
            lastScale = scaleX;
            // If the new labels reach above the current top, grow minY; with a size tracker,
            // report the change and return REVALIDATED without painting in this pass.
            double minY = Math.min(getMinY(), labelLayer.getMinY());
            if (minY < getMinY()) {
                setMinY(minY);
                if (sizeTracker != null) {
                    sizeTracker.sizeOfChildChanged(this);
                    return DrawingResult.REVALIDATED;
                }
            }
        }
        // A hit is highlighted when the editor's highlighted object is a RestrictionSite holding
        // this very hit object, and selected when a matching RestrictionSite is in the editor's
        // selection; each hit is drawn in exactly one of the three passes.
        Object selectedObject = editor.getHighlightedObject();
        RestrictionHit selectedHit = null;
        int selectedCutterIndex = -1;
        Color highlight = SelectionTools.getSelectionFrameColor(editor);
        List<RestrictionSite> selSites = editor.getSelectedObjects(RestrictionSite.class);
        List<Pair<Integer,RestrictionHit>> selected = null;
        // Plain cuts first; selected and highlighted ones are drawn on top afterwards
        for (int i = 0; i < cuts.length; i++) {
            if (cuts[i] == null || cuts[i].size() == 0 || !infoProvider.shouldShow(i)) {
                continue;
            }
            SequenceCutter cutter = infoProvider.getCutters()[i];
            CutSiteUtil.CutterInfo forward = new CutSiteUtil.CutterInfo(cutter, cutter.getCutsOnPlusStrand(), cutter.getCutsOnMinusStrand());
            CutSiteUtil.CutterInfo reverse = CutSiteUtil.mirrorCuts(forward);
            Color color = infoProvider.getColor(i);
            List<RestrictionHit> hits = cuts[i];
            for (RestrictionHit hit : hits) {
                boolean highlighted = selectedObject instanceof RestrictionSite && ((RestrictionSite) selectedObject).hit == hit;
                boolean selectedCut = isSelected(cutter, hit, selSites);
                if (!highlighted && !selectedCut) {
                    drawCut(g, startPos, endPos, pixels, hit, forward, reverse, bounds, color, false, false, highlight);
                }
                if (highlighted) {
                    selectedHit = hit;
                    selectedCutterIndex = i;
                }
                if (selectedCut) {
                    if (selected == null) {
                        selected = new ArrayList<Pair<Integer, RestrictionHit>>();
                    }
                    selected.add(Pair.of(i, hit));
                }
            }
        }
        // Selected cuts use the selection colour for their lines. A selected cut that is also
        // highlighted is drawn highlighted here and cleared from selectedHit, so the last pass
        // does not draw it again.
        if (selected != null) {
            for (Pair<Integer, RestrictionHit> pair : selected) {
                SequenceCutter cutter = infoProvider.getCutters()[pair.left()];
                CutSiteUtil.CutterInfo forward = new CutSiteUtil.CutterInfo(cutter, cutter.getCutsOnPlusStrand(), cutter.getCutsOnMinusStrand());
                CutSiteUtil.CutterInfo reverse = CutSiteUtil.mirrorCuts(forward);
                RestrictionHit hit = pair.right();
                drawCut(g, startPos, endPos, pixels, hit, forward, reverse, bounds, infoProvider.getColor(pair.left()), selectedHit == hit, true, highlight);
                if (selectedHit == hit) {
                    selectedCutterIndex = -1;
                    selectedHit = null;
                }
            }
        }
        // The highlighted but unselected cut is drawn last, so its glow sits on top of every other
        // cut.
        if (selectedHit != null) {
            SequenceCutter cutter = infoProvider.getCutters()[selectedCutterIndex];
            CutSiteUtil.CutterInfo forward = new CutSiteUtil.CutterInfo(cutter, cutter.getCutsOnPlusStrand(), cutter.getCutsOnMinusStrand());
            CutSiteUtil.CutterInfo reverse = CutSiteUtil.mirrorCuts(forward);
            drawCut(g, startPos, endPos, pixels, selectedHit, forward, reverse, bounds, infoProvider.getColor(selectedCutterIndex), true, false, highlight);
        }
        return DrawingResult.NORMAL;
    }

    /**
     * Matches on the same sequence and cutter objects and an equal hit; the scan is linear in the
     * selection size and runs once per hit on every paint.
     */
    private boolean isSelected(SequenceCutter cutter, RestrictionHit hit, List<RestrictionSite> selSites) {
        for (RestrictionSite selected : selSites) {
            if (selected.sequence == sequence && selected.cutter == cutter && selected.hit.equals(hit)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same cases as layoutCut but builds geometry: lines go into linePath and tick
     * triangles into fillPath for every visible copy of the hit, and both are painted once at the
     * end. Paint order is the highlight glow if any, thick lines in black or the selection colour,
     * ticks filled with the cutter colour, then thin outlines over them.
     */
    private void drawCut(Graphics2D g, int startPos, int endPos, double pixels, RestrictionHit hit, CutSiteUtil.CutterInfo forward, CutSiteUtil.CutterInfo reverse, CutBounds bounds, Color color, boolean highlighted, boolean selected, Color highlight) {
        int position = hit.getPos();
        CutSiteUtil.CutterInfo cutterInfo = forward;
        if (!hit.isOnPosStrand()) {
            cutterInfo = reverse;
        }
        final int pcLength = sequence.getLength();
        if (!(cutterInfo.maxCut + position >= startPos && endPos >= cutterInfo.minCut + position) && !(cutterInfo.maxCut + position - pcLength >= startPos && endPos  >= cutterInfo.minCut + position - pcLength) && !(cutterInfo.maxCut + position + pcLength >= startPos && endPos  >= cutterInfo.minCut + position + pcLength)) {
            return;
        }
        // Resetting the shared paths here means each call paints only this hit.
        linePath.reset();
        fillPath.reset();
        SequenceCutter cutter = forward.cutter;
        Color lineColor = selected ? highlight : Color.BLACK;
        if (cutterInfo.minCut == cutterInfo.maxCut) {
            if (cutterInfo.minCut + position <= endPos && startPos <= cutterInfo.maxCut + position) {
                float coord = (float) (this.currentPositionProvider.getCoordinate(cutterInfo.minCut + position, this.scaleX) - pixels);
                addCutLine(linePath, fillPath, cutterInfo, bounds, coord);
                drawCutLabel(g, color, lineColor, pixels, cutter, bounds, coord, highlighted);
            }
            if (!sequence.isLinear() && (cutterInfo.minCut + position == pcLength) && (startPos == 0)) {
                float coord = (float) (this.currentPositionProvider.getCoordinate(0, this.scaleX) - pixels);
                addCutLine(linePath, fillPath, cutterInfo, bounds, coord);
                drawCutLabel(g, color, lineColor, pixels, cutter, bounds, coord, highlighted);
            }
            if (!sequence.isLinear() && (cutterInfo.minCut + position == 0) && (endPos == pcLength)) {
                float coord = (float) (this.currentPositionProvider.getCoordinate(pcLength, this.scaleX) - pixels);
                addCutLine(linePath, fillPath, cutterInfo, bounds, coord);
                drawCutLabel(g, color, lineColor, pixels, cutter, bounds, coord, highlighted);
            }
        } else if (this.currentPositionProvider.getPositionWidth(this.scaleX) * Math.abs(cutterInfo.maxCut - cutterInfo.minCut) < 0.2) {
            // Spans under 0.2 pixels become one line at the midpoint; addCutLineAt still decides
            // which strand halves of it to draw.
            if (cutterInfo.minCut + position <= endPos && startPos <= cutterInfo.maxCut + position) {
                float floatCoord1 = (float) (this.currentPositionProvider.getCoordinate(cutterInfo.minCut + position, this.scaleX) - pixels);
                float floatCoord2 = (float) (this.currentPositionProvider.getCoordinate(cutterInfo.maxCut + position, this.scaleX) - pixels);
                addCutLineAt(linePath, fillPath, cutterInfo, position, bounds, (floatCoord1 + floatCoord2) / 2);
                drawCutLabel(g, color, lineColor, pixels, cutter, bounds, (floatCoord1 + floatCoord2) / 2, highlighted);
            }
            if (!sequence.isLinear() && cutterInfo.maxCut + position >= pcLength && startPos <= cutterInfo.maxCut + position - pcLength) {
                float floatCoord1 = (float) (this.currentPositionProvider.getCoordinate(cutterInfo.minCut + position - pcLength, this.scaleX) - pixels);
                float floatCoord2 = (float) (this.currentPositionProvider.getCoordinate(cutterInfo.maxCut + position - pcLength, this.scaleX) - pixels);
                addCutLineAt(linePath, fillPath, cutterInfo, position, bounds, (floatCoord1 + floatCoord2) / 2);
                drawCutLabel(g, color, lineColor, pixels, cutter, bounds, (floatCoord1 + floatCoord2) / 2, highlighted);
            }
            if (!sequence.isLinear() && cutterInfo.minCut + position <= 0 && endPos >= cutterInfo.minCut + position + pcLength) {
                float floatCoord1 = (float) (this.currentPositionProvider.getCoordinate(cutterInfo.minCut + position - pcLength, this.scaleX) - pixels);
                float floatCoord2 = (float) (this.currentPositionProvider.getCoordinate(cutterInfo.maxCut + position - pcLength, this.scaleX) - pixels);
                addCutLineAt(linePath, fillPath, cutterInfo, position, bounds, (floatCoord1 + floatCoord2) / 2);
                drawCutLabel(g, color, lineColor, pixels, cutter, bounds, (floatCoord1 + floatCoord2) / 2, highlighted);
            }
        } else {
            // Wider spans draw the full staircase between plus and minus cuts for each visible
            // copy.
            if (cutterInfo.minCut + position <= endPos && startPos <= cutterInfo.maxCut + position) {
                drawCutSegments(g, color, lineColor, highlighted, linePath, fillPath, pixels, cutterInfo, bounds, position);
            }
            if (!sequence.isLinear() && cutterInfo.maxCut + position >= pcLength && startPos <= cutterInfo.maxCut + position - pcLength) {
                drawCutSegments(g, color, lineColor, highlighted, linePath, fillPath, pixels, cutterInfo, bounds, position - pcLength);
            }
            if (!sequence.isLinear() && cutterInfo.minCut + position <= 0 && endPos >= cutterInfo.minCut + position + pcLength) {
                drawCutSegments(g, color, lineColor, highlighted, linePath, fillPath, pixels, cutterInfo, bounds, position + pcLength);
            }
        }
        if (highlighted) {
            HighlightTools.highlight(g, linePath, 1f);
            HighlightTools.highlight(g, fillPath, 1f);
        }
        g.setColor(lineColor);
        g.setStroke(thickStroke);
        g.draw(linePath);
        g.setColor(color);
        g.fill(fillPath);
        g.setColor(lineColor);
        g.setStroke(thinStroke);
        g.draw(fillPath);
    }

    /**
     * Draws a name flag only in FLAG mode with labels shown. The box runs from top-30 to top-15,
     * and its width is the text's logical width plus 4, so the text sits 2 pixels in from each
     * side. The leader runs from the upper tick's tip up to the box's lower edge. Subtracting the
     * glyphs' centre puts the text's middle at top-22.5, the centre of the box.
     */
    private void drawCutLabel(Graphics2D g, Color color, Color lineColor, double pixels, SequenceCutter cutter, CutBounds bounds, float x, boolean highlighted) {
        if (!bounds.flagMode || labelsHidden) {
            return;
        }
        String text = cutter.getName();
        GlyphVector gv = italicFont.createGlyphVector(g.getFontRenderContext(), text);
        float width = (float)gv.getLogicalBounds().getMaxX() + 4f;
        leaderPath.reset();
        // Flags that would run past the right edge are shifted left with a curved leader
        if (x + width > currentPositionProvider.getEndCoordinate(scaleX) - pixels) {
            // Example: x 100, width 50 and right edge at 120 give targetX 70; the leader becomes a
            // cubic curve from the tick at x 100 to the box at x 70, and a negative target is
            // clamped to 0.
            float targetX = (float) (currentPositionProvider.getEndCoordinate(scaleX) - pixels) - width;
            if (targetX < 0f) {
                targetX = 0f;
            }
            leaderPath.moveTo(x, bounds.top - arrowHeight - bounds.collapsed);
            leaderPath.curveTo(x, bounds.top - 15f, targetX, bounds.top - arrowHeight - bounds.collapsed, targetX, bounds.top - 15f);
            x = targetX;
        } else {
            leaderPath.moveTo(x, bounds.top - arrowHeight - bounds.collapsed);
            leaderPath.lineTo(x, bounds.top - 15f);
        }
        labelBox.setRect(x, bounds.top - 30f, width, 15);
        if (highlighted) {
            HighlightTools.highlight(g, leaderPath, 1f);
            HighlightTools.highlight(g, labelBox, 1f);
        }
        g.setColor(lighten(color));
        g.fill(labelBox);
        g.setColor(lineColor);
        g.draw(leaderPath);
        g.draw(labelBox);
        g.setColor(Color.BLACK);
        g.drawGlyphVector(gv, x + 2f, bounds.top - 22.5f - (float) gv.getLogicalBounds().getCenterY());
    }

    /**
     * Stacked-mode counterpart of drawCutLabel: queues a label carrying a RestrictionSite and a
     * CutCandidate, and the listener methods below test for that secondary object. x is turned
     * back into an absolute coordinate by adding pixels, and the label is anchored at the upper
     * tick's tip.
     */
    private void addCutLabel(RestrictionHit hit, Color color, double pixels, SequenceCutter cutter, CutBounds bounds, float x) {
        CutSiteUtil.CutCandidate point = new CutSiteUtil.CutCandidate(cutter, hit, 0, false);
        RestrictionSite site = new RestrictionSite(cutter, hit, sequence);
        labelCollection.addLabel(new LabelInfo(site, point, cutter.getName(), HorizontalAlignment.LEFT, lighten(color), Color.BLACK, italicFont, pixels + x, bounds.top - arrowHeight - bounds.collapsed));
    }

    /**
     * Full-height line with a tick on both strands, used when all cuts share one offset;
     * cutterInfo is not read.
     */
    private void addCutLine(GeneralPath linePath, GeneralPath fillPath, CutSiteUtil.CutterInfo cutterInfo, CutBounds bounds, float x) {
        float top = bounds.top;
        float bottom = bounds.bottom;
        linePath.moveTo(x, top);
        linePath.lineTo(x, bottom);
        addBottomTick(fillPath, bounds, x);
        addTopTick(fillPath, bounds, x);
    }

    /**
     * Draws only the strand halves whose cuts fall in the visible positions. Plus cuts give the
     * upper part, from top to middle-1, minus cuts give the lower part, from middle+1 to bottom,
     * and both together give the full line; each visible strand gets its own tick.
     */
    private void addCutLineAt(GeneralPath linePath, GeneralPath fillPath, CutSiteUtil.CutterInfo cutterInfo, int position, CutBounds bounds, float x) {
        int startPos = bounds.startPos;
        int endPos = bounds.endPos;
        float top = bounds.top;
        float middle = bounds.middle;
        float bottom = bounds.bottom;

        boolean minusCutVisible = startPos <= position + cutterInfo.maxMinusCut && position + cutterInfo.minMinusCut <= endPos;
        boolean plusCutVisible = startPos <= position + cutterInfo.maxPlusCut && position + cutterInfo.minPlusCut <= endPos;

        if (plusCutVisible && minusCutVisible) {
            linePath.moveTo(x, top);
            linePath.lineTo(x, bottom);
        } else if (plusCutVisible) {
            linePath.moveTo(x, top);
            linePath.lineTo(x, middle - 1);
        } else if (minusCutVisible) {
            linePath.moveTo(x, middle + 1);
            linePath.lineTo(x, bottom);
        }
        if (minusCutVisible) {
            addBottomTick(fillPath, bounds, x);
        }
        if (plusCutVisible) {
            addTopTick(fillPath, bounds, x);
        }
    }

    /**
     * Draws the staircase of a cut whose strands are cut at different places: vertical pieces run
     * from top to middle for plus cuts and from bottom to middle for minus cuts, joined by a
     * horizontal segment along middle. Example: plus cut at offset 0 and minus cut at offset 4,
     * both visible: the path goes from top to middle at position+0, along middle to position+4,
     * then on to bottom; ticks go on top at +0 and on bottom at +4, and the flag sits at +0.
     */
    private void drawCutSegments(Graphics2D g, Color color, Color lineColor, boolean highlighted, GeneralPath linePath, GeneralPath fillPath, double pixels, CutSiteUtil.CutterInfo cutterInfo, CutBounds bounds, int position) {
        int startPos = bounds.startPos;
        int endPos = bounds.endPos;

        int[] plusCust = cutterInfo.plusCuts;
        int[] minusCuts = cutterInfo.minusCuts;

        float top = bounds.top;
        float middle = bounds.middle;
        float bottom = bounds.bottom;

        int start = cutterInfo.minCut + position;
        boolean startIsMinusCut = false;
        boolean startIsPlusCut = false;
        // When the span starts left of the view, the clipped start is a cut end only if a plus or
        // minus cut lies exactly at startPos; otherwise the horizontal segment starts 1 pixel
        // before the edge, with no vertical piece.
        if (start < startPos) {
            start = startPos;
            for (int i = 0; i < plusCust.length; i++) {
                if (plusCust[i] + position == start) {
                    startIsPlusCut = true;
                    break;
                }
            }
            for (int i = 0; i < minusCuts.length; i++) {
                if (minusCuts[i] + position == start) {
                    startIsMinusCut = true;
                    break;
                }
            }
        } else {
            startIsPlusCut = cutterInfo.minCut == cutterInfo.minPlusCut;
            startIsMinusCut = cutterInfo.minCut == cutterInfo.minMinusCut;
        }

        float startCoord = (float) (this.currentPositionProvider.getCoordinate(start, this.scaleX) - pixels);
        // A start that is both a plus and a minus cut gets a full-height line, after which the pen
        // moves back to middle to begin the horizontal segment.
        if (startIsPlusCut && startIsMinusCut) {
            linePath.moveTo(startCoord, top);
            linePath.lineTo(startCoord, bottom);
            linePath.moveTo(startCoord, middle);
        } else if (startIsPlusCut) {
            linePath.moveTo(startCoord, top);
            linePath.lineTo(startCoord, middle);
        } else if (startIsMinusCut) {
            linePath.moveTo(startCoord, bottom);
            linePath.lineTo(startCoord, middle);
        } else {
            linePath.moveTo(startCoord - 1, middle);
        }

        // The end is found the same way; when start and end coincide, as for a span clipped to one
        // position, no horizontal segment or end piece is added.
        int end = cutterInfo.maxCut + position;
        boolean endIsMinusCut = false;
        boolean endIsPlusCut = false;
        if (end > endPos) {
            end = endPos;
            for (int i = 0; i < plusCust.length; i++) {
                if (plusCust[i] + position == end) {
                    endIsPlusCut = true;
                    break;
                }
            }
            for (int i = 0; i < minusCuts.length; i++) {
                if (minusCuts[i] + position == end) {
                    endIsMinusCut = true;
                    break;
                }
            }
        } else {
            endIsPlusCut = cutterInfo.maxCut == cutterInfo.maxPlusCut;
            endIsMinusCut = cutterInfo.maxCut == cutterInfo.maxMinusCut;
        }
        if (end != start) {
            float endCoord = (float)(this.currentPositionProvider.getCoordinate(end, this.scaleX) - pixels);
            if (endIsPlusCut && endIsMinusCut) {
                linePath.lineTo(endCoord, middle);
                linePath.moveTo(endCoord, top);
                linePath.lineTo(endCoord, bottom);
            } else if (endIsPlusCut) {
                linePath.lineTo(endCoord, middle);
                linePath.lineTo(endCoord, top);
            } else if (endIsMinusCut) {
                linePath.lineTo(endCoord, middle);
                linePath.lineTo(endCoord, bottom);
            } else {
                linePath.lineTo(endCoord + 1, middle);
            }
        }

        // Cuts strictly between start and end get half lines only, since the ends already have
        // theirs; offsets are compared relative to position.
        int startRel = start - position;
        int endRel = end - position;
        int[] middlePlus = filterPositions(startRel + 1, endRel - 1, plusCust);
        int[] middleMinus = filterPositions(startRel + 1, endRel - 1, minusCuts);

        for (int i = 0; i < middlePlus.length; i++) {
            float coord = (float) (this.currentPositionProvider.getCoordinate(middlePlus[i] + position, this.scaleX) - pixels);
            linePath.moveTo(coord, top);
            linePath.lineTo(coord, middle);
        }
        for (int i = 0; i < middleMinus.length; i++) {
            float coord = (float) (this.currentPositionProvider.getCoordinate(middleMinus[i] + position, this.scaleX) - pixels);
            linePath.moveTo(coord, bottom);
            linePath.lineTo(coord, middle);
        }

        // Ticks go on every plus and minus cut in the closed range [start, end], and the flag on
        // the first plus cut in it; a range that holds only minus cuts gets no flag.
        int[] ends = filterPositions(startRel, endRel, plusCust);
        middleMinus = filterPositions(startRel, endRel, minusCuts);
        for (int i = 0; i < ends.length; i++) {
            float coord = (float) (this.currentPositionProvider.getCoordinate(ends[i] + position, this.scaleX) - pixels);
            addTopTick(fillPath, bounds, coord);
            if (i == 0) {
                drawCutLabel(g, color, lineColor, pixels, cutterInfo.cutter, bounds, coord, highlighted);
            }
        }
        for (int i = 0; i < middleMinus.length; i++) {
            float coord = (float)(this.currentPositionProvider.getCoordinate(middleMinus[i] + position, this.scaleX) - pixels);
            addBottomTick(fillPath, bounds, coord);
        }
    }

    // Returns the cuts within [min, max]; the given array itself when all of them are inside
    private int[] filterPositions(int min, int max, int[] cuts) {
        // Counts first so the result has exact size. An empty input returns that same empty array,
        // and a range holding none of the cuts returns a new zero-length array; callers only read
        // the result, which may be the array they passed in.
        int num = 0;
        for (int i = 0; i < cuts.length; i++) {
             if (min <= cuts[i] && cuts[i] <= max) {
                 ++num;
             }
        }
        if (num == cuts.length) {
            return cuts;
        }
        int[] result = new int[num];
        int index = 0;
        for (int i = 0; i < cuts.length; i++) {
            if (min <= cuts[i] && cuts[i] <= max) {
                result[index] = cuts[i];
                ++index;
            }
        }
        return result;
    }

    /**
     * Down-pointing triangle whose tip touches the top end of the cut line and whose 6-pixel base
     * lies arrowHeight above it. In collapsed geometry the tip moves 1 pixel off the flat line, so
     * the upper and lower triangles do not touch.
     */
    private void addTopTick(GeneralPath fill, CutBounds bounds, float x) {
        float top = bounds.top;
        float collapsed = bounds.collapsed;
        fill.moveTo(x, top - collapsed);
        fill.lineTo(x - 3f, top - arrowHeight - collapsed);
        fill.lineTo(x + 3f, top - arrowHeight - collapsed);
        fill.closePath();
    }

    /**
     * Mirror image of addTopTick below the bottom end, pointing up.
     */
    private void addBottomTick(GeneralPath fill, CutBounds bounds, float x) {
        float bottom = bounds.bottom;
        float collapsed = bounds.collapsed;
        fill.moveTo(x, bottom + collapsed);
        fill.lineTo(x - 3f, bottom + arrowHeight + collapsed);
        fill.lineTo(x + 3f, bottom + arrowHeight + collapsed);
        fill.closePath();
    }

    /**
     * Blends each RGB channel 70 percent toward white and keeps alpha: c becomes 0.7 + 0.3c.
     * Example: pure red (1, 0, 0) becomes (1, 0.7, 0.7).
     */
    private Color lighten(Color color) {
        float[] c = color.getRGBComponents(null);
        return new Color(0.7f + 0.3f * c[0], 0.7f + 0.3f * c[1], 0.7f + 0.3f * c[2], c[3]);
    }


    private RestrictionSite toSite(CutSiteUtil.CutCandidate cut) {
        return new RestrictionSite(cut.cutter, cut.hit, sequence);
    }

    /**
     * Label events come from the stacked label layer, and only labels whose secondary object is a
     * CutCandidate, as made by addCutLabel, are handled; a click asks the click handler to
     * highlight that site.
     */
    @Override
    public void click(LabelInfo label, MouseEvent e) {
        if (label.getSecondary() instanceof CutSiteUtil.CutCandidate) {
            clickHandler.highlightSite(this, toSite((CutSiteUtil.CutCandidate)label.getSecondary()), e);
        }
    }

    /**
     * Forwards the label's cut to the mouse handler's handleClick, only when the event's button is
     * BUTTON1.
     */
    @Override
    public void mouseEntered(LabelInfo label, MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1 && label.getSecondary() instanceof CutSiteUtil.CutCandidate) {
            mouseListener.handleClick((CutSiteUtil.CutCandidate)label.getSecondary(), e);
        }
    }

    /**
     * Forwards the label's cut to the mouse handler's handlePopup.
     */
    @Override
    public void mouseExited2(LabelInfo label, MouseEvent e) {
        if (label.getSecondary() instanceof CutSiteUtil.CutCandidate) {
            mouseListener.handlePopup((CutSiteUtil.CutCandidate)label.getSecondary(), e);
        }
    }

    /**
     * Clears the click handler's highlight for this layer.
     */
    @Override
    public void popup(LabelInfo label, MouseEvent e) {
        if (label.getSecondary() instanceof CutSiteUtil.CutCandidate) {
            clickHandler.clearHighlight(this);
        }
    }

    /**
     * Snapshot of the vertical geometry, the visible position range and FLAG mode, read from the
     * current position provider when it is created; internalDraw builds a new one on each paint.
     * collapsed is 1 when top equals bottom, moving the ticks 1 pixel off the flat line, and 0
     * otherwise.
     */
    private class CutBounds {
        final float top, middle, bottom, collapsed;
        final boolean flagMode;
        final int startPos;
        final int endPos;

        CutBounds(float top, float middle, float bottom) {
            this.top = top;
            this.middle = middle;
            this.bottom = bottom;
            if (bottom == top) {
                collapsed = 1;
            } else {
                collapsed = 0;
            }
            flagMode = infoProvider.getNameMode() == NameMode.FLAG;
            startPos = currentPositionProvider.getStartPosition().position;
            endPos = currentPositionProvider.getEndPosition().position;
        }
        
        /**
         * Vertical band covered by lines and ticks; mouse events outside it are ignored. Example:
         * top -7.5 and bottom 7.5 give a band of about -12.7 to 12.7.
         */
        boolean containsY(double y) {
            return  top - collapsed - arrowHeight <= y && y <= bottom + collapsed + arrowHeight;
        }

    }

    /**
     * Applies the shared cut mouse handling to this layer's geometry; bounds comes from the last
     * internalDraw, and while it is null only x is checked.
     */
    private class CutMouseHandler extends CutSiteMouseHandler {

        CutBounds bounds;

        public CutMouseHandler() {
            super(sequence, editor, clickHandler, interactive);
        }

        /**
         * Cut hits use a 5-pixel tolerance, while region hits use a tighter 2 pixels.
         */
        @Override
        protected CutSiteUtil.CutCandidate findCutAt(MouseEvent e) {
            return hitTest(e, 5).containingCut;
        }

        @Override
        protected CutSiteUtil.NearestCuts findRegionAt(MouseEvent e) {
            return hitTest(e, 2);
        }

        /**
         * Expects a ClcMouseEvent carrying double coordinates, since the cast fails for any other
         * event. A disabled event returns an empty NearestCuts, not null.
         */
        private CutSiteUtil.NearestCuts hitTest(MouseEvent e, double tolerance) {
            final double pixX = ((ClcMouseEvent)e).getDoubleX();
            if (!isEnabledFor(e)) {
                return new CutSiteUtil.NearestCuts(null, false, null, null, false);
            }
            return CutSiteUtil.findNearestCuts(sequence, false, infoProvider, currentPositionProvider, scaleX, pixX, tolerance);
        }

        /**
         * Accepts events at non-negative x that fall inside the band of the last drawn bounds.
         */
        @Override
        protected boolean isEnabledFor(MouseEvent e) {
            ClcMouseEvent te = (ClcMouseEvent)e;
            return 0.0 <= te.getDoubleX() &&
                    (bounds == null || bounds.containsY(te.getDoubleY()));
        }

        /**
         * Region events pass the same test as all other events.
         */
        @Override
        protected boolean isRegionEvent(MouseEvent e) {
            return isEnabledFor(e);
        }
    }

}
