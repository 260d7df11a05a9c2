/*
 * Deletes the current sequence selection from the sequence editor as one edit. setContext enables
 * the action only when a non-empty selection exists. execute asks for residue insert/delete
 * permission, may warn about strand handling, and builds a history entry. It then counts features
 * from the selection start to the sequence end, and that count decides between two paths. The
 * normal path deletes directly inside an undo block; the expensive path asks for confirmation and
 * runs under a busy window with undo turned off. The deletion itself lives in a Runnable so that
 * both paths share it.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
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

import javax.swing.JOptionPane;

public class DeleteSequenceSelectionAction extends AbstractSequenceTypeFeatureAction {


    private static final long serialVersionUID = 1540778986517594286L;
    public static final String PLUGIN_GROUP = "free";

    public DeleteSequenceSelectionAction() {
        
    }

    /**
     * Performs only the superclass initialisation, without joining the action groups that init
     * adds.
     */
    public void initAction(WorkbenchManager manager) {
        super.init(manager);
    }

    /**
     * Registers the same instance in both the single-sequence and sequence-list selection edit
     * groups, so the action appears in both editors' menus.
     */
    public void init(WorkbenchManager manager) {
        super.init(manager);
        manager.getActionManager().findActionGroup("SequenceSelectionEditActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceListSelectionEditActionGroup").addAction(this);
    }

    /**
     * Sets the tooltip and enabled state; the explanatory tooltip is cleared once the action
     * becomes usable.
     */
    public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo) {
        super.setContext(editor, sequence, featureInfo);
        if(sequence == null) {
            putValue(SHORT_DESCRIPTION, "No sequence selected");
            setEnabled(false);
            return;
        }
        Region r = sequence.getSelection().getRegion();
        // A null region and a zero-size region both count as an empty selection and disable the
        // action.
        if(r != null && r.getSize() != 0) {
            putValue(SHORT_DESCRIPTION, null);
            setEnabled(true);
        } else {
            putValue(SHORT_DESCRIPTION, "Cannot delete empty sequence selection");
            setEnabled(false);
        }
    }

    @Override
    public String getName() {
        return "Delete Selection";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public int getPreferredMenuLocation() {
        // Menu ordering weight; the edit action uses 10, so this item sorts after it.
        return 12;
    }

    public static final String CLASS_KEY;

    static {
        CLASS_KEY = String.valueOf("DeleteSequenceSelectionAction");
    }

    /**
     * The permission check runs first, so a refusal returns before any warning, history entry or
     * change is made.
     */
    protected void execute(ActionEvent actionEvent) throws PersistenceException {
        try {
            if(PermissionToolsUi.seekPermission(
                    sequence,
                    Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
                    sequence,
                    manager.getCurrentMainFrame()
                    ) == false) {
                return;
            }
        } catch(PersistenceException ex) {
            throw ex;
        }
        // On a double-stranded view, a selection on a specific strand is still deleted on both
        // strands; the warning is shown once, at the first stranded interval found.
        if(editor.getLayoutModel().isDoubleStranded()) {
            Iterator it = sequence.getSelection().getRegion().getIntervalIterator();
            while(it.hasNext()) {
                Interval interval = (Interval)it.next();
                try {
                    if(interval.getStrand() != Region.STRAND_UNDEFINED) {
                        ClcMessages.showWarning(
                                manager.getCurrentMainFrame(),
                                "The selection will be deleted as if both strands were selected",
                                "Delete"
                                );
                        break;
                    }
                } catch(PersistenceException ex) {
                    throw ex;
                }
            }
        }

        // Overlapping intervals are merged and sorted so that no residue is deleted twice and the
        // reverse-order deletion below stays correct.
        final Region orderedRegion = RegionTools.getOrderedRegionWithoutOverlaps(sequence.getSelection().getRegion());
        // The strand is dropped, matching the warning that deletion affects both strands.
        final Region region = orderedRegion.getRegionOnStrand(Region.STRAND_UNDEFINED);
        final HistoryEntry entry = new HistoryEntry("Deleted selection", manager);
        try {
            entry.addParameterEntry("Region", region.toUserString());
            // Only selections under 200 residues have their text stored in the history, which
            // keeps large deletions from bloating the history entry.
            if(region.getSize() < 200) {
                entry.addParameterEntry("Sequence deleted", sequence.getSubsequence(
                        region).getString());
            }
        } catch(PersistenceException ex) {
            throw ex;
        }
        //check if we need a warning message
        final AtomicBoolean expensiveOperation = new AtomicBoolean(false);
        // Counts features from the start of the first interval to the sequence end; more than
        // 10000 marks the deletion as expensive.
        int featureCount = sequence.getFeatureCount((String)null, region.getFirstPos().getMin(), sequence.
                getLength());
        try {
            if(featureCount > 10000) {
                expensiveOperation.set(true);
            }
        } catch(PersistenceException ex) {
            throw ex;
        }
        

        // Holds the deletion shared by the direct and busy-window paths; the start and end block
        // calls must pair up on the same branch of expensiveOperation.
        final Runnable runnable = new Runnable() {

            public void run() {
                if(expensiveOperation.get()) {
                    sequence.startNoUndoBlock();
                    sequence.startEventBlock();
                } else {
                    sequence.startUndoAndEventBlock("delete selection");
                }
                //add the audit trail information
                AuditHelper.addAuditInformation(manager, sequence, entry, collapseRegionToStarts(region));
                // The audit information is recorded against the deletion points before any symbols
                // are removed.
                List allIntervals = new LinkedList();
                Iterator it = orderedRegion.getIntervalIterator();
                while(it.hasNext()) {
                    //collect the intervals in reverse order so deletion proceeds from the end
                    allIntervals.add(0, it.next());
                }
                // Deleting from the last interval backwards keeps the earlier intervals' positions
                // valid; deleting an earlier interval first would shift every later interval left.
                Iterator deleteIterator = allIntervals.iterator();
                while(deleteIterator.hasNext()) {
                    Interval interval = (Interval)deleteIterator.next();
                    int min = interval.getFirstPos().getMin();
                    int max = interval.getLastPos().getMax();
                    sequence.deleteSymbols(min, max);
                }
                // The history entry is added inside the block so it belongs to the same undoable
                // or event-grouped change.
                sequence.addHistory(entry);
                if(expensiveOperation.get()) {
                    sequence.endEventBlock();
                    sequence.endNoUndoBlock();
                } else {
                    sequence.endUndoAndEventBlock();
                }
            }
        };

        // An expensive deletion runs only after the user confirms with OK; cancelling leaves the
        // sequence untouched.
        if(expensiveOperation.get()) {
            //show warning message
            try {
                if(JOptionPane.showConfirmDialog(getManager().getCurrentMainFrame(), 
                        "The deletion may take a long time\n" +
                        "and undo will not be possible.\n" +
                        "Proceed with deletion?", "Deletion Selection",
                        JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                    BusyWindow.showBusyMessage("Deleting selection", manager.getCurrentMainFrame(), runnable);
                }
            } catch(PersistenceException ex) {
                throw ex;
            }
        
        } else {
            // The normal case runs synchronously on the calling thread.
            runnable.run();
        }



    }

    /**
     * Turns each interval into a zero-length point at its start, keeping the strand, because the
     * deleted residues no longer exist afterwards; for example, an interval 5..12 becomes 5..5.
     */
    private Region collapseRegionToStarts(Region region2) {
        List intervals = new ArrayList();
        Iterator it = region2.getIntervalIterator();
        while(it.hasNext()) {
            Interval interval = (Interval)it.next();
            int start = interval.getFirstPos().getMin();
            int end = start;
            Interval newInterval = Interval.createSimple(start, end, interval.getStrand());
            intervals.add(newInterval);
        }
        Region newRegion = new Region(intervals);
        return newRegion;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("editoractions/delete_selection");
    }


}
