/*
 * Inserts another sequence into the current sequence at a restriction enzyme cut site, using a
 * two-step cloning wizard. setContext enables the action only for sequences without trace data.
 * execute builds the first step model and the second step model and links them, so that leaving
 * the first step copies the user's choices into the second. It wraps both in a wizard model whose
 * start and end intervals come from the enzyme's cut offsets and the hit position, then shows the
 * dialog. After setVisible returns and the user approves, it rewrites the linear or circular
 * sequence inside one undo block and records history.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
import com.zalvevio.api.clc.util.bioinformatics.restriction.RestrictionSiteTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

public class InsertSequenceAtRestrictionSiteAction extends AbstractSequenceCutterAction {

    private static final long serialVersionUID = 1L;

    /**
     * First wizard step, where the insert sequence and its cut rows are chosen; execute reads it
     * again after the dialog returns.
     */
    private InsertSequenceStepModel wizard;
    /**
     * Second wizard step; the anonymous first step reads this field in stepExited, so it must be
     * assigned before the dialog is shown.
     */
    private InsertVectorAdaptStepModel insertWizard;

    @Override
    public void setContext(SequenceListEditor editor, RestrictionSiteInfoProvider sequenceCutters, RestrictionSite cutter) {
        super.setContext(editor, sequenceCutters, cutter);
        // Editing is refused whenever the sequence carries trace data, and the tooltip below gives
        // the reason.
        setEnabled(!TraceDataTools.hasTraceData(cutter.sequence));
        if (!isEnabled()) {
            putValue(SHORT_DESCRIPTION, "Cannot edit sequences with trace data");
            setEnabled(false);
            return;
        }
    }

    protected void execute(ActionEvent event) {
        if (!PermissionToolsUi.seekPermission(site.sequence, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
            site.sequence, manager.getCurrentMainFrame()))
            return;
        SequenceList sequenceList = ((SequenceListEditor) editor).getSequenceList();

        // Every sequence in the edited list becomes a candidate insert in the first step.
        List allSequences = SequenceTools.getSequences(SequenceType.ALL, new Object[]{sequenceList});
        // The history entry is built up front so the enzyme name can be recorded, but it is
        // attached to the sequence only on approval.
        HistoryEntry historyEntry = new HistoryEntry("Sequence inserted at restriction site", manager);
        // Copied into final locals so the anonymous step and wizard models below can use them.
        final SequenceCutter cutter = this.site.cutter;
        final RestrictionHit hit = this.site.hit;

        historyEntry.addParameterEntry("Enzyme", cutter.getName());

        wizard = new InsertSequenceStepModel() {

            @Override
            public void stepExited() {
                // Slot 0 of the insert array holds the chosen insert; with nothing chosen the
                // second step is left untouched.
                if (getInsertSequenceArray()[0] != null) {
                    insertWizard.setSequences(Arrays.asList(getInsertSequenceArray()));
                    insertWizard.setInsertStart(getStartRow());
                    insertWizard.setInsertEnd(getEndRow());
                    insertWizard.setInsertCutStart(getStartDetailRow());
                    insertWizard.setInsertCutEnd(getEndDetailRow());
                    insertWizard.setVectorCutStart(getStartPosition());
                    insertWizard.setVectorCutEnd(getEndPosition());
                    // Rows are recomputed only after all six row and position bounds have been
                    // set.
                    insertWizard.computeRows();
                    // The second step's view is refreshed only when the chosen sequence differs
                    // from the one remembered on the previous exit; on the first exit nothing is
                    // remembered, so no refresh happens.
                    if (getVectorSequence() != null && !getVectorSequence().equals(getInsertSequenceArray()[0])) {
                        insertWizard.refreshView();
                    }
                    // Remembers the current choice so the next exit can detect a change.
                    setVectorSequence(getInsertSequenceArray()[0]);
                }
            }
            
        };
        wizard.setView(new CloningInsert1WizardStepView(wizard, site.sequence));
        wizard.setSequences(allSequences);

        // Created after the first step's class is defined but before the dialog runs, which is
        // when stepExited first fires.
        insertWizard = new InsertVectorAdaptStepModel(site.sequence);
        insertWizard.setView(new CloningInsert2WizardStepView(insertWizard));
        wizard.setNextStep(insertWizard);

        CloningWizardModel wizardModel = new CloningWizardModel(getManager(), wizard, "Insert Sequence at This " + cutter.getName() + " Site", "InsertSequence") {
            @Override
            protected Interval getStartInterval() throws PersistenceException {
                int minPos = -1;
                int maxPos = -1;
                if (hit.isOnPosStrand()) {
                    minPos = cutter.getMinMinusPosition() + hit.getPos();
                    maxPos = cutter.getMinPlusPosition() + hit.getPos();
                } else {
                    minPos = cutter.getPattern().length() - cutter.getMaxPlusPosition() + hit.getPos();
                    maxPos = cutter.getPattern().length() - cutter.getMaxMinusPosition() + hit.getPos();
                }
                Interval interval = null;
                // The strand encodes which bound came first: minus when the minus-side cut lies
                // left of the plus-side cut, plus otherwise.
                if (minPos < maxPos) {
                    interval = new SimpleInterval(minPos, maxPos, Region.STRAND_MINUS);
                } else {
                    interval = new SimpleInterval(maxPos, minPos, Region.STRAND_PLUS);
                }
                return interval;
            }

            @Override
            protected Interval getEndInterval() throws PersistenceException {
                SequenceCutter cutter = InsertSequenceAtRestrictionSiteAction.this.site.cutter;
                int minPos = -1;
                int maxPos = -1;
                if (hit.isOnPosStrand()) {
                    minPos = cutter.getMaxMinusPosition() + hit.getPos();
                    maxPos = cutter.getMaxPlusPosition() + hit.getPos();
                } else {
                    minPos = cutter.getPattern().length() - cutter.getMinPlusPosition() + hit.getPos();
                    maxPos = cutter.getPattern().length() - cutter.getMinMinusPosition() + hit.getPos();
                }
                Interval interval = null;
                if (minPos < maxPos) {
                    interval = new SimpleInterval(minPos, maxPos, Region.STRAND_PLUS);
                } else {
                    interval = new SimpleInterval(maxPos, minPos, Region.STRAND_MINUS);
                }
                return interval;
            }
        };

        // Gives the second step a handle on the wizard model that supplies the two cut intervals.
        insertWizard.setModel(wizardModel);
        ClcWizardDialog insertWizardDialog = new ClcWizardDialog(getManager().getCurrentMainFrame(), wizardModel);
        insertWizardDialog.setSize(850, 530);
        insertWizardDialog.setVisible(true);

        // Check that the user has permission to edit these sequences
        if((wizard.getInsertSequenceArray()[0] != null) && (!PermissionToolsUi.seekPermission(wizard.getInsertSequenceArray()[0], Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
            wizard.getInsertSequenceArray()[0], manager.getCurrentMainFrame()))) {
                // Declining permission on the insert leaves both sequences unchanged and adds no
                // history.
                return;
        }

        // Nothing is changed unless the wizard was approved.
        if (insertWizardDialog.userHasApproved()) {
            // Groups the residue rewrite and the history entry into one undo step, closed below.
            sequenceList.startUndoAndEventBlock("insert sequences");
            // Linear and circular targets use separate tools that take the same arguments.
            if (site.sequence.isLinear()) {
                RestrictionSiteTools.replaceAndInsertSequenceWithStubsOnLinearSequence(site.sequence, insertWizard.getInsertSequence(), insertWizard.getInsertStart(),
                        insertWizard.getInsertEnd(), insertWizard.getEndFeatures(), insertWizard.getStartFeatures(), insertWizard.getSelectedFeatures(),
                        insertWizard.getAllFeatures());
            } else {
                RestrictionSiteTools.replaceAndInsertSequenceWithStubsOnCircularSequence(site.sequence, insertWizard.getInsertSequence(), insertWizard.getInsertStart(),
                        insertWizard.getInsertEnd(), insertWizard.getEndFeatures(), insertWizard.getStartFeatures(), insertWizard.getSelectedFeatures(),
                        insertWizard.getAllFeatures());
            }
            historyEntry.addParameterEntry("Sequence", site.sequence.getName());
            // Slot 0 is known to be non-null here only if the user chose an insert before
            // approving.
            historyEntry.addParameterEntry("Inserted sequence", wizard.getInsertSequenceArray()[0].getName());
            historyEntry.setComment(insertWizard.getVectorName());
            site.sequence.addHistory(historyEntry);
            sequenceList.endUndoAndEventBlock();
        }

    }

    @Override
    public String getName() {
        // Uses the same wording as the wizard title, so it depends on the enzyme of the current
        // site.
        return "Insert Sequence at This " + site.cutter.getName() + " Site";
    }

    public boolean invokesDialog() {
        return true;
    }

    public String getAddActionKey() {
        return "SequenceListCanvasAddAction";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "ReplaceSelectionWithSequenceAction";
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("editoractions/insert_sequence_at_this_site");
    }
}
