/*
 * Draws the tree editor's metadata legends: one boxed legend per active category, with a title, an
 * optional description in parentheses, and a grid of group entries, each a coloured symbol with a
 * label. drawLegends shifts the origin by the given width and height and pairs each category with
 * the background rectangle at the same index. For interactive SVG output it isolates each legend's
 * elements in their own Batik group. It then either keeps that group in the drawing as a
 * selectable legend, or serializes it to a standalone SVG string handed back to the editor per
 * category. The graphics transform is restored after each legend and after the whole pass.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.ShapesTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.TreeMetadataLayoutModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class TreeLegendsNode extends LegendsNode {
    
    private TreeEditorIF editor;
    
    public TreeLegendsNode(TreeEditorIF editor) {
        
        super(editor);
        this.editor = editor;
    }
    
    @Override
    protected void drawLegends(Graphics2D g2, double totalWidth, double maxHeight) {
        
        if (g2 == null)
            return;
        
        AffineTransform originalTransform = g2.getTransform();
        g2.translate(totalWidth, maxHeight);
        // Backgrounds are computed after the translation, and background i is used for category i.
        // Both lists therefore need the same order, with at least as many backgrounds as
        // categories.
        List<Rectangle2D> legendBackgrounds = getLegendBackgrounds(g2, totalWidth, maxHeight);
        List<String> categories = getActiveLegends();
        TreeMetadataLayoutModel metadataModel = editor.getMetadataLayoutModel();
        for (int i = 0; i < categories.size(); i++) {
            
            String category = categories.get(i);
            Rectangle2D backgroundShape = legendBackgrounds.get(i);
            if (editor.isInteractiveSvg()) {
                
                // Interactive SVG output needs g2 to be Batik's SVGGraphics2D; any other type
                // fails this cast.
                SVGGraphics2D svg = (SVGGraphics2D)g2;
                // Batik's getTopLevelGroup hands back what has been drawn so far and starts a new
                // group. This call sets aside earlier drawing, so the call after drawLegendNode
                // yields only this legend's elements.
                Element currentGroup = svg.getTopLevelGroup();
                try {
                    drawLegendNode(g2, backgroundShape, metadataModel, category);
                    Element legendNodeGroup = svg.getTopLevelGroup();
                    legendNodeGroup.setAttribute("class", "legend");
                    // Embedded legends get the legend class and a mousedown handler, and are
                    // attached to the set-aside group so they stay in the drawing.
                    if (editor.includeLegendNode()) {
                        
                        legendNodeGroup.setAttribute(
                            "onmousedown", "selectElement((typeof evt) == 'undefined' ? event : evt)");
                        currentGroup.appendChild(legendNodeGroup);
                    }
                    else {
                        
                        // Otherwise the legend leaves the main drawing: a deep copy goes into a
                        // new document under an svg root. That root is sized to the background's
                        // bounds in device space, rounded up, with a matching viewBox; bounds
                        // 120.3 wide give a width of 121.
                        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                        Node importedNode = document.importNode(legendNodeGroup, true);
                        Element svgRoot = document.createElementNS("http://www.w3.org/2000/svg", "svg");
                        svgRoot.appendChild(importedNode);
                        Rectangle2D viewBox = svg.getTransform().createTransformedShape(
                            backgroundShape).getBounds();
                        svgRoot.setAttributeNS(null, "width", Integer.toString((int)Math.ceil(viewBox.getWidth())));
                        svgRoot.setAttributeNS(null, "height", Integer.toString((int)Math.ceil(viewBox.getHeight())));
                        svgRoot.setAttributeNS(null, "viewBox", viewBox.getMinX() + " " + viewBox.getMinY() + " " + viewBox.getWidth() + " " + viewBox.getHeight());
                        StringWriter writer = new StringWriter();
                        svg.stream(svgRoot, writer);
                        writer.close();
                        
                        String svgData = writer.toString();
                        editor.addLegendSvg(category, svgData);
                    }
                }
                catch (ParserConfigurationException | IOException ex) {
                    
                    // Parser setup and stream failures surface as an unchecked exception.
                    throw new IllegalArgumentException(ex);
                }
                finally {
                    
                    // Restores the set-aside group even on failure, so later drawing continues in
                    // it.
                    svg.setTopLevelGroup(currentGroup);
                }
            }
            else
                drawLegendNode(g2, backgroundShape, metadataModel, category);
        }
        
        g2.setTransform(originalTransform);
    }
    
    /**
     * Draws one legend relative to the category's legend corner. The vertical position z grows
     * line by line: the title baseline sits at fontHeight + 2, an optional description goes a
     * further fontHeight + 2 down plus 5, and group rows follow, each fontHeight + 5 apart. The
     * transform in force on entry is put back at the end.
     */
    private void drawLegendNode(Graphics2D g2, Rectangle2D backgroundShape, TreeMetadataLayoutModel metadataModel, String category) {

        g2.setColor(Color.WHITE);
        g2.fill(backgroundShape);
        g2.setColor(Color.BLACK);
        g2.draw(backgroundShape);

        AffineTransform transformBeforeTitle = g2.getTransform();
        Point2D.Float legendCorner = metadataModel.getLegendCorner(category);
        g2.translate(legendCorner.x, legendCorner.y);
        final AffineTransform titleTransform = g2.getTransform();
        FontRenderContext frc = g2.getFontRenderContext();
        Font font = editor.getMetadataLayoutModel().getFont();
        // Line height is taken from the logical bounds of an X glyph.
        float fontHeight = (float)font.createGlyphVector(frc, "X").getLogicalBounds().getHeight();
        double z = 0.0 + (fontHeight + 2.0f);
        List<GlyphVector> glyphs = GraphicsTools.htmlToGlyph(font, frc, category);
        g2.translate(5.0, z);
        // htmlToGlyph may return several pieces. Each is drawn at the current origin, and the
        // origin then moves right by that piece's logical width.
        for (GlyphVector gv : glyphs) {

            g2.drawGlyphVector(gv, 0.0f, 0.0f);
            g2.translate(gv.getLogicalBounds().getMaxX(), 0.0);
        }

        g2.setTransform(titleTransform);
        String description = getLegendDisplayAsText(category);
        // An empty description adds no line and no spacing.
        if (!description.equals("")) {

            z += fontHeight + 2.0f;
            g2.translate(5.0, z);
            for (GlyphVector gv : GraphicsTools.htmlToGlyph(font, frc, "(" + description + ")")) {

                g2.drawGlyphVector(gv, 0.0f, 0.0f);
                g2.translate(gv.getLogicalBounds().getMaxX(), 0.0);
            }
            
            g2.setTransform(titleTransform);
            z += 5.0;
        }
        List<String> ordering = getCategoryGroups(category);
        int columns = metadataModel.getLegendColumns(category);
        float colWidth = getGroupsColumnWidth(ordering, frc);

        final boolean categoryDefinesColors = categoryDefinesColors(category);
        final boolean categoryDefinesShapes = categoryDefinesShapes(category);
        final boolean categoryDefinesSymbolSize = categoryDefinesSymbolSize(category);
        
        int currentColumn = 0;
        z += fontHeight + 5.0f;
        for (String group : ordering) {
            
            // Each entry starts again from the title transform, because drawCategoryGroup leaves
            // g2 translated.
            g2.setTransform(titleTransform);
            g2.translate(10.0 + currentColumn * colWidth, z);
            drawCategoryGroup(g2, category, group, categoryDefinesColors, categoryDefinesShapes, categoryDefinesSymbolSize);
            
            // Entries fill columns left to right and wrap after columns entries. With 2 columns,
            // three groups land at (col 0, row 0), (col 1, row 0) and (col 0, row 1). columns must
            // be at least 1, or the modulo throws.
            if (++currentColumn % columns == 0) {
                
                z += fontHeight + 5.0f;
                currentColumn = 0;
            }
        }

        g2.setTransform(transformBeforeTitle);
    }
    
    private boolean categoryDefinesShapes(final String category) {
        
        return category.equals(this.editor.getMetadataLayoutModel().getNodeShapeCategory());
    }
    
    private boolean categoryDefinesSymbolSize(final String category) {
        
        return category.equals(this.editor.getMetadataLayoutModel().getNodeSymbolSizeCategory());
    }
    
    /**
     * Draws one entry at the current origin: a symbol sized against the font height, then the
     * group name to its right. It leaves g2 translated past the text, which the caller undoes.
     */
    private void drawCategoryGroup(Graphics2D g2, final String category, final String group, final boolean colorsDefined, final boolean shapesDefined, final boolean symbolSizeDefined) {
        
        FontRenderContext frc = g2.getFontRenderContext();
        TreeMetadataLayoutModel metadataModel = editor.getMetadataLayoutModel();
        Font font = metadataModel.getFont();
        GlyphVector firstChar = font.createGlyphVector(frc, "X");
        float fontHeight = (float)firstChar.getLogicalBounds().getHeight();
        if (colorsDefined)
            g2.setColor(metadataModel.getColor(category, group));
        else
            g2.setColor(Color.BLACK);
        
        ShapesTools.ShapeEntry symbolUsed;
        // The symbol falls through in order: this category's own shape; a box if another category
        // defines shapes; the node symbol mode or internal symbol when it is not None; otherwise a
        // box.
        if (shapesDefined)
            symbolUsed = ShapesTools.getShapeEntry(metadataModel.getShapeName(category, group));
        else if (metadataModel.getNodeShapeCategory() != null)
            symbolUsed = ShapesTools.getShapeEntry("Box");
        else if (!editor.getNodeLayoutModel().getSymbolMode().equals("None"))
            symbolUsed = ShapesTools.getShapeEntry(
                editor.getNodeLayoutModel().getSymbolMode());
        else if (!editor.getNodeLayoutModel().getInternalSymbol().equals("None"))
            symbolUsed = ShapesTools.getShapeEntry(
                editor.getNodeLayoutModel().getInternalSymbol());
        else
            symbolUsed = ShapesTools.getShapeEntry("Box");
            
        // Symbol size is half the font height, scaled by the group's share of the maximum size.
        // Font height 12, group size 2 and maximum 4 give 3.
        float maxSize = fontHeight / 2.0f;
        if (symbolSizeDefined)
            maxSize *= metadataModel.getNodeSymbolSize(category, group) / metadataModel.getMaxNodeSymbolSize();
        
        // Moves to the symbol's centre, draws it, then moves back before placing the label.
        g2.translate(fontHeight / 2.0, -fontHeight / 2.0);
        symbolUsed.draw(g2, maxSize);
        g2.translate(-fontHeight / 2.0f, fontHeight / 2.0);
        g2.setColor(Color.BLACK);
        g2.translate(fontHeight + 5.0f, -fontHeight / 2.0f + firstChar.getLogicalBounds().getCenterX());
        List<GlyphVector> glyphs;
        // A null group is labelled with an italic Unknown, the same text getMaxStringWidth
        // measures for it.
        if (group == null)
            glyphs = GraphicsTools.htmlToGlyph(font.deriveFont(Font.ITALIC), frc, "Unknown");
        else
            glyphs = GraphicsTools.htmlToGlyph(font, frc, group);
        for (GlyphVector gv : glyphs) {

            g2.drawGlyphVector(gv, 0.0f, 0.0f);
            g2.translate(gv.getLogicalBounds().getMaxX(), 0.0);
        }
    }

    /**
     * Column width is 20, plus one line height for the symbol, plus the widest label: line height
     * 12 and widest label 60 give 92. A null render context is replaced by a default one with an
     * identity transform, antialiasing and fractional metrics.
     */
    private float getGroupsColumnWidth(List<String> categories, FontRenderContext frc) {

        if (frc == null)
            frc = new FontRenderContext(null, true, true);

        Font font = editor.getMetadataLayoutModel().getFont();
        double entryHeight = font.createGlyphVector(frc, "X").getLogicalBounds().getHeight();
        float maxTextWidth = getMaxStringWidth(categories, font, frc);

        return 20.0f + (float)entryHeight + maxTextWidth;
    }

    /**
     * Sums the logical widths of each label's glyph pieces and keeps the largest. An empty list
     * gives 0, and null entries are measured as Unknown.
     */
    private float getMaxStringWidth(List<String> categories, Font font, FontRenderContext frc) {

        float maxWidth = 0.0f;
        for (String category : categories) {

            float stringWidth = 0.0f;
            for (GlyphVector gv : GraphicsTools.htmlToGlyph(font, frc, category == null ? "Unknown" : category))
                stringWidth += gv.getLogicalBounds().getMaxX();
            if (stringWidth > maxWidth)
                maxWidth = stringWidth;
        }

        return maxWidth;
    }
}
