/*
 * Shows the alignments of a sequence cluster kept by a ClonotypeAlignmentSequenceClusterHolder.
 * The canvas holds either an alignment root node or an error text node. initEditorInstance
 * connects the holder to the subclass's selection source, to the side panel's insertions threshold
 * and to a call-counting executor, and a side panel listener reruns ensureSequenceClusterUpToDate
 * whenever that threshold changes. That method compares the holder's cluster and unavailable
 * reason with the editorIsFor fields and rebuilds only what changed. Most scale, layout and
 * view-position overrides delegate straight to rootNode, so they rely on that method having
 * created it.
 */
package com.zalvevio.api.genomics.immune.alignment;

import com.zalvevio.api.clc.algorithms.search.SearcherFactory;
import com.zalvevio.api.clc.algorithms.search.SequenceClusterSearcher;
import com.zalvevio.api.clc.editors.graphics.components.GraphicsEditorBottomPanelBuilder;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.graph.TextNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractEditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditorFacadeManager;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.clc.util.executor.BusyLongRunningExecutor;
import com.zalvevio.api.clc.util.executor.LongRunningCallable;
import com.zalvevio.api.clc.util.executor.LongRunningExecutor;
import com.zalvevio.api.clc.util.executor.LongRunningExecutorException;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.genomics.base.immune.alignment.editor.AlignmentsSelection;
import com.zalvevio.api.genomics.base.immune.alignment.editor.AlignmentsSelectionSource;
import com.zalvevio.api.genomics.base.immune.alignment.editor.ClonotypeAlignmentAssemblySidePanelModel;
import com.zalvevio.api.genomics.base.immune.alignment.editor.ClonotypeAlignmentEditorModel;
import com.zalvevio.api.genomics.base.immune.alignment.editor.ClonotypeAlignmentSequenceClusterHolder;
import com.zalvevio.api.genomics.base.immune.alignment.editor.InsertionThresholdSource;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * An editor that shows alignments of sequences through an assembly viewer.
 */
public abstract class AbstractClonotypeAlignmentEditor extends AbstractLinearSequenceTypeEditor<ClonotypeAlignmentEditorModel> implements SequenceClusterCanvasRendererContext, AssemblyEditor
{
	/**
	 * Shared by the editor's menu entry and the Open as Read Mapping action.
	 */
	public final static ClcIcon ALIGNMENT_EDITOR_ICON = new DefaultClcIcon("editors/assembly_editor");

	/**
	 * Passes each call on to the workbench's busy executor and counts it. The count rises before
	 * delegation, so a call that throws is still counted. ensureSequenceClusterUpToDate compares
	 * counts taken before and after an update to learn whether any work ran through it.
	 */
	public static class RecordingLongRunningExecutor implements LongRunningExecutor
	{

		private int invocationCount = 0;

		@Override
		public <T> T execute(String message, LongRunningCallable<T> callable) throws LongRunningExecutorException
		{
			invocationCount = invocationCount + 1;
			return BusyLongRunningExecutor.WORKBENCH_INSTANCE.execute(message, callable);
		}

		public int getInvocationCount()
		{
			return invocationCount;
		}

	}

	/**
	 * Created fresh in initEditorInstance and handed to the holder, so its count reflects work
	 * submitted through this editor's holder.
	 */
	protected RecordingLongRunningExecutor executor;
	protected ClonotypeAlignmentSequenceClusterHolder sequenceClusterHolder;
	protected AbstractSequentialEditorRootNode rootNode;
	protected ErrorRootNode errorRootNode;
	/**
	 * The cluster and unavailable reason the canvas currently shows. ensureSequenceClusterUpToDate
	 * compares against them to decide what to rebuild, and sets them after each change.
	 */
	protected SequenceCluster editorIsForSequenceCluster;
	protected String editorIsForUnavailableReason;
	/**
	 * Null until createSearchListener runs; after that it is repointed at each new cluster.
	 */
	protected SequenceClusterSearcher sequenceClusterSearcher;

	protected abstract boolean hasQualityScores();

	protected abstract List<? extends SegmentType> getSegmentTypes(ClcObject object);

	protected abstract void initClonotypeEditorInstanceInner(ClcObject object);

	protected abstract AlignmentsSelectionSource getAlignmentsSelectionSource() throws IllegalStateException;

	@Override
	public String getName()
	{
		return "Alignments";
	}

	@Override
	public ClcIcon getMenuIcon()
	{
		return ALIGNMENT_EDITOR_ICON;
	}

	/**
	 * @return The version number of this editor
	 */
	public double getVersion()
	{
		return 1.0;
	}

	/**
	 * Accepts exactly one type. Null, empty or multi-element arrays give false; for example, a
	 * two-element array is rejected without checking either type.
	 */
	@Override
	public boolean canEdit(Class<?>[] types)
	{
		if (types == null || types.length != 1)
			return false;
		return canEdit(types[0]);
	}

	@SuppressWarnings("WeakerAccess")
	protected abstract boolean canEdit(Class<?> clazz);

	/**
	 * Derives the default feature types from the segment types the subclass reports for this
	 * object.
	 */
	protected Collection<String> getFeatureTypes(ClcObject object)
	{
		List<? extends SegmentType> segmentTypes = getSegmentTypes(object);
		Collection<String> featureTypes = ClonotypeAlignmentEditorModel.getDefaultFeatureTypes(segmentTypes);
		return featureTypes;
	}

	/**
	 * Only the first object is used. The environment reads the editor's holder field on each call,
	 * so it returns whatever holder the field holds at that moment.
	 */
	@Override
	protected ClonotypeAlignmentEditorModel createEditorModel(ClcObject[] objects)
	{
		ClcObject object = objects[0];
		Collection<String> featureTypes = getFeatureTypes(object);
		EditorAsClonotypeSampleAlignmentEditorModelEnvironment editorAsEnvironment = new EditorAsClonotypeSampleAlignmentEditorModelEnvironment();
		ClonotypeAlignmentEditorModel newEditorModel = new ClonotypeAlignmentEditorModel(object, featureTypes, editorAsEnvironment);
		return newEditorModel;
	}

	/**
	 * Order matters here. The subclass hook runs before its selection source is requested. The
	 * holder is built before super.initEditorInstance, so the model environment can already return
	 * it. editorModel is read only after the super call.
	 */
	@Override
	protected void initEditorInstance(WorkbenchManager workbenchManager, ClcObject[] objects, Workspace workspace)
	{
		ClcObject object = objects[0];
		initClonotypeEditorInstanceInner(object);
		AlignmentsSelectionSource selectionSource = getAlignmentsSelectionSource();
		InsertionThresholdSource insertionThresholdSource = new EditorAsInsertionThresholdSource();
		executor = new RecordingLongRunningExecutor();
		sequenceClusterHolder = new ClonotypeAlignmentSequenceClusterHolder(selectionSource, insertionThresholdSource, executor);
		super.initEditorInstance(workbenchManager, objects, workspace);
		ClonotypeAlignmentAssemblySidePanelModel assemblyModel = editorModel.getAssemblyModel();
		EditorClonotypeSampleAssemblySidePanelModelListener assemblyModelListener = new EditorClonotypeSampleAssemblySidePanelModelListener();
		assemblyModel.addListener(assemblyModelListener);
		// The cleanup hook detaches the listener, so threshold changes stop reaching this editor
		// after cleanup.
		addCleanupHook(() -> assemblyModel.removeListener(assemblyModelListener));
	}

	@Override
	protected void initGraphicsEditorInstance(WorkbenchManager workbenchManager, ClcObject[] objects, Workspace workspace)
	{
		// The first update runs only after the graphics setup, because it uses the canvas and its
		// scroll pane's viewport width.
		super.initGraphicsEditorInstance(workbenchManager, objects, workspace);
		getScrollPane().setReserveSpaceForVerticalScrollBars(true);
		ensureSequenceClusterUpToDate();
	}

	/*
	 * Adds the "Open as Read Mapping" button to the scroll pane.
	 *
	 */
	@Override
	protected JComponent decorateScrollPane(ClcScrollPane scrollPane)
	{
		OpenSequenceClusterAction openSequenceClusterAction = new OpenSequenceClusterAction();
		openSequenceClusterAction.init(manager);
		JPanel buttonsPanel = GraphicsEditorBottomPanelBuilder
			.begin()
			.transferFocusTo(scrollPane)
			.add(new JButton(openSequenceClusterAction))
			.finish();
		JPanel resultPanel = new JPanel(new BorderLayout());
		resultPanel.add(scrollPane, BorderLayout.CENTER);
		resultPanel.add(buttonsPanel, BorderLayout.SOUTH);
		redirectKeyEventsToTopComponent(scrollPane, resultPanel);
		return resultPanel;
	}

	/**
	 * Touches the canvas only when the holder's cluster identity or unavailable reason differs
	 * from what is shown; otherwise nothing is redrawn or zoomed.
	 */
	protected void ensureSequenceClusterUpToDate()
	{
		//  Save information about what was expanded before updating
		List<ClonotypeAlignmentModelExpandedState> state = ClonotypeAlignmentModelExpandedState.getModelsExpandState(editorModel);
		int invocationCountBefore = executor.getInvocationCount();
		//  Update sequence cluster
		sequenceClusterHolder.ensureSequenceClusterUpToDate();
		int invocationCountAfter = executor.getInvocationCount();
		// A changed count means execute ran during the update. Only then is the saved expanded
		// state restored, so an update that ran no work leaves the expansion as it is.
		if (invocationCountAfter != invocationCountBefore)
		{
			//  Restore the expanded state saved above
			ClonotypeAlignmentModelExpandedState.setModelsExpandToState(state);
		}

		SequenceCluster currentSequenceCluster = sequenceClusterHolder.getCurrentSequenceCluster();
		boolean unavailable = sequenceClusterHolder.isUnavailable();
		// The reason is kept only while the holder is unavailable, so an available cluster always
		// compares as null.
		String unavailableReason;
		if (unavailable)
			unavailableReason = sequenceClusterHolder.getUnavailableReason();
		else
			unavailableReason = null;
		// Clusters compare by identity and reasons by value. For example, a new cluster object
		// with the same reason rebuilds only the alignment node.
		if (currentSequenceCluster != editorIsForSequenceCluster || !Objects.equals(unavailableReason, editorIsForUnavailableReason))
		{
			ClcCanvas canvas = getCanvas();
			if (currentSequenceCluster != editorIsForSequenceCluster)
			{
				// The old alignment node is cleaned up and detached before the global alignment is
				// refreshed and a new node is built for the new cluster.
				if (rootNode != null)
				{
					rootNode.cleanup();
					canvas.removeChild(rootNode);
					rootNode = null;
				}
				editorModel.refreshGlobalAlignment();
				AbstractSequentialEditorRootNode alignmentRootNode = SequenceClusterEditorFacadeManager.getInstance().createRootDrawingNode(this);
				alignmentRootNode.recreateBlocks();
				rootNode = alignmentRootNode;
			}
			if (!Objects.equals(unavailableReason, editorIsForUnavailableReason))
			{
				if (errorRootNode != null)
				{
					errorRootNode.cleanup();
					canvas.removeChild(errorRootNode);
					errorRootNode = null;
				}
				// When the new reason is null, the old error node is only removed.
				if (unavailableReason != null)
				{
					// With a viewport width of 400, the error text gets 390, leaving the margin on
					// each side.
					int availableWidth = canvas.getScrollPane().getViewPortWidth();
					//  Without an available width, the error root node cannot be constructed
					if (availableWidth > 0)
					{
						errorRootNode = new ErrorRootNode(unavailableReason, availableWidth);
						canvas.addChild(errorRootNode);
						errorRootNode.layout();
					}
					else if (rootNode != null)
					{
						//  When the error node is not shown, show the alignment instead
						canvas.addChild(rootNode);
					}
				}
			}
			// While the holder is unavailable, the new alignment node is kept but not added here.
			// It was added above only if the error node could not be built.
			if (currentSequenceCluster != editorIsForSequenceCluster && !unavailable)
			{
				canvas.addChild(rootNode);
			}
			//  Ensure the searcher uses the sequence cluster
			if (currentSequenceCluster != editorIsForSequenceCluster && sequenceClusterSearcher != null)
			{
				sequenceClusterSearcher.setSequenceCluster(currentSequenceCluster);
				sequenceClusterSearcher.clear();
			}
			// Recording what is now shown makes a repeated call with the same cluster and reason
			// do nothing, including no zoom.
			editorIsForSequenceCluster = currentSequenceCluster;
			editorIsForUnavailableReason = unavailableReason;
			zoomToFit();

		}
	}

	protected void zoomToFit()
	{
		doZoom(ZoomType.ZOOM_FIT);
	}

	@Override
	protected void cleanupInner()
	{
		// Cleans up both nodes and forgets the shown cluster and reason before cleaning up the
		// holder, then lets super finish.
		if (rootNode != null)
		{
			rootNode.cleanup();
			rootNode = null;
		}
		if (errorRootNode != null)
		{
			errorRootNode.cleanup();
			errorRootNode = null;
		}
		if (editorIsForSequenceCluster != null)
		{
			editorIsForSequenceCluster = null;
		}
		if (editorIsForUnavailableReason != null)
		{
			editorIsForUnavailableReason = null;
		}
		if (sequenceClusterHolder != null)
		{
			sequenceClusterHolder.cleanup();
		}
		super.cleanupInner();
	}

	@Override
	public String getSideTitle()
	{
		return getName();
	}

	@Override
	public void objectActivated(Object selectedObject)
	{
	}

	@Override
	public void showPopupFor(Object selectedObject, MouseEvent e)
	{
	}

	@Override
	public AssemblySequenceCluster getCluster()
	{
		// Returns the holder's current cluster, whereas the open action uses the unfiltered one.
		return sequenceClusterHolder.getCurrentSequenceCluster();
	}

	@Override
	public boolean enableRearrangeReads()
	{
		return false;
	}

	@Override
	public boolean enableDragAlignmentEndpoints()
	{
		return false;
	}

	@Override
	public ConsensusIndexer getMultiIndexer()
	{
		// Like the delegating overrides below, this reads rootNode directly, so it needs
		// ensureSequenceClusterUpToDate to have created one.
		return (ConsensusIndexer)rootNode.getMultiIndexer();
	}

	@Override
	protected void recreateBlocks()
	{
		rootNode.recreateBlocks();
	}

	@Override
	protected void repopulateBlocks()
	{
		rootNode.revalidateBlocks();
	}

	@Override
	protected void saveViewPosition()
	{
		rootNode.saveViewPosition();
	}

	@Override
	protected void restoreViewPosition()
	{
		rootNode.restoreViewPosition();
	}

	@Override
	protected Action getDeleteAction()
	{
		//  Deleting sequences is not supported
		return null;
	}

	@Override
	protected EditorGuiProvider createEditorGuiProvider()
	{
		AbstractEditorGuiProvider delegate = SequenceClusterEditorFacadeManager.getInstance().createEditorGuiProvider(this);
		return new ClonotypeAlignmentEditorGuiProvider(delegate, editorModel);
	}

	@Override
	protected AbstractLocalSearchListener createSearchListener()
	{
		// The searcher is kept in a field so ensureSequenceClusterUpToDate can point it at later
		// clusters.
		sequenceClusterSearcher = SearcherFactory.getInstance().getSimpleSequenceClusterSearcher();
		AssemblySequenceCluster currentSequenceCluster = sequenceClusterHolder.getCurrentSequenceCluster();
		sequenceClusterSearcher.setSequenceCluster(currentSequenceCluster);
		SearchModel searchModel = editorModel.getSearchModel();
		return new ClonotypeAlignmentSearchListener(this, sequenceClusterSearcher, searchModel, sequenceClusterHolder);
	}

	@Override
	protected ActionGroup getCanvasActionGroup()
	{
		return null;
	}

	@Override
	protected ActionGroup getNameActionGroup()
	{
		return null;
	}

	@Override
	protected ActionGroup getFeatureActionGroup()
	{
		return null;
	}

	@Override
	protected ActionGroup getSelectionActionGroup()
	{
		return null;
	}

	@Override
	protected double getSplitY()
	{
		// Unlike the other delegating overrides, this falls back to super while no alignment node
		// exists.
		if (rootNode != null)
			return rootNode.getSplitY();
		else
			return super.getSplitY();
	}

	@Override
	protected void setMinScaleX(double min)
	{
		// For example, with min 0.5 and a current scale of 0.3, the minimum is set and the scale
		// is raised to 0.5; a scale of 0.8 is kept.
		rootNode.setMinScaleX(min);
		//  If the current scale is below the new minimum scale
		//  then raise the scale to the minimum.
		if (rootNode.getScaleX() < min)
			setScale(min);
	}

	@Override
	protected double getNonStretchableWidth(boolean namesAreShownAndLocked)
	{
		return rootNode.getMargin(namesAreShownAndLocked);
	}

	@Override
	protected double getStretchableWidth()
	{
		// For example, stretched bounds from 200 to 1200 give 1000. The full variant below uses
		// the full maximum with the same minimum.
		return rootNode.getStretchedMaxX() - rootNode.getStretchedMinX();
	}

	@Override
	protected double getFullStretchableWidth()
	{
		return rootNode.getStretchedFullMaxX() - rootNode.getStretchedMinX();
	}

	@Override
	protected double getScale()
	{
		return rootNode.getScaleX();
	}

	@Override
	protected void setScale(double zoom)
	{
		rootNode.setScale(zoom, 1);
	}

	/**
	 * Returns the model of the side panel.
	 */
	@Override
	public AssemblySidePanelModel getAssemblySidePanelModel()
	{
		return editorModel.getAssemblyModel();
	}

	protected class OpenSequenceClusterAction extends DefaultClcAction
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getName()
		{
			return "Open as Read Mapping";
		}

		@Override
		public ClcIcon createIcon()
		{
			return ALIGNMENT_EDITOR_ICON;
		}

		/**
		 * When the holder is unavailable, the reason is shown in an information dialog and nothing
		 * is created.
		 */
		protected void execute(ActionEvent e) throws Exception
		{
			if (sequenceClusterHolder.isUnavailable())
			{
				String unavailableReason = sequenceClusterHolder.getUnavailableReason();
				ClcMessages.showInformation(AbstractClonotypeAlignmentEditor.this.getComponent(), unavailableReason, "Read mapping unavailable");
				return;
			}
			// Uses the unfiltered cluster, not the one getCluster returns.
			AssemblySequenceCluster currentSequenceCluster = sequenceClusterHolder.getCurrentUnfilteredSequenceCluster();
			ClcObject copyOfObject = currentSequenceCluster.createObject();
			// Naming and history changes sit inside a no-undo block, which is closed before the
			// object is opened.
			copyOfObject.startNoUndoBlock();
			AlignmentsSelectionSource selectionSource = getAlignmentsSelectionSource();
			AlignmentsSelection selection = selectionSource.getSelection();
			copyOfObject.setName(selection.getSelectionName());
			//  Ensure the new alignment gets an entry in the history telling its creation
			//  and a reference back to the original
			HistoryEntry historyEntry = new HistoryEntry("Alignment created", manager);
			historyEntry.addReferredObject(AbstractClonotypeAlignmentEditor.this.getObject());
			selection.addToHistory(historyEntry);
			copyOfObject.addHistory(historyEntry);
			copyOfObject.endNoUndoBlock();
			//  Now open the object in the bottom of the current view
			EditorArea ea = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
			// The copy opens in a bottom split of the current workspace's current editor area.
			ea.doBottomSplit(new ClcObject[]{copyOfObject});
		}
	}

	/**
	 * Reads the threshold from the side panel model on every call, so the holder gets the value
	 * current at that moment.
	 */
	private class EditorAsInsertionThresholdSource implements InsertionThresholdSource
	{
		@Override
		public double getInsertionThreshold()
		{
			ClonotypeAlignmentAssemblySidePanelModel assemblyModel = editorModel.getAssemblyModel();
			return assemblyModel.getInsertionsThreshold();
		}
	}

	private class EditorAsClonotypeSampleAlignmentEditorModelEnvironment implements ClonotypeAlignmentEditorModel.Environment
	{
		@Override
		public ClonotypeAlignmentSequenceClusterHolder getSequenceClusterHolder()
		{
			return sequenceClusterHolder;
		}

		@Override
		public boolean hasQualityScores()
		{
			return AbstractClonotypeAlignmentEditor.this.hasQualityScores();
		}
	}

	/**
	 * Registered in initEditorInstance. Each threshold change reruns the update, which rebuilds
	 * the canvas only if the cluster or the reason changed.
	 */
	private class EditorClonotypeSampleAssemblySidePanelModelListener implements ClonotypeAlignmentAssemblySidePanelModel.Listener
	{
		@Override
		public void onInsertionsThresholdChanged(double insertionsThreshold)
		{
			ensureSequenceClusterUpToDate();
		}
	}

	/**
	 * Displays the unavailable reason as text inside a fixed margin. With an available width of
	 * 400 the text gets 390, and widths under 10 clamp to 0. setSize extends the bounds by the
	 * margin beyond the text's width and height at both ends.
	 */
	public static class ErrorRootNode extends RootDrawingNode
	{

		private static final int MARGIN = 5;

		private final TextNode textNode;

		public ErrorRootNode(String description, int availableWidth)
		{
			textNode = new TextNode(description, Math.max(0, availableWidth - 2 * MARGIN), 0);
			addChild(textNode);
		}

		@Override
		public void cleanup()
		{
			textNode.cleanup();
		}

		public void layout()
		{
			// Refreshes the text layout before sizing, so the bounds follow the text's current
			// width and height.
			setSize();
		}

		@Override
		protected void setSize()
		{
			textNode.refreshLayoutInfo();
			setSize(-MARGIN, textNode.getWidth() + MARGIN, -MARGIN, textNode.getHeight() + MARGIN);
		}

	}

}
