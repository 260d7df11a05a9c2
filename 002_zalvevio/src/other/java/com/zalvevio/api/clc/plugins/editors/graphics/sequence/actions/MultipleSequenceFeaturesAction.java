package com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions;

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
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Action that acts on selected features of one or more sequences.
 * The data structure has the following structure:
 * <pre>
 * Sequence1
 * - Selected feature 1
 * - Selected feature 2
 * Sequence 2
 * - Selected feature 3
 * - Selected feature 4
 * </pre>
 */
public abstract class MultipleSequenceFeaturesAction extends DefaultClcAction {

    private static final long serialVersionUID = 667787972728914915L;
    private static final String SEQUENCE_ANNOTATOR_EDITOR_ID = "SequenceAnnotationEditorActionGroup";

    /**
     * This map contains the selected features and their sequences.
     */
    protected Map<BasicSequence, List<Feature>> data;
    protected BasicSequenceAccessible sequenceAccessible;
    private boolean isInMenu = true;

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // The action joins the sequence annotation group only if that group exists; otherwise init
        // adds it to no group.
        ActionGroup group = manager.getActionManager().findActionGroup(SEQUENCE_ANNOTATOR_EDITOR_ID);
        if (group != null) {
            group.addAction(this);
        }
    }

	/**
	 * Sets the sequences and features in context.
	 */
    public final void setContext(BasicSequenceAccessible sequenceAccessible, Map<BasicSequence, List<Feature>> sequenceMap) {
        this.data = sequenceMap;
        this.sequenceAccessible = sequenceAccessible;
    }

	/**
	 * Removes reference to the context.
	 */
    public final void cleanUp() {
        this.data = null;
        this.sequenceAccessible = null;
    }

    public final void setVisible(boolean visible) {
        this.isInMenu = visible;
    }

    @Override
    public final boolean isInMenu() {
        return isInMenu;
    }

    @Override
    public ClcIcon createIcon() {
        return null;
    }

	/**
	 * Will calculate if sequences have any features on them.
	 * @return
	 * <li> true if there are sequences and the first one has at least 1 feature
	 * <li> false otherwise
	 */
    public final boolean hasFeatures() {
        if (data != null) {
            // Only the first list in the map's iteration order is checked, so an empty first list
            // gives false even when later lists have features.
            return !(data.values().isEmpty() || data.values().iterator().next().isEmpty());
        }
        return false;
    }

	/**
	 * Will calculate if there is exactly one sequence with exactly one feature.
	 * @return
	 * <li> true if only 1 feature
	 * <li> false for no features or multiple features
	 */
    public final boolean hasExactlyOneFeature() {
        if (data != null) {
            // True only for a single sequence with a single feature; two sequences with one
            // feature each give false.
            return data.values().size() == 1 && data.values().iterator().next().size() == 1;
        }
        return false;
    }

	/**
	 * Counts the total number of features applied on the sequence(s)
	 * @return the number of features applied on the sequence(s)
	 */
    public final int countFeatures() {
        int count = 0;
        // With no context set, the count is 0.
        if (data == null) {
            return count;
        }
        for (Map.Entry<BasicSequence, List<Feature>> entry : data.entrySet()) {
            // Sums the list sizes, so lists of 2 and 3 features give 5. A feature listed twice
            // counts twice.
            count += entry.getValue().size();
        }
        return count;
    }

    public final String getAlphabetType() {
        // Needs a context set. Only the first sequence the accessor yields is consulted.
        BasicSequence seq = (BasicSequence) sequenceAccessible.getBasicSequenceAccessor()
                .getBasicSequenceIterator(SequenceType.ALL).next();
        return seq.getAlphabetType();
    }

    /**
     * Get a set of the keys applied on the features within this multiple sequence feature action.
     */
    public final Set<String>getQualifiersFromFeatures(){
    	// TreeSet keeps the keys sorted and drops duplicates, so two features with the same
    	// qualifier key give one entry.
    	Set<String> applicableQualifiers = new TreeSet<String>();
    	List<Feature> features;
    	// Unlike the counting methods, this reads data without a null check, so setContext must
    	// have been called.
    	for (Map.Entry<BasicSequence, List<Feature>> entry : data.entrySet()) {
    		features = entry.getValue();
    		for(Feature feature : features){
    			Iterator<?> qualifierIt = feature.getAnnotationIterator();
    			while(qualifierIt.hasNext()){
    				// Each annotation is cast to ClcKeyValue and its key to String; other types
    				// throw ClassCastException.
    				ClcKeyValue apply = (ClcKeyValue) qualifierIt.next();
    				applicableQualifiers.add((String) apply.getKey());
    			}
    		}
    	}
    	return applicableQualifiers;
    }

    public final boolean isSingleSequence() {
        // Only a Sequence counts as a single sequence; any other accessible counts as several.
        return (sequenceAccessible instanceof Sequence);
    }
}
