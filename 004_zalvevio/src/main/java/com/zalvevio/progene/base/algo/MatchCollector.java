/*
 * Gathers motif-search matches into lists keyed by sequence id, merging both batch and
 * single-match listener callbacks into one map. Readers get an unmodifiable view of that map.
 */
package com.zalvevio.progene.base.algo;

import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.SequenceWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A helper class that collects the motif search matches into a hash map.
 */
class MatchCollector implements MotifMatchListener
{
    // we collect the matches in a hash map keyed by sequence id:s
    private final Map<String, List< SequenceWrapper >> matchesBySequence = new HashMap< String, List< SequenceWrapper >>();

    public MatchCollector()
    {
    }

    public Map<String, List< SequenceWrapper >> getMatchesBySequence()
    {
        // The view is live, so matches added after this call still show up through it.
        return Collections.unmodifiableMap( matchesBySequence );
    }

    @Override
    public void onMatchGroup( int jobKey, String sequenceId, List< SequenceWrapper > matches )
    {
        // A list passed in for a new id is stored as is, not copied, so later matches for the same
        // id are appended into the caller's list. The jobKey argument is not used.
        List< SequenceWrapper > existingMatches = matchesBySequence.get( sequenceId );
        if( existingMatches != null ) {

            existingMatches.addAll( matches );
            matchesBySequence.put( sequenceId, existingMatches );

        } else {

            matchesBySequence.put( sequenceId, matches );

        }
    }

    @Override
    public void onMatch( int jobKey, SequenceWrapper sequence )
    {
        // The key is the wrapper's own sequence id, so single matches merge with groups reported
        // under the same id.
        List< SequenceWrapper > sequences = matchesBySequence.get( sequence.getSequenceId() );

        if( sequences != null ) {

            sequences.add( sequence );

        } else {

            sequences = new ArrayList< SequenceWrapper >();
            sequences.add( sequence );
            matchesBySequence.put( sequence.getSequenceId(), sequences );

        }
    }
}
