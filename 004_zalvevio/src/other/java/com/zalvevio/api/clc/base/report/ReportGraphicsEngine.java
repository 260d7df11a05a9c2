/*
 * Renders a report graphics element as SVG and appends it under a parent DOM element. append skips
 * elements without an origin link, and plots with no rows, columns or series. It then takes root
 * drawing nodes from the context's output graphics and scales them to the page. It shifts them to
 * a common origin on a new canvas, paints that canvas with Batik into a separate SVG document, and
 * imports the result into the target document inside a new graphics element.
 */
package com.zalvevio.api.clc.base.report;

import com.zalvevio.api.clc.datatypes.graph.AbstractPlot;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.graphics.dotplot.DotPlotRootNode;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.CanvasIF;
import com.zalvevio.api.clc.graphics.framework.ClcOutputGraphicsIF;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.DefaultPlotOverlayNode;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.awt.Rectangle;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ReportGraphicsEngine {
	
	/**
	 * These amounts are subtracted from the page's graphics width and height before the scale is
	 * chosen.
	 */
	private final static double WIDTH = 200;
	private final static double HEIGHT = 100;

	public static void append(ReportGraphicsContext context, ReportGraphicsElement element,
			Element parent, Document doc, double zoom, PageSetupModel pageSetupModel) {
		
		ClcObject link = element.getOriginLink();
		if (link == null) {
			return;
		}
		if (link instanceof AbstractPlot) {
			AbstractPlot plot = (AbstractPlot) link;
			ClcTableModel tableModel = plot.getTableModel();
			// With nothing to plot, the element is left out silently and no graphics element is
			// added.
			if (tableModel.getRowCount() == 0 || tableModel.getColumnCount() == 0) {
				return;
			}
			if (plot.getSeriesCount() == 0) {
				return;
			}
		}
		
		ClcOutputGraphicsIF output = context.getOutputGraphics(element);
		
		ClcObject[] dataTypes = new ClcObject[] { link };
		double maxScaleX = pageSetupModel.getGraphicsWidth() - WIDTH;
		double maxScaleY = pageSetupModel.getGraphicsHeight() - HEIGHT;
		
		// X scale is kept at twice Y scale, within both page limits; for example, graphics of 800
		// by 600 give maxScaleX 600 and maxScaleY 500, so scaleY = min(500, 300) = 300 and scaleX
		// = 600.
		double scaleY = Math.min(maxScaleY, maxScaleX / 2);		
		double scaleX = 2 * scaleY;
		
		// Every returned root node gets the same scale before it is placed on the shared canvas.
		RootDrawingNode[] rootNodes = output.getInactiveGraphics(dataTypes);
		
		CanvasIF canvas = context.createCanvas();
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		for (int i = 0; i < rootNodes.length; i++) {
			RootDrawingNode rootNode = rootNodes[i];
			
			rootNode.setMaxScaleX(scaleX);
			rootNode.setMaxScaleY(scaleY);
			rootNode.setScale(scaleX, scaleY);
			
			// Frame and content nodes take the element's font and are redrawn, dot plot roots only
			// get the font, overlay nodes are only redrawn, and any other node is only scaled.
			if (rootNode instanceof AbstractPlotFrameNode) {
				AbstractPlotFrameNode frameNode = (AbstractPlotFrameNode) rootNode;
				frameNode.setFontName(element.getFontName());
				frameNode.redraw();
			}
			else if (rootNode instanceof AbstractPlotContentNode) {
				AbstractPlotContentNode contentNode = (AbstractPlotContentNode) rootNode;
				contentNode.setFontName(element.getFontName());
				contentNode.redraw();
			}
			else if (rootNode instanceof DotPlotRootNode) {
				((DotPlotRootNode) rootNode).setFontName(element.getFontName());
			}
			else if (rootNode instanceof DefaultPlotOverlayNode) {
				((DefaultPlotOverlayNode) rootNode).redraw();
			}
			
			// The corners are read after scaling and redraw; with no root nodes they stay
			// infinite, but then the offset loop never runs.
			minX = Math.min(minX, rootNode.getMinX());
			minY = Math.min(minY, rootNode.getMinY());
		}
		
		for (int i = 0; i < rootNodes.length; i++) {
			RootDrawingNode rootNode = rootNodes[i];
			// Shift all nodes so that the combined drawing starts at the origin
			rootNode.setOffset(-minX, -minY);
			canvas.addChild(rootNode);
		}
		
		// This SVG document serves only the generator; its root is later imported into doc.
		Document document = SVGDOMImplementation.getDOMImplementation().createDocument("http://www.w3.org/2000/svg", "svg", null);
		SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
		
		Rectangle canvasBounds = canvas.getBounds();
		svgGenerator.setSVGCanvasSize(canvasBounds.getSize());			
		// Translating by the canvas's top-left corner makes painting start at the SVG origin, so
		// the content fits the size set from the bounds.
		svgGenerator.translate(-canvasBounds.getMinX(), -canvasBounds.getMinY());
		
		svgGenerator.setClip(canvasBounds);
		canvas.paint(svgGenerator);
		
		Element graphics = doc.createElement("graphics");
		parent.appendChild(graphics);
		
		// Nodes from another document cannot be appended directly, so the whole SVG tree is
		// deep-copied into doc.
		Element svgElement = (Element) doc.importNode(svgGenerator.getRoot(), true);			
		svgElement.setAttribute("xmlns:xlink","http://www.w3.org/1999/xlink");			
		// Rectangle.getWidth returns a double, so a 600-wide canvas yields width "600.0px".
		svgElement.setAttribute("width", canvasBounds.getWidth() + "px");
		svgElement.setAttribute("height", canvasBounds.getHeight() + "px");
		graphics.appendChild(svgElement);		
	}
	
}
