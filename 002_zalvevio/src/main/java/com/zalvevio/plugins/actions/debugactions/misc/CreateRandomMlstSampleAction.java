/*
 * Debug action that builds a random test sample from an MLST scheme. For each allele list of the
 * selected scheme it draws ten random sequences, copies them and changes two random positions in
 * each copy. All copies go into one new sequence list named after the scheme, which is then opened
 * in the current workspace.
 */
package com.zalvevio.plugins.actions.debugactions.misc;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.MlstScheme;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.Random;

public class CreateRandomMlstSampleAction extends ClcAction {
	private static final long serialVersionUID = 8513914812527691938L;

	public CreateRandomMlstSampleAction() {
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		StaticActionGroupDefinitions.DEBUG_MISC_GROUP.addAction(this);
	}

	@Override
	public double getVersion() {
		return 0;
	}

	@Override
	public String getClassKey() {
		return "isolate";
	}

	@Override
	public boolean appliesTo(Class<?>[] classes) {
		// Enabled only when the single class is MlstScheme or a subtype, which the cast of the
		// first selected object in execute relies on.
		return classes != null
				&& classes.length == 1
				&& MlstScheme.class.isAssignableFrom(classes[0]);
	}

	@Override
	public String getName() {
		return "Create Random MLST Sample";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 20;
	}

	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	protected void execute(ActionEvent e) throws Exception {
		SequenceListBuilder sequenceListBldr = 
			FactoryManager.getInstance().getSequenceListFactory().createBuilder();
		MlstScheme scheme = (MlstScheme) manager.getWorkspaceManager().getCurrentObjectsContainer().getCurrentObjects()[0];
		Random rnd = new Random();
		// Two substitutions per copy and ten copies per allele list, so a scheme with 7 allele
		// lists yields a 70-sequence result.
		int no_replaced = 2;
		int samples_per_strain = 10;
		for (SequenceList list : scheme.getAlleles().values()) {
			int length = list.size();
			for (int i = 0; i < samples_per_strain; ++i) {
				// Indices are drawn with replacement, so one allele can be picked more than once;
				// an empty list makes nextInt(0) throw IllegalArgumentException.
				Sequence seq = (Sequence) list.getSequence(rnd.nextInt(length)).createObject();
				seq.startNoUndoBlock();
				try {
					for (int j = 0; j < no_replaced; ++j) {
						// The symbol is a random value from 0 to 3 and the position any index of
						// the copy, so a draw may write the symbol already there or hit the same
						// position twice.
						seq.replaceSymbol((byte) rnd.nextInt(4),
								rnd.nextInt(seq.getLength()));
					}
				} catch (Exception e1) {
					throw e1;
				}
				seq.endNoUndoBlock();
				sequenceListBldr.addSequence(seq);
			}
		}
		// The result name is set after finish, on the built list, inside its own no-undo block.
		SequenceList resultList = sequenceListBldr.finish();
		resultList.startNoUndoBlock();
		resultList.setName(scheme.getName() + " sample");
		resultList.endNoUndoBlock();
		manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] {resultList});
	}
}
