/*
 * Draws a stacked-glyph chart for one sequence. Each column's residue counts come from the graph
 * info, and each residue's glyph is stretched to its share of the column. internalDraw makes two
 * passes over the visible columns: the first finds the largest column total, and the second hands
 * each column's counts to drawCountColumn. drawCountColumn builds ResidueCount entries and passes
 * them to drawStack, which draws the glyphs through transforms. The largest total is kept in
 * maxStackHeight, so the maximum axis label reflects the last full draw.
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
import com.zalvevio.plugins.editors.graphics.sequence.info.BasicGraphInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.util.Arrays;

final public class FrequencyGraph extends PositionedDrawingLayer {
    
    private BasicIndexer indexer;
    private SequenceTypeEditor typeEditor;
    private BasicGraphInfo heightInfo;
    
    /**
     * Both keys are looked up on the alphabet in internalDraw: the first fetches the color
     * annotation table, and the second selects each residue's color from it.
     */
    private static final String[] annotationKeys = new String[] { decode(""), decode("") };
    /**
     * Starts at 1 and is replaced only at the end of a full-resolution draw, so getMaximumLabel
     * shows the tallest column of the last range drawn that way.
     */
    int maxStackHeight = 1;
    
    // Decodes a string constant
    private static String decode(String encoded) {
        // Each character is XORed with one of five fixed keys chosen by its position modulo 5,
        // then the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i=0 ; i<chars.length ; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 115; break;
                case 1: key = 127; break;
                case 2: key = 3; break;
                case 3: key = 53; break;
                default: key = 57; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    public FrequencyGraph(PositionProvider currentPositionProvider, PositionProvider letterPositionProvider, SequenceTypeEditor typeEditor, BasicIndexer indexer, BasicGraphInfo heightInfo) {
        super(currentPositionProvider, letterPositionProvider, 0, heightInfo.getGraphHeight().getHeight());
        
        this.heightInfo = heightInfo;
        this.typeEditor = typeEditor;
        this.indexer = indexer;
    }
    
    @Override
    protected DrawingResult internalDraw(Graphics2D g, boolean delayedDrawing, DrawingLayer caller, int startColumn, int endColumn, double xStart) {
        // After the base draw, a current provider that is not the very same object as the letter
        // provider sends the layer to drawLowResolution instead of per-residue glyphs.
        super.internalDraw(g, delayedDrawing, caller, startColumn, endColumn, xStart);
        
        if (currentPositionProvider != letterPositionProvider) {
            drawLowResolution(g, startColumn, endColumn, xStart);
            return DrawingResult.NORMAL;
        }

        Alphabet alphabet = indexer.getSequence().getAlphabet();
        double logAlphabetSize = Math.log(alphabet.size());
        
        AlphabetGlyphInfo glyphInfo = typeEditor.getCharGlyphInfo(alphabet);
        ArrayAnnotationData colorAnnotations = (ArrayAnnotationData)alphabet.getAnnotation(annotationKeys[0]);
        // Sized to include ambiguous residues and pre-filled with black, so an index without a
        // color annotation draws black. Every index stays black when no coloring is chosen. Colors
        // that are found are darkened.
        final Color[] residueColor = new Color[alphabet.sizeWithAmbiguous()];
        Arrays.fill(residueColor, Color.BLACK);
        if (heightInfo.getColoringName() != null) for (int i=0 ; i<residueColor.length ; i++) {
            // The fixed second key is used here; the coloring name only decides whether colors are
            // looked up at all.
            Color color = (Color)colorAnnotations.getAnnotation(annotationKeys[1], i);
            if (color!=null) residueColor[i] = color.darker();
        }

        // First pass: maxStack becomes the largest residue total among visible columns with
        // non-null counts, e.g. totals 3, 7 and 5 give 7. It stays 0 if every column returns null.
        int maxStack = 0;
        for (int column = startColumn ; column < endColumn ; column++) {
            int sequencePosition = indexer.getSequencePosition(column);
            int[] count = heightInfo.getResidueCounts(indexer.getSequence(), sequencePosition);
            if (count != null) {
                int sum = 0;
                for (int i = 0; i < count.length; i++) {
                    sum += count[i];
                }
                maxStack = Math.max(maxStack, sum);
            }
        }
        
        // Second pass: maxStack, not the column's own total, is passed as the divisor, so every
        // column is scaled against the tallest visible stack.
        for (int column = startColumn ; column < endColumn ; column++) {
            int sourcePosition = indexer.getSequencePosition(column);
            // Count residues
            int residueCount = 0;
            int[] count = heightInfo.getResidueCounts(indexer.getSequence(), sourcePosition);
            // A null count array is replaced by zeros, so that column draws no glyphs while the
            // loop goes on.
            if (count==null) {
                count = new int[alphabet.size()];
            }
            // Distinct non-zero residues; this sizes the ResidueCount array built in
            // drawCountColumn.
            int occupiedSlots = 0;
            for (int i=0 ; i<count.length ; i++) {
                if (count[i]!=0) occupiedSlots++;
                residueCount += count[i];
            }
            
            // Draw column, scaled relative to the highest stack
            drawCountColumn(g, alphabet, logAlphabetSize, glyphInfo, residueColor, column, xStart, count, maxStack, occupiedSlots);
        }
        // The low-resolution path returns before this point and leaves the previous value in
        // place.
        this.maxStackHeight = maxStack;
        
        return DrawingResult.NORMAL;
    }
    
    /**
     * The array fills from its end while i rises and is never sorted, so the highest residue index
     * is drawn lowest. Height is graph height × occupancy / the maxStack passed in, e.g. 60 × 3 /
     * 6 = 30.
     */
    private void drawCountColumn(Graphics2D g, Alphabet alphabet, double logAlphabetSize, AlphabetGlyphInfo glyphInfo, Color[] residueColor, int column, double xStart, int[] _count, int residueCount, int occupiedSlots) {
        double height = 0;
        // Collect the residues that occur in this column
        int[] count = _count;
        ResidueCount[] residueCounts = new ResidueCount[occupiedSlots];
        int occupancy = 0;
        for (int i=0 ; i<count.length ; i++) {
            if (count[i]>0) {
                residueCounts[--occupiedSlots] = new ResidueCount((byte)i, count[i]);
                occupancy += count[i];
            }
        }
        height = heightInfo.getGraphHeight().getHeight() * occupancy / residueCount;
        drawStack(g, alphabet, glyphInfo, residueColor, column, xStart, residueCounts, occupancy, height);
    }
    
    private void drawStack(Graphics2D g, Alphabet alphabet, AlphabetGlyphInfo glyphInfo, Color[] residueColor, int column, double xStart, ResidueCount[] residueCounts, int n, double height) {
        // n is sum over residueCounts.count
        AffineTransform original = g.getTransform();

        // Start at bottom of graph panel at current position
        g.translate(0, heightInfo.getGraphHeight().getHeight());
        // The column's centre coordinate at the current horizontal scale, made relative to xStart;
        // each glyph then adds its own offsetX.
        float xOffset =  (float)(currentPositionProvider.getCenterCoordinate(column, scaleX)-xStart);
        for (int i=0 ; i<residueCounts.length ; i++) {
            ResidueCount rc = residueCounts[i];
            GlyphVector gv = glyphInfo.glyphs[rc.residue];
            // y grows downward, so a glyph above its baseline has a negative minY; negating it
            // gives the glyph's drawn height, which the vertical scale divides by.
            final float glyphBottom = (float)(-gv.getVisualBounds().getMinY());
            float totalXOffset = xOffset + glyphInfo.offsetX[rc.residue];
            // Translate to start of glyph
            AffineTransform aboveGlyph = g.getTransform();
            // aboveGlyph is saved before this shift and the scale, so restoring it drops both and
            // keeps only the vertical climb between glyphs.
            g.translate(totalXOffset, 0);

            // Vertically scale
            g.scale(scaleX, height/glyphBottom * ((double)rc.count/n));
            g.setColor(residueColor[rc.residue]);
            g.drawGlyphVector(gv, 0, 0);

            // Move up for next glyph
            g.setTransform(aboveGlyph);
            // Each step rises by count/n of the stack height. For example, counts 3 and 1 with n 4
            // and height 40 give glyphs of 30 and 10 pixels, stacked one on the other.
            g.translate(0, -((double)rc.count/n) * height);
        }
        // Restoring the transform saved on entry keeps the bottom translation and per-glyph moves
        // from leaking into later drawing.
        g.setTransform(original);
    }

    @Override
    protected SequenceTypeEditor getTypeEditor() { return typeEditor; }
    @Override
    protected InfoProviderConstants.GraphHeight getGraphHeight() { return heightInfo.getGraphHeight(); }
    @Override
    protected String getMinimumLabel() { return ""; }
    /**
     * The axis runs from an empty minimum label up to maxStackHeight.
     */
    @Override
    protected String getMaximumLabel() { return String.valueOf(maxStackHeight); }
    /**
     * True for every graph-height setting except FLAT.
     */
    @Override
    protected boolean hasVariableHeight() { return heightInfo.getGraphHeight() != InfoProviderConstants.GraphHeight.FLAT; }

    /**
     * Ordering is by count descending, then by residue index descending. For example, (residue 2,
     * count 5) comes before (residue 4, count 3).
     */
    private class ResidueCount implements Comparable<ResidueCount> {
        public ResidueCount(byte residue, int count) {
            this.residue = residue;
            this.count = count;
        }
        
        public int compareTo(ResidueCount rc) {
            // Reverse order by count
            if (rc.count != count) return rc.count - count;
            // Else reverse order by residue
            return rc.residue - residue;
        }
        
        public byte residue;
        public int count;
    }
}
