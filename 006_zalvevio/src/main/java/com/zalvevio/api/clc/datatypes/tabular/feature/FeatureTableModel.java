/*
 * Table model over the features of one Sequence that turns row selections and edits into sequence
 * operations. Selecting rows sets the sequence selection to the intervals of those rows' features
 * and fires a centering event. The add, change and remove methods each wrap the sequence change
 * and its history entry in one startUndoAndEventBlock/endUndoAndEventBlock pair, so each forms a
 * single undoable step. Row numbers index into the inherited features list.
 */
package com.zalvevio.api.clc.datatypes.tabular.feature;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FeatureTableModel extends SequenceAccessibleFeatureTableModel
{
    private static final long  serialVersionUID = 1L;

    public FeatureTableModel(ApplicationContext ctx, Sequence seq, Map<String, Boolean> feats)
    {
        super(ctx, seq, feats);
    }

    /**
     * The cast succeeds only while sequenceAccessible holds a Sequence, and every edit method here
     * goes through it.
     */
    protected Sequence getSequence()
    {
        return (Sequence)sequenceAccessible;
    }

    @Override
    public void rowsSelected(int[] rows)
    {
        if(rows.length > 0)
        {
            List<Interval> intervals = new ArrayList<>();
            Iterator<Interval> iter;
            for(int j = 0; j < rows.length; j++)
            {
                Feature f = features.get(rows[j]);
                Region r = f.getRegion();
                iter = r.getIntervalIterator();
                // All intervals of a row's feature are added before the size check, so the
                // selection can exceed 100 intervals; once it does, later rows are skipped.
                // Example: features with 60 and then 50 intervals give 110, and a third row is not
                // read.
                for(; iter.hasNext(); intervals.add(iter.next()));
                if(intervals.size() > 100)
                    break;
            }
            SequenceSelection sel = getSequence().getSelection();
            sel.setRegion(new Region(intervals));
            getSequence().fireEvent(new SequenceCenterSelectionEvent(getSequence()));
        }
    }

    @Override
    public void setValue(Feature feat, int row)
    {
        Feature oldFeat = features.get(row);
        // The history entry is built before the sequence changes, from both the new and the old
        // feature.
        HistoryEntry entry = SequenceFeatureEditingTools.createFeatureChangeHistory(feat, oldFeat, ctx);
        // Remove and add share one undo block, so a single undo restores the old feature; the row
        // is then redrawn.
        getSequence().startUndoAndEventBlock("Changed annotation");
        getSequence().removeFeature(oldFeat);
        getSequence().addFeature(feat);
        getSequence().addHistory(entry);
        getSequence().endUndoAndEventBlock();
        fireTableRowsUpdated(row, row);
    }

    public void addFeature(Feature f, int i)
        throws PersistenceException
    {
        getSequence().startUndoAndEventBlock("Add annotation");
        getSequence().addFeature(f);
        HistoryEntry entry = new HistoryEntry("Added annotation", ctx);
        // The entry records the name, type and region of the added feature.
        addHistoryParameters(f, entry);
        getSequence().addHistory(entry);
        getSequence().endUndoAndEventBlock();
    }

    protected void addHistoryParameters(Feature feat, HistoryEntry entry)
    {
        entry.addParameterEntry("Name: ", feat.getName());
        entry.addParameterEntry("Type", feat.getType());
        entry.addParameterEntry("Region", feat.getRegion().toUserString());
    }

    @Override
    public void addFeatures(List<Feature> toAdd, int index)
        throws PersistenceException
    {
        if(!toAdd.isEmpty())
        {
            // Adds new Feature objects constructed from each given one, rather than the given
            // instances.
            List<Feature> feats = new ArrayList<>();
            for(Iterator<Feature> iter = toAdd.iterator(); iter.hasNext();)
            {
                Feature f = iter.next();
                feats.add(new Feature(f));
            }

            getSequence().startUndoAndEventBlock("Add annotation");
            getSequence().addFeatures(feats);
            // The history text names only the region of the first added feature.
            getSequence().addHistory(new HistoryEntry((new StringBuilder()).append("Added annotation ").append(feats.get(0).getRegion().toString()).toString(), ctx));
            getSequence().endUndoAndEventBlock();
        }
    }

    @Override
    public void removeFeatures(int rows[])
        throws PersistenceException
    {
        if(rows.length > 0)
        {
            List<Feature> featuresToRemove = new ArrayList<>();
            // Sorts the caller's array in place, then collects features from the highest row down.
            Arrays.sort(rows);
            for(int i = 0; i < rows.length; i++)
            {
                int row = rows[rows.length - 1 - i];
                Feature f = features.get(row);
                featuresToRemove.add(f);
            }

            // The history is created from the collected list before the features are removed.
            HistoryEntry entry = SequenceFeatureEditingTools.createRemoveFeaturesHistory(featuresToRemove, ctx);
            getSequence().startUndoAndEventBlock("Remove annotation(s)");
            getSequence().removeFeatures(featuresToRemove);
            getSequence().addHistory(entry);
            getSequence().endUndoAndEventBlock();
        }
    }

    @Override
    public Set<String> getQualifiersFromFeatures(int rows[]) {
        Set<String> set = new TreeSet<String>();
        if(rows.length > 0)
        {
            // Collects distinct annotation keys across the rows, sorted by the TreeSet, so the
            // visiting order does not affect the result; each key is cast to String.
            for(int i = 0; i < rows.length; i++)
            {
                int row = rows[rows.length - 1 - i];
                Feature f = features.get(row);
                for(Iterator<ClcKeyValue> iterator = f.getAnnotationIterator(); iterator.hasNext();)
                {
                    ClcKeyValue ckv = iterator.next();
                    String key = (String)ckv.getKey();
                    set.add(key);
                }

            }

        }
        return set;
    }

    public static enum RetypeType
    {
        QUALIFIER, TYPE, NAME;

    }

    @Override
    public SequencesAndFeatures getSequencesAndFeatures(int[] rows) {
        final List<Feature> selectedFeatures = getFeatures(rows);
        final SequenceAndFeatures sequenceAndFeatures = new SequenceAndFeatures(0, getSequence(), selectedFeatures);
        final boolean sequenceIndicesAbsolute = true;
        return new SequencesAndFeatures(Collections.singleton(sequenceAndFeatures), sequenceIndicesAbsolute);
    }
}
