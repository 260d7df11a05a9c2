package com.zalvevio.api.clc.datatypes.tabular.feature;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class is a collections of tools that make it easy to edit {@link Feature}s
 * on an {@link BasicSequence}s. This is handled in a class of static tools to make it
 * <ul>
 * <li> available also from non {@link BasicSequence}s implementors</li>
 * <li> easy to use from wizards
 * </ul>
 */
public class SequenceFeatureEditingTools 
{

    /**
     * When sequences gets very large the history will grow to the extend that
     * it become a performance bottleneck, to avoid this, we cap it and
     * write it as one entry.
     */
    public static final int HISTORY_ENTRY_LIMIT = 20;

    /*                      METHODS WORKING WITH MULTIPLE SEQUENCES                  */


    /**
     * Remove features from an {@link BasicSequenceAccessible} and add {@link HistoryEntry}s
     * describing the removing to the {@link BasicSequenceAccessible} if at at all
     * applicable.
     * 
     * NOTE: it is important that the features in the {@link SequencesAndFeatures}
     * are identical to the ones on the sequence which the features point to.
     * 
     * @param sequenceAccessible an object which elements can be iterated
     * @param sequencesAndFeatures a mapping from {@link BasicSequence} to {@link Feature}s on that sequence
     * @param applicationContext context for the application
     */
    public static void removeFeatures(BasicSequenceAccessible sequenceAccessible, 
            SequencesAndFeatures sequencesAndFeatures, ApplicationContext applicationContext){
        //calculate how many annotations are selected:
        long featureCount = 0;
        // Features are counted over all sequences first, because the summary decision must be made
        // before the undo block opens.
        for (SequenceAndFeatures sequenceAndFeatures : sequencesAndFeatures) {
            featureCount += sequenceAndFeatures.getFeatures().size();
        }

        // Everything up to endUndoAndEventBlock forms one undo step and one event batch. The
        // no-child-histories block inside is opened and closed under the same featureCount test,
        // so both tests must stay identical.
        sequenceAccessible.startUndoAndEventBlock("Remove annotation(s)");
        //only do more complex handling of undos if above a certain threashold
        if(featureCount > HISTORY_ENTRY_LIMIT)
            sequenceAccessible.startNoChildHistoriesBlock();

        List<Feature> allFeatures = new ArrayList<Feature>();
        for (SequenceAndFeatures sequenceAndFeatures : sequencesAndFeatures) 
        {
            BasicSequence bs = sequenceAndFeatures.getSequence();
            List<Feature> featuresToRemove = sequenceAndFeatures.getFeatures();            
            allFeatures.addAll(featuresToRemove);
            // The entry is built and attached before the features are removed from the sequence.
            HistoryEntry hisEntry = createRemoveFeaturesHistory(featuresToRemove, applicationContext);
            // Sequences that are not ClcObjects get no per-sequence entry, but their features are
            // still removed.
            addHistoryIfFeasible(bs, hisEntry);
            bs.removeFeatures(featuresToRemove);
        }

        //only do more complex handling of undos if above a certain threashold
        if(featureCount > HISTORY_ENTRY_LIMIT)
        {
            // The summary entry is added after the no-child-histories block is closed. For
            // example, 25 features over three sequences give "Removed 25 annotations."
            sequenceAccessible.endNoChildHistoriesBlock();

            HistoryEntry entry = new HistoryEntry("Removed annotation(s)", applicationContext);

            entry.setComment("Removed " + featureCount + " annotations.");

            sequenceAccessible.addHistory(entry);
        }
        sequenceAccessible.endUndoAndEventBlock();
    }

    /**
     * Create a {@link HistoryEntry} that represents the removal of the
     * features in the collection <code>featuresToRemove</code>
     * 
     * @param featuresToRemove a collection of features that should be removed
     */

    public static HistoryEntry createRemoveFeaturesHistory(List<Feature> featuresToRemove, ApplicationContext
            applicationContext) {
        // At most HISTORY_ENTRY_LIMIT features are listed, one per line. For example, 23 features
        // give 20 lines plus the "(only the first 20 shown)" note. An empty list gives "Removed 0
        // annotations: ".
        StringBuffer sb = new StringBuffer();
        HistoryEntry hisEntry = new HistoryEntry("Removed annotation(s)", applicationContext);

        int count = 0;
        for (Feature f : featuresToRemove) {
            if(count++ < HISTORY_ENTRY_LIMIT){
                sb.append('\n');
                sb.append(f.toUserString());
            }
        }
        if(featuresToRemove.size() > HISTORY_ENTRY_LIMIT)
            sb.append("\n(only the first "+ HISTORY_ENTRY_LIMIT +" shown)");

        hisEntry.setComment("Removed " + featuresToRemove.size() + " annotations: " + sb.toString());
        return hisEntry;
    }
    
    /**
     * Create a {@link HistoryEntry} that describes to changes between the nee {@link Feature} and the old {@link Feature}
     * @param feature the new {@link Feature}
     * @param oldFeat the old {@link Feature}
     */
    public static HistoryEntry createFeatureChangeHistory(Feature feature, Feature oldFeat, 
            ApplicationContext applicationContext) {

        // Each changed attribute adds its own group of context parameters, so a change to both
        // name and type repeats the Region entry. Names and types are compared with compareTo, so
        // neither may be null on the old feature.
        HistoryEntry entry = new HistoryEntry("Edit annotation", applicationContext);

        String nameParameterName = "Name";
        String typeParameterName = "Type";
        String regionParameterName = "Region";

        //put name checks first
        if(oldFeat.getName().compareTo(feature.getName()) != 0)
        {
            entry.addParameterEntry(typeParameterName, feature.getType());
            entry.addParameterEntry(regionParameterName, feature.getRegion().toUserString());
            entry.addParameterEntry("Old name", oldFeat.getName());
            entry.addParameterEntry("New name", feature.getName());
        }

        //put type entries in history
        if(oldFeat.getType().compareTo(feature.getType()) != 0)
        {
            entry.addParameterEntry(nameParameterName, feature.getName());
            entry.addParameterEntry(regionParameterName, feature.getRegion().toUserString());
            entry.addParameterEntry("Old type", oldFeat.getType());
            entry.addParameterEntry("New type", feature.getType());
        }

        //check the region
        if(oldFeat.getRegion().toUserString().compareTo(feature.getRegion().toUserString()) != 0)
        {
            // Regions are compared by their user string, so two regions that print the same count
            // as unchanged.
            entry.addParameterEntry(nameParameterName, feature.getName());
            entry.addParameterEntry(typeParameterName, feature.getType());
            entry.addParameterEntry("Old region", oldFeat.getRegion().toUserString());
            entry.addParameterEntry("New region", feature.getRegion().toUserString());
        }

        //putting qualifier entries in history.
        HashMap<ClcKeyValue, ClcKeyValue> added = new HashMap<ClcKeyValue, ClcKeyValue>();
        // Both maps are used as sets keyed by ClcKeyValue equality.
        HashMap<ClcKeyValue, ClcKeyValue> deleted = new HashMap<ClcKeyValue, ClcKeyValue>();

        //iterators over the qualifiers of both the old and the new feature.
        NoRemovalIterator<ClcKeyValue> noritOld = oldFeat.getAnnotationIterator();
        NoRemovalIterator<ClcKeyValue> noritNew = feature.getAnnotationIterator();
        boolean qualifiersChanged = false;

        //determening which elements has been removed.
        while(noritOld.hasNext())
        {
            // Qualifiers are compared pairwise by position. Old [a,b] and new [x,a,b] put a and b
            // in deleted and x, a, b in added. The later cross-check then reports only x as added.
            ClcKeyValue oldF = noritOld.next();
            ClcKeyValue newF = null;
            if(noritNew.hasNext())
                newF = noritNew.next();
            if(!oldF.equals(newF))
            {
                qualifiersChanged = true;
                //take care of qualifier change later
                deleted.put(oldF, oldF);
            }
        }
        // Both iterators are reopened because the first pass consumed them.
        noritOld = oldFeat.getAnnotationIterator();
        noritNew = feature.getAnnotationIterator();
        //determening which elements has been added.
        while(noritNew.hasNext())
        {
            ClcKeyValue newF = noritNew.next();
            ClcKeyValue oldF = null;
            if(noritOld.hasNext())
                oldF = noritOld.next();
            if(!newF.equals(oldF))
            {
                qualifiersChanged = true;
                //take care of qualifier change later
                added.put(newF, newF);
            }
        }

        // The context is written once for all qualifier changes. A pure reordering such as [a,b]
        // to [b,a] still sets qualifiersChanged, giving context with no qualifier lines.
        if(qualifiersChanged)
        {
            entry.addParameterEntry(nameParameterName, feature.getName());
            entry.addParameterEntry(typeParameterName, feature.getType());
            entry.addParameterEntry(regionParameterName, feature.getRegion().toUserString());
        }

        //putting deleted entries in to the history.
        Iterator<ClcKeyValue> iter = deleted.keySet().iterator();
        while(iter.hasNext())
        {
            ClcKeyValue oldF = iter.next();
            // A qualifier found in both maps only moved position and is not reported. Report order
            // follows HashMap iteration, not qualifier order.
            if(!added.containsKey(oldF))
                entry.addParameterEntry("Deleted qualifier", oldF.getKey().toString() + ", value = " +
                        oldF.getValue().toString());
        }

        //putting added entries to the hisotry
        Iterator<ClcKeyValue> iter1 = added.keySet().iterator();
        while(iter1.hasNext())
        {
            ClcKeyValue newF = iter1.next();
            if(!deleted.containsKey(newF))
                entry.addParameterEntry("Added qualifier", newF.getKey().toString() + ", value = " +
                        newF.getValue().toString());
        }

        return entry;
    }
    
    /*                      PRIVATE METHODS                                     */

    /**
     * Add a history entry to an object if this object is a {@link ClcObject}
     * @return true if the entry was added
     */
    private static boolean addHistoryIfFeasible(Object bs, HistoryEntry hisEntry) {

        if (bs instanceof ClcObject) {
            ClcObject o = (ClcObject)bs;
            o.addHistory(hisEntry);
            return true;
        }
        return false;
    }
}
