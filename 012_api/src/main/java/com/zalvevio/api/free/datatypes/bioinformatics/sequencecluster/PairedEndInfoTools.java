package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;

public final class PairedEndInfoTools
{
    /**
     * Returned when the mate's chromosome cannot be resolved. It is distinct from null, which
     * means the mate is on the same contig.
     */
    public static final String MATE_CHROMSOME_NOT_FOUND = "N/A";

    private PairedEndInfoTools()
    {
    }

    /** Whether the ScatteredLocalAlignment carries a paired end annotation,
     * i.e. may be a broken pair. To retrieve the annotation, use 
     * {@link #getPairedEndAnnotation(ScatteredLocalAlignment) getPairedEndAnnotation}.
     * 
     * @param match
     * @return true if the match's sequence has a paired end annotation
     */
    public static boolean hasPairedEndAnnotation(ScatteredLocalAlignment match)
    {
        // getPairedEndAnnotation reads the annotation under this same key.
        return 
            match.getBasicSequence().hasAnnotation("assembly_paired_end_info");
    }

    
    /** Retrieves the paired end annotation for the match.
     * 
     * @param match
     * @return the paired end annotation
     * @throws IllegalArgumentException if there is no paired end match
     */
    public static PairedEndAnnotation getPairedEndAnnotation(ScatteredLocalAlignment match) throws IllegalArgumentException
    {
        // Throws before the cast, so a match without the annotation never reaches getAnnotation.
        checkIsBrokenPair(match);
        return (PairedEndAnnotation) 
            match.getBasicSequence().getAnnotation("assembly_paired_end_info");
    }

    
    /** Whether the mate is mapped in the mapping.
     * @param match
     * @return true if the mate is mapped in the mapping
     * @throws IllegalArgumentException if there is no broken pair
     */
    public static boolean isMateMapped(
        ScatteredLocalAlignment match) 
        throws IllegalArgumentException
    {
        checkIsBrokenPair(match);
        // The mate counts as mapped whenever the stored annotation is non-null.
        return getPairedEndAnnotation(match) != null;
    }


    /** Whether a particular match and its mate are both uniquely mapped. 
     *  This can only happen if the match and its mate both map to a reference
     *  in the current mapping.
     * 
     * @param localAlignment The match to check.
     * @return True if both match and mate are uniquely mapped.
     */
    public static boolean isMatchAndMateUniquelyMapped(
        ScatteredLocalAlignment localAlignment)
    {
        // If more than one match is mapped, return false
        if (localAlignment.getMultiMatchCount() > 1)
            return false;

        // hasPairedEndAnnotation must come first. The short-circuit keeps isMateMapped and
        // getPairedEndAnnotation from throwing for matches without an annotation.
        if (PairedEndInfoTools.hasPairedEndAnnotation(localAlignment) && 
            PairedEndInfoTools.isMateMapped(localAlignment) &&
            PairedEndInfoTools.getPairedEndAnnotation(localAlignment).getMatchCount() == 1)
            return true;

        return false;
    }


    /** For match that is a broken pair with a mapped mate, retrieved the 
     * name of the chromosome which the mate matches.
     * 
     * @param match 
     * @return name of the chromosome where mate maps 
     *         or null if the mate maps to the current main sequence,
     *         or {@link #MATE_CHROMSOME_NOT_FOUND} if the chromosome cannot be found
     * @throws IllegalArgumentException if the match is not a broken end
     *         of if the mate is not mapped
     */
    public static String getNameOfMateChromosome(
        ScatteredLocalAlignment match) throws IllegalArgumentException
    {
        checkIsBrokenPair(match);
        if (!isMateMapped(match))
            throw new IllegalArgumentException("Mate is not mapped");
            
        PairedEndAnnotation pea = getPairedEndAnnotation(match);
        // Checked before the version test, so same-contig mates give null for every version.
        if (pea.getReferenceNr() == PairedEndAnnotation.REFERENCE_NR_SAME_CONTIG)
            return null;
        
        // From version 2 the name is stored directly in the annotation.
        if (pea.getVersion() >= 2)
        {
            return pea.getReferenceName();
        }
        
        // Older annotations hold only a reference number. The clusters of the enclosing source are
        // searched for a main sequence whose referenceNumber annotation equals it, and the first
        // hit wins.
        ClcObject cluster = match.getContainerObject();
        if (cluster != null)
        {
            ClcObject parent = cluster.getContainerObject();
            if (parent instanceof AssemblySequenceClusterSource)
            {
                AssemblySequenceClusterSource source =
                    (AssemblySequenceClusterSource) parent;
                for (AssemblySequenceCluster c : source.getClusters())
                {
                    if (c.getMainSequence().hasAnnotation("referenceNumber"))
                    {
                        Integer i = (Integer) c.getMainSequence().getAnnotation("referenceNumber");
                        if (i != null && i.intValue() == pea.getReferenceNr())
                        {
                            return c.getMainSequence().getName();
                        }
                    }
                }
            }
        }
        
        // Also reached when the match has no container or the container's parent is not a cluster
        // source.
        return MATE_CHROMSOME_NOT_FOUND;
    }


    private static void checkIsBrokenPair(
        ScatteredLocalAlignment match)
        throws IllegalArgumentException
    {
        if (!hasPairedEndAnnotation(match))
            throw new IllegalArgumentException("Match is not a broken pair");
    }
    
    public static boolean knowsIsLeft(PairedEndAnnotation pea)
    {
        return pea.getVersion() >= PairedEndAnnotation.KNOWS_IS_LEFT;
    }

    public static boolean knowsMainName(PairedEndAnnotation pea)
    {
        return pea.getVersion() >= PairedEndAnnotation.KNOWS_MAIN_NAME;
    }

    /**
     * Both the isLeft and main end checks pass from version 1, since the two constants are equal.
     */
    public static boolean knowsMainEnd(PairedEndAnnotation pea)
    {
        return pea.getVersion() >= PairedEndAnnotation.KNOWS_MAIN_END;
    }
}
