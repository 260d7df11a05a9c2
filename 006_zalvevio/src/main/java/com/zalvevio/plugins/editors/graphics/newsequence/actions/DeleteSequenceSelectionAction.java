/*
 * Action that deletes the selected residues of a sequence, treating the selection as covering both
 * strands. setContext enables it only for a sequence with a non-empty selection and otherwise sets
 * a tooltip giving the reason. execute checks edit permission, warns if a double-stranded layout
 * has strand-specific intervals, orders the selection without overlaps and records a history
 * entry. It then deletes intervals from last to first inside an event block. With more than 10000
 * features from the selection start to the sequence end, the user must confirm, undo is off and
 * the work runs in a busy window.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.audit.AuditHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.JOptionPane;

public class DeleteSequenceSelectionAction extends AbstractSequenceTypeFeatureAction {

	/**
	 * Feature count above which the deletion runs without undo, behind a confirm dialog and a busy
	 * window.
	 */
	private static final int FEATURE_COUNT_WARNING = 10000;

	private static final long serialVersionUID = 1540778986517594286L;

	public static final String PLUGIN_GROUP = "free";
	public static final String ID= String.valueOf( "DeleteSequenceSelectionAction" );

	/**
	 * Same set-up as init, but the action is not added to any menu group.
	 */
	public void initNoRegistering(WorkbenchManager manager) {
		super.init(manager);
	}

	public void init(WorkbenchManager manager) {
		super.init(manager);
		manager.getActionManager().findActionGroup("SequenceSelectionEditActionGroup").addAction(this);
		manager.getActionManager().findActionGroup("SequenceListSelectionEditActionGroup").addAction(this);
	}

	public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo) {
		super.setContext(editor, sequence, featureInfo);
		if(sequence == null) {
			putValue(Action.SHORT_DESCRIPTION, "No sequence selected");
			setEnabled(false);
			return;
		}
		Region r = sequence.getSelection().getRegion();
		// A null region and a zero-size region both disable the action with the same tooltip.
		if(r == null || r.getSize() == 0) {
			putValue(Action.SHORT_DESCRIPTION, "Cannot delete empty sequence selection");
			setEnabled(false);
			return;
		}
		// Clearing SHORT_DESCRIPTION removes a reason left from an earlier context.
		putValue(Action.SHORT_DESCRIPTION, null);
		setEnabled(true);
	}

	public String getName() {
		return "Delete Selection";
	}

	public double getVersion() {
		return 1.0d;
	}

	public String getClassKey() {
		return ID;
	}

	public int getPreferredMenuLocation() {
		return 12;
	}

	protected void execute(ActionEvent e) throws PersistenceException {

		// Permission checks
		if(!PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, sequence, manager.getCurrentMainFrame()))
			return;
		// The editor is cast to read its layout; strandedness is checked only in a double-stranded
		// layout.
		SequenceTypeCanvasRendererContext context = (SequenceTypeCanvasRendererContext) editor;
		if(context.getEditorModel().getLayoutModel().isDoubleStranded()) {
			Iterator<Interval> ii = sequence.getSelection().getRegion().getIntervalIterator();
			while(ii.hasNext()) {
				Interval i = ii.next();
				// At most one warning is shown, because the loop stops at the first interval with
				// a defined strand; the deletion still goes ahead.
				if(i.getStrand() != Region.STRAND_UNDEFINED) {
					ClcMessages.showWarning(manager.getCurrentMainFrame(),
							"The selection will be deleted as if both strands were selected", "Delete");
					break;
				}
			}
		}

		// The deletion loop below works on orderedSelection, while region, the same selection on
		// STRAND_UNDEFINED, feeds the history entry, the feature count and the audit record.
		Region orderedSelection = RegionTools.getOrderedRegionWithoutOverlaps(sequence.getSelection().getRegion());
		final Region region = orderedSelection.getRegionOnStrand(Region.STRAND_UNDEFINED);
		
		final HistoryEntry entry = new HistoryEntry("Deleted selection", manager);
		entry.addParameterEntry("Region", region.toUserString());
		// For example, a 150-residue selection records its residues, while a 200-residue selection
		// records only its region.
		if(region.getSize() < 200) // Only store the deleted residues for small selections
			entry.addParameterEntry("Sequence deleted", sequence.getSubsequence(region).getString());

		// An AtomicBoolean lets the anonymous Runnable read a flag that is decided after the
		// variable is declared; it is set only here, before the worker exists.
		final AtomicBoolean expensiveOperation = new AtomicBoolean(false);
		// Counts features between the selection's first position and the sequence end; a count
		// above FEATURE_COUNT_WARNING selects the slow path.
		int featuresAffected = sequence.getFeatureCount((String) null, region.getFirstPos().getMin(), sequence.getLength());
		if(featuresAffected > FEATURE_COUNT_WARNING)
			expensiveOperation.set(true);

		Runnable deletionWorker = new Runnable() {
			public void run() {
				if(expensiveOperation.get()) {
					// On the slow path undo recording is suspended and only events are batched, as
					// the confirm dialog warns.
					sequence.startNoUndoBlock();
					sequence.startEventBlock();
				} else {
					// On the fast path the audit, the deletions and the history form one undoable
					// step.
					sequence.startUndoAndEventBlock("delete selection");
				}
				// The audit gets the region reduced to a single position at each interval start,
				// built by getRegionWithZeroSizedIntervals.
				AuditHelper.addAuditInformation(manager, sequence, entry, getRegionWithZeroSizedIntervals(region));				
				// delete from the last interval backwards so earlier positions are not shifted
				List<Interval> intervals = new LinkedList<Interval>();
				Iterator<Interval> ii = orderedSelection.getIntervalIterator();				
				while(ii.hasNext()) {
					intervals.add(0, ii.next());					
				}
				// For example, intervals 10..19 and 40..49 are deleted as 40..49 first; deleting
				// 10..19 first would move the second interval to 30..39.
				for(Interval interval : intervals) {
					int startSelection = interval.getFirstPos().getMin();
					int endSelection = interval.getLastPos().getMax();
					sequence.deleteSymbols(startSelection, endSelection);
				}
				sequence.addHistory(entry);
				// Blocks are closed in the reverse order they were opened.
				if(expensiveOperation.get()) {
					sequence.endEventBlock();
					sequence.endNoUndoBlock();
				} else {
					sequence.endUndoAndEventBlock();
				}
			}
		};

		// Cancelling the dialog returns before the worker has run, so nothing has changed.
		if(expensiveOperation.get()) {
			if(JOptionPane.showConfirmDialog(getManager().getCurrentMainFrame(),
					"The deletion may take a long time\nand undo will not be possible.\nProceed with deletion?",
					"Deletion Selection", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
				return;
			// On the slow path the worker runs through BusyWindow; on the fast path it runs
			// directly on the calling thread.
			BusyWindow.showBusyMessage("Deleting selection", manager.getCurrentMainFrame(), deletionWorker);
		} else {
			deletionWorker.run();
		}

	}

	/**
	 * Keeps each interval's start and strand but collapses it to that start, e.g. 10..19 becomes
	 * createSimple(10, 10) on the same strand.
	 */
	private Region getRegionWithZeroSizedIntervals(Region region) {
		List<Interval> newIntervals = new ArrayList<Interval>();
		Iterator<Interval> intervalIterator = region.getIntervalIterator();
		while(intervalIterator.hasNext()) {
			Interval currentInterval = intervalIterator.next();
			int min = currentInterval.getFirstPos().getMin();
			newIntervals.add(Interval.createSimple(min, min, currentInterval.getStrand()));
		}
		return new Region(newIntervals);
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/delete_selection");
	}
}
