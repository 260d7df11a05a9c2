/*
 * Draws a sequence logo for an alignment. For each visible column, internalDraw counts how often
 * each residue of the alignment's alphabet occurs across the sequences. drawEntropyColumn turns
 * those counts into a column height from the distribution's information content and the share of
 * positions that hold a residue. drawResidueStack then paints the residue glyphs stacked
 * bottom-up, each sized by its count. Residue colours come from the alphabet's "color" annotation
 * under the scheme name the info provider selects, and the fallback drawing replaces glyphs
 * whenever positions are not laid out letter by letter.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.AlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.plugins.editors.graphics.sequence.info.SequenceLogoInfoProvider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A <code>DrawingLayer</code> that displays a {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer}
 * using the supplied information provider.
 *
 */
public final class AlignmentLogoGraph extends LabelledGraphLayer {

    /**
     * Supplies the graph height, the selected colour scheme name, and the number format and limits
     * used for the axis labels.
     */
    private SequenceLogoInfoProvider graphInfo;
    private SequenceTypeEditor editor;
    private MultiIndexer indexer;

    /**
     * Constructs an <code>AlignmentLogoGraph</code> with the specified parameters.
     *
     * @param originalPositionProvider   the original position provider
     * @param currentPositionProvider    the current position provider
     * @param infoProviderContainer      the GUI object containing this layer
     * @param infoProvider               the multi-index sequence
     * @param graphInfo                  the provider of information for this graph layer
     */
    public AlignmentLogoGraph(PositionProvider originalPositionProvider, PositionProvider currentPositionProvider, SequenceTypeEditor infoProviderContainer, MultiIndexer infoProvider, SequenceLogoInfoProvider graphInfo) {
        super(originalPositionProvider, currentPositionProvider, 0.0, graphInfo.getGraphHeight().getHeight());
        this.graphInfo = graphInfo;
        this.editor = infoProviderContainer;
        this.indexer = infoProvider;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawInsideSelection, DrawingLayer drawingLayer, int start, int end, double y2) {
        // The superclass drawing always runs first; glyph stacks need one position per letter, so
        // at other zoom levels only the fallback rendering is drawn.
        super.internalDraw(g2d, drawInsideSelection, drawingLayer, start, end, y2);
        if (currentPositionProvider != letterPositionProvider) {
            /*
             * current position provider does not use letters return
             */
            drawFallback(g2d, start, end, y2);
            return DrawingResult.NORMAL;
        }

        // With no sequences counted there is nothing to stack, so only the superclass drawing
        // remains.
        if (indexer.getSequenceCount(false, true) == 0) {
            return DrawingResult.NORMAL;
        }

        Alphabet alphabet = indexer.getAlphabet();
        // The natural log of the alphabet size is the largest entropy a column can have, e.g. ln 4
        // ≈ 1.386 for a four-letter alphabet; drawEntropyColumn divides by it to normalise.
        double logN = Math.log(alphabet.size());
        AlphabetGlyphInfo glyphInfo = editor.getCharGlyphInfo(alphabet, g2d.getFontRenderContext());

        ArrayAnnotationData colors = (ArrayAnnotationData) alphabet.getAnnotation("color");
        Color[] residueColors = new Color[alphabet.size()];
        // Residues default to black; a colour from the selected scheme replaces the default only
        // when the annotation has one for that index, and it is darkened first.
        Arrays.fill(residueColors, Color.BLACK);

        String selectedColorName = graphInfo.getSelectedColorName();
        if (selectedColorName != null) {
            for (int i = 0; i < residueColors.length; i++) {
                Color residueColor = (Color) colors.getAnnotation(selectedColorName, i);
                if (residueColor != null) {
                    residueColors[i] = residueColor.darker();
                }
            }
        }

        // Reused for every column and cleared at the start of each, so counts never carry over
        // from one column to the next.
        int[] counts = new int[alphabet.size()];
        for (int alignmentPosition = start; alignmentPosition < end; alignmentPosition++) {
            int distinct = 0;
            int total = 0;
            Arrays.fill(counts, 0);
            // Every sequence position in the column adds to total, but only positions of zero or
            // more are looked up as residues, so negative positions lower the column height
            // without adding a glyph.
            for (Iterator iterator = indexer.getAlignmentColumn(alignmentPosition); iterator.hasNext(); ) {
                AlignmentColumnEntry entry = (AlignmentColumnEntry) iterator.next();
                for (int index : entry.getSequencePositions()) {
                    total++;
                    if (index >= 0) {
                        byte res = indexer.getSequence(entry.getSequenceLocator()).getResidueIndexAt(index);
                        // Residue indices outside the alphabet's range are skipped, keeping counts
                        // in bounds; distinct counts each residue type the first time it is seen.
                        if (0 <= res && res < counts.length) {
                            if (counts[res] == 0) {
                                distinct++;
                            }
                            counts[res]++;
                        }
                    }
                }

            }

            // y2 is passed on as the offset that drawResidueStack subtracts from the column's
            // centre x coordinate.
            drawEntropyColumn(g2d, alphabet, logN, glyphInfo, residueColors, alignmentPosition, y2, counts, total, distinct);
        }
        return DrawingResult.NORMAL;
    }

    /**
     * Draw the logo column for one alignment position. The height of the column is the information content of its
     * residue distribution, scaled by the share of positions in the column that hold a residue.
     * The residues are stacked in order of decreasing count, each part taking its share of the column's residue count.
     */
    private void drawEntropyColumn(Graphics2D g2d, Alphabet alphabet, double logN, AlphabetGlyphInfo glyphInfo, Color[] residueColors, int alignmentPosition, double xOffset, int[] counts, int total, int distinct) {
        // The array length equals the number of nonzero counts; distinct counts down while
        // filling, so residues are placed from the end of the array backwards.
        ResidueCount[] count = new ResidueCount[distinct];

        int residueTotal = 0;
        for (byte i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                distinct--;
                count[distinct] = new ResidueCount(i, counts[i]);
                residueTotal += counts[i];
            }
        }
        double height;
        // A single residue type has zero entropy, so the height is just the graph height times the
        // share of positions holding it, e.g. 8 residues among 10 positions give 0.8 of the
        // height.
        if (count.length == 1) {
            /*
             * Only one residue.
             */
            height = graphInfo.getGraphHeight().getHeight() * residueTotal / total;

        }
        else {
            // ResidueCount.compareTo puts the largest count first, so the most common residue ends
            // up at the bottom of the stack.
            Arrays.sort(count);
            // sum becomes the negative Shannon entropy in nats, and 1 + sum / logN is one minus
            // the normalised entropy; e.g. four letters with counts 5 and 5 give sum = ln 0.5 ≈
            // -0.693 and 1 - 0.693 / 1.386 = 0.5 of the height.
            double sum = 0;
            for (int i = 0; i < count.length; i++) {
                double ps = (double) count[i].count / residueTotal;
                sum += ps * Math.log(ps);
            }
            // Scale by the share of positions in the column that hold a residue.
            height = graphInfo.getGraphHeight().getHeight() * (1 + sum / logN) * residueTotal;
            // Multiplying by residueTotal and dividing by total scales for positions without a
            // residue: the 0.5 column above, with 10 residues in 20 positions, ends at 0.25 of the
            // height. A column with no residues gets height 0.
            if (total > 0) {
                height = height / total;
            }
        }
        drawResidueStack(g2d, alphabet, glyphInfo, residueColors, alignmentPosition, xOffset, count, residueTotal, height);

    }

    /**
     * Draw the stack of residues that goes into a column.
     */
    private void drawResidueStack(Graphics2D g2d, Alphabet alphabet, AlphabetGlyphInfo glyphInfo, Color[] residueColors, int alignmentPosition, double xOffset, ResidueCount[] count, int total, double height) {
        // The original transform is saved and restored at the end so later drawing is unaffected;
        // the origin moves to the bottom of the graph, where each stack starts.
        AffineTransform tr = g2d.getTransform();
        g2d.translate(0, graphInfo.getGraphHeight().getHeight());

        float x = (float) (currentPositionProvider.getCenterCoordinate(alignmentPosition, scaleX) - xOffset);
        for (int i = 0; i < count.length; i++) {
            ResidueCount residueCount = count[i];
            GlyphVector glyph = glyphInfo.glyphs[residueCount.residue];
            // This is the distance from the baseline to the glyph's top. Dividing by it makes each
            // drawn glyph exactly its share of the column: height 40 with counts 3 and 1 gives
            // glyphs of 30 and 10 pixels.
            float scaleY = (float) -glyph.getVisualBounds().getMinY();
            float glyphScaleX = x + glyphInfo.offsetX[residueCount.residue];
            AffineTransform ttt = g2d.getTransform();
            // Glyph coordinates above the baseline are negative, so with a positive vertical scale
            // each glyph grows upward from the current baseline.
            g2d.translate(glyphScaleX, 0);
            g2d.scale(scaleX, height / scaleY * ((double) residueCount.count / total));
            g2d.setColor(residueColors[residueCount.residue]);
            g2d.drawGlyphVector(glyph, 0.0f, 0.0f);
            // Only the per-glyph translate and scale are undone; the next line lifts the baseline
            // by this glyph's height so the next residue sits on top of it.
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
        // Both labels show the provider's limits for this indexer, formatted by the provider's
        // user format.
        return graphInfo.getUserFormat().format(graphInfo.getMinimumLimit(indexer));
    }

    @Override
    protected String getMaxLabel() {
        return graphInfo.getUserFormat().format(graphInfo.getMaximumLimit(indexer));
    }

    @Override
    protected boolean hasLabels() {
        // No axis labels are shown when the graph height setting is FLAT.
        return graphInfo.getGraphHeight() != InfoProviderConstants.GraphHeight.FLAT;
    }

    /**
     * Pairs a residue index with its count in one column so the column's residues can be sorted
     * for stacking.
     */
    private class ResidueCount implements Comparable<ResidueCount> {
        public byte residue;
        public int count;

        public ResidueCount(byte residue, int count) {
            this.residue = residue;
            this.count = count;
        }

        @Override
        public int compareTo(ResidueCount o) {
            // Orders by count, largest first, then by residue index, highest first; counts are
            // never negative, so the subtraction cannot overflow.
            if (o.count != count) {
                return o.count - count;
            }
            return o.residue - residue;
        }
    }
}
