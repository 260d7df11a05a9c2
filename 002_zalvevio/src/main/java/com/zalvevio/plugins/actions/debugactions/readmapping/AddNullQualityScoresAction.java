/*
 * Debug action that replaces the quality scores of a selected sequence, or of the first matches in
 * a selected sequence cluster, with a QualityScores built from null. appliesTo admits only a
 * single selected object whose class is a Sequence or SequenceCluster type, and execute relies on
 * that when it casts the first current object. Each change runs between the target's start and end
 * event block calls. resetQualityScores removes any existing scores before adding the new ones.
 */
package com.zalvevio.plugins.actions.debugactions.readmapping;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

/**
 * Action to add null quality scores to a sequencefile
 *
 */
public class AddNullQualityScoresAction extends ClcAction {

    private static final long serialVersionUID = 1990707495849462688L;

    private WorkbenchManager workbenchManager;


    /**
     * Rejects null arrays, multi-selections and null entries. For example, {a Sequence subtype}
     * gives true, while {Sequence, Sequence} gives false because the length is 2.
     */
    public boolean appliesTo(Class<?>[] classes) {
        return
                classes != null &&
                        classes.length == 1 &&
                        classes[0] != null &&
                        (SequenceCluster.class.isAssignableFrom(classes[0]) || Sequence.class.isAssignableFrom(classes[0]));
    }

    /**
     * Registers in the debug read mapping group and keeps the manager, which execute needs to find
     * the current objects.
     */
    public void init(WorkbenchManager workbenchManager) {
        super.init(workbenchManager);
        this.workbenchManager = workbenchManager;
        StaticActionGroupDefinitions.DEBUG_READMAPPING_GROUP.addAction(this);
    }

    /**
     * @inheritDoc
     */
    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

    /**
     * @inheritDoc
     */
    public String getName() {
        return "Add null quality scores";
    }

    /**
     * @inheritDoc
     */
    public double getVersion() {
        return 1.0;
    }

    /**
     * @inheritDoc
     */
    public String getClassKey() {
        return "add null quality scores";
    }

    public int getPreferredMenuLocation() {
        return 10;
    }

    /**
     * Takes element 0 of the current objects. The else branch casts to SequenceCluster without
     * checking, which holds only because appliesTo admits just those two kinds.
     */
    protected void execute(ActionEvent e) throws Exception {
        ClcObject object = workbenchManager.getWorkspaceManager().getCurrentObjectsContainer().getCurrentObjects()[0];
        if(object instanceof Sequence){
            Sequence sequence = (Sequence)object;
            // The removal and the addition both run inside one event block on the sequence.
            sequence.startEventBlock();
            resetQualityScores(sequence);
            sequence.endEventBlock();
        } else {
            SequenceCluster sequenceCluster = (SequenceCluster)object;
            sequenceCluster.startEventBlock();
            int i = 0;
            // Caps the work at ten matches: a cluster with 25 matches resets matches 0 to 9, one
            // with 3 resets all 3, and one with 0 skips the loop.
            int matches = Math.min(10, sequenceCluster.getMatchCount());
            try {
                for (; i < matches; i++) {
                    // Edits each match's BasicSequence in place while the cluster's event block is
                    // open.
                    resetQualityScores(sequenceCluster.getMatch(i).getBasicSequence());
                }
            } catch(Exception ex) {
                throw ex;
            }

            sequenceCluster.endEventBlock();
        }
    }

    private void resetQualityScores(BasicSequence sequence) {
        // Removing first means a sequence that already had scores ends up holding only the new
        // null-based ones.
        TraceDataTools.removeQualityScores(sequence);
        TraceDataTools.addQualityScores(sequence, new QualityScores(null));
    }

    /**
     * Reachable from the menu only, at location 10.
     */
    public boolean isInToolBar() {
        return false;
    }

    public boolean isInMenu() {
        return true;
    }
}
