/*
 * Shows a nucleotide sequence as a circular map on a graphics canvas and keeps the view in step
 * with the sequence. Initialisation takes the sequence from the init objects, builds a delete
 * action, a clipboard transfer handler and a CircularSequenceNode, then registers a listener so
 * that selection, feature and length changes refresh the status message, the feature types and the
 * drawing. Zooming maps one scale onto both axes of the node, with bounds derived from scroll bar
 * sizes, the canvas zoom factor and ring radii. When a linear sequence is opened outside launch,
 * the user may be asked to make it circular, and the answer can be remembered in user settings.
 * cleanupInner detaches the listener and the node made during initialisation.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.algorithms.search.DefaultSequenceSearcher;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.search.SequenceSearcher;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AbstractSequenceSelectionTransferHandler;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.StrandTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.newsequence.SequenceEditorGuiProvider;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.DeleteSequenceSelectionAction;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.MakeSequenceCircularAction;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceSelectionActionGroup;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceSearchListener;

import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

public class FreeCircularSequenceEditor extends AbstractSequenceTypeEditor implements SequenceEditor {
	
	/**
	 * Index of the init object that validateInit casts to the edited sequence.
	 */
	public static final int UNOBFUSCATED = 0;
	
	/**
	 * Drawing node added to the canvas during initialisation; scale, bounds and selection shifting
	 * all go through it, and the methods that use it without a null check assume initialisation
	 * has run.
	 */
	private CircularSequenceNode canvasNode;

	/**
	 * Set by validateInit and null before that, which getMultiIndexer, hasSelection and
	 * cleanupInner guard against.
	 */
	private Sequence sequence;
	
	private DeleteSequenceSelectionAction deleteAction;
	private TransferHandler transferHandler;
	/**
	 * Kept so that cleanupInner can remove the same listener instance from the sequence.
	 */
	private ObjectListener objectListener;
	/**
	 * Only non-null while initGraphicsEditorInstance runs; it is cleaned up and cleared at the end
	 * of that method.
	 */
	private MakeSequenceCircularAction makeCircularAction;
	
	@Override
	public final MultiIndexer getMultiIndexer() {
		if (sequence == null) {
			return null;
		}
		// A new indexer is built on every call rather than cached.
		return new SequenceIndexer(sequence);
	}

	@Override
	protected boolean validateInit(WorkbenchManager manager, ClcObject[] initObjects) {
		// The superclass check runs first; if it rejects the objects, the sequence field stays
		// unset and the cast below is skipped.
		if (!super.validateInit(manager, initObjects)) {
			return false;
		}
		sequence = (Sequence) initObjects[UNOBFUSCATED];
		return true;
	}
	
	@Override
	protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] initObjects, Workspace workspace) {
		
		super.initGraphicsEditorInstance(manager, initObjects, workspace);
		
		deleteAction = new DeleteSequenceSelectionAction();
		deleteAction.initAction(manager);
		// The context is set here and again on every sequence event, so the action is rebound to
		// this editor and sequence after each change.
		deleteAction.setContext(this, sequence, null);
		
		// The handler always transfers this editor's own sequence.
		transferHandler = new AbstractSequenceSelectionTransferHandler(this) {
			
			private static final long serialVersionUID = -7485771349317069558L;

			@Override
			protected Sequence getSelectedSequence() {
				return sequence;
			}
		};
		
		canvasNode = new CircularSequenceNode(this, sequence);
		// The node must exist before the listener below is registered, because that listener calls
		// rebuildView on it.
		getCanvas().addChild(canvasNode);
		
		objectListener = new ObjectListener() {
			
			@Override
			public void eventOccurred(ObjectEvent event) {
				
				// These two steps run for every event type, before the type-specific handling.
				deleteAction.setContext(FreeCircularSequenceEditor.this, sequence, null);
				updateClipBoardActions();
				
				if (event instanceof SequenceSelectionChangedEvent) {
					showSelectionInfo();
				}
				
				if (event instanceof SequenceFeatureEvent) {
					updateFeatureTypes();
				}
				if (event instanceof SequenceResiduesReplacedEvent) {
					SequenceResiduesReplacedEvent residuesReplacedEvent = (SequenceResiduesReplacedEvent) event;
					// Only a change in length forces a full rebuild: if old end 20 becomes new end
					// 20, the event only leads to a repaint; if it becomes 25, the ring is rebuilt
					// first.
					if (residuesReplacedEvent.getOldEnd() != residuesReplacedEvent.getNewEnd()) {
						canvasNode.rebuildView(true);
					}
				}
				
				// Every event ends in a repaint, whatever its type.
				repaint();
			}
		};
		sequence.addListener(objectListener);

		NameModeSynchronizer.attach(this);

		makeCircularAction = new MakeSequenceCircularAction();
		makeCircularAction.setContext(this, sequence);
		
		// prompt the user to make sequence circular in the circular view, if the sequence is linear.
		if (!manager.isLaunching() && sequence.isLinear() && makeCircularAction.isEnabled()) {
			// A persistence failure during conversion is reported in an error dialog rather than
			// stopping editor setup.
			try {
				promptMakeCircular(manager);
			} catch (PersistenceException ex) {
				ClcMessages.showError(getManager().getCurrentMainFrame(), 
						"Error with circular view", 
						"An error occurred while creating circular view",
						ex, BugSubmission.CLC_URL);
			}
		}
		
		// The action is only needed to decide whether to prompt, so it is released here whether or
		// not the prompt ran.
		makeCircularAction.cleanup();
		makeCircularAction = null;
		
	}

	@Override
	public final Set<NameMode> getSupportedNameModes() {
		// Four name modes are offered for the circular layout.
		return EnumSet.of(NameMode.NONE, NameMode.RADIAL, NameMode.STACKED, NameMode.STACKED_SEQUENCE_ORDER);
	}
	
	@Override
	protected void saveViewPosition() {
		// Guarded because the position can be saved or restored before the node exists or after it
		// is gone.
		if (canvasNode != null) {
			canvasNode.captureStartPosition();
		}
	}
	
	@Override
	protected void restoreViewPosition() {
		if (canvasNode != null) {
			canvasNode.resetStartPosition();
		}
	}
	
	@Override
	protected AbstractLocalSearchListener createSearchListener() {
		SequenceSearchListener listener;
		// A fresh searcher bound to this sequence is paired with the editor's searchModel.
		SequenceSearcher searcher = new DefaultSequenceSearcher();
		searcher.setSequence(sequence);
		listener = new SequenceSearchListener(this, searcher, searchModel);
		return listener;
	}

	private void promptMakeCircular(WorkbenchManager manager) throws PersistenceException {
		// If the circularity permission check fails, the method returns before any dialog is shown
		// or setting is read.
		if (!PermissionToolsBasic.isAllowedIfWillNotify(sequence, Permissions.SEQUENCE_CHANGE_CIRCULARITY, sequence)) {
			return;
		}
			
		int result;
		// The first key decides whether the dialog shows; the second stores the last answer for
		// when it does not.
		final String LINEAR_SEQUENCE_DIALOG_KEY = "com.zalvevio.plugins.editors.graphics.circular.FreeCircularSequenceEditor.LinearSequenceDialogOpenedInCircularView";
		final String LINEAR_SEQUENCE_REMEMBER_CHOICE_KEY = "com.zalvevio.plugins.editors.graphics.circular.FreeCircularSequenceEditor.LinearSequenceDialogOpenedInCircularView_Remember_Choice";
		ClcMessages.NeverShowAgainResult showAgainResult = new ClcMessages.NeverShowAgainResult();

		if (manager.getUserSettingsManager().shouldDialogShow(LINEAR_SEQUENCE_DIALOG_KEY)) {
			String message = "This sequence is not circular. Do you wish to make it circular? It can be opened in the circular viewer in either case.";
			result = ClcMessages.showConfirm(manager.getCurrentMainFrame(), message, "Make sequence circular?", 0, showAgainResult);
			// Ticking the never-show-again option stores false, so later openings skip the dialog
			// and reuse the stored answer.
			manager.getUserSettingsManager().setDialogShouldShow(LINEAR_SEQUENCE_DIALOG_KEY, !showAgainResult.isSet());
			manager.getUserSettingsManager().putObject(LINEAR_SEQUENCE_REMEMBER_CHOICE_KEY, new Integer(result));
		} else {
			// reuse the remembered choice; fall back to 2 if none is stored
			try {
				int intValue = Integer.parseInt(manager.getUserSettingsManager().getObject(LINEAR_SEQUENCE_REMEMBER_CHOICE_KEY).toString());
				result = intValue;
			} catch (Exception ex) {
				result = 2;
			}
		}
		// Only a result of 3 converts the sequence; the fallback 2 and any other stored value
		// leave it linear.
		if (result == 3) {
			// A second permission check that may involve the user; a refusal returns before any
			// edit is made.
			if (!PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_CHANGE_CIRCULARITY, sequence, manager.getCurrentMainFrame())) {
				return;
			}
			
			// All edits up to endUndoAndEventBlock are grouped into one undo step and one event
			// block.
			sequence.startUndoAndEventBlock("make sequence circular");
			// Scans single-stranded features across the whole sequence; the last one starting at 0
			// becomes start and the last one ending at the length becomes end. For length 100, a
			// feature over 0..5 sets start and one over 95..100 sets end.
			Iterator<Feature> iterator = sequence.getFeatureIterator(FeatureTypes.SINGLE_STRANDED, 0, sequence.getLength());
			Region start = null;
			Region end = null;
			while (iterator.hasNext()) {
				Feature feature = iterator.next();
				if (feature.getRegion().getIntervalAt(0).getFirstPos().getMin() == 0) {
					start = feature.getRegion();
				}
				if (feature.getRegion().getIntervalAt(0).getLastPos().getMax() == sequence.getLength()) {
					end = feature.getRegion();
				}
			}
			if (start != null) {
				// The overhang at the start is turned into double strand rather than removed.
				StrandTools.makeDoubleStranded(sequence, start);
			}
			if (end != null) {
				// The overhang at the end is deleted, from the min of its first position to the
				// max of its last position.
				sequence.deleteSymbols(end.getIntervalAt(0).getFirstPos().getMin(), end.getIntervalAt(0).getLastPos().getMax());
			}
			sequence.setLinear(false);
			// The history entry is added inside the same block, so it belongs to the same undo
			// step as the edits.
			HistoryEntry historyEntry = new HistoryEntry("Sequence made circular", manager);
			sequence.addHistory(historyEntry);			
			sequence.endUndoAndEventBlock();
		}
	}

	@Override
	public boolean isDefaultEditor() {
		// Not the default editor, so it is never chosen automatically over the standard sequence
		// view.
		return false;
	}
	
	@Override
	protected List<FeaturePositionMode> getFeaturePositionModes() {
		// Two feature position modes are offered, features on the ring or beside it.
		List<FeaturePositionMode> modes = new ArrayList<FeaturePositionMode>(2);
		modes.add(FeaturePositionMode.ON_SEQUENCE);
		modes.add(FeaturePositionMode.NEXT_TO_SEQUENCE);
		return modes;
	}
	
	@Override
	public void dispatchKeyEvent(KeyEvent event) {
		if (event.getID() == KeyEvent.KEY_PRESSED) {
			// Ctrl or Command with A selects 0 to the length; Shift with an arrow moves the
			// selection by one position through the node. The superclass still receives every
			// event afterwards.
			if (event.getKeyCode() == KeyEvent.VK_A && Platform.isControlOrCommandDown(event)) {
				sequence.getSelection().setRegion(new Region(0, sequence.getLength()));
			} else if (event.isShiftDown()) {
				if (event.getKeyCode() == KeyEvent.VK_RIGHT) {
					canvasNode.shiftSelection(1);
				} else if (event.getKeyCode() == KeyEvent.VK_LEFT) {
					canvasNode.shiftSelection(-1);
				}
			}
		}
		super.dispatchKeyEvent(event);
	}
	
	@Override
	protected EditorGuiProvider createEditorGuiProvider() {
		// Wraps the standard sequence GUI provider instead of building a separate one.
		return new CircularEditorGuiProvider(new SequenceEditorGuiProvider(this));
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
		return manager.getActionManager().findActionGroup(SequenceSelectionActionGroup.ID);
	}
	
	@Override
	protected void setScales(boolean withRefresh) {
		// Returns until the main bounds exist, since the sizes below come from their scroll bars.
		if (getMainHorizontalBounds() == null) {
			return;
		}
		
		double horBarSize = getMainHorizontalBounds().scrollBar.getWidth();
		double verBarSize = getMainVerticalBounds().scrollBar.getHeight();
		
		// The minimum scale comes from half the smaller bar dimension and the maximum from eight
		// times the larger; for a width of 800 and a height of 600, these are computed from 300
		// and 6400.
		double scrollBarSize = Math.min(horBarSize, verBarSize);
		double maxBarSize = Math.max(horBarSize, verBarSize);
		
		setMinScaleX(computeHorizontalScale(scrollBarSize / 2.0));
		applyMaxScale(computeHorizontalScale(maxBarSize * 8.0));
	}
	
	private double computeHorizontalScale(double barSize) {
		final double offset = 0.001;
		// Converts the bar size to unzoomed units, subtracts the inner diameter plus a small
		// offset, floors the result at 100 and divides by the ring diameter. With bar 800, zoom 1
		// and inner radius 50, size is 699.999.
		double size = barSize / getCanvas().getZoomFactor() - (2 * CircularMetrics.innerRadius(this) + offset);
		if (size < 100) {
			size = 100;
		}
		double scale = size / getStretchableWidth();
		return scale;
	}
	
	private double computeVerticalScale(double barSize) {
		final double offset = 0.001;
		// Same calculation as the horizontal case, but it subtracts the outer diameter, so it
		// gives the smaller scale for an equal bar size.
		double size = barSize / getCanvas().getZoomFactor() - (2 * CircularMetrics.outerRadius(this) + offset);
		if (size < 100) {
			size = 100;
		}
		double scale = size / getStretchableWidth();
		return scale;
	}
	
	@Override
	public void doZoom(ZoomType type) {
		// The fit is applied at once, then again on the event thread after layout, because the
		// scroll bar sizes it reads can change once the scroll pane is laid out.
		if (type == ZoomType.ZOOM_FIT) {
			double scale = computeZoomFitScale();
			setScale(scale);
			getScrollPane().doLayout();
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					setScales();
					double scale = computeZoomFitScale();
					setScale(scale);
					revalidate();
				}
			});
		} else {
			super.doZoom(type);
		}		
	}
	
	@Override
	public boolean canZoom(ZoomType type) {
		// Only fit, in and out are supported.
		return type == ZoomType.ZOOM_FIT || type == ZoomType.ZOOM_IN || type == ZoomType.ZOOM_OUT;
	}
	
	private double computeZoomFitScale() {
		double scale;

		FeatureLayoutModel layoutModel = getFeatureLayoutModel();
		// With radial feature names, the offset is the node's extent beyond the scaled ring plus a
		// margin of 100. With node width 900, scale 1 and ring 400, offsetX is 600, so bar width
		// 1000 gives scaleX 1.0. The result never drops below 0.5.
		if ((layoutModel.showFeatures()) && (layoutModel.getFeatureNameMode() == FeatureNameMode.RADIAL)) {
			double offsetX = canvasNode.getMaxX() - canvasNode.getMinX() - getScale() * getStretchableWidth();
			double value = 100;
			offsetX = offsetX + value;
			double scaleX = (getMainHorizontalBounds().scrollBar.getWidth() - offsetX) / getStretchableWidth();

			double offsetY = canvasNode.getMaxY() - canvasNode.getMinY() - getScale() * getStretchableWidth();
			offsetY = offsetY + value;
			double scaleY = (getMainVerticalBounds().scrollBar.getHeight() - offsetY) / getStretchableWidth();

			double min = Math.min(scaleX, scaleY);
			scale = Math.max(min, 0.5);
		} else {
			// Without radial names, the smaller of the horizontal and vertical fits is used.
			scale = Math.min(computeHorizontalScale(getMainHorizontalBounds().scrollBar.getWidth()), computeVerticalScale(getMainVerticalBounds().scrollBar.getHeight()));
		}
		return scale;
	}
	
	@Override
	protected void setMinScaleX(double minScale) {
		// Raising the minimum also pulls the current scale up to it.
		canvasNode.setMinScaleX(minScale);
		if (getScale() < minScale) {
			this.setScale(minScale);
		}
	}
	
	private void applyMaxScale(double maxScale) {
		// Lowering the maximum also pulls the current scale down to it.
		canvasNode.setMaxScaleX(maxScale);
		if (getScale() > maxScale) {
			this.setScale(maxScale);
		}
	}
	
	@Override
	protected SequenceLayoutModel createSequenceLayoutModel() {
		// Names and numbers are never reported as locked in this view.
		return new SequenceLayoutModel(getManager(), true, false) {
			@Override
			public boolean isNamesLocked() {
				return false;
			}
			
			@Override
			public boolean isNumbersLocked() {
				return false;
			}
		};
	}
	
	@Override
	protected double getNonStretchableWidth(boolean compressedResize) {
		// Everything the node draws beyond the scaled ring counts as fixed width.
		return canvasNode.getMaxX() - canvasNode.getMinX()
				- getStretchableWidth();
	}
	
	@Override
	protected double getStretchableWidth() {
		// The ring diameter is the only stretchable part; the scale multiplies it.
		return CircularMetrics.baseRadius * 2.0;
	}
	
	@Override
	protected double getFullStretchableWidth() {
		return getStretchableWidth();
	}
	
	@Override
	protected double getScale() {
		// Only the X scale is read, which is sufficient because setScale always sets both axes
		// equally.
		return canvasNode.getScaleX();
	}
	
	@Override
	protected void setScale(double scale) {
		// Equal X and Y scales keep the ring round.
		canvasNode.setScale(scale, scale);
	}
	
	@Override
	protected Collection<String> getFeatureTypes() {
		return FeatureTools.getTypes(sequence);
	}
	
	@Override
	public Sequence getSequence() {
		return sequence;
	}
	
	@Override
	public Alphabet getAlphabet() {
		return sequence.getAlphabet();
	}
	
	@Override
	public final boolean hasSelection() {
		// False before initialisation and when the selection is empty.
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
	public boolean canEdit(Class<?>[] classes) {
		// Exactly one class is accepted, and it must be a nucleotide sequence or a subtype.
		return classes != null && classes.length == 1 && NucleotideSequence.class.isAssignableFrom(classes[0]);
	}
	
	@Override
	public String getSideTitle() {
	    return "Circular";
	}
	
	@Override
	public String getName() {
		return "Circular View";
	}
	
	@Override
	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("editors/circular");
	}
	
	public double getVersion() {
		return 1;
	}
	
	@Override
	public String getClassKey() {
		// The key is a fixed string and does not follow this class's name.
		return "com.zalvevio.plugins.editors.graphics.circular.CircularSequenceEditor";
	}
	
	@Override
	public SequenceLayoutView createSequenceLayoutView() {
		return new SequenceLayoutView(getLayoutModel(), false) {
			private static final long serialVersionUID = -1205921700788276016L;

			@Override
			protected void setPanel() {
				// Tick options come first, ticks on the positive strand only for a nucleotide
				// model, then the label and formatter.
				panel = new ParameterPanel();
				panel.addPair(isTickedBox);
				panel.addPair(tickPair);
				if (((SequenceLayoutModel) getModel()).isNucleotide()) {
					panel.addPair(ticksOnPositiveStrandBox);
				}
				panel.addPair(new JLabel("Sequence label"));
				panel.addPair(sequenceFormatterBox);
			}
		};
	}
	
	@Override
	protected void cleanupInner() {
		// The superclass cleanup runs first; the null checks cover an editor whose initialisation
		// did not complete.
		super.cleanupInner();
		if (sequence != null) {
			sequence.removeListener(objectListener);
		}
		if (canvasNode != null) {
			canvasNode.cleanup();
		}
	}
	
	@Override
	public String getClcHelpId() {
		return "free_circular_editor";
	}
	
	private void showSelectionInfo() {
		// Posts the current selection range to the main frame.
		manager.getMainFrame().postInformation(getMessageForRegion("Selection:", sequence.getSelection().getRegion(), true, true));
	}
	
	@Override
	protected String getMessageForPositionRange(MousePositionRange mousePositionRange) {
		// Hover messages name the sequence and the position range under the mouse.
		return getMessageForRegion("Sequence: "+sequence.getName()+". Position:", mousePositionRange.asRegion(), true, false);
	}
	
	@Override
	protected void objectHighlighted(Object newObject, Object oldObject) {
		super.objectHighlighted(newObject, oldObject);
		// When the highlight moves off the selection, the selection info is posted again so the
		// status line shows it once more.
		if (oldObject instanceof SequenceSelection) {
			showSelectionInfo();
		}
	}
	
	@Override
	public int getPreferredLocation() {
		return 20;
	}

	@Override
	public void transferUserStateFrom(Class<? extends Editor> sourceType, Serializable state) {
		// State from any sequence editor type is taken directly; state from other types goes
		// through the superclass.
		if (SequenceEditor.class.isAssignableFrom(sourceType)) {
			transferUserState(state);
		} else {
			super.transferUserStateFrom(sourceType, state);
		}
	}
}
