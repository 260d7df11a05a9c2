/*
 * Finds where restriction enzyme patterns occur in a DNA sequence and turns those hits into
 * restriction-site features or into the fragments left after cutting. calculateHits builds plain
 * and reverse-complemented byte patterns for every cutter, seeds matches through a two-residue
 * word index in doStuff and findHits, and merges the two strands. It then filters each cutter's
 * hits with fitsOnSequence and either a BitSet rule or inclusive cut-count bounds. createFeature
 * and mapToFeatureList turn the resulting map of cutter to hits into annotated features with
 * cut-site notes. calculateFragments makes one raw fragment per hit and cut pair, sorts them by
 * leftmost cut, adds shifted copies for circular sequences or an end marker for linear ones, then
 * pairs each cut with a following compatible cut to emit fragments with overhangs, stubs and
 * optional conflict marks. Apart from the static constants, state lives in locals and in the lists
 * and maps the caller passes to calculateHits, which fills them.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.CutterAndSites;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionFragment;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.base.algo.alignment.wordmatch.WordMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * Static helpers only; the private constructor below keeps the class from being instantiated.
 */
public final class RestrictionSiteFragmentFinder {

    /**
     * Receives the exceptions caught while residues are read for overhangs in calculateFragments;
     * those loops log and carry on, so an overhang can come out shorter than its cut distance.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "RestrictionSiteFragmentFinder");

    /**
     * Shared alphabet for turning cutter patterns into bytes, expanding ambiguous pattern symbols,
     * building the word index and naming overhang and stub residues.
     */
    private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();
    /**
     * Number of residues calculateInboundStubs reads inward from each overhang; when a fragment is
     * too short for two such stubs, the space between its overhangs is split instead.
     */
    private static final int WIDTH_RESIDUES_STUB = 3;


    private RestrictionSiteFragmentFinder() {
    }

    /**
     * Turns a cutter pattern into symbol bytes, resolves synonym symbols and reverse-complements
     * the array in place, so that searching the plus strand with the result finds sites that lie
     * on the minus strand.
     */
    private static byte[] convertToRevCompBytes(String seq, Alphabet alpha) {

        byte[] symbols = AlphabetTools.convertToBytes(seq, alpha);
        alpha.resolveSynonyms(symbols);
        AlphabetTools.reverseComplement(symbols, alpha);
        return symbols;
    }


    /**
     * Delegates with both cut counts at -1, runInstantly true, an empty BitSet and no output
     * lists, so every cutter gets a map entry holding those of its hits that pass fitsOnSequence,
     * possibly an empty list.
     */
    public static Map<SequenceCutter, List<RestrictionHit>> calculateHits(
            SequenceCutter[] cutters,
            Sequence seq,
            int minCuts,
            int maxCuts,
            boolean includeBlunt,
            boolean include3overhang,
            boolean include5overhang,
            Activity progressMeasurer)
            throws InterruptedException {
        return calculateHits(cutters, seq, -1, -1, null, null, null, null, null, new BitSet(), null, true, null,
                progressMeasurer);
    }


    /**
     * Same delegation as the overload above, but progress goes to a new ProgressMeasurer created
     * here.
     */
    public static Map<SequenceCutter, List<RestrictionHit>> calculateHits(
            SequenceCutter[] cutters,
            Sequence seq,
            int minCuts,
            int maxCuts,
            boolean includeBlunt,
            boolean include3overhang,
            boolean include5overhang)
            throws InterruptedException {
        return calculateHits(cutters, seq, -1, -1, null, null, null, null, null, new BitSet(), null, true, null,
                new ProgressMeasurer());
    }


    /**
     * Returns the number of hits in the hit map
     */
    public static int countHits(final Map<SequenceCutter, List<RestrictionHit>> cutHitMap) {

        // Sums the list sizes across all cutters; an empty map gives 0.
        int result = 0;

        for (final List<RestrictionHit> hits : cutHitMap.values()) {

            result += hits.size();
        }

        return result;
    }


    /**
     * Counts the hits of the cutters on all the given sequences.
     *
     * @param minNumCuts, pass -1 to indicate that setCutters should be used for setting read outs
     * @param maxNumCuts, pass -1 to indicate that setCutters should be used for setting read outs
     */
    public static int countHits(
            final SequenceCutter[] cutters,
            final List<Sequence> sequences,
            final int minNumCuts,
            final int maxNumCuts,
            final BitSet setCutters,
            final boolean runInstantly,
            final Activity pm)
            throws InterruptedException {

        // Total residue count over all sequences; it is the denominator that turns per-sequence
        // progress into a fraction.
        long jobSize = 0;

        for (final Sequence s : sequences) {
            jobSize += s.getLength();
        }

        long progress = 0;

        int result = 0;

        // Each sequence is searched on its own with the same cutters, count bounds and BitSet, and
        // the hit totals are added up.
        for (final Sequence s : sequences) {
            final Map<SequenceCutter, List<RestrictionHit>> cutMap =
                    calculateHits(cutters, s, minNumCuts, maxNumCuts,
                            null, null, null, null, null,        // read out parameters, not used now
                            setCutters, null,            // setCutters
                            runInstantly,
                            null,        // seqCutterList
                            pm);
            result += countHits(cutMap);
            // Progress moves by each sequence's length, so longer sequences weigh more: lengths
            // 100 and 300 report 0.25 after the first and 1.0 after the second.
            if (pm != null) {
                progress += s.getLength();
                pm.checkStop();
                pm.setProgress(progress / (double) jobSize);
            }
        }

        return result;
    }


    /**
     * Fills the caller's name lists: with both counts at -1 and runInstantly true, each cutter
     * lands in exactly one of the five lists, when that list is non-null, according to its merged
     * hit count of 0, 1, 2, 3 or more.
     */
    public static Map<SequenceCutter, List<RestrictionHit>> calculateHits(
            SequenceCutter[] cutters,
            Sequence seq,
            List<String> nCutter,
            List<String> sCutter,
            List<String> dCutter,
            List<String> tCutter,
            List<String> nfCutter)
            throws InterruptedException {
        return calculateHits(cutters, seq, -1, -1, nCutter, sCutter, dCutter, tCutter, nfCutter, new BitSet(),
                null, true, null, new ProgressMeasurer());
    }


    /**
     * Main search. Patterns are matched on both strands, per-cutter hit sets are merged, and
     * cutters are kept either by the BitSet/runInstantly rule when minNumCuts is -1 or by the
     * inclusive range minNumCuts..maxNumCuts. Kept cutters map to their hits that fit on seq;
     * their names go to the optional lists, every cutter's count goes to enzymeToNumOfCuts, and
     * kept cutters are merged into listCuttingEnzymes when it is given.
     */
    public static Map<SequenceCutter, List<RestrictionHit>> calculateHits(
            final SequenceCutter[] cutters,
            final Sequence seq,
            final int minNumCuts,
            final int maxNumCuts,
            List<String> nCutter,
            List<String> sCutter,
            List<String> dCutter,
            List<String> tCutter,
            List<String> nfCutter,
            final BitSet setCutters,
            final Map<String, Integer> enzymeToNumOfCuts,
            final boolean runInstantly,
            final SequenceCutterList listCuttingEnzymes,
            final Activity progressMeasurer)
            throws InterruptedException {

        // Holds only cutters that pass the selection below; each value lists hits in the TreeSet
        // order built by doStuff, minus those rejected by fitsOnSequence.
        final Map<SequenceCutter, List<RestrictionHit>> hitMap = new HashMap<SequenceCutter, List<RestrictionHit>>();

        // Collects kept cutters only when the caller passed an enzyme list to update; otherwise it
        // stays null and the adds below are skipped.
        List<SequenceCutter> tmpCuttingEnzymesList = listCuttingEnzymes == null ? null : new ArrayList<SequenceCutter>();

        // Both lists are filled in cutters order, so the k-th set returned by each doStuff call
        // belongs to cutters[k].
        List<byte[]> patterns = new ArrayList<byte[]>();
        List<byte[]> revPatterns = new ArrayList<byte[]>();

        // Only the longest pattern is used later, to size the wrap-around tail of a circular
        // sequence.
        int minPatternLength = 300, maxPatternLength = -1;

        for (int i = 0; i < cutters.length; i++) {

            final SequenceCutter cutter = cutters[i];
            byte[] convertToBytes = AlphabetTools.convertToBytes(cutter.getPattern(), DNA);
            patterns.add(convertToBytes);
            revPatterns.add(convertToRevCompBytes(cutter.getPattern(), DNA));
            minPatternLength = Math.min(minPatternLength, convertToBytes.length);
            maxPatternLength = Math.max(maxPatternLength, convertToBytes.length);
        }

        final Sequence tmpSeq;

        // A linear sequence is searched as it is; sites cannot span its ends.
        if (seq.isLinear()) {
            tmpSeq = seq;
        } else {
            // For a circular sequence, the object from createObject gets its own first min symbols
            // appended, so sites spanning the origin become contiguous text. Example: length 100
            // and a longest pattern of 8 append 7 symbols, letting a site covering 95..102 be
            // matched; min never exceeds length minus one.
            tmpSeq = (Sequence) seq.createObject();
            // The appends are wrapped in a no-undo block, as is the enzyme-list update at the end.
            tmpSeq.startNoUndoBlock();
            final int min = Math.min(seq.getLength() - 1, maxPatternLength - 1);
            final MovableByteIterator symbolIter = tmpSeq.getSymbolIterator();

            for (int i = 0; i < min; i++) {
                tmpSeq.appendSymbol(symbolIter.next());
            }

            tmpSeq.endNoUndoBlock();
        }

        // Perform forward search
        Activity child1 = progressMeasurer.getChildActivity(0.33);
        // Forward search with the plain patterns; the three child activities take 0.33, 0.33 and
        // 0.34 of the parent's progress.
        List<SortedSet<RestrictionHit>> forwardSets = doStuff(tmpSeq, patterns, true, child1);

        if (forwardSets == null) {
            return null;
        }

        // Perform reverse search
        Activity child2 = progressMeasurer.getChildActivity(0.33);
        // Reverse search with the reverse-complemented patterns; these hits carry isForward false,
        // and their position is where the reverse-complement text starts on the plus strand.
        List<SortedSet<RestrictionHit>> reverseSets = doStuff(tmpSeq, revPatterns, false, child2);

        if (reverseSets == null) {
            return null;
        }

        if (tmpSeq != seq) {
            tmpSeq.increaseUsage();
            tmpSeq.decreaseUsage();
        }

        final Activity child3 = progressMeasurer.getChildActivity(0.34);

        int k = 0;

        // forwardSets has one set per cutter in cutters order, so k indexes both the cutter and
        // its reverse set.
        for (final SortedSet<RestrictionHit> pos : forwardSets) {
            child3.setProgress((double) k / forwardSets.size());
            final SequenceCutter sequenceCutter = cutters[k];

            // For a cutter reporting itself palindromic the reverse pattern matches the same text,
            // so only forward hits are kept; otherwise the reverse hits are merged into the
            // forward set, which then holds both strands.
            if (!sequenceCutter.isPalindromic()) {
                pos.addAll(reverseSets.get(k));
            }

            // The recorded count is taken after merging but before fitsOnSequence, so it can
            // exceed the length of the list later put in hitMap.
            if (enzymeToNumOfCuts != null) {
                enzymeToNumOfCuts.put(sequenceCutter.getName(), pos.size());
            }

            if (minNumCuts == -1) {
                // && binds tighter than ||: runInstantly keeps every cutter, otherwise a cutter is
                // kept only when it has 0 to 3 hits and the BitSet bit for that count is set.
                // Example: with only bit 1 set, single cutters are kept and a cutter with 4 or
                // more hits never is.
                if (runInstantly || pos.size() < 4 && setCutters.get(pos.size())) {

                    List<RestrictionHit> tmpList = new ArrayList<RestrictionHit>();
                    Iterator<RestrictionHit> iterator = pos.iterator();

                    while (iterator.hasNext()) {

                        RestrictionHit hit = iterator.next();

                        // Checked against seq rather than tmpSeq: hits starting in the appended
                        // circular tail have positions at or past seq's length and are dropped,
                        // since the same site was already found near the origin.
                        if (!fitsOnSequence(seq, sequenceCutter, hit)) {
                            continue;
                        }

                        tmpList.add(hit);
                    }

                    // The class is chosen from the unfiltered hit count, so a cutter can be listed
                    // as a single cutter even if its one hit was rejected by fitsOnSequence.
                    switch (pos.size()) {
                    case 0:
                        if (nCutter != null) {
                            nCutter.add(sequenceCutter.getName());
                        }
                        break;
                    case 1:
                        if (sCutter != null) {
                            sCutter.add(sequenceCutter.getName());
                        }
                        break;
                    case 2:
                        if (dCutter != null) {
                            dCutter.add(sequenceCutter.getName());
                        }
                        break;
                    case 3:
                        if (tCutter != null) {
                            tCutter.add(sequenceCutter.getName());
                        }
                        break;
                    default:
                        if (nfCutter != null) {
                            nfCutter.add(sequenceCutter.getName());
                        }
                        break;
                    }

                    // Kept cutters are collected here for merging into listCuttingEnzymes at the
                    // end.
                    if (tmpCuttingEnzymesList != null) {
                        tmpCuttingEnzymesList.add(sequenceCutter);
                    }

                    // The entry is stored even when filtering left the list empty.
                    hitMap.put(sequenceCutter, tmpList);
                }
            } else {
                // Both bounds are inclusive: with 1 and 2, cutters with one or two merged hits are
                // kept, the count again being taken before fitsOnSequence.
                if (pos.size() >= minNumCuts && pos.size() <= maxNumCuts) {
                    List<RestrictionHit> tmpList = new ArrayList<RestrictionHit>();
                    Iterator<RestrictionHit> iterator = pos.iterator();

                    while (iterator.hasNext()) {

                        RestrictionHit hit = iterator.next();

                        if (!fitsOnSequence(seq, sequenceCutter, hit)) {
                            continue;
                        }

                        tmpList.add(hit);
                    }

                    // In this mode every kept cutter goes to nfCutter, whatever its count; the
                    // other name lists stay untouched.
                    if (nfCutter != null) {
                        nfCutter.add(sequenceCutter.getName());
                    }

                    if (tmpCuttingEnzymesList != null) {
                        tmpCuttingEnzymesList.add(sequenceCutter);
                    }

                    hitMap.put(sequenceCutter, tmpList);
                }
            }

            k++;
        }

        // The enzyme list is replaced by the union of its previous cutters and the kept ones; the
        // HashSet drops duplicates but does not keep the previous order. Marking it dirty and
        // renaming it happen inside a no-undo block.
        if (listCuttingEnzymes != null) {
            final Set<SequenceCutter> makeshift = new HashSet<SequenceCutter>();
            makeshift.addAll(listCuttingEnzymes.getCutters());
            makeshift.addAll(tmpCuttingEnzymesList);
            listCuttingEnzymes.setCutters(Arrays.asList(makeshift.toArray(new SequenceCutter[0])));
            listCuttingEnzymes.startNoUndoBlock();
            listCuttingEnzymes.setDirty(true);
            listCuttingEnzymes.setName("New enzyme list");
            listCuttingEnzymes.endNoUndoBlock();
        }

        return hitMap;
    }


    /**
     * Flattens the hit map into features, one per hit; createFeature returns null for a linear
     * sequence whose cut would fall outside it, and those hits are skipped. enzymeToNumOfCuts must
     * not be null, because createFeature calls size on it.
     */
    public static List<Feature> mapToFeatureList(
            final Sequence seq,
            final Map<SequenceCutter, List<RestrictionHit>> hitMap,
            final Map<String, Integer> enzymeToNumOfCuts) {

        final List<Feature> features = new ArrayList<Feature>();

        for (final Map.Entry<SequenceCutter, List<RestrictionHit>> entry : hitMap.entrySet()) {

            for (final RestrictionHit hit : entry.getValue()) {

                final Feature feature = createFeature(seq, entry.getKey(), hit, enzymeToNumOfCuts);

                if (feature != null) {
                    features.add(feature);
                }
            }
        }

        return features;
    }


    /**
     * Builds one RESTRICTION_SITE feature for a hit: a region made of the pattern span plus a
     * zero-width point at each plus-strand cut, and notes naming the enzyme, pattern, match count,
     * each cut on both strands, methylation text and star activity. Returns null when a cut on a
     * linear sequence would need wrapping.
     */
    public static Feature createFeature(
            final Sequence seq,
            final SequenceCutter sc,
            final RestrictionHit hit,
            final Map<String, Integer> enzymeToNumOfCuts) {

        final List<ClcKeyValue> annotations = new ArrayList<ClcKeyValue>();

        //add enzyme name
        annotations.add(new ClcKeyValue("note", "\"Name: " + sc.getName() + "\""));

        //add enzyme pattern
        annotations.add(new ClcKeyValue("note", "\"Pattern: " + sc.getPattern() + "\""));

        // An empty map leaves out the match-count note; a cutter missing from a non-empty map
        // prints its count as null, since string concatenation renders a null Integer that way.
        if (enzymeToNumOfCuts.size() > 0) {
            annotations.add(new ClcKeyValue("note", "\"Number_of_matches: "
                    + enzymeToNumOfCuts.get(sc.getName()) + "\""));
        }

        final List<Interval> regionList = new ArrayList<Interval>();

        // Add pattern region
        if (seq.isLinear()) {
            // On a linear sequence the pattern span is simply [pos, pos + pattern length].
            regionList.add(new SimpleInterval(hit.getPos(), hit.getPos() + sc.getPattern().length(),
                    Region.STRAND_UNDEFINED));
        } else {
            // How far the pattern runs past the end of a circular sequence. Example: length 100,
            // hit at 97 and a pattern of 6 give 3, so the span becomes [97, 100] and [0, 3]; zero
            // or less keeps one interval.
            final int wrapLength = hit.getPos() + sc.getPattern().length() - seq.getLength();

            if (wrapLength > 0) {
                regionList.add(new SimpleInterval(hit.getPos(), seq.getLength(), Region.STRAND_UNDEFINED));
                regionList.add(new SimpleInterval(0, wrapLength, Region.STRAND_UNDEFINED));
            } else {
                regionList.add(new SimpleInterval(hit.getPos(), hit.getPos() + sc.getPattern().length(),
                        Region.STRAND_UNDEFINED));
            }
        }

        // Add restriction sites along with cut site note
        for (int i = 0; i < sc.getCutsOnPlusStrand().length; i++) {
            int actualPosStrand;
            int actualNegStrand;

            // Forward hits offset each cut from the hit start. Reverse hits mirror the cuts from
            // the pattern end and swap strands: hit at 10, pattern of 6, plus cut 1 and minus cut
            // 5 give a negative-strand cut at 15 and a positive-strand cut at 11.
            if (hit.isOnPosStrand()) {
                actualPosStrand = sc.getCutsOnPlusStrand()[i] + hit.getPos();
                actualNegStrand = sc.getCutsOnMinusStrand()[i] + hit.getPos();
            } else {
                actualNegStrand = hit.getPos()
                        + sc.getPattern().length() - sc.getCutsOnPlusStrand()[i];

                actualPosStrand = hit.getPos()
                        + sc.getPattern().length() - sc.getCutsOnMinusStrand()[i];
            }

            // Each position is moved back into range by at most one sequence length; a value
            // exactly equal to the length counts as in range.
            boolean wrapped = false;

            if (actualPosStrand > seq.getLength()) {
                wrapped = true;
                actualPosStrand -= seq.getLength();
            }

            if (actualPosStrand < 0) {
                wrapped = true;
                actualPosStrand += seq.getLength();
            }

            if (actualNegStrand > seq.getLength()) {
                wrapped = true;
                actualNegStrand -= seq.getLength();
            }

            if (actualNegStrand < 0) {
                wrapped = true;
                actualNegStrand += seq.getLength();
            }

            // Wrapping only makes sense on a circular sequence, so a linear hit with a cut outside
            // 0..length returns no feature.
            if (wrapped && seq.isLinear()) {
                return null;
            }

            // Each cut note gives the position and the next one joined by ^, such as 15^16; i
            // numbers the cut pairs of the cutter.
            annotations.add(new ClcKeyValue("note", "\"cut_" + i + "_on_positive_strand: "
                    + actualPosStrand + "^" + (1 + actualPosStrand) + "\""));

            annotations.add(new ClcKeyValue("note", "\"cut_" + i + "_on_negative_strand: "
                    + actualNegStrand + "^" + (1 + actualNegStrand) + "\""));

            // Only the positive-strand cut becomes a region point; the negative-strand cut appears
            // only in the notes.
            regionList.add(new BetweenInterval(SimplePosition.valueOf(actualPosStrand), SimplePosition
                    .valueOf(actualPosStrand), Region.STRAND_UNDEFINED));
        }

        // Make sure regionList is ordered
        Collections.sort(regionList, new java.util.Comparator<Interval>() {

            @Override
            public int compare(final Interval i1, final Interval i2) {
                // Orders intervals by the minimum of their first position, then of their last, so
                // the wrapped piece starting at 0 and early cut points come before later ones.
                final int fp1 = i1.getFirstPos().getMin();
                final int fp2 = i2.getFirstPos().getMin();

                if (fp1 != fp2) {
                    return fp1 - fp2;
                }

                final int lp1 = i1.getLastPos().getMin();
                final int lp2 = i2.getLastPos().getMin();
                return lp1 - lp2;
            }
        });

        final Region region = new Region(regionList);

        //add inhibited by description
        annotations.add(new ClcKeyValue("note", "\"inhibited_by: " + sc.getMethylationDescription() + "\""));

        //add star activity
        if (sc.getStarActivity().equals("Yes")) {
            // Only the exact, case-sensitive value Yes adds this note; getStarActivity is
            // dereferenced, so it must not return null.
            annotations.add(new ClcKeyValue("note", "\"star_activity: yes\""));
        }

        //add site type
        annotations.add(new ClcKeyValue("note", "\"site_type: other\""));

        // Every feature ends with the same fixed site-type and restriction-site notes, whatever
        // the enzyme.
        annotations.add(new ClcKeyValue("note", "\"restriction site\""));

        return new Feature(sc.getName(), region, FeatureTypes.RESTRICTION_SITE, annotations);
    }


    /**
     * Finds, for each pattern in list order, every sequence position where it matches, returning
     * one sorted set per pattern. A two-residue word index of seq is built once; each pattern is
     * expanded into the index words its first two symbols can stand for, and findHits extends each
     * seed occurrence to the full pattern. isForward is only copied into the hits.
     */
    private static List<SortedSet<RestrictionHit>> doStuff(
            final Sequence seq, final List<byte[]> patternList, final boolean isForward, final Activity pm)
            throws InterruptedException {

        // Seeds are two residues long; pattern2indexList and pattern2index get the same length, so
        // their indices line up with wordList.
        int wordLength = 2;
        WordMatcher wordMatcher = new WordMatcher(DNA, wordLength);

        // Built once and shared by every pattern; wordList is indexed by the number pattern2index
        // computes for a word, and findHits treats a null entry as no occurrences.
        List<DoubleInt>[] wordList = wordMatcher.getWordLists(CreateList.of(seq), false);
        pm.setProgress(0.1);

        List<SortedSet<RestrictionHit>> totalList = new ArrayList<SortedSet<RestrictionHit>>();

        int k = 0;

        // One iterator serves every findHits call; each seed repositions it with moveTo, so
        // nothing carries over between seeds.
        MovableByteIterator symbolIterator = seq.getSymbolIterator();

        for (final byte[] p : patternList) {
            pm.checkStop();
            pm.setProgress(0.1 + 0.9 * k / patternList.size());
            // Indices of all unambiguous forms of the pattern's first two symbols; an ambiguous
            // symbol contributes one index per residue it covers.
            int[] indices = pattern2indexList(p, wordLength);

            // The TreeSet merges hits found through different seed words and drops repeats,
            // including those caused by repeated indices from pattern2indexList.
            SortedSet<RestrictionHit> tmpList = new TreeSet<RestrictionHit>();

            for (int i = 0; i < indices.length; i++) {
                tmpList.addAll(findHits(seq, DNA, wordLength, wordList[indices[i]], p, isForward, symbolIterator));
            }

            totalList.add(tmpList);

            k++;
        }

        return totalList;
    }


    /**
     * Confirms seed occurrences of a word against the whole pattern and returns a hit at each seed
     * start that matches. The seed already matched the first wordLength symbols; the rest are
     * compared one by one with the alphabet's gte test, pattern symbol first.
     */
    private static List<RestrictionHit> findHits(
            final Sequence seq,
            final Alphabet alpha, final int wordLength,
            final List<DoubleInt> wordMatches,
            final byte[] pattern,
            final boolean isForward,
            final MovableByteIterator seqIter) {
        List<RestrictionHit> hitPos = new ArrayList<RestrictionHit>();
        // Number of pattern symbols after the seed word; zero or negative means the seed alone
        // decides.
        int rest = pattern.length - wordLength;

        if (wordMatches != null) {
            Iterator<DoubleInt> iterator = wordMatches.iterator();

            while (iterator.hasNext()) {
                DoubleInt wordMatch = iterator.next();

                // n2 of each word match is taken as the word's start position in seq.
                int seqPos = wordMatch.n2;
                int newPos = seqPos + wordLength;

                // Seeds whose pattern would run past the end are skipped: with pattern 6, word 2
                // and length 100, a seed at 95 gives 97 + 4 = 101 and is skipped, while a seed at
                // 94 gives exactly 100 and is checked through position 99.
                if (newPos + rest > seq.getLength()) {
                    continue;
                }

                if (rest > 0) {
                    boolean succes = false;
                    int k = 0;

                    // Comparison starts right after the seed word.
                    seqIter.moveTo(newPos);

                    while (seqIter.hasNext()) {
                        byte b = seqIter.next();

                        // Any mismatching symbol ends the check without a hit.
                        if (!alpha.gte(pattern[wordLength + k], b)) {
                            break;
                        }

                        // A hit needs all rest symbols to match; if the iterator runs out first,
                        // succes stays false.
                        if (++k == rest) {
                            succes = true;
                            break;
                        }
                    }

                    if (succes) {
                        hitPos.add(new RestrictionHit(seqPos, isForward));
                    }
                } else {
                    // A pattern no longer than the word is a hit wherever the seed occurs.
                    hitPos.add(new RestrictionHit(seqPos, isForward));
                }
            }
        }

        return hitPos;
    }


    /**
     * Decides whether a hit is kept for seq: false when the cutter's footprint exceeds the
     * sequence, when the hit starts at or past its end, or, for a linear sequence, when any cut
     * falls outside 0..length. A circular sequence accepts any cut position because cuts can wrap.
     */
    private static boolean fitsOnSequence(
            final Sequence sequence, final SequenceCutter cutter, final RestrictionHit hit) {

        // Footprint is the larger of pattern length and the cutter's max position, widened by how
        // far the min position reaches below zero. Example: pattern 6, max position 8 and min
        // position -2 give 10, so a sequence of 9 residues rejects every hit.
        int cutterFootPrint =
                Math.max(cutter.getPattern().length(),
                        Math.max(cutter.getMaxPosition(), cutter.getMaxPosition()));

        if (cutter.getMinPosition() < 0) {
            cutterFootPrint += -cutter.getMinPosition();
        }

        if (cutterFootPrint > sequence.getLength()) {
            return false;
        }

        // Hits found in the appended tail of a circular search start at or past this length and
        // are rejected here.
        if (hit.getPos() >= sequence.getLength()) {
            return false;
        }

        if (sequence.isLinear()) {

            for (int i = 0; i < cutter.getCutsOnPlusStrand().length; i++) {
                int actualPosStrand;
                int actualNegStrand;

                // Cut positions are computed as in createFeature: offsets from the start for
                // forward hits, mirrored from the pattern end for reverse ones.
                if (hit.isOnPosStrand()) {
                    actualPosStrand = cutter.getCutsOnPlusStrand()[i] + hit.getPos();
                    actualNegStrand = cutter.getCutsOnMinusStrand()[i] + hit.getPos();
                } else {
                    actualNegStrand = hit.getPos()
                            + cutter.getPattern().length() - cutter.getCutsOnPlusStrand()[i];

                    actualPosStrand = hit.getPos()
                            + cutter.getPattern().length() - cutter.getCutsOnMinusStrand()[i];
                }

                // A cut exactly at the length lies at the end and is allowed; below zero or past
                // the end rejects the hit.
                if (actualPosStrand < 0 || sequence.getLength() < actualPosStrand) {
                    return false;
                }

                if (actualNegStrand < 0 || sequence.getLength() < actualNegStrand) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Expands the first wordLength pattern symbols into every combination of residues they cover
     * and returns one word index per combination. Example: a first symbol covering one residue and
     * a second covering two yield two arrays and two indices. A column with three or more residues
     * produces some repeated combinations, since later clones copy earlier clones too.
     */
    private static int[] pattern2indexList(final byte[] pattern, final int wordLength) {
        List<List<Integer>> residueLists = new ArrayList<List<Integer>>();

        for (int i = 0; i < pattern.length; i++) {
            byte b = pattern[i];
            List<Integer> residues = DNA.getResidues(b);
            residueLists.add(residues);
        }

        List<byte[]> unAmbigousPatterns = new ArrayList<byte[]>();
        // Arrays span the whole pattern, but only the first wordLength columns are ever written,
        // and pattern2index reads no further.
        byte[] arrayForZeros = new byte[pattern.length];
        unAmbigousPatterns.add(arrayForZeros);

        int column = 0;

        for (List<Integer> residues : residueLists) {
            int k = 0;

            for (Integer integer : residues) {
                byte sym = integer.byteValue();
                // The first residue of a column is written into every array; each further residue
                // doubles the list through updateArrays.
                if (k == 0) {
                    fillColumn(column, sym, unAmbigousPatterns);
                }

                if (k > 0) {
                    updateArrays(column, sym, unAmbigousPatterns);
                }

                k++;
            }

            column++;

            // Columns past the seed word are not expanded.
            if (column == wordLength) {
                break;
            }
        }

        int[] resArray = new int[unAmbigousPatterns.size()];
        int k = 0;

        for (byte[] p : unAmbigousPatterns) {
            resArray[k++] = pattern2index(p, wordLength);
        }

        return resArray;
    }


    /**
     * Sets one column in every array of the list, in place.
     */
    private static void fillColumn(final int col, final byte symbol, final List<byte[]> arrays) {
        for (byte[] syms : arrays) {
            syms[col] = symbol;
        }
    }


    /**
     * Appends a modified copy of every current array, so the list doubles: the originals keep the
     * earlier residue and the copies get this one.
     */
    private static void updateArrays(final int col, final byte symbol, final List<byte[]> arrays) {
        List<byte[]> clone = deepClone(arrays);
        fillColumn(col, symbol, clone);
        arrays.addAll(clone);
    }


    /**
     * Copies the list and each byte array in it, so filling a column in the copies leaves the
     * originals unchanged.
     */
    private static List<byte[]> deepClone(final List<byte[]> source) {
        List<byte[]> clone = new ArrayList<byte[]>(source);
        int n = source.size();

        for (int i = 0; i < n; i++) {
            clone.set(i, clone.get(i).clone());
        }

        return clone;
    }


    /**
     * Reads the first wordLength symbols as a base-4 number with the last of them as the lowest
     * digit: symbols s0 and s1 give 4 * s0 + s1. The double from Math.pow is converted back to int
     * by the compound assignment.
     */
    private static int pattern2index(final byte[] pattern, final int wordLength) {
        int res = 0;
        int stop = Math.min(wordLength, pattern.length);

        for (int i = 0; i < stop; i++) {
            int tmpIndex = stop - 1 - i;
            res += Math.pow(4, i) * pattern[tmpIndex];
        }

        return res;
    }


    // ============================================================================================================
    public static List<RestrictionFragment> calculateFragments(
            final Sequence currentSequence,
            final List<CutterAndSites> cutterAndSites,
            final boolean collectConflicts,
            final Activity progressMeasurer) throws InterruptedException {

        // Cuts the sequence with all given cutters and returns the fragments between neighbouring
        // compatible cuts. Every hit and cut pair first becomes a raw fragment holding its two cut
        // positions and right-end overhang; after sorting by min cut, each raw fragment is paired
        // with following ones to form fragments. collectConflicts adds cutter-trouble marks where
        // cuts compete or cut through a pattern. Progress is split 0.3 for raw fragments and 0.7
        // for pairing.
        final Activity child1 = progressMeasurer.getChildActivity(0.3);
        final Activity child2 = progressMeasurer.getChildActivity(0.7);

        // listOfFragments is the result; listOfRawFragments holds one entry per hit and cut pair,
        // plus any circular copies, dummy or linear end marker added later.
        List<RestrictionFragment> listOfFragments = new ArrayList<RestrictionFragment>();
        List<RestrictionFragment> listOfRawFragments = new ArrayList<RestrictionFragment>();
        // Names cutters whose max cut lies past the end of a circular sequence; each name is both
        // key and value.
        Map<String, String> listOfCircularExcessLengthCuts = new HashMap<String, String>();

        // Keys from calculateDescriptionCode for fragments already added; a second fragment with
        // the same folded start, end and enzymes is not added.
        Map<String, String> bookKeepingForDuplicateFrags = new HashMap<String, String>();

        // Tracks the raw fragment with the largest max cut; the circular branch uses it to see
        // whether cuts run past the end.
        int currentMaxMaxCutPos = -1;
        RestrictionFragment maxFrag = null;

        int totalCutPositionMax = 0;
        int totalCutPositionMin = 0;
        int maxCut = 0;
        int minCut = 0;

        // Overhang slots, in calculateInboundStubs' naming: left top, right top, right bottom,
        // left bottom.
        String[] overhangNucleotidesRight = { "", "", "", "" };
        StringBuffer overhangRight = new StringBuffer();
        int residueIndex = 0;

        int cntProgress = 0;
        child1.setProgress(0.1);

        // Record all fragments
        for (final CutterAndSites currentCutterAndSitesObj : cutterAndSites) {
            cntProgress++;

            child1.setProgress(0.1 + 0.9 * ((double) cntProgress / cutterAndSites.size()));

            final SequenceCutter currentCutter = currentCutterAndSitesObj.cutter;

            // For each hit, at all positions on positive strand, account for cutpoints
            for (final RestrictionHit currentHit : currentCutterAndSitesObj.positions)
            {
                for (int i = 0; i < currentCutter.getCutsOnPlusStrand().length; i++)
                {
                    // A new buffer and a new array per cut pair keep raw fragments from sharing
                    // overhang storage; slots 0 and 3 stay empty here, and slot 1 or 2 gets the
                    // overhang read below.
                    StringBuffer overhangLeft = new StringBuffer();
                    overhangNucleotidesRight = new String[4];
                    overhangNucleotidesRight[0] = "";
                    overhangNucleotidesRight[3] = "";

                    // The larger and smaller of the two strand cuts: plus 1 and minus 5 give
                    // maxCut 5 and minCut 1, and their difference is the overhang length.
                    maxCut = Math.max(currentCutter.getCutsOnMinusStrand()[i],
                            currentCutter.getCutsOnPlusStrand()[i]);
                    minCut = Math.min(currentCutter.getCutsOnMinusStrand()[i],
                            currentCutter.getCutsOnPlusStrand()[i]);

                    final RestrictionFragment currentFragment = new RestrictionFragment(collectConflicts);

                    currentFragment.setAssociatedSequenceCutter(currentCutter);

                    if (currentHit.isOnPosStrand()) {
                        // Forward hit: both cuts are offsets from the hit start, so hit 10 with
                        // those cuts gives min 11 and max 15.
                        totalCutPositionMax = currentHit.getPos() + maxCut;
                        totalCutPositionMin = currentHit.getPos() + minCut;

                        // A negative position is wrapped once by adding the length; positions past
                        // the end are left as they are and handled by the circular branch later.
                        if (totalCutPositionMax < 0) {
                            totalCutPositionMax += currentSequence.getLength();
                        }

                        if (totalCutPositionMin < 0) {
                            totalCutPositionMin += currentSequence.getLength();
                        }

                        // Plus cut is the max, or both cuts are equal: the overhang is read from
                        // the plus strand into slot 1. Equal cuts give a zero-length loop and an
                        // empty overhang.
                        if (maxCut == currentCutter.getCutsOnPlusStrand()[i]) {
                            currentFragment.setMaxCutOnStrand(0);
                            currentFragment.setMinCutOnStrand(1);

                            for (int k = 0; k < maxCut - minCut; k++) {
                                try {
                                    // Indices past the last residue wrap once to the start of the
                                    // sequence.
                                    if ((totalCutPositionMin + k) > (currentSequence.getLength() - 1)) {
                                        residueIndex = totalCutPositionMin - currentSequence.getLength() + k;
                                    } else {
                                        residueIndex = totalCutPositionMin + k;
                                    }

                                    overhangLeft.append(DNA.getSymbol(
                                            currentSequence.getResidueIndexAt(residueIndex)).getCharName());
                                } catch (final Exception e) {
                                    // A failed residue lookup is logged and skipped, shortening
                                    // the overhang rather than ending the run.
                                    LOGGER.error("", e);
                                }
                            }

                            overhangNucleotidesRight[2] = "";
                            overhangNucleotidesRight[1] =
                                    overhangLeft != null ? overhangLeft.toString() : "";
                            currentFragment.setMaxCutPosIsOnPlusStrand(true);
                        } else {
                            // Minus cut is the max: the overhang is read as complements of the
                            // plus-strand residues and goes to slot 2.
                            currentFragment.setMaxCutOnStrand(1);
                            currentFragment.setMinCutOnStrand(0);

                            for (int k = 0; k < maxCut - minCut; k++) {
                                try {
                                    if ((totalCutPositionMin + k) > (currentSequence.getLength() - 1)) {
                                        residueIndex = totalCutPositionMin - currentSequence.getLength() + k;
                                    } else {
                                        residueIndex = totalCutPositionMin + k;
                                    }

                                    overhangLeft.append(DNA.getSymbol(
                                            DNA.getComplement(currentSequence.getResidueIndexAt(residueIndex)))
                                            .getCharName());
                                } catch (final Exception e) {
                                    LOGGER.error("", e);
                                }
                            }

                            overhangNucleotidesRight[2] =
                                    overhangLeft != null ? overhangLeft.toString() : "";
                            overhangNucleotidesRight[1] = "";
                            currentFragment.setMaxCutPosIsOnPlusStrand(false);
                        }
                    } else // Negative strand hit
                    {
                        // Reverse hit: cuts are mirrored from the pattern end, so the smaller
                        // offset gives the larger position. Hit 10, pattern 6 and cuts 1 and 5
                        // give max 15 and min 11.
                        totalCutPositionMax = currentHit.getPos() - minCut + currentCutter.getPattern().length();
                        totalCutPositionMin = currentHit.getPos() - maxCut + currentCutter.getPattern().length();

                        if (totalCutPositionMax < 0) {
                            totalCutPositionMax += currentSequence.getLength();
                        }

                        if (totalCutPositionMin < 0) {
                            totalCutPositionMin += currentSequence.getLength();
                        }

                        // +ve cut is the max cut
                        if (maxCut == currentCutter.getCutsOnPlusStrand()[i]) {
                            // the overhang is read from the positive strand
                            currentFragment.setMaxCutOnStrand(0);
                            currentFragment.setMinCutOnStrand(1);

                            for (int k = 0; k < maxCut - minCut; k++) {
                                try {
                                    if ((totalCutPositionMin + k) > (currentSequence.getLength() - 1)) {
                                        residueIndex = totalCutPositionMin - currentSequence.getLength() + k;
                                    } else {
                                        residueIndex = totalCutPositionMin + k;
                                    }

                                    overhangLeft.append(DNA.getSymbol(
                                            currentSequence.getResidueIndexAt(residueIndex)).getCharName());
                                } catch (final Exception e) {
                                    LOGGER.error("", e);
                                }
                            }

                            // The branch still compares against the cutter's own plus cut, so slot
                            // 1 or 2 is picked the same way as for forward hits.
                            overhangNucleotidesRight[1] =
                                    overhangLeft != null ? overhangLeft.toString() : "";
                            overhangNucleotidesRight[2] = "";
                            currentFragment.setMaxCutPosIsOnPlusStrand(true);
                        } else {
                            currentFragment.setMaxCutOnStrand(1);
                            currentFragment.setMinCutOnStrand(0);

                            for (int k = 0; k < maxCut - minCut; k++) {
                                try {
                                    if ((totalCutPositionMin + k) > (currentSequence.getLength() - 1)) {
                                        residueIndex = totalCutPositionMin - currentSequence.getLength() + k;
                                    } else {
                                        residueIndex = totalCutPositionMin + k;
                                    }

                                    overhangLeft.append(DNA.getSymbol(
                                            DNA.getComplement(
                                                    currentSequence.getResidueIndexAt(residueIndex)))
                                            .getCharName());
                                } catch (final Exception e) {
                                    LOGGER.error("", e);
                                }
                            }

                            overhangNucleotidesRight[2] =
                                    overhangLeft != null ? overhangLeft.toString() : "";
                            overhangNucleotidesRight[1] = "";
                            currentFragment.setMaxCutPosIsOnPlusStrand(false);
                        }
                    }

                    // The raw fragment's region ends at its max cut; region starts are set on the
                    // fragments built from it later.
                    currentFragment.setMaxCutPos(totalCutPositionMax);
                    currentFragment.setMinCutPos(totalCutPositionMin);
                    currentFragment.setHitCutPos(currentHit);
                    currentFragment.setRegionEnd(totalCutPositionMax);
                    currentFragment.setOverhangs(overhangNucleotidesRight);

                    listOfRawFragments.add(currentFragment);

                    // Strict comparison keeps the earliest fragment among equal max cuts.
                    if (currentMaxMaxCutPos < totalCutPositionMax) {
                        currentMaxMaxCutPos = totalCutPositionMax;
                        maxFrag = currentFragment;
                    }

                    // Only circular sequences record this; a max above the length means the cut
                    // continues past the origin.
                    if (!currentSequence.isLinear() && currentFragment.getMaxCutPos() > currentSequence.getLength()) {
                        // Cuts beyond the end of a circular sequence
                        listOfCircularExcessLengthCuts.put(currentCutter.getName(), currentCutter.getName());
                    }
                }
            }
        }

        // Sort all sites on the basis of leftmost cut position
        Collections.sort(listOfRawFragments, new Comparator<RestrictionFragment>() {

            @Override
            public int compare(final RestrictionFragment f1, final RestrictionFragment f2) {
                // Ascending min cut; Collections.sort is stable, so fragments with equal min keep
                // their insertion order, cutter by cutter and hit by hit.
                return f1.getMinCutPos() - f2.getMinCutPos();
            }
        });

        progressMeasurer.checkStop();

        // With no hits at all there are no fragments, linear or circular.
        if (listOfRawFragments.size() == 0) {
            return new ArrayList<RestrictionFragment>();
        }

        // Circular sequences get a second lap: raw fragments are copied shifted by the length
        // until the first break point is passed, so pairing can run past the origin and back to
        // where it started.
        if (!currentSequence.isLinear()) {
            // MIND THE TROUBLEMAKER, THE LAST FRAGMENT !!!!!
            // Need to add one to the end to get full coverage of circulars, converts to x^x
            // This keeps the fragmenting within boundaries
            RestrictionFragment dummyFragInCircularSeq = null;
            RestrictionFragment addFrag = null;
            int breakpoint = 0;
            int orgMinPos = 0;
            int troubleCheckIndexStart = 0;

            // When the largest max cut runs past the end, the break search starts at the first
            // fragment whose min lies beyond that excess. Example: length 100 and max 103 give 3,
            // so it starts at the first min above 3.
            if (maxFrag.getMaxCutPos() > currentSequence.getLength()) {
                // If the max find on a chromosome is the globa max overall, find who is
                // the fragment with the min max... Stop at that point, carry out the dling, include
                // the troublesome fragment with max > seqLength.
                final int maxMaxPos = maxFrag.getMaxCutPos() - currentSequence.getLength();

                for (int i = 0; i < listOfRawFragments.size(); i++) {
                    final RestrictionFragment loopFragment = listOfRawFragments.get(i);
                    final int loopMinPos = loopFragment.getMinCutPos();

                    if (maxMaxPos < loopMinPos) {
                        troubleCheckIndexStart = i;
                        break;
                    }
                }
            }

            // forwardCheck with false returns -1 when no break is found.
            breakpoint = forwardCheck(listOfRawFragments, troubleCheckIndexStart, false);
            final int oldSize = listOfRawFragments.size();

            // Each copy gets min, max, region end and hit position shifted by one length; copying
            // stops after the fragment whose original min equals the break point, or covers all of
            // them when none was found. Example: length 100, mins 10, 40 and 70 and a break at 40
            // add copies at 110 and 140.
            for (int c = 0; c < oldSize; c++) {
                addFrag = listOfRawFragments.get(c).createObject();
                orgMinPos = addFrag.getMinCutPos();
                addFrag.setMinCutPos(currentSequence.getLength() + orgMinPos);
                addFrag.setMaxCutPos(currentSequence.getLength() + addFrag.getMaxCutPos());
                addFrag.setRegionEnd(addFrag.getMaxCutPos());
                addFrag.setHitCutPos(new RestrictionHit(currentSequence.getLength()
                        + addFrag.getHitCutPos().getPos(), addFrag.getHitCutPos().isOnPosStrand()));
                listOfRawFragments.add(addFrag);

                if (breakpoint == orgMinPos) {
                    break; // we have added once to the end of the sequence
                }
            }

            // With no break found, a dummy taken from the first raw fragment is placed one past
            // the last copy and becomes the final raw element.
            if (breakpoint == -1) {
                // So nothing has a single edge X<=currentSequence.getLength()<=X+1 ???
                // Then a sequence of 1 long is needed like: currentSequence.getLength()*2-1 ^
                // replace the cutter name and pattern so they reflect 2 seq. length cuts.
                dummyFragInCircularSeq = listOfRawFragments.get(0).createObject();
                dummyFragInCircularSeq.setMinCutPos(addFrag.getMinCutPos() + 1);
                dummyFragInCircularSeq.setMaxCutPos(addFrag.getMaxCutPos() + 1);
                dummyFragInCircularSeq.setRegionStart(addFrag.getRegionEnd() + 1);
                dummyFragInCircularSeq.setRegionEnd(addFrag.getRegionEnd() + 2);
                dummyFragInCircularSeq.setHitCutPos(new RestrictionHit(addFrag.getHitCutPos().getPos() + 1,
                        addFrag.getHitCutPos().isOnPosStrand()));
                listOfRawFragments.add(dummyFragInCircularSeq);
            }
        }

        // Name of the last right-end cutter accepted for the current left cut, used to mark
        // competing right ends.
        String previousNextCutterName = new String();

        // Conflict bookkeeping exists only with collectConflicts; otherwise these stay null and
        // every use is guarded.
        Set<String> shareTroubleMaks = (collectConflicts) ? new HashSet<String>() : null;
        RestrictionFragment nextFragment = null;
        String[] overhangNucleotidesLeft = { "", "", "", "" };
        RestrictionFragment firstFragments = null;
        RestrictionFragment newFragment = null;

        // A linear sequence gets an end marker and a set of fragments running from its first
        // residue.
        if (currentSequence.isLinear()) {
            // End marker: empty cutter name, min and max at the length and no overhangs, so the
            // last real cut pairs with the sequence end and that fragment's right enzyme is the
            // empty name.
            final RestrictionFragment endPropFragment = new RestrictionFragment(collectConflicts);
            final SequenceCutter tmpCutter = new SequenceCutter("", "", new int[] {}, new int[] {}, 0);
            endPropFragment.setAssociatedSequenceCutter(tmpCutter);
            endPropFragment.setMaxCutPos(currentSequence.getLength());
            endPropFragment.setMinCutPos(currentSequence.getLength());
            final String[] tmpOverhangs = { "", "", "", "" };
            endPropFragment.setOverhangs(tmpOverhangs);
            endPropFragment.setHitCutPos(new RestrictionHit(currentSequence.getLength(), true));
            endPropFragment.setRegionEnd(endPropFragment.getMaxCutPos());

            listOfRawFragments.add(endPropFragment);

            // Min cut of the first clean break from the first raw fragment, or the marker's length
            // when none is found.
            final int firstCut = forwardCheck(listOfRawFragments, 0, true);

            for (int mainLoopCnt = 0; mainLoopCnt < listOfRawFragments.size(); mainLoopCnt++) {
                final RestrictionFragment currentFragment = listOfRawFragments.get(mainLoopCnt);

                // Every raw fragment before that break yields a candidate fragment from residue 1
                // to its region end, with no left enzyme.
                if (currentFragment.getMinCutPos() == firstCut) {
                    break;
                }

                firstFragments = currentFragment.createObject();
                firstFragments.setRegionStart(1);
                firstFragments.setLeftEndEnzyme("");
                firstFragments.setRightEndEnzyme(firstFragments.getAssociatedSequenceCutter().getName());

                if (collectConflicts) {
                    shareTroubleMaks.add(firstFragments.getRightEndEnzyme());
                }

                // Kept only when the start lies before the end and the region is longer than its
                // longest overhang.
                if (firstFragments.getRegionStart() < firstFragments.getRegionEnd()
                        && firstFragments.getRegionLength() > maxLengthArray(firstFragments.getOverhangs())) {
                    listOfFragments.add(firstFragments);
                }
            }

            // Several different cutters competing for the first cut mark every fragment collected
            // so far, which at this point are only these leading ones.
            if (collectConflicts && 1 < shareTroubleMaks.size()) {
                for (final RestrictionFragment rf : listOfFragments) {
                    rf.addCutterTrouble(shareTroubleMaks);
                }
            }
        }

        int breakPoint = -1;
        String desccode = "";
        child2.setProgress(0.1);

        // A fresh set for the main loop; the linear block may have filled the previous one.
        if (collectConflicts) {
            shareTroubleMaks = new HashSet<String>();
        }

        // Fragments built for the current left cut, marked together when conflicts are found for
        // it.
        List<RestrictionFragment> equalStartFragments = (collectConflicts) ? new ArrayList<RestrictionFragment>()
                : null;

        // Each raw fragment except the last acts once as left end; the inner loop tries the later
        // ones as right ends.
        for (int mainLoopCnt = 0; mainLoopCnt < (listOfRawFragments.size() - 1); mainLoopCnt++) {
            child2.setProgress(0.1 + 0.9 * ((double) mainLoopCnt / listOfRawFragments.size()));

            RestrictionFragment currentFragment = listOfRawFragments.get(mainLoopCnt);
            SequenceCutter currentCutter = currentFragment.getAssociatedSequenceCutter();
            int currentMinPos = currentFragment.getMinCutPos();
            int currentMaxPos = currentFragment.getMaxCutPos();
            // No break point yet: the inner loop runs until a legal fragment is found, then stops
            // at the break point forwardCheck reports for it.
            breakPoint = -1;

            progressMeasurer.checkStop();

            // The "break" keyword does not always work, unless the list is sorted properly...
            for (int mainLoopOffset = mainLoopCnt + 1; mainLoopOffset < listOfRawFragments.size(); mainLoopOffset++) {
                nextFragment = listOfRawFragments.get(mainLoopOffset);

                SequenceCutter nextCutter = nextFragment.getAssociatedSequenceCutter();
                int nextMinPos = nextFragment.getMinCutPos();

                // Breakpoint: whenever in circular only check/add up to stoping at an element with the
                // same min position. Beacuse the fragment array is ordered, stop if same is found again.
                if (breakPoint == nextMinPos) {
                    break;
                }

                // A candidate after an accepted one competes for the same right end, so both
                // cutter names become conflicts.
                if (collectConflicts && breakPoint != -1) {
                    shareTroubleMaks.add(previousNextCutterName);
                    shareTroubleMaks.add(nextCutter.getName());
                }

                newFragment = nextFragment.createObject();

                // Both the raw fragment and its new copy get any conflicts found for this left
                // cut.
                if (collectConflicts) {
                    equalStartFragments.add(nextFragment);
                    equalStartFragments.add(newFragment);
                }

                // The next fragment starts strictly after the current max cut, so the two cut
                // pairs bound a fragment. Example: current cuts 10/14 and next 20/24 give region
                // start 11, the end coming from the next fragment's region end of 24.
                if (currentMaxPos < nextMinPos) {
                    // legal fragment determined
                    if (collectConflicts
                            && (cutsThroughPatternIllegally(currentFragment, nextFragment) || cutsThroughPatternIllegallyReversed(
                                    currentFragment, nextFragment))) {
                        // Both cutters are marked when either one's cut reaches into the other's
                        // pattern.
                        newFragment.addCutterTrouble(nextCutter.getName());
                        newFragment.addCutterTrouble(currentCutter.getName());
                    }

                    // For the LAST cutter the min position vs the max position will reveal
                    // the circular structure of the sequence !!! Here, both are the same !!
                    newFragment.setRegionStart(currentMinPos + 1);
                    newFragment.setLeftEndEnzyme(currentCutter.getName());
                    newFragment.setRightEndEnzyme(nextCutter.getName());

                    // Slots 1 and 2 keep the next fragment's right-end overhang; slots 0 and 3 are
                    // overwritten with the current cut's overhang, read from currentMinPos up to
                    // currentMaxPos.
                    overhangNucleotidesLeft = newFragment.getOverhangs();
                    overhangRight = new StringBuffer(); // reset

                    // the overhang is read as the complement of the positive strand
                    if (currentFragment.isMaxCutPosOnPlusStrand()) {
                        // Plus-strand max cut: the left overhang is the complement text, stored in
                        // slot 3; otherwise plus-strand text goes to slot 0. Indices past the end
                        // wrap once.
                        for (int k = 0; k < (currentMaxPos - currentMinPos); k++) {
                            try {
                                if ((currentMinPos + k) > (currentSequence.getLength() - 1)) {
                                    residueIndex = currentMinPos - currentSequence.getLength() + k;
                                } else {
                                    residueIndex = currentMinPos + k;
                                }

                                overhangRight.append(DNA.getSymbol(
                                        DNA.getComplement(currentSequence.getResidueIndexAt(residueIndex)))
                                        .getCharName());
                            } catch (final Exception e) {
                                LOGGER.error("", e);
                            }
                        }

                        overhangNucleotidesLeft[3] = "" + overhangRight.toString();
                        overhangNucleotidesLeft[0] = "";
                    } else {
                        for (int k = 0; k < (currentMaxPos - currentMinPos); k++) {
                            try {
                                if ((currentMinPos + k) > (currentSequence.getLength() - 1)) {
                                    residueIndex = currentMinPos - currentSequence.getLength() + k;
                                } else {
                                    residueIndex = currentMinPos + k;
                                }

                                overhangRight.append(DNA.getSymbol(
                                        currentSequence.getResidueIndexAt(residueIndex)).getCharName());
                            } catch (final Exception e) {
                                LOGGER.error("", e);
                            }
                        }

                        overhangNucleotidesLeft[0] = "" + overhangRight.toString();
                        overhangNucleotidesLeft[3] = "";
                    }

                    newFragment.setOverhangs(overhangNucleotidesLeft);
                    // Stubs are read inward from both overhangs of the finished fragment.
                    newFragment.setStubs(calculateInboundStubs(currentSequence, newFragment, WIDTH_RESIDUES_STUB));
                    // Folding makes a fragment on the shifted copies and the same fragment in the
                    // first lap share a key, such as 111..124 and 11..24 on length 100.
                    desccode = calculateDescriptionCode(newFragment, currentSequence);

                    // Don't add if a duplicate entry is found
                    if (bookKeepingForDuplicateFrags.get(desccode) == null) {
                        // Only the first fragment with a given code is added.
                        bookKeepingForDuplicateFrags.put(desccode, "present");
                        listOfFragments.add(newFragment);
                    }

                    // There might be another cutters not cutting because we are outside current fragment-> also from inside a circular sequence!!!
                    breakPoint = forwardCheck(listOfRawFragments, mainLoopOffset, true);

                    // Remembered so that, if another candidate follows before the break point,
                    // both right-end names are marked as conflicting.
                    previousNextCutterName = nextCutter.getName();
                } else {
                    // Fragment can only be disregarded, when the cutpositions match at both ends, exclusive fragment.
                    if (cutIsABreaker(currentFragment, nextFragment)) {
                        // Cuts meeting at one position in a way cutIsABreaker accepts end the
                        // search for this left cut.
                        break;
                    }

                    // Overlapping cut pairs that do not break mark both cutters as conflicting and
                    // the search goes on.
                    if (collectConflicts) {
                        shareTroubleMaks.add(nextCutter.getName());
                        shareTroubleMaks.add(currentCutter.getName());
                    }
                }
            }
            // internal conflict loop

            if (collectConflicts && 0 < shareTroubleMaks.size()) {
                // Conflicts gathered for this left cut are applied to every fragment built from
                // it, then both collections are cleared for the next left cut.
                for (final RestrictionFragment rf : equalStartFragments) {
                    rf.addCutterTrouble(shareTroubleMaks);
                }
            }

            if (collectConflicts) {
                shareTroubleMaks.clear();
                equalStartFragments.clear();
            }
        }

        // For circular sequences, drop fragments matching the last raw fragment
        final RestrictionFragment dropThis = listOfRawFragments.get(listOfRawFragments.size() - 1);

        // On a circular sequence, fragments whose cutter name and both cut positions match the
        // last raw fragment close the second lap and are removed; nothing is removed when only one
        // fragment exists.
        if (!currentSequence.isLinear() && (listOfFragments.size() > 1)) // Needs to check that more than one added
        {
            // Walking backwards keeps the remaining indices valid while removing.
            for (int k = listOfFragments.size() - 1; 0 <= k; k--) {
                final RestrictionFragment checkThis = listOfFragments.get(k);

                if (dropThis.getAssociatedSequenceCutter().getName()
                        .equals(checkThis.getAssociatedSequenceCutter().getName())
                        && dropThis.getMaxCutPos() == checkThis.getMaxCutPos()
                        && dropThis.getMinCutPos() == checkThis.getMinCutPos()) {
                    listOfFragments.remove(k);
                }
            }
        }

        return listOfFragments;
    }


    /**
     * Checks whether the current fragment's pattern span reaches past the next fragment's min cut
     * and, if so, decides from the strands involved whether that counts as an illegal cut.
     * Requires currentMaxPos below nextMinPos and throws IllegalStateException otherwise.
     */
    private static boolean cutsThroughPatternIllegally(RestrictionFragment currentFragment, RestrictionFragment nextFragment)
            throws IllegalStateException {
        boolean res = false;
        int currentEndOfPattern;
        int currentStartOfPattern;
        SequenceCutter currentCutter = currentFragment.getAssociatedSequenceCutter();
        RestrictionHit currentHit = currentFragment.getHitCutPos();
        int currentMaxPos = currentFragment.getMaxCutPos();
        // We now that the min position of the next cut is bigger or equal to the max position of the current cut.
        int nextMinPos = nextFragment.getMinCutPos();
        int nextMaxPos = nextFragment.getMaxCutPos();

        // Reverse hits get a mirrored span: start is the hit plus pattern length and end is the
        // hit, so start exceeds end.
        if (currentHit.isOnPosStrand()) {
            currentEndOfPattern = currentHit.getPos() + currentCutter.getPattern().length();
            currentStartOfPattern = currentHit.getPos();
        } else {
            // would be end of pattern if strand was simplified
            currentEndOfPattern = currentHit.getPos();
            // would be start of pattern if strand was simplified
            currentStartOfPattern = currentHit.getPos() + currentCutter.getPattern().length();
        }

        if (currentMaxPos < nextMinPos) {
            // & evaluates both sides, with the same result as &&. Example: a forward hit at 10
            // with pattern 6 spans 10..16 and lies clear of a next min of 20, giving false.
            if ((currentStartOfPattern <= nextMinPos) & (currentEndOfPattern <= nextMinPos)) {
                // The hit is to the left of the other fragment
                res = false;
            }
            // The Cuts does not leak into the pattern - then it is not illegal
            else
            // look at cuts position i.e. cutpositions intersect pattern
            {
                // Forward current hit: a next min cut on strand 0 makes the overlap illegal
                // outright; otherwise it is illegal only when the pattern end passes the next max
                // cut.
                if (currentFragment.getHitCutPos().isOnPosStrand()) {
                    if (nextFragment.getMinCutOnStrand() == 0) {
                        // The Max cut position is on the PlusStrand
                        // Leakage of max position into pattern is possible venue for illegal cuts.

                        res = true;
                    } else {
                        //Max cut is on neagtive strand, and min cut is on plus strand
                        // min cut can not intersect, so check end position of patter intersects the max cut pos
                        if (currentEndOfPattern > nextMaxPos) {
                            res = true;
                        }
                    }
                } else {
                    // Forward slash going away from you, : \
                    if (nextFragment.getMinCutOnStrand() == 1) {
                        // Reverse current hit mirrors this: strand 1 for the next min cut is
                        // illegal, otherwise only a start past the next max cut is.
                        res = true;
                    } else {
                        if (currentStartOfPattern > nextMaxPos) {
                            res = true;
                        }
                    }
                }
            }
        } else {
            throw new IllegalStateException("illegal: currentMaxPos > nextMinPos");
        }
        return res;
    }


    /**
     * True only when the current max cut equals the next min cut and a strand-dependent test on
     * both pattern spans passes; calculateFragments then stops seeking right ends for the current
     * cut, and forwardCheck takes the pair as a break.
     */
    private static boolean cutIsABreaker(RestrictionFragment current, RestrictionFragment next) {
        boolean res = false;

        int currentEndOfPattern;
        int currentStartOfPattern;
        int nextEndOfPattern;
        int nextStartOfPattern;
        SequenceCutter currentCutter = current.getAssociatedSequenceCutter();
        RestrictionHit currentHit = current.getHitCutPos();
        int currentMinPos = current.getMinCutPos();
        int currentMaxPos = current.getMaxCutPos();
        SequenceCutter nextCutter = next.getAssociatedSequenceCutter();
        RestrictionHit nextHit = next.getHitCutPos();
        int nextMinPos = next.getMinCutPos();

        // Pattern bounds are computed as in cutsThroughPatternIllegally, mirrored for reverse
        // hits.
        if (nextHit.isOnPosStrand()) {
            // would be end of pattern if strand was simplified
            nextEndOfPattern = next.getHitCutPos().getPos() + nextCutter.getPattern().length();
            nextStartOfPattern = nextHit.getPos();
        } else {
            nextEndOfPattern = nextHit.getPos();
            // would be start of pattern if strand was simplified : /
            nextStartOfPattern = next.getHitCutPos().getPos() + nextCutter.getPattern().length();
        }

        if (currentHit.isOnPosStrand()) {
            // would be end of pattern if strand was simplified
            currentEndOfPattern = currentHit.getPos() + currentCutter.getPattern().length();
            currentStartOfPattern = currentHit.getPos();
        } else {
            currentEndOfPattern = currentHit.getPos();
            // would be start of pattern if strand was simplified : /
            currentStartOfPattern = currentHit.getPos() + currentCutter.getPattern().length();
        }

        if (currentMaxPos == nextMinPos) {
            // Same strand: the current pattern end must not pass the next pattern start, nor the
            // current start the next end. Example: forward hits at 10 and 20 with pattern 6 give
            // 16 <= 20 and 10 <= 26, a break.
            if (current.getHitCutPos().isOnPosStrand() == next.getHitCutPos().isOnPosStrand()) {
                // both on the same strand.
                // the pattern Start/End can not intersect each other if they should "break" the current fragment -> exclude those cases -> cut is OK.
                if ((currentEndOfPattern <= nextStartOfPattern) & (currentStartOfPattern <= nextEndOfPattern)) {
                    res = true;
                }
            } else {
                // Different strands
                if (current.getMaxCutOnStrand() == next.getMinCutOnStrand()) {
                    // both max cut positions below "complement strand" and both min cut positions are below "+ strand"
                    // the pattern Start/End can not be after any of the cuts (they are at TH SAME position)
                    if ((currentMaxPos <= nextEndOfPattern) & (currentMaxPos <= nextStartOfPattern)) {
                        // Different strands with matching strand numbers: the shared cut must lie
                        // at or before both bounds of the next pattern.
                        res = true;
                    }
                } else {
                    // cut max position in +strand -> we know min is on - strand, doing the check in that direction.
                    if ((currentMinPos <= nextEndOfPattern) & (currentMinPos <= nextStartOfPattern)) {
                        // Otherwise the current min cut is tested against both bounds of the next
                        // pattern instead.
                        res = true;
                    }
                }
            }
        }

        return res;
    }


    /**
     * Mirror of cutsThroughPatternIllegally with roles swapped: the right fragment's pattern span
     * is tested against the left fragment's cuts. Requires the right min cut above the left max
     * cut and throws IllegalStateException otherwise.
     */
    private static boolean cutsThroughPatternIllegallyReversed(
            final RestrictionFragment leftFragment,
            final RestrictionFragment rightFragment) {

        boolean res = false;

        final SequenceCutter currentCutter = rightFragment.getAssociatedSequenceCutter();
        final RestrictionHit currentHit = rightFragment.getHitCutPos();
        final int currentMinPos = rightFragment.getMinCutPos();
        final int nextMinPos = leftFragment.getMinCutPos();
        final int nextMaxPos = leftFragment.getMaxCutPos();
        int currentEndOfPattern;
        int currentStartOfPattern;

        if (currentHit.isOnPosStrand()) {
            // would be end of pattern if strand was simplified
            currentEndOfPattern = currentHit.getPos() + currentCutter.getPattern().length();
            currentStartOfPattern = currentHit.getPos();
        } else {
            currentEndOfPattern = currentHit.getPos();
            // would be start of pattern if strand was simplified
            currentStartOfPattern = currentHit.getPos() + currentCutter.getPattern().length();
        }

        // Spans lying wholly at or after the left max cut are never illegal.
        if (currentMinPos > nextMaxPos) {
            if ((currentStartOfPattern >= nextMaxPos) & (currentEndOfPattern >= nextMaxPos)) {
                //
                //         CUT,  - STRAND
                //    -----------------------------------------
                //    |      <****************                 |======= PLUSSTRAND
                //    |      ================((((( <<<<<<<<<<   |======= -STRAND
                //    |                     ((((        NOP   |
                //    |                    NOP    NOP         |
                //    |               CUT,  +STRAND           |
                //    -----------------------------------------
                //

                // The hit is to the left of the other fragment
                res = false;
            } else {
                // The Cuts does not leak into the pattern - then it is not illegal
                // look at cuts position i.e. cutpositions intersect pattern

                if (rightFragment.getHitCutPos().isOnPosStrand()) {
                    // Forward right hit: a left max cut on strand 0 makes the overlap illegal;
                    // otherwise only a pattern end past the left min cut does.
                    if (leftFragment.getMaxCutOnStrand() == 0) {
                        // The Max cut position is on the PlusStrand
                        // Leakage of max position into pattern is possible venue for illegal cuts.

                        res = true;
                    } else {
                        //Max cut is on neagtive strand, and min cut is on plus strand
                        // min cut can not intersect, so check end position of patter intersects the max cut pos
                        if (currentEndOfPattern > nextMinPos) {
                            res = true;
                        }
                    }
                } else {
                    // We know that the min cut position is on - strand.
                    if (leftFragment.getMaxCutOnStrand() == 1) {
                        // max cut position is on same strand as nextPS.
                        res = true;
                    } else {
                        // We know that the nextMax cut is on + strand
                        if (currentStartOfPattern > nextMinPos) {
                            res = true;
                        }
                    }
                }
            }
        } else {
            throw new IllegalStateException("Illegal: currentMinPos < nextMaxPos");
        }
        return res;
    }


    /**
     * Length of the longest string; 0 for an empty array. Elements are dereferenced, so none may
     * be null.
     */
    private static int maxLengthArray(String[] array) {
        int maxlength = 0;

        for (int i = 0; i < array.length; i++) {
            if (maxlength < array[i].length()) {
                maxlength = array[i].length();
            }
        }

        return maxlength;
    }


    /**
     * Builds start-end-leftEnzyme-rightEnzyme with positions past the length folded back once.
     * Example: length 100, region 95..110 and enzymes A and B give 95-10-A-B.
     */
    private static String calculateDescriptionCode(RestrictionFragment newFragment, Sequence currentSequence) {
        Integer fragStart = newFragment.getRegionStart();
        Integer fragEnd = newFragment.getRegionEnd();

        if (currentSequence.getLength() < fragStart) {
            fragStart = newFragment.getRegionStart() - currentSequence.getLength();
        }

        if (currentSequence.getLength() < fragEnd) {
            fragEnd = newFragment.getRegionEnd() - currentSequence.getLength();
        }

        return (fragStart.toString() + "-" + fragEnd.toString() + "-" + newFragment.getLeftEndEnzyme() + "-" + newFragment
                .getRightEndEnzyme());
    }


    /**
     * @param linearSeq if true the default breakpoint is the min cut position of the last fragment, otherwise -1
     * @return min cut position of the first fragment that breaks the chain, or the default breakpoint if none is found
     */
    private static int forwardCheck(List<RestrictionFragment> listOfRawFragments, int mainLoopOffset, boolean linearSeq) {
        int breakPoint;

        if (linearSeq) {
            breakPoint = listOfRawFragments.get(listOfRawFragments.size() - 1).getMinCutPos();
        } else {
            breakPoint = -1;
        }

        // Walks later fragments in pairs, each compared with the one before it, starting from the
        // fragment at mainLoopOffset; the first pair that is clean or that breaks gives the break
        // point.
        RestrictionFragment starter = listOfRawFragments.get(mainLoopOffset);
        int maxCutOffset = starter.getMaxCutPos();
        int hit = -1;
        int cutMinPos = -1;
        int cutMaxPos = -1;

        for (int i = mainLoopOffset + 1; i < listOfRawFragments.size(); i++) {
            RestrictionFragment fragment = listOfRawFragments.get(i);
            hit = fragment.getHitCutPos().getPos();

            if (!fragment.getHitCutPos().isOnPosStrand()) {
                hit += fragment.getAssociatedSequenceCutter().getPattern().length();
            }

            cutMaxPos = fragment.getMaxCutPos();
            cutMinPos = fragment.getMinCutPos();

            // Separate cut pairs count as a break only when neither pattern reaches illegally into
            // the other's cuts; meeting or overlapping pairs need cutIsABreaker.
            if (maxCutOffset < cutMinPos) {
                // If cut leaks into the pattern of the facing fragment it would be illegal and may discard validity
                // this is checked.
                if (!(cutsThroughPatternIllegally(starter, fragment) || cutsThroughPatternIllegallyReversed(starter,
                        fragment))) {
                    breakPoint = fragment.getMinCutPos(); // Remember this is equivalent to another fragment.
                    return breakPoint;
                }
                // nothing done here
            } else {
                if (cutIsABreaker(starter, fragment)) {
                    breakPoint = fragment.getMinCutPos(); // Remember this is equivalent to another fragment.
                    return breakPoint;
                }

                // nothing done here
            }
            // The current fragment becomes the left side of the next comparison.
            starter = fragment;
            maxCutOffset = cutMaxPos;
        }
        // none found.
        return breakPoint;
    }


    /**
     * Same as the main overload, reporting progress to a new ProgressMeasurer.
     */
    public static List<RestrictionFragment> calculateFragments(
            final Sequence sequence,
            final List<CutterAndSites> cutterAndSites, final boolean findConflicts) throws InterruptedException {
        return calculateFragments(sequence, cutterAndSites, findConflicts, new ProgressMeasurer());
    }


    /**
     * Calculates the inbound stubs next to the overhangs of a fragment.
     *
     * @return Array with 4 stubs: left plus strand, right plus strand, right complement, left complement;
     *         empty strings where a stub does not fit on the sequence
     */
    private static String[] calculateInboundStubs(Sequence seq, RestrictionFragment fragment, int width) {
        // Null overhang slots read as empty.
        String overhangTL = (fragment.getOverhangs()[0] != null) ? fragment.getOverhangs()[0] : "";
        String overhangTR = (fragment.getOverhangs()[1] != null) ? fragment.getOverhangs()[1] : "";
        String overhangBR = (fragment.getOverhangs()[2] != null) ? fragment.getOverhangs()[2] : "";
        String overhangBL = (fragment.getOverhangs()[3] != null) ? fragment.getOverhangs()[3] : "";

        //inbound overhang stubs
        String[] stubs = new String[4];

        // The longer overhang at each end decides where inbound reading starts: regionStart +
        // leftMax - 1 on the left, regionEnd - rightMax on the right.
        int leftMax = Math.max(overhangTL.length(), overhangBL.length());
        int rightMax = Math.max(overhangTR.length(), overhangBR.length());
        int leftInboundStart = fragment.getRegionStart() + leftMax - 1;
        int rightInboundStop = fragment.getRegionEnd() - rightMax;
        int leftInboundStop = leftInboundStart;
        int rightInboundStart = rightInboundStop;

        // Room check for two full stubs. Example: start 14, stop 30 and width 3 give 27 - 17 = 10,
        // so the stubs are 14..17 and 27..30.
        int diff = rightInboundStart - width - (leftInboundStop + width);

        if (diff >= 0) {
            leftInboundStop = leftInboundStop + width;
            rightInboundStart = rightInboundStart - width;
        } else {
            // Too short: the gap between the two reading points is halved, an odd residue going to
            // the left stub. Example: 14 and 19 give 5, so the left stub is 14..17 and the right
            // 17..19.
            diff = Math.abs(rightInboundStart - leftInboundStop);
            leftInboundStop += (diff / 2);
            rightInboundStart -= (diff / 2);

            if (((diff) & 1) == 1) {
                leftInboundStop++;
            }
        }

        stubs[0] = "";
        stubs[1] = "";
        stubs[2] = "";
        stubs[3] = "";

        byte[] stubLeftPosByte = null;
        String stubLeftPos = "";

        // A stub is read only when its range is non-empty and lies within 0..length; otherwise it
        // stays empty, as for shifted circular copies past the end. The complement of each stub
        // goes to the opposite slot.
        if (0 <= leftInboundStart && leftInboundStart < leftInboundStop && leftInboundStop <= seq.getLength()) {
            stubLeftPosByte = seq.getSymbols(leftInboundStart, leftInboundStop);
            stubLeftPos = AlphabetTools.convertToString(stubLeftPosByte, DNA);
            stubs[0] = stubLeftPos;
            stubs[3] = AlphabetTools.getComplement(stubLeftPos, DNA);
        }

        byte[] stubRightPosByte = null;
        String stubRightPos = "";

        if (0 <= rightInboundStart && rightInboundStart < rightInboundStop && rightInboundStop <= seq.getLength()) {
            stubRightPosByte = seq.getSymbols(rightInboundStart, rightInboundStop);
            stubRightPos = AlphabetTools.convertToString(stubRightPosByte, DNA);
            stubs[1] = stubRightPos;
            stubs[2] = AlphabetTools.getComplement(stubRightPos, DNA);
        }

        return stubs;
    }
}
