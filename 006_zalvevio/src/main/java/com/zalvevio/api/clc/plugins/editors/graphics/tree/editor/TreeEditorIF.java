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

/**
 * Tree Editor Interface
 */
public interface TreeEditorIF extends LegendDisplayEditorModel {

	/** Get the tree */
	PhyloTree getTree();

	/** Get the minimap panel */
	MinimapPanel getMinimapPanel();

	/**
	 * Get the layout model
	 */
	TreeLayoutModel getTreeLayoutModel();

	/**
	 * Get the layout model
	 */
	BranchLayoutModel getBranchLayoutModel();

	/**
	 * Get the layout model
	 */
	TreeMetadataLayoutModel getMetadataLayoutModel();

	/**
	 * Get the node layout model
	 */
	NodeLayoutModel getNodeLayoutModel();

	/**
	 * Get the bootstrap settings model
	 */
	BootstrapSettingsModel getBootstrapSettingsModel();

	NodeListener getNodeListener();

	/**
	 * Get the collapse state of a phylo node
	 * 
	 * @param node
	 *            phylo node
	 * @return the collapse state
	 */
	public CollapseState getCollapseState(PhyloNode node);

	/**
	 * This method checks whether a node should be hidden
	 * because one of its parents is collapsed.
	 * 
	 * @param node
	 */
	public boolean isNodeHidden(PhyloNode node);
	/**
	 * Set the collapse state of a phylo node
	 * 
	 * @param node
	 *            phylo node
	 * @param state
	 *            the collapse state
	 */
	public void setCollapseState(PhyloNode node, CollapseState state);

	/** Uncollapse all collapsed nodes */
	public void unCollapseAll();

	/**
	 * Node ids in the collapsed tree are not real node ids; map them back with getRealNodeId
	 * before using them on the full tree or the metadata.
	 */
	PhyloTree getCollapsedTree();

	/**
	 * Find the real node id of a node in the collapsed tree. If the node is invisible (because one
	 * of its parents is collapsed) its first visible parent is found. This is used in a variety of
	 * contexts:
	 * <li>The tooltip's line edge is presented to the real underlying node,</li>
	 * <li>The selection of a tree node should reflect on the corresponding item in the metadata
	 * table, etc.</li>
	 * 
	 * @param node
	 * @return the real node id
	 */
	int getRealNodeId(PhyloNode node);

	/**
	 * Find the collapsed node of a node. If the node is invisible (because one of its parents is
	 * collapsed) the collapsed parent is found.
	 * 
	 * @param node
	 * @return the collapsed node
	 */
	PhyloNode getCollapsedNode(PhyloNode node);

	void setBootstrapThreshold(int bootstrapThreshold);

	/**
	 * Takes a real node id, as returned by getRealNodeId, not an id from the collapsed tree.
	 */
	String getNodeLabel(int realNodeID);

	/**
	 * Same real-node-id rule as the single-argument form.
	 */
	String getNodeLabel(int realNodeID, String nodeLabel);

	boolean hasBootstrapValues();

	Integer getBootstrapValue(PhyloNode phyloNode);

	Color getSubtreeColor(PhyloNode node);

	void setSubtreeColor(PhyloNode node, Color color);

	Color getSubtreeLineColor(PhyloNode node);

	void setSubtreeLineColor(PhyloNode node, Color color);

	float getScaleFactor();

	/**
	 * Sizes in pixels used when fitting the tree. An editor without a window may report fixed
	 * values here instead of a component size.
	 */
	int getEditorHeight();

	double getZoomFactor();

	int getEditorWidth();

	double getHorizontalViewPosition();

	double getVerticalViewPosition();

	MouseMode getMouseMode();

	int getScrollPaneWidth();

	void setMouseMode(Object source, MouseMode mode);

	/**
	 * Returns the graphics editor containing this grid.
	 */
	public abstract GraphicsEditor getGraphicsEditor();

	/** Set the editor's view scale */
	public abstract void doZoom(ZoomType type);

	/**
	 * Get the horizontal view bounds
	 */
	public abstract ViewBounds getHorizontalViewBounds();

	ViewBounds getVerticalViewBounds();

	public boolean isPdf();

	public String tooltipText(PhyloNode node);

	boolean isInteractiveSvg();

	double getExtraPaddingFactor();
	
	void updateTreeBoundingBox(Rectangle2D boundingBox);

	double getExtraTooltipPadding(); 

	/**
	 * These flags choose which extra nodes (scale bar, legend, minimap) are added to the rendered
	 * output.
	 */
	@SuppressWarnings("boxing")
	public boolean includeScaleNode();
	@SuppressWarnings("boxing")
	public boolean includeLegendNode();
	@SuppressWarnings("boxing")
	public boolean includeMinimapNode();

	public void setHorizontalViewBoundsPosition(double horizontalViewBoundsPosition);

	public void setVerticalViewBoundsPosition(double verticalViewBoundsPosition);
	
	/**
	 * Prerendered SVG fragments: legends are keyed by metadata category, while the scale bar is a
	 * single fragment.
	 */
	void addLegendSvg(String category, String svg);
	void setScaleBarSvg(String svg);

}
