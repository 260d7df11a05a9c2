/*
 * Validates the objects given to local realignment and returns a message describing the first
 * problem found, or null when they can be used together. Each object is classified as a match
 * track, a sequence cluster list or a single sequence cluster. All objects must share one
 * category, and none may be a de novo result. Each object's mapping and genome are then collected,
 * and every pair of genomes must be compatible.
 */
package com.zalvevio.genomics.base.algo.localrealignment.algo;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalRealignmentAlgoInputChecker
{

    private static final int MATCH_TRACK_INPUT = 0;
    private static final int SEQUENCE_CLUSTER_INPUT = 1;
    private static final int CLUSTER_LIST_INPUT = 3;

    private static final String UNKNOWN_INPUT_TYPE_MSG = "Unsupported read mapping data set.";

    private static final String DONT_LIKE_DENOVO_MSG = "De-novo assembly data cannot be used with this tool.";

    private static final String INPUT_TYPE_DISCORDANCE_MSG = "These data sets cannot be processed together.";

    private static final String INPUT_GENOME_DISCORDANCE_MSG = "Data sets contain conflicting reference sequences.";

    private static final String NO_VALID_INPUT_MSG = "No valid input found.";
    public static final String MULTI_INPUT_WARNING = "Multiple input read mappings are NOT processed independently!";

    /**
     * Wraps the array and the single object into one iterable, so both are checked by the same
     * rules.
     */
    public static String checkAlgoInput(ClcObject[] objects, ClcObject theObject)
    {
        return checkAlgoInput(IterableTools.asIterable(objects, new ClcObject[]{theObject}));
    }

    public static String checkAlgoInput(Iterable<? extends ClcObject> objects)
    {
        Iterator<? extends ClcObject> objectIt = objects.iterator();
        // A value of -1 means no object has been classified yet; the first classified object fixes
        // the category for the rest.
        int allInputType = -1;

        List<ReadMappingTools.ReadMappingAndGenome> mappingsWithGenome = new ArrayList<>();
        while(objectIt.hasNext())
        {
            ClcObject ob = objectIt.next();
            int obInputType = -1;
            boolean isDenovoInput = false;
            if(ob instanceof MatchTrack)
            {
                isDenovoInput = false;
                obInputType = MATCH_TRACK_INPUT;

            }
            else if(ob instanceof SequenceClusterList)
            {
                isDenovoInput = ((SequenceClusterList)ob).isDeNovoResult();
                obInputType = CLUSTER_LIST_INPUT;

            }
            else if(ob instanceof AssemblySequenceCluster)
            {
                isDenovoInput = ((AssemblySequenceCluster)ob).isDeNovoResult();
                obInputType = SEQUENCE_CLUSTER_INPUT;
            }
            // Any other class leaves the type at -1 and ends the check before the de novo test.
            if(obInputType < 0)
                return UNKNOWN_INPUT_TYPE_MSG;
            if(isDenovoInput)
                return DONT_LIKE_DENOVO_MSG;
            if(allInputType < 0)
                allInputType = obInputType;
            // Example: a MatchTrack (0) followed by a SequenceClusterList (3) returns the
            // discordance message at the second object.
            if(allInputType != obInputType)
                return INPUT_TYPE_DISCORDANCE_MSG;


            ReadMappingTools.ReadMappingAndGenome objTracks = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(ob));
            mappingsWithGenome.add(objTracks);
        }

        // Every object either returns early or is added, so this is reached only for an empty
        // input.
        if(mappingsWithGenome.size() == 0)
            return NO_VALID_INPUT_MSG;
        else
        {
            // Compares each pair once (j > i), so n inputs need n(n-1)/2 checks; one incompatible
            // pair fails the whole set.
            for (int i = 0; i < mappingsWithGenome.size(); i++)
            {
                for(int j = i+1; j < mappingsWithGenome.size(); j++)
                {
                    if(!mappingsWithGenome.get(i).genome.isCompatible(mappingsWithGenome.get(j).genome))
                    {
                        return INPUT_GENOME_DISCORDANCE_MSG;
                    }
                }

            }
        }

        // Null signals that the input is acceptable.
        return null;
    }
}
