/*
 * Drives the object-selection dialog that AddSequenceToListAction opens for one sequence list.
 * getRestrictor limits what can be picked to the list's sequence kind. When the dialog finishes,
 * finish counts the sequences to be added. Above EditorThresholds.TOO_MANY_CHILDREN it asks
 * whether to continue without undo. It then hands a SequenceAddTask to BusyWindow to run.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.wizard.SelectObjectsWizardModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * Selection of the sequences to be added to the list. If the sequence list is a protein sequence
 * list, only proteins can be added, otherwise only nucleotide sequences.
 */
class SequenceSelectionModel extends SelectObjectsWizardModel {

    /**
     * Built on the first getRestrictor call and reused afterwards, because the target list's type
     * does not change.
     */
    private MultiSelectRestrictor restrictor = null;

    final SequenceList seqlist;

    final AddSequenceToListAction action;

    SequenceSelectionModel(AddSequenceToListAction action, WorkbenchManager manager, String actionKey, boolean isSelectionAL, SequenceList seqlist) {
        super(manager, actionKey, isSelectionAL);
        this.action = action;
        this.seqlist = seqlist;
    }

    public MultiSelectRestrictor getRestrictor() {
        if(restrictor == null) {
            Class< ? > cls[] = null;
            // Any list that is not a ProteinSequenceList gets the nucleotide classes, so every
            // non-protein list accepts only nucleotide sequences and nucleotide lists.
            if(seqlist instanceof ProteinSequenceList)
                cls = new Class< ? >[] { ProteinSequence.class, ProteinSequenceList.class };
            else
                cls = new Class< ? >[] { NucleotideSequence.class, NucleotideSequenceList.class };
            restrictor = new MultiSelectClassRestrictor(cls, "Select sequences");
        }
        return restrictor;
    }

    public String getDescription() {
        return "Add sequences to list";
    }

    @Override
    public void finish() {
        super.finish();
        // action.wizardModel is this model, assigned in AddSequenceToListAction.execute before the
        // dialog was shown.
        ClcObject[] objs = action.wizardModel.getSelectedObjects();
        int sequenceCount = countObjects(objs);
        boolean useUndo = true;
        // The test is strictly greater than. A count equal to the threshold still keeps undo.
        if(sequenceCount > EditorThresholds.TOO_MANY_CHILDREN) {
            // A return value of 1 continues with undo turned off. Any other answer returns early
            // and adds nothing.
            if(1 == ClcMessages.showConfirm(getManager().getCurrentMainFrame(), "Adding more than " + EditorThresholds.TOO_MANY_CHILDREN
                    + " sequences cannot be undone. Continue with operation?", "Undo not possible", 1))
                useUndo = false;
            else
                return;
        }
        startAdding(seqlist, sequenceCount, useUndo);
    }

    private void startAdding(SequenceList target, int sizeOfOperation, boolean useUndo) {
        SequenceAddTask addTask = new SequenceAddTask(this, useUndo, target, sizeOfOperation);
        BusyWindow.showBusyMessage("Adding sequences", getManager().getCurrentMainFrame(), addTask);
    }

    /**
     * Counts each SequenceList as its size and every other object as one. For example, a
     * 3-sequence list plus two single sequences gives 5.
     */
    private int countObjects(ClcObject[] objs) {
        int sum = 0;
        for(int i = 0; i < objs.length; ++i) {
            ClcObject obj = objs[i];
            if(obj instanceof SequenceList)
                sum += ((SequenceList)obj).size();
            else
                ++sum;
        }
        return sum;
    }
}
