/*
 * A modal dialog that lets the user pick one sequence from a sequence list and insert it into a
 * target sequence between two flanking intervals that a subclass supplies. The constructor fills a
 * combo box with the list's names in iterator order, so the selected combo index is the list index
 * that confirmPressed reads back. Confirming checks edit permission on the chosen sequence and
 * runs the insertion as one undoable step. On success it records a history entry; it keeps the
 * dialog open when permission is refused or the ends do not match.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.util.bioinformatics.restriction.RestrictionSiteTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.slf4j.Logger;

@Deprecated
public abstract class InsertSequenceDialog extends ClcDialog {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "InsertSequenceDialog");
    private static final long serialVersionUID = 745639487603192726L;

    private WorkbenchManager workbenchManager;
    private SequenceList seqList;
    /**
     * History entry that gets both sequence names and is attached to the target only after a
     * successful insertion.
     */
    private HistoryEntry he;
    private Sequence seqToInsert;
    private JComboBox<String> seqCombo;

    public InsertSequenceDialog(WorkbenchManager workbenchManager, SequenceList seqList, Sequence seqToInsert, HistoryEntry he) {
        super(workbenchManager.getCurrentMainFrame(), "Select", "Cancel", "Help");
        this.workbenchManager = workbenchManager;
        this.he = he;
        this.seqList = seqList;
        this.seqToInsert = seqToInsert;

        // The array size comes from size(), and the iterator is advanced exactly that many times,
        // so names[i] is the name of list sequence i.
        String[] names = new String[seqList.size()];
        MovableSequenceIterator it = seqList.getSequenceIterator();
        for (int i = 0; i < names.length; i++) {
            names[i] = it.next().getName();
        }
        seqCombo = new JComboBox<String>(names);
        StandardLayout layout = new StandardLayout();
        layout.addComps(new JLabel("Select sequence to insert"), seqCombo);
        setComponent(layout);
        pack();
        this.setModal(true);

        // Binds the help button through the help broker to the "SequenceListCanvasAddAction" help
        // topic.
        workbenchManager.getHelpBroker().enableHelpOnButton(getHelpButton(), HelpFetcher.fetchHelpReference("SequenceListCanvasAddAction"), workbenchManager.getHelpBroker().getHelpSet());
        setLocationRelativeTo(getOwner());
    }

    /**
     * Does nothing itself; the constructor binds the help button through the help broker.
     */
    protected void helpPressed() {
    }

    @Override
    protected void confirmPressed() {
        try {
            Sequence sourceSeq = seqList.getSequence(seqCombo.getSelectedIndex());
            // Returning before super.confirmPressed() leaves the dialog open when permission is
            // not granted.
            if (!PermissionToolsUi.seekPermission(sourceSeq, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, sourceSeq, workbenchManager.getCurrentMainFrame())) {
                return;
            }
            // The insertion and the history update share one undo and event block, which is closed
            // on both the success and the mismatch path below.
            seqList.startUndoAndEventBlock("insert sequences");
            boolean inserted = RestrictionSiteTools.insertSequence(seqToInsert, getLeftInterval(), getRightInterval(), sourceSeq);
            if (inserted) {
                he.addParameterEntry("Sequence", seqToInsert.getName());
                he.addParameterEntry("Inserted sequence", sourceSeq.getName());
                seqToInsert.addHistory(he);
            }
            seqList.endUndoAndEventBlock();
            // The error is shown only after the block is closed, and returning here keeps the
            // dialog open so another sequence can be chosen.
            if (!inserted) {
                ClcMessages.showError(this, "Error", "Cannot insert since overhanging ends do not match. Use the \"Sequence details\" in the side panel to see the ends.");
                return;
            }
        } catch (PersistenceException e) {
            // A persistence failure is only logged; control then falls through, and the dialog
            // closes as it does on success.
            logger.error("", e);
        }
        super.confirmPressed();
    }

    /**
     * Get the interval to the left of the insertion point.
     */
    protected abstract Interval getLeftInterval() throws PersistenceException;

    /**
     * Get the interval to the right of the insertion point.
     */
    protected abstract Interval getRightInterval() throws PersistenceException;
}
