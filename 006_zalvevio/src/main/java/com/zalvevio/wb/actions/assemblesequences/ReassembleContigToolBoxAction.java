/*
 * Toolbox variant of contig reassembly, registered in the assembly analysis group at menu position
 * 6. Its restrictor accepts SequenceCluster objects and refuses any cluster whose match count
 * exceeds EditorThresholds.TOO_MANY_CHILDREN, showing a warning when it does. It allows only a
 * single element in the selection. Everything else, including the forked wizard, the save step and
 * the history entry, comes from ReassembleContigAction.
 */
package com.zalvevio.wb.actions.assemblesequences;

import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.plugins.actions.actiongrouplugins.AssemblyAnalysisGroup;

public class ReassembleContigToolBoxAction extends ReassembleContigAction {
	private static final long serialVersionUID = 9068792308171752619L;
	public static final String PLUGIN_GROUP = "free";

	@Override
	protected void initInner() {
		// Only delegates; this variant adds no initialization of its own.
		super.initInner();
	}

	@Override
	public int getPreferredMenuLocation() {
		return 6;
	}

	@Override
	public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
		final MultiSelectClassRestrictor restrictor = new MultiSelectClassRestrictor(new Class[]{SequenceCluster.class},
						 "Select a single contig") {
						@Override
	                	 public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {

	                    	final int readNumber = ((SequenceCluster) candidateObject).getMatchCount();


	                    	// A count equal to the threshold passes; one more read is refused, and
	                    	// the warning quotes the threshold value.
	                    	if(readNumber > EditorThresholds.TOO_MANY_CHILDREN){
	                    		warningReceptor.showAddingWarning("Contigs with more than " + EditorThresholds.TOO_MANY_CHILDREN + " reads cannot be reassembled");
	                    		return false;
	                    	}

	                    	return super.canAddObject(currentSelectedObjects, candidateObject);
	                     }
					};
		// Restricts the selection to one cluster, as in the base restrictor.
		restrictor.allowAddWhen(SelectionAddConstraint.SINGLE_ELEMENT);
		return restrictor;
	}


    // Static properties (for ActionManager and propertyfile)
    public String getClassKey() {
	return "ReassembleContigToolBoxAction";
    }


	protected void addToActionGroup() {
		manager.getActionManager().findActionGroup(AssemblyAnalysisGroup.ID).addAction(this);
	}

	@Override
	public boolean isToolBoxAction() {
		return true;
	}
}
