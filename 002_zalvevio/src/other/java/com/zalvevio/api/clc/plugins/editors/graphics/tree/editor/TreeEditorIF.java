/*
 * Declares what a tree graphics editor provides to its collaborators. That covers the tree and a
 * collapsed view of it, the side-panel layout and bootstrap settings models, and per-node collapse
 * state, labels, bootstrap values and subtree colours. It also covers view geometry, zoom and
 * mouse mode, and hooks used for PDF and SVG output. It extends LegendDisplayEditorModel, and
 * several getters are redeclared from that supertype.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics.MinimapPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.BootstrapSettingsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.BranchLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.NodeLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.TreeLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.TreeMetadataLayoutModel;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.ZoomType;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

public interface TreeEditorIF extends LegendDisplayEditorModel 
{
	public PhyloTree getTree();

	public MinimapPanel getMinimapPanel();

	public TreeLayoutModel getTreeLayoutModel();
	public BranchLayoutModel getBranchLayoutModel();
	@Override
	public TreeMetadataLayoutModel getMetadataLayoutModel();
	public NodeLayoutModel getNodeLayoutModel();
	public BootstrapSettingsModel getBootstrapSettingsModel();


	public NodeListener getNodeListener();

	public CollapseState getCollapseState(PhyloNode node);
	public boolean isNodeHidden(PhyloNode node);

	public void setCollapseState(PhyloNode node, CollapseState state);
	public PhyloTree getCollapsedTree();
	public int getRealNodeId(PhyloNode node);
	public PhyloNode getCollapsedNode(PhyloNode node);

	public void setBootstrapThreshold(int bootstrapThreshold);

	public String getNodeLabel(int nodeId);
	/**
	 * Overload that takes an extra String, defaultLabel, next to the node id.
	 */
	public String getNodeLabel(int nodeId, String defaultLabel);

	public boolean hasBootstrapValues();

	/**
	 * The return type is boxed Integer rather than int, so an implementation can return null.
	 */
	public Integer getBootstrapValue(PhyloNode node);

	/**
	 * Declared without public, but interface methods are implicitly public, so the visibility
	 * matches the other methods.
	 */
	Color getSubtreeColor(PhyloNode node);
	void setSubtreeColor(PhyloNode node, Color color);

	Color getSubtreeLineColor(PhyloNode node);
	void setSubtreeLineColor(PhyloNode node, Color color);
	public float getScaleFactor();

	@Override
	public int getEditorHeight();

	@Override
	public double getZoomFactor();

	@Override
	public int getEditorWidth();

	@Override
	public double getHorizontalViewPosition();

	@Override
	public double getVerticalViewPosition();

	@Override
	public MouseMode getMouseMode();

	@Override
	public int getScrollPaneWidth();

	/**
	 * Unlike getMouseMode, the setter also takes an Object source along with the mode.
	 */
	public void setMouseMode(Object source, MouseMode mode);

	public GraphicsEditor getGraphicsEditor();
	
	public void doZoom(ZoomType zt);

	public ViewBounds getHorizontalViewBounds();

	public ViewBounds getVerticalViewBounds();

	public boolean isPdf();

	public String tooltipText(PhyloNode node);

	boolean isInteractiveSvg();

	public double getExtraPaddingFactor();

	public void updateTreeBoundingBox(Rectangle2D bb);

	public double getExtraTooltipPadding();

	public boolean includeScaleNode();
	
	@Override
	public boolean includeLegendNode();
	
	public boolean includeMinimapNode();
	
	public void setHorizontalViewBoundsPosition(double pos);
	public void setVerticalViewBoundsPosition(double pos);
	/**
	 * Takes two strings: an SVG node id and a second string.
	 */
	public void addLegendSvg(String svgNodeId, String str);
	public void setScaleBarSvg(String str);
	
}
