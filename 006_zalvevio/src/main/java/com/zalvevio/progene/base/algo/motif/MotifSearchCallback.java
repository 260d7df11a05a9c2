/*
 * Receives motif hits, either as a whole list for one sequence and motif or as one hit at a time.
 */
package com.zalvevio.progene.base.algo.motif;

import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.SequenceWrapper;

import java.util.List;

public interface MotifSearchCallback {

    public void handleHits(int motifIndex, String sequenceId, List<SequenceWrapper> matchList);

    public void handleHit(int motifIndex, SequenceWrapper match);
}
