/*
 * Renders a phylogenetic tree off screen and exports it as SVG text with an embedded stylesheet.
 * The width and height fields stand in for any on-screen size: the editor and scroll-pane sizes,
 * viewport sizes, view bounds and tooltip padding are all derived from them. init has to run first
 * to build the context, canvas, tree and legend, and the setters that change layout or colour
 * categories refit the view afterwards. Each export turns on interactive mode, clears the legend
 * map that addLegendSvg fills, draws through createSVG, and then resizes the SVG root to the
 * tree's bounding box.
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * TreeEditor that allows for export to SVG using a generator
 */
public class SvgTreeEditor extends TreeEditor {

    private int width = 100;
    private int height = 100;

    private double zoomFactor = 1;
    private boolean interactiveSvg;
    private double verticalViewBoundsPosition;

    private double horizontalViewBoundsPosition;
    /**
     * Maps legend name to an SVG fragment; it is live, so callers of getLegends see and can change
     * the same map.
     */
    private Map<String, String> legends = new HashMap<String, String>();

    private String scaleBarSvg;
    private boolean includeLegendNode = true;

    private boolean includeScaleNode = true;

    public SvgTreeEditor() {
        super();
    }

    //init when using this as svg generator only
    public void init(PhyloTree tree, int width, int height) {
        // Set width and height before initialization of the editor
        setWidth(width);
        // Set before the steps below, as the comment above says, so the canvas, tree and legend
        // start from this size.
        setHeight(height);

        initContext(WorkbenchManager.getSharedInstance(), null);
        initCanvas();
        initTree(new ClcObject[] { tree }, WorkbenchManager.getSharedInstance());
        initLegend();
        revalidate();

    }

    public String createInteractiveSVG(boolean textAsShapes, PrintSetting setting, Activity executor) throws IOException {
        // Never reset to false, so isInteractiveSvg reports true from the first export onward.
        setInteractiveSvg(true);

        getLegends().clear();
        // Reset before drawing and read after it, so the root size comes from this render's
        // bounding box.
        treeNode.resetBoundingBox();
        SVGGraphics2D svgGen = createSVG(textAsShapes, setting, executor);

        Element root = svgGen.getRoot();
        //get size
        Rectangle2D bounds = treeNode.getBoundingBox();
        double w = bounds.getWidth();
        double h = bounds.getHeight();
        // we modify the viewport and view box use to match the size and coordinate
        // system of the image we have created
        root.setAttribute("width", "" + w);
        // String concatenation of a double yields text such as "200.0".
        root.setAttribute("height", "" + h);

        // With bounds at x = -5, y = -10, w = 200, h = 150 the viewBox becomes "-5.0 -10.0 200.0
        // 150.0", so the picture's own coordinates map onto a 200 by 150 viewport.
        root.setAttribute("viewBox", bounds.getX() + " " + bounds.getY() + " " + w + " " + h);

        Element defs = null;
        if (root.getElementsByTagName("defs").getLength() > 0) {
            defs = (Element) root.getElementsByTagName("defs").item(0);
        }
        //add style to defs element
        if (defs != null) {
            // Only the first defs element gets the stylesheet; when there is none the SVG goes out
            // unstyled.
            addDefsElement(defs, "style", "text/css", loadTextResource("svgstyle.css"));
        }
        StringWriter out = new StringWriter();
        svgGen.stream(root, out);
        out.close();

        return out.toString();
    }

    /**
     * Reuses the first element with this tag anywhere under defs, or else creates one in the SVG
     * namespace; in either case the content is added as a CDATA section and the element is
     * appended to defs, which moves an existing one to the end.
     */
    private Element addDefsElement(Element defs, String tag, String type, String content) {

        Element e = null;
        if (defs.getElementsByTagName(tag).getLength() > 0) {
            e = (Element) defs.getElementsByTagName(tag).item(0);
        }

        if (e == null) {
            e = defs.getOwnerDocument().createElementNS("http://www.w3.org/2000/svg", tag);

        }
        e.setAttributeNS(null, "type", type);

        e.appendChild(defs.getOwnerDocument().createCDATASection(content));
        defs.appendChild(e);
        return e;
    }

    @Override
    public void addLegendSvg(String legendName, String svg) {
        getLegends().put(legendName, svg);

    }

    @Override
    public void setScaleBarSvg(String svgScaleBar) {
        this.scaleBarSvg = svgScaleBar;

    }

    private String loadTextResource(String path) throws UnsupportedEncodingException, IOException {
        // A path without a leading slash resolves against this class's package.
        InputStream styleStream = this.getClass().getResourceAsStream(path);
        StringBuilder sb = new StringBuilder();

        BufferedReader br = new BufferedReader(new InputStreamReader(styleStream, "UTF-8"));

        int s;
        // Reads one decoded UTF-8 character at a time until read returns -1 at end of stream.
        for (s = br.read(); s >= 0; s = br.read()) {
            sb.append((char) s);

        }
        return sb.toString();

    }

    public void setTreeLayoutMode(int mode) {
        getTreeLayoutModel().setLayoutMode(mode);
        // Refits and revalidates so the export reflects the new layout.
        doZoom(ZoomType.ZOOM_FIT);
        revalidate();

        revalidate();
    }

    public void setMetadataLayerColorCategory(int chosenIndex, String name) {
        getMetadataLayoutModel().setLayerColorCategory(chosenIndex, name);
        doZoom(ZoomType.ZOOM_FIT);
        revalidate();

        revalidate();

    }

    public void setShowMetadataLegend(String category, boolean show) {
        getMetadataLayoutModel().showLegendCorner(category, show);
    }

    public void setBootstapThreshold(int threshold) {
        getBootstrapSettingsModel().setBootstrapThreshold(threshold);
    }

    public void setShowBootstrapValues(boolean show) {
        getBootstrapSettingsModel().setShowBootstrapValues(show);
    }

    /**
     * Empty, so no child views are built for this editor.
     */
    @Override
    protected void initChildViews(WorkbenchManager manager) {
    }

    @Override
    public void revalidate() {
        // Recomputes scales instead of performing component layout.
        setScales(true);
    }

    @Override
    public void doZoom(ZoomType type) {

        // The type argument is not read; every call fits the whole tree into width by height.
        setScale(treeNode.getFitScale(getEditorWidth(), getEditorHeight()));

        getCanvas().getScrollPane().doLayout();

        setHorizontalViewBoundsPosition(treeNode.getFitScaleCorner().x);
        setVerticalViewBoundsPosition(treeNode.getFitScaleCorner().y);
        setScales();
        // The fit is computed again after the layout and setScales pass, and the corner is
        // reapplied below, so the stored view position comes from the final state.
        setScale(treeNode.getFitScale(getEditorWidth(), getEditorHeight()));

        revalidate();
        setHorizontalViewBoundsPosition(treeNode.getFitScaleCorner().x);
        setVerticalViewBoundsPosition(treeNode.getFitScaleCorner().y);

    }

    @Override
    public int getEditorHeight() {

        return getHeight();
    }

    @Override
    public int getEditorWidth() {
        return getWidth();

    }

    @Override
    public double getZoomFactor() {
        return zoomFactor;
    }

    @Override
    public void setZoomFactor(double zoom) {
        zoomFactor = zoom;
    }

    @Override
    public double getHorizontalViewPosition() {
        return horizontalViewBoundsPosition;
    }

    @Override
    public double getVerticalViewPosition() {
        return verticalViewBoundsPosition;
    }

    @Override
    public int getScrollPaneWidth() {
        return getWidth();
    }

    private int getScrollPaneHeight() {
        return getHeight();
    }

    @Override
    public int getViewportWidth() {
        // One wider than the editor, for example 801 for a width of 800; the height below follows
        // the same rule.
        return getScrollPaneWidth() + 1;
    }

    @Override
    public int getViewportHeight() {
        return getScrollPaneHeight() + 1;
    }

    @Override
    public double getExtraPaddingFactor() {
        return 0;
    }

    /**
     * Gets the view bounds of the horizontal scroll bars.
     *
     * @return the view bounds
     */
    @Override
    public ViewBounds getHorizontalViewBounds() {
        return new ViewBounds(0, width, 1);
    }

    /**
     * Gets the view bounds of the vertical scroll bars.
     *
     * @return the view bounds
     */
    @Override
    public ViewBounds getVerticalViewBounds() {
        return new ViewBounds(0, height, 1);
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

    @Override
    public double getExtraTooltipPadding() {

        // The larger of the two sides, for example 800 for an 800 by 600 editor.
        return Math.max(getWidth(), getHeight());
    }

    @Override
    public boolean includeMinimapNode() {
        // No minimap is included in the exported picture.
        return false;
    }

    @Override
    public void setHorizontalViewBoundsPosition(double horizontalViewBoundsPosition) {
        this.horizontalViewBoundsPosition = horizontalViewBoundsPosition;

    }

    @Override
    public void setVerticalViewBoundsPosition(double verticalViewBoundsPosition) {
        this.verticalViewBoundsPosition = verticalViewBoundsPosition;

    }

    public Map<String, String> getLegends() {
        return legends;
    }

    /**
     * Replaces the map; the next export clears whichever map is set here.
     */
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

    public void setIncludeLegendNode(boolean includeLegendNode) {
        this.includeLegendNode = includeLegendNode;
    }

    public void setIncludeScaleNode(boolean includeScaleNode) {
        this.includeScaleNode = includeScaleNode;
    }

}
