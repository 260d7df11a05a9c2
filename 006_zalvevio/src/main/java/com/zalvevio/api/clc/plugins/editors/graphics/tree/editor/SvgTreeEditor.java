/*
 * Renders a phylogenetic tree without a visible window so it can be exported as SVG text. The
 * width and height fields set by init serve as the editor, scroll pane and viewport sizes. The
 * zoom factor and view positions are plain fields written by doZoom. init must run before
 * createInteractiveSVG, since it stores the size and builds the canvas, tree and legend.
 * createInteractiveSVG turns on interactive mode, renders through createSVG, sizes the root
 * element to the tree's bounding box, injects a stylesheet and streams the document to a string.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;

public class SvgTreeEditor extends TreeEditor {

	private int width = 100;
	private int height = 100;
	
	private double zoomFactor = 1.0;

	private boolean interactiveSvg;
	private double verticalViewBoundsPosition;
	private double horizontalViewBoundsPosition;

	public void init(PhyloTree tree, int width, int height) {

		// The size is stored first because getEditorWidth and getEditorHeight, which doZoom uses
		// to compute the fit scale, return these fields.
		setWidth(width);
		setHeight(height);
		initContext(WorkbenchManager.getSharedInstance(), null);

		// Canvas
		initCanvas();
		initTree(new ClcObject[] { tree }, WorkbenchManager.getSharedInstance());
		initLegend();
		revalidate();

	}
	
	public String createInteractiveSVG(boolean doPDF, PrintSetting setting, Activity progressMeasurer) throws IOException {

		// Clearing the map drops any SVG added earlier through addLegendSvg, and the bounding box
		// is reset so the box read after createSVG comes from this render alone.
		setInteractiveSvg(true);
		getLegends().clear();
		treeNode.resetBoundingBox();
		SVGGraphics2D svg = createSVG(doPDF, setting, progressMeasurer);
		Element root = svg.getRoot();

		Rectangle2D boundingBox = treeNode.getBoundingBox();

		double newWidth = boundingBox.getWidth();
		double newHeight = boundingBox.getHeight();

		// The root is sized to the drawn tree rather than to the init size; for example, a box at
		// x=-10, y=5 with width 200 and height 150 yields width "200.0", height "150.0" and
		// viewBox "-10.0 5.0 200.0 150.0".
		root.setAttribute("width", "" + newWidth);
		root.setAttribute("height", "" + newHeight);
		root.setAttribute("viewBox", boundingBox.getX() + " " + boundingBox.getY() + " " + newWidth + " " + newHeight);

		// Only the first defs element is used; when the document has none, no stylesheet is added.
		Element defs = (Element) (root.getElementsByTagName("defs").getLength() > 0 ? root.getElementsByTagName("defs").item(0)
				: null);

		if (defs != null) {
			// The resource name is resolved relative to this class's package by
			// getResourceAsStream.
			addDefsElement(defs, "style", "text/css", loadTextResource("svgstyle.css"));
		}

		StringWriter w = new StringWriter();
		svg.stream(root, w);
		w.close();
		return w.toString();
	}

	/**
	 * Reuses the first child with the given tag, or otherwise creates one in the SVG namespace.
	 * The text goes in as CDATA, so characters such as < or & in CSS need no escaping. With a
	 * reused element the new text follows its old content, and appending it to defs again moves it
	 * to the end.
	 */
	private Element addDefsElement(Element defs, String elementTagName, String contentType, String text) {
		Element defsElement = (Element) (defs.getElementsByTagName(elementTagName).getLength() > 0
				? defs.getElementsByTagName(elementTagName).item(0) : null);
		if (defsElement == null) {
			defsElement = defs.getOwnerDocument().createElementNS("http://www.w3.org/2000/svg", elementTagName);
		}
		defsElement.setAttributeNS(null, "type", contentType);
		CDATASection stylesheetContent = defs.getOwnerDocument().createCDATASection(text);
		defsElement.appendChild(stylesheetContent);
		defs.appendChild(defsElement);
		return defsElement;
	}

	private Map<String, String> legends = new HashMap<>();
	private String scaleBarSvg;

	public void addLegendSvg(String category, String svg) {
		getLegends().put(category, svg);
	}

	public void setScaleBarSvg(String svg) {
		this.scaleBarSvg = svg;
	}

	@Override
	protected void initChildViews(WorkbenchManager manager) {

	}

	private boolean includeLegendNode = true;
	private boolean includeScaleNode = true;

	private String loadTextResource(String resourceName) throws UnsupportedEncodingException, IOException {
		final InputStream cssIn = getClass().getResourceAsStream(resourceName);
		final StringBuilder sb = new StringBuilder();
		// Decodes the stream as UTF-8 one character at a time; try-with-resources closes the
		// reader and, through it, the underlying stream.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(cssIn, "UTF-8"))) {
			for (int c = r.read(); c >= 0; c = r.read()) {
				sb.append((char) c);
			}
			String cssText = sb.toString();
			return cssText;
		}
	}

	public void setTreeLayoutMode(int mode) {
		getTreeLayoutModel().setLayoutMode(mode);
		// A layout mode change alters the tree's extent, so the scale is refitted to the export
		// size before the scales are recomputed.
		doZoom(ZoomType.ZOOM_FIT);

		revalidate();
		revalidate();
	}

	public void setMetadataLayerColorCategory(int layerNumber, String category) {

		getMetadataLayoutModel().setLayerColorCategory(layerNumber, category);
		// Same refit as for a layout mode change, because the chosen metadata category can change
		// what is drawn.
		doZoom(ZoomType.ZOOM_FIT);

		revalidate();
		revalidate();

	}

	public void setShowMetadataLegend(String category, boolean visible) {
		getMetadataLayoutModel().showLegendCorner(category, visible);
	}

	public void setBootstapThreshold(int threshold) {
		getBootstrapSettingsModel().setBootstrapThreshold(threshold);
	}

	public void setShowBootstrapValues(boolean b) {
		getBootstrapSettingsModel().setShowBootstrapValues(b);
	}

	/**
	 * Only recomputes the scales; nothing is laid out or repainted here.
	 */
	@Override
	public void revalidate() {
		setScales(true);

	}

	@Override
	public void doZoom(ZoomType type) {
		// The fit scale uses the width and height fields, and the fit corner becomes the view
		// position that getHorizontalViewPosition and getVerticalViewPosition report.
		double scale = treeNode.getFitScale(getEditorWidth(), getEditorHeight());
		setScale(scale);

		getCanvas().getScrollPane().doLayout();

		setHorizontalViewBoundsPosition(treeNode.getFitScaleCorner().x);
		setVerticalViewBoundsPosition(treeNode.getFitScaleCorner().y);

		setScales();

		// Fit, scale and reposition a second time after the scales have been applied
		scale = treeNode.getFitScale(getEditorWidth(), getEditorHeight());
		setScale(scale);
		revalidate();

		setHorizontalViewBoundsPosition(treeNode.getFitScaleCorner().x);
		setVerticalViewBoundsPosition(treeNode.getFitScaleCorner().y);
	}

	public int getEditorHeight() {
		return getHeight();
	}

	public int getEditorWidth() {
		return getWidth();
	}

	@Override
	public double getZoomFactor() {
		return zoomFactor;
	}

	@Override
	public void setZoomFactor(double zoomFactor) {
		this.zoomFactor = zoomFactor;
	}

	@Override
	public double getHorizontalViewPosition() {
		return horizontalViewBoundsPosition;
	}

	@Override
	public double getVerticalViewPosition() {
		return verticalViewBoundsPosition;
	}

	public int getScrollPaneWidth() {
		return getWidth();
	}

	private int getScrollPaneHeight() {
		return getHeight();
	}

	/**
	 * The viewport is one pixel larger than the scroll pane in each direction, e.g. width 100
	 * gives 101.
	 */
	public int getViewportWidth() {
		return getScrollPaneWidth() + 1;
	}

	public int getViewportHeight() {
		return getScrollPaneHeight() + 1;
	}

	public double getExtraPaddingFactor() {
		return 0.0;
	}

	public ViewBounds getHorizontalViewBounds() {
		// Spans from 0 to the current width field, so it follows later setWidth calls.
		return new ViewBounds(0.0, width, 1.0);
	}

	public ViewBounds getVerticalViewBounds() {
		return new ViewBounds(0.0, height, 1.0);
	}

	@Override
	public boolean isInteractiveSvg() {
		return interactiveSvg;
	}

	private void setInteractiveSvg(boolean interactiveSvg) {
		this.interactiveSvg = interactiveSvg;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public double getExtraTooltipPadding() {
		// Tooltip padding equals the larger dimension, e.g. 800 by 600 gives 800.
		return Math.max(getWidth(), getHeight());
	}

	@Override
	@SuppressWarnings("boxing")
	public boolean includeMinimapNode() {
		// The minimap is always left out of the exported SVG.
		return false;
	}

	@Override
	public void setHorizontalViewBoundsPosition(double position) {
		this.horizontalViewBoundsPosition = position;

	}

	@Override
	public void setVerticalViewBoundsPosition(double position) {
		this.verticalViewBoundsPosition = position;
	}

	public Map<String, String> getLegends() {
		return legends;
	}

	public void setLegends(Map<String, String> legends) {
		this.legends = legends;
	}

	public String getScaleBarSvg() {
		return scaleBarSvg;
	}

	@Override
	public boolean includeLegendNode() {
		return includeLegendNode;
	}

	@Override
	public boolean includeScaleNode() {
		return includeScaleNode;
	}

	/**
	 * Use this to include legend nodes in the SVG
	 * 
	 * @param includeLegendsNode
	 */
	public void setIncludeLegendNode(boolean includeLegendsNode) {
		this.includeLegendNode = includeLegendsNode;
	}

	/**
	 * Use this to include scale bar nodes in the SVG
	 * 
	 * @param includeScaleNode
	 */
	public void setIncludeScaleNode(boolean includeScaleNode) {
		this.includeScaleNode = includeScaleNode;
	}

}
