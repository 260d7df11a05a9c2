/*
 * Opens the current alignment selection as a new view in a bottom split of the editor area.
 * setContext enables the action only when some selected interval has nonzero length. execute
 * extracts the selection into a new alignment and strips columns made only of gaps. It then opens
 * either the single remaining sequence or the whole alignment. Afterwards it copies the source
 * editor's state and shifts the ruler start on the event queue.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * <code>OpenAlignmentSelectionInNewViewAction</code>
 * opens the selection of an alignment in a new view.
 */

public class OpenAlignmentSelectionInNewViewAction extends AbstractSequenceTypeFeatureAction {
	private static final long serialVersionUID = 725128096572040713L;

	public static final String PLUGIN_GROUP = "free";


	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// The action is listed in the alignment selection open group.
		manager.getActionManager().findActionGroup("AlignmentSelectionOpenActionGroup").addAction(this);
	}


	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo) {
		super.setContext(editor, sequence, featureInfo);
		// Check that we can open this, ie not empty selection
		Region region = featureInfo.region;
		// Enables the action as soon as any interval has a positive maximum length. Falling out of
		// the loop means every interval is empty, including a region with no intervals at all.
		for (Iterator<Interval> i = region.getIntervalIterator(); i.hasNext();) {
			Interval interval = i.next();
			if (interval.getMaxLength() > 0) {
				putValue(Action.SHORT_DESCRIPTION, null);
				setEnabled(true);
				return;
			}
		}
		putValue(Action.SHORT_DESCRIPTION, "Cannot open selection of length 0");
		setEnabled(false);
	}


	@Override
	public String getName() {
		return "Open Selection in New View";
	}


	@Override
	public int getPreferredMenuLocation() {
		return 20;
	}


	@Override
	protected void execute(ActionEvent event) throws PersistenceException {
		Alignment alignment = ((AlignmentCanvasRendererContext) (AlignmentEditor) editor).getEditorModel().getAlignment();
		// A null result means there is nothing to open, so the method stops without changes.
		Alignment newAlignment = alignment.extractSelection();
		if (newAlignment == null) {
			return;
		}
		// The selection's first column in the source alignment is captured here and later used to
		// offset the new view's tick start.
		int regStart = alignment.getSelection().getRegion().getFirstPos().getMin();
		// Make regions for any columns consisting only of gaps
		List<Interval> intervals = new ArrayList<Interval>();
		// pos is -1 when no gap run is open. Otherwise it is the column where the current all-gap
		// run began.
		int pos = -1;
		for (int i = 0; i < newAlignment.getLength(); i++) {
			boolean allGaps = true;
			// A column is all gaps when no sequence reports a position of zero or more there.
			int[] index = newAlignment.getSequencePositions(i);
			for (int j = 0; j < index.length; j++) {
				if (index[j] >= 0) {
					allGaps = false;
					break;
				}
			}
			if (allGaps && pos == -1) {
				pos = i;
			} else if (!allGaps && pos >= 0) {
				// Closes a run when a non-gap column follows. If columns 2 and 3 are all gaps and
				// column 4 is not, this adds the interval from 2 to 4.
				intervals.add(new SimpleInterval(SimplePosition.valueOf(pos), SimplePosition.valueOf(i)));
				pos = -1;
			}
		}
		if (pos >= 0) {
			// A run still open at the end is closed at the alignment length.
			intervals.add(new SimpleInterval(SimplePosition.valueOf(pos), SimplePosition.valueOf(newAlignment.getLength())));
		}
		if (intervals.size() > 0) {
			// The removal happens in a no-undo block, so the new alignment starts with the
			// stripped columns as its baseline. The removal is still recorded in its history.
			newAlignment.startNoUndoBlock();
			Region reg = new Region(intervals);
			HistoryEntry entry = new HistoryEntry("Remove columns", manager);
			entry.addParameterEntry("Intervals", reg.toUserString());
			AlignmentTools.removeColumns(newAlignment, reg);
			newAlignment.addHistory(entry);
			newAlignment.endNoUndoBlock();
		}
		// If empty, return without opening a view
		if (newAlignment.getLength() == 0) {
			return;
		}
		// When there is no current editor area, the alignment is built but no view opens.
		EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
		if (ea != null) {
			final Editor e;
			// With a single sequence, that sequence is detached from its container and opened on
			// its own. It gets " selection" added to its name and "_selection" added to its
			// accession, and its pending undo edits are discarded.
			if (newAlignment.getSequenceCount() == 1) {
				Sequence sequence = newAlignment.getSequence(0);
				sequence.setContainerObject(null);
				sequence.setName(sequence.getName() + " selection");
				sequence.setAccession(sequence.getAccession() + "_selection");
				sequence.getUndoManager().discardAllEdits();
				e = ea.doBottomSplit(new ClcObject[]{newAlignment.getSequence(0)});
			} else {
				e = ea.doBottomSplit(new ClcObject[]{newAlignment});
			}
			// The state copy and tick shift are queued on the Swing event thread to run after the
			// current event finishes. The instanceof checks also skip them when the split returned
			// no editor.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					if (e instanceof AbstractGraphicsEditor) {
						((AbstractGraphicsEditor) e).setState(editor.getState());
					}
					if (e instanceof SequenceTypeEditor) {
						SequenceTypeEditorModel editorModel = ((SequenceTypeCanvasRendererContext) e).getEditorModel();
						int ts = editorModel.getLayoutModel().getTickStart();
						// The tick start is lowered by the selection's first column, so with
						// regStart 100 a tick start of 0 becomes -100.
						ts -= regStart;
						editorModel.getLayoutModel().setTickStart(ts);
					}
				}
			});
		}
	}


	@Override
	public double getVersion() {
		return 1;
	}


	@Override
	public String getClassKey() {
		return "OpenAlignmentSelectionInNewViewAction";
	}


	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/open_selection_in_new_view");
	}
}
