/*
 * Computes per-position data for the primer and probe features of the edited sequence, or of each
 * aligned sequence, for every primer length in the side panel's range, on a background thread.
 * recalculateData clears the results and starts calcAll, which builds a nested list indexed by
 * length offset, then sequence, then region. calcAll publishes that list on the event dispatch
 * thread and then tells the editor model the calculation is done. The query methods read the list
 * and return a default while it is null or the length is out of range. Subclasses create the
 * keepers and compute each interval's values.
 */
package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.gene.editors.primer.PrimerAlignmentEditorModel;
import com.zalvevio.gene.editors.primer.PrimerEditorCommonModel;
import com.zalvevio.gene.editors.primer.PrimerEditorModel;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * Base class for the abstract data providers.
 */
public abstract class AbstractLazyDataProvider {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "AbstractLazyDataProvider");

    
    /**
     * Must be set by the subclass constructor before recalculateData is called, since that method
     * and every query read it.
     */
    protected PrimerEditorCommonModel editorModel;
    /**
     * Primer length whose data sits at index 0 of dataKeeperLists; queries subtract it from the
     * requested length.
     */
    protected int firstDataKeeperLength = 0;
    /**
     * Indexed as [length - firstDataKeeperLength][sequence index][region]; null until a
     * calculation has been published, and reset to null when one starts.
     */
    protected List<List<List<DataKeeper>>> dataKeeperLists = null;
    protected Shape shape = null;

    public boolean isDataAvailable() {
        return dataKeeperLists != null;
    }

    public abstract String getName();

    public abstract String getShortName();

    public abstract String getId();

    /**
     * Skipped while the editor model is starting up. Otherwise clearing first makes
     * isDataAvailable false and the queries return defaults until the new result arrives; each
     * call starts its own thread.
     */
    public void recalculateData() {
        if (editorModel.isStartingUp())
            return;
        dataKeeperLists = null;
        Thread thread = new Thread() {
            public void run() {
                calcAll();
            }
        };
        thread.start();
    }

    /**
     * A single-sequence model has one list at index 0; any other model is cast to an alignment
     * model, and the sequence's number in the alignment picks its list, matching the order in
     * which calc adds them.
     */
    protected int getDataKeeperListIndex(Sequence sequence) {
        if (editorModel instanceof PrimerEditorModel)
            return 0;
        else
            return ((PrimerAlignmentEditorModel)editorModel).getAlignment().getSequenceNumber(sequence);
    }

    public int getFeatureCount(Sequence sequence, int position, int length) {
        int count = 0;
        // Example: with minimum length 18, a query for length 20 reads index 2; length 17 gives
        // -1, so the count stays 0.
        int index = length - firstDataKeeperLength;
        if (dataKeeperLists != null && index >= 0 && index < dataKeeperLists.size()) {
            List<List<DataKeeper>> sequenceDataKeepers = dataKeeperLists.get(index);
            List<DataKeeper> dataKeepers = sequenceDataKeepers.get(getDataKeeperListIndex(sequence));
            Iterator<DataKeeper> i = dataKeepers.iterator();
            while(i.hasNext()) {
                DataKeeper dataKeeper = i.next();
                int start = dataKeeper.getStart();
                // Half-open range: a keeper starting at 10 with 5 values covers positions 10 to
                // 14.
                if(start <= position && position < dataKeeper.getEnd())
                    count++;
            }
        }
        return count;
    }

    /**
     * True when no region or exactly one region covers the position, false where regions overlap.
     */
    public boolean isWelldefined(Sequence sequence, int position, int length) {
        return getFeatureCount(sequence, position, length) <= 1;
    }

    public boolean isCoveredByType(Sequence sequence, int position, int length, String type) {
        int index = length - firstDataKeeperLength;
        if (dataKeeperLists != null && index >= 0 && index < dataKeeperLists.size()) {
            List<List<DataKeeper>> sequenceDataKeepers = dataKeeperLists.get(index);
            List<DataKeeper> dataKeepers = sequenceDataKeepers.get(getDataKeeperListIndex(sequence));
            Iterator<DataKeeper> i = dataKeepers.iterator();
            while(i.hasNext()) {
                DataKeeper dataKeeper = i.next();
                // Types are feature names, matched ignoring case.
                if (!dataKeeper.getType().equalsIgnoreCase(type) ) continue;
                int start = dataKeeper.getStart();
                if(start <= position && position < dataKeeper.getEnd()) return true;
            }
        }
        return false;
    }

    public String getType(Sequence sequence, int position, int length) {
        int index = length - firstDataKeeperLength;
        if (dataKeeperLists != null && index >= 0 && index < dataKeeperLists.size()) {
            List<List<DataKeeper>> sequenceDataKeepers = dataKeeperLists.get(index);
            List<DataKeeper> dataKeepers = sequenceDataKeepers.get(getDataKeeperListIndex(sequence));
            Iterator<DataKeeper> i = dataKeepers.iterator();
            while(i.hasNext()) {
                DataKeeper dataKeeper = i.next();
                int start = dataKeeper.getStart();
                // The first covering keeper wins, so a region named No primers, which calc puts at
                // the front, takes precedence over overlapping ones.
                if(start <= position && position < dataKeeper.getEnd()) return dataKeeper.getType();
            }
        }
        // Same text as the name calc moves to the front, so an uncovered position reads like such
        // a region.
        return "No primers";
    }

    /**
     * Calculates the data for every primer length between the minimum and maximum length
     * and publishes it on the event dispatch thread.
     */
    private void calcAll() {
        final List<List<List<DataKeeper>>> newDataKeeperLists = new ArrayList<List<List<DataKeeper>>>();
        firstDataKeeperLength = editorModel.getPrimerSidePanelModel().getMinLength();
        try {
            // One entry per length from minimum to maximum inclusive, so entry i belongs to length
            // minimum + i.
            for (int i = firstDataKeeperLength; i <= editorModel.getPrimerSidePanelModel().getMaxLength(); i++)
                newDataKeeperLists.add(calc(i));
        }
        catch (PersistenceException e) {
            // Nothing is published on failure, so dataKeeperLists stays null from recalculateData
            // and no completion is signalled.
            LOGGER.error("", e);
            return;
        }
        // The swap and the notification run together on the event dispatch thread, so the listener
        // is told only after the new lists are in place.
        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        dataKeeperLists = newDataKeeperLists;
                        editorModel.calculationCompleted(AbstractLazyDataProvider.this);
                    }
                }
            );
    }


    /**
     * Calculates the data of the primer and probe regions of each sequence for one primer length.
     *
     * @param length the primer length
     * @return one list of data keepers per sequence
     */
    private List<List<DataKeeper>> calc(int length) throws PersistenceException {
        List<List<DataKeeper>> newDataList = new ArrayList<List<DataKeeper>>();
        List<Sequence> sequences = new ArrayList<Sequence>();
        // Sequences are gathered in alignment order so list positions match
        // getDataKeeperListIndex.
        if (editorModel instanceof PrimerEditorModel)
            sequences.add(((PrimerEditorModel)editorModel).getSequence());
        else {
            Alignment alignment = ((PrimerAlignmentEditorModel)editorModel).getAlignment();
            for (int i = 0; i < alignment.getSequenceCount(); i++)
                sequences.add(alignment.getSequence(i));
        }
        Iterator<Sequence> iter = sequences.iterator();
        while (iter.hasNext()) {
            Sequence sequence = iter.next();
            List<DataKeeper> newData = new ArrayList<DataKeeper>();
            try {
                Iterator<Feature> i = sequence.getFeatureIterator();
                while(i.hasNext()) {
                    Feature feature = i.next();
                    // Only primer region and probe features are used; each interval of such a
                    // feature becomes one keeper typed by the feature name.
                    if (feature.getType().equals(FeatureTypes.PRIMER_REGION) || feature.getType().equals(FeatureTypes.PROBE)) {
                        Iterator<Interval> j = feature.getRegion().getIntervalIterator();
                        while(j.hasNext()) {
                            Interval interval = j.next();
                            // The interval runs from its first position's minimum to its last
                            // position's maximum; any strand other than minus is calculated as the
                            // positive strand.
                            int start = interval.getFirstPos().getMin();
                            int end = interval.getLastPos().getMax();
                            String name = feature.getName();
                            // Regions with this name go to the front so first-match lookups find
                            // them before others.
                            if (name.equals("No primers"))
                                newData.add(0, getDataKeeper(start, calculateInterval(sequence, start, end, length, !interval.getStrand().equals(Region.STRAND_MINUS)), name));
                            else
                                newData.add(getDataKeeper(start, calculateInterval(sequence, start, end, length, !interval.getStrand().equals(Region.STRAND_MINUS)), name));
                        }
                    }
                }
                newDataList.add(newData);
            }
            catch (ConcurrentModificationException e) {
            }
        }
        return newDataList;
    }
    
    
    /**
     * Wraps the result of calculateInterval, with start as the keeper's first position and type as
     * the feature name.
     */
    protected abstract DataKeeper getDataKeeper(int start, Object data, String type);

    
    /**
     * Calculates the values of the interval from startPos to endPos for the given primer length.
     */
    protected abstract Object calculateInterval(Sequence input, int startPos, int endPos, int length, boolean isOnPositiveStrand);
 
}
