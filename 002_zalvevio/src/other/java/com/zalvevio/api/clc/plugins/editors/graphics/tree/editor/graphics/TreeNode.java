/*
 * Root drawing node for the tree editor: it owns the tree drawing child and optional scale, legend
 * and minimap nodes, and passes selection, bounding-box, shift-state and fit-scale queries to the
 * tree child. setSize derives the world bounds from the tree extent, the legend offsets and
 * padding, and picks a rounded scale-bar length. stretchStart records the tree's vertical scale so
 * that stretchEnd can report how much it changed.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.awt.Point;
import java.awt.geom.Rectangle2D;

public class TreeNode extends RootDrawingNode {
	private static final String KEY_SCALE = "scale";
	
	/** distance between two branches in treeNode*/
	public static final float BRANCH_DISTANCE = 15f;
	
	private final TreeEditorIF editor;
	private final TreeChildNode treeNode;
	private final ScaleNode scaleNode;
	private final LegendsNode legendsNode;
	private final MiniMapNode minimapNode;
	private double stretchStart_curScaleY = 0;

	/** Creates a TreeNode drawing tree and otherTree.*/
	public TreeNode(final TreeEditorIF editor, PhyloTree tree, PhyloTree otherTree) {
		this.editor=editor;
		treeNode=new TreeChildNode(editor, tree, otherTree);
		treeNode.recomputeStrategy();
		addChild(treeNode);
		// Scale, legend and minimap nodes are always created, even when they are not attached,
		// because setSize reads the legend offsets and sets the scale length unconditionally.
		scaleNode=new ScaleNode(editor);
		legendsNode=new TreeLegendsNode(editor);
		minimapNode=new MiniMapNode(editor, treeNode);

		if (editor.includeScaleNode()) addChild(scaleNode);
		if (editor.includeLegendNode()) addChild(legendsNode);
		if (editor.includeMinimapNode()) addChild(minimapNode);
		// The drag-select listener is wrapped with auto-pan by the graphics editor and registered
		// before the tree's own mouse listener. The legend listener is added only when the legend
		// node is attached.
		addMouseInputListener(editor.getGraphicsEditor().decorateWithAutoPan(treeNode.getDragSelectListener()));
		addMouseInputListener(treeNode.getMouseInputListener());
		if (editor.includeLegendNode()) addMouseInputListener(legendsNode.getMouseInputListener());
	}

	public void recomputeBounds() {
		if(treeNode != null)
			treeNode.recomputeStrategy();
	}

	@Override
	public void cleanup() {
		super.cleanup();
		treeNode.cleanup();
	}

	public Point getFitScaleCorner() {
		// The centre of the tree extent minus half the editor size gives the top-left corner that
		// centres the tree. For example, an x extent of 0..400 in an 800-wide editor gives 200 -
		// 400 = -200.
		double dcm_x=(treeNode.getMaxX()+treeNode.getMinX())/2.0;
		double dcm_y=(treeNode.getMaxY()+treeNode.getMinY())/2.0;
		final double editor_x=editor.getEditorWidth();
		final double editor_y=editor.getEditorHeight();
		return new Point((int)(dcm_x-editor_x/2.0), (int)(dcm_y-editor_y/2.0));

	}
	@Override
	public void setSize() {
		// compute size of enclosed phylonodes
		double minx=treeNode.getMinX();
		double maxx=treeNode.getMaxX();
		double maxy=treeNode.getMaxY();
		double miny=treeNode.getMinY();
		
		// The scale bar is sized for the world width currently visible, which is the editor width
		// divided by scaleX.
		scaleNode.setLength(getBestScaleLength(editor.getEditorWidth()/scaleX));

		double max_x;
		double max_y;

		// With locked width, only the legend offsets can push the maxima out. Otherwise the extent
		// is padded on each side by the editor's factor, padded again if the legend reaches past
		// it, and tooltip padding is added to the maxima.
		if(editor.getTreeLayoutModel().getLockWidth() && editor.getTreeLayoutModel().getLayoutStrategy().canLockWidth()) {
			max_x = Math.max(maxx, minx + legendsNode.getMaxXOffset());
			max_y = Math.max(maxy, miny + legendsNode.getMaxYOffset());
		} else {
			final double EXTRA_WORLD_PADDING = editor.getExtraPaddingFactor();
			double wx = maxx - minx;
			double wy = maxy - miny;
			minx -= wx * EXTRA_WORLD_PADDING;
			maxx += wx * EXTRA_WORLD_PADDING;
			miny -= wy * EXTRA_WORLD_PADDING;
			maxy += wy * EXTRA_WORLD_PADDING;

			// Example: an x extent of 0..100 with factor 0.1 becomes -10..110. A legend offset of
			// 150 then gives dx = -10 + 150 - 110 = 30, so the range grows to -13..113.
			double dx = minx + legendsNode.getMaxXOffset() - maxx;
			if(dx > 0) {
				minx -= dx * EXTRA_WORLD_PADDING;
				maxx += dx * EXTRA_WORLD_PADDING;
			}
			double dy = miny + legendsNode.getMaxYOffset() - maxy;
			if(dy > 0) {
				miny -= dy * EXTRA_WORLD_PADDING;
				maxy += dy * EXTRA_WORLD_PADDING;
			}
			max_x = maxx + editor.getExtraTooltipPadding();
			max_y = maxy + editor.getExtraTooltipPadding();
		}
		// Fixed margins are 5 world units horizontally and 10 vertically around the computed
		// bounds.
		setSize(-5.0 + minx, 5.0 + max_x, -10.0 + miny, 10.0 + max_y);
	}

	@Override
	public void stretchStart(ViewBounds startBounds, ViewBounds curBounds, double anchor_x_worldCordinates, double anchor_y_worldCordinates, double draggedOrgAnchor_x_dcmCoordinates, double draggedOrgAnchor_y_dcmCoordinates, boolean dueToBoundsChange) {
		stretchStart_curScaleY = treeNode.getCurScaleY();
		super.stretchStart(startBounds, curBounds, anchor_x_worldCordinates, anchor_y_worldCordinates, draggedOrgAnchor_x_dcmCoordinates, draggedOrgAnchor_y_dcmCoordinates, dueToBoundsChange);
	}
	@Override
	public void stretchEnd(ViewBounds startBounds, ViewBounds curBounds, double anchor_x_worldCoordinate, double anchor_y_worldCoordinate, double draggedOrgAnchor_x_dcmCoordinates, double draggedOrgAnchor_y_dcmCoordinates) {
		// The sixth argument passed up is the ratio of the tree's current vertical scale to the
		// one recorded at stretchStart, in place of the dragged y anchor.
		super.stretchEnd(startBounds, curBounds, anchor_x_worldCoordinate, anchor_y_worldCoordinate, draggedOrgAnchor_x_dcmCoordinates, treeNode.getCurScaleY()/stretchStart_curScaleY);
	}

	final private static float MULTIPLIERS[] = new float[] { 1f, 1.1f, 1.2f, 1.3f, 1.5f, 1.8f, 2f, 2.2f, 2.5f, 3f, 3.5f, 4f, 5f, 6f, 7f, 8f, 9f, 10f };

	/**
	 * Picks a round length near a third of maxLength. It starts from the power of ten at or below
	 * the target, brackets the target between adjacent multipliers, and keeps whichever is closer
	 * on a log scale. Example: maxLength 630 gives target 210, base 100 and bracket 200..220, and
	 * 220 wins. With target 200, the lower value wins, since ties keep currentlyBest.
	 */
	private float getBestScaleLength(double maxLength) {
		double targetRatio=maxLength/3.0;
		float bestFound = 0f;
		float currentlyBest = (float)Math.exp(Math.floor(Math.log(targetRatio)/Math.log(10))*Math.log(10));
		for(int i=1;i<MULTIPLIERS.length;i++){
			if(currentlyBest*MULTIPLIERS[i]>targetRatio){
				bestFound = currentlyBest*MULTIPLIERS[i];
				currentlyBest = currentlyBest*MULTIPLIERS[i-1];
				break;
			}
		}
		double logTarget = Math.log(targetRatio);
		if(Math.log(bestFound)-logTarget < logTarget-Math.log(currentlyBest))
			return bestFound;
		else
			return currentlyBest;
	}

	public double getFitScale(int width, int height) {
		if(treeNode==null) return 1;
		return treeNode.getFitScale(width, height);
	}

	public State getState() {
		State state = new State();
		// Only the scale node's state is persisted, nested under KEY_SCALE.
		state.put(KEY_SCALE, scaleNode.getState());
		return state;
	}

	public void setState(final State state) {
		scaleNode.setState(state.getChild(KEY_SCALE));
	}

	public boolean isShiftdown()
	{
		return treeNode.isShiftdown();
	}
	
	public Rectangle2D.Double getSelectedNodesArea()
	{
		return treeNode.getSelectedNodesArea();
	}

	public void updateBoundingBox(Rectangle2D rect)
	{
		treeNode.updateBoundingBox(rect);
	}
	
	public void resetBoundingBox()
	{
		treeNode.resetBoundingBox();
	}
	
	public Rectangle2D getBoundingBox() {
		return treeNode.getBoundingBox();
	}
}
