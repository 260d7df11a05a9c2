/*
 * Draws a sequence logo over an alignment. For each visible column it counts residues across all
 * sequences, scales the column height by its information content, and stacks letters sized by
 * their share. internalDraw gathers per-column counts and distinct-residue totals. The first
 * drawLogo turns these into a sorted list and a column height, and the second drawLogo paints the
 * stack. Axis labels come from the model's minimum and maximum limits, and the scale is hidden
 * when the graph height is FLAT.
 */
package com.zalvevio.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.AlphabetGlyphInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.ScaledLetterBoxNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.AlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.plugins.editors.graphics.sequence.info.LogoInfoProviderModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.Iterator;

public final class LogoNode extends ScaledLetterBoxNode {

    private LogoInfoProviderModel dataProvider;

    private SequenceTypeCanvasRendererContext canvasRendererContext;
    private MultiIndexer indexer;

    public LogoNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer indexer, LogoInfoProviderModel dataProvider) {
        super(letterPositionProvider, linePositionProvider, 0, dataProvider.getGraphHeight().getHeight());
        this.dataProvider = dataProvider;
        this.canvasRendererContext = canvasRendererContext;
        this.indexer = indexer;
    }

    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double offset) {
        super.internalDraw(g2d, drawOutline, drawingLayer, start, end, offset);
        // Only the letter position provider gets the logo; any other provider draws just the box.
        if (currentPositionProvider != letterPositionProvider) {
            drawBox(g2d, start, end, offset);
            return DrawingResult.NORMAL;
        }

        // With no sequences there is nothing to count, and numActive would be 0 in every column.
        if (indexer.getSequenceCount(false, true) == 0) {
            return DrawingResult.NORMAL;
        }

        Alphabet alphabet = indexer.getAlphabet();
        double logAlphaSize = Math.log(alphabet.size());
        AlphabetGlyphInfo gi = canvasRendererContext.getEditorModel().getCharGlyphInfo(alphabet, g2d.getFontRenderContext());
        ArrayAnnotationData aad = (ArrayAnnotationData) alphabet.getAnnotation("color");
        Color[] colors = new Color[alphabet.size()];
        // Every residue defaults to black. When a colour scheme key is set, each residue that has
        // an annotated colour for that key uses a darker shade of it.
        Arrays.fill(colors, Color.BLACK);
        String colorKey = dataProvider.getColorScheme();
        if (colorKey != null) {
            for (int i = 0; i < colors.length; i++) {
                Color c = (Color) aad.getAnnotation(colorKey, i);
                if (c != null) {
                    colors[i] = c.darker();
                }
            }
        }
        int[] counts = new int[alphabet.size()];
        for (int p = start; p < end; p++) {
            int differentResidues = 0;
            int numActive = 0;
            Arrays.fill(counts, 0);
            Iterator<AlignmentColumnEntry> it = indexer.getAlignmentColumn(p);
            while (it.hasNext()) {
                AlignmentColumnEntry entry = it.next();
                // Every sequence position counts toward numActive, including gaps (negative
                // positions). Only non-negative positions whose residue index falls inside the
                // alphabet add to counts, so sum never exceeds numActive and gaps lower the
                // column.
                for (int seqPos : entry.getSequencePositions()) {
                    numActive++;
                    if (seqPos >= 0) {
                        int r = indexer.getSequence(entry.getSequenceLocator()).getResidueIndexAt(seqPos);
                        if (0 <= r && r < counts.length) {
                            if (counts[r] == 0) {
                                differentResidues++;
                            }
                            counts[r]++;
                        }
                    }
                }
            }
            drawLogo(g2d, alphabet, logAlphaSize, gi, colors, p, offset, counts, numActive, differentResidues);
        }
        return DrawingResult.NORMAL;
    }

    /**
     * Fills the list from its end while walking symbol indexes upward, so it holds exactly
     * differentResidues entries. Height is graph height times (1 + sum of p ln p / ln
     * alphabetSize) times sum/numActive. For example, a four-letter alphabet with counts A=3 and
     * C=1 in 4 sequences gives p = 0.75 and 0.25. The sum of p ln p is about -0.562, which divided
     * by ln 4 is about -0.406, so the column is about 0.59 of full height. A single residue skips
     * the entropy term and gets sum/numActive directly. An all-gap column gives an empty list and
     * height 0.
     */
    private void drawLogo(Graphics2D g2d, Alphabet alphabet, double logAlphaSize, AlphabetGlyphInfo gi, Color[] colors, int position, double offset, int[] counts, int numActive, int differentResidues) {
        IntPair[] list = new IntPair[differentResidues];
        int sum = 0;
        for (byte i=0 ; i < counts.length ; i++) {
            if (counts[i] > 0) {
                differentResidues--;
                list[differentResidues] = new IntPair(i, counts[i]);
                sum += counts[i];
            }
        }
        double posHeight;
        if (list.length == 1) {
            posHeight = dataProvider.getGraphHeight().getHeight() * sum / numActive;
        }
        else {
            // Sorting puts larger counts first, with ties broken by higher symbol index, so the
            // most frequent residue is drawn at the bottom of the stack.
            Arrays.sort(list);
            double info = 0;
            for (int i=0 ; i < list.length ; i++) {
                double p = (double)list[i].count / sum;
                info += p * Math.log(p);
            }
            info /= logAlphaSize;

            info += 1;
            posHeight = dataProvider.getGraphHeight().getHeight() * info * sum;
            if (numActive > 0) {
                posHeight /= numActive;
            }
        }
        drawLogo(g2d, alphabet, gi, colors, position, offset, list, sum, posHeight);
    }

    /**
     * Starts at the bottom of the graph. For each list entry it scales the glyph so its height
     * above the baseline (h, the negated top of its visual bounds) equals its share count/sum of
     * posHeight, then moves up by that share for the next letter. The inner transform is restored
     * before moving up so the scale does not distort the step, and the outer one is restored at
     * the end.
     */
    private void drawLogo(Graphics2D g2d, Alphabet alphabet, AlphabetGlyphInfo gi, Color[] colors, int position, double offset, IntPair[] list, int sum, double posHeight) {
        AffineTransform t = g2d.getTransform();
        g2d.translate(0, dataProvider.getGraphHeight().getHeight());
        float x = (float)(currentPositionProvider.getCenterCoordinate(position, scaleX) - offset);
        for (int i=0 ; i < list.length ; i++) {
            IntPair ip = list[i];
            GlyphVector gv = gi.glyphs[ip.symbol];
            float h = (float) -gv.getVisualBounds().getMinY();
            float nx = x+gi.offsetX[ip.symbol];
            AffineTransform t2 = g2d.getTransform();
            g2d.translate(nx, 0);
            g2d.scale(scaleX, posHeight / h * ((double)ip.count / sum));
            g2d.setColor(colors[ip.symbol]);
            g2d.drawGlyphVector(gv, 0, 0);
            g2d.setTransform(t2);
            g2d.translate(0, -((double)ip.count/sum)*posHeight);
        }
        g2d.setTransform(t);
    }


    @Override
    protected SequenceTypeEditorModel getEditorModel() {
        return canvasRendererContext.getEditorModel();
    }


    @Override
    protected InfoProviderConstants.GraphHeight getGraphHeight() {
        return dataProvider.getGraphHeight();
    }

    @Override
    protected String getMininumString() {
        return dataProvider.getUserFormat().format(dataProvider.getMinimumLimit(indexer));
    }

    @Override
    protected String getMaximumString() {
        return dataProvider.getUserFormat().format(dataProvider.getMaximumLimit(indexer));
    }

    protected boolean showScale() {
        return dataProvider.getGraphHeight() != InfoProviderConstants.GraphHeight.FLAT;
    }

    //============================================== Utility classes ===========================================//

    private class IntPair implements Comparable<IntPair> {
        public byte symbol;
        public int count;

        public IntPair(byte symbol, int count) {
            this.symbol = symbol;
            this.count = count;
        }

        /**
         * Orders by descending count, then by descending symbol index.
         */
        public int compareTo(IntPair ip) {
            if (ip.count != count) {
                return ip.count - count;
            }
            return ip.symbol - symbol;
        }
    }

}
