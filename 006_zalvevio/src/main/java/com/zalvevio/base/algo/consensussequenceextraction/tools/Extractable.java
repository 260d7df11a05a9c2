/*
 * Bundles a match list with the reference sequence it belongs to, so a consensus extraction gets
 * both as one value. Instances come only from fromMatchList. Its private constructor rejects a
 * null match list, a match list without a global alignment, or a null reference, each with an
 * IllegalArgumentException. createEmptyMatchList separately builds a match list sized to a
 * reference, for callers that have no matches of their own.
 */
package com.zalvevio.base.algo.consensussequenceextraction.tools;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

/**
 * Container class to get a match list and a reference for a consensus extraction.
 */
final class Extractable implements Cleanupable {

    public final MatchList matchList;
    public final SymbolSource reference;

    private boolean resetMatchListUsageOnCleanup = false;

    /**
     * The match list is checked before its global alignment is read, so a null list fails with its
     * own message instead of a NullPointerException.
     */
    private Extractable(MatchList matches, SymbolSource sequence){
        if (matches==null){
            throw new IllegalArgumentException("matchlist can not be null!");
        }
        final GlobalAlignment ga = matches.getGlobalAlignment();
        if (ga==null){
            throw new IllegalArgumentException("global alignment can not be null!");
        }

        if (sequence==null){
            throw new IllegalArgumentException("reference sequence can not be null!");
        }
        matchList = matches;
        reference = sequence;
    }

    /**
     * Generates an empty matchlist matching the reference
     */
    static MatchList createEmptyMatchList(final SymbolSource reference) throws RuntimeException {
        MatchList ml=null;
        try {
            // The builder takes the reference length and a circular flag, which is the negation of
            // isLinear. Nothing is added before finish. A null reference throws
            // NullPointerException here.
            ml = FactoryManager.getInstance().getSequenceClusterFactory().createMatchListBuilder(reference.getLength(), reference.isLinear()==false).finish(NullActivity.INSTANCE);
        }catch(InterruptedException e){
            throw new RuntimeException("NullActivity threw InterruptedException! how is this even possible?",e);
        }
        return ml;
    }

    /**
     * Wraps a MatchList and its main sequence in an Extractable.
     */
    static Extractable fromMatchList(MatchList mList, SymbolSource mainSequence){
        return new Extractable(mList,mainSequence);
    }


    @Override
    public void cleanup() {
        if (resetMatchListUsageOnCleanup){
            matchList.increaseUsage();
            matchList.decreaseUsage();
        }
    }
}
