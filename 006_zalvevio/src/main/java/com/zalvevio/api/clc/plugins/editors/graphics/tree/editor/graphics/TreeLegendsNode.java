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

/**
 * Draws one bordered box per active legend category. In interactive SVG export each legend gets
 * its own SVG group, which either stays in the document or is streamed out as a standalone SVG
 * string.
 */
final class TreeLegendsNode extends LegendsNode {

	private TreeEditorIF editor;

	public TreeLegendsNode(TreeEditorIF editor) {
		super(editor);
		this.editor = editor;
	}

	protected void drawLegends(Graphics2D g2d, double minX, double minY) {
		if (g2d == null) {
			return;
		}

		// Ensure the coordinate system is in the upper left corner of the
		// legends area
		AffineTransform orgTrans = g2d.getTransform();
		g2d.translate(minX, minY);

		// Fetch values
		List<Rectangle2D.Float> backgrounds = getLegendBackgrounds(g2d, minX,
				minY);
		List<String> cats = getActiveLegends();
		TreeMetadataLayoutModel m = editor.getMetadataLayoutModel();

		// Backgrounds are matched to categories by index, so the background list must hold at
		// least as many entries as getActiveLegends() returns.
		for (int i = 0; i < cats.size(); i++) {
			String category = cats.get(i);
			Rectangle2D r = backgrounds.get(i);

			// If we are drawing SVG export
			if (editor.isInteractiveSvg()) {
				// We need some extra SVG handling
				SVGGraphics2D g = (SVGGraphics2D) g2d;

				// Remember the current top level group so it can be restored
				Element topLevelGroup = g.getTopLevelGroup();
				// Asking Batik for the top-level group also starts a fresh one. That way
				// everything drawn for this legend lands in its own group, and the finally block
				// puts the original group back even if streaming fails.
				try {
					// Draw this legend
					drawLegendNode(g2d, r, m, category);

					// Grab the new group
					Element legendsGroup = g.getTopLevelGroup();

					// Mark the group as a legend
					legendsGroup.setAttribute("class", "legend");

					// When the legend node is part of the view, the group stays in the document
					// and becomes selectable through the selectElement script handler. Otherwise
					// it is exported as a separate SVG string per category.
					if (editor.includeLegendNode()) {
						// Add the current legend to the top group
						legendsGroup
								.setAttribute("onmousedown",
										"selectElement((typeof evt) == 'undefined' ? event : evt)");
						topLevelGroup.appendChild(legendsGroup);
					} else {
						// Create a new SVG
						Document legendDoc = DocumentBuilderFactory
								.newInstance().newDocumentBuilder()
								.newDocument();

						// Import group
						Node standaloneLegendGroup = legendDoc.importNode(
								legendsGroup, true);

						// Create svg root element
						Element svgroot = legendDoc.createElementNS(
								"http://www.w3.org/2000/svg", "svg");
						svgroot.appendChild(standaloneLegendGroup);

						// Assign current size to the import
						Rectangle2D rr = g.getTransform()
								.createTransformedShape(r).getBounds();
						svgroot.setAttributeNS(null, "width", Integer
								.toString((int) Math.ceil(rr.getWidth())));
						svgroot.setAttributeNS(null, "height", Integer
								.toString((int) Math.ceil(rr.getHeight())));
						svgroot.setAttributeNS(null, "viewBox", rr.getMinX()
								+ " " + rr.getMinY() + " " + rr.getWidth()
								+ " " + rr.getHeight());

						// Streaming it as a write-able string
						StringWriter legendSvg = new StringWriter();
						g.stream(svgroot, legendSvg);
						legendSvg.close();

						// Assign this svg string to be exported
						editor.addLegendSvg(category, legendSvg.toString());
					}

				} catch (ParserConfigurationException e) {
					// Checked exceptions from building or streaming the standalone SVG are
					// rethrown unchecked.
					throw new IllegalArgumentException(e);
				} catch (IOException e) {
					throw new IllegalArgumentException(e);
				} finally {
					g.setTopLevelGroup(topLevelGroup);
				}

			}
			// Draw normal legend to screen
			else {
				drawLegendNode(g2d, r, m, category);
			}
		}

		// Restore transformation
		g2d.setTransform(orgTrans);

	}

	/**
	 * Lays out a legend from its corner. The headline baseline sits at h+2 and the optional
	 * "(text)" line one h+2 lower plus 5. Items start h+5 below that. Example with h=12: headline
	 * at 14, description at 28, first item row at 50 (31 without a description).
	 */
	private void drawLegendNode(Graphics2D g2d, Rectangle2D r,
			TreeMetadataLayoutModel m, String category) {
		// Draw the white background and black border
		g2d.setColor(Color.WHITE);
		g2d.fill(r);
		g2d.setColor(Color.BLACK);
		g2d.draw(r);

		// Draw the legends headline
		AffineTransform t = g2d.getTransform();
		Point2D.Float corner = m.getLegendCorner(category);
		g2d.translate(corner.x, corner.y);
		AffineTransform cornerT = g2d.getTransform();
		FontRenderContext frc = g2d.getFontRenderContext();
		Font font = editor.getMetadataLayoutModel().getFont();
		// The logical height of "X" serves as the line height for every row.
		GlyphVector gv = font.createGlyphVector(frc, "X");
		float h = (float) gv.getLogicalBounds().getHeight();
		List<GlyphVector> glyphList = null;
		double yOffset = 0;
		yOffset += h + 2;

		// Draw headline
		glyphList = GraphicsTools.htmlToGlyph(font, frc, category);
		g2d.translate(5, yOffset);
		for (GlyphVector gv2 : glyphList) {
			g2d.drawGlyphVector(gv2, 0, 0);
			// htmlToGlyph can return several runs, so each run is placed after the previous one's
			// logical right edge.
			g2d.translate(gv2.getLogicalBounds().getMaxX(), 0);
		}
		// Return to the corner so the next line starts at the left margin.
		g2d.setTransform(cornerT);

		// Draw the parenthesis legend description
		String displayAsText = getLegendDisplayAsText(category);
		if (!displayAsText.equals("")) {
			yOffset += h + 2;
			g2d.translate(5, yOffset);
			displayAsText = "(" + displayAsText + ")";
			glyphList = GraphicsTools.htmlToGlyph(font, frc, displayAsText);
			for (GlyphVector gv2 : glyphList) {
				g2d.drawGlyphVector(gv2, 0, 0);
				g2d.translate(gv2.getLogicalBounds().getMaxX(), 0);
			}
			g2d.setTransform(cornerT);
			yOffset += 5;
		}

		// Get category items for this legend
		List<String> groups = getCategoryGroups(category);
		// Columns must not be zero, or the line-break modulo below throws ArithmeticException.
		int columns = m.getLegendColumns(category);
		float columnWidth = getGroupsColumnWidth(groups, frc);

		// Ask model whether color and shape are used
		boolean categoryDefinesColor = categoryDefinesColors(category);
		boolean categoryDefinesShape = categoryDefinesShapes(category);
		boolean categoryDefinesSymbolSize = categoryDefinesSymbolSize(category);

		int col = 0;
		yOffset += h + 5;

		for (String group : groups) {
			// Position the graphics context at the start of an item
			g2d.setTransform(cornerT);
			// Each item is placed from the corner afresh: x = 10 + col * columnWidth.
			g2d.translate(10.0 + col * columnWidth, yOffset);

			// Draw one category item
			drawCategoryGroup(g2d, category, group, categoryDefinesColor,
					categoryDefinesShape, categoryDefinesSymbolSize);
			col++;

			// Check if we need to break the line
			if (col % columns == 0) {
				col = 0;
				yOffset += h + 5;
			}
		}
		// Leave the transform exactly as it was on entry.
		g2d.setTransform(t);

	}

	private boolean categoryDefinesShapes(String category) {
		TreeMetadataLayoutModel m = editor.getMetadataLayoutModel();
		return category.equals(m.getNodeShapeCategory());
	}

	private boolean categoryDefinesSymbolSize(String category) {
		return category.equals(editor.getMetadataLayoutModel()
				.getNodeSymbolSizeCategory());
	}

	/**
	 * Draws one item relative to the current origin. The symbol is centred half a font height
	 * right of and above the origin, and the label follows height+5 to the right.
	 */
	private void drawCategoryGroup(Graphics2D g2d, String category,
			String group, boolean categoryDefinesColor,
			boolean categoryDefinesShape, boolean categoryDefinesSymbolSize) {

		// Get required GUI tools
		FontRenderContext frc = g2d.getFontRenderContext();
		TreeMetadataLayoutModel m = editor.getMetadataLayoutModel();
		Font font = m.getFont();

		// Font based size parameters
		GlyphVector gv = font.createGlyphVector(frc, "X");
		float height = (float) gv.getLogicalBounds().getHeight();

		// Do we draw a color box or not
		if (categoryDefinesColor) {
			g2d.setColor(m.getColor(category, group));
		} else {
			g2d.setColor(Color.BLACK);
		}

		// Set size of box, depending on categoryDefinesSymbolSize
		float radius = height / 2;

		// Setup the shape to draw
		ShapesTools.ShapeEntry shapeEntry;
		// Shape precedence: this category's own shape, then a plain box if another category
		// defines shapes, then the node symbol mode, then the internal-node symbol, otherwise a
		// box.
		if (categoryDefinesShape) {
			// Add a kind of shape
			shapeEntry = ShapesTools.getShapeEntry((m.getShapeName(category,
					group)));
		} else if (m.getNodeShapeCategory() != null) {
			// There is a shape category but this is not us.
			shapeEntry = ShapesTools.getShapeEntry("Box");
		} else if (!editor.getNodeLayoutModel().getSymbolMode()
				.equals("None")) {
			// User has selected a custom symbol mode
			shapeEntry = ShapesTools.getShapeEntry(editor.getNodeLayoutModel()
					.getSymbolMode());
		} else if (!editor.getNodeLayoutModel().getInternalSymbol()
				.equals("None")) {
			// User has a custom symbol for internal nodes
			shapeEntry = ShapesTools.getShapeEntry(editor.getNodeLayoutModel()
					.getInternalSymbol());
		} else {
			// There is a color category in here but
			// there is no shape category
			shapeEntry = ShapesTools.getShapeEntry("Box");
		}

		// Adjust radius based on model information
		if (categoryDefinesSymbolSize) {
			// Scales the symbol relative to the largest size. Example: radius 6, size 2, maximum 4
			// gives radius 3.
			radius *= (m.getNodeSymbolSize(category, group) / m
					.getMaxNodeSymbolSize());
		}

		// Draw item
		g2d.translate(height / 2, -height / 2);
		shapeEntry.draw(g2d, radius);
		g2d.translate(-height / 2, height / 2);

		// Draw category item description
		g2d.setColor(Color.BLACK);
		g2d.translate(height + 5, -height / 2
				+ gv.getLogicalBounds().getCenterX());
		List<GlyphVector> glyphList;
		// A null group is drawn as italic "Unknown". The column width is measured with the same
		// text in the regular font.
		if (group == null) {
			glyphList = GraphicsTools.htmlToGlyph(font.deriveFont(Font.ITALIC),
					frc, "Unknown");
		} else {
			glyphList = GraphicsTools.htmlToGlyph(font, frc, group);
		}

		for (GlyphVector gv2 : glyphList) {
			g2d.drawGlyphVector(gv2, 0, 0);
			g2d.translate(gv2.getLogicalBounds().getMaxX(), 0);
		}

	}

	/**
	 * Column width is 20 + font height + widest label. Example: height 12 and widest label 80 give
	 * 112.
	 */
	private float getGroupsColumnWidth(List<String> groups,
			FontRenderContext frc) {
		if (frc == null) {
			// Without a context, widths are measured with an identity transform, antialiasing and
			// fractional metrics.
			frc = new FontRenderContext(null, true, true);
		}

		Font font = editor.getMetadataLayoutModel().getFont();
		GlyphVector gv = font.createGlyphVector(frc, "X");
		float height = (float) gv.getLogicalBounds().getHeight();

		return 20 + height + getMaxStringWidth(groups, font, frc);
	}

	/**
	 * Each label's width is the sum of its runs' logical right edges; an empty list gives 0.
	 */
	private float getMaxStringWidth(List<String> strings, Font font,
			FontRenderContext frc) {
		float max = 0;
		for (String group : strings) {
			float thisWidth = 0;
			List<GlyphVector> glyphList = GraphicsTools.htmlToGlyph(font, frc,
					group == null ? "Unknown" : group);
			for (GlyphVector gv2 : glyphList) {
				thisWidth += gv2.getLogicalBounds().getMaxX();
			}
			// Check if item was max
			if (thisWidth > max) {
				max = thisWidth;
			}
		}

		return max;
	}

}
