/*
 * Reassemble-contig entry in the toolbox. It is registered under sequencing data analysis at menu
 * position 39 and reports itself as a toolbox action. It replaces the base restrictor with one
 * that accepts any SequenceCluster and uses the editor threshold as its read limit.
 */
package com.zalvevio.wb.actions.assemblesequences;

import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;

public class ReassembleContigToolBoxAction extends ReassembleContigAction {

    private static final long serialVersionUID = 9068792308171752619L;
    public static final String PLUGIN_GROUP = "free";

    @Override 
    protected void initInner() {
        super.initInner(); 
    }
    
    @Override
    public int getPreferredMenuLocation() {
        return 39;
    }

    
    @Override
    public MultiSelectRestrictor createRestrictor(final AlgoAction.WarningReceptor warningReceptor) {
        final MultiSelectClassRestrictor classRestrictor = new MultiSelectClassRestrictor(
                new Class[] { SequenceCluster.class },
                "Select a single contig") {
            @Override
            public boolean canAddObject(ClcObject[] currentObjects, ClcObject candidate) {
                // The read count is compared against EditorThresholds.TOO_MANY_CHILDREN instead of
                // the base class's 10000. A contig exactly at the threshold still passes on to the
                // class check.
                long matchCount = ((SequenceCluster) candidate).getMatchCount();
                if (matchCount > EditorThresholds.TOO_MANY_CHILDREN) {
                    warningReceptor.showAddingWarning("Contigs with more than " + EditorThresholds.TOO_MANY_CHILDREN + " reads cannot be reassembled");
                    return false;
                }
                return super.canAddObject(currentObjects, candidate);
            }
        };
        // As in the base class, only one contig may be selected.
        classRestrictor.allowAddWhen(SelectionAddConstraint.SINGLE_ELEMENT);
        return classRestrictor;
    }


    @Override
    public String getClassKey() {
        return "ReassembleContigToolBoxAction";
    }

    @Override
    protected void addToActionGroup() {
        // Same group as AssembleSequencesAction, so both assembly tools sit together.
        manager.getActionManager().findActionGroup(PublicActionGroupKeys.SEQUENCING_DATA_ANALYSIS_ACTIONGROUP_KEY).addAction(this);
    }

    @Override
    public boolean isToolBoxAction() {
        return true;
    }
}
