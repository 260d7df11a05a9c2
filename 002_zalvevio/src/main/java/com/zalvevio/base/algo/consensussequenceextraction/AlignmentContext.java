/*
 * Pairs a match list with the symbol source it was built against, and checks both when built. It
 * also offers a helper that builds an empty match list sized to a symbol source. Instances come
 * only from forAlignment, because the constructor is private.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;

// holds a match list together with its reference sequence
final class AlignmentContext implements Cleanupable {
    public final MatchList matchList;
    public final SymbolSource symbolSource;
    /**
     * Gates cleanup: the two usage calls there run only while this is true.
     */
    private boolean active = false;

    /**
     * The null match list check comes first because the second check calls getGlobalAlignment on
     * it. A null global alignment or a null symbol source also throws IllegalArgumentException.
     */
    private AlignmentContext(MatchList matchList, SymbolSource symbolSource) {
        if (matchList == null) {
            throw new IllegalArgumentException("matchlist can not be null!");
        }

        GlobalAlignment alignment = matchList.getGlobalAlignment();
        if (alignment == null) {
            throw new IllegalArgumentException("global alignment can not be null!");
        }

        if (symbolSource == null) {
            throw new IllegalArgumentException("reference sequence can not be null!");
        }

        this.matchList = matchList;
        this.symbolSource = symbolSource;
    }

    /**
     * The new list's length is the source's length, and its second flag is the negation of
     * isLinear. It is finished with NullActivity, and a checked InterruptedException from finish
     * is rethrown as a RuntimeException.
     */
    static MatchList createMatchList(SymbolSource symbolSource) throws RuntimeException {
        try {
            SequenceClusterFactory factory = FactoryManager.getInstance().getSequenceClusterFactory();
            return factory.createMatchListBuilder(symbolSource.getLength(), !symbolSource.isLinear())
                    .finish(NullActivity.INSTANCE);

        } catch (InterruptedException e) {
            throw new RuntimeException("NullActivity threw InterruptedException! how is this even possible?", e);
        }
    }

    static AlignmentContext forAlignment(MatchList matchList, SymbolSource symbolSource) {
        return new AlignmentContext(matchList, symbolSource);
    }

    @Override
    public void cleanup() {
        if (active) {
            matchList.increaseUsage();
            matchList.decreaseUsage();
        }
    }
}
