/*
 * Edits a single Sequence in the graphics workbench. validateInit takes the first object as the
 * sequence, and initGraphicsEditorInstance then builds, in order, the key dispatcher, the root
 * SequenceRegionEditor on the canvas, the delete action, the clipboard transfer handler and a
 * selection listener. Scaling, widths, split position, coordinates and zoom-to-selection are
 * delegated to the root node, and the base class's layout hooks rebuild it or lay it out again.
 * Key events reach the selection dispatcher before the base handler, and cleanupInner detaches
 * both listeners and cleans up the root node.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

import com.zalvevio.algorithms.search.DefaultSequenceSearcher;
import com.zalvevio.api.clc.algorithms.search.SequenceSearcher;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureInfo;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditorKeyDispatcher;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AbstractSequenceSelectionTransferHandler;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.DeleteSequenceSelectionAction;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceSelectionActionGroup;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceSearchListener;

import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.TransferHandler;

public class FreeSequenceEditor extends AbstractLinearSequenceTypeEditor implements SequenceEditor {

	public static final int UNOBFUSCATED = 0; // leave this here

	/**
	 * Null until validateInit; hasSelection and getMultiIndexer allow for null, while most other
	 * methods assume it is set.
	 */
	protected Sequence sequence;

	private SequencePart origin;
	/**
	 * Null until initBlocks; the view-position and layout hooks and getSplitY check for null, but
	 * the scale, width and coordinate methods do not.
	 */
	private SequenceRegionEditor rootNode;
	private DeleteSequenceSelectionAction deleteAction;
	private ObjectListener selectionListener;
	private SequenceEditorKeyDispatcher keyDispatcher;
	private TransferHandler transferHandler;

	public FreeSequenceEditor() {
	}

	@Override
	public MultiIndexer getMultiIndexer() {
		// Before the root node exists, a new SequenceIndexer over the sequence is returned, or
		// null when there is no sequence either.
		if (rootNode == null) {
			return sequence == null ? null : new SequenceIndexer(sequence);
		} else {
			return rootNode.getIndexer();
		}
	}

	@Override
	protected void cleanupInner() {
		super.cleanupInner();
		// Only a sequence held in a StructureInfo container has its selection cleared on close;
		// other sequences keep theirs.
		if (sequence != null && sequence.getContainerObject() instanceof StructureInfo) {
			sequence.getSelection().clear();
		}
		if (rootNode != null) {
			rootNode.cleanup();
		}
		if (sequence != null) {
			// Removing both listeners stops later sequence events from reaching this closed
			// editor.
			sequence.removeListener(searchListener);
			sequence.removeListener(selectionListener);
		}
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public boolean isDefaultEditor() {
		return true;
	}

	@Override
	protected boolean validateInit(final WorkbenchManager manager, final ClcObject[] objects) {
		// Base validation must pass first; the first object is then cast to Sequence, so any other
		// type there throws ClassCastException.
		if (!super.validateInit(manager, objects)) {
			return false;
		}

		this.sequence = (Sequence) objects[UNOBFUSCATED];
		return true;
	}

	@Override
	protected void initGraphicsEditorInstance(WorkbenchManager workbench, ClcObject[] objectsToEdit, Workspace workspace) {
		super.initGraphicsEditorInstance(workbench, objectsToEdit, workspace);

		// createKeyDispatcher can be overridden to install a different chain.
		keyDispatcher = createKeyDispatcher();

		// initBlocks builds the root node from the sequence set in validateInit.
		this.initBlocks();

		deleteAction = new DeleteSequenceSelectionAction();
		deleteAction.initAction(workbench);
		// The selection listener below resets this same context on every event it receives.
		deleteAction.setContext(this, sequence, null);

		transferHandler = new AbstractSequenceSelectionTransferHandler(this) {
			private static final long serialVersionUID = -7485771349317069558L;

			@Override
			protected Sequence getSelectedSequence() {
				// The sequence field is read on each call, not captured when the handler is
				// created.
				return FreeSequenceEditor.this.sequence;
			}
		};

		// Ensure that actions are enabled/disabled correctly when the
		// selection changes
		this.selectionListener = new ObjectListener() {

			// Taken when the listener is created, so the first selection change is compared with
			// the state at initialisation.
			private boolean hadSelection = hasSelection();

			@Override
			public void eventOccurred(ObjectEvent event) {
				if (event instanceof SequenceSelectionChangedEvent) {
					postSelectionInfo();
					boolean hasSelection = hasSelection();
					// Only a change between empty and non-empty triggers canZoomNowChanged;
					// extending an existing selection does not.
					if (hasSelection != hadSelection) {
						canZoomNowChanged();
						this.hadSelection = hasSelection;
					}
				}
				// This runs for every event, not only for selection changes.
				deleteAction.setContext(FreeSequenceEditor.this, sequence, null);
				updateClipBoardActions();
			}
		};

		// Registered last, after the delete action and every other field the listener uses are
		// set.
		sequence.addListener(selectionListener);
	}

	@Override
	protected void prepareForGraphicsPrintOrExport(PrintSetting setting, boolean setRenderingHints) {
		super.prepareForGraphicsPrintOrExport(setting, setRenderingHints);
		// Any setting other than VIEW turns printing on; cleanupAfterGraphicsPrintOrExport turns
		// it off under the same test, so the two checks must stay matched.
		if (setting != PrintSetting.VIEW) {
			rootNode.setPrinting(true);
		}
	}

	@Override
	public boolean isLineWrappingAllowedInPrint() {
		// True only when the actual wrap length equals the sequence length; e.g. a 500-residue
		// sequence wrapped at 100 gives false.
		return getLayoutModel().getActualWrapLength(sequence.getLength()) == sequence.getLength();
	}

	@Override
	protected void cleanupAfterGraphicsPrintOrExport(PrintSetting setting) {
		super.cleanupAfterGraphicsPrintOrExport(setting);
		if (setting != PrintSetting.VIEW) {
			rootNode.setPrinting(false);
		}
	}

	@Override
	protected AbstractLocalSearchListener createSearchListener() {
		SequenceSearcher searcher = new DefaultSequenceSearcher();
		searcher.setSequence(sequence);
		return new SequenceSearchListener(this, searcher, searchModel);
	}

	@Override
	public final void dispatchKeyEvent(KeyEvent e) {
	    // The base handler runs only when the chain returns false. With the default chain and no
	    // delegate the chain returns false, so the base also sees every key.
	    if ( !keyDispatcher.dispatchKeyEvent( manager, sequence, e ) ) {
	        super.dispatchKeyEvent( e );
	    }
	}

	protected SequenceEditorKeyDispatcher createKeyDispatcher() {
	    return wrapKeyDispatcher( null );
	}

	public static SequenceEditorKeyDispatcher wrapKeyDispatcher( SequenceEditorKeyDispatcher dispatcher ) {
        // The selection shortcuts run before the given dispatcher, which may be null.
        return new SelectionKeyDispatcher( dispatcher );
    }

	@Override
	protected EditorGuiProvider createEditorGuiProvider() {
		return new SequenceEditorWrapperGuiProvider(new SequenceEditorGuiProvider(this));
	}

	private void initBlocks() {

		// Part (0, 0) is also the part that zoom-to-selection scrolls within.
		this.origin = SequencePart.valueOf(UNOBFUSCATED, UNOBFUSCATED);

		this.rootNode = createRootNode();
		// The layout is built before the node is added to the canvas.
		this.rootNode.rebuildLayout();

		this.getCanvas().addChild(this.rootNode);
	}

	protected SequenceRegionEditor createRootNode() {
		return new SequenceRegionEditor(this, new SequenceIndexer(sequence), origin);
	}

	@Override
	protected void saveViewPosition() {
		if (this.rootNode != null) {
			this.rootNode.captureViewPosition();
		}
	}

	@Override
	protected void recreateBlocks() {
		if (this.rootNode != null) {
			this.rootNode.rebuildLayout();
		}
	}

	@Override
	protected void repopulateBlocks() {
		if (this.rootNode != null) {
			this.rootNode.relayout();
		}
	}

	@Override
	protected void restoreViewPosition() {
		if (this.rootNode != null) {
			this.rootNode.restoreViewPosition();
		}
	}

	@Override
	protected void setMinScaleX(double x) {
		rootNode.setMinScaleX(x);
		// The current scale is raised when it is below the new minimum; e.g. a minimum of 2.0 with
		// a scale of 1.5 sets the scale to 2.0.
		if (rootNode.getScaleX() < x) {
			setScale(x);
		}
	}

	@Override
	protected double getNonStretchableWidth(boolean fullWidth) {
		return rootNode.getTrackOffset(fullWidth);
	}

	@Override
	protected double getStretchableWidth() {
		return rootNode.getEndCoordinate2() - rootNode.getStartCoordinate2();
	}

	@Override
	protected double getFullStretchableWidth() {
		// Unlike getStretchableWidth, this measures up to the total end coordinate rather than the
		// current end.
		return rootNode.getTotalEndCoordinate() - rootNode.getStartCoordinate2();
	}

	@Override
	protected double getScale() {
		return rootNode.getScaleX();
	}

	@Override
	protected void setScale(double newScaleX) {
		// Only the X scale changes; Y stays at 1.
		rootNode.setScale(newScaleX, 1d);
	}

	@Override
	protected Collection<String> getFeatureTypes() {
		return FeatureTools.getTypes(sequence);
	}

	@Override
	public final Sequence getSequence() {
		return sequence;
	}

	@Override
	public Alphabet getAlphabet() {
		return sequence.getAlphabet();
	}

	@Override
	public boolean canEdit(final Class<?>[] classes) {
		// True only for exactly one class that is assignable to Sequence.
		return classes != null
				&& classes.length == 1
				&& Sequence.class.isAssignableFrom(classes[UNOBFUSCATED]);
	}

	@Override	
	public String getSideTitle() {
		return getName();
	}

	@Override
	public String getName() {
		return "Sequence";
	}

	@Override
	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("editors/sequence_viewer");
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.plugins.editors.graphics.sequence.SequenceEditor";
	}

	@Override	
	public final boolean hasSelection() {
		// False before validateInit as well as when the selection is empty.
		return sequence != null && !sequence.getSelection().isEmpty();
	}

	@Override
	protected final TransferHandler getTransferHandler() {
		return transferHandler;
	}

	@Override
	protected final Action getDeleteAction() {
		return deleteAction;
	}

	@Override
	protected ActionGroup getCanvasActionGroup() {
		return manager.getActionManager().findActionGroup("SequenceCanvasActionGroup");
	}

	@Override
	protected ActionGroup getNameActionGroup() {
		return manager.getActionManager().findActionGroup("SequenceTypeNameActionGroup");
	}

	@Override
	protected ActionGroup getFeatureActionGroup() {
		return manager.getActionManager().findActionGroup("SequenceFeatureActionGroup");
	}

	@Override
	protected ActionGroup getSelectionActionGroup() {
        return manager.getActionManager().findActionGroup( SequenceSelectionActionGroup.ID );
    }

	@Override
	protected double getSplitY() {
		// 0 before the root node exists.
		if (rootNode == null) {
			return 0;
		} else {

			return rootNode.getSplitY2();
		}
	}

	@Override	
	public double[] getHorizontalPositionRanges(double x1, double y1, double resolution) {
		return rootNode.getResidueCoordinates(x1, y1, resolution);
	}

	@Override
	public double[] getVerticalPositionRanges(double x1, double y1, double resolution) {
		return rootNode.getVisibleCoordinates(x1, y1, resolution);
	}

	@Override
	protected String getMessageForPositionRange(MousePositionRange range) {
		String message = "Sequence: " + sequence.getName() + ". Position:";
		return getMessageForRegion(message, range.asRegion(), true, false);
	}

	private void postSelectionInfo() {
		manager.getMainFrame().postInformation(getMessageForRegion("Selection:", sequence.getSelection().getRegion(), true, true));
	}

	@Override
	protected void objectHighlighted(Object selectedObject, Object object) {
		super.objectHighlighted(selectedObject, object);
		if (object instanceof SequenceSelection) {
			postSelectionInfo();
		}
	}

	@Override	
	protected ZoomType getInitialZoom() {
		return ZoomType.ZOOM_MAX;
	}

	@Override
	public String getClcHelpId() {
		return "free_sequence_editor";
	}

	@Override
	public int getPreferredLocation() {
		return 10;
	}

	@Override
	public void transferUserStateFrom(final Class<? extends Editor> type, final Serializable data) {
		// State from any SequenceEditor type is taken over directly; other editor types go through
		// the base class.
		if (SequenceEditor.class.isAssignableFrom(type)) {
			transferUserState(data);
		} else {
			super.transferUserStateFrom(type, data);
		}
	}

	@Override
	public boolean canZoomNow(ZoomType type) {
		if (type == ZoomType.ZOOM_SELECTION) {
			// canZoom always reports ZOOM_SELECTION as supported, but it is possible only while
			// the selection has a region.
			return hasRegionSelection();
		}
		return super.canZoomNow(type);
	}

	@Override
	public boolean canZoom(ZoomType type) {
		if (type == ZoomType.ZOOM_SELECTION) {
			return true;
		}
		return super.canZoom(type);
	}

	@Override
	public void doZoom(final ZoomType type) {
		if (type == ZoomType.ZOOM_SELECTION) {
			final Region region = sequence.getSelection().getRegion();
			if (region != null) {
				// Scrolls from the lowest position of the first interval to the highest position
				// of the last; when there is no region, nothing happens.
				rootNode.scrollToRange(region.getFirstPos().getMin(), region.getLastPos().getMax(), origin, false);
			}
		} else {
			super.doZoom(type);
		}
	}

	private boolean hasRegionSelection() {
		return sequence.getSelection().getRegion() != null;
	}

}
