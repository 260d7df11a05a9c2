/*
 * Builds the history entry recorded for a de novo assembly run with mapping, and names contigs.
 * The entry starts from the algo's standard entry with referred objects, then gets the run's
 * relevant parameters. Guidance-only objects that are not already inputs are added as referred
 * objects. Every input and guidance object then gets an "input: name" line followed by its
 * key/value pairs from getHistory.
 */
package com.zalvevio.api.genomics.base.algo.assembly;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.parameter.interpreters.DeNovoWithMappingParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class consists exclusively of static methods that contain method-specific helpers.
 *
 */
public final class DeNovoTools {


    /**
     * Delegates to createLogHistoryEntry with no AlgoLog. Only the algo and parameters shape the
     * result.
     */
    public static HistoryEntry createHistoryEntry(Algo algo,
                                           List<PowerAssemblyAlgorithm.ReadFileDescription> inputReads,
                                           DeNovoWithMappingParameters parms) {
        return createLogHistoryEntry(null,algo, parms);
    }

    /**
     *
     * @param algoLog If available the AlgoLog of this algo
     * @param algo The algo to create history entry for
     * @param parms The parameter interpreters for the run
     */
    public static HistoryEntry createLogHistoryEntry(AlgoLog algoLog,Algo algo,
                                               DeNovoWithMappingParameters parms) {

        HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(algoLog, algo);
        parms.enrichHistoryEntryWithRelevantParameters(entry, algo.getApplicationContext());
        // Collected into a set so the guidance loop can tell which guidance objects are already
        // inputs. Each object then gets exactly one input section below.
        Set<ClcObject> inputObjects = IteratorTools.getSet(algo.getInputObjectsIterator());
        List<ClcObject> guidanceOnly = parms.guidanceOnly.getClcObjects(algo.getApplicationContext());
        for (ClcObject clcObject : guidanceOnly) {
            if (!inputObjects.contains(clcObject )){
                entry.addReferredObject(clcObject);
                // Adding to the set makes the second loop write a section for this guidance object
                // too.
                inputObjects.add(clcObject );
            }
        }
        for (ClcObject obj : inputObjects) {                       
            Map<String,String> history = getHistory(obj,parms, algo.getApplicationContext());
            // The leading line separator starts each object's section on its own line in the
            // history text.
            entry.addParameterEntry(Platform.getLineSeparator() + "input: " + obj.getName());
            for (String key :  history.keySet() ){
                entry.addParameterEntry(key, history.get(key));
            }
        }

        return entry;
    }

    public static Map<String, String> getHistory(ClcObject read,
                                   DeNovoWithMappingParameters parms,
                                   ApplicationContext context){
        // Insertion order is kept, so keys appear in the history in the order they are put here.
        Map<String,String> history = new LinkedHashMap<String, String>();
        boolean readsAreGuidance = parms.guidanceOnly.getClcObjects(context).contains(read);
        history.put(parms.guidanceOnly.getShortDescription(), readsAreGuidance ? "Yes" : "No");
        // Distances are reported only for paired reads and come from the read object itself, not
        // from any per-read override.
        if (PowerAssemblyTools.ReadType.getReadType(read)== PowerAssemblyTools.ReadType.PAIRED) {
            history.put("Min distance", Integer.toString(PairedSequenceListTools.getMinDistance(read)));
            history.put("Max distance", Integer.toString(PairedSequenceListTools.getMaxDistance(read)));
        }
        return history;

    }

    /**
     * Only spaces are replaced, so other whitespace is kept. For example, "my reads" with 3 gives
     * "my_reads_contig_3".
     */
    public static String nameContig(String originalName, int  contigNumber) {
        String name = originalName.replace(' ', '_');
        return name + "_contig_" + contigNumber;
    }
}
