/*
 * Lays out a sequence editor as wrapped blocks of currentWrapLength residues. Each block is built
 * by the subclass through getNewBlock and held in a NodeContainer child, and an optional tick
 * ruler child may sit above it. recreateBlocks rebuilds the indexer length, the wrap length and
 * the container. setSize then derives the canvas extent from the container and any other
 * sequential children. Scrolling is expressed as a ViewPosition: a residue, its sequence part and
 * pixel offsets. This lets the view be captured before a relayout and restored after it, and
 * stretch-zoom and zoomToAndCenter use the same mechanism. getPageLimitsX and
 * getVerticalPositionRanges split the layout into pages for printing.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.DefaultPositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.framework.print.PrintTools;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ViewBoundsIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.TickChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Subclasses supply only the block nodes. Wrapping, scrolling, sizing and print splitting are
 * shared here.
 */
public abstract class AbstractSequentialEditorRootNode extends RootDrawingNode implements SequenceTypeEditorRootNode {

	/**
	 * The order matters. canvasRendererContext and editorModel must be set before
	 * calculateWrapLength reads the layout model. currentWrapLength must be set before
	 * createNodeContainer, because the block count is derived from it.
	 */
	public AbstractSequentialEditorRootNode(LinearSequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer multiIndexer) {
		super();
		this.canvasRendererContext = canvasRendererContext;
		editorModel = canvasRendererContext.getEditorModel();
		// Lets the horizontal scale drop far below 1. At any scale other than 1,
		// calculateWrapLength measures with the line position provider instead of the letter one.
		setMinScaleX(0.00001);

		this.multiIndexer = multiIndexer;
		// Recorded so that isLengthChanged can detect a later change in the indexer's length.
		currentIndexerLength = multiIndexer.getLength();
		currentWrapLength = calculateWrapLength();

		createNodeContainer(false);

		// Selection settings are fixed once here. The feature settings are refreshed from the
		// layout model on every getFeatureRenderSettings call.
		selectionRenderSettings = new FeatureRenderSettings();
		selectionRenderSettings.transparency = SelectionTools.SELECTION_TRANSPARENCY;
		selectionRenderSettings.connect = false;
		selectionRenderSettings.halfWidth = 6f;
		selectionRenderSettings.frontEndType = FeatureRenderSettings.BLUNT_END;
		selectionRenderSettings.isSelection = true;

		featureRenderSettings = new FeatureRenderSettings();

		mouseListener = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				// Only a left-button press in select mode counts. Holding shift keeps the existing
				// selection so it can be extended.
				if (isSelectEvent(event)) {
					if (!event.isShiftDown()) {
						clearSelection();
					}
				}
			}

		};

		// Registered on the shared context and removed again in cleanup. Without that call the
		// context keeps a reference to this node.
		canvasRendererContext.addCanvasMouseListener(mouseListener);
	}

	/**
	 * Called by the container's getNewNode with a zero-based block number. The block is then
	 * scaled and laid out there. Many methods here cast container nodes to
	 * AbstractSequentialBlockNode, so the returned type matters.
	 */
	protected abstract AbstractSequentialBlockNode getNewBlock(int blockNum);

	public MultiIndexer getMultiIndexer() {
		return multiIndexer;
	}

	/**
	 * Compares against the length recorded in the constructor or in the last recreateBlocks.
	 */
	protected final boolean isLengthChanged() {
		return currentIndexerLength != multiIndexer.getLength();
	}

	/**
	 * When the editor itself changed the scaling, the context already knows. Otherwise the context
	 * is told only if scaleX actually changed, so a purely vertical change does not trigger a
	 * horizontal callback.
	 */
	@Override
	public void setScale(double factorX, double factorY) {
		if (canvasRendererContext.isScalingChangedFromEditor()) {
			super.setScale(factorX, factorY);
		} else {
			double old = this.scaleX;
			super.setScale(factorX, factorY);
			if (old != this.scaleX) {
				canvasRendererContext.horizontalScalingChanged();
			}
		}
	}


	/**
	 * Only the first call of a new stretch records the anchor, so later calls in the same gesture
	 * keep it. dx and dy are the pointer's distance in screen pixels from the centre of the
	 * visible area. For example, with position 100, width 800 and zoom 1, x=300 gives dx = 200 -
	 * 400 = -200, i.e. 200 pixels left of centre. stretchViewPosition remembers the residue under
	 * the pointer.
	 */
	@Override
	public void stretchStart(ViewBoundsIF hRange, ViewBoundsIF vRange, double x, double y, double stretchFactorX, double stretchFactorY, boolean isNewStretch) {
		if (canvasRendererContext.isScalingChangedFromEditor()) {
			return;
		}

		double zoom = getCanvas().getZoomFactor();
		if (isNewStretch || stretchViewPosition == null) {
			dx = (x - hRange.getPosition()) * zoom - 0.5 * hRange.getWidth();
			dy = (y - vRange.getPosition()) * zoom - 0.5 * vRange.getHeight();
			stretchViewPosition = getViewPosition(x, y);
		}
	}

	/**
	 * Scrolls so the anchored residue returns to the same screen pixel it had when the stretch
	 * began. In the example above, setViewPosition puts the view start at posX - 400 + 200, so the
	 * residue again lies 200 pixels from the left edge. Clearing savedViewPosition stops a later
	 * restoreViewPosition from undoing the stretch.
	 */
	@Override
	public void stretchEnd(ViewBoundsIF hRange, ViewBoundsIF vRange, double x, double y, double stretchFactorX, double stretchFactorY) {
		if (canvasRendererContext.isScalingChangedFromEditor()) {
			return;
		}
		setViewPosition(stretchViewPosition, false, dx, dy);
		savedViewPosition = null;
	}


	/**
	 * These are cached by setSize. minX also feeds getMargin, and splitY is read through
	 * getSplitY.
	 */
	private double minX = 0;
	private double minY = 0;
	private double maxY = 0;
	private double splitY = 0;

	/**
	 * Does nothing until a container exists. splitY comes from block 0. The vertical bounds start
	 * from the container and widen to cover every other SequentialChildNode child, including the
	 * tick node, measured with its full offset.
	 */
	@Override
	public void setSize() {
		if (nodeContainer != null) {
			AbstractSequentialBlockNode node = (AbstractSequentialBlockNode) nodeContainer.getNode(0);

			splitY = node.getSplitY();

			minX = nodeContainer.getMinX();
			minY = nodeContainer.getMinY();
			maxY = nodeContainer.getMaxY();

			if (tickNode != null) {
				// Moves the tick ruler so that its bottom edge meets the container's top edge.
				tickNode.setOffset(0, nodeContainer.getMinY() - tickNode.getMaxY());
			}
			for (int p = 0; p < getChildCount(); p++) {
				ChildDrawingNode child = getChild(p);
				if (child instanceof SequentialChildNode) {
					SequentialChildNode node2 = (SequentialChildNode) child;
					double m = node2.getMinY() + node2.getFullOffsetY();
					if (m < minY) {
						minY = m;
					}
					m = node2.getMaxY() + node2.getFullOffsetY();
					if (m > maxY) {
						maxY = m;
					}
				}
			}

			// Keeps at least 10 units of left margin and adds 5 units below the lowest child.
			minX = Math.min(-10, minX);
			maxY += 5;

			// The right edge is taken from the first wrap line plus the end-number space.
			// getEndPosition clips only at the sequence end, so no later line is longer than the
			// first.
			setSize(minX, getLinePositionProvider(0, calculateWrapLength()).getEndCoordinate(scaleX) + getExtraSpace(), minY, maxY);
		}
	}

	/**
	 * Reads the feature layout model on each call, so side-panel changes take effect without
	 * rebuilding the blocks.
	 */
	private void updateFeatureRenderSettings() {
		if (!editorModel.getFeatureLayoutModel().showArrows()) {
			featureRenderSettings.frontEndType = FeatureRenderSettings.BLUNT_END;
		} else {
			featureRenderSettings.frontEndType = FeatureRenderSettings.ARROW_END;
		}
		featureRenderSettings.gradient = editorModel.getFeatureLayoutModel().showGradients();
		featureRenderSettings.spread = editorModel.getFeatureLayoutModel().getFeatureSpread();
		featureRenderSettings.position = editorModel.getFeatureLayoutModel().getFeaturePositionMode();
		featureRenderSettings.nameMode = editorModel.getFeatureLayoutModel().getFeatureNameMode();
	}

	public FeatureRenderSettings getFeatureRenderSettings() {
		updateFeatureRenderSettings();
		return featureRenderSettings;
	}

	public FeatureRenderSettings getSelectionRenderSettings() {
		return selectionRenderSettings;
	}

	/**
	 * Uses letter coordinates at scale 1.0 whatever the current zoom. getStretchedFullMaxX
	 * measures the whole sequence as one unwrapped line.
	 */
	public double getStretchedMinX() {
		return getLetterPositionProvider(0, calculateWrapLength()).getStartCoordinate(1.0);
	}

	public double getStretchedMaxX() {
		return getLetterPositionProvider(0, calculateWrapLength()).getEndCoordinate(1.0);
	}

	public double getStretchedFullMaxX() {
		return getLetterPositionProvider(0, multiIndexer.getLength()).getEndCoordinate(1.0);
	}

	public double getSplitY() {
		return splitY;
	}


	/**
	 * In print preview the margin is the end-number space plus a fixed 10. On screen it adds the
	 * left overhang -minX, which setSize keeps at 10 or more.
	 */
	public double getMargin(boolean isPrintPreview) {
		if (isPrintPreview) {
			return getExtraSpace() + 10;
		} else {
			return getExtraSpace() - minX;
		}
	}

	/**
	 * Without end numbers this is a fixed 10. With them it is the width NumberNode reports for the
	 * sequence length, at least 5, plus 5 padding; a reported width of 32 gives 37.
	 */
	private double getExtraSpace() {
		if (!showEndNumbers()) {
			return 10.0;
		} else {
			return Math.max(5, NumberNode.getWidth(canvasRendererContext, getLength())) + 5;
		}
	}

	/**
	 * Hook for subclasses, off by default. When overridden, it widens getExtraSpace and so the
	 * margin, the canvas width and the room available in wrap mode 2.
	 */
	protected boolean showEndNumbers() {
		return false;
	}


	protected boolean keepCircularityMarkersWithSequence() {
		return false;
	}


	/**
	 * Accepts only button 1 while the context is in select mode.
	 */
	private boolean isSelectEvent(MouseEvent event) {
		if (event.getButton() != MouseEvent.BUTTON1)
			return false;
		if (canvasRendererContext.getMouseMode() != MouseMode.SELECT_MODE)
			return false;

		return true;
	}

	/**
	 * findNode clamps the y value, so a press above or below all blocks maps to the first or last
	 * block. The block receives block-local coordinates.
	 */
	@Override
	public ForwardBackwardPosition getForwardBackwardPosition(MouseEvent event) {
		double lx = ((ClcMouseEvent) event).getDoubleX();
		double ly = ((ClcMouseEvent) event).getDoubleY();

		int index = findNode(ly);

		AbstractSequentialBlockNode node = (AbstractSequentialBlockNode) nodeContainer.getNode(index);

		return node.getForwardBackwardPosition(lx - node.getFullOffsetX(), ly - node.getFullOffsetY());
	}

	/**
	 * Keeps only the first save until restoreViewPosition clears it, so repeated saves before a
	 * restore preserve the original view. May store null when no horizontal bounds exist yet.
	 */
	public void saveViewPosition() {
		if (savedViewPosition == null) {
			savedViewPosition = getViewPosition();
		}
	}

	/**
	 * Discards all children, including the tick node, and rebuilds the container from the current
	 * indexer length and wrap length.
	 */
	public void recreateBlocks() {
		removeAllChildren();
		if (tickNode != null) {
			tickNode.cleanup();
			tickNode = null;
		}
		currentIndexerLength = multiIndexer.getLength();
		currentWrapLength = calculateWrapLength();
		createNodeContainer(false);
		setSize();
		canvasRendererContext.revalidateNoCallBack();
		// Revalidation can change the available width, which changes the wrap length in wrap mode
		// 2. The layout is therefore rebuilt once more with the new value.
		int tmpWrapLength = calculateWrapLength();
		if (tmpWrapLength != currentWrapLength) {// the wrap length changed after revalidation
			currentIndexerLength = multiIndexer.getLength();
			currentWrapLength = tmpWrapLength;
			createNodeContainer(false);
			setSize();
			canvasRendererContext.revalidateNoCallBack();
		}
		// The tick ruler is added only when numbers are locked and ticks are shown. It numbers
		// against the main indexer when a main locator exists.
		if (editorModel.getLayoutModel().isNumbersLocked() && editorModel.getLayoutModel().isTicked()) {
			if (multiIndexer.getMainLocator() != null) {
				BasicIndexer indexer = multiIndexer.getMainIndexer();
				tickNode = new TickChildNode(getLetterPositionProvider(0, currentWrapLength), getLinePositionProvider(0, currentWrapLength), canvasRendererContext, indexer);
			} else {
				tickNode = new TickChildNode(getLetterPositionProvider(0, currentWrapLength), getLinePositionProvider(0, currentWrapLength), canvasRendererContext);
			}
			addChild(tickNode);
		}

		// Lays the blocks out again and resizes, so the newly added tick node is included in the
		// bounds.
		revalidateBlocks();
	}

	/**
	 * Re-lays out the existing blocks at the present scaling without rebuilding them, then
	 * recomputes the size.
	 */
	public void revalidateBlocks() {
		nodeContainer.revalidate();
		setSize();
	}

	/**
	 * Does nothing when nothing was saved. Clearing savedViewPosition makes the restore apply
	 * once. Exact coordinates are used, so the residue returns to the same pixel offset from the
	 * view centre.
	 */
	public void restoreViewPosition() {
		if (savedViewPosition == null) {
			return;
		}
		setViewPosition(savedViewPosition, false, 0, 0);
		savedViewPosition = null;
	}

	/**
	 * Switches to wrap mode 0 and rebuilds; only mode 2 derives the wrap length from the view
	 * width. The range is padded by 5% on each side, at least one residue. For example, 200..400
	 * gives a margin of 10, so positions 190..410 are shown, with 410 capped at the length.
	 */
	public final void zoomToAndCenter(int locationSelectionStart, int locationSelectionEnd, SequencePart targetSpaceLocator, boolean areAlignmentPositions) {
		editorModel.getLayoutModel().setWrapMode(0);
		recreateBlocks();

		// first determine the space to show
		int margin = Math.max(1, (int) ((locationSelectionEnd - locationSelectionStart) * 0.05));
		int startPos = Math.max(0, Math.min(locationSelectionStart, locationSelectionEnd) - margin);
		int endPos = Math.min(getLength(), Math.max(locationSelectionStart, locationSelectionEnd) + margin);
		int range = endPos - startPos;

		// find the scale which fits the range into the visible width
		SequentialChildNode node = nodeContainer.getNode(0);
		// Measuring the range at the current scale gives the factor needed to make it exactly fill
		// the visible width.
		double startX = node.getCurrentPositionProvider().getCenterCoordinate(startPos, scaleX);
		double endX = node.getCurrentPositionProvider().getCenterCoordinate(endPos, scaleX);
		double zoom = getCanvas().getZoomFactor();
		double visibleWidth = canvasRendererContext.getMainHorizontalBounds().getWidth() / zoom;
		double dif = endX - startX;
		double ratio = dif / visibleWidth;

		// Dividing the scale by the ratio makes the range fill the width. For example, 2200 units
		// at scaleX 1 against a visible width of 1100 gives ratio 2 and scaleX 0.5. A zero-width
		// range falls back to the maximum scale.
		if (ratio > 0) {
			setScale(getScaleX() / ratio, getScaleY());
		} else {
			setScale(getMaxScaleX(), getScaleY());
		}

		// The blocks must be laid out at the new scale before centring, which reads their
		// coordinates.
		canvasRendererContext.revalidate();

		// center on the middle of the range
		int midLoc = startPos + range / 2;
		// Alignment positions are used directly. Other positions go through centerViewPosition's
		// conversion.
		if (areAlignmentPositions) {
			ViewPosition pos = new ViewPosition(0, 0, 0, 0, targetSpaceLocator, midLoc);
			setViewPosition(pos, true, 0, 0);
		} else {
			centerViewPosition(midLoc, targetSpaceLocator);
		}
	}

	/**
	 * Fills the offsets so that the residue keeps its current place relative to the viewport
	 * centre. offsetX is the centre minus the residue's centre coordinate, and offsetY is the
	 * centre minus the block's top. Leaves the offsets unchanged when the location is out of
	 * range.
	 */
	private void setViewPositionOffset(ViewPosition pos) {
		SequencePart locator = pos.sequencePart;
		int location = pos.position;
		int index = findNodeWithResidue(locator, location);
		if (index == -1) {
			return;
		}

		double zoom = canvasRendererContext.getCanvasZoomFactor();
		ViewBoundsIF horiztontal = canvasRendererContext.getMainHorizontalBounds();
		ViewBoundsIF vertical = canvasRendererContext.getMainVerticalBounds();
		double posX = horiztontal.getPosition() + 0.5 * horiztontal.getWidth() / zoom;
		double posY = vertical.getPosition() + 0.5 * vertical.getHeight() / zoom;
		AbstractSequentialBlockNode node = (AbstractSequentialBlockNode) nodeContainer.getNode(index);
		pos.offsetX = posX - node.getCurrentPositionProvider().getCenterCoordinate(location, scaleX);
		pos.offsetY = posY - node.getFullOffsetY();
	}

	/**
	 * The location is mapped through RegionTools.convertFirstPosition with an indexer for the
	 * locator. It is then wrapped modulo the total length so it falls inside the sequence; a zero
	 * length gives 0. Zero offsets put the residue's centre at the viewport centre.
	 */
	public void centerViewPosition(int location, SequencePart locator) {
		int mod = 0;
		if (multiIndexer.getLength() != 0) {
			mod = RegionTools.convertFirstPosition(location, new DefaultSingleIndexer(multiIndexer, locator)) % multiIndexer.getLength();
		}
		ViewPosition pos = new ViewPosition(0, 0, 0, 0, locator, mod);
		setViewPosition(pos, true, 0, 0);
	}

	/**
	 * Keeps the residue's current screen offset but clamps it to 30 units inside each edge. A
	 * residue already visible therefore causes no scroll, and one off screen is scrolled just
	 * inside. For example, width 600 at zoom 1 gives a limit of 270. An offsetX of -400 clamps to
	 * -270, so the residue lands at 300 + 270 = 570, which is 30 from the right edge.
	 */
	protected void setViewPosition(int position, SequencePart locator) {
		ViewPosition pos = new ViewPosition(0, 0, 0, 0, locator, position);
		setViewPositionOffset(pos);
		ViewBoundsIF horiztontal = canvasRendererContext.getMainHorizontalBounds();
		ViewBoundsIF vertical = canvasRendererContext.getMainVerticalBounds();

		double zoom = canvasRendererContext.getCanvasZoomFactor();
		double dx = 0.5 * horiztontal.getWidth() / zoom - 30;
		if (dx < 0) {
			dx = 0;
		}
		double dy = 0.5 * vertical.getHeight() / zoom - 30;
		if (dy < 0) {
			dy = 0;
		}
		if (pos.offsetX < -dx) {
			pos.offsetX = -dx;
		} else if (pos.offsetX > dx) {
			pos.offsetX = dx;
		}
		if (pos.offsetY < -dy) {
			pos.offsetY = -dy;
		} else if (pos.offsetY > dy) {
			pos.offsetY = dy;
		}

		setViewPosition(pos, true, 0, 0);
	}

	/**
	 * Captures the residue at the centre of the main viewport. Returns null while no horizontal
	 * bounds exist.
	 */
	private ViewPosition getViewPosition() {
		if (canvasRendererContext.getMainHorizontalBounds() == null) {
			return null;
		}

		double zoom = canvasRendererContext.getCanvasZoomFactor();
		ViewBoundsIF horiztontal = canvasRendererContext.getMainHorizontalBounds();
		ViewBoundsIF vertical = canvasRendererContext.getMainVerticalBounds();
		double posX = horiztontal.getPosition() + 0.5 * horiztontal.getWidth() / zoom;
		double posY = vertical.getPosition() + 0.5 * vertical.getHeight() / zoom;
		return getViewPosition(posX, posY);
	}

	/**
	 * Converts a canvas point into a ViewPosition. findNode picks the block, clamped to the
	 * nearest one. The sequence part under the point and the residue under x are then recorded,
	 * with offsets from that residue's coordinate and its row's top so setViewPosition can
	 * reproduce the exact pixel. Returns null when the container has no nodes.
	 */
	private ViewPosition getViewPosition(double posX, double posY) {
		if (Double.isInfinite(posY)) {
			posY = 0;
		}
		int index = findNode(posY - getFullOffsetY());
		if (index < 0) {
			return null;
		}

		AbstractSequentialBlockNode node = (AbstractSequentialBlockNode) nodeContainer.getNode(index);

		double ox = posX - node.getFullOffsetX() - getFullOffsetX();
		double oy = posY - node.getFullOffsetY() - getFullOffsetY();

		SequencePart locator = node.getSequencePart(ox, oy);
		int childIndex = node.getChildNodeIndexForSequencePart(locator);
		int location = node.getCurrentPositionProvider().getPosition(posX - getFullOffsetX(), scaleX);

		ViewPosition pos = new ViewPosition(posX, posY, ox - node.getCurrentPositionProvider().getCoordinate(location, scaleX), oy - (0 <= childIndex ? node.getBlockChildNode(childIndex).getFullOffsetY() : 0), locator, location);
		return pos;
	}

	/**
	 * Unlike findNode this does not clamp: it returns null outside the blocks or past the block
	 * count.
	 */
	@Override
	public MousePositionRange getPositionRangeAt(MouseEvent event) {
		double lx = ((ClcMouseEvent) event).getDoubleX();
		double ly = ((ClcMouseEvent) event).getDoubleY();

		int index = nodeContainer.getIndex(ly);
		if (index < 0 || getBlockChildCount() <= index || nodeContainer.getNodeCount() <= index) {
			return null;
		}
		AbstractSequentialBlockNode node = (AbstractSequentialBlockNode) nodeContainer.getNode(index);

		return node.getPositionRangeAt(lx - node.getFullOffsetX(), ly - node.getFullOffsetY());
	}

	/**
	 * Set while the deferred retry in setViewPosition runs, so the retry cannot schedule another
	 * one.
	 */
	private boolean isResettingViewPosition = false;

	/**
	 * Scrolls so that the residue plus its offsets lands at the viewport centre, shifted by dx and
	 * dy screen pixels. With tokeepHorizontal the residue's centre is used instead of its start
	 * coordinate. Positions out of range are ignored. Sizing the container exactly around the
	 * block for one viewport height comes first, so that the block offsets read afterwards are
	 * final.
	 */
	private void setViewPosition(final ViewPosition pos, boolean tokeepHorizontal, double dx, double dy) {
		int location = pos.position;
		int index = findNodeWithResidue(pos.sequencePart, location);
		if (index == -1) {
			return;
		}

		double zoom = canvasRendererContext.getCanvasZoomFactor();
		ViewBoundsIF horizontal = canvasRendererContext.getMainHorizontalBounds();
		ViewBoundsIF vertical = canvasRendererContext.getMainVerticalBounds();
		nodeContainer.ensureExactSizeAround(index, vertical.getHeight() / zoom);

		AbstractSequentialBlockNode node = (AbstractSequentialBlockNode) nodeContainer.getNode(index);
		double posX = pos.offsetX;
		if (tokeepHorizontal) {
			posX += node.getCurrentPositionProvider().getCenterCoordinate(location, scaleX);
		} else {
			posX += node.getCurrentPositionProvider().getCoordinate(location, scaleX);
		}
		// The row offset of the target sequence part within the block is added only when the block
		// contains that part.
		double posY = pos.offsetY + node.getFullOffsetY() + getFullOffsetY();
		int childIndex = node.getChildNodeIndexForSequencePart(pos.sequencePart);
		if (childIndex >= 0) {
			posY += node.getBlockChildNode(childIndex).getFullOffsetY();
		}
		double px = posX - 0.5 * horizontal.getWidth() / zoom;
		double py = posY - 0.5 * vertical.getHeight() / zoom;

		horizontal.setPosition(px - dx / zoom);
		vertical.setPosition(py - dy / zoom);

		// handle additional scrollbars
		{
			// Secondary scrollbars are restored from the snapshot only when their count still
			// matches. The main bar is skipped because it was set from the computed position.
			List<? extends ViewBoundsIF> horVbl = canvasRendererContext.getHorizontalViewBoundsList();
			if (horVbl.size() == pos.horizontalPositions.length) {
				int count = horVbl.size();
				for (int i = 0; i < count; i++) {
					if (i != canvasRendererContext.getMainHorizontalViewBounds()) {
						ViewBoundsIF vb = horVbl.get(i);
						vb.setPosition(pos.horizontalPositions[i]);
					}
				}
			}
		}

		// handle additional scrollbars
		{
			List<? extends ViewBoundsIF> verVbl = canvasRendererContext.getVerticalViewBoundsList();
			if (verVbl.size() == pos.verticalPositions.length) {
				int count = verVbl.size();
				for (int i = 0; i < count; i++) {
					if (i != canvasRendererContext.getMainVerticalViewBounds()) {
						ViewBoundsIF vb = verVbl.get(i);
						vb.setPosition(pos.verticalPositions[i]);
					}
				}
			}
		}
		canvasRendererContext.repaintCanvasDirect();

		if (!isResettingViewPosition && !getViewPosition(posX, posY).sequencePart.equals(pos.sequencePart)) {// try another time while on a new location for the main scrollbar
			// simpleCanvasDrawStart is paired with simpleCanvasDrawEnd inside the runnable, so the
			// canvas stays in that mode until the retry runs on the event queue.
			canvasRendererContext.simpleCanvasDrawStart();
			Runnable runnable = () -> {
				isResettingViewPosition = true;
				canvasRendererContext.simpleCanvasDrawEnd();
				setViewPosition(pos, tokeepHorizontal, dx, dy);
				isResettingViewPosition = false;
			};
			EventQueue.invokeLater(runnable);
		}
	}

	/**
	 * The block index is location / wrap, and the locator is not used. Locations outside 0..length
	 * give -1, and a zero wrap length gives 0. For example, with length 100 and wrap 50, location
	 * 49 gives 0 and 50 gives 1. Location 100 gives 1 rather than 2, because the end position
	 * belongs to the last block.
	 */
	protected int findNodeWithResidue(SequencePart locator, int location) {
		if (location < 0 || multiIndexer.getLength() < location) {
			return -1;
		} else {
			int wl = currentWrapLength;
			if (wl == 0) {
				return 0;
			}
			if (location == multiIndexer.getLength() && location % wl == 0) {
				// jumping to the end of the sequence, one residue after the last true residue
				return Math.max(0, location / wl - 1);
			} else {
				return location / wl;
			}
		}
	}


	/**
	 * Points above the first block map to block 0, and points below the last block map to the last
	 * one. With no nodes the result is -1.
	 */
	private int findNode(double ly) {
		int index = nodeContainer.getIndex(ly);
		if (index < 0) { // outside top
			index = 0;
		} else if (index >= nodeContainer.getNodeCount()) {// outside bottom
			index = nodeContainer.getNodeCount() - 1;
		}
		return index;
	}

	/**
	 * Returns the top y of the locator's row within its block, or NaN when out of range. The end
	 * check uses that locator's own sequence length, not the multi-indexer's: with length 150 and
	 * wrap 50, pos 150 searches 149 and lands in block 2.
	 */
	public double findY(SequencePart locator, int pos) {
		int wrapNumber;

		// if we search for the last residue in a block, we subtract 1 from the location to ensure we get the same block
		// if not we would be in the next block at position 0 if pos % currentWrapLength == 0
		if (getMultiIndexer().getBasicSequence(locator.locator()).getLength() == pos) {
			wrapNumber = findNodeWithResidue(locator, pos - 1);
		} else {
			wrapNumber = findNodeWithResidue(locator, pos);
		}

		if (wrapNumber == -1) {
			return Double.NaN;
		}
		AbstractSequentialBlockNode block = (AbstractSequentialBlockNode) nodeContainer.getNode(wrapNumber);
		double y = block.getFullOffsetY();
		int childIndex = block.getChildNodeIndexForSequencePart(locator);
		if (childIndex >= 0) {
			y += block.getBlockChildNode(childIndex).getFullOffsetY();
		}
		return y;
	}

	/**
	 * Spans one wrap line with 10 units per residue at scale 1, inserting the spacing mode's gaps.
	 */
	protected PositionProvider getLetterPositionProvider(int wrapNumber, int currentWrapLength) {
		RenderPosition start = getStartPosition(wrapNumber, currentWrapLength);
		RenderPosition end = getEndPosition(wrapNumber, currentWrapLength);
		SpacingMode spacingMode = editorModel.getLayoutModel().getSpacingMode();
		return new DefaultPositionProvider(start, end, spacingMode, 10.0);
	}

	/**
	 * Has no gaps. Instead, the total width of the spaces is spread evenly over the residues so
	 * line ends match the letter layout. For example, wrap 60 with space distance 10 and
	 * getFirstSpace 10 gives 59 / 10 = 5 spaces. The width per residue is then 10 * (1 + 5/60),
	 * about 10.83, so 60 residues span 650 = 600 + 5 * 10.
	 */
	public PositionProvider getLinePositionProvider(int wrapNumber, int currentWrapLength) {
		RenderPosition start = getStartPosition(wrapNumber, currentWrapLength);
		RenderPosition end = getEndPosition(wrapNumber, currentWrapLength);
		double positionWidth = 10.0;
		int spacingDistance = editorModel.getLayoutModel().getSpacingMode().getSpaceDistance();
		int first = editorModel.getLayoutModel().getSpacingMode().getFirstSpace();
		// correct for spaces.
		if (spacingDistance > 0) {
			// based on the wrapLength, we pre-compute the number of spaces that will occur
			positionWidth = 10.0 * (1.0 + (((currentWrapLength - 1 + spacingDistance - first) / spacingDistance) / (double) currentWrapLength));
		}
		return new DefaultPositionProvider(start, end, SpacingMode.NO_SPACING, positionWidth);
	}

	/**
	 * Clamped to the length, so a wrap number past the end yields an empty line at the sequence
	 * end.
	 */
	private RenderPosition getStartPosition(int wrapNumber, int currentWrapLength) {
		int rawStartPos = (wrapNumber) * currentWrapLength;
		int maxStart = getLength();
		if (rawStartPos > maxStart) {
			rawStartPos = maxStart;
		}
		return new RenderPosition(rawStartPos, RenderPosition.DIRECTION_FORWARD);
	}

	private RenderPosition getEndPosition(int wrapNumber, int currentWrapLength) {
		int rawEndPos = (wrapNumber + 1) * currentWrapLength;
		int maxEnd = getLength();
		if (rawEndPos > maxEnd) {
			rawEndPos = maxEnd;
		}
		return new RenderPosition(rawEndPos, RenderPosition.DIRECTION_FORWARD);
	}

	private int getLength() {
		return multiIndexer.getLength();
	}

	protected LinearSequenceTypeCanvasRendererContext canvasRendererContext;
	private final SequenceTypeEditorModel editorModel;
	protected MultiIndexer multiIndexer;

	private int currentIndexerLength;// used to detect when the length has changed
	/**
	 * Set only in the constructor and recreateBlocks, and read by findNodeWithResidue and
	 * getBlockChildCount. It can differ from calculateWrapLength after a layout change until the
	 * next rebuild.
	 */
	private int currentWrapLength;
	/**
	 * Non-null only between saveViewPosition and restoreViewPosition or stretchEnd.
	 */
	private ViewPosition savedViewPosition;

	protected NodeContainer nodeContainer;
	/**
	 * Anchor recorded by stretchStart and replayed by stretchEnd.
	 */
	private ViewPosition stretchViewPosition;
	private double dx, dy;
	private SequentialChildNode tickNode;
	private final MouseAdapter mouseListener;

	/**
	 * Snapshots every horizontal and vertical scrollbar when created, together with a residue
	 * anchor. offsetX and offsetY stay mutable so setViewPositionOffset and the clamping can fill
	 * them in afterwards. x and y are used only by toString.
	 */
	private class ViewPosition {
		private ViewPosition(double posX, double posY, double ox, double oy, SequencePart locator, int location) {
			List<? extends ViewBoundsIF> horVbl = canvasRendererContext.getHorizontalViewBoundsList();
			List<? extends ViewBoundsIF> verVbl = canvasRendererContext.getVerticalViewBoundsList();
			horizontalPositions = new double[horVbl.size()];
			verticalPositions = new double[verVbl.size()];
			for (int i = 0; i < horizontalPositions.length; i++) {
				ViewBoundsIF vb = horVbl.get(i);
				horizontalPositions[i] = vb.getPosition();
			}
			for (int i = 0; i < verticalPositions.length; i++) {
				ViewBoundsIF vb = verVbl.get(i);
				verticalPositions[i] = vb.getPosition();
			}
			this.x = posX;
			this.y = posY;
			this.offsetX = ox;
			this.offsetY = oy;
			this.sequencePart = locator;
			this.position = location;
		}

		@Override
		public String toString() {
			return "ViewPosition[" + x + ", " + y + ", " + offsetX + ", " + offsetY + ", " + sequencePart + ", " + position + "]";
		}

		private final double[] horizontalPositions;
		private final double[] verticalPositions;

		private final double x;
		private final double y;
		private double offsetX;
		private double offsetY;
		private final SequencePart sequencePart;
		private final int position;
	}

	private final FeatureRenderSettings selectionRenderSettings;
	private final FeatureRenderSettings featureRenderSettings;

	@Override
	public SequenceTypeCanvasRendererContext getCanvasRendererContext() {
		return canvasRendererContext;
	}

	/**
	 * Rebuilds the container in the given mode from the existing currentWrapLength, without
	 * recomputing it. In exact mode the container's sizeChanged throws if the size changes while
	 * the context is valid.
	 */
	public void setEnsureExactHeight(boolean ensureExactSize) {
		createNodeContainer(ensureExactSize);
		setSize();
		canvasRendererContext.revalidateNoCallBack();
	}

	/**
	 * Walks pages from left to right, ending each page on a residue boundary so no residue is
	 * split across pages. At scale 1 with spacing, breaks snap to space groups; for example, a
	 * break at position 47 with distance 10 becomes 40. A scale below 1 measures with the line
	 * provider.
	 */
	public double[] getPageLimitsX(double minX, double maxX, double pageWidth) {
		List<PrintTools.PageLimits> limits = new ArrayList<PrintTools.PageLimits>();
		int step = 1;
		int spaceDistance = editorModel.getLayoutModel().getSpacingMode().getSpaceDistance();
		if (spaceDistance > 0) {
			if (scaleX == 1.0) {
				step = spaceDistance;
			}
		}
		PrintTools.PageLimits presentLimits = new PrintTools.PageLimits(0, 0);
		presentLimits.min = minX;
		int lastPos = -1;
		PositionProvider pp = null;
		if (scaleX < 1.0) {
			pp = getLinePositionProvider(0, calculateWrapLength());
		} else {
			pp = getLetterPositionProvider(0, calculateWrapLength());
		}
		while (true) {
			if (presentLimits.min + pageWidth >= maxX) {
				presentLimits.max = maxX;
				limits.add(presentLimits);
				break;
			}

			int max = 0;

			// A space distance of 10 reserves 1.5 positions before the page edge. Any other step
			// reserves half a position.
			if (step == 10) {
				max = pp.getPosition(presentLimits.min + pageWidth - pp.getPositionWidth(scaleX) * 1.5, scaleX);
			} else {
				max = pp.getPosition(presentLimits.min + pageWidth - pp.getPositionWidth(scaleX) * 0.5, scaleX);
			}

			max = (max / step) * step;
			// If snapping would repeat the previous break, no progress was made. The code then
			// drops to single residues and breaks at the residue under the page's right edge.
			if (max == lastPos) {
				step = 1;
				max = pp.getResiduePosition(presentLimits.min + pageWidth, scaleX);
			}
			presentLimits.max = pp.getCoordinate(max, RenderPosition.DIRECTION_FORWARD, scaleX);
			limits.add(presentLimits);

			presentLimits = new PrintTools.PageLimits(0, 0);
			// The next page starts at the break residue's coordinate, measured with DIRECTION_NO
			// rather than forward.
			presentLimits.min = pp.getCoordinate(max, RenderPosition.DIRECTION_NO, scaleX);
			lastPos = max;
		}
		return PrintTools.pageLimitsFromList(limits);
	}

	/**
	 * Holds the container's child list locked during the split. If every range fits within
	 * verticalMargin they are returned unchanged. Otherwise each block splits itself: the first
	 * block starts at the passed minX, the last ends at the passed maxX, and the middle blocks use
	 * their own bounds. The pieces are concatenated in block order.
	 */
	public double[] getVerticalPositionRanges(double minX, double maxX, double verticalMargin) {
		synchronized (nodeContainer.getChildren()) {
			double[] ranges = PrintTools.getVerticalPositionRanges(nodeContainer, minX, maxX, verticalMargin);
			boolean bigBlocks = false;
			for (int i = 0; i < ranges.length / 2; i++) {
				if (ranges[i * 2 + 1] - ranges[i * 2] > verticalMargin) {
					bigBlocks = true;
				}
			}

			if (!bigBlocks) {
				return ranges;
			} else {
				double[][] subRanges = new double[getBlockChildCount()][];
				int num = 0;
				double[] offset = new double[1];
				for (int i = 0; i < subRanges.length; i++) {
					AbstractSequentialBlockNode block = (AbstractSequentialBlockNode) nodeContainer.getNode(i, offset);
					double off = block.getGlobalFullOffsetY();
					if (i == 0) {
						subRanges[i] = block.getVerticalPositionRanges(minX, block.getMaxY() + off, verticalMargin);
					} else if (i < subRanges.length - 1) {
						subRanges[i] = block.getVerticalPositionRanges(block.getMinY() + off, block.getMaxY() + off, verticalMargin);
					} else {// last block
						subRanges[i] = block.getVerticalPositionRanges(block.getMinY() + off, maxX, verticalMargin);
					}
					num += subRanges[i].length;
				}
				double[] res = new double[num];
				int p = 0;
				for (int i = 0; i < subRanges.length; i++) {
					for (int j = 0; j < subRanges[i].length; j++) {
						res[p] = subRanges[i][j];
						p++;
					}
				}
				return res;
			}
		}
	}

	/**
	 * Wrap mode 2 fits the wrap to the last horizontal view bounds, minus the end-number space.
	 * The provider uses a huge wrap that getEndPosition clips to the sequence length, so it spans
	 * the whole sequence. One more residue is allowed when a line of wrapLength + 1 still fits.
	 * The result is never below 10. Any other mode takes the layout model's fixed value.
	 */
	private int calculateWrapLength() {
		int wrapLength = 0;
		if (editorModel.getLayoutModel().getWrapMode() == 2) {// we base wrapPos on the size of available space
			List<? extends ViewBoundsIF> horVb = canvasRendererContext.getHorizontalViewBoundsList();
			ViewBoundsIF vb = horVb.get(horVb.size() - 1);// the last scrollbar
			double room = vb.getMinLimit() + vb.getWidth() / canvasRendererContext.getCanvasZoomFactor() - getExtraSpace();
			PositionProvider pp = null;
			if (getScaleX() == 1.0) {
				pp = getLetterPositionProvider(0, 2000000000);
			} else {
				pp = getLinePositionProvider(0, 2000000000);
			}
			wrapLength = pp.getPosition(room - pp.getPositionWidth(getScaleX()) / 2.0, getScaleX());
			if (getLinePositionProvider(0, wrapLength + 1).getEndCoordinate(getScaleX()) < room) {
				wrapLength++;
			}
			// Except on the last block, the wrap is rounded down to whole space groups: 63 with
			// distance 10 becomes 60. The line provider reports NO_SPACING, so this applies only
			// at scale 1.
			if (wrapLength < multiIndexer.getLength()) {// not at last block
				int sl = pp.getSpacingMode().getSpaceDistance();
				if (sl > 0) {
					wrapLength = (wrapLength / sl) * sl;
				}
			}
			if (wrapLength < 10) {
				wrapLength = 10;
			}
		} else {// fixed wrap length
			int length = multiIndexer.getLength();
			int wrapLengthGiven = editorModel.getLayoutModel().getActualWrapLength(length);
			wrapLength = wrapLengthGiven;
		}
		return wrapLength;
	}

	public int getCurrentWrapLength() {
		return currentWrapLength;
	}

	/**
	 * Unregisters the canvas mouse listener added in the constructor and disposes the container.
	 */
	@Override
	public void cleanup() {
		super.cleanup();
		canvasRendererContext.removeCanvasMouseListener(mouseListener);
		nodeContainer.cleanup();
	}

	/**
	 * This is the rounded-up quotient, never less than 1. Length 101 with wrap 50 gives 3 blocks,
	 * and length 0 gives 1.
	 */
	protected int getBlockChildCount() {
		int length = multiIndexer.getLength();
		if (length <= currentWrapLength) {
			return 1;
		}

		int mod = length % currentWrapLength;
		return (length / currentWrapLength) + (mod == 0 ? 0 : 1);
	}


	/**
	 * Disposes any previous container first. The new container asks getNewNode for each block
	 * number, re-lays out blocks through revalidate, and reports size changes through sizeChanged.
	 * ensureExactSize is fixed for the container's lifetime.
	 */
	private void createNodeContainer(final boolean ensureExactSize) {
		if (nodeContainer != null) {
			nodeContainer.cleanup();
			removeChild(nodeContainer);
		}

		nodeContainer = new NodeContainer(ensureExactSize, getBlockChildCount()) {

			@Override
			protected SequentialChildNode getNewNode(int blockNum) {
				AbstractSequentialBlockNode node = AbstractSequentialEditorRootNode.this.getNewBlock(blockNum);
				// The block takes the root's current scale, so its coordinates agree with the
				// root's position providers.
				node.setScale(scaleX, scaleY);
				node.doLayoutWithPresentScaling(ensureExactSize);
				return node;
			}

			@Override
			protected void revalidate(SequentialChildNode node) {
				((AbstractSequentialBlockNode) node).doLayoutWithPresentScaling(ensureExactSize);
			}

			@Override
			protected void sizeChanged() {
				// Size changes are ignored while the context is invalid, since a revalidation is
				// then still to come.
				if (!canvasRendererContext.isValid()) {
					return;
				}
				if (ensureExactSize) {
					throw new IllegalStateException("size should not change while in exact size mode");
				}

				AbstractSequentialEditorRootNode.this.setSize();
				canvasRendererContext.revalidateNoCallBack();
				canvasRendererContext.repaintCanvasDirect();
			}

		};
		addChild(nodeContainer);
	}

	// ------------------------
	// Implemented Interfaces
	// ------------------------

	@Override
	public java.util.Optional<Double> getCoordinate(final int position, final double scale) {
		// The fixed SequencePart is not used, because findNodeWithResidue ignores the locator. The
		// result is the x coordinate from the containing block's provider at the given scale. It
		// is empty when the position lies outside 0..length.
		final var nodeIndex = findNodeWithResidue(SequencePart.valueOf(0,0), position);
		if (nodeIndex == -1) {
			return java.util.Optional.empty();
		}

		final var blockNode = (AbstractSequentialBlockNode) nodeContainer.getNode(nodeIndex);
		final var coordinate = blockNode.getCurrentPositionProvider().getCoordinate(position, scale);

		return java.util.Optional.of(coordinate);
	}

}
