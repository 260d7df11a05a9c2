package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/** Contains the information required for working on a session on a {@link MatchList}.
 * This includes e.g., global alignment such that a current arrangement of the cluster will be 
 * preserved.
 * 
 * <p>
 * Sometimes it is possible to obtain a session object without all of the different
 * pieces of information; the main sequence may then be null.
 */
public final class MatchListSession 
{
    /**
     * mainSequence is null for sessions created by forMatchList without a sequence argument.
     */
    public final MatchList matchList;
    public final GlobalAlignment globalAlignment;
    public final SymbolSource mainSequence;
    
    private MatchListSession(MatchList matchList, GlobalAlignment globalAlignment, SymbolSource mainSequence)
    {
        this.matchList = matchList;
        this.globalAlignment = globalAlignment;
        this.mainSequence = mainSequence;
    }

    
    /**
     * The cluster serves as the match list, and its own global alignment and main sequence are
     * used.
     */
    public static MatchListSession forCluster(SequenceCluster cluster)
    {
        return new MatchListSession(
            cluster, 
            cluster.getGlobalAlignment(), 
            cluster.getMainSequence());
    }


    /**
     * Uses the given global alignment instead of the cluster's own.
     */
    public static MatchListSession forCluster(SequenceCluster cluster, GlobalAlignment globalAlignment)
    {
        return new MatchListSession(
            cluster, 
            globalAlignment, 
            cluster.getMainSequence());
    }


    /**
     * asMatchList is called once, so the global alignment is taken from the same list that is
     * stored.
     */
    public static MatchListSession forTracklet(MatchTracklet tracklet)
    {
        MatchList matchList = tracklet.asMatchList();
        return new MatchListSession(
            matchList, 
            matchList.getGlobalAlignment(), 
            tracklet.getReferenceSequence());
    }


    public static MatchListSession forTracklet(MatchTracklet tracklet, GlobalAlignment globalAlignment)
    {
        MatchList matchList = tracklet.asMatchList();
        return new MatchListSession(
            matchList, 
            globalAlignment, 
            tracklet.getReferenceSequence());
    }

    
    /**
     * Leaves mainSequence null, so callers needing a reference must use an overload that supplies
     * one.
     */
    public static MatchListSession forMatchList(MatchList matchList)
    {
        return new MatchListSession(matchList, matchList.getGlobalAlignment(), null);
    }


    public static MatchListSession forMatchList(MatchList matchList, GlobalAlignment globalAlignment)
    {
        return new MatchListSession(matchList, globalAlignment, null);
    }


    /**
     * Uses the list's own global alignment together with the given reference.
     */
    public static MatchListSession forMatchList(MatchList matchList, SymbolSource mainSequence)
    {
        return new MatchListSession(matchList, matchList.getGlobalAlignment(), mainSequence);
    }


    public static MatchListSession forMatchList(MatchList matchList, GlobalAlignment globalAlignment, SymbolSource mainSequence)
    {
        return new MatchListSession(matchList, globalAlignment, mainSequence);
    }
}
