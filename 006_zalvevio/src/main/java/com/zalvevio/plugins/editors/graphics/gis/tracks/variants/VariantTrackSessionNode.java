/*
 * Paints variant linkage groups on a track and maps mouse events back to the variant under the
 * pointer. initFeatureRendering sets up each pass: it passes settings to the shape tool, clips,
 * sets the box offset and yOffset, and creates a new SymbolRenderer. drawLinkageGroups and
 * highlightLinkageGroup then draw with that state, and each group drawn is recorded in
 * linkageGroupsRendered with its position span. Mouse handlers undo yOffset, look up groups
 * overlapping the pointer position and ask the shape tool for the symbols hit. The first
 * VariantSymbol carrying a VariantInfo goes to the model, so hit-testing relies on a prior draw
 * pass.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.clc.editors.graphics.sequence.AgnosticMouseHandler;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.PlatformAgnosticMouseAdapter;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackObjectQueryContainer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols.Symbol;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols.SymbolRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols.VariantSymbol;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

public final class VariantTrackSessionNode extends AbstractTrackSessionNode<VariantTrackSessionRenderer> implements VariantTrackSessionRenderer, AgnosticMouseHandler {
    private final VariantBoxTool boxTool = new VariantBoxTool();
    private final VariantShapeTool shapeTool = new VariantShapeTool();
    /**
     * Groups drawn in the last full pass, keyed by insertion-position span; the mouse handlers
     * query it.
     */
    private TrackObjectQueryContainer<LinkageGroupInfo> linkageGroupsRendered = new TrackObjectQueryContainer<LinkageGroupInfo>();

    /**
     * Vertical shift applied while drawing; set to -halfWidth - arrowDist. With halfWidth 5 and
     * arrowDist 3 it is -8.
     */
    private double yOffset;
    private SymbolRenderer renderer;
    private VariantTrackSessionRendererPresentationModel model;

    public VariantTrackSessionNode(VariantTrackSessionRendererPresentationModel model, RendererConfiguration config) {
        super(model, config);
        this.model = model;

        addMouseInputListener(new PlatformAgnosticMouseAdapter(this));
    }

    @Override
    public void handleMouseMove(double x, double y, int tooltipX, int tooltipY, boolean immediatePopup) {
        // Drawing translated by yOffset, so subtracting it maps the pointer back into drawing
        // coordinates. With yOffset -8, pointer y 20 becomes 28.
        y = translateY(y);

        VariantInfo vi = getVariant(x, y);
        if (vi != null) {
            model.handleMouseOverVariant(vi, tooltipX, tooltipY, immediatePopup);
        } else {
            // Moving onto empty space is reported to the model as leaving any variant.
            handleMouseLeave();
        }
    }

    @Override
    public void handleMouseLeave() {
        model.handleMouseLeavingVariant();
    }

    @Override
    public void handleMouseClick(double x, double y) {
        y = translateY(y);

        VariantInfo vi = getVariant(x, y);
        if (vi != null) {
            model.handleMouseClickedOnVariant(vi, false);
        }
    }

    @Override
    public void handleMouseDoubleClick(double x, double y) {
        y = translateY(y);

        VariantInfo vi = getVariant(x, y);
        if (vi != null) {
            model.handleMouseClickedOnVariant(vi, true);
        }
    }

    @Override
    public void handlePopupTrigger(ClcMouseEvent event, double x, double y) {
        y = translateY(y);

        VariantInfo vi = getVariant(x, y);
        if (vi != null) {
            model.handlePopupInvokedOnVariant(event, vi);
        }
    }

    private double translateY(double y) {
        return y - yOffset;
    }

    /**
     * Picks the first symbol in the hit list that is a VariantSymbol whose user object is a
     * VariantInfo; other symbols, such as group symbols, are skipped.
     */
    private VariantInfo getVariant(double x, double y) {
        List<Symbol> symbols = getSymbols(x, y);

        if (symbols == null) return null;
        for (Symbol s : symbols)
        {
            if (s instanceof VariantSymbol)
            {
                VariantSymbol ve = (VariantSymbol)s;
                if (ve.getUserObject() instanceof VariantInfo)
                {
                    return (VariantInfo)ve.getUserObject();
                }
            }
        }

        return null;
    }

    private List<Symbol> getSymbols(double x, double y) {
        final double startCoord = currentPositionProvider.getStartCoordinate(scaleX);
        final double endCoord = currentPositionProvider.getEndCoordinate(scaleX);

        // Points left or right of the visible coordinate range cannot hit anything.
        if (x < startCoord || endCoord < x) {
            return null;
        }

        int position = canvas2Pos(x);

        final List<LinkageGroupInfo> overlappingObjects = linkageGroupsRendered.getOverlappingObjects(position);

        // Walks the overlapping groups from the end of the list. The first non-null result ends
        // the search, even when it is empty.
        for (int i = overlappingObjects.size() -1; 0 <= i; i--) {
            final LinkageGroupInfo vi = overlappingObjects.get(i);
            final List<Symbol> inside = isInside(x, y, startCoord, endCoord, vi);
            if (inside != null) {
                return inside;
            }
        }

        return null;
    }

    private List<Symbol> isInside(double x, double y, double startCoord, double endCoord, LinkageGroupInfo vi) {
        // x is shifted by the box tool offset, and the visible range is expressed relative to the
        // pointer x.
        final List<Symbol> inside = shapeTool.isInside(renderer, vi, 0, x - boxTool.getOffset(), y, startCoord - x, (float) (endCoord - x));
        return inside;
    }

    @Override
    public void setHeight(double height) {
        // The node spans from -height up to 0.
        setMinY(-height);
        setMaxY(0);
    }

    @Override
    public boolean hasScales() {
        return false;
    }

    @Override
    public void initFeatureRendering(FeatureRenderSettings frs, InsertionPositionProvider insPoser, boolean simple, boolean highlight) {
        shapeTool.setRenderSettings(frs);
        // A highlight pass keeps the groups recorded by the previous full draw, so hit-testing
        // still finds them.
        if(!highlight) {
            linkageGroupsRendered.clear();
        }
        clip(g2d, offset);
        boxTool.setOffset(offset);
        // Places drawing halfWidth plus arrowDist above the node's origin; translateY and
        // drawLinkageGroup both depend on this value.
        yOffset = -frs.halfWidth - frs.arrowDist;
        renderer = new SymbolRenderer(currentPositionProvider, insPoser, frs, g2d, this.getScaleX(), offset);
    }

    /**
     * Narrows the clip horizontally to between -offset-1 and two units past the visible end,
     * within the existing clip, leaving a ±20000 vertical band.
     */
    private double[] clip(Graphics2D g2d, double offset) {
        final double[] result = new double[2];

        final Rectangle2D clipBounds = g2d.getClipBounds();
        result[0] = Math.max(clipBounds.getMinX(), getClipLeft(offset));
        result[1] = Math.min(clipBounds.getMaxX(), getClipRight(offset));

        g2d.clip(new Rectangle2D.Double(result[0], -20000, result[1] - result[0], 40000));
        return result;
    }

    private double getClipLeft(double offset) {
        return -offset -1;
    }

    private double getClipRight(double offset) {
        return currentPositionProvider.getEndCoordinate(getScaleX()) + 2;
    }

    private LinkageGroupInfo drawLinkageGroup(LinkageGroupInfo group, List<VariantInfo> variantInfos) {
        // Translation is applied here and undone below, so each group starts from the same origin.
        g2d.translate(0, yOffset);

        final LinkageGroupInfo symbol = shapeTool.drawLinkageGroup(renderer, g2d, offset, group,currentPositionProvider.getStartCoordinate(getScaleX()) - offset,
                currentPositionProvider.getEndCoordinate(getScaleX()) - offset, null, null);

        InsertionPositionProvider insertionPositionProvider = renderer.getInsertionPositionProvider();
        // Records the group over insertion positions from start-1 to end+1, one position wider on
        // each side, so pointer positions at its edges still find it.
        linkageGroupsRendered.addObject(symbol, insertionPositionProvider.getInsertionPosition(symbol.getStart() - 1), insertionPositionProvider.getInsertionPosition(symbol.getEnd() + 1));

        g2d.translate(0, -yOffset);

        return symbol;
    }

    @Override
    public DrawingResult drawLinkageGroups(List<LinkageGroupInfo> linkageGroups) {
        for (LinkageGroupInfo group : linkageGroups) {

            drawLinkageGroup(group, group.getVariantInfos());
        }
        return DrawingResult.NORMAL;
    }

    @Override
    public void highlightLinkageGroup(VariantInfo group) {
        // Highlights both the variant and its whole linkage group; nothing is recorded for
        // hit-testing, so the container from the full draw stays unchanged.
        g2d.translate(0, yOffset);

        shapeTool.drawLinkageGroup(renderer, g2d, offset, group.getLinkageGroup(), currentPositionProvider.getStartCoordinate(getScaleX()) - offset,
                               currentPositionProvider.getEndCoordinate(getScaleX()) - offset, Arrays.asList(new Object[]{group.getLinkageGroup(), group}), null);

        g2d.translate(0, -yOffset);
    }
}
