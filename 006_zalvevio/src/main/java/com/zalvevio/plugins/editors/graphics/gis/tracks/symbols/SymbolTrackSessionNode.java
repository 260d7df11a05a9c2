/*
 * Draws a symbol track on a 2D canvas as one glyph or colored box per residue, with a line at y=0
 * and circular start and end markers. Layout derives the residue box width and whether letters are
 * drawn from the horizontal scale, and drawResidue reads both, so layout must run before drawing.
 * Glyph data for the current font and alphabet is cached across drawResidue calls and rebuilt only
 * when these change.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.symbols;

import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.plugins.editors.graphics.AlphabetGlyphInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractPositionalTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.CircularEndTrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.CircularEndsHelper;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.GlyphVector;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public final class SymbolTrackSessionNode extends AbstractPositionalTrackSessionNode<SymbolTrackSessionRenderer>
        implements SymbolTrackSessionRenderer, CircularEndTrackSessionRenderer {
    
    /**
     * Shapes reused by every draw call instead of allocating new ones; each call overwrites them.
     */
    private final Line2D line = new Line2D.Double();
    private final Rectangle2D box = new Rectangle2D.Double();
    /**
     * Alphabet and font that glyphInfo was last built for, compared by reference in drawResidue.
     */
    private Alphabet alphabet;
    private Font font;
    private AlphabetGlyphInfo glyphInfo;

    /**
     * Residue box width in canvas units, set during layout.
     */
    private double width;
    private boolean drawLetters;

    public SymbolTrackSessionNode(SymbolTrackSessionRendererPresentationModel model,
                                  RendererConfiguration config) {
        super(model, config);
    }

    @Override
    public void setHeight(double height) {
        // The vertical range is symmetric around zero, e.g. height 20 gives -10 to 10, matching
        // the y=0 baseline used by drawLine and the residue box.
        setMinY(-height / 2);
        setMaxY(height / 2);
    }

    @Override
    public boolean hasScales() {
        return false;
    }

    @Override
    protected void doLayoutInner() {
        super.doLayoutInner();
        // Width is nine times the scale, e.g. scaleX 2 gives an 18-unit box; letters are drawn
        // only when scaleX is at least 1, otherwise residues become filled boxes.
        width = scaleX * 9;
        drawLetters = 1 <= scaleX;
    }

    @Override
    public void drawResidue(int pos, byte residue, Alphabet alphabet, Font font,
                            Color fgColor, Color bgColor, boolean highlight) {
        // Glyph info is rebuilt when the font instance changes, or when letters are drawn and the
        // alphabet instance differs; because the checks use references, a new but equal font
        // object also triggers a rebuild.
        if ((drawLetters && this.alphabet != alphabet) || (this.font != font)) {
            this.alphabet = alphabet;
            this.font = font;
            glyphInfo = GraphicsTools.getCharGlyphInfo(font, g2d.getFontRenderContext(), alphabet);
        }

        //this is the full residue frame scaled to canvas coordinates:
        float canvasPos = (float) residue2Canvas(pos);

        //draw symbol bg
        if ((bgColor != null) || highlight) {
            // The box is 14 units tall, centered on y=0 and on the residue; it is also the
            // highlight area, so it is set whenever a highlight follows.
            box.setRect(canvasPos - width / 2, -7, width, 14);
        }

        // Backgrounds are painted only when letters are not drawn; at letter scales bgColor is
        // ignored here.
        if (!drawLetters && bgColor != null) {
            g2d.setColor(bgColor);
            g2d.fill(box);
        }

        if (drawLetters && fgColor != null) {
            //draw symbol fg
            g2d.setColor(fgColor);

            //render the symbol
            boolean residueIsGap = alphabet.getSymbolIndex(alphabet.getGapSymbol()) == residue;

            // Gap residues use the dedicated gap glyph and offset; every other residue indexes the
            // glyph arrays by its byte, so it must be a valid index into them.
            GlyphVector glyphVector = residueIsGap ? glyphInfo.gapGlyph : glyphInfo.glyphs[residue];
            float offsetX = residueIsGap ? glyphInfo.gapOffsetX : glyphInfo.offsetX[residue];

            //draw the glyphs
            g2d.drawGlyphVector(glyphVector, canvasPos + offsetX,
                    glyphInfo.offsetY);
        }

        //draw the highlight:
        if (highlight) {
            // Drawn last so the highlight lies over the fill or glyph.
            HighlightTools.highlight(g2d, box);
        }
    }

    public void drawLine(int start, int end, Color color) {
        //draw a line from start to end at y=0;
        g2d.setColor(color);
        // Start and end are mapped with opposite pos2Canvas directions, the same pairing the
        // circular start and end markers use below.
        line.setLine(pos2Canvas(start, RenderPosition.DIRECTION_FORWARD), 0, pos2Canvas(end, RenderPosition.DIRECTION_BACKWARD), 0);
        g2d.draw(line);
    }

    /**
     * One helper shared by both circular marker methods.
     */
    CircularEndsHelper ends = new CircularEndsHelper();
    @Override
    public void drawCircularStartPosition(int position) {
        ends.drawStartPosition(g2d, pos2Canvas(position, RenderPosition.DIRECTION_FORWARD));
    }

    @Override
    public void drawCircularEndPosition(int position) {
        ends.drawEndPosition(g2d, pos2Canvas(position, RenderPosition.DIRECTION_BACKWARD));
    }
}
