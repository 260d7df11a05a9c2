/*
 * Draws restriction-enzyme cut positions as small triangles around a circular sequence and hands
 * cutter-name labels to a circular label layouter. The constructor gets a site listener from the
 * factory and passes it to the mouse listener it also gets there, so ring hovers and label events
 * report to the same listener. internalDraw walks the hits of each selected cutter, drawing plain
 * hits first, then selected ones, then the highlighted one, so emphasised triangles paint over the
 * rest. Cut offsets become absolute positions, then angles through the position provider. Label
 * callbacks turn clicks, hovers and popups on labels into selection changes or listener calls.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.plugins.editors.graphics.circular.drawing.CircularLabelInfoSource;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLabelInfo;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLabelLayouter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;

public class CircularRestrictionSiteNode extends ChildDrawingNode implements CircularLabelInfoSource {

    /**
     * One shared 1-unit stroke for every triangle outline.
     */
    private static final Stroke TRIANGLE_STROKE = new BasicStroke(1f);
    private final SequenceTypeCanvasRendererContext canvasRendererContext;
    private final PositionProvider positionProvider;
    private final RestrictionSiteInfoProviderModel infoProviderModel;
    private final Sequence sequence;
    private final boolean enableSelection;
    private final RestrictionSiteListener siteListener;

    public CircularRestrictionSiteNode(PositionProvider positionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, RestrictionSiteInfoProviderModel infoProviderModel, Sequence sequence, boolean enableSelection, InfoProviderCanvasRendererFactory canvasRendererFactory) {
        this.positionProvider = positionProvider;
        this.canvasRendererContext = canvasRendererContext;
        this.infoProviderModel = infoProviderModel;
        this.sequence = sequence;
        this.enableSelection = enableSelection;
        // The site listener must exist before the mouse listener is made, because the mouse
        // listener is handed it.
        siteListener = canvasRendererFactory.createRestrictionSiteNodeSiteListener(canvasRendererContext, infoProviderModel);
        addMouseInputListener(canvasRendererFactory.createCircularRestrictionSiteNodeMouseInputListener(this, canvasRendererContext, sequence, siteListener, enableSelection));
    }

    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {

        // All three lines stay zero here, so in drawHit bottomLine equals topLine and each
        // triangle starts exactly on the ring.
        float bottomLine = 0;
        float midLine = 0;
        float topLine = 0;

        // One list per cutter index, aligned with getCutters(); a null array means nothing to
        // draw, and null entries are skipped below.
        List<RestrictionHit>[] cuts = infoProviderModel.getCutsForSequence(sequence);
        if (cuts == null) {
            return DrawingResult.NORMAL;
        }

        Object highlight = canvasRendererContext.getHighlightedObject();
        RestrictionHit highlightedHit = null;
        int highlightCutter = -1;
        Color selectionColor = SelectionTools.getSelectionFrameColor(canvasRendererContext);
        List<RestrictionSite> selection = canvasRendererContext.getSelectedObjects(RestrictionSite.class);
        List<Pair<Integer,RestrictionHit>> selectedHits = null;

        for (int i = 0; i < cuts.length; i++) {
            if (cuts[i] != null && infoProviderModel.isCutterSelectedByIndex(i)) {

                SequenceCutter cutter = infoProviderModel.getCutters()[i];
                Color color = infoProviderModel.getCutterColorByIndex(i);

                for(RestrictionHit hit : cuts[i]) {
                    // Highlight is matched by identity, so the highlighted site must hold this
                    // very hit object, while isSelected matches hits with equals.
                    boolean highlighted = highlight instanceof RestrictionSite && ((RestrictionSite)highlight).hit == hit;
                    boolean selected = isSelected(cutter, hit, selection);
                    // Selected or highlighted hits are held back so they can be drawn later, on
                    // top.
                    if (!highlighted && !selected) {
                        drawHit(g2d, cutter, hit, bottomLine, midLine, topLine, color, false, false, selectionColor);
                    }
                    if (highlighted) {
                        highlightCutter = i;
                        highlightedHit = hit;
                    }
                    if (selected) {
                        if (selectedHits == null) {
                            selectedHits = new ArrayList<Pair<Integer, RestrictionHit>>();
                        }
                        selectedHits.add(Pair.of(i, hit));
                    }
                }
            }
        }

        // Selected hits get the selection-coloured outline; one that is also highlighted gets its
        // highlight here and is cleared so it is not drawn again.
        if (selectedHits != null) {
            for(Pair<Integer,RestrictionHit> pair : selectedHits) {
                int cutter = pair.left();
                RestrictionHit hit = pair.right();
                Color color = infoProviderModel.getCutterColorByIndex(cutter);
                drawHit(g2d, infoProviderModel.getCutters()[cutter], hit, bottomLine, midLine, topLine, color, highlightedHit == hit, true, selectionColor);
                if (highlightedHit == hit) {
                    highlightCutter = -1;
                    highlightedHit = null;
                }
            }
        }

        // A highlighted hit that was not selected is drawn last, above everything.
        if (highlightedHit != null) {
            Color color = infoProviderModel.getCutterColorByIndex(highlightCutter);
            drawHit(g2d, infoProviderModel.getCutters()[highlightCutter], highlightedHit, bottomLine, midLine, topLine, color, true, false, selectionColor);
        }

        return DrawingResult.NORMAL;
    }

    public PositionProvider getPositionProvider() {
        return positionProvider;
    }

    public RestrictionSiteInfoProviderModel getInfoProviderModel() {
        return infoProviderModel;
    }

    /**
     * Sequence and cutter must be the same objects, the hit only equal; an empty selection gives
     * false.
     */
    private boolean isSelected(SequenceCutter cutter, RestrictionHit hit, List<RestrictionSite> selection) {
        for(RestrictionSite site : selection) {
            if (site.sequence == sequence && site.cutter == cutter && site.hit.equals(hit)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reused for every hit, so drawHit resets it before adding new triangles.
     */
    private final GeneralPath triangleGp = new GeneralPath();
    private void drawHit(Graphics2D g2d, SequenceCutter cutter, RestrictionHit hit, float bottomLine, float midLine, float topLine, Color color, boolean highlight, boolean selected, Color selectionColor) {
        // Half-width 3 and height sqrt(3)*3, about 5.2, make an equilateral triangle with side 6.
        float tWidth = 3;
        float tHeight = (float)Math.sqrt(3)*tWidth;

        int pos = hit.getPos();
        int[] plusCuts = cutter.getCutsOnPlusStrand();
        int[] minusCuts = cutter.getCutsOnMinusStrand();

        // For a minus-strand hit the offsets are mirrored within the pattern and the strands
        // swapped: pattern length 6, plus cuts {1}, minus cuts {2} become plus {6-2=4} and minus
        // {6-1=5}.
        if (!hit.isOnPosStrand()) {
            int len = cutter.getPattern().length();
            int[] tmpM = new int[plusCuts.length];
            for(int k = 0; k < tmpM.length; k++) {
                tmpM[k] = len - plusCuts[k];
            }
            int[] tmpP = new int[minusCuts.length];
            for(int k = 0; k < tmpP.length; k++) {
                tmpP[k] = len - minusCuts[k];
            }
            minusCuts = tmpM;
            plusCuts = tmpP;
        } else {
            // Copies so the in-place shift below does not write into the arrays the cutter
            // returned.
            plusCuts = plusCuts.clone();
            minusCuts = minusCuts.clone();
        }

        // Offsets become sequence positions: a hit at 100 with offset 4 gives 104.
        for(int k = 0; k < plusCuts.length; k++) {
            plusCuts[k] += pos;
        }
        for(int k = 0; k < minusCuts.length; k++) {
            minusCuts[k] += pos;
        }

        triangleGp.reset();
        float tDist = 0;

        // tDist of 1 lengthens each triangle by one unit beyond its height.
        if (bottomLine == topLine) {
            tDist = 1;
        }

        // Same radius as the ring that the mouse listener tests against.
        float r = 100 * (float)scaleX;
        for(int k = 0; k < plusCuts.length; k++) {
            int cut = plusCuts[k];
            // Coordinate a maps to angle pi - a, so coordinate 0 lands at (sin pi, cos pi) = (0,
            // -1) times the radius.
            double angle = positionProvider.getCoordinate(cut, 1.0);
            angle = Math.PI - angle;
            float br = r + bottomLine;
            float x = getX(angle);
            float y = getY(angle);
            // Plus-strand triangles have their apex on the ring and their base outward; (y, -x) is
            // the tangent, giving the base's half-width offsets.
            triangleGp.moveTo(x*br, y*br);
            triangleGp.lineTo( x*(br+tHeight+tDist) + y*tWidth, y*(br+tHeight+tDist) - x*tWidth);
            triangleGp.lineTo( x*(br+tHeight+tDist) - y*tWidth, y*(br+tHeight+tDist) + x*tWidth);
            triangleGp.closePath();
        }
        for(int k = 0; k < minusCuts.length; k++) {
            int cut = minusCuts[k];
            double angle = positionProvider.getCoordinate(cut, 1.0);
            angle = Math.PI - angle;
            float br = r + bottomLine;
            float x = getX(angle);
            float y = getY(angle);
            // Minus-strand triangles mirror these, with the base inward of the ring.
            triangleGp.moveTo(x*br, y*br);
            triangleGp.lineTo( x*(br-tHeight-tDist) + y*tWidth, y*(br-tHeight-tDist) - x*tWidth);
            triangleGp.lineTo( x*(br-tHeight-tDist) - y*tWidth, y*(br-tHeight-tDist) + x*tWidth);
            triangleGp.closePath();
        }

        // The highlight goes down before the fill so the triangle stays visible above it.
        if (highlight) {
            HighlightTools.highlight(g2d, triangleGp, 1.0f);
        }

        g2d.setStroke(TRIANGLE_STROKE);
        g2d.setColor(color);
        g2d.fill(triangleGp);
        // The outline shows selection; the fill always keeps the cutter colour.
        g2d.setColor(selected ? selectionColor : Color.BLACK);
        g2d.draw(triangleGp);
    }

    /**
     * Blends each channel 70% toward white and keeps alpha: pure red (1, 0, 0) becomes (1, 0.7,
     * 0.7).
     */
    private Color getPaleColor(Color color) {
        float[] rgba = color.getRGBComponents(null);
        return new Color(0.7f + 0.3f * rgba[0], 0.7f + 0.3f * rgba[1], 0.7f + 0.3f * rgba[2], rgba[3]);
    }

    private float getX(double angle) {
        return (float)Math.sin(angle);
    }

    private float getY(double angle) {
        return (float)Math.cos(angle);
    }

    /**
     * Adds one label per drawn hit, anchored at its first plus-strand cut after the same strand
     * mirroring and shift as drawHit.
     */
    public void submitLabelInfo(CircularLabelLayouter labelLayouter) {

        // Name mode NONE suppresses every label.
        if (infoProviderModel.getNameMode() == NameMode.NONE) {
            return;
        }

        List[] cuts = infoProviderModel.getCutsForSequence(sequence);

        if (cuts == null) {
            return;
        }

        for(int i = 0; i < cuts.length; i++) {
            if (cuts[i] != null && infoProviderModel.isCutterSelectedByIndex(i)) {

                SequenceCutter cutter = infoProviderModel.getCutters()[i];

                for(Object o : cuts[i]) {

                    RestrictionHit hit = (RestrictionHit) o;
                    int pos = hit.getPos();
                    int[] plusCuts = cutter.getCutsOnPlusStrand();
                    int[] minusCuts = cutter.getCutsOnMinusStrand();

                    if (!hit.isOnPosStrand()) {
                        int len = cutter.getPattern().length();
                        int[] tmpM = new int[plusCuts.length];
                        for(int k = 0; k < tmpM.length; k++) {
                            tmpM[k] = len - plusCuts[k];
                        }
                        int[] tmpP = new int[minusCuts.length];
                        for(int k = 0; k < tmpP.length; k++) {
                            tmpP[k] = len - minusCuts[k];
                        }
                        minusCuts = tmpM;
                        plusCuts = tmpP;
                    } else {
                        plusCuts = plusCuts.clone();
                        minusCuts = minusCuts.clone();
                    }

                    for(int k = 0; k < plusCuts.length; k++) {
                        plusCuts[k] += pos;
                    }
                    for(int k = 0; k < minusCuts.length; k++) {
                        minusCuts[k] += pos;
                    }

                    // A hit whose cutter leaves no plus-strand cut gets no label.
                    if (plusCuts.length > 0) {
                        int cut = plusCuts[0];
                        double angle = positionProvider.getCoordinate(cut, 1.0);
                        // Turns the coordinate into the layouter's angle and wraps negatives once:
                        // coordinate 3pi/4 gives -pi/4, stored as 7pi/4.
                        double labelAngle = Math.PI/2 - angle;
                        if (labelAngle < 0) {
                            labelAngle += Math.PI * 2;
                        }
                        // Hits starting at or past the sequence length get no label.
                        if (hit.getPos() < sequence.getLength()) {
                            // The label's HitInfo carries the cutter and hit that the label
                            // callbacks below read back.
                            labelLayouter.add(new CircularLabelInfo(
                                new RestrictionSite(cutter, hit, sequence),
                                new RestrictionSiteNodeTools.HitInfo(cutter, hit, 0.0d, false),
                                cutter.getName(),
                                getPaleColor(infoProviderModel.getCutterColorByIndex(i)),
                                Color.BLACK,
                                canvasRendererContext.getEditorModel().getTextLayoutModel().getFont().deriveFont(Font.ITALIC),
                                labelAngle,
                                0d));
                        }
                    }
                }
            }
        }
    }

    public void mouseClickedOnLabel(CircularLabelInfo info, MouseEvent event) {

        // Clicks act only while this node's site listener is the highlight source and the editor
        // is in the default mouse mode.
        if (!canvasRendererContext.isHighlightSource(siteListener) || canvasRendererContext.getMouseMode() != MouseMode.PLATFORM_DEFAULT_MODE) {
            return;
        }

        if (info.getInfo() instanceof RestrictionSiteNodeTools.HitInfo && event.getButton() == MouseEvent.BUTTON1) {
            // A single left click updates the selection only when selection is enabled.
            if (event.getClickCount() == 1) {
                RestrictionSiteNodeTools.HitInfo hitInfo = (RestrictionSiteNodeTools.HitInfo)info.getInfo();
                if (enableSelection) {
                    canvasRendererContext.updateSelection(new RestrictionSite(hitInfo.cutter, hitInfo.hit, sequence), event);
                }
            } else if (event.getClickCount() == 2) {
                RestrictionSiteNodeTools.HitInfo hitInfo = (RestrictionSiteNodeTools.HitInfo)info.getInfo();
                boolean isLinear = sequence.isLinear();
                int seqLen = sequence.getLength();
                Region region = new Region(hitInfo.hit.getPos(), hitInfo.hit.getPos() + hitInfo.cutter.getPattern().length(), Region.STRAND_UNDEFINED);
                if (!isLinear) {
                    region = RegionTools.getCircularized(region, seqLen);
                }
                sequence.getSelection().setRegion(region);
            }
        }
    }

    public void mouseExitedLabel(CircularLabelInfo info, MouseEvent event) {
        if (info.getInfo() instanceof RestrictionSiteNodeTools.HitInfo) {
            // Exits are reported whatever the highlight source.
            siteListener.siteExited(this);
        }
    }

    public void mouseEnteredLabel(CircularLabelInfo info, MouseEvent event) {
        if (info.getInfo() instanceof RestrictionSiteNodeTools.HitInfo) {
            siteListener.siteEntered(this, createSite(((RestrictionSiteNodeTools.HitInfo)info.getInfo())), event);
            // Consumed once reported, so the event goes no further.
            event.consume();
        }
    }

    public void popupInvokedOnLabel(CircularLabelInfo info, MouseEvent event) {
        // Popups need this node's listener to be the highlight source but, unlike clicks, ignore
        // the mouse mode.
        if (!canvasRendererContext.isHighlightSource(siteListener)) {
            return;
        }

        if (info.getInfo() instanceof RestrictionSiteNodeTools.HitInfo) {
            siteListener.sitePopup(createSite(((RestrictionSiteNodeTools.HitInfo)info.getInfo())), event);
            event.consume();
        }
    }

    private RestrictionSite createSite(RestrictionSiteNodeTools.HitInfo hitInfo) {
        return new RestrictionSite(hitInfo.cutter, hitInfo.hit, this.sequence);
    }

}
