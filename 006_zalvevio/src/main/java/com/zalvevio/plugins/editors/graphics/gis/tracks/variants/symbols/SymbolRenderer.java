/*
 * Maps sequence positions to horizontal coordinates through a PositionProvider with a fixed x
 * scale and offset, and paints variant symbols onto one Graphics2D: fills, outlines with strokes
 * chosen from the shape's width, highlights and fitted base text. Each draw or fill method sets
 * paint or color and stroke on the shared Graphics2D before drawing, so it leaves that state
 * changed for whatever draws next. All text paths go through the package-level drawText. There,
 * NucleotidePlacementInfo first rewrites the text to exactly the number of box positions, cramming
 * with dot markers or padding with spaces, and can also leave insertion columns blank. drawText
 * then shrinks the font and places each character in its box.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Iterator;

/**
 * This class is used to help render the "symbols" for single nucleotide diffs/mismatches and insertions/deletions
 * with reference. It maps positions to coordinates using the x scale and offset, and adjusts stroke and font size
 * when rendering lines and text.
 */

public class SymbolRenderer {
   
    /**
     * Shared drawing target; fill, draw, highlight and drawText all change its paint, color,
     * stroke or font as a side effect.
     */
    private final Graphics2D g;
    /*
     * Size stuff
     */
    
    final float halfHeight;
    
    /*
     *  Coordinate mapping
     */
    private final PositionProvider positionProvider; // used to get coordinates from positions
    /**
     * Consulted by NucleotidePlacementInfo to find where insertions start and how long they are
     * when insertion columns must stay blank.
     */
    private final InsertionPositionProvider insertionPositionProvider; 
  
    /**
     * Passed to every PositionProvider call, and also scales the start and end padding in
     * getStartCoordinateX and getEndCoordinateX.
     */
    public final double scaleX;
    /**
     * Subtracted from provider coordinates to give local x values; drawText adds it back to startX
     * to look up the absolute sequence position.
     */
    public final double offset;

    /*
     * Settings
     */
    private final FeatureRenderSettings renderSettings;
    
    /*
     * Color/stroke constants
     */
    private BasicStroke thin = new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2f);
    /**
     * Fallback stroke for draw and drawErase when sub-pixel rendering is off or the shape is wider
     * than one pixel.
     */
    private BasicStroke normal = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2f);
    private final Color thinColor = Color.BLACK;
    /**
     * Default paint for fill(Shape) when the caller gives no paint.
     */
    private Color normalPaint = new Color(255,255,0,128); /* transparent yellow */
    float arrow = 3.0f;
    float triangledip = 1f;
    
    /**
     * halfHeight is copied from renderSettings.halfWidth once here, so later changes to that
     * settings field are not seen by this instance.
     */
    public SymbolRenderer(PositionProvider positionProvider,
                          InsertionPositionProvider insertionPositionProvider,
                          FeatureRenderSettings renderSettings,
                          Graphics2D g,
                          double scaleX,
                          double offset) {
        this.positionProvider = positionProvider;
        this.insertionPositionProvider = insertionPositionProvider;
        this.renderSettings = renderSettings;
        this.halfHeight = renderSettings.halfWidth;
        this.scaleX = scaleX;
        this.offset = offset;
        this.g = g;
    }

    public void fill(Shape shape) {
        if (shape == null) return;
        g.setPaint(normalPaint);
        g.fill(shape);
    }
    
    public void fill(Shape shape, Paint paint) {
        if (shape == null) return;
        g.setPaint(paint);
        g.fill(shape);
    }
    
    /**
     * Outlines in black, or in black moved toward white when dimmed, with the width-dependent
     * stroke from normalStroke.
     */
    public void draw(Shape s, boolean dimmed) {
      if (s == null) return;
      g.setColor(dimmed ? dimmed(thinColor) : thinColor);
      g.setStroke(normalStroke(s));
      g.draw(s);
    }
    
    public void draw(Shape s, boolean dimmed, Color color) {
      if (s == null) return;
      g.setColor(dimmed ? dimmed(color) : color);
      g.setStroke(normalStroke(s));
      g.draw(s);
    }
    
    /**
     * Paints over the outline in white with the same width rule as normalStroke, which visually
     * removes a previously drawn shape.
     */
    public void drawErase(Shape s) {
        if (s==null) return;
        g.setColor(Color.white);
        g.setStroke(eraseStroke(s));
        g.draw(s);
      
    }
    public void drawTextShape(Shape s, boolean dimmed) {
      if (s == null) return;
      g.setColor(dimmed ? dimmed(thinColor) : thinColor);
      g.setStroke(textStroke(s));
      g.draw(s);
    }
    
    public void draw(Shape s) {
      draw(s, false);
    }
    
    /**
     * @param fitInto The space the text should fit into; its height limits the font size.
     */
    public void drawText(String text,
                         Rectangle2D fitInto,
                         double startX) {
        drawText(getFont(), text, fitInto, startX, false, TextPriority.LEFT_TO_RIGHT, 0);
    }
    
    /**
     * @param drawBasesCount Number of positions to draw, including the spaces used to illustrate an insertion.
     */
    public void drawTextSkipInsertions(String text,
                        Rectangle2D fitInto,
                        double startX,
                        int drawBasesCount) {
      // Passing true keeps insertion columns of the box blank, so bases line up with their
      // reference positions.
      drawText(getFont(), text, fitInto, startX, true,
          TextPriority.LEFT_TO_RIGHT, drawBasesCount);
    }
    
    public void drawTextReplacement(String text,
                                    Rectangle2D fitInto,
                                    double startX,
                                    int drawBasesCount) {
      // When the text is too long it keeps characters from both ends and elides the middle.
      drawText(getFont(), text, fitInto, startX, false,
          TextPriority.LEFT_AND_RIGHT_TOWARDS_MIDDLE, drawBasesCount);
    }
    
    public void drawTextInsertion(String text,
                                  Rectangle2D fitInto,
                                  double startX,
                                  int drawBasesCount) {
      // no spaces between nucleotides in insertions.
      drawText(getFont(), text, fitInto, startX, false,
          TextPriority.LEFT_TO_RIGHT, drawBasesCount);
    }
    
    enum TextPriority { LEFT_TO_RIGHT, LEFT_AND_RIGHT_TOWARDS_MIDDLE; }
    
    /**
     * Core text routine: builds the placement text, shrinks the font on g, then draws each
     * non-space character at startX plus its box index times the box width, adding dots where
     * NucleotidePlacementInfo reported cut text.
     */
    void drawText(Font font, String text,
        Rectangle2D fitInto,
        double startX,
        boolean spacesInInsertions,
        TextPriority textPriority,
        int boxPositions) {
    
      // Starts from the bounds of the whole string, so the shrink loop below usually runs at least
      // once for multi-character text; from then on it measures only "M".
      Rectangle2D bounds = g.getFontMetrics(font).getStringBounds(text, g);
      
      // Width of one box; for example 40 px over 4 positions gives 10 px per character.
      final double positionWidth = fitInto.getWidth() / boxPositions;
      // startX is local, so adding offset restores the absolute coordinate that the provider maps
      // back to the sequence position where drawing starts.
      final int insStartPos = positionProvider.getPosition(offset+startX, scaleX);
      
      // The returned text is exactly boxPositions long, which keeps charAt(i) in the loop below
      // within range.
      final NucleotidePlacementInfo nucleotidePlacementInfo =
                      NucleotidePlacementInfo.newInstance(text, boxPositions, insStartPos,
                              spacesInInsertions, insertionPositionProvider, textPriority);

      // shrink the font until a character fits into one position
      float size = font.getSize2D();
      // Each pass applies the current size to g, measures "M", then steps down by one point. The
      // loop exits at the first size whose "M" fits the provider's position width and fitInto's
      // height, and g keeps that size. The comparisons are written as negated less-than, so NaN
      // measurements count as not fitting.
      while (size > 1.0f &&
             (!(bounds.getWidth() < positionProvider.getPositionWidth(scaleX)) ||
              !(bounds.getHeight() < fitInto.getHeight()) )) { 

        g.setFont(font.deriveFont(size));
        bounds = g.getFontMetrics(g.getFont()).getStringBounds("M", g);
        size -= 1.0f;
      }
      
      // X of the last drawn character; spaces do not update it, so dotsBetween measures the gap to
      // the previous real character.
      double prevXPosition = 0;
      for(int i = 0; i < boxPositions; i++) {
        final char c = nucleotidePlacementInfo.text.charAt(i);
        // Spaces from padding or insertion columns are skipped entirely, leaving their boxes
        // empty.
        if(c != ' ') {
            g.setColor(Color.BLACK);
            
                    // find the height of the string based on its bounds
            Rectangle2D charBounds = g.getFont().getStringBounds(""+c, g.getFontRenderContext());
                    // adjust the text vertically to the center of the bounds
            double oy = -charBounds.getCenterY(); 
            
            // Boxes are spaced by fitInto's width, while the dot logic below uses the provider's
            // position width.
            double xPosition = startX + positionWidth*i;
            if(c == '-') {
                xPosition += 0.5; // nudge dashes half a pixel to the right
            }
            g.drawString("" + c, (float)xPosition, (float)oy);
            double dotWidth = 2;
            if(nucleotidePlacementInfo.dotsBeforeAndAfter) {
                // For a single middle character, one dot is drawn at the character's own x and
                // another two dot widths before the next position's start.
                double nextXPosition = startX + positionProvider.getPositionWidth(scaleX) * (i + 1);
                g.drawString(".", (float)xPosition, (float)oy);
                g.drawString(".", (float)(nextXPosition-dotWidth*2), (float)oy);
            }
            // Centers a dot between the right edge of the previous character's position and this
            // character. Example: prev 0, width 10, x 30 gives edge 10 and midpoint 20. The 20 px
            // gap exceeds 10, so the wider double dot is used and shifted left by its measured
            // width.
            if(nucleotidePlacementInfo.dotsBetween && i > 0) {
                final double rightOfPrevXPosition = (prevXPosition + positionProvider.getPositionWidth(scaleX));
                final double dotXPosition = rightOfPrevXPosition + (xPosition - rightOfPrevXPosition) / 2;
                
                String dot = ".";
                if(xPosition-rightOfPrevXPosition > positionProvider.getPositionWidth(scaleX)) {
                    dot = DOUBLE_DOT_UTF8_STRING;
                    // This measured width also replaces the default 2 for any dotsAfter dot drawn
                    // later in the same iteration.
                    dotWidth = g.getFont().getStringBounds(dot,getFontRenderContext()).getWidth();
                }
                g.drawString(dot, (float)(dotXPosition-dotWidth), (float)oy);
                
            }
            // Trailing dots appear only after the last box, marking that text was cut at the
            // right.
            if(nucleotidePlacementInfo.dotsAfter && i == boxPositions-1) {
                double nextXPosition = startX + positionProvider.getPositionWidth(scaleX) * (i + 1);
                g.drawString(".", (float)(nextXPosition-dotWidth*2), (float)oy);
            }
            prevXPosition = xPosition;
        }
            
      }
    }
    
    /**
     * Creates the appropriate stroke to use depending on the available information.
     */
    public Stroke normalStroke(Shape shape) {
        // Example with sub-pixel rendering on: width 0.3 gives a 0.5 stroke, 0.8 gives 0.8, and
        // 1.5 falls through to the shared 1.0 stroke.
        Rectangle2D shapeBounds = shape.getBounds2D();
        // with sub-pixel rendering, shapes at most one pixel wide get a stroke matching their width
        if (renderSettings.allowSubPixelRendering && !(1.0 < shapeBounds.getWidth())) {
            return new BasicStroke( (float) Math.max(0.5, shapeBounds.getWidth()), BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
        }
        
        return normal;

    }
    
    /**
     * Uses the same width rule as normalStroke; only the caller's white color makes it erase.
     */
    public Stroke eraseStroke(Shape shape) {
        Rectangle2D shapeBounds = shape.getBounds2D();
        // with sub-pixel rendering, shapes at most one pixel wide get a stroke matching their width
        if (renderSettings.allowSubPixelRendering && !(1.0 < shapeBounds.getWidth())) {
            return new BasicStroke( (float) Math.max(0.5, shapeBounds.getWidth()), BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
        }
        
        return normal;

    }
    
    /**
     * Uses a lower floor of 0.3 and square caps. Every call allocates a new stroke, including the
     * 1.0 default.
     */
    public Stroke textStroke(Shape shape) {
        Rectangle2D shapeBounds = shape.getBounds2D();
        // with sub-pixel rendering, shapes at most one pixel wide get a stroke matching their width
        if (renderSettings.allowSubPixelRendering && !(1.0 < shapeBounds.getWidth())) {
            return new BasicStroke( (float) Math.max(0.3, shapeBounds.getWidth()), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL);
        }
        
        return new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL);
        
        
    }
    
    /**
     * Narrow shapes get half their width with no floor, so a zero-width shape gets a zero-width
     * stroke and 0.8 gives 0.4; wider shapes use the shared 0.5 stroke.
     */
    public Stroke thinStroke(Shape shape) {
        Rectangle2D shapeBounds = shape.getBounds2D();
        // with sub-pixel rendering, shapes at most one pixel wide get a stroke of half their width
        if (renderSettings.allowSubPixelRendering && !(1.0 < shapeBounds.getWidth())) {
            return new BasicStroke( (float) (shapeBounds.getWidth() * 0.5), BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
        }
        
        return thin;
        
        
    }

    public void drawThin(Shape s) {
        drawThin(s, false);
    }
    
    public void drawThin(Shape s, boolean dimmed) {
      if (s == null) return;
      g.setColor(dimmed ? dimmed(thinColor) : thinColor);
      g.setStroke(thinStroke(s));
      g.draw(s);
    }
    
    /**
     * Delegates to HighlightTools with its default look; null shapes are ignored like in the draw
     * methods.
     */
    public void highlight(Shape gp) {
        if (gp == null) return;
        HighlightTools.highlight(g, gp);
    }
    
    /**
     * Uses a translucent blue at 15% alpha to set a secondary highlight apart from the primary
     * one.
     */
    public void secondaryHighlight(Shape gp) {
        if (gp == null) return;
        HighlightTools.highlight(g, new Color(0f,0f,1f,0.15f), gp, 0.0f);
    }
       
    
       /**
        * Provider coordinate of the position's start, shifted into local space by the offset.
        */
       public double getCoordinateX(int pos){
           return positionProvider.getCoordinate(pos, scaleX) - offset;
       }
       
       public double getCenterCoordinateX(int pos){
          return positionProvider.getCenterCoordinate(pos, scaleX) - offset;
      }
       
       /** Start coordinate in forward direction.
        * Adds extra space of 2 pixels to start coordinate */
       public double getStartCoordinateX(int pos){
          // The padding is 2 times scaleX, so with scaleX 0.5 the start moves right by 1.0.
          double extra = 2*scaleX;
          return(extra
                 + (positionProvider.getCoordinate(pos, RenderPosition.DIRECTION_FORWARD, scaleX)
                 -offset));
      }
       
       /** End coordinate in backward direction.
        * removes extra space of 2 pixels from end coordinate */
       public double getEndCoordinateX(int pos){
          // Mirror of getStartCoordinateX: the same 2 times scaleX is taken off the
          // backward-direction coordinate.
          double extra = 2*scaleX;
          return(-extra
                 + positionProvider.getCoordinate(pos, RenderPosition.DIRECTION_BACKWARD, scaleX)
                 -offset);
      }
    
    /**
     * Blends each RGB channel linearly toward 1 by the factor dim. With dim 0.62, black (0)
     * becomes 0.62 grey and a full channel stays 1. Alpha is kept unchanged.
     */
    private Color getPaleColor(Color color, float dim){
        float[] rgba = color.getRGBComponents(null);
        return new Color(dim+(1-dim)*rgba[0],dim+(1-dim)*rgba[1],dim+(1-dim)*rgba[2],rgba[3]);
    }
    
      /**
   * returns a paler version of the color, moved 62% of the way towards white, keeping its alpha. <p>
   * NOTE: This functions returns WHITE if the <code>Color</code> <code>color</code> is WHITE!!!
   */

  public Color dimmed(Color color) {
    return getPaleColor(color, 0.62f);
  }
     
    public Font getFont() {
      // Read on every call, so each drawText starts from the settings font rather than from a size
      // shrunk by an earlier call.
      return renderSettings.font;
    }
    
    public FontRenderContext getFontRenderContext() {
      return g.getFontRenderContext();
    }

    /**
     * Single elision character used both inside crammed text and between distant characters.
     */
    private static final String DOUBLE_DOT_UTF8_STRING = "\u2025";

    public InsertionPositionProvider getInsertionPositionProvider() {
        return insertionPositionProvider;
    }

    /**
     * Immutable result of fitting text into boxes: the exact-length text plus flags telling
     * drawText which dot markers to add.
     */
    static final class NucleotidePlacementInfo {
        public final String text;
        public final boolean dotsBetween;
        public final boolean dotsBeforeAndAfter;
        public final boolean dotsAfter;

        private NucleotidePlacementInfo(String text, boolean dotsBetween, boolean dotsBeforeAndAfter, boolean dotsAfter) {
            this.text = text;
            this.dotsBetween = dotsBetween;
            this.dotsBeforeAndAfter = dotsBeforeAndAfter;
            this.dotsAfter = dotsAfter;
        }

        public String getText() {
            return text;
        }

        /**
         * Fits text into outputTextLength boxes. Insertion columns are first reserved as gaps,
         * then the text is cut or padded to fit the remaining slots, and finally the gaps are
         * woven back in as spaces.
         */
        public static final NucleotidePlacementInfo newInstance(String text,
                                                                final int outputTextLength,
                                                                final int insStartPos,
                                                                boolean spacesInInsertions,
                                                                InsertionPositionProvider insPoser,
                                                                TextPriority textPriority)
        {
            // True marks a box inside an insertion that must stay blank.
            boolean[] gapAtIndex = new boolean[outputTextLength];
            int gapsInOutputText = 0;
            if(spacesInInsertions) {
                // first find where we are in the insertion:
                int positionsIntoInsertion = insStartPos - insPoser.getInsertionPositionBeforeInsertion(insStartPos);
                // A count of 0 means the slot holds a base; the insertion length after it becomes
                // the number of following gap slots. Example: an insertion of length 2 after the
                // first base yields base, gap, gap, base.
                for(int i = 0; i < outputTextLength; i++) {
                    if(positionsIntoInsertion == 0) {
                        // a base; read the length of the insertion following it
                        positionsIntoInsertion = insPoser.getInsertionLength(insStartPos + 1 + i);
                        gapAtIndex[i] = false;
                    } else if(positionsIntoInsertion > 0){
                        // draw gap
                        gapAtIndex[i] = true;
                        gapsInOutputText++;
                        positionsIntoInsertion--;
                    }
                }
            } else {
                // no gaps in output text
                Arrays.fill(gapAtIndex, false);
            }
            
            // Slots left for characters after the gaps are removed; it cannot go negative because
            // at most one gap is counted per box.
            final int outputTextPositions = outputTextLength - gapsInOutputText;
            
            String outputText = null;
            boolean dotsBetween = false;
            boolean dotsBeforeAndAfter = false;
            boolean dotsAfter = false;
            
            switch (textPriority) {
                case LEFT_AND_RIGHT_TOWARDS_MIDDLE:
                    if(outputTextPositions == text.length()) {
                        // looks good! Same size.
                        outputText = text;
                    } else if(outputTextPositions < text.length()) {
                        // we must cram
                        if (outputTextPositions == 0) {
                            outputText = "";
                        } else if (outputTextPositions == 1) {
                            // just pick from the middle
                            outputText = String.valueOf(text.charAt(text.length()/2));
                            // Takes the middle character, such as charAt(2) of "ACGT". A
                            // two-character source only gets trailing dots, because its middle
                            // character is its last one.
                            if(text.length() == 2) {
                                dotsAfter = true;
                            } else {
                                dotsBeforeAndAfter = true;
                            }
                        } else if (outputTextPositions == 2) {
                            // Two slots keep the first and last characters, for example "ACGT"
                            // becomes "AT", with a dot drawn between them.
                            outputText = String.valueOf(text.charAt(0)) +
                                String.valueOf(text.charAt(text.length()-1));
                            dotsBetween = true;
                        } else {
                            // One slot goes to the elision character and the rest split between
                            // the two ends, with the left end favoured. Example: 5 slots gives
                            // left 3 and right 2, reduced to 2 and 2, so "ACGTACGT" becomes "AC",
                            // elision, "GT".
                            int leftChars = (int) Math.ceil(outputTextPositions / 2.0);
                            int rightChars = (int) Math.floor(outputTextPositions / 2.0);
                            if(leftChars > rightChars) {
                                leftChars--;
                            } else {
                                rightChars--;
                            }
                            outputText = text.substring(0, leftChars) + DOUBLE_DOT_UTF8_STRING +
                                text.substring(text.length() - rightChars);
                        }
                    } else {
                        // must pad
                        final int gaps = outputTextPositions - text.length();
                        // Pads in the middle. Example: "ACG" into 5 slots gives "AC", two spaces,
                        // then "G" (ceil 1.5 = 2 and floor 1.5 = 1).
                        final char [] gapChars = new char[gaps];
                        Arrays.fill(gapChars, ' ');
                        outputText = text.substring(0, (int) Math.ceil(text.length()/2.0)) +
                                String.valueOf(gapChars) +
                                text.substring(text.length() - (int) Math.floor(text.length()/2.0));
                    }
                    break;
                case LEFT_TO_RIGHT:
                    if (outputTextPositions == text.length()) {
                        outputText = text;
                    } else if (outputTextPositions < text.length()) {
                        // we must cram
                        if (outputTextPositions == 0) {
                            outputText = "";
                        } else if (outputTextPositions == 1) {
                            // just pick the first one
                            outputText = String.valueOf(text.charAt(0));
                            // The dot after the last box signals that characters were dropped.
                            dotsAfter = true;
                        } else if (outputTextPositions == 2) {
                            outputText = String.valueOf(text.charAt(0))+
                                String.valueOf(text.charAt(1));
                            dotsAfter = true;
                        } else {
                            // Keeps the first n minus 1 characters and ends with the elision
                            // character; for example "ACGTAC" in 4 slots becomes "ACG" plus the
                            // elision character.
                            outputText = text.substring(0, outputTextPositions-1)+DOUBLE_DOT_UTF8_STRING;
                        }
                    } else { // text.length() < outputTextPositions
                        final int gaps = outputTextPositions - text.length();
                        final char [] gapChars = new char[gaps];
                        Arrays.fill(gapChars, ' ');
                        // Shorter text is padded on the right with spaces, which drawText skips.
                        outputText = text+String.valueOf(gapChars);
                    }
                    break;
            }
            
            // Both handled priorities assign outputText, so this only guards against a branch that
            // sets nothing.
            if(outputText == null) { throw new IllegalStateException(); }
            // put the insertion gaps back in as spaces
            if(spacesInInsertions) {
                // Each non-gap box consumes the next fitted character. Every branch above produces
                // exactly outputTextPositions characters, so the iterator matches the number of
                // non-gap boxes.
                StringBuilder newOutputText = new StringBuilder();
                Iterator<Character> outputTextIterator = ( ArrayTools.toList(outputText.toCharArray()) ).iterator();
                for(boolean isGap : gapAtIndex) {
                    if(isGap) {
                        newOutputText.append(' '); 
                    } else {
                        newOutputText.append(outputTextIterator.next());
                    }
                }
                outputText = newOutputText.toString();
            }
            
            // Enforces the length that drawText relies on when indexing up to boxPositions minus
            // 1.
            if(outputText.length() != outputTextLength) {
                throw new IllegalStateException();
            }
            
            return new NucleotidePlacementInfo(outputText, dotsBetween, dotsBeforeAndAfter, dotsAfter);
        }
    }
  
    static final boolean SHOW_SNV_SYMBOLS = true;
}
