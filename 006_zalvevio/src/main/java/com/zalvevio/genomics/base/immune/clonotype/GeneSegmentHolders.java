/*
 * Collects, per gene segment type, candidate reference segments for one read as parallel lists:
 * segment, match type, alignment and, for motif-bearing types, a motif position, where one list
 * position describes one candidate. Callers append to these lists in matching order. They then
 * pass an index map that picks one candidate position per type, which is used to test read,
 * direction and chain agreement and to mark good matches. V and J are resolved first, and optional
 * types such as D and C are filtered relative to the V and J locations. keepOnlyGoodMatches
 * compacts every list to its good entries before segment ids and alignments are read out.
 */
package com.zalvevio.genomics.base.immune.clonotype;

import com.zalvevio.api.genomics.base.immune.alignment.AlignmentRegion;
import com.zalvevio.api.genomics.base.immune.alignment.AlignmentWithScore;
import com.zalvevio.api.genomics.base.immune.references.BcrChain;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.api.genomics.base.immune.references.TcrChain;
import com.zalvevio.genomics.base.immune.references.ReferenceSegmentImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

final class GeneSegmentHolders {
    /**
     * V and J must agree for a match; every other segment type is treated as optional and is only
     * examined when it has segments.
     */
    private static final Set<SegmentType> REQUIRED = Set.of(SegmentType.V, SegmentType.J);
    private static final Set<SegmentType> OPTIONAL = Arrays.stream(SegmentType.values()).filter(segmentType -> !REQUIRED.contains(segmentType)).collect(Collectors.toSet());
    /**
     * Filled by the constructor from SegmentType.toMap; methods below look holders up without null
     * checks, so they rely on each type they are given having a holder.
     */
    private final Map<SegmentType, GeneSegmentHolder> holders;

    /**
     * Types that should have a motif position get the subclass with an extra motifPos list;
     * getWithMotifHolder and the casts in hasMotifPosSet and checkIsSetAndGetMotifPos depend on
     * this choice.
     */
    private static GeneSegmentHolder of(SegmentType segmentType) {
        return segmentType.shouldHaveMotifPos() ? new GeneSegmentWithMotifHolder() : new GeneSegmentHolder();
    }

    GeneSegmentHolders() {
        holders = SegmentType.toMap(segmentType -> of(segmentType));
    }

    /**
     * Lists are created lazily, so a null segments list means no segment of that type was ever
     * added, which several checks below treat differently from an empty list.
     */
    void addSegment(ReferenceSegmentImpl segment) {
        var holder = holders.get(segment.getSegmentType());
        if (holder.segments == null) {
            holder.segments = new ArrayList<>();
        }
        holder.segments.add(segment);
    }

    /**
     * Returns the requested types that have at least one segment; e.g. with V and J segments added
     * and {V, J, D} requested, the result is {V, J}.
     */
    Set<SegmentType> getIdentifiedSegmentTypes(Set<SegmentType> segmentTypes) {
        Set<SegmentType> identifiedSegmentTypes = new HashSet<>();
        holders.entrySet().forEach(e -> {
            if (e.getValue().segments != null && !e.getValue().segments.isEmpty() && segmentTypes.contains(e.getKey())) {
                identifiedSegmentTypes.add(e.getKey());
            }
        });
        return identifiedSegmentTypes;
    }

    private GeneSegmentWithMotifHolder getWithMotifHolder(SegmentType segmentType) {
        var holder = holders.get(segmentType);
        if (holder instanceof GeneSegmentWithMotifHolder) {
            return (GeneSegmentWithMotifHolder) holder;
        } else {
            throw new IllegalStateException(segmentType + ": expected a GeneSegmentWithMotifHolder but got instead a " + holder.getClass().getSimpleName());
        }
    }

    /**
     * For types without motifs, an empty position is a no-op and a present one is rejected. For
     * motif types, each call must supply a position, which keeps motifPos parallel to the holder's
     * other lists.
     */
    void addMotifPos(OptionalInt motifPos, SegmentType segmentType) {
        if (!segmentType.shouldHaveMotifPos()) {
            if (motifPos.isPresent()) {
                throw new IllegalStateException(segmentType + ": cannot add motif");
            } else {
                return;
            }
        }
        GeneSegmentWithMotifHolder holder = getWithMotifHolder(segmentType);
        if (holder.motifPos == null) {
            holder.motifPos = new ArrayList<>();
        }
        if (motifPos.isEmpty()) {
            throw new IllegalStateException(segmentType + ": expected matches with no identified motif pos to be filtered earlier on");
        }
        holder.motifPos.add(motifPos.getAsInt());
    }

    /**
     * True only when every motif type's holder has had its motifPos list created by addMotifPos.
     */
    boolean hasMotifPosSet() {
        return holders.entrySet().stream().filter(e -> e.getKey().shouldHaveMotifPos()).allMatch(e -> ((GeneSegmentWithMotifHolder) e.getValue()).motifPos != null);
    }

    private List<Integer> checkIsSetAndGetMotifPos(SegmentType segmentType) {
        List<Integer> motifPos = ((GeneSegmentWithMotifHolder)holders.get(segmentType)).motifPos;
        if (motifPos == null) {
            throw new IllegalStateException(segmentType + ": cannot get motif pos information before setting it");
        }
        return motifPos;
    }

    int getMotifPosSize(SegmentType segmentType) {
        List<Integer> motifPos = checkIsSetAndGetMotifPos(segmentType);
        return motifPos.size();
    }

    /**
     * index.get(segmentType) is a position into that type's parallel lists; the same convention
     * holds for getAlignment, getMatchType and getChains.
     */
    int getMotifPos(SegmentType segmentType, Map<SegmentType, Integer> index) {
        List<Integer> motifPos = checkIsSetAndGetMotifPos(segmentType);
        return motifPos.get(index.get(segmentType));
    }

    void addAlignment(AlignmentWithScore alignment, SegmentType segmentType) {
        var holder = holders.get(segmentType);
        if (holder.alignmentResult == null) {
            holder.alignmentResult = new ArrayList<>();
        }
        holder.alignmentResult.add(alignment);
    }

    AlignmentWithScore getAlignment(SegmentType segmentType, Map<SegmentType, Integer> index) {
        List<AlignmentWithScore> alignment = checkIsSetAndGetAlignment(segmentType);
        return alignment.get(index.get(segmentType));
    }

    private List<AlignmentWithScore> checkIsSetAndGetAlignment(SegmentType segmentType) {
        List<AlignmentWithScore> alignment = holders.get(segmentType).alignmentResult;
        if (alignment == null) {
            throw new IllegalStateException(segmentType + ": cannot get alignment before setting it");
        }
        return alignment;
    }

    void addMatchType(Match.MatchType matchType, SegmentType segmentType) {
        var holder = holders.get(segmentType);
        if (holder.matchTypes == null) {
            holder.matchTypes = new ArrayList<>();
        }
        holder.matchTypes.add(matchType);
    }

    private List<Match.MatchType> checkIsSetAndGetMatchType(SegmentType segmentType) {
        List<Match.MatchType> matchTypes = holders.get(segmentType).matchTypes;
        if (matchTypes == null) {
            throw new IllegalStateException(segmentType + ": cannot get match type information before setting it");
        }
        return matchTypes;
    }

    /**
     * The last match type added is the one paired with the candidate most recently appended for
     * this type.
     */
    Match.MatchType getLastMatchType(SegmentType segmentType) {
        List<Match.MatchType> matchTypes = checkIsSetAndGetMatchType(segmentType);
        return matchTypes.get(matchTypes.size() - 1);
    }

    private Match.MatchType getMatchType(SegmentType segmentType, Map<SegmentType, Integer> index) {
        List<Match.MatchType> matchTypes = checkIsSetAndGetMatchType(segmentType);
        return matchTypes.get(index.get(segmentType));
    }

    private List<ReferenceSegmentImpl> checkIsSetAndGetSegments(SegmentType segmentType) {
        List<ReferenceSegmentImpl> segments = holders.get(segmentType).segments;
        if (segments == null) {
            throw new IllegalStateException(segmentType + ": cannot get segments information before setting it");
        }
        return segments;
    }

    private Set<Chain> getChains(SegmentType segmentType, Map<SegmentType, Integer> index) {
        List<ReferenceSegmentImpl> segments = checkIsSetAndGetSegments(segmentType);
        return segments.get(index.get(segmentType)).getChains();
    }

    /**
     * Starts a fresh good-match list holding only the candidate chosen by index, discarding
     * earlier good matches; addGoodMatch appends to this list, so it needs this to have run first
     * for the type.
     */
    void setGoodMatch(SegmentType segmentType, Map<SegmentType, Integer> index) {
        var holder = holders.get(segmentType);
        holder.goodMatches = new ArrayList<>();
        holder.goodMatches.add(index.get(segmentType));
    }

    /**
     * Maps each good position to whether its segment is the very same object (identity, not
     * equals) as the chosen candidate; e.g. goodMatches [0, 2] with index 2 gives [false, true]
     * unless both positions hold the same object.
     */
    List<Boolean> getGoodMatches(SegmentType segmentType, Map<SegmentType, Integer> index) {
        var holder = holders.get(segmentType);
        var segment = holder.segments.get(index.get(segmentType));
        return holder.goodMatches.stream().map(i -> holder.segments.get(i) == segment)
                .toList();
    }

    /**
     * Appends without deduplication; repeated positions are collapsed later by distinct() in
     * getGood.
     */
    void addGoodMatch(SegmentType segmentType, Map<SegmentType, Integer> index) {
        var holder = holders.get(segmentType);
        holder.goodMatches.add(index.get(segmentType));
    }

    /**
     * V and J holders are always checked; optional holders only when segments were added, since
     * their lists may stay null.
     */
    void checkSameSize() {
        REQUIRED.stream().forEach(SegmentType -> holders.get(SegmentType).checkSameSize());
        OPTIONAL.stream().filter(SegmentType -> holders.get(SegmentType).segments != null).forEach(SegmentType -> holders.get(SegmentType).checkSameSize());
    }

    void checkSameSize(SegmentType segmentType) {
        holders.get(segmentType).checkSameSize();
    }

    /**
     * First the chosen V and J candidates must agree pairwise on read and direction; then each
     * optional type that has segments is checked against both V and J.
     */
    boolean sameReadAndDirection(Map<SegmentType, Integer> index) {
        boolean sameReadAndDirection = sameReadAndDirection(REQUIRED, REQUIRED, false, index);
        if (!sameReadAndDirection) {
            return false;
        }
        return sameReadAndDirection(OPTIONAL, REQUIRED, true, index);
    }


    /**
     * With allowEmpty true, types whose segments list is null or empty are skipped instead of
     * looked up, so an absent D or C does not fail the check.
     */
    private boolean sameReadAndDirection(Set<SegmentType> types1, Set<SegmentType> types2, boolean allowEmpty, Map<SegmentType, Integer> index) {
        return types1.stream().filter(segmentType -> allowEmpty ? (holders.get(segmentType).segments != null && !holders.get(segmentType).segments.isEmpty()) : true).allMatch(type1 -> {
            Match.MatchType matchType1 = getMatchType(type1, index);
            return types2.stream().allMatch(type2 -> {
                var matchType2 = getMatchType(type2, index);
                return matchType1.isSameReadAndDirection(matchType2);
            });
        });
    }

    /**
     * Intersects the chain sets of the chosen candidate of every type with a segments list; true
     * only when exactly one chain remains, e.g. V on chains {x, y} and J on {y} leaves {y}.
     */
    boolean sameChain(Map<SegmentType, Integer> index) {
        Set<Chain> intersection = Arrays.stream(Chain.values()).collect(Collectors.toSet());
        holders.keySet().stream()
                .filter(segmentType -> holders.get(segmentType).segments != null)
                .map(segmentType -> getChains(segmentType, index))
                .forEach(chains -> intersection.retainAll(chains));
        return intersection.size() == 1;
    }

    /**
     * Unlike sameChain, this uses all good matches of V and J rather than one index. It returns
     * null when V or J lacks segments or good matches, or when no single common chain remains.
     */
    Chain getCommonChainForRequiredSegments() {
        if (!REQUIRED.stream().allMatch(segmentType -> holders.get(segmentType).isSet())) {
            return null;
        }
        Set<Chain> intersection = Arrays.stream(Chain.values()).collect(Collectors.toSet());
        REQUIRED.stream().map(segmentType -> holders.get(segmentType).createChainSet())
                .forEach(chains -> intersection.retainAll(chains));
        if (intersection.size() == 1) {
            return intersection.iterator().next();
        }
        return null;
    }

    /**
     * Starts from J's good match types and, for V and J in turn, drops each type with no partner
     * of the same read and direction; e.g. J types {m1, m2} where only m1 pairs with a V good type
     * leaves {m1}. Null means none in common or V/J unset.
     */
    Match.MatchType getCommonMatchTypeForRequiredSegments() {
        if (!REQUIRED.stream().allMatch(segmentType -> holders.get(segmentType).isSet())) {
            return null;
        }
        Set<Match.MatchType> intersection = new HashSet<>(holders.get(SegmentType.J).getGoodMatchTypes());
        for (SegmentType segmentType : REQUIRED) {
            List<Match.MatchType> matchTypes = holders.get(segmentType).getGoodMatchTypes();
            List<Match.MatchType> toRemove = new ArrayList<>();
            for (Match.MatchType m1 : intersection) {
                boolean retain = false;
                for (Match.MatchType m2 : matchTypes) {
                    if (m1.isSameReadAndDirection(m2)) {
                        retain = true;
                        break;
                    }
                }
                if (!retain) {
                    toRemove.add(m1);
                }
            }
            intersection.removeAll(toRemove);
        }
        // if we have J for different directions, there is an error somewhere
        if (intersection.size() > 1) {
            throw new IllegalStateException("Did not expect to have more than one match type with the same read and direction");
        }
        if (intersection.size() == 1) {
            return intersection.iterator().next();
        }
        return null;
    }

    /**
     * Keeps only the chain's optional segment types, so V and J never reach the switch in
     * setGoodMatchesForOptionalSegments.
     */
    private Set<SegmentType> getOptionalSegments(Chain chain) {
        Set<SegmentType> optionalSegmentTypes = new HashSet<>(chain.getSegmentTypes());
        optionalSegmentTypes.retainAll(OPTIONAL);
        return optionalSegmentTypes;
    }

    /**
     * The V and J must have already been figured out
     */
    boolean setGoodMatchesForOptionalSegments(Chain chain, Match.MatchType matchType, ClonotypeEntryBuilder.VAndJLocation vAndJStartAndEnd) {
        // D only ever throws or succeeds, while C can return false; a false from C ends the loop
        // at once, before any remaining optional types are processed.
        Set<SegmentType> optionalSegmentTypes = getOptionalSegments(chain);
        for (SegmentType segmentType : optionalSegmentTypes) {
            switch (segmentType) {
                case D -> setGoodMatchesForD(vAndJStartAndEnd.getRegionBetweenVAndJ(), chain, matchType);
                case C -> {
                    boolean hasCGoodMatches = setGoodMatchesForC(vAndJStartAndEnd.getJRegion(), chain, matchType);
                    if (!hasCGoodMatches) {
                        return false;
                    }
                }
                case V, J -> throw new IllegalArgumentException(segmentType + " is not optional");
                default -> throw new IllegalArgumentException("Unexpected value: " + segmentType);
            }
        }
        return true;
    }

    /**
     * Every D alignment must lie within the region between V and J or the state is rejected. When
     * all do, every D candidate is marked good whatever its chain or match type.
     */
    private void setGoodMatchesForD(AlignmentRegion vEndAndJStart, Chain chain, Match.MatchType matchType) {
        var dHolder = holders.get(SegmentType.D);
        if (dHolder.segments == null || dHolder.segments.isEmpty()) {
            // no D match
            return;
        }
        if (dHolder.alignmentResult == null) {
            throw new IllegalStateException("Found D segments without alignment positions set");
        }
        boolean foundInvalidDMatch = dHolder.alignmentResult.stream().anyMatch(alignment -> !alignment.within(vEndAndJStart));
        if (foundInvalidDMatch) {
            throw new IllegalStateException("Found D matches that are not located between V and J");
        }
        // all D matches are kept
        List<Integer> dGoodMatches = IntStream.range(0, dHolder.segments.size())
                .boxed().toList();
        dHolder.goodMatches = dGoodMatches;
    }

    // This has higher requirements than D
    // return false if there are no valid C matches
    private boolean setGoodMatchesForC(AlignmentRegion jRegion, Chain chain, Match.MatchType matchType) {
        var cHolder = holders.get(SegmentType.C);
        if (cHolder.segments == null || cHolder.segments.isEmpty()) {
            // no C match is ok
            // we don't need to look at the J match type
            return true;
        }
        // Alignments are needed because C candidates are filtered on position. A candidate is kept
        // when it shares the J match type's read and direction and both its start and end lie past
        // J's. E.g. with J from 100 to 150, a C from 160 to 220 is kept but one from 90 to 220 is
        // not.
        if (cHolder.alignmentResult == null) {
            throw new IllegalStateException("Found C segments without alignment positions set");
        }
        // filter on alignment position and same match type
        List<Integer> cGoodMatches = IntStream.range(0, cHolder.alignmentResult.size())
                .filter(i ->
                        cHolder.matchTypes.get(i).isSameReadAndDirection(matchType)
                                && cHolder.alignmentResult.get(i).getStart() > jRegion.getStart()
                                && cHolder.alignmentResult.get(i).getEnd() > jRegion.getEnd())
                .boxed().toList();
        // No C placed after J counts like having no C at all, and goodMatches is left untouched.
        if (cGoodMatches.isEmpty()) {
            // there is no C, no problem
            return true;
        }
        // filter on chain
        cGoodMatches = cGoodMatches.stream().filter(i -> cHolder.segments.get(i).getChains().contains(chain)).toList();
        // Well-placed C candidates exist but none is on this chain, so the whole combination is
        // rejected.
        if (cGoodMatches.isEmpty()) {
            // no well placed C match is on the right chain
            return false;
        }
        // if there are more than one C, choose the one with best score
        if (cGoodMatches.size() > 1) {
            // Ties are kept: scores 30, 45 and 45 keep both 45 candidates; the list has at least
            // two entries here, so orElse is not reached.
            int bestScore = cGoodMatches.stream().mapToInt(i -> cHolder.alignmentResult.get(i).getScore()).max().orElse(0);
            cGoodMatches = cGoodMatches.stream().filter(i -> cHolder.alignmentResult.get(i).getScore() == bestScore).toList();
        }
        cHolder.goodMatches = cGoodMatches;
        return true;
    }

    /**
     * Holders whose goodMatches was never set end with empty lists. Afterwards, positions in
     * goodMatches equal positions in the compacted lists.
     */
    protected void keepOnlyGoodMatches() {
        holders.values().forEach(holder -> holder.keepOnlyGoodMatches());
    }

    /**
     * Returns only good candidates on the given chain whose match type shares read and direction
     * with matchType, each as that segment's ids for the chain.
     */
    List<List<String>> getSegmentIds(SegmentType segmentType, Chain chain, Match.MatchType matchType) {
        return holders.get(segmentType).getSegmentIds(chain, matchType);
    }

    List<AlignmentWithScore> getAlignments(SegmentType segmentType, Chain chain, Match.MatchType matchType) {
        return holders.get(segmentType).getAlignments(chain, matchType);
    }

    /**
     * Position i of segments, matchTypes and alignmentResult describe the same candidate, and
     * goodMatches holds positions into these lists. Each list stays null until first set.
     */
    private static class GeneSegmentHolder {
        protected List<ReferenceSegmentImpl> segments = null;
        protected List<Match.MatchType> matchTypes = null;
        protected List<AlignmentWithScore> alignmentResult = null;
        protected List<Integer> goodMatches = null;

        protected List<List<String>> getSegmentIds(Chain chain, Match.MatchType matchType) {
            return getGood(segments, isRightChainAndMatchType(chain, matchType)).stream().map(segment -> segment.getSegmentIds(chain)).toList();
        }

        protected List<AlignmentWithScore> getAlignments(Chain chain, Match.MatchType matchType) {
            return getGood(alignmentResult, isRightChainAndMatchType(chain, matchType)).stream().toList();
        }

        /**
         * Assumes all three lists exist; catches appends that got out of step between addSegment,
         * addMatchType and addAlignment.
         */
        protected void checkSameSize() {
            checkSameSize(segments.size(), matchTypes.size(), "segments and match types");
            checkSameSize(segments.size(), alignmentResult.size(), "segments and alignment results");
        }

        protected static void checkSameSize(int size1, int size2, String type) {
            if (size1 != size2) {
                throw new IllegalStateException("Found lists of different sizes for " + type + ": " + size1 + " vs " + size2);

            }
        }

        /**
         * A holder counts as set once it has segments and a good-match list, even an empty one.
         */
        protected boolean isSet() {
            return segments != null && goodMatches != null;
        }

        /**
         * Maps good positions to elements of ts in goodMatches order, dropping repeated positions
         * and those rejected by use; e.g. goodMatches [2, 0, 2] gives [ts[2], ts[0]]. An unset
         * goodMatches yields an empty list.
         */
        protected <T> List<T> getGood(List<T> ts, IntPredicate use) {
            if (goodMatches == null) {
                return new ArrayList<>();
            }
            return goodMatches.stream().distinct()
                    .filter(goodMatch -> use.test(goodMatch))
                    .map(goodMatch -> ts.get(goodMatch))
                    .collect(Collectors.toCollection(() -> new ArrayList<>()));
        }

        protected <T> List<T> getGood(List<T> ts) {
            return getGood(ts, t -> true);
        }

        protected List<ReferenceSegmentImpl> getGoodSegments() {
            return getGood(segments, i -> true);
        }

        protected List<Match.MatchType> getGoodMatchTypes() {
            return getGood(matchTypes, i -> true);
        }

        protected IntPredicate isRightChain(Chain chain) {
            return i -> segments.get(i).getChains().contains(chain);
        }

        protected IntPredicate isRightChainAndMatchType(Chain chain, Match.MatchType matchType) {
            return isRightChain(chain).and(i -> matchTypes.get(i).isSameReadAndDirection(matchType));
        }

        /**
         * Gathers the chains of every good segment into an EnumSet of one receptor family and
         * rejects a mix of TCR and BCR. With no good segments the set is empty, which empties the
         * intersection in getCommonChainForRequiredSegments.
         */
        protected Set<? extends Chain> createChainSet() {
            Set<TcrChain> tcrChainSet = EnumSet.noneOf(TcrChain.class);
            Set<BcrChain> bcrChainSet = EnumSet.noneOf(BcrChain.class);
            for (var segment : getGoodSegments()) {
                for (var chain : segment.getChains()) {
                    if (chain instanceof TcrChain) {
                        tcrChainSet.add((TcrChain) chain);
                    } else if (chain instanceof BcrChain) {
                        bcrChainSet.add((BcrChain) chain);
                    }
                }
            }
            if (!tcrChainSet.isEmpty() && !bcrChainSet.isEmpty()) {
                throw new IllegalArgumentException("Reference segments contain both TCR and BCR");
            } else if (!tcrChainSet.isEmpty()) {
                return tcrChainSet;
            } else if (!bcrChainSet.isEmpty()) {
                return bcrChainSet;
            } else {
                return Set.of();
            }
        }

        /**
         * Each list is rebuilt through the same goodMatches order, so the lists stay parallel
         * after compaction.
         */
        protected void setToGoodMatches() {
            segments = getGood(segments);
            matchTypes = getGood(matchTypes);
            alignmentResult = getGood(alignmentResult);
        }

        /**
         * setToGoodMatches must run first, because the new goodMatches spans 0 to n-1 over the
         * compacted segments; e.g. good positions [3, 1] become segments [s3, s1] with goodMatches
         * [0, 1].
         */
        protected void keepOnlyGoodMatches() {
            setToGoodMatches();
            goodMatches = IntStream.range(0, segments.size()).boxed().toList();
        }
    }

    /**
     * Adds motifPos as a further parallel list for types that should have a motif position and
     * includes it in the size check and in compaction.
     */
    private static class GeneSegmentWithMotifHolder extends GeneSegmentHolder {
        List<Integer> motifPos = null;

        @Override
        protected void checkSameSize() {
            super.checkSameSize();
            checkSameSize(segments.size(), motifPos.size(), "segments and motif positions");
        }

        @Override
        protected void setToGoodMatches() {
            super.setToGoodMatches();
            motifPos = getGood(motifPos);
        }
    }
}
