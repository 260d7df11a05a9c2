/*
 * Searches a DNA sequence for restriction cutter recognition sites and turns the hits into
 * restriction-site features. findCuts drops cutters lacking a requested end type and encodes each
 * pattern and its reverse complement. For a circular sequence, it scans a sequence built by
 * createObject and extended with its first residues. scanPatterns looks each pattern's leading two
 * residues up in a 2-mer index, expanded over ambiguity codes, and collectHits checks the rest.
 * Per-cutter hits from both strands are merged and filtered by count and isValidCut, and toFeature
 * maps each hit to a feature.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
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
import com.zalvevio.base.algo.alignment.AlignmentScoring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

@Deprecated
public class RestrictionSiteFinder {

    /**
     * Shared by scanPatterns, collectHits and expandAmbiguousPatterns, so index lookups, kmer
     * encodings and residue matching use one alphabet.
     */
    private static Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

    /**
     * Finds the hits of the listed cutters that fulfill the end constraints and cut the sequence
     * at least minCuts and at most maxCuts times
     * @return null if the search was stopped, otherwise the valid hits for each such cutter
     */
    public static Map<SequenceCutter, List<RestrictionHit>> findSites(SequenceCutter[] cutters,
				Sequence sequence, int minCuts, int maxCuts,
				boolean blunt, boolean threeP, boolean fiveP) {
			// A fresh ProgressMeasurer stands in as the activity so findCuts can split progress
			// and poll for a stop; minCutterLength 0 keeps every pattern length.
			ProgressMeasurer pm = new ProgressMeasurer();
			return findCuts(cutters, sequence, 0, minCuts, maxCuts, blunt, threeP, fiveP, pm);
    }

	/**
	 * Finds the hits of the listed cutters that fulfill the end constraints and cut the sequence
	 * at least minCuts and at most maxCuts times
	 * @return null if the activity was stopped, otherwise the valid hits for each such cutter
	 */
	public static Map<SequenceCutter, List<RestrictionHit>> findSitesWithProgress(SequenceCutter[] cutters,
				Sequence sequence, int minCuts, int maxCuts,
				boolean blunt, boolean threeP, boolean fiveP, Activity activity) {
		return findCuts(cutters, sequence, 0, minCuts, maxCuts, blunt, threeP, fiveP, activity);
	}

    /**
     * Position i takes the complement of the residue at len-1-i, so ACG yields the residues of
     * CGT, the pattern as read on the minus strand.
     */
    private static byte[] reverseComplement(String pattern, Alphabet dnaAlphabet) {
        int len = pattern.length();
        byte[] recog2 = new byte[len];
        for (int i = 0; i<len; i++) {
            recog2[i] = dnaAlphabet.getComplement(dnaAlphabet.getResidueIndex(pattern.charAt(len-1-i)));
        }
        return recog2;
    }

    private static Map<SequenceCutter, List<RestrictionHit>> findCuts(SequenceCutter[] cutters, Sequence sequence,
                                                                      int minCutterLength,
                                                                      int minCuts, int maxCuts, boolean blunt, boolean threePrime, boolean fivePrime,
			                                                          Activity activity) {
        Map<SequenceCutter, List<RestrictionHit>> cutterToPositions = new HashMap<SequenceCutter, List<RestrictionHit>>();
        // cutters2 fixes the index order shared by both pattern lists, both hit lists and the
        // combine loop.
        SequenceCutter[] cutters2 = filterCutters(cutters, minCutterLength, blunt, threePrime, fivePrime);
        List<byte[]> recognitionSitesPlus = new ArrayList<byte[]>();
        List<byte[]> recognitionSitesNegative = new ArrayList<byte[]>();
        Alphabet alphabet = AlphabetTools.getDnaAlphabet();
        int minRecogLength = 300; //infinity
        int maxRecogLength = -1; //minus infinity
        for (int i = 0; i<cutters2.length; i++) {
            SequenceCutter cutter = cutters2[i];
            String recog1 = cutter.getPattern();
            byte[] recog = AlphabetTools.convertToBytes(recog1, alphabet);
            recognitionSitesPlus.add(recog);
            recognitionSitesNegative.add(reverseComplement(cutter.getPattern(), alphabet));
            minRecogLength = Math.min(minRecogLength, recog.length);
            maxRecogLength = Math.max(maxRecogLength, recog.length);
        }
        Sequence sequence2 = null;
        // A linear sequence is scanned as is. Otherwise the first max symbols from sequence2's own
        // iterator are appended to it, so a site crossing the origin reads as one run. For length
        // 100 and a longest pattern of 6, max is 5, and a site at 97 spans 97 to 102.
        if (sequence.isLinear())
            sequence2 = sequence;
        else {
            sequence2 = (Sequence)sequence.createObject();
            sequence2.startNoUndoBlock();
            int max = Math.min(sequence.getLength()-1, maxRecogLength-1);
            MovableByteIterator it = sequence2.getSymbolIterator();
            for (int i = 0; i<max; i++)
                sequence2.appendSymbol(it.next());
            sequence2.endNoUndoBlock();
        }

	    // The two scans take 60% and 35% of the activity, with 5% left for combining. A null from
	    // either means a stop was requested, and the whole search returns null.
	    List<SortedSet<RestrictionHit>> positions1 = scanPatterns(sequence2, recognitionSitesPlus, true, activity.getChildActivity(0.60));
	    if (positions1 == null) return null;
        List<SortedSet<RestrictionHit>> positions2 = scanPatterns(sequence2, recognitionSitesNegative, false, activity.getChildActivity(0.35));
	    if (positions2 == null) return null;

	    Activity combineActivity = activity.getChildActivity(0.05);
        int ii = 0;
        for (SortedSet<RestrictionHit> positions : positions1) {
			combineActivity.setProgress((double) ii / positions1.size());
            SequenceCutter cutter = cutters2[ii];
            // A palindromic pattern equals its reverse complement, so the minus scan finds the
            // same starts and is not merged. Otherwise its hits join the same TreeSet.
            if (!cutter.isPalindromic()) {
                //positions2 are left out if the recognition site is palindromic
                positions.addAll(positions2.get(ii));
            }

            // The count is taken before isValidCut, so hits dropped below still count toward
            // minCuts and maxCuts. A cutter passing the count is mapped even if its list ends up
            // empty.
            if (positions.size()>=minCuts && positions.size()<=maxCuts) {
                List<RestrictionHit> list = new ArrayList<RestrictionHit>();
                for (RestrictionHit pos : positions) {
                    // Judged against the original sequence, so its length and linearity apply
                    // rather than those of the extended copy.
                    if (isValidCut(sequence, cutter, pos)) {
                        list.add(pos);
                    }
                }
                cutterToPositions.put(cutter, list);
            }
			ii++;
        }
        return cutterToPositions;
    }

    /**
     * Convert cut sites as generated by findSites to feature list
     */
    public static List<Feature> toFeatures(Sequence sequence, Map<SequenceCutter, List<RestrictionHit>> cuts) {
        // Flattens the hits in map iteration order, skipping those for which toFeature returns
        // null because a cut falls off a linear sequence.
        List<Feature> features = new ArrayList<Feature>();
        for (Map.Entry<SequenceCutter, List<RestrictionHit>> cutsForCutter : cuts.entrySet()) {
            for (RestrictionHit cutPosition : cutsForCutter.getValue()) {
                Feature f = toFeature(sequence, cutsForCutter.getKey(), cutPosition);
                if (f!=null)
                    features.add(f);
            }
        }
        return features;
    }

    /**
     * Keeps, in input order, cutters whose pattern is at least minCutterLength long and that can
     * yield an end type whose flag is set. The else-if chain adds a cutter once even if several
     * flags match, and with all flags false the result is empty.
     */
    private static SequenceCutter[] filterCutters(SequenceCutter[] cutters1, int minCutterLength, boolean blunt,
                                                  boolean threePrime, boolean fivePrime) {
        List<SequenceCutter> list = new ArrayList<SequenceCutter>();
        for (int i = 0; i<cutters1.length; i++) {
            SequenceCutter cutter = cutters1[i];
            if (minCutterLength <= cutter.getPattern().length()) {
                if (blunt && cutter.canYieldBluntEnd())
                    list.add(cutter);
                else if (fivePrime && cutter.canYield5Overhang())
                    list.add(cutter);
                else if (threePrime && cutter.canYield3Overhang())
                        list.add(cutter);
            }
        }
        SequenceCutter[] cutters = new SequenceCutter[list.size()];
        return list.toArray(cutters);
    }

    /**
     * Create a feature representing a cutter hitting at pos
     * The feature type should be RESTRICTION_SITE
     */
    public static Feature toFeature(Sequence sequence, SequenceCutter cutter, RestrictionHit hit) {
        List<ClcKeyValue> qualifiers = new ArrayList<ClcKeyValue>();
        qualifiers.add(new ClcKeyValue("Name", cutter.getName()));
        qualifiers.add(new ClcKeyValue("Pattern", cutter.getPattern()));
        List<Interval> intervals = new ArrayList<Interval>();
        // On a circular sequence a site overrunning the end is split: length 100, hit 97 and
        // pattern 6 give pos2 3, so the intervals are 97 to 100 and 0 to 3.
        if (sequence.isLinear()) {
            Interval interval = new SimpleInterval(hit.getPos(), hit.getPos()+cutter.getPattern().length(), Region.STRAND_PLUS);
            intervals.add(interval);
        } else {
            int posMax = sequence.getLength();
            int pos2 = (hit.getPos()+cutter.getPattern().length()-posMax);
            if (pos2>0) {
                Interval interval = new SimpleInterval(hit.getPos(), posMax, Region.STRAND_PLUS);
                intervals.add(interval);
                interval = new SimpleInterval(0, pos2, Region.STRAND_PLUS);
                intervals.add(interval);
            } else {
                Interval interval = new SimpleInterval(hit.getPos(), hit.getPos()+cutter.getPattern().length(), Region.STRAND_PLUS);
                intervals.add(interval);
            }
        }
        int cutNo = 0;
        for (int i = 0; i<cutter.getCutsOnPlusStrand().length; i++) {
            int p1;
            int p2;
            // Offsets count from the pattern start on the plus strand. A minus-strand hit mirrors
            // them from the pattern end and swaps strands: hit 10, pattern 6, plus offset 1 and
            // minus offset 5 give p2 15 and p1 11.
            if (hit.isOnPosStrand()) {
                p1 = cutter.getCutsOnPlusStrand()[i]+hit.getPos();
                p2 = cutter.getCutsOnMinusStrand()[i]+hit.getPos();
            } else {
                p2 = (hit.getPos()+cutter.getPattern().length()-cutter.getCutsOnPlusStrand()[i]);
                p1 = (hit.getPos()+cutter.getPattern().length()-cutter.getCutsOnMinusStrand()[i]);
            }
            // A position above the length or below zero is shifted by one length and flagged; a
            // position equal to the length is kept.
            boolean wrap = false;
            if (p1>sequence.getLength()) {
                wrap = true;
                p1-=sequence.getLength();
            }
            if (p1<0) {
                wrap = true;
                p1+=sequence.getLength();
            }

            if (p2>sequence.getLength()) {
                wrap = true;
                p2-=sequence.getLength();
            }
            if (p2<0) {
                wrap = true;
                p2+=sequence.getLength();
            }

            //hit is outside the valid region -> for circular can still be wrapped around - but for linear it is invalid
            if (wrap && sequence.isLinear()) {
                return null;
            }

            // Both strands' cuts are recorded as p^p+1, numbered from 0, but only p1 gets a
            // zero-width BetweenInterval in the region.
            qualifiers.add(new ClcKeyValue("cut_"+cutNo+"_on_positive_strand", p1+"^"+(1+p1)));
            qualifiers.add(new ClcKeyValue("cut_"+cutNo+"_on_negative_strand", p2+"^"+(1+p2)));
            intervals.add(new BetweenInterval(SimplePosition.valueOf(p1), SimplePosition.valueOf(p1), Region.STRAND_PLUS));
            cutNo++;
        }
        // Sorting by start, then end, hands the Region the site intervals and cut points in
        // position order, whether they came from a split site or a wrapped cut.
        Collections.sort(intervals, new IntervalOrderComparator());
        qualifiers.add(new ClcKeyValue("site_type", "other"));
        qualifiers.add(new ClcKeyValue("note", "restriction site"));
        Feature feat = new Feature(cutter.getName(), new Region(intervals), FeatureTypes.RESTRICTION_SITE, qualifiers);
        return feat;
    }

    /**
     * Returns one sorted hit set per pattern, in seqsToScan order, or null once a stop is
     * requested. Each pattern's leading two residues are expanded into every concrete 2-mer they
     * allow, and each 2-mer's occurrences are looked up. The TreeSet merges hits reached through
     * several expansions.
     */
    private static List<SortedSet<RestrictionHit>> scanPatterns(Sequence sequence, List<byte[]> seqsToScan, boolean positiveStrand, Activity activity) {
        int kmerLength = 2;
        // The index is looked up with encodeKmer values, and an entry may be null when that 2-mer
        // never occurs.
        List[] lookup = new AlignmentScoring(dnaAlphabet,kmerLength).buildKmerIndex(CreateList.of(sequence), false);
	    activity.setProgress(0.1);
        List<SortedSet<RestrictionHit>> cutterPosAll = new ArrayList<SortedSet<RestrictionHit>>(); //for each seqsToScan, a list of positions
        int counter = 0;
        for (byte[] query : seqsToScan) {
	        if (activity.shouldStop()) return null;
	        // With four patterns the third reports 0.1 + 0.9 * 2 / 4 = 0.55.
	        activity.setProgress(0.1 + 0.9 * counter / seqsToScan.size());

			int[] kmerEncodings = expandAmbiguousPatterns(query, kmerLength);
            SortedSet<RestrictionHit> positionsThisQuery = new TreeSet<RestrictionHit>();
            for (int kmerEncoding : kmerEncodings) {
                List<DoubleInt> posKmer = lookup[kmerEncoding];
                List<RestrictionHit> posThisKmer = collectHits(sequence, dnaAlphabet, kmerLength, posKmer, query, positiveStrand);
                positionsThisQuery.addAll(posThisKmer);
            }
            cutterPosAll.add(positionsThisQuery);
			counter++;
        }
        return cutterPosAll;
    }

    /**
     * for each position of the query's leading kmer in the sequence:
     *   check whether the rest of the query matches the sequence after the kmer
     *   if yes, record it
     */
    private static List<RestrictionHit> collectHits(Sequence sequence, Alphabet dnaAlphabet, int kmerLength,
                                                    List<DoubleInt> posKmer, byte[] query, boolean positiveStrand) {
        List<RestrictionHit> posThisKmer = new ArrayList<RestrictionHit>();
        // For a pattern exactly two long this is 0, and every occurrence is recorded unchecked.
        int matchLength = query.length-kmerLength;
        if (posKmer!=null) {
            for (DoubleInt pos_ : posKmer) {
                int pos = pos_.n2+kmerLength; //ignore the first kmerLength chars
                // Skips occurrences too close to the end for the remaining residues to fit, using
                // the scanned length, which includes any appended circular tail.
                if (pos+matchLength<=sequence.getLength())  {
                    if (matchLength>0) {
                        boolean hit = false;
                        int len = 0;
                        MovableByteIterator it = sequence.getSymbolIterator();
                        it.moveTo(pos_.n2+kmerLength);
                        while (it.hasNext()) {
                            byte symb = it.next();
                            // A symbol is accepted when gte holds for the query residue against
                            // it, letting ambiguous residues match; the first rejection ends the
                            // walk.
                            if (dnaAlphabet.gte(query[kmerLength+len], symb)) {
                                len++;
                                if (len==matchLength) {
                                    hit = true;
                                    break; //found the complete near-hit
                                }
                            } else {
                                break;
                            }
                        }
                        // The hit is recorded at the 2-mer's start, not at pos, carrying the
                        // strand of the list being scanned.
                        if (hit)
                            posThisKmer.add(new RestrictionHit(pos_.n2, positiveStrand));
                    } else
                        posThisKmer.add(new RestrictionHit(pos_.n2, positiveStrand));
                }
            }
        }
        return posThisKmer;
    }

    /**
     * Circular sequences skip the per-cut range check, since toFeature wraps their cuts.
     */
    private static boolean isValidCut(Sequence sequence, SequenceCutter cutter, RestrictionHit cutPosition) {
        // The span covers the pattern or the farthest cut, plus any cut before the pattern start.
        // For example, pattern 6, max position 8 and min position -2 give 10, so every hit on a
        // shorter sequence fails.
        int cutPosMax = Math.max(cutter.getPattern().length(), cutter.getMaxPosition());
        int minRange = cutter.getMinPosition();
        if (minRange<0) {
            cutPosMax+=-minRange;
        }
        if (cutPosMax>sequence.getLength())
           //The pattern alone (if shorter than the max cut) needs to be inside the sequence region
            return false;

        // Hits in the appended circular tail start at or past the original length and are removed
        // here.
        if (cutPosition.getPos()>=sequence.getLength())
            //If inside the sequence, we assume that there are no problems inside the region
            return false;
        if (sequence.isLinear()) {
            //check that all cuts work inside linear sequences
            for (int i = 0; i<cutter.getCutsOnPlusStrand().length; i++) {
                int p1, p2;
                // Uses the same arithmetic as toFeature, but a cut exactly at 0 or at the length
                // still passes.
                if (cutPosition.isOnPosStrand()) {
                    p1 = cutter.getCutsOnPlusStrand()[i]+cutPosition.getPos();
                    p2 = cutter.getCutsOnMinusStrand()[i]+cutPosition.getPos();
                } else {
                    p2 = (cutPosition.getPos()+cutter.getPattern().length()-cutter.getCutsOnPlusStrand()[i]);
                    p1 = (cutPosition.getPos()+cutter.getPattern().length()-cutter.getCutsOnMinusStrand()[i]);
                }
                if (p1<0 || sequence.getLength()<p1)
                    return false;
                if (p2<0 || sequence.getLength()<p2)
                    return false;
            }
        }
        return true;
    }

    /**
     *
     * @param query pattern bytes, possibly ambiguous
     * @return encodings of all unambiguous kmers the first kmerLength residues of the query stand for
     */
    private static int[] expandAmbiguousPatterns(byte[] query, int kmerLength) {
        List<List<Integer>> allChoices = new ArrayList<List<Integer>>();
        for (int i = 0; i<query.length; i++) {
            byte byteBase = query[i];
            List<Integer> byteBases = dnaAlphabet.getResidues(byteBase);
            allChoices.add(byteBases);
        }
        List<byte[]> baseSets = new ArrayList<byte[]>();
        // Positions after kmerLength stay zero, which is harmless because encodeKmer reads only
        // the first kmerLength entries.
        baseSets.add(new byte[query.length]);
        int pos = 0;
        for (List<Integer> choices : allChoices) {
            int i = 0;
            // The first choice overwrites the position in every array, and each further choice
            // appends altered copies. For first residue choices A and G and a fixed C, this gives
            // AC and GC.
            for (Integer abase_ : choices) {
                byte abase = abase_.byteValue();
                if (i==0)
                    setResidueInAll(pos, abase, baseSets); //set on all - no new inserts
                if (i>0)
                    branchPatterns(pos, abase, baseSets); //copy list and add all
                i++;
            }
            pos++;
            if (pos==kmerLength)
                break; //changes do not matter
        }
        int[] kmers = new int[baseSets.size()];
        int i = 0;
        for (byte[] kmerSeq : baseSets) {
            kmers[i++]=encodeKmer(kmerSeq, kmerLength);
        }
        return kmers;
    }

    private static void setResidueInAll(int position, byte base, List<byte[]> kmerves) {
        for (byte[] kmerve : kmerves) {
            kmerve[position] = base;
        }
    }

    /**
     * Copies every array in the list, including copies made for earlier choices at this position,
     * so each call doubles the list.
     */
    private static void branchPatterns(int position, byte base, List<byte[]> kmerves) {
        List<byte[]> other = copyPatterns(kmerves);
        for (byte[] kmerve : other) {
            kmerve[position] = base;
        }
        kmerves.addAll(other);
    }

    /**
     * Clones each array so setting a position in a copy leaves the original untouched.
     */
    private static List<byte[]> copyPatterns(List<byte[]> kmerves) {
        List<byte[]> others = new ArrayList<byte[]>(kmerves.size());
        for (byte[] kmerve : kmerves) {
            byte[] c = kmerve.clone();
            others.add(c);
        }
        return others;
    }

    /**
     * Reads the residues as base-4 digits, the last least significant, so residues 2 then 3 encode
     * as 2*4 + 3 = 11. The compound assignment narrows the double from Math.pow back to int.
     */
    private static int encodeKmer(byte[] seq, int kmerLength) {
        int val = 0;
        int len = Math.min(kmerLength, seq.length);
        for (int i = 0; i<len; i++) {
            val+= Math.pow(4, i)*seq[len-1-i];
        }
        return val;
    }

}
