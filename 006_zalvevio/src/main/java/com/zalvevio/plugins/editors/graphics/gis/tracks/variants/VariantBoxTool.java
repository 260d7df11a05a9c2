/*
 * Turns clusters of variant infos into drawable symbols placed in insertion-aware coordinates.
 * clusterBox maps a cluster's outer positions through the renderer's insertion position provider
 * to x coordinates. It then makes an InsertionSymbol for each variant of zero width and a
 * BoxSymbol for each of the others, reusing the cluster's edge coordinates at the ends.
 * linkageGroupSymbol runs clusterBox over every cluster of a linkage group and wraps the results.
 * The offset field is only stored and returned.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Replacement;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols.BoxSymbol;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols.ClusterSymbol;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols.InsertionSymbol;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols.LinkageGroupSymbol;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols.SymbolRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols.VariantSymbol;

import java.util.ArrayList;
import java.util.List;

public class VariantBoxTool {

    private double offset;

    /**
     * Get the offset
     *
     */
    public double getOffset() {
        return offset;
    }

    /**
     * Set offset
     * @param designLeft
     */
    public void setOffset(double designLeft) {
        this.offset = designLeft;
    }

    /**
     * The cluster bounds come from the first variant's start and the last variant's end. The list
     * must therefore be non-empty and ordered so that these are the outermost positions.
     */
    public static VariantSymbol clusterBox(SymbolRenderer r, List<VariantInfo> clusterVariants) {
        InsertionPositionProvider insPoser = r.getInsertionPositionProvider();
        int clusterStart = insPoser.getInsertionPosition(clusterVariants.get(0).getStart());
        int clusterEnd = insPoser.getInsertionPosition(clusterVariants.get(clusterVariants.size() - 1).getEnd());

        // If the position just before the cluster end lies in an inserted stretch, the end x is
        // pulled back by that insertion's length so the box stops before the inserted columns. For
        // example, an end of 50 with an insertion length of 3 is drawn ending at position 47.
        int insClusterEndInsertionLength = insPoser.getInsertionLength(clusterEnd - 1);
        double clusterStartX = r.getStartCoordinateX(clusterStart);
        clusterStartX = limitLargeValues(clusterStartX);
        double clusterEndX = r.getEndCoordinateX(insClusterEndInsertionLength > 0 ? clusterEnd - insClusterEndInsertionLength : clusterEnd);
        clusterEndX = limitLargeValues(clusterEndX);
        // If clamping or the pullback leaves the start to the right of the end, both collapse to
        // their midpoint. For example, 100 and 90 both become 95.
        if (clusterStartX > clusterEndX) {
            clusterStartX = clusterEndX = (clusterStartX + clusterEndX) / 2.0;
        }
        List<VariantSymbol> subsymbols = new ArrayList<VariantSymbol>();
        for (VariantInfo v : clusterVariants) {
            int insStart = insPoser.getInsertionPosition(v.getStart());
            // The end is the mapped position after the variant's last base, kept at least
            // insStart. A variant whose mapped end does not pass insStart therefore gets insEnd
            // equal to insStart and is drawn as an insertion.
            int insEnd = Math.max(insStart, insPoser.getInsertionPosition(v.getEnd() - 1) + 1);

            int insEndInsertionLength = insPoser.getInsertionLength(insEnd - 1);

            double startX, endX;
            // Variants that touch a cluster edge reuse the cluster's clamped coordinates, so their
            // boxes line up with the cluster outline.
            if (insStart == clusterStart) {
                startX = clusterStartX;
            }
            else {
                startX = r.getCoordinateX(insStart);
            }
            if (insEnd == clusterEnd) {
                endX = clusterEndX;
            }
            else if (insEndInsertionLength > 0) {
                // Applies the same pullback as the cluster end, stopping before the insertion
                // columns that precede insEnd.
                endX = r.getCoordinateX(insEnd - insEndInsertionLength);
            }
            else {
                endX = r.getCoordinateX(insEnd);
            }
            if (insStart == insEnd) {
                // insertion
                double x;
                // An insertion at the cluster end anchors on the end coordinate, and any other
                // insertion anchors on the start coordinate.
                if (insEnd == clusterEnd) {
                    x = endX;
                }
                else {
                    x = startX;
                }
                int variantInsertionLength = v.getVariant().getSequenceAlteration().getAlternativeSymbols().length;
                int insertionLength = insEndInsertionLength;
                // Finds the position where the inserted stretch begins by stepping back its length
                // from the insertion point.
                int insBeforeInsertion = insStart - insertionLength;
                InsertionSymbol s;
                // With no insertion columns, the symbol is a zero-width marker at x. Otherwise it
                // spans as many columns as both the displayed insertion and the variant's
                // alternative symbols allow. For example, 5 columns shown and 3 alternative
                // symbols give a width of 3.
                if (insertionLength == 0) {
                    s = new InsertionSymbol(x, x, 0.0, v.getColor(), v.isDimmed(), v.getBoxSymbol(), 0);
                }
                else {
                    double xFirstInInsertion = r.getCoordinateX(insBeforeInsertion);
                    double insertionEndX = r.getCoordinateX(insBeforeInsertion + Math.min(insertionLength, variantInsertionLength));
                    s = new InsertionSymbol(xFirstInInsertion, insertionEndX, 0.0, v.getColor(), v.isDimmed(), v.getBoxSymbol(),
                            Math.min(variantInsertionLength, insertionLength));
                }
                s.setUserObject(v);
                subsymbols.add(s);
            }
            else {
                boolean isReplacement = v.getVariant().getSequenceAlteration() instanceof Replacement;

                // Counts the mapped positions the box covers. For example, a box from 12 to 15
                // covers 3 positions.
                int boxPositions = insEnd - insStart;
                BoxSymbol s = new BoxSymbol(startX, endX, 0.0, v.getColor(), v.isDimmed(), v.getBoxSymbol(), isReplacement, boxPositions);
                s.setUserObject(v);
                subsymbols.add(s);
            }
        }
        // A single symbol is returned on its own. Several symbols are wrapped in a ClusterSymbol
        // that takes the first symbol's fill color.
        if (subsymbols.size() == 1) {
            return subsymbols.get(0);
        }
        else {
            return new ClusterSymbol(subsymbols, subsymbols.get(0).getFillColor());
        }
    }

    /**
     * Bounds an x coordinate to plus or minus 30000. For example, 45000 becomes 30000 and -50000
     * becomes -30000.
     */
    private static double limitLargeValues(double c) {
        if (c > 30000.0) {
            c = 30000.0;
        }
        else if (c < -30000.0) {
            c = -30000.0;
        }
        return c;
    }

    public static LinkageGroupSymbol linkageGroupSymbol(SymbolRenderer r, LinkageGroupInfo linkageGroup, List<List<VariantInfo>> variantInfoClusters) {
        List<VariantSymbol> clusters = new ArrayList<VariantSymbol>(variantInfoClusters.size());
        for (List<VariantInfo> e : variantInfoClusters) {
            VariantSymbol clusterBox = clusterBox(r, e);
            clusters.add(clusterBox);
        }
        LinkageGroupSymbol linkageGroupSymbol = new LinkageGroupSymbol(clusters);
        // The linkage group info is attached as the user object, in the same way each variant info
        // is attached to its subsymbol.
        linkageGroupSymbol.setUserObject(linkageGroup);
        return linkageGroupSymbol;
    }
}
