/*
 * Abstract base for actions over features selected from one or more sequences. init adds the
 * action to the group named by the subclass. setContext supplies the sequence source and the
 * per-sequence feature groups that the query helpers read, and cleanUp clears both. A subclass may
 * set a disabled reason, which then replaces the normal tooltip.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.clc.datatypes.tabular.feature.SequenceAndFeatures;
import com.zalvevio.api.clc.datatypes.tabular.feature.SequencesAndFeatures;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class MultipleSequenceFeaturesAction extends DefaultClcAction {
	
	// General class stuff
	private static final long serialVersionUID = 667787972728914915L;
	
	// Properties
	protected SequencesAndFeatures sequencesAndFeatures;
	protected BasicSequenceAccessible sequenceAccessible;
	private boolean isInMenu = true;
	private String disabledReason;
	
	
	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		String actionGroupId = getActionGroupId();
		// addAction is called on the found group with no null check, so init depends on this
		// lookup succeeding.
		ActionGroup actionGroup = manager.getActionManager().findActionGroup(actionGroupId);
		actionGroup.addAction(this);
	}
	
	protected abstract String getActionGroupId();

	@Override
	public abstract int getPreferredMenuLocation();

	public void setContext(BasicSequenceAccessible sequenceAccessible, SequencesAndFeatures sequencesAndFeatures){		
		this.sequenceAccessible = sequenceAccessible;
		this.sequencesAndFeatures = sequencesAndFeatures;
	}

	
	/**
	 * Named cleanUp, unlike cleanup in the other bases. Afterwards hasFeatures and countFeatures
	 * give false and 0, but getAlphabetType and getQualifiersFromFeatures need setContext to be
	 * called again first.
	 */
	public void cleanUp(){
		sequencesAndFeatures = null;
		sequenceAccessible = null;
	}
	
	
	public void setVisible(boolean visible) {
		isInMenu = visible;
	}
	
	
	@Override
	public final boolean isInMenu() {
		return isInMenu;
	}
	
	@Override
	public ClcIcon createIcon(){
		return null;
	}
	
	public final boolean hasFeatures(){
		if (sequencesAndFeatures != null)
			return !sequencesAndFeatures.isEmpty();
		return false;
	}
	
	/**
	 * True only for one sequence group holding one feature. For example, two groups with one
	 * feature each give false, even though countFeatures returns 2.
	 */
	public final boolean hasExactlyOneFeature() {
		if (sequencesAndFeatures == null)
			return false;
		if (sequencesAndFeatures.size() != 1)
			return false;
		SequenceAndFeatures sequenceAndFeatures = sequencesAndFeatures.iterator().next();
		return sequenceAndFeatures.getFeatures().size() == 1;
	}
	
	public final long countFeatures() {
		if (sequencesAndFeatures == null)
			return 0L;
		long acc = 0L;
		for (SequenceAndFeatures sequenceAndFeatures : sequencesAndFeatures) {
			acc += sequenceAndFeatures.getFeatures().size();
		}
		return acc;
	}
	
	public final String getAlphabetType() { 
		// Reads the alphabet from the first sequence over all sequence types. This assumes
		// setContext has run and the source holds at least one sequence.
		BasicSequence sequence = sequenceAccessible.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.ALL).next();
		return sequence.getAlphabetType();
	}
	
	public final Set<String> getQualifiersFromFeatures() {
		// The TreeSet keeps each annotation key once, in sorted order, so keys repeated across
		// features or sequences collapse to one entry.
		Set<String> set = new TreeSet<String>();
		for (SequenceAndFeatures sequenceAndFeatures : sequencesAndFeatures) {
			List<Feature> features = sequenceAndFeatures.getFeatures();
			for (Feature feature : features) {
				Iterator<ClcKeyValue> iterator =  feature.getAnnotationIterator();
				while (iterator.hasNext()) {
					ClcKeyValue ckv = iterator.next();
					String key = (String)ckv.getKey();
					set.add(key);
				}
			}
		}
		return set;
	}
	
	@Override
	public String getToolTip() {
		// A non-null reason overrides the inherited tooltip; clearDisabledReason restores the
		// inherited one by setting the reason to null.
		if (disabledReason != null) {
			return disabledReason;
		}
		return super.getToolTip();
	}
	
	
	protected void clearDisabledReason(){
		setDisabledReason(null);
	}
	
	protected void setDisabledReason(String disabledReason) {
		this.disabledReason = disabledReason;
	}
	
	public final boolean isSingleSequence(){
		// False for any other BasicSequenceAccessible and for null.
		return sequenceAccessible instanceof Sequence;
	}
}
