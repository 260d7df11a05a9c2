/*
 * Draws a per-position letter stack for a single sequence from counts supplied by the read model,
 * with heights relative to the busiest column in view. internalDraw makes two passes over the
 * visible range: the first finds the largest column total, and the second draws each column with
 * that total as the denominator. The first drawLogo builds the letter list and column height, and
 * the second paints the stack. The largest total is kept in lastMax for the maximum scale label,
 * with the minimum fixed at "0".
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.plugins.editors.graphics.sequence.info.ReadInfoProviderModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.util.Arrays;

public final class ReadNode extends ScaledLetterBoxNode {

    private final ReadInfoProviderModel dataProviderModel;
    private final SequenceTypeCanvasRendererContext canvasRendererContext;
    private final BasicIndexer indexer;

    public ReadNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, BasicIndexer indexer, ReadInfoProviderModel dataProviderModel) {
        super(letterPositionProvider, linePositionProvider, 0, dataProviderModel.getGraphHeight().getHeight());
        this.dataProviderModel = dataProviderModel;
        this.canvasRendererContext = canvasRendererContext;
        this.indexer = indexer;
    }

    /**
     * Largest column total from the latest draw, shown as the scale maximum. It holds 1 until the
     * first draw on the letter position provider.
     */
    private int lastMax = 1;

    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double offset) {
        super.internalDraw(g2d, drawOutline, drawingLayer, start, end, offset);
        if (currentPositionProvider != letterPositionProvider) {
            drawBox(g2d, start, end, offset);
            return DrawingResult.NORMAL;
        }

        Alphabet alphabet = indexer.getSequence().getAlphabet();
        double logAlphaSize = Math.log(alphabet.size());
        AlphabetGlyphInfo gi = canvasRendererContext.getEditorModel().getCharGlyphInfo(alphabet, g2d.getFontRenderContext());
        ArrayAnnotationData aad = (ArrayAnnotationData) alphabet.getAnnotation("color");
        Color[] colors = new Color[alphabet.sizeWithAmbiguous()];
        Arrays.fill(colors, Color.BLACK);
        String colorKey = dataProviderModel.getColorScheme();
        // A non-null colour scheme key only switches colouring on. The colours themselves always
        // come from the "rasmol" annotation, darkened, and the array covers ambiguous symbols too.
        if (colorKey != null) {
            for (int i = 0 ; i < colors.length ; i++) {
                Color c = (Color) aad.getAnnotation("rasmol", i);
                if (c != null) {
                    colors[i] = c.darker();
                }
            }
        }
        // First pass: null counts are skipped, so max stays 0 if no visible position has counts.
        int max = 0;
        for (int p = start ; p < end ; p++) {
            int numActive = 0;
            // Counts are looked up by the sequence position that column p maps to.
            int[] counts = dataProviderModel.getCounts(indexer.getSequence(), indexer.getSequencePosition(p));
            if (counts != null) {
                for (int i = 0; i < counts.length; i++) {
                    numActive += counts[i];
                }
                max = Math.max(max, numActive);
            }
        }
        for (int p = start ; p < end ; p++) {
            int differentResidues = 0;
            int numActive = 0;
            int[] counts = dataProviderModel.getCounts(indexer.getSequence(), indexer.getSequencePosition(p));
            // A missing count array becomes all zeros, which gives an empty list and no letters
            // for that position.
            if (counts == null) {
                counts = new int[alphabet.size()];
            }
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] != 0) {
                    differentResidues++;
                }
                numActive += counts[i];
            }
            // Replacing the column's own total with max scales every column against the tallest
            // one in view. For example, totals 10, 20 and 5 give max 20, so the 10-count column is
            // drawn at half height.
            numActive = max;
            drawLogo(g2d, alphabet, logAlphaSize, gi, colors, p, offset, counts, numActive, differentResidues);
        }
        lastMax = max;
        return DrawingResult.NORMAL;
    }

    /**
     * There is no entropy term and no sorting here: height is graph height times sum/numActive.
     * The list is filled from its end, so letters stack upward in descending symbol index. For
     * example, counts of 6 and 4 with max 20 give posHeight 0.5 of the graph, split into 0.3 and
     * 0.2.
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
        double posHeight = dataProviderModel.getGraphHeight().getHeight() * sum / numActive;
        drawLogo(g2d, alphabet, gi, colors, position, offset, list, sum, posHeight);
    }

    /**
     * Each glyph is scaled so its height above the baseline matches its share of posHeight, then
     * the origin moves up by that share. Restoring t2 before the move keeps the scale out of the
     * step, and t is restored at the end.
     */
    private void drawLogo(Graphics2D g2d, Alphabet alphabet, AlphabetGlyphInfo gi, Color[] colors, int position, double offset, IntPair[] list, int sum, double posHeight) {
        AffineTransform t = g2d.getTransform();
        g2d.translate(0, dataProviderModel.getGraphHeight().getHeight());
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
        return dataProviderModel.getGraphHeight();
    }

    @Override
    protected String getMininumString() {
        return "0";
    }

    @Override
    protected String getMaximumString() {
        return String.valueOf(lastMax);
    }

    @Override
    protected boolean showScale() {
        return dataProviderModel.getGraphHeight() != InfoProviderConstants.GraphHeight.FLAT;
    }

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
