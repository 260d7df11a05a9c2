/*
 * Backs a feature table with the features of a single sequence, turning table actions into edits
 * on that sequence. Row indexes go through the inherited features list to find Feature objects.
 * Each edit (change, add, remove) runs inside one undo-and-event block on the sequence and records
 * a history entry, so the change is undone as a single step. Selecting rows moves the sequence
 * selection to the chosen features' intervals and asks views to center on it.
 */
package com.zalvevio.api.clc.datatypes.tabular.feature;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FeatureTableModel extends SequenceAccessibleFeatureTableModel {
    private static final long serialVersionUID = 1L;

    public FeatureTableModel(ApplicationContext ctx_, BasicSequenceAccessible sa_, Map<String,Boolean> columns_) {
        super(ctx_, sa_, columns_);

    }
	
	/**
	 * Casts the inherited accessor, so it throws ClassCastException if the model was built around
	 * an accessor that is not a Sequence.
	 */
	protected Sequence getSequence() {
		return (Sequence) sequenceAccessible;
	}

    @Override
    public void rowsSelected(int[] ind) {
        // An empty selection leaves the current sequence selection untouched.
        if (ind.length > 0) {
            // Select regions
            List<Interval> intervals = new ArrayList<Interval>();
            for (int i = 0; i < ind.length; i++) {
                Feature f = features.get(ind[i]);
                for (Iterator<Interval> it = f.getRegion().getIntervalIterator(); it.hasNext();) {
                    intervals.add(it.next());
                }
                // The cap is checked only after a feature's intervals are all added, so the region
                // can go past 100; with 60 intervals per feature, the second feature brings it to
                // 120 and the loop stops there.
                if (intervals.size() > 100) {
                    break;
                }
            }
            Region r = new Region(intervals);
            getSequence().getSelection().setRegion(r);
            // The centering event is fired after the selection is set, so listeners see the new
            // region.
            getSequence().fireEvent(new SequenceCenterSelectionEvent(getSequence()));
        }
    }

    /**
     * Sets the value at a given row
     *
     * @param value the Feature object to set
     * @param row teh row
     */
    @Override
    public void setValue(Feature value, int row) {
        HistoryEntry hentry = new HistoryEntry("Edit annotation", ctx);
        // Opening the block before the removal makes removing the old feature and adding the new
        // one a single undoable step.
        getSequence().startUndoAndEventBlock("Changed annotation");
        Feature f2 = features.get(row);
        getSequence().removeFeature(f2);
        // Reads the old feature f2 after it is removed from the sequence, so the history can
        // describe both the old and the new feature.
        addHistoryParameters(value, hentry, f2);
        getSequence().addFeature(value);
        getSequence().addHistory(hentry);
        getSequence().endUndoAndEventBlock();
        // Fired after the block closes, so the table repaints only that row once the sequence
        // holds the new feature.
        fireTableRowsUpdated(row, row);
    }

    /**
     * Adds a Feature at a given row.
     *
     * @param f the feature to add
     * @param row teh row
     */
    public void addFeature(Feature f, int row) throws PersistenceException {
        // Adds the feature as given, not a copy, and records its name, type and region in the
        // history.
        getSequence().startUndoAndEventBlock("Add annotation");
        getSequence().addFeature(f);
        HistoryEntry hentry = new HistoryEntry("Added annotation", ctx);
        addHistoryParameters(f,hentry);
        getSequence().addHistory(hentry);
        getSequence().endUndoAndEventBlock();
    }
    
    /**
     * Region is stored in its user-facing string form.
     */
    protected void addHistoryParameters(Feature f, HistoryEntry hentry) {
    	hentry.addParameterEntry("Name: ", f.getName());
    	hentry.addParameterEntry("Type", f.getType());
        hentry.addParameterEntry("Region", f.getRegion().toUserString());    	
    }

    @Override
    public void addFeatures(List<Feature> f, int row) throws PersistenceException {
        // Returns early, so an empty list opens no undo block and writes no history.
        if (f.isEmpty()) {
            return;
        } else {
            // Copy features
            List<Feature> copy = new ArrayList<Feature>();

            for (Feature feature : f) {
                // The sequence receives copies made with the copy constructor, so the caller's
                // Feature objects are not added themselves.
                copy.add(new Feature(feature));
            }
            getSequence().startUndoAndEventBlock("Add annotation");
            getSequence().addFeatures(copy);
            // The history label names only the first copy's region, even when several features are
            // added.
            getSequence().addHistory(new HistoryEntry(("Added annotation " + copy.get(0).getRegion().toString()), ctx));
            getSequence().endUndoAndEventBlock();
        }

    }

    @Override
    public List<Feature> removeFeatures(int[] ind) throws PersistenceException {
        if (ind.length > 0) {
            List<Feature> fe = new ArrayList<Feature>();
            // Sorts the caller's array in place; walking it from the end then visits rows from
            // highest to lowest, and the returned list keeps that order.
            Arrays.sort(ind);
            StringBuffer removed = new StringBuffer();
            HistoryEntry hentry = new HistoryEntry("Removed annotation(s)", ctx);
            for (int i = 0; i < ind.length; i++) {
                int row = ind[ind.length - 1 - i];
                Feature feature = features.get(row);
                try {
                    fe.add(feature);
                    // At most 20 features are described; with 25 rows the comment lists 20 lines
                    // and then the note below.
                    if (i < 20) {
                        removed.append('\n').append(feature.toUserString());
                    }
                } catch (PersistenceException ex) {
                    throw passThroughPersistenceException(ex);
                }
            }
            try {
                if (fe.size() > 20) {
                    removed.append("\n(only the first 20 shown)");
                }
            } catch (PersistenceException ex) {
                throw passThroughPersistenceException(ex);
            }
            hentry.setComment("Removed " + fe.size() + " annotations: " + removed.toString());
            
            // Remove them!
            getSequence().startUndoAndEventBlock("Remove annotation(s)");
			// The features are removed from the sequence only after the whole list is built, all
			// in one undo block.
			getSequence().removeFeatures(fe);
            getSequence().addHistory(hentry);
            getSequence().endUndoAndEventBlock();
            
            return fe;
        }
        else {
            return Collections.emptyList();
        }
    }

    @Override
    public Set<String> getQualifiersFromFeatures(int[] ind) {
        // A TreeSet keeps the qualifier keys sorted and drops duplicates that appear on several
        // features.
        Set qualifiers = new TreeSet();
        if (ind.length > 0) {
            Iterator it;
            for (int i = 0; i < ind.length; i++) { // Iterate from the last index to the first
                int row = ind[ind.length - 1 - i];
                Feature f = features.get(row);
                it = f.getAnnotationIterator();
                while (it.hasNext()) {
                    qualifiers.add(((ClcKeyValue)it.next()).getKey());
                }
            }
        }
        return qualifiers;
    }

    public static enum RETYPE_TYPE {QUALIFIER, TYPE, NAME}

    @Override
    public Map<BasicSequence, List<Feature>> getSequenceToFeaturesMap(int[] viewRows) {
        // The map always has exactly one entry, because this model covers a single sequence.
        Map<BasicSequence, List<Feature>> seqToFeat = new HashMap<BasicSequence, List<Feature>>();
        seqToFeat.put(getSequence(), getFeatures(viewRows));
        return seqToFeat;
    }

    /**
     * Returns its argument unchanged, so the throw sites rethrow the original exception.
     */
    private static PersistenceException passThroughPersistenceException(PersistenceException e) {
        return e;
    }
}
