/*
 * Builds the symbol for one linkage group and either paints it or tests a point against it,
 * shifted vertically by an offset that grows with the group's rank. Both isInside and
 * drawLinkageGroup first rebuild linkageGroupSymbol through setLists, then apply the same
 * getOffsetY, so hit positions match painted ones. setRenderSettings and setDrawMinus must be
 * called first, because getOffsetY reads renderSettings. Painting restores the caller's transform
 * afterwards.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols.LinkageGroupSymbol;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols.Symbol;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols.SymbolRenderer;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

public final class VariantShapeTool {
    static final Stroke BASIC_STROKE_1 = SelectionTools.SELECTION_STROKE;
    static final Stroke BASIC_STROKE_2 = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2);

    /**
     * Rendering context used for hit-testing, where no Graphics2D is available; painting uses the
     * context of the graphics it is given instead.
     */
    private FontRenderContext frc = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;

    /**
     * Overwritten by every setLists call, so it always holds the group handled last.
     */
    private LinkageGroupSymbol linkageGroupSymbol;
    private boolean drawMinus;
    private FeatureRenderSettings renderSettings;

    public static double getOffsetY(FeatureRenderSettings renderSettings, FeatureInfo featureInfo, boolean drawMinus) {
        return getOffsetY(renderSettings, featureInfo.rank, drawMinus);
    }

    /**
     * Offset per rank is either fixedSpread or spread offset times halfWidth over six. For
     * example, fixedSpread 4 at rank 3 gives 12, and spread offset 3 with halfWidth 8 at rank 2
     * gives 3*8/6*2 = 8. The sign is flipped unless drawMinus is set.
     */
    private static double getOffsetY(FeatureRenderSettings renderSettings, int rank, boolean drawMinus) {
        double offset;
        if (renderSettings.spread == null) {
            offset = renderSettings.fixedSpread * rank;
        } else {
            offset = (renderSettings.spread.getOffset() * renderSettings.halfWidth / 6.0) * rank;
        }
        if (!drawMinus) {
            offset = -offset;
        }
        return offset;
    }

    /**
     * Returns whatever the group symbol reports for a 2 by 2 box centred on the point, which gives
     * a tolerance of one unit on each side.
     */
    public List<Symbol> isInside(SymbolRenderer renderer, LinkageGroupInfo linkageGroupInfo, double offset, double x, double y, double startPos, double endPos) {
        int rank = linkageGroupInfo.getRank();

        setLists(renderer, startPos, endPos, frc, offset, null, linkageGroupInfo);

        // Undo translation
        y -= getOffsetY(renderSettings, rank, drawMinus);

        final List<Symbol> inside = linkageGroupSymbol.isInside(renderer, new Rectangle2D.Double(x - 1, y - 1, 2, 2));

        return inside;
    }

    public LinkageGroupInfo drawLinkageGroup(SymbolRenderer renderer, Graphics2D g2d,
                                          double offset, LinkageGroupInfo linkageGroupInfo,
                                          double startPos, double endPos, List<Object> highlightObjects, List<Double> selectionLines) {
        int rank = linkageGroupInfo.getRank();

        setLists(renderer, startPos, endPos, g2d.getFontRenderContext(), offset, selectionLines, linkageGroupInfo);
        // When selection lines are drawn by an overlay node, nothing is painted and null is
        // returned instead of the group.
        if (renderSettings.selectionLinesOverlayNode != null) return null;
        AffineTransform oldTrans = g2d.getTransform();

        double offsetY = getOffsetY(renderSettings, rank, drawMinus);
        g2d.translate(0, offsetY);

        // A null highlight list means a full paint; otherwise only the listed objects are drawn
        // highlighted.
        if (highlightObjects == null) {
            linkageGroupSymbol.paint(renderer);
        } else {
            linkageGroupSymbol.highlight(renderer, highlightObjects);
        }

        g2d.setTransform(oldTrans);

        return linkageGroupInfo;
    }

    /**
     * Splits the group's variants into clusters and builds a fresh symbol from them on each call.
     */
    private void setLists(SymbolRenderer renderer, double startPos, double endPos, FontRenderContext frc, double offset, List<Double> selectionLines, LinkageGroupInfo linkageGroup) {
        final List<List<VariantInfo>> variantInfoClusters = VariantRankingTools.splitInClusters(linkageGroup);
        linkageGroupSymbol = VariantBoxTool.linkageGroupSymbol(renderer, linkageGroup, variantInfoClusters);
    }

    public void setDrawMinus(boolean drawMinus) {
        this.drawMinus = drawMinus;
    }

    public void setRenderSettings(FeatureRenderSettings renderSettings) {
        this.renderSettings = renderSettings;
    }
}
