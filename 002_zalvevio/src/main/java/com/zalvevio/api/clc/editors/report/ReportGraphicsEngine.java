/*
 * Renders the graphics of the object linked from a report element as SVG and appends it to an
 * existing DOM document under a new "graphics" element. getEditor finds the default editor for the
 * linked object's class, and append asks that editor for its drawing nodes. append sizes the nodes
 * from the page setup's graphics area and applies the element's font. It then shifts all nodes
 * together so their smallest X and Y sit at the origin, paints them with Batik's SVGGraphics2D,
 * and imports the resulting SVG root into the parent document.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.editors.dotplot.DotPlotRootNode;
import com.zalvevio.api.clc.editors.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.editors.graph.AbstractPlotFrameNode;
import com.zalvevio.api.clc.editors.graph.DefaultPlotOverlayNode;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.clc.print.PageSetupable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Rectangle;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ReportGraphicsEngine
{
    public static ClcOutputGraphicsIF getEditor(WorkbenchManager wbm, ReportGraphicsElement graphics)
    {
        // The cast requires the default editor registered for the linked object's class to
        // implement ClcOutputGraphicsIF; any other editor causes a ClassCastException.
        return (ClcOutputGraphicsIF)wbm.getEditorManager().getDefaultEditor(new Class[] { graphics.getOriginLink().getClass() });
    }
    
    public static void append(WorkbenchManager wbm, ReportGraphicsElement graphics, Element parentElement, Document parentDoc, double printWidth)
    {
        // Without a linked object there is nothing to render, so nothing at all is appended to
        // parentElement.
        if(graphics.getOriginLink() == null) return;
        
        ClcOutputGraphicsIF editor = getEditor(wbm, graphics);
        
        ClcObject[] dl = new ClcObject[1];
        dl[0] = graphics.getOriginLink();
        final PageSetupable pageSetup = (PageSetupable) wbm.getActionManager().getAction("page_setup_action");
        PageSetupModel model = pageSetup.getPageSetupModel();
        double height, width;
        
        width = model.getGraphicsWidth() / 2;
        height = model.getGraphicsHeight() / 2;
        
        // Width and height start at half the page graphics area. Height is then capped at two
        // thirds of width, and width is recomputed from height, so the box always has a 3:2 ratio.
        // For example, a 600 by 600 area gives 300 by 300, then height 200 and width 300; a 600 by
        // 200 area gives 300 by 100, height stays 100 and width becomes 150.
        double maxHeight = width * 2/3;
        height = Math.min(maxHeight, height);
                
        double maxWidth = height * 3/2;
        width = maxWidth;
        
        RootDrawingNode[] nodes = editor.getInactiveGraphics(dl, wbm);
        
        ClcCanvas canvas = new ClcCanvas();
        
        // Starting at positive infinity lets the first node set the minimum; with no nodes both
        // stay infinite and no offsets are applied.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        int i;
        
        for (i = 0; i < nodes.length; i++)
        {
            // Every node gets the same scale box before its extents are read, so the minima below
            // are measured on the scaled drawing.
            nodes[i].setMaxScaleX(width);
            nodes[i].setMaxScaleY(height);
            nodes[i].setScale(width, height);
        
            // The font is applied by node type. Frame, content and overlay nodes are redrawn,
            // while dot plot nodes only get the font set; the minima are read after any redraw.
            if (nodes[i] instanceof AbstractPlotFrameNode){
                AbstractPlotFrameNode frame = (AbstractPlotFrameNode)nodes[i];
                frame.setFontName(graphics.getFontName());
                frame.redraw();
            }
            else if(nodes[i] instanceof AbstractPlotContentNode){
                AbstractPlotContentNode plotNode = (AbstractPlotContentNode)nodes[i];
                plotNode.setFontName(graphics.getFontName());
                plotNode.redraw();
            }
            else if(nodes[i] instanceof DotPlotRootNode){
                DotPlotRootNode dotplotNode = (DotPlotRootNode)nodes[i];
                dotplotNode.setFontName(graphics.getFontName());
            }else if(nodes[i] instanceof DefaultPlotOverlayNode){
                ((DefaultPlotOverlayNode)nodes[i]).redraw();
            }

            minX = Math.min(minX, nodes[i].getMinX());
            minY = Math.min(minY, nodes[i].getMinY());
        }
        
        // This second pass needs the overall minima from the first loop; shifting every node by
        // the same negative minimum moves the combined drawing's top-left corner to the origin
        // while keeping the nodes aligned with each other.
        for (i = 0; i < nodes.length; i++)
        {
            nodes[i].setOffset(-minX, -minY);
            canvas.addChild(nodes[i]);
        }
        
        // Create a SVG document
        DOMImplementation implementation = SVGDOMImplementation.getDOMImplementation();
        Document document = implementation.createDocument("http://www.w3.org/2000/svg", "svg", null);
        // Create an SVG generator painting into the document
        SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
        
        // The int casts truncate the canvas extents toward zero.
        Rectangle bounds = new Rectangle((int)canvas.minX, (int)canvas.minY, (int)canvas.maxX, (int)canvas.maxY);
        svgGenerator.setSVGCanvasSize(bounds.getSize());
        // Translating by the negative minimum and clipping to the same rectangle maps the painted
        // content onto the SVG canvas of the size set above.
        svgGenerator.translate(-bounds.getMinX(), -bounds.getMinY());
        svgGenerator.setClip(bounds);
        
        canvas.paint(svgGenerator);

        // The wrapper is attached to parentElement before the SVG is added to it.
        final Element figures = parentDoc.createElement("graphics");
        parentElement.appendChild(figures);
        
        // Extract the root element from the SVGGraphics2D.
        final Element svgRoot = (Element) parentDoc.importNode(
                svgGenerator.getRoot(), true);
        ((Element) svgRoot).setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        ((Element) svgRoot).setAttribute("width", bounds.getWidth() + "px");
        ((Element) svgRoot).setAttribute("height", bounds.getHeight() + "px");
        figures.appendChild(svgRoot);
    }
}
