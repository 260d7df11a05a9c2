/*
 * Draws a read-count logo for a single sequence. For each visible position the info provider
 * returns per-residue read counts, and each column becomes a stack of residue glyphs. The stack's
 * total height is that position's total relative to the largest total in the drawn range, and each
 * part follows its residue's share. internalDraw first scans the range for that maximum, then
 * draws every column through drawEntropyColumn and drawResidueStack, and finally stores the
 * maximum in maxCount for the upper axis label. When positions are not laid out letter by letter,
 * the fallback drawing is used instead.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.AlphabetGlyphInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.plugins.editors.graphics.sequence.info.ReadCountInfoProvider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.util.Arrays;

/**
 * Draws a Sequence Logo of read counts found in a read indexer.
 * <p>
 * Each column's height is its total read count relative to the largest total in the drawn range,
 * and the column is split among the residues by their counts.
 */
public final class SequenceLogoGraph extends LabelledGraphLayer {

    /**
     * Supplies per-position read counts, the selected colour scheme name and the graph height
     * setting.
     */
    private final ReadCountInfoProvider graphInfo;
    private final SequenceTypeEditor editor;
    private final BasicIndexer indexer;

    /**
     * Holds the largest column total from the last complete draw and is shown as the max label. It
     * starts at 1 before anything is drawn and keeps its old value when the fallback path returns
     * early.
     */
    private int maxCount = 1;

    /**
     * Creates a new <code>SequenceLogoGraph</code>.
     *
     * @param originalPositionProvider   the original position provider
     * @param currentPositionProvider    the current position provider
     * @param infoProviderContainer      the GUI object containing this layer
     * @param indexer                    the indexer sequence
     * @param graphInfo                  the provider of information for this graph layer
     */
    public SequenceLogoGraph(PositionProvider originalPositionProvider, PositionProvider currentPositionProvider, SequenceTypeEditor infoProviderContainer, BasicIndexer indexer, ReadCountInfoProvider graphInfo) {
        super(originalPositionProvider, currentPositionProvider, 0.0, graphInfo.getGraphHeight().getHeight());
        this.graphInfo = graphInfo;
        this.editor = infoProviderContainer;
        this.indexer = indexer;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawInsideSelection, DrawingLayer drawingLayer, int start, int end, double y) {
        super.internalDraw(g2d, drawInsideSelection, drawingLayer, start, end, y);
        // Glyph stacks need one position per letter; at other zoom levels only the fallback
        // rendering is drawn after the superclass drawing.
        if (currentPositionProvider != letterPositionProvider) {
            /*
             * current position provider does not use letters return
             */
            drawFallback(g2d, start, end, y);
            return DrawingResult.NORMAL;
        }

        Alphabet alphabet = indexer.getSequence().getAlphabet();
        double logN = Math.log(alphabet.size());
        AlphabetGlyphInfo glyphInfo = editor.getCharGlyphInfo(alphabet, g2d.getFontRenderContext());

        ArrayAnnotationData colors = (ArrayAnnotationData) alphabet.getAnnotation("color");
        // Sized to include ambiguous symbols, with every entry black by default.
        Color[] residueColors = new Color[alphabet.sizeWithAmbiguous()];
        Arrays.fill(residueColors, Color.BLACK);

        // Colours are taken only when a scheme is selected. They are always read from the "rasmol"
        // annotation entry and darkened, and indices without an entry stay black.
        if (graphInfo.getSelectedColorName() != null) {
            for (int i = 0; i < residueColors.length; i++) {
                Color residueColor = (Color) colors.getAnnotation("rasmol", i);
                if (residueColor != null) {
                    residueColors[i] = residueColor.darker();
                }
            }
        }

        // In the first pass, the largest per-position total across start to end sets the shared
        // scale, and positions whose counts are null are skipped; e.g. totals 50, 200 and 100 give
        // max 200.
        int max = 0;
        for (int alignmentPosition = start; alignmentPosition < end; alignmentPosition++) {
            /*
             * find max
             */
            int total = 0;
            int[] counts = graphInfo.getReadCounts(indexer.getSequence(), indexer.getSequencePosition(alignmentPosition));
            if (counts != null) {
                for (int i = 0; i < counts.length; i++) {
                    total += counts[i];
                }
                max = Math.max(max, total);
            }
        }


        for (int alignmentPosition = start; alignmentPosition < end; alignmentPosition++) {
            int distinct = 0;
            int total = 0;
            // A position without counts becomes an all-zero array and therefore an empty column.
            int[] allCounts = graphInfo.getReadCounts(indexer.getSequence(), indexer.getSequencePosition(alignmentPosition));
            if (allCounts == null) {
                allCounts = new int[alphabet.size()];
            }
            int[] counts = allCounts;
            // distinct, the number of residues with a nonzero count, sets the size of the stack
            // array built in drawEntropyColumn.
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] != 0) {
                    distinct++;
                }
                total += counts[i];
            }


            // y is passed as the offset subtracted from the column's centre x, and max as the
            // shared height scale.
            drawEntropyColumn(g2d, alphabet, logN, glyphInfo, residueColors, alignmentPosition, y, counts, max, distinct);
        }
        maxCount = max;
        return DrawingResult.NORMAL;
    }

    /**
     * Draw the column for one sequence position. The column has a height relative to the largest read count total
     * in the drawn range and is divided into a stack of the residues counted at that position, each part taking
     * its share of the column's total count.
     */
    private void drawEntropyColumn(Graphics2D g2d, Alphabet alphabet, double logN, AlphabetGlyphInfo glyphInfo, Color[] residueColors, int alignmentPosition, double xOffset, int[] allCounts, int max, int distinct) {
        // The array is filled from the end as distinct counts down, so the highest residue index
        // comes first and is drawn at the bottom; the entries are not sorted by count.
        ResidueWeight[] count = new ResidueWeight[distinct];

        int total = 0;
        for (byte i = 0; i < allCounts.length; i++) {
            if (allCounts[i] > 0) {
                distinct--;
                count[distinct] = new ResidueWeight(i, allCounts[i]);
                total += allCounts[i];
            }
        }
        // Height is proportional to this position's total: with a 50-pixel graph, total 100 and
        // max 200, the column is 25 pixels tall.
        double height = graphInfo.getGraphHeight().getHeight() * total / max;
        drawResidueStack(g2d, alphabet, glyphInfo, residueColors, alignmentPosition, xOffset, count, total, height);

    }

    /**
     * Draw the stack of residues that goes into a column.
     */
    private void drawResidueStack(Graphics2D g2d, Alphabet alphabet, AlphabetGlyphInfo glyphInfo, Color[] residueColors, int alignmentPosition, double xOffset, ResidueWeight[] count, int total, double height) {
        // The original transform is saved and restored at the end; the origin moves to the bottom
        // of the graph, where each stack starts.
        AffineTransform tr = g2d.getTransform();
        g2d.translate(0, graphInfo.getGraphHeight().getHeight());

        float x = (float) (currentPositionProvider.getCenterCoordinate(alignmentPosition, scaleX) - xOffset);
        for (int i = 0; i < count.length; i++) {
            ResidueWeight residueCount = count[i];
            GlyphVector glyph = glyphInfo.glyphs[residueCount.residue];
            // Scaling by height divided by the glyph's ascent, times the residue's share, makes
            // the glyph exactly its share of the column: height 25 with counts 3 and 1 gives
            // glyphs of 18.75 and 6.25 pixels.
            float scaleY = (float) -glyph.getVisualBounds().getMinY();
            float glyphScaleX = x + glyphInfo.offsetX[residueCount.residue];
            AffineTransform ttt = g2d.getTransform();
            g2d.translate(glyphScaleX, 0);
            g2d.scale(scaleX, height / scaleY * ((double) residueCount.count / total));
            g2d.setColor(residueColors[residueCount.residue]);
            g2d.drawGlyphVector(glyph, 0.0f, 0.0f);
            // After undoing the per-glyph translate and scale, the baseline moves up by this
            // glyph's height so the next residue stacks on top of it.
            g2d.setTransform(ttt);
            g2d.translate(0, -((double) residueCount.count / total) * height);
        }
        g2d.setTransform(tr);
    }

    @Override
    protected SequenceTypeEditor getEditor() {
        return editor;
    }

    @Override
    protected InfoProviderConstants.GraphHeight getGraphHeight() {
        return graphInfo.getGraphHeight();
    }

    @Override
    protected String getMinLabel() {
        // Column heights are measured from zero, so the lower label is fixed.
        return "0";
    }

    @Override
    protected String getMaxLabel() {
        // Shows the maximum from the last drawn range, so the label follows the visible range as
        // it changes.
        return String.valueOf(maxCount);
    }

    @Override
    protected boolean hasLabels() {
        // No axis labels are shown when the graph height setting is FLAT.
        return graphInfo.getGraphHeight() != InfoProviderConstants.GraphHeight.FLAT;
    }

    /**
     * Compares by count, largest first, then by residue index, highest first; counts are not
     * negative, so the subtraction cannot overflow.
     */
    private class ResidueWeight implements Comparable<ResidueWeight> {
        public byte residue;
        public int count;

        public ResidueWeight(byte residue, int count) {
            this.residue = residue;
            this.count = count;
        }

        @Override
        public int compareTo(ResidueWeight o) {
            if (o.count != count) {
                return o.count - count;
            }
            return o.residue - residue;
        }
    }
}
