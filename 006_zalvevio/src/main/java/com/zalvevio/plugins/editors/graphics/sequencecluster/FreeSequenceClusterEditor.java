/*
 * Base graphical editor for a sequence cluster: a main sequence shown together with its matched
 * sequences. initGraphicsEditorInstance builds a SequenceClusterRootNode, and most layout, scale,
 * paging and selection-movement work is handed to that node, so that method must run before the
 * delegates that do not check for null. A listener on the cluster turns selection changes into
 * status-bar text, zoom availability and clipboard updates. Keyboard and mouse-wheel gestures move
 * the selection or step the compactness mode. Print and export temporarily switch the layout to
 * every sequence at exact height.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.algorithms.search.SimpleSequenceClusterSearcher;
import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.clc.algorithms.search.SequenceClusterSearcher;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureOnSequence;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AbstractSequenceSelectionTransferHandler;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterCanvasActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterSelectionActionGroup;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.SequenceClusterRootNode;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.TransferHandler;

public abstract class FreeSequenceClusterEditor<S extends SequenceClusterEditorModel> extends AbstractLinearSequenceTypeEditor<S> implements
		SequenceClusterEditor, ActiveRenderingContext, SequenceClusterCanvasRendererContext {

	/**
	 * Null until initGraphicsEditorInstance; the save/restore/recreate delegates and the indexer
	 * and split getters check for null, while the scale and width methods assume the node exists.
	 */
	protected SequenceClusterRootNode	rootNode;
	private TransferHandler				transferHandler;
	/**
	 * Added to the cluster during init and removed again in cleanupInner.
	 */
	private ObjectListener				selectionListener;

	@Override
	protected void cleanupInner() {
		super.cleanupInner();
		if (rootNode != null)
			rootNode.cleanup();
		// getCluster returns null once the editor model is gone, so removing the listener is then
		// skipped.
		if (getCluster() != null)
			getCluster().removeListener(selectionListener);
	}

	@Override
	public boolean isDefaultEditor() {
		return true;
	}

	@Override
	public boolean enableDragAlignmentEndpoints() {
		return false;
	}

	@Override
	public boolean enableRearrangeReads() {
		return false;
	}

	@Override
	protected boolean validateInit(WorkbenchManager manager, ClcObject[] models) {
		if (!super.validateInit(manager, models))
			return false;

		return true;
	}

	@Override
	protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace editorWorkspace) {
		super.initGraphicsEditorInstance(manager, models, editorWorkspace);

		// Captured once, so the transfer handler always reads the active sequence of the cluster
		// present at init time.
		final SequenceCluster cluster = getCluster();
		rootNode = new SequenceClusterRootNode(this, new SequenceClusterInteractiveCanvasRendererFactory());
		// Blocks are built before the node is added to the canvas further down.
		rootNode.recreateBlocks();
		transferHandler = new AbstractSequenceSelectionTransferHandler(this) {
			private static final long	serialVersionUID	= -7485771349317069558L;

			@Override
			protected Sequence getSelectedSequence() {
				return cluster.getActiveSequence();
			}
		};
		// Besides updating the selection message, this fires canZoomNowChanged only when
		// hasSelection flips, for example from false to true. canZoomNow(ZOOM_SELECTION) depends
		// on that value.
		selectionListener = new ObjectListener() {
			// Captured when the listener is created, so the first selection event compares against
			// the state at init.
			boolean	previousHasSelection	= hasSelection();

			@Override
			public void eventOccurred(ObjectEvent event) {
				if (event instanceof SequenceSelectionChangedEvent) {
					Sequence sequence = ((SequenceSelectionChangedEvent) event).getSequence();
					setSelectionMessage(sequence.getSelection());
					boolean hasSelection = hasSelection();
					if (hasSelection != previousHasSelection) {
						previousHasSelection = hasSelection;
						canZoomNowChanged();
					}
				}
				// Runs for every cluster event, not only for selection changes.
				updateClipBoardActions();
			}
		};
		cluster.addListener(selectionListener);

		getCanvas().addChild(rootNode);
		// A plain wheel event is ignored here and left to the scroll pane's other listeners. Alt
		// alone steps compactness by the wheel rotation. Alt+Shift becomes a faster plain scroll.
		getScrollPane().addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (e.isAltDown() && !e.isShiftDown()) {
					/*
					 * Need to change current assembly compactness
					 */
					changeCompactness(e.getWheelRotation());
				} else if (e.isAltDown() && e.isShiftDown()) {
					/*
					 * Re-dispatch as a new event to the other listeners, without
					 * the ALT and SHIFT modifiers and with a larger scroll amount.
					 */
					int newModifiers = e.getModifiersEx();
					newModifiers &= ~MouseWheelEvent.ALT_DOWN_MASK;
					newModifiers &= ~MouseWheelEvent.SHIFT_DOWN_MASK;
					// A scroll amount of 3 becomes 30.
					int newScrollAmount = e.getScrollAmount() * 10;
					MouseWheelEvent newEvent = new MouseWheelEvent(
							e.getComponent(), e.getID(), e.getWhen(), newModifiers, e.getX(), e.getY(),
							e.getClickCount(), e.isPopupTrigger(), e.getScrollType(),
							newScrollAmount, e.getWheelRotation());
					// This listener is skipped so the re-dispatched event cannot loop back into
					// it.
					for (MouseWheelListener listener : getScrollPane().getMouseWheelListeners())
						if (listener != this)
							listener.mouseWheelMoved(newEvent);
				}
			}
		});
	}

	@Override
	public void objectActivated(Object object) {

	}

	@Override
	public void showPopupFor(Object object, MouseEvent e) {

	}

	@Override
	protected void saveViewPosition() {
		if (rootNode != null)
			rootNode.saveViewPosition();
	}

	@Override
	protected void recreateBlocks() {
		if (rootNode != null)
			rootNode.recreateBlocks();
	}

	@Override
	protected void repopulateBlocks() {
		// Refreshes the existing blocks through revalidateBlocks rather than rebuilding them as
		// recreateBlocks does.
		if (rootNode != null)
			rootNode.revalidateBlocks();
	}

	@Override
	protected void restoreViewPosition() {
		if (rootNode != null)
			rootNode.restoreViewPosition();
	}

	@Override
	protected void prepareForGraphicsPrintOrExport(PrintSetting printSetting, boolean isPdf) {
		super.prepareForGraphicsPrintOrExport(printSetting, isPdf);

		// Only the VIEW setting keeps the on-screen layout. Any other setting lays out all
		// sequences, not just those in view, at exact height, on the EDT, and waits for that to
		// finish. An interrupt simply skips the change.
		if (printSetting != PrintSetting.VIEW) {
			// we should proceed with recalculating the sequence cluster data
			// immediately
			try {
				Edt.executeAndWait(() -> {
					// Calculate all assembly layout
					SequenceClusterEditorModel model = getEditorModel();
					model.getAssemblyModel().setOnlySequencesInView(false);
					rootNode.setEnsureExactHeight(true);
				});
			} catch (InterruptedException e1) {
				// ignore
			}
		}
	}

	@Override
	public boolean isLineWrappingAllowedInPrint() {
		return true;
	}

	@Override
	protected void cleanupAfterGraphicsPrintOrExport(PrintSetting printSetting) {
		super.cleanupAfterGraphicsPrintOrExport(printSetting);

		// Undoes only the exact-height flag set during preparation.
		if (printSetting != PrintSetting.VIEW) {
			// we should proceed with recalculating the sequence cluster data
			// immediately
			try {
				Edt.executeAndWait(() -> {
					// Revert back to drawing only visible sequences
					rootNode.setEnsureExactHeight(false);
				});
			} catch (InterruptedException e1) {
				// ignore
			}
		}
	}

	@Override
	protected AbstractLocalSearchListener createSearchListener() {
		// Each search listener gets a fresh searcher bound to the current cluster, and uses the
		// editor model's search model.
		SequenceClusterSearcher csearcher = new SimpleSequenceClusterSearcher();
		csearcher.setSequenceCluster(getCluster());
		return new LocalSequenceClusterSearchListener(this, csearcher, ((SequenceClusterEditorModel) editorModel).getSearchModel());
	}

	@Override
	public void dispatchKeyEvent(KeyEvent event) {
		// Shift+Right and Shift+Left move the selection one base on key press. On a typed Alt key,
		// '+' steps to the previous compactness mode and '-' to the next. Any other character
		// gives delta 0, which changeCompactness ignores. The event is always passed on to super,
		// even when it was handled here.
		if (event.getID() == KeyEvent.KEY_PRESSED) {
			if (event.isShiftDown()) {
				if (event.getKeyCode() == KeyEvent.VK_RIGHT) {
					// Move selection one base to the right
					rootNode.moveSelection(1);
				} else if (event.getKeyCode() == KeyEvent.VK_LEFT) {
					// Move selection one base to the left
					rootNode.moveSelection(-1);
				}
			}
		} else if (event.getID() == KeyEvent.KEY_TYPED && event.isAltDown()) {
			// Alt+'+' and Alt+'-' step through the compactness modes
			int delta;
			if (event.getKeyChar() == '+')
				delta = -1;
			else if (event.getKeyChar() == '-')
				delta = 1;
			else
				delta = 0;

			changeCompactness(delta);
		}
		super.dispatchKeyEvent(event);
	}

	/**
	 * Moves along the model's list of compactness modes and clamps the result to the list bounds.
	 * With 4 modes and current index 3, delta +1 stays at index 3. With index 0, delta -1 stays at
	 * 0. If the current mode is not in the list, indexOf gives -1, so either direction lands on
	 * index 0. The list must not be empty, or get(0) fails.
	 */
	private void changeCompactness(int delta) {
		if (delta == 0)
			return;
		AssemblySidePanelModel assemblyModel = ((SequenceClusterEditorModel) getEditorModel()).getAssemblyModel();
		List<CompactnessMode> compactnessModes = assemblyModel.getCompactnesses();
		int currentCompactnessIndex = compactnessModes.indexOf(assemblyModel.getCompactness());
		assemblyModel.setCompactness(compactnessModes.get(Math.max(0, Math.min(compactnessModes.size() - 1, currentCompactnessIndex + delta))));
	}

	/**
	 * factory method for subclass assembly model implementations
	 * 
	 * @return the model
	 */
	protected abstract AssemblySidePanelModel createAssemblyModel();

	@Override
	public void editorLoaded() {
		super.editorLoaded();
		((SequenceClusterEditorModel) editorModel).getAssemblyModel().addSearchListener(new AssemblySearchListener() {

			@Override
			public void inconsistencySearchForward() {
				getScrollPane().requestFocus();
			}

			@Override
			public void inconsistencySearchBackward() {
				getScrollPane().requestFocus();
			}

			@Override
			public void lowCoverageSearch(int lowCoverageThreshold, Runnable whenDone) {
			}

		});
	}

	@Override
	public SequenceCluster getCluster() {
		// Returns null when no editor model is set, which lets cleanupInner run safely after the
		// model is gone.
		if (getEditorModel() == null) {
			// obviously we can't get a cluster, then. Return null directly
			return null;
		} else {
			return ((SequenceClusterEditorModel) getEditorModel()).getCluster();
		}
	}

	@Override
	public MultiIndexer getMultiIndexer() {
		if (rootNode == null)
			return null;
		return rootNode.getMultiIndexer();
	}

	@Override
	protected double getSplitY() {
		// Before init there is no split, so 0.0 is reported.
		if (rootNode == null)
			return 0.0;
		return rootNode.getSplitY();
	}

	@Override
	protected void setMinScaleX(double min) {
		// Raises the floor on horizontal scale and zooms in if the current scale is already below
		// it. For example, scale 0.5 with min 1.0 calls setScale(1.0).
		rootNode.setMinScaleX(min);
		if (rootNode.getScaleX() < min)
			setScale(min);
	}

	@Override
	protected double getNonStretchableWidth(boolean isSplit) {
		return rootNode.getMargin(isSplit);
	}

	@Override
	protected double getStretchableWidth() {
		// Both widths are measured from the stretched minimum X; the full variant uses the node's
		// full maximum X instead of its current maximum.
		return rootNode.getStretchedMaxX() - rootNode.getStretchedMinX();
	}

	@Override
	protected double getFullStretchableWidth() {
		return rootNode.getStretchedFullMaxX() - rootNode.getStretchedMinX();
	}

	@Override
	protected double getScale() {
		return rootNode.getScaleX();
	}

	@Override
	protected void setScale(double scale) {
		// Only the horizontal scale changes; the vertical factor is fixed at 1.0.
		rootNode.setScale(scale, 1.0);
	}

	public SequenceClusterRootNode getRootNode() {
		return rootNode;
	}

	@Override
	final protected TransferHandler getTransferHandler() {
		return transferHandler;
	}

	@Override
	public final boolean hasSelection() {
		return ((SequenceClusterEditorModel) getEditorModel()).hasSelection();
	}

	@Override
	protected Action getDeleteAction() {
		// Delete is not supported
		return null;
	}

	@Override
	protected ActionGroup getCanvasActionGroup() {
		return manager.getActionManager().findActionGroup(SequenceClusterCanvasActionGroup.ID);
	}

	@Override
	protected ActionGroup getNameActionGroup() {
		return manager.getActionManager().findActionGroup("SequenceClusterNameActionGroup");
	}

	@Override
	protected ActionGroup getFeatureActionGroup() {
		return manager.getActionManager().findActionGroup("SequenceClusterFeatureActionGroup");
	}

	@Override
	protected ActionGroup getSelectionActionGroup() {
		return manager.getActionManager().findActionGroup(SequenceClusterSelectionActionGroup.ID);
	}

	/**
	 * Chooses the history text from which strings are non-empty. Old "A" and new "G" give
	 * "Replaced a base". Old "ACG" and new "" give "Deleted symbols". Both empty returns null and
	 * creates no entry. The stored position is 1-based, so position 4 is recorded as "5". Both
	 * strings must be non-null.
	 */
	public static HistoryEntry getHistoryEntry(int position, String oldSymbols, String newSymbols, WorkbenchManager manager) {
		String text = null;
		if (oldSymbols.length() > 0 && newSymbols.length() > 0) {
			if (oldSymbols.length() > 1)
				text = "Replaced bases";
			else
				text = "Replaced a base";
		} else if (oldSymbols.length() > 0) {
			if (oldSymbols.length() > 1)
				text = "Deleted symbols";
			else
				text = "Deleted a symbol";
		} else if (newSymbols.length() > 0) {
			if (newSymbols.length() > 1)
				text = "Inserted symbols";
			else
				text = "Inserted a symbol";
		} else {
			return null;
		}
		HistoryEntry entry = new HistoryEntry(text, manager);
		entry.addParameterEntry("Position", "" + (position + 1));
		if (oldSymbols.length() > 0)
			entry.addParameterEntry("Removed", oldSymbols.toString());
		if (newSymbols.length() > 0)
			entry.addParameterEntry("Inserted", newSymbols.toString());

		return entry;
	}

	@Override
	public SequenceLayoutView createSequenceLayoutView() {
		return new SequenceClusterSequenceLayoutView();
	}

	private class SequenceClusterSequenceLayoutView extends SequenceLayoutView {

		private static final long serialVersionUID = 1L;

		public SequenceClusterSequenceLayoutView() {
			// Needs editorModel to be set when the view is created.
			super(((SequenceClusterEditorModel) editorModel).getLayoutModel(), true);
		}

	}

	@Override
	public double[] getHorizontalPositionRanges(double start, double end, double maxWidth) {
		return rootNode.getPageLimitsX(start, end, maxWidth);
	}

	@Override
	public double[] getVerticalPositionRanges(double start, double end, double maxHeight) {
		return rootNode.getVerticalPositionRanges(start, end, maxHeight);
	}

	@Override
	protected String getMessageForPositionRange(MousePositionRange mpr) {
		Sequence mainSequence = getCluster().getMainSequence();
		Region regionInAlignmentCoord = mpr.asRegion();
		SequencePart part = mpr.getSequencePart();
		MultiIndexer multiIndexer = getMultiIndexer();
		Sequence sequence = multiIndexer.getSequence(part.locator());
		Region regionInSeqCoord = RegionTools.convertFromAlignmentCoordinates(regionInAlignmentCoord, new DefaultBasicIndexer(multiIndexer, part));

		if (sequence == mainSequence) {
			return getMessageForRegion("Sequence: " + mainSequence.getName() + ". Position: ", regionInSeqCoord, true, false);
		}

		BasicIndexer mainIndexer = multiIndexer.getMainIndexer();
		Region regionInMainCoord = RegionTools.convertFromAlignmentCoordinates(regionInAlignmentCoord, mainIndexer);

		if (MatchWeightAnnotation.hasWeight(sequence)) {
			return getMessageForRegion("Sequence: " + sequence.getName() + ". Weight: " + nf.format(MatchWeightAnnotation.getWeight(sequence))
					+ ". Position:", regionInSeqCoord, false, mainSequence.getName() + ":", mainSequence, regionInMainCoord, true, false);
		}

		return getMessageForRegion("Sequence: " + sequence.getName() + ". Position:", regionInSeqCoord, false, mainSequence.getName() + ":",
				mainSequence, regionInMainCoord, true, false);

	}

	@Override
	protected String getMessageForFeature(FeatureOnSequence featureOnSequence) {
		Feature f = featureOnSequence.feature;
		Sequence s = featureOnSequence.sequence;
		// The region is flagged as main-sequence coordinates only when the feature sits on the
		// main sequence.
		return getMessageForRegion("Annotation: " + f.getType(), f.getRegion(), s == getCluster().getMainSequence(), true);
	}

	/**
	 * A null region clears the status text. For a non-main sequence, the selection is mapped into
	 * alignment coordinates, bounded to that sequence, and then into main-sequence coordinates, so
	 * both positions can be shown.
	 */
	private void setSelectionMessage(SequenceSelection selection) {
		Region region = selection.getRegion();
		if (region == null) {
			clearStatusInformation(this);
			return;
		}

		Sequence sequence = selection.getSequence();
		Sequence mainSequence = getCluster().getMainSequence();

		if (sequence == mainSequence) {
			setStatusInformation(this, getMessageForRegion("Sequence: " + mainSequence.getName() + ". Selection:", region, true, true));
		} else {
			MultiIndexer indexer = getMultiIndexer();
			Region alignRegion = RegionTools.convertToAlignmentCoordinatesBounded(region, new DefaultSingleIndexer(indexer, indexer
					.getSequenceLocator(sequence)));
			Region mainRegion = convertFromAlignmentCoordinatesDontLinearize(alignRegion, indexer.getMainIndexer());
			setStatusInformation(this, getMessageForRegion("Sequence: " + sequence.getName() + ". Selection:", region, false,
					mainSequence.getName() + ":", mainSequence, mainRegion, true, true));
		}
	}

	/**
	 * Converts each interval on its own and keeps one output interval per input interval, instead
	 * of converting the region as a whole.
	 */
	private Region convertFromAlignmentCoordinatesDontLinearize(Region region, BasicIndexer indexer) {
		List<Interval> intervals = new ArrayList<>();
		for (Interval interval : region) {
			intervals.add(RegionTools.convertFromAlignmentCoordinates(interval, indexer));
		}
		return new Region(intervals);
	}

	@Override
	protected void objectHighlighted(Object source, Object object) {
		// Repainting first keeps the highlight drawn even when no message is produced.
		repaint();

		String message = null;
		// A null object posts an empty message, which clears the previous one. Types not handled
		// below leave the message null, so nothing is posted.
		if (object == null) {
			message = "";
		} else if (object instanceof MousePositionRange) {
			message = getMessageForPositionRange((MousePositionRange) object);
		} else if (object instanceof Sequence) {
			Sequence s = (Sequence) object;
			message = "Sequence: " + s.getName();
			if (MatchWeightAnnotation.hasWeight(s)) {
				message += ". Weight: " + nf.format(MatchWeightAnnotation.getWeight(s));
			}
			SequenceCluster cluster = getCluster();
			// The match count applies only to sequences that are neither the main sequence nor the
			// consensus. It is shown only for a valid match number (0 or more) and a count above
			// 1; for example, 3 adds ". Matches: 3".
			if (s != cluster.getMainSequence() && (cluster.getConsensus() == null || s != cluster.getConsensus().getSequence())) {
				int sequenceNumber = getCluster().getMatchNumber(s.getId());
				if (0 <= sequenceNumber) {
					int count = getCluster().getMatch(sequenceNumber).getMultiMatchCount();
					if (1 < count) {
						message += ". Matches: " + nf.format(count);
					}
				}
			}
		} else if (object instanceof FeatureOnSequence) {
			message = getMessageForFeature((FeatureOnSequence) object);
		}

		if (message != null) {
			manager.getMainFrame().postInformation(message);
		}

		// A selection is also written to the status information, in addition to any posted
		// message.
		if (object instanceof SequenceSelection) {
			setSelectionMessage((SequenceSelection) object);
		}
	}

	@Override
	public boolean canZoom(ZoomType type) {
		if (type == ZoomType.ZOOM_SELECTION)
			return true;
		return super.canZoom(type);
	}

	@Override
	public boolean canZoomNow(ZoomType type) {
		if (type == ZoomType.ZOOM_SELECTION) {
			return hasSelection();
		}
		return super.canZoomNow(type);
	}

	@Override
	public void doZoom(ZoomType type) {
		// Zooms to the span from the first interval's minimum to the last interval's maximum of
		// the active sequence's selection. Without a selection the default zoom handling applies.
		if (type == ZoomType.ZOOM_SELECTION && hasSelection()) {
			Sequence activeSequence = getCluster().getActiveSequence();
			Region region = activeSequence.getSelection().getRegion();
			rootNode.zoomToAndCenter(region.getFirstPos().getMin(), region.getLastPos().getMax(), activeSequence);
		} else {
			super.doZoom(type);
		}
	}

}
