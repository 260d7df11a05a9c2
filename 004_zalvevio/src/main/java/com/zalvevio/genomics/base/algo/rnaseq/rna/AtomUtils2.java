/*
 * Maps read matches to reference entry positions under a strand rule and answers strand-filtered
 * queries over match lists. Subclasses supply two per-match lookups: positionsOf, which may yield
 * several positions, and positionOf, which yields at most one. Each public final method passes the
 * strandSpecific fixed at construction to a private helper. The helper either unions the per-match
 * results over a list or keeps the matches whose result includes a given position.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Base for strand-aware lookup of the reference entries that read matches hit.
 */
abstract class AtomUtils2 implements StrandClassifier {
    /**
     * Strand rule fixed at construction and passed to every lookup made through the public
     * methods.
     */
    protected final RnaSeqInterpreter.StrandSpecific strandSpecific;

    AtomUtils2(RnaSeqInterpreter.StrandSpecific strandSpecific) {
        this.strandSpecific = strandSpecific;
    }

    /**
     * Unions positionsOf over all matches. A null or empty list gives an immutable empty set,
     * while a non-empty one gives a fresh HashSet. Positions repeated across matches collapse, so
     * two matches that both hit entry 7 give {7}.
     */
    private Set<Integer> collectPositions(List<CasBuilder.MatchInfo> matches, RnaSeqInterpreter.StrandSpecific specific, boolean secondRead) {
        if(matches != null && !matches.isEmpty()) {
            HashSet positions = new HashSet();
            Iterator iterator = matches.iterator();

            while(iterator.hasNext()) {
                CasBuilder.MatchInfo match = (CasBuilder.MatchInfo)iterator.next();
                positions.addAll(this.positionsOf(match, specific, secondRead));
            }

            return positions;
        } else {
            return Collections.emptySet();
        }
    }

    abstract Set<Integer> positionsOf(CasBuilder.MatchInfo match, RnaSeqInterpreter.StrandSpecific specific, boolean secondRead);

    abstract Optional<Integer> positionOf(CasBuilder.MatchInfo match, RnaSeqInterpreter.StrandSpecific specific, boolean secondRead);

    /**
     * Same union as collectPositions, but built from positionOf and skipping matches whose lookup
     * is empty; if every lookup is empty the result is an empty HashSet.
     */
    private Set<Integer> collectOptionalPositions(List<CasBuilder.MatchInfo> matches, RnaSeqInterpreter.StrandSpecific specific, boolean secondRead) {
        if(matches != null && !matches.isEmpty()) {
            HashSet positions = new HashSet();
            Iterator iterator = matches.iterator();

            while(iterator.hasNext()) {
                CasBuilder.MatchInfo match = (CasBuilder.MatchInfo)iterator.next();
                this.positionOf(match, specific, secondRead).ifPresent((position) -> {
                    positions.add(position);
                });
            }

            return positions;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Returns a position only when all matches together hit exactly one: {3} gives 3, while {3, 5}
     * or an empty or null list gives null, so callers must handle null.
     */
    private Integer uniquePositionOf(List<CasBuilder.MatchInfo> matches, RnaSeqInterpreter.StrandSpecific specific, boolean secondRead) {
        Set positions = this.collectPositions(matches, specific, secondRead);
        if(positions.size() == 1) {
            Integer position = (Integer)positions.iterator().next();
            return position;
        } else {
            return null;
        }
    }

    /**
     * Keeps, in list order, each match whose positionsOf set includes the position. Unlike the
     * collecting helpers it has no null check, so matches must not be null.
     */
    private List<CasBuilder.MatchInfo> matchesContaining(List<CasBuilder.MatchInfo> matches, int position, RnaSeqInterpreter.StrandSpecific specific, boolean secondRead) {
        List result = CreateList.of(new CasBuilder.MatchInfo[0]);
        Iterator iterator = matches.iterator();

        while(iterator.hasNext()) {
            CasBuilder.MatchInfo match = (CasBuilder.MatchInfo)iterator.next();
            if(this.positionsOf(match, specific, secondRead).contains(Integer.valueOf(position))) {
                result.add(match);
            }
        }

        return result;
    }

    /**
     * Keeps each match whose single positionOf result equals the position. Matches with an empty
     * result are dropped, so a subclass whose positionOf is always empty makes this return an
     * empty list.
     */
    private List<CasBuilder.MatchInfo> matchesAtPosition(List<CasBuilder.MatchInfo> matches, int position, RnaSeqInterpreter.StrandSpecific specific, boolean secondRead) {
        List result = CreateList.of(new CasBuilder.MatchInfo[0]);
        Iterator iterator = matches.iterator();

        while(iterator.hasNext()) {
            CasBuilder.MatchInfo match = (CasBuilder.MatchInfo)iterator.next();
            Optional found = this.positionOf(match, specific, secondRead);
            if(found.isPresent() && ((Integer)found.get()).equals(Integer.valueOf(position))) {
                result.add(match);
            }
        }

        return result;
    }

    @Override
    public final List<CasBuilder.MatchInfo> filterByStrand(List<CasBuilder.MatchInfo> matches, int position, boolean secondRead) {
        return this.matchesAtPosition(matches, position, this.strandSpecific, secondRead);
    }

    @Override
    public final List<CasBuilder.MatchInfo> filterByOtherStrand(List<CasBuilder.MatchInfo> matches, int position, boolean secondRead) {
        return this.matchesContaining(matches, position, this.strandSpecific, secondRead);
    }

    @Override
    public final Integer findStartPosition(List<CasBuilder.MatchInfo> matches, boolean secondRead) {
        return this.uniquePositionOf(matches, this.strandSpecific, secondRead);
    }

    @Override
    public final Set<Integer> findStrandPositions(List<CasBuilder.MatchInfo> matches, boolean secondRead) {
        return this.collectOptionalPositions(matches, this.strandSpecific, secondRead);
    }

    @Override
    public final Set<Integer> findOppositePositions(List<CasBuilder.MatchInfo> matches, boolean secondRead) {
        return this.collectPositions(matches, this.strandSpecific, secondRead);
    }
}
