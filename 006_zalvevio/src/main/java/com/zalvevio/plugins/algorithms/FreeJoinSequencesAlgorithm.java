/*
 * Joins the selected input sequences into one new sequence, in an order the user can change on a
 * wizard page, and records a history entry that refers to every input object. setObjects keeps
 * orderedSequences in step with the input, setNewOrder records the user's ordering, and calculate
 * hands that list to SequenceTools.joinSequences together with the activity. The single result is
 * held in output until getOutputObjects wraps it in a one-element array.
 */
package com.zalvevio.plugins.algorithms;

import com.zalvevio.api.base.tools.SequenceEvaluator;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.algorithms.JoinSequencesAlgorithm;
import com.zalvevio.api.free.algorithms.framework.AbstractSequenceInputAlgorithm;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.wizard.AlgorithmWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.wizards.JoinSequencesView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FreeJoinSequencesAlgorithm  extends AbstractSequenceInputAlgorithm implements JoinSequencesAlgorithm  {

    private ClcObject output;
    private final WorkbenchManager manager;
    private JoinSequencesView view;
    /**
     * Null until setObjects or setNewOrder runs; calculate passes it on as is, so one of those
     * must come first.
     */
    private List<Sequence> orderedSequences = null;
    /**
     * Once setNewOrder sets this, later setObjects calls merge with the user's order instead of
     * replacing it.
     */
    private boolean orderSet = false;

    public boolean isCommitable() {
        return true;
    }

    public void calculate() {
        Sequence joinedSequence = null;
        try {
            joinedSequence = SequenceTools.joinSequences(orderedSequences, this.getActivity());
        } catch (InterruptedException e) {
            return;
        }

        joinedSequence.setDirty(true);
        //Create history
        HistoryEntry entry = new HistoryEntry("Joined Sequence Created", manager);
        // A stop request at this point discards the joined sequence and leaves output unset.
        if (shouldStop())
            return;
        ClcObject[] inputs = getInputObjects();
        for (int i = 0; i < inputs.length; i++) {
            entry.addReferredObject(inputs[i]);
        }
        joinedSequence.addHistory(entry);

        joinedSequence.endNoUndoBlock();

        output = joinedSequence;
    }

    public WorkbenchManager getManager() {
        return manager;
    }


    public ClcWizardStepView getStepView(int stepIndex, ClcWizardStepModel stepModel) {
        if (stepIndex == 0) {
            // Only step 0 has a view; every other index gets null.
            ClcWizardStepView view = new JoinSequencesView(stepModel);
            return view;
        }
        return null;
    }

    public ClcObject[] getOutputObjects() {
        ClcObject[] c = new ClcObject[1];
        c[0] = output;
        return c;
    }

    public Class<?>[] getOutputTypes() {
        return new Class[] {Sequence.class};
    }

    public FreeJoinSequencesAlgorithm(WorkbenchManager manager){
        this.manager = manager;
    }

    public ClcWizardStepModel getFirstWizardStepModel(WorkbenchManager manager, ClcWizardStepModel nextStep) {
        AlgorithmWizardStepModel model = new AlgorithmWizardStepModel(this, manager, nextStep);
        // The view is kept in the field as well as attached to the model.
        view = new JoinSequencesView(model);
        model.setView(view);
        return model;
    }

    public void setToDefault() {
    }

    public List<Sequence> getOrderedSequences() {
        return orderedSequences;
    }

    @Override
    public void setObjects(ClcObject[] objects) {
        super.setObjects(objects);
        if (!orderSet) {
            orderedSequences = getAllSequences();
        } else {
            // Example: with ordered A,B,C and new input C,D,A, the set starts as A,B,C, retainAll
            // leaves A,C and addAll appends D, giving A,C,D. Surviving sequences keep the user's
            // order and new ones go at the end.
            Set<Sequence> existingSequences = new LinkedHashSet<Sequence>(orderedSequences);
            List<Sequence> newSequences = getAllSequences();
            existingSequences.retainAll(newSequences);
            existingSequences.addAll(newSequences);
            orderedSequences = new ArrayList<Sequence>(existingSequences);
        }
    }

    /**
     * The list is stored as given, without a copy.
     */
    public void setNewOrder(List<Sequence> newOrder) {
        orderedSequences = newOrder;
        orderSet = true;
    }

    public SequenceEvaluator getSequenceEvaluator() {
        return SequenceTools.KEEP_ALL;
    }

    public int getOutputObjectsCount() {
        return 1;
    }
}
