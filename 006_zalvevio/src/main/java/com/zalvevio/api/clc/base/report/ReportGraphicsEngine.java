/*
 * Renders the object linked from a report graphics element as SVG and appends it, wrapped in a new
 * "graphics" element, to the report XML. The graphics context supplies the output producer and the
 * canvas. Each root drawing node is scaled into a 2:1 box derived from the page setup and given
 * the element's font. The nodes are then shifted so their shared minimum sits at the origin and
 * painted through Batik's SVGGraphics2D. The resulting SVG root is imported into the target
 * document.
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
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility class for adding standalone graphics to the report.
 * The string representation of a graphic is a SVG graph in specific tags in the
 * XML document representation.
 * 
 */
public final class ReportGraphicsEngine {

    /**
     * Horizontal margin subtracted from the page graphics width before the drawing box is sized.
     */
    private static final double WIDTH = 200.0;
    private static final double HEIGHT = 100.0; // WIDTH divided by two

	/*
	* Appends the XML representation of graphics to an XML document.
	*/
	public static void append(final ReportGraphicsContext graphicsContext,
							  final ReportGraphicsElement reportGraphicsElement,
							  final Element parent,
							  final Document doc,
							  final double graphicsWidth,
							  final PageSetupModel model) {

		ClcObject originLink = reportGraphicsElement.getOriginLink();

		// Without a linked object there is nothing to draw, so nothing is appended to the parent.
		if (originLink == null) return;

        // for AbstractPlots there may be no data, so avoid wasting time with empty plots
        if (originLink instanceof AbstractPlot) {
            AbstractPlot abstractPlot = (AbstractPlot) originLink;
            ClcTableModel table = abstractPlot.getTableModel();
            // Plots whose table has no rows, no columns or no series are skipped and leave no
            // graphics element behind.
            if (table.getRowCount() == 0 || table.getColumnCount() == 0) return;
            if (abstractPlot.getSeriesCount() == 0) return;
        }

		ClcOutputGraphicsIF outputProducer = graphicsContext.getOutputGraphics(reportGraphicsElement);

		ClcObject[] input = {
			originLink
		};

        // Fits a box whose width is twice its height. A page of 700 by 500 gives x 500 and y
        // min(400, 250) = 250, so x stays 500. A page of 700 by 300 gives y min(200, 250) = 200,
        // so x shrinks to 400.
        double minXDim = model.getGraphicsWidth() - WIDTH;
        double minYDim = Math.min(model.getGraphicsHeight() - HEIGHT, minXDim / 2.0);
        minXDim = 2.0 * minYDim;

		RootDrawingNode[] rdns =
			outputProducer.getInactiveGraphics(input);
		CanvasIF canvas = graphicsContext.createCanvas();

        // use bounds of all RootDrawingNodes
        double minMinX = Double.POSITIVE_INFINITY;
        double minMinY = Double.POSITIVE_INFINITY;

		for (int j = 0; j < rdns.length; j++) {
			RootDrawingNode rdn = rdns[j];

            // adapt scale
            rdn.setMaxScaleX(minXDim);
            rdn.setMaxScaleY(minYDim);
            // Every node gets the same maximum and actual scale so the nodes line up on the shared
            // canvas.
            rdn.setScale(minXDim, minYDim);

			// Only the node types tested here receive the element's font. A redraw is triggered
			// where the type needs one, and dot plots take only the font.
			if (rdn instanceof AbstractPlotFrameNode) {
				((AbstractPlotFrameNode)rdn).setFontName(reportGraphicsElement.getFontName());
				((AbstractPlotFrameNode)rdn).redraw();
			} else if (rdn instanceof AbstractPlotContentNode) {
				((AbstractPlotContentNode)rdn).setFontName(reportGraphicsElement.getFontName());
				((AbstractPlotContentNode)rdn).redraw();
			} else if (rdn instanceof DotPlotRootNode) {
				((DotPlotRootNode)rdn).setFontName(reportGraphicsElement.getFontName());
			} else if (rdn instanceof DefaultPlotOverlayNode) {
				((DefaultPlotOverlayNode)rdn).redraw();
			}

            // Running minimum over all nodes, used below as a common shift.
            minMinX = Math.min(minMinX, rdn.getMinX());
            minMinY = Math.min(minMinY, rdn.getMinY());
		}

        // assign bounds and add to canvas
		for (int j = 0; j < rdns.length; j++) {
			RootDrawingNode rdn = rdns[j];
            // Shifting by the negated shared minimum moves the combined drawing so its top-left
            // corner sits at the origin, while the nodes keep their relative positions.
            rdn.setOffset(-minMinX, -minMinY);
			canvas.addChild(rdn);
		}

		DOMImplementation domImpl =
				SVGDOMImplementation.getDOMImplementation();
		Document document =
			domImpl.createDocument("http://www.w3.org/2000/svg", "svg", null);
		SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
		Rectangle view = canvas.getBounds();
        svgGenerator.setSVGCanvasSize(view.getSize());
        // Translating by the negated origin of the canvas bounds makes the visible area start at
        // 0,0 in the SVG, and the clip keeps painting inside those bounds.
        svgGenerator.translate(-view.getMinX(), -view.getMinY());
        svgGenerator.setClip(view);
		canvas.paint(svgGenerator);
		Element graphics = doc.createElement("graphics");
		parent.appendChild(graphics);
		// The generated SVG root belongs to Batik's own document, so it is deep-copied into the
		// report document before it can be appended.
		Element svg = (Element) doc.importNode(svgGenerator.getRoot(), true);
		svg.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
		// Explicit pixel size taken from the canvas bounds.
		svg.setAttribute("width", view.getWidth() + "px");
		svg.setAttribute("height", view.getHeight() + "px");
		graphics.appendChild(svg);
	}
}
