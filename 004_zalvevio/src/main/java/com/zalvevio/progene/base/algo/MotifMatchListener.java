/*
 * Callback for motif search results: one call for each single match, and one for each named group
 * of matches.
 */
package com.zalvevio.progene.base.algo;

import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.SequenceWrapper;

import java.util.List;

public interface MotifMatchListener
{
    public void onMatch(int index, SequenceWrapper sequenceWrapper);


    public void onMatchGroup(int index, String name, List<SequenceWrapper> matches);
}
