/*
 * Computes chemistry figures for sequences (mass, atom composition, melting temperature,
 * residue-pair counts, polarity) and builds derived sequences: reversed, complemented, shuffled,
 * bootstrapped, doubled and joined. It also edits sequences in place, for example by deleting a
 * selection or clearing metadata. A second group walks arbitrary nested inputs (containers, lists,
 * clusters, iterables, iterators, arrays) recursively to reach the sequences inside them, and uses
 * that walk to count sequences, sum lengths, find extreme lengths and collect feature types.
 * Derived sequences come from createModified or createObject on the source. Long operations report
 * to an Activity and poll checkStop, which may end them with InterruptedException.
 */
package com.zalvevio.api.base.tools;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.RandomTools;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.DistributionCalculator;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.FilterTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.base.util.iterator.CircularBulkByteIterator;
import com.zalvevio.api.base.util.iterator.ConstantOutsideRangeBulkByteIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.chemistry.ChemicalCompound;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace.ColorSpaceEncodingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.rnasecondary.RnaStructureAnnotationTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds only static members: the helper methods, the chunk size MAX and the two shared
 * SequenceEvaluator constants, so no state is kept between calls.
 */
public class SequenceTools {


    /**
     Get the molecular mass of the single-stranded version of the sequence. Only linear sequences can give exact answers.
     */
    public static double getSingleStrandedMass(BasicSequence seq) {
        Alphabet alpha = seq.getAlphabet();
        // The alphabet must carry a "compound" annotation; without it no residue can be weighed,
        // so the method fails before any counting is done.
        ArrayAnnotationData compoundData = (ArrayAnnotationData)alpha.getAnnotation("compound");
        if (compoundData == null)
            throw new IllegalArgumentException("Sequence alphabet holds no chemical compound information: " + alpha);

        // An empty sequence returns 0.0 at once, before the calculator is built or any water is
        // subtracted.
        if (seq.getLength() == 0)
            return 0.0;

        double mass = 0.0;
        // The calculator tallies each symbol index of the sequence; the first pass weighs every
        // index whose compound can be found and then clears its count, so the second pass only
        // sees what the first pass could not weigh.
        DistributionCalculator dc = new DistributionCalculator(alpha);
        dc.addSymbols(seq);

        double[] counts = dc.getCounts();
        for (byte b=0; b<counts.length; b++) {
            if (counts[b] != 0) {
                ChemicalCompound compound = (ChemicalCompound)AlphabetTools.getResidueAnnotationFollowSynonyms(alpha, compoundData, "standard", b);
                if (compound != null) {
                    mass += compound.getMass()*counts[b];
                    // Clearing the count is what keeps this symbol from being weighed a second
                    // time through the expected counts below.
                    dc.clearCounts(b);
                }
            }
        }

        // The expected counts are taken after the clearing above, so only the symbols left
        // unweighed by the first pass feed into them.
        counts = dc.getExpectedCountsFlatPrior(); // Add the expected counts of the remaining symbols (flat prior)
        for (byte b=0; b<counts.length; b++) {
            if (counts[b] != 0) {
                ChemicalCompound compound = (ChemicalCompound)AlphabetTools.getResidueAnnotationFollowSynonyms(alpha, compoundData, "standard", b);
                if (compound != null) {
                    mass += compound.getMass()*counts[b];
                }
            }
        }

        // One water per join is subtracted. Example: a linear sequence of 5 residues has 4 joins
        // and loses 4 waters; a circular one of 5 also joins last to first and loses 5.
        int waterCount = seq.isLinear() ? Math.max(0, seq.getLength()-1) : seq.getLength();
        mass -= (double)waterCount * (new ChemicalCompound("water", "H 2 O").getMass());

        return mass;
    }

    /** 
     Get the molecular mass of the double-stranded version of the sequence: the sum of the single-stranded
     masses of the sequence and its reverse complement.
     Therefore only linear sequences can give exact answers.
     */
    public static double getDoubleStrandedMass(Sequence s) {
        // The reverse complement exists only to be weighed; getReverseComplement throws
        // IllegalArgumentException for a non-complementable alphabet, and getSingleStrandedMass
        // throws if the alphabet has no "compound" annotation.
        Sequence rev = getReverseComplement(s);
        double result = getSingleStrandedMass(s) + getSingleStrandedMass(rev);
        rev.increaseUsage();
        rev.decreaseUsage();
        return result;
    }



    /**
     Get the atom composition of the single-stranded version of the sequence. The result is a mapping from atom units to the number of those atoms in the molecule.
     */
    public static MapOfCounts<String> getSingleStrandedAtomComposition(Sequence seq) {
        Alphabet alpha = seq.getAlphabet();
        ArrayAnnotationData compoundData = (ArrayAnnotationData)alpha.getAnnotation("compound");
        if (compoundData == null)
            throw new IllegalArgumentException("Sequence alphabet holds no chemical compound information: " + alpha);
        MapOfCounts<String> result = MapOfCounts.createEmpty();
        // Indexes below the alphabet size are tallied per symbol; any higher index is an ambiguity
        // and only raises ambiguityCount, so ambiguous residues add no atoms at all, unlike the
        // expected-count approach of getSingleStrandedMass.
        int[] symbolCounts = new int[alpha.size()];
        int ambiguityCount = 0;
        for (ByteIterator it = seq.getResidueIterator(); it.hasNext(); ) {
            byte b = it.next();
            if (b < symbolCounts.length)
                symbolCounts[b]++;
            else
                ambiguityCount++;
        }

        // When every residue is ambiguous, or the sequence is empty, the empty map is returned and
        // no water is subtracted.
        if (seq.getLength()-ambiguityCount == 0)
            return result;

        // Every plain symbol index is visited, including those with a count of zero, and each
        // contributes count times its compound's atom map to the result.
        for (byte b=0; b<symbolCounts.length; b++) {
            int count = symbolCounts[b];
            ChemicalCompound compound = (ChemicalCompound)compoundData.getAnnotation("standard", b);
            result.add(count, MapOfCounts.createWrapping(compound.getAtomCount()));
        }
        // Joins are counted over unambiguous residues only. Example: a linear sequence of 10 with
        // 2 ambiguous residues subtracts 7 waters; the same sequence when circular subtracts 8.
        int waterCount = seq.isLinear() ? Math.max(seq.getLength()-1-ambiguityCount, 0) : seq.getLength() - ambiguityCount;
        result.sub(waterCount, MapOfCounts.createWrapping(new ChemicalCompound("water", "H 2 O").getAtomCount()));
        return result;
    }

    /**
     Get the atom composition of the double-stranded version of the sequence. The result is a mapping from atom units to the number of those atoms in the molecule.
     */
    public static MapOfCounts<String> getDoubleStrandedAtomComposition(Sequence s) {
        Sequence rev = getReverseComplement(s);
        // The composition of the reverse complement is added onto that of the forward strand
        // through MapOfCounts.add, whose result is returned.
        MapOfCounts<String> result = getSingleStrandedAtomComposition(s).add(getSingleStrandedAtomComposition(rev));
        rev.increaseUsage();
        rev.decreaseUsage();
        return result;
    }



    /**
     Return a 2-dimensional int array containing the counts of the occurrences
     of all possible {@code double residues}.
     The counts are stored in the result array in the order that counts
     the {@code i}th residue position most significant, so
     {@code result[i][j]} counts combination of occurrences
     of {@code residue(0)==i} and {@code residue(1)==j}.
     */
    public static int[][] getDiCharacterCounts(Sequence seq) {
        Alphabet alpha = seq.getAlphabet();
        // The matrix covers only the plain alphabet; ambiguity indexes, at or above alpha.size(),
        // have no row or column.
        int[][] counts = new int[alpha.size()][alpha.size()];

        MovableByteIterator it = seq.getResidueIterator();
        // Each step reads the pair at positions i-1 and i by moving the iterator twice, so a
        // sequence of length n offers n-1 pairs. Example: "ACA" adds one to the cell for A then C
        // and one to the cell for C then A.
        for (int i=1; i<seq.getLength(); i++) {
            it.moveTo(i);
            byte residueAtI = it.next();
            it.moveTo(i-1);
            byte residueBeforeI = it.next();
            // A pair with an ambiguity on either side is skipped, so the matrix total can be below
            // n-1.
            if (residueBeforeI < alpha.size() && residueAtI < alpha.size()) // Omit ambiguity characters
                counts[residueBeforeI][residueAtI]++;
        }

        return counts;
    }

    /** outputs the frequency of the occurrence of each residue-pair in the
        sequence **/
    public static double[][] getDiCharacterFreq(Sequence seq){
    	Alphabet alpha = seq.getAlphabet();
        int[][] counts = new int[alpha.size()][alpha.size()];
        double[][] freqs = new double[alpha.size()][alpha.size()]; 
        
        // total counts only the pairs that passed the ambiguity test, so the frequencies sum to 1
        // over counted pairs rather than over all n-1 positions.
        int total = 0;
        
        MovableByteIterator it = seq.getResidueIterator();
        for (int i=1; i<seq.getLength(); i++) {
            it.moveTo(i-1);
            byte residueBeforeI = it.next();
            it.moveTo(i);
            byte residueAtI = it.next();
            if (residueBeforeI < alpha.size() && residueAtI < alpha.size()) {// Omit ambiguity characters
            	total++; 
            	counts[residueBeforeI][residueAtI]++;}
        }
        // Every count is divided by the same total; when no pair was counted (length below 2, or
        // every pair ambiguous) total is 0 and each entry becomes NaN from 0.0/0.0.
        for(int i=0;i<counts.length;i++){
        	for(int j=0;j<counts[i].length;j++){
        		freqs[i][j]=((double)counts[i][j])/((double)total);
        	}
        }
        return freqs;
    }


    public static boolean hasAmbiguities(Sequence seq) {
        // Any residue index at or above the alphabet size counts as an ambiguity; the scan stops
        // at the first one, and an empty sequence returns false.
        int sizeWithoutAmbiguities = seq.getAlphabet().size();
        for (int i=0; i<seq.getLength(); i++)
            if (seq.getResidueIndexAt(i) >= sizeWithoutAmbiguities)
                return true;
        return false;
    }


    /**
     * Returns three counts in fixed order: hydrophobic, hydrophilic, other.
     */
    public static double[] getPolarityCount(Sequence seq) {
        Alphabet alpha = seq.getAlphabet();
        double hydrophob = 0.0;
        double hydrophil = 0.0;
        double other = 0.0;

        DistributionCalculator dc = new DistributionCalculator(alpha);
        dc.addSymbols(seq);

        dc.synonimize();
        double[] counts = dc.getCounts();

        ArrayAnnotationData hydroData = (ArrayAnnotationData)alpha.getAnnotation("hydrophobicity");
        // Without a "hydrophobicity" annotation on the alphabet the loop is skipped and all three
        // values stay 0.0, even for a non-empty sequence.
        if (hydroData != null)
            for (byte i=0; i<counts.length; i++) {
                if (counts[i] != 0) {
                    String hydro = (String)AlphabetTools.getResidueAnnotationFollowSynonyms(alpha, hydroData, "hydro", i);
                    // A residue with no "hydro" annotation, or with a value matching neither
                    // label, is added to other, so the three values together account for every
                    // nonzero count.
                    if (hydro == null)
                        other += counts[i];
                    else {
                        if (hydro == "hydrophob")
                            hydrophob += counts[i];
                        else if (hydro == "hydrophil")
                            hydrophil += counts[i];
                        else
                            other += counts[i];
                    }
                }
            }
        double[] result = {hydrophob, hydrophil, other};
        return result;
    }

    public static void invertFeature(Sequence seq, Feature feature) {
        // Only a feature the sequence actually held is replaced: removeFeature reports whether it
        // was found, and otherwise nothing is added and the sequence is not marked dirty.
        boolean found = seq.removeFeature(feature);
        if (found) {
            Feature newFeature = feature.getComplement();
            seq.addFeature(newFeature);
            seq.setDirty(true);
        }
    }



    /** Get a sequence without terminal stop codons **/
    public static Sequence getWithoutTerminalStopCodons(Sequence s) {
        int n = s.getLength();
        // Stops are trimmed from the end one at a time while positions remain. Example: a protein
        // "MK**" of length 4 ends with n = 2, and the result is the subsequence over Region(0, 2).
        while (0<n && isStop(s, n-1)) {
            n--;
        }
        // When nothing was trimmed the same instance is returned rather than a copy, so an edit to
        // the result is an edit to the argument.
        if (n == s.getLength()) {
            return s;
        } else {
            return s.getSubsequence(new Region(0, n));
        }
    }

    private static boolean isStop(Sequence s, int index) {
        // The alphabet is compared by reference with the protein alphabet; for any other alphabet,
        // nucleotide included, no position is a stop and getWithoutTerminalStopCodons returns its
        // argument unchanged.
        if (s.getAlphabet() == AlphabetTools.getProteinAlphabet()) {
            byte symbolIndex = s.getSymbolIndexAt(index);
            // A position is a stop when the character name of its symbol is '*'.
            return '*' == s.getAlphabet().getSymbol(symbolIndex).getCharName();
        } else {
            return false;
        }
    }



    /**
     * Returns a view, not a copy: each call reads through to the wrapped source between start and
     * end, and no bounds are checked against the source length here.
     */
    public static SymbolSource getSubSequence(final SymbolSource sequence, final int start, final int end) {
        return new SymbolSource() {
            @Override
            public String getName() {
                return sequence.getName();
            }

            @Override
            public int getLength() {
                // The length is end - start, so start must not exceed end for a non-negative
                // length.
                return end - start;
            }

            @Override
            public Alphabet getAlphabet() {
                return sequence.getAlphabet();
            }

            @Override
            public com.zalvevio.api.base.util.iterator.BulkByteIterator getSymbolIterator() {
                return sequence.getSymbolIterator(start, end);
            }

            // Positions are relative to the sub sequence, so they are shifted by start
            @Override
            public com.zalvevio.api.base.util.iterator.BulkByteIterator getSymbolIterator(int s, int e) {
                // Example: with start = 100, a request for view positions 5 to 10 reads source
                // positions 105 to 110.
                return sequence.getSymbolIterator(s + start, e + start);
            }

            @Override
            public com.zalvevio.api.base.util.iterator.BulkByteIterator getResidueIterator() {
                return sequence.getResidueIterator(start, end);
            }

            @Override
            public com.zalvevio.api.base.util.iterator.BulkByteIterator getResidueIterator(int s, int e) {
                return sequence.getResidueIterator(s + start, e + start);
            }

            @Override
            public boolean isLinear() {
                // The view always reports itself linear, whatever the wrapped source reports.
                return true;
            }
        };
    }




    public static Sequence getReverseComplement(final Sequence sequence) {
        final int length = sequence.getLength();
        final Alphabet alphabet = sequence.getAlphabet();
        // A non-complementable alphabet is rejected before any feature or symbol work starts.
        if (!alphabet.isComplementable()) {
            throw new IllegalArgumentException("Alphabet of " + sequence + " is not complementable");
        }

        Iterator<Feature> featureIterator = sequence.getFeatureIterator();
        // Each source feature is reversed against the full source length and then complemented, in
        // that order, as createModified consumes the mapped iterator.
        Iterator<Feature> iterator = IteratorTools.getMappedIterator(featureIterator, new Mapper<Feature, Feature>() {
            @Override
            public Feature getMappingOf(Feature source) {
                return source.getReverse(length).getComplement();
            }
        });


        Sequence result = sequence.createModified(new BulkByteIterator() {

            // Symbols come from the reverse iterator and are complemented on the way out, so
            // position 0 of the result holds the complement of the source's last symbol.
            private final BulkByteIterator inner = sequence.getReverseSymbolIterator();

            @Override
            public byte next() {
                return alphabet.getComplement(inner.next());
            }

            @Override
            public boolean hasNext() {
                return inner.hasNext();
            }

            @Override
            public void moveTo(int position) {
                inner.moveTo(position);
            }

            @Override
            public int getPosition() {
                return inner.getPosition();
            }

            @Override
            public int fill(byte[] buffer, int offset, int count) {
                // Only the count the inner iterator actually filled is complemented, so a short
                // final fill leaves the rest of the buffer untouched.
                int result = inner.fill(buffer, offset, count);
                alphabet.complement(buffer, offset, result);
                return result;
            }

            @Override
            public int fill(byte[] buffer) {
                return fill(buffer, 0, buffer.length);
            }
        }, iterator);

        // Both notifications are sent because the result is both reversed and complemented;
        // getReverse and getComplement each send just one of them.
        PermissionToolsBasic.notifyReverseSequence(result);
        PermissionToolsBasic.notifyComplementSequence(result);
        return result;
    }

    public static Sequence getReverse(Sequence sequence) {
        // The length is captured once so every feature is reversed against the same source length.
        final int length = sequence.getLength();
        Sequence result = sequence.createModified(sequence.getReverseSymbolIterator(), IteratorTools.getMappedIterator(sequence.getFeatureIterator(), new Mapper<Feature, Feature>() {
            @Override
            public Feature getMappingOf(Feature source) {
                return source.getReverse(length);
            }
        }));
        PermissionToolsBasic.notifyReverseSequence(result);
        return result;
    }

    public static Sequence getComplement(final Sequence sequence) {
        final Alphabet alphabet = sequence.getAlphabet();
        if (!alphabet.isComplementable()) {
            throw new IllegalArgumentException("Alphabet of " + sequence + " is not complementable");
        }
        // Same wrapper as in getReverseComplement but over the forward symbol iterator, so
        // positions keep their order and only each symbol is replaced by its complement; features
        // are complemented but not reversed.
        Sequence result = sequence.createModified(new BulkByteIterator() {

            private final BulkByteIterator inner = sequence.getSymbolIterator();

            @Override
            public byte next() {
                return alphabet.getComplement(inner.next());
            }

            @Override
            public boolean hasNext() {
                return inner.hasNext();
            }

            @Override
            public void moveTo(int position) {
                inner.moveTo(position);
            }

            @Override
            public int getPosition() {
                return inner.getPosition();
            }

            @Override
            public int fill(byte[] buffer, int offset, int count) {
                int result = inner.fill(buffer, offset, count);
                alphabet.complement(buffer, offset, result);
                return result;
            }

            @Override
            public int fill(byte[] buffer) {
                return fill(buffer, 0, buffer.length);
            }
        }, IteratorTools.getMappedIterator(sequence.getFeatureIterator(), new Mapper<Feature, Feature>() {
            @Override
            public Feature getMappingOf(Feature source) {
                return source.getComplement();
            }
        }));
        PermissionToolsBasic.notifyComplementSequence(result);
        return result;
    }

    /**
     * Returns a copy of the sequence with its symbols shuffled, using the shared random generator.
     * The copy has no features.
     */
    public static Sequence getShuffled(ApplicationContext ctx, Sequence sequence) {
         return getShuffled(ctx, sequence, RandomTools.getRandom());
    }

    public static Sequence getShuffled(ApplicationContext ctx, Sequence sequence, Random random) {
        // The history entry is created first and attached only after all symbols have been
        // written.
        HistoryEntry original = new HistoryEntry("Shuffled sequence", ctx);

        // The result is a new object from createObject; the source sequence is only read.
        Sequence seq = (Sequence)sequence.createObject();
        seq.startNoUndoBlock(); // This is not a change to something existing

        seq.removeAllFeatures(); //Shuffled sequence will lose its features

        // Only the order of symbols changes: length and the count of each symbol match the source.
        // Example: "AACG" may become "GACA" but can never gain a T.
        byte[] symbols = sequence.getSymbols(0, sequence.getLength());
        int len = symbols.length;

        List<Byte> tmp = new ArrayList<Byte>(symbols.length);
        for (int i = 0; i < len; i++) {
            tmp.add(Byte.valueOf(symbols[i]));
        }
        // Collections.shuffle with the given Random, so the same seed over the same symbols gives
        // the same order.
        Collections.shuffle(tmp, random);
        for (int i = 0; i < len; i++) {
            seq.replaceSymbol(tmp.get(i).byteValue(), i);
        }

        seq.addHistory(original);
        seq.setName(sequence.getName() + " shuffled");

        seq.endNoUndoBlock();
        return seq;
    }

    public static Sequence getShuffled(ApplicationContext ctx, Sequence sequence, Activity measurer) throws InterruptedException {
        return getShuffled(ctx,sequence,RandomTools.getRandom(), measurer);
    }

    public static Sequence getShuffled(ApplicationContext ctx, Sequence sequence, Random random, Activity measurer) throws InterruptedException {
        HistoryEntry original = new HistoryEntry("Shuffled sequence", ctx);

        Sequence seq = (Sequence)sequence.createObject();
        seq.startNoUndoBlock(); // This is not a change to something existing

        seq.removeAllFeatures(); //Shuffled sequence will lose its features

        int len = sequence.getLength();

        // Progress moves in fixed steps of 0.2 to 1.0 at stage boundaries, not in proportion to
        // work done; each checkStop may end the call with InterruptedException between stages.
        measurer.setProgress(0.2);
        measurer.checkStop();

        List<Byte> tmp = new ArrayList<Byte>(sequence.getLength());
        // Symbols are read through the iterator rather than getSymbols, and are written back later
        // in one replaceSymbols call instead of one call per position.
        MovableByteIterator it = sequence.getSymbolIterator();
        while(it.hasNext()){
            tmp.add(Byte.valueOf(it.next()));
        }

        measurer.setProgress(0.4);
        measurer.checkStop();

        Collections.shuffle(tmp, random);

        measurer.setProgress(0.6);
        measurer.checkStop();

        byte[] tmpBytes = new byte[len];
        int k = 0;
        for(Iterator<Byte> iter = tmp.iterator(); iter.hasNext(); ){
           tmpBytes[k++] = iter.next().byteValue();
        }

        measurer.setProgress(0.8);
        measurer.checkStop();

        seq.replaceSymbols(tmpBytes,0,len);
        
        measurer.checkStop();

        measurer.setProgress(1.0);

        seq.addHistory(original);
        seq.setName(sequence.getName() + " shuffled");
        seq.endNoUndoBlock();
        return seq;
    }

    public static byte[] getShuffled(byte[] symbols){
        return getShuffled(symbols, RandomTools.getRandom());
    }

    public static byte[] getShuffled(byte[] symbols, Random random){
        // Returns a new array; the input is only read, so the caller's symbols keep their order.
        // An empty input yields an empty array.
        int len = symbols.length;

        List<Byte> tmp = new ArrayList<Byte>(len);
        for(int i = 0; i < symbols.length; i++){
            tmp.add(Byte.valueOf(symbols[i]));
        }

        Collections.shuffle(tmp, random);

        byte[] tmpBytes = new byte[len];
        int k = 0;
        for(Iterator<Byte> iter = tmp.iterator(); iter.hasNext(); ){
           tmpBytes[k++] = iter.next().byteValue();
        }

        return tmpBytes;
    }

    public static Sequence getBootstrapped(Sequence sequence) {
        return getBootstrapped(sequence, RandomTools.getRandom());
    }
    
    /** Bootstrapped sequence: each position is drawn with replacement from the symbols of the given sequence. */
    public static Sequence getBootstrapped(Sequence sequence, Random random) {
        Sequence seq = (Sequence) sequence.createObject();

        seq.removeAllFeatures(); //Bootstrapped sequence will lose its features

        byte[] symbols = sequence.getSymbols(0, sequence.getLength());
        int len = symbols.length;

        // Each of len positions draws an independent index in [0, len), so a symbol may appear
        // several times or not at all; for an empty sequence the loop never runs, so nextInt is
        // never called with 0, which would throw.
        for (int i = 0; i < len; i++) {
            seq.replaceSymbol(symbols[random.nextInt(len)], i);
        }

        return seq;
    }
    public static Sequence getSynonymousSequence(Sequence sequence) {
        Sequence seq = (Sequence) sequence.createObject();
        // Features are removed from the copy and then re-added from the source in iteration order.
        seq.removeAllFeatures();

        for (Iterator<Feature> i = sequence.getFeatureIterator(); i.hasNext();) {
            Feature feat = i.next();
            seq.addFeature(feat);
        }

        int i = 0;
        for (MovableByteIterator it = sequence.getSymbolIterator(); it.hasNext();) {
            // Each symbol is replaced by alphabet.getSynonym of the source symbol at the same
            // position; i tracks the position because the iterator loop gives no index.
            seq.replaceSymbol(sequence.getAlphabet().getSynonym(it.next()), i++);
        }

        return seq;
    }

    /**
     * Edits the sequence in place and records history only when at least one symbol changed; the
     * return value tells whether that happened.
     */
    public static boolean toUpperCase(Sequence sequence, HistoryEntry entry) {
        boolean changesWasMade = false;
        byte[] upperBytes;
        byte[] symbols = sequence.getSymbols(0, sequence.getLength());
        // The lookup table is chosen by alphabet type; any type other than protein takes the
        // second table.
        if (sequence.getAlphabetType().equals(AlphabetTools.PROTEINTYPE)) {
            upperBytes = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 };
        } else { //Nucleotide
            upperBytes = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 30, 30, 32, 32 };
        }
        //Symbols above the alphabet size are replaced by their entry in the table
        int len = symbols.length;
        for (int i = 0; i < len; i++) {
            byte limit = sequence.getAlphabet().size();
            byte symI = symbols[i];
            // Only symbols whose index is greater than the alphabet size are rewritten, and their
            // index is used directly as the position in the chosen table.
            if (symI > limit) {
                sequence.replaceSymbol(upperBytes[symI], i);
                changesWasMade = true;
            }
        }
        if (changesWasMade) {
            sequence.addHistory(entry);
        }
        return changesWasMade;
    }


    /**
     * Returns a list containing sequences recursively extracted from a number of SEQUENCE_OBJECTS (extends ClcObject).
     * Returns an empty list if no sequences are found - never returns any null elements or a null list itself.
     */
    public static List<Sequence> getSequences(SequenceType type, Object... objects) {
        List<Sequence> result = new ArrayList<Sequence>();
        // Sequences appear in the order the inputs are walked, depth first through nested
        // containers.
        for (Iterator<Sequence> it = getSequenceIterator(type, objects); it.hasNext(); ) {
            result.add((Sequence)it.next());
        }
        return result;
    }

    /**
     * Returns a list containing sequences recursively extracted from a number of SEQUENCE_OBJECTS (extends ClcObject).
     * Returns an empty list if no sequences are found - never returns any null elements or a null list itself.
     * Only sequences that pass the filter will be included in the list.
     */
    public static List<Sequence> getSequences(SequenceType type, Filter<? super Sequence> filter, Object... objects) {
        List<Sequence> result = new ArrayList<Sequence>();
        for (Iterator<Sequence> it = getSequenceIterator(type, filter, objects); it.hasNext(); ) {
            result.add((Sequence)it.next());
        }
        return result;
    }

    /**
     * Returns a list containing sequences recursively extracted from a number of SEQUENCE_OBJECTS (extends ClcObject).
     * Returns an empty list if no sequences are found - never returns any null elements or a null list itself.
     * Only sequences that pass the filter will be included in the list.
     * Only maxnum sequences are returned.
     */
    public static List<Sequence> getSequences(SequenceType type, Filter<? super Sequence> filter, int maxnum, Object... objects) {
        List<Sequence> result = new ArrayList<Sequence>();
        // maxnum is tested before hasNext, so a maxnum of 0 or less returns an empty list without
        // touching the iterator. Example: maxnum 3 over 10 matching sequences returns the first 3.
        for (Iterator<Sequence> it = getSequenceIterator(type, filter, objects); 0 < maxnum && it.hasNext(); maxnum--) {
            result.add((Sequence)it.next());
        }
        return result;
    }


    
    /**
     Find the total number of base pairs (nucleotides) in a number of SEQUENCE_OBJECTS (extends ClcObject)
     */
    public static long getSequenceLength(SequenceType type, Object... objects) {
        long length = 0L;
        for (Iterator<BasicSequence> it = getBasicSequenceIterator(type, objects); it.hasNext(); ) {
            // Lengths are summed into a long, so many long sequences cannot overflow an int total.
            length += it.next().getLength();
        }
        return length;
    }

    /**
     Find the total number of base pairs (nucleotides) in a number of SEQUENCE_OBJECTS (extends ClcObject).
     Only extracts sequences that are not filtered.
     */
    public static long getSequenceLength(SequenceType type, Filter<? super BasicSequence> filter, Object... objects) {
        long length = 0L;
        for (Iterator<BasicSequence> it = getBasicSequenceIterator(type, filter, objects); it.hasNext(); ) {
            length += it.next().getLength();
        }
        return length;
    }

    public static void getMinMaxSequenceLength(SequenceType type, SingleInt min, SingleInt max, Object... objects) {
        // min and max are in-out holders that are only lowered or raised, never reset, so the
        // caller must seed them, for example with Integer.MAX_VALUE and Integer.MIN_VALUE as
        // joinSequences does. Either may be null to skip that side.
        getMinMaxSequenceLengthImpl(type, min, max, Arrays.asList(objects).iterator());
    }

    public static void getMinMaxSequenceLength(SequenceType type, Filter<? super BasicSequence> filter, SingleInt min, SingleInt max, Object... objects) {
        // The filtered form always walks sequence by sequence and never reads list statistics.
        for (Iterator<BasicSequence> it = getBasicSequenceIterator(type, filter, objects); it.hasNext(); ) {
            updateMinMax(min, max, it.next().getLength());
        }
    }

    private static void getMinMaxSequenceLengthImpl(SequenceType type, SingleInt min, SingleInt max, Iterator<?> objects) {
        // Each element goes to the single-object overload, which recurses into nested containers.
        while (objects.hasNext()) {
            getMinMaxSequenceLengthImpl(type, min, max, objects.next());
        }
    }

    private static void getMinMaxSequenceLengthImpl(SequenceType type, SingleInt min, SingleInt max, Object o) {
        // Tests run in order and the first match wins, so an object that also matches a later test
        // is handled only by the earlier branch; an object matching none is ignored.
        if (o instanceof Sequence) {
            updateMinMax(min, max, ((Sequence)o).getLength());
        } else if (o instanceof SequenceList) {
            SequenceList list = (SequenceList)o;
            int version = list.getStatistics().getVersion();
            // Statistics are used only for a non-empty list, and only if their version holds each
            // requested value: the minimum needs version 2 or more, the maximum version 0 or more.
            // Example: version 1 with min requested falls back to iterating every sequence. The
            // statistics path does not consult type.
            if (0 < list.size() &&
                (min == null || 2 <= version) &&
                (max == null || 0 <= version)) {
                // Can use the statistics (non-empty list with a statistics version that holds the needed values)
                updateMinMax(min, null, list.getStatistics().getMinSequenceLength());
                updateMinMax(null, max, list.getStatistics().getMaxSequenceLength());
            } else {
                // Element by element.
                for (Iterator<BasicSequence> it = list.getBasicSequenceAccessor().getBasicSequenceIterator(type); it.hasNext(); ) {
                    updateMinMax(min, max, it.next().getLength());
                }
            }
        } else if (o instanceof BasicSequenceAccessible) {
            for (Iterator<BasicSequence> it = ((BasicSequenceAccessible)o).getBasicSequenceAccessor().getBasicSequenceIterator(type); it.hasNext(); ) {
                updateMinMax(min, max, it.next().getLength());
            }
        } else if (o instanceof ClcObject) {
            getMinMaxSequenceLengthImpl(type, min, max, ((ClcObject)o).getContainedObjects().iterator());
        } else if (o instanceof Iterable) {
            getMinMaxSequenceLengthImpl(type, min, max, ((Iterable<?>)o).iterator());
        } else if (o instanceof Iterator) {
            getMinMaxSequenceLengthImpl(type, min, max, (Iterator<?>)o);
        } else if (o instanceof Object[]) {
            getMinMaxSequenceLength(type, min, max, (Object[])o);
        }
    }

    private static void updateMinMax(SingleInt min, SingleInt max, int n) {
        // A null holder is skipped, and a value equal to the current extreme leaves the holder
        // unchanged.
        if (min != null && n < min.n) {
            min.n = n;
        }
        if (max != null && max.n < n) {
            max.n = n;
        }
    }

    
    /**
     Convert a SequenceEvaluator to a Filter.
     */
    public static Filter<BasicSequence> asFilter(final SequenceEvaluator evaluator) {
        // Both null and the KEEP_ALL instance map to the no-op filter, so neither is called per
        // sequence; KEEP_ALL is recognized by identity only.
        if (evaluator == null || evaluator == KEEP_ALL) {
            return FilterTools.noFilter();
        } else {
            return new Filter<BasicSequence>() {
                @Override
                public boolean doesInclude(BasicSequence sequence) {
                    return evaluator.keepSequence(sequence);
                }
            };
        }
    }


    
    public static Iterator<Sequence> getSequenceIterator(SequenceType type, Object... objects) {
        return getSequenceIteratorImpl(type, Arrays.asList(objects).iterator());
    }

    public static Iterable<Sequence> getSequenceIterable(final SequenceType type, final Object... objects) {
        // Each iterator() call restarts the walk over the captured arguments, so the Iterable can
        // be traversed more than once; the varargs array is held rather than copied, so later
        // writes to it are seen.
        return new Iterable<Sequence>() {
            @Override
            public Iterator<Sequence> iterator() {
                return getSequenceIteratorImpl(type, Arrays.asList(objects).iterator());
            }
        };
    }

    public static Iterable<BasicSequence> getBasicSequenceIterable(final SequenceType type, final Object... objects) {
        return new Iterable<BasicSequence>() {
            @Override
            public Iterator<BasicSequence> iterator() {
                return getBasicSequenceIteratorImpl(type, Arrays.asList(objects).iterator());
            }
        };
    }

    public static Iterator<Sequence> getSequenceIterator(SequenceType type, Filter<? super Sequence> filter, Object... objects) {
        // The filter applies after flattening, to individual sequences rather than to the
        // containers passed in.
        return IteratorTools.getFilteredIterator(getSequenceIteratorImpl(type, Arrays.asList(objects).iterator()), filter);
    }

    public static Iterable<Sequence> getSequenceIterable(final SequenceType type, final Filter<? super Sequence> filter, final Object... objects) {
        return new Iterable<Sequence>() {
            @Override
            public Iterator<Sequence> iterator() {
                return IteratorTools.getFilteredIterator(getSequenceIteratorImpl(type, Arrays.asList(objects).iterator()), filter);
            }
        };
    }

    public static Iterable<BasicSequence> getBasicSequenceIterable(final SequenceType type, final Filter<? super BasicSequence> filter, final Object... objects) {
        return new Iterable<BasicSequence>() {
            @Override
            public Iterator<BasicSequence> iterator() {
                return IteratorTools.getFilteredIterator(getBasicSequenceIteratorImpl(type, Arrays.asList(objects).iterator()), filter);
            }
        };
    }

    private static Iterator<Sequence> getSequenceIteratorImpl(final SequenceType type, Iterator<?> iterator) {
        // Each input element is mapped to its own sequence iterator, and
        // Comprehension.flattenIteratorOfIterators joins those into one iterator in input order.
        return Comprehension.flattenIteratorOfIterators(
            IteratorTools.getMappedIterator(iterator,
                                            new Mapper<Object, Iterator<Sequence>>() {
                @Override
                public Iterator<Sequence> getMappingOf(Object source) {
                    return getSequenceIterator(type, source);
                }
            }));
    }

    private static Iterator<Sequence> getSequenceIterator(SequenceType type, Object o) {
        // Unlike the BasicSequence variant below, there is no branch for a bare BasicSequence; an
        // object that matches no test yields an empty iterator rather than an error.
        if (o instanceof BasicSequenceAccessible) {
            return ((BasicSequenceAccessible)o).getBasicSequenceAccessor().getSequenceIterator(type);
        } else if (o instanceof ClcObject) {
            return getSequenceIteratorImpl(type, ((ClcObject)o).getContainedObjects().iterator());
        } else if (o instanceof Iterable) {
            return getSequenceIteratorImpl(type, ((Iterable<?>)o).iterator());
        } else if (o instanceof Iterator) {
            return getSequenceIteratorImpl(type, (Iterator<?>)o);
        } else if (o instanceof Object[]) {
            // An array recurses through the varargs entry point, which wraps it as a list again.
            return getSequenceIterator(type, (Object[])o);
        } else {
            return IteratorTools.getEmptyIterator();
        }
    }


    public static Iterator<BasicSequence> getBasicSequenceIterator(SequenceType type, Object... objects) {
        return getBasicSequenceIteratorImpl(type, Arrays.asList(objects).iterator());
    }

    public static Iterator<BasicSequence> getBasicSequenceIterator(SequenceType type, Filter<? super BasicSequence> filter, Object... objects) {
        return IteratorTools.getFilteredIterator(getBasicSequenceIteratorImpl(type, Arrays.asList(objects).iterator()), filter);
    }

    private static Iterator<BasicSequence> getBasicSequenceIteratorImpl(final SequenceType type, Iterator<?> iterator) {
        return Comprehension.flattenIteratorOfIterators(
            IteratorTools.getMappedIterator(iterator,
                                            new Mapper<Object, Iterator<BasicSequence>>() {
                @Override
                public Iterator<BasicSequence> getMappingOf(Object source) {
                    return getBasicSequenceIteratorImpl(type, source);
                }
            }));
    }

    private static Iterator<BasicSequence> getBasicSequenceIteratorImpl(SequenceType type, Object o) {
        // Tests run in order, so a BasicSequenceAccessible is asked for its accessor even if it is
        // also a BasicSequence; only an object reaching the later test is yielded as itself.
        if (o instanceof BasicSequenceAccessible) {
            return ((BasicSequenceAccessible)o).getBasicSequenceAccessor().getBasicSequenceIterator(type);
        } else if (o instanceof ClcObject) {
            return getBasicSequenceIteratorImpl(type, ((ClcObject)o).getContainedObjects().iterator());
        } else if (o instanceof Iterable) {
            return getBasicSequenceIteratorImpl(type, ((Iterable<?>)o).iterator());
        } else if (o instanceof Iterator) {
            return getBasicSequenceIteratorImpl(type, (Iterator<?>)o);
        } else if (o instanceof Object[]) {
            return getBasicSequenceIterator(type, (Object[])o);
        } else if (o instanceof BasicSequence) {
            return IteratorTools.getSingletonIterator((BasicSequence)o);
        } else {
            return IteratorTools.getEmptyIterator();
        }
    }


    public static long getSequenceCount(SequenceType type, Object... objects) {
        // The unfiltered count asks each accessor for its count directly instead of iterating
        // sequences.
        return getSequenceCountImpl(type, Arrays.asList(objects).iterator());
    }

    public static long getSequenceCount(SequenceType type, Filter<? super BasicSequence> filter, Object... objects) {
        // Could use special handling for SequenceLists (both for count and for filter)
        // and other objects implementing ListLike with size and filter.
        return IteratorTools.count(getBasicSequenceIterator(type, filter, objects));
    }

    private static long getSequenceCountImpl(SequenceType type, Iterator<?> objects) {
        long count = 0L;
        while (objects.hasNext()) {
            count += getSequenceCountImpl(type, objects.next());
        }
        return count;
    }

    private static long getSequenceCountImpl(SequenceType type, Object o) {
        // Same dispatch order as the iterator walk; anything unrecognized contributes 0.
        if (o instanceof BasicSequenceAccessible) {
            return ((BasicSequenceAccessible)o).getBasicSequenceAccessor().getBasicSequenceCount(type);
        } else if (o instanceof ClcObject) {
            return getSequenceCountImpl(type, ((ClcObject)o).getContainedObjects().iterator());
        } else if (o instanceof Iterable) {
            return getSequenceCountImpl(type, ((Iterable<?>)o).iterator());
        } else if (o instanceof Iterator) {
            return getSequenceCountImpl(type, (Iterator<?>)o);
        } else if (o instanceof Object[]) {
            return getSequenceCount(type, (Object[])o);
        } else {
            return 0L;
        }
    }




    /**
     Find the names of features on a number of sequence containers (extends ClcObject)
     These may be either sequence objects or sequencelists.
     */
    public static Set<String> getFeatureTypes(SequenceType type, Object... objects) {
        // A TreeSet keeps the names sorted and drops duplicates coming from different sequences.
        TreeSet<String> result = new TreeSet<String>();
        collectFeatureTypes(type, result, Arrays.asList(objects).iterator());
        return result;
    }

    public static Set<String> getFeatureTypes(SequenceType type, Filter<? super BasicSequence> filter, Object... objects) {
        // Could use special handling for SequenceLists and other objects implementing ListLike with filter.
        // For SequenceLists the statistics objects keeps track of the feature types
        Set<String> all = getFeatureTypes(type, objects);
        // The unfiltered set is gathered first; if it is empty it is returned as is and the
        // filtered walk is skipped. Otherwise the result is rebuilt from scratch, sequence by
        // sequence, without list or cluster statistics.
        if (all.isEmpty()) {
            return all;
        } else {
            TreeSet<String> result = new TreeSet<String>();
            for (Iterator<BasicSequence> it = getBasicSequenceIterator(type, filter, objects); it.hasNext(); ) {
                it.next().collectFeatureTypes(result);
            }
            return result;
        }
    }

    private static void collectFeatureTypes(SequenceType type, Set<String> collector, Iterator<?> iterator) {
        while (iterator.hasNext()) {
            collectFeatureTypes(type, collector, iterator.next());
        }
    }

    private static void collectFeatureTypes(SequenceType type, Set<String> collector, Object o) {
        // Lists and clusters contribute types from their statistics rather than scanning each
        // member sequence.
        if (o instanceof Sequence) {
            ((Sequence)o).collectFeatureTypes(collector);
        } else if (o instanceof SequenceList) {
            collector.addAll(((SequenceList)o).getStatistics().getFeatureTypes());
        } else if (o instanceof SequenceCluster) {
            SequenceCluster cluster = (SequenceCluster)o;
            // For clusters, REGULAR uses only statistics, SPECIAL only the main and consensus
            // sequences, and ALL both; the consensus is read only when present.
            switch (type) {
                case REGULAR:
                    collector.addAll(cluster.getStatistics().getFeatureTypes());
                    break;
                case ALL:
                    collector.addAll(cluster.getStatistics().getFeatureTypes());
                    cluster.getMainSequence().collectFeatureTypes(collector);
                    if (cluster.getConsensus() != null) {
                        cluster.getConsensus().getSequence().collectFeatureTypes(collector);
                    }
                    break;
                case SPECIAL:
                    cluster.getMainSequence().collectFeatureTypes(collector);
                    if (cluster.getConsensus() != null) {
                        cluster.getConsensus().getSequence().collectFeatureTypes(collector);
                    }
                    break;
            }
        } else if (o instanceof SequenceClusterList) {
            for (ClcObject object : ((SequenceClusterList)o).getAllClusters()) {
                collectFeatureTypes(type, collector, object);
            }
        } else if (o instanceof BasicSequenceAccessible) {
            for (Iterator<BasicSequence> it = ((BasicSequenceAccessible)o).getBasicSequenceAccessor().getBasicSequenceIterator(type); it.hasNext(); ) {
                it.next().collectFeatureTypes(collector);
            }
        } else if (o instanceof ClcObject) {
            collectFeatureTypes(type, collector, ((ClcObject)o).getContainedObjects().iterator());
        } else if (o instanceof Iterable) {
            collectFeatureTypes(type, collector, ((Iterable<?>)o).iterator());
        }

        // These two tests are separate ifs outside the else-if chain above, so they run even when
        // an earlier branch already matched the object.
        if (o instanceof Iterator) {
            collectFeatureTypes(type, collector, (Iterator<?>)o);
        }

        if (o instanceof Object[]) {
            collectFeatureTypes(type, collector, Arrays.asList((Object[])o).iterator());
        }

    }


    public static long getFeatureCount(SequenceType type, Object... objects) {
        long count = 0L;
        // Feature counts are summed into a long over every sequence the walk reaches.
        for (Iterator<BasicSequence> it = getBasicSequenceIterator(type, objects); it.hasNext(); ) {
            count += it.next().getFeatureCount();
        }
        return count;
    }

    public static long getFeatureCount(SequenceType type, Filter<? super BasicSequence> filter, Object... objects) {
        long count = 0L;
        for (Iterator<BasicSequence> it = getBasicSequenceIterator(type, filter, objects); it.hasNext(); ) {
            count += it.next().getFeatureCount();
        }
        return count;
    }


    /**
     * Chunk size in symbols for getGcContents, which never holds more than this many at once.
     */
    private static final int MAX = 100000;


    public static String getReasons(ClcObject[] objects, SequenceEvaluator evaluator) {
        // The array is wrapped as a single Object[] element, which the walker unpacks through its
        // array branch.
        List<Sequence> sequences = SequenceTools.getSequences(SequenceType.ALL, new Object[]{objects});
        StringBuffer sb = new StringBuffer();
        int cnt = 0;
        // Up to five rejection reasons are collected, one per line; reaching a sixth rejected
        // sequence appends "(And more)" and stops. Example: 7 rejected sequences give 5 reasons
        // followed by "(And more)".
        for (Sequence sequence : sequences) {
            if (evaluator.keepSequence(sequence)) {
                continue;
            } else if (cnt == 5) {
                sb.append("(And more)");
                break;
            } else {
                sb.append(evaluator.getReason(sequence) + "\n");
                cnt++;
            }
        }
        return sb.toString();
    }
    /**
     * Keeps every sequence, so getReason must never be reached and throws AssertionError; asFilter
     * recognizes this instance and applies no filter.
     */
    public static final SequenceEvaluator KEEP_ALL = new SequenceEvaluator() {
        @Override
        public String getReason(BasicSequence seq) {
            throw new AssertionError();
        }

        @Override
        public boolean keepSequence(BasicSequence seq) {
            return true;
        }
    };
    /**
     * Rejects only zero-length sequences and names them in the reason.
     */
    public static final SequenceEvaluator REMOVE_EMPTY = new SequenceEvaluator() {
        @Override
        public String getReason(BasicSequence seq) {
            return "Sequence " + seq.getName() + " is empty and therefore ignored.";
        }

        @Override
        public boolean keepSequence(BasicSequence seq) {
            return seq.getLength() > 0;
        }
    };


    public static boolean isNucleotide(ClcObject object) {
        // An alignment counts as nucleotide only if every member does; an alignment with no
        // sequences returns true because the loop never runs. Other objects are judged by type
        // alone.
        if (object instanceof Alignment) {
            Alignment alignment = (Alignment)object;
            for (int i = 0; i < alignment.getSequenceCount(); i++) {
                if (!isNucleotide(alignment.getSequence(i))) {
                    return false;
                }
            }
            return true;
        }
        return (object instanceof NucleotideSequence || object instanceof NucleotideSequenceList);
    }

    public static boolean isProtein(ClcObject object) {
        // Same rule as isNucleotide: every member of an alignment must pass, and an empty
        // alignment returns true.
        if (object instanceof Alignment) {
            Alignment alignment = (Alignment)object;
            for (int i = 0; i < alignment.getSequenceCount(); i++) {
                if (!isProtein(alignment.getSequence(i))) {
                    return false;
                }
            }
            return true;
        }
        return (object instanceof ProteinSequence || object instanceof ProteinSequenceList);
    }


    // Returns the melting temperature Tm of a sequence depending on
    // GC-content, salt concentration ([Na+]) and formamide-%.
    // Sequences shorter than 14 bp use a formula based on the A/T and G/C counts;
    // longer sequences use a GC-content based formula with a length correction that differs below and above 50 bp.
    public static double getMeltingTempLongSeq(NucleotideSequence seq, double saltConcentration, double formamidePercentage) {
        Alphabet alpha = seq.getAlphabet();

        DistributionCalculator dc = new DistributionCalculator(alpha);
        dc.addSymbols(seq);
        dc.synonimize();

        double[] counts = dc.getCounts();
        // The counts at indexes 1 and 2 form the percentage and the count used by the short
        // formula, indexes 0 and 3 the other count; the percentage divides by the full sequence
        // length.
        double gcPercentage = 100.0 * (counts[1] + counts[2]) / seq.getLength();
        double atCounts = counts[0] + counts[3];
        double gcCounts = counts[1] + counts[2];
        double tM;

        // Length picks the formula: under 14 uses the two counts and salt only, ignoring
        // formamide; 14 to 49 and 50 upward use the percentage with different constants and length
        // terms. Example: length 20, salt 0.05, 50 percent, no formamide gives 100.5 - 21.6 + 20.5
        // - 41 = 58.4.
        if (seq.getLength() < 14) {
            // log(x) / log(10) is the base-10 logarithm, so saltConcentration must be positive for
            // a finite result.
            tM = 2.0 * atCounts + 4.0 * gcCounts + 21.59 + 16.6 * Math.log(saltConcentration) / Math.log(10.0);
        } else if (seq.getLength() < 50) {
            tM = 100.5 + 16.6 * Math.log(saltConcentration) / Math.log(10.0) + 0.41 * gcPercentage - 0.72 * (formamidePercentage) - (820.0 / (double)seq.getLength());
        } else {
            tM = 81.5 + 16.6 * Math.log(saltConcentration) / Math.log(10.0) + 0.41 * gcPercentage - 0.72 * (formamidePercentage) - (500.0 / (double)seq.getLength());
        }

        return tM;
    }

    // Checks that the sequences have equal length and every residue of compatibleSeq covers the one in querySeq
    public static boolean areResiduesCompatible(final String querySeq, final String compatibleSeq, Alphabet alpha) {
        boolean compatible = false;
        // Strings of different length are rejected before either is converted.
        if (querySeq.length() != compatibleSeq.length()) {
            return false;
        }
        byte[] compatibleSeqBytes = AlphabetTools.convertToBytes(compatibleSeq, alpha);
        byte[] querySeqBytes = AlphabetTools.convertToBytes(querySeq, alpha);

        // The loop stops at the first position where the compatible residue does not satisfy gte
        // against the query residue; the flag ends true only if every position passed.
        for (int i = 0; i < compatibleSeqBytes.length; i++) {
            if (!alpha.gte(compatibleSeqBytes[i], querySeqBytes[i])) {
                compatible = false;
                break;
            } else {
                compatible = true;
            }
        }

        return compatible;
    }

    // Counts the number of "incompatible" residues between two sequences, including the length difference
    public static int numberOfIncompatibleResidues(final String querySeq, final String compatibleSeq, Alphabet alpha) {
        // The length difference is counted first. Example: "ACGT" against "AC" starts at 2, then
        // compares only the first two positions and adds one for each that fails gte.
        int result = Math.abs(querySeq.length() - compatibleSeq.length());

        byte[] compatibleSeqBytes = AlphabetTools.convertToBytes(compatibleSeq, alpha);
        byte[] querySeqBytes = AlphabetTools.convertToBytes(querySeq, alpha);

        for (int i = 0; i < Math.min(compatibleSeqBytes.length, querySeqBytes.length); i++) {
            if (!alpha.gte(compatibleSeqBytes[i], querySeqBytes[i])) {
                result++;
            }
        }
        return result;
    }

    public static void clearSequenceInfo(Sequence sequence) {
        // Resets metadata fields and makes the sequence linear, then removes trace data, quality
        // scores, color-space encoding and RNA structures; symbols, name and features are not
        // touched here. joinSequences applies this to its copy of the first sequence.
        sequence.clearHistory();
        sequence.setAccession(null);
        sequence.setComments(null);
        sequence.setDbSource(null);
        sequence.setDescription(null);
        sequence.setGbDivision(null);
        sequence.setKeywords(null);
        sequence.setLinear(true);
        sequence.setModificationDate(null);
        sequence.setTaxonomy(null);
        sequence.setLatinName(null);
        sequence.setCommonName(null);
        sequence.setReferences(null);
        sequence.setSegment(null);
        sequence.setVersion(null);
        TraceDataTools.removeTraceData(sequence);
        TraceDataTools.removeQualityScores(sequence);
        ColorSpaceEncodingTools.removeEncoding(sequence);
        RnaStructureAnnotationTools.removeStructures(sequence);
    }


    
    /**
     delete an interval if symbols, taking into account multiple intervals - start deleting on the right first
     */
    public static void deleteSelection(Sequence sequence) {
        // The selection is first reduced to ordered, non-overlapping intervals so no stretch is
        // deleted twice.
        Region region = RegionTools.getOrderedRegionWithoutOverlaps(sequence.getSelection().getRegion());
        // A null or empty region returns without opening an undo block.
        if (region == null || region.getSize() == 0)
            return;
        
        // Build a list of intervals such that iterating over the list will start from the right end
        List<Interval> intervals = new LinkedList<Interval>();
        for (Iterator<Interval> it = region.getIntervalIterator(); it.hasNext(); ) {
            // Inserting each interval at the head reverses the order, so deletion runs right to
            // left; deleting left first would shift every interval to its right by the deleted
            // length and leave its stored positions pointing at the wrong symbols.
            intervals.add(0, it.next());
        }

        // The undo and event block makes all interval deletions a single step.
        sequence.startUndoAndEventBlock("delete selection");
        for (Interval interval : intervals) {
            int start = interval.getFirstPos().getMin();
            int end = interval.getLastPos().getMax();
            sequence.deleteSymbols(start, end);
        }
        sequence.endUndoAndEventBlock();
    }



    public static int getGcContents(SymbolSource sequence) {
        try {
            // NullActivity is passed so the checked InterruptedException of the worker never
            // arises.
            return getGcContents(sequence, NullActivity.INSTANCE);
        } catch (InterruptedException e) {
            throw new AssertionError(e); // Null activity cannot be stopped
        }
    }

    public static int getGcContents(SymbolSource sequence, Activity activity) throws InterruptedException {
        int n = sequence.getLength();
        BulkByteIterator symbols = sequence.getSymbolIterator();
        // The buffer holds at most MAX symbols. Example: n = 250000 is read in chunks of 100000,
        // 100000 and 50000; n = 0 gives a zero-length buffer, the loop never runs and 0 is
        // returned.
        byte[] buffer = new byte[Math.min(n, MAX)];
        int count = 0;
        int done = 0;
        while (done < n) {
            // The last chunk gets an exactly sized buffer so that fill(buffer) is never asked for
            // more symbols than remain.
            if (n - done < buffer.length) {
                buffer = new byte[n - done];
            }
            symbols.fill(buffer);
            // Synonyms are resolved in the buffer before counting, so the test sees resolved
            // indexes.
            sequence.getAlphabet().resolveSynonyms(buffer);
            count += getGcContents(buffer);
            done += buffer.length;
            // Stop is checked after each chunk, and progress is the fraction done / n of symbols
            // read so far.
            activity.checkStop();
            activity.setProgress((double)done / n);
        }
        return count;
    }

    private static int getGcContents(byte[] residues) {
        int count = 0;
        for (byte r : residues) {
            // Counts entries equal to 1 or 2; every other index is ignored.
            if (r == 1 || r == 2) {
                count++;
            }
        }
        return count;
    }


    /**
     Double the symbols of the sequence, also duplicating quality scores, trace data and features
     * @param sequence the sequence to double
     */
    public static void doubleSymbols(Sequence sequence) {
        // The length is captured before insertion because the feature copies are shifted by the
        // original length, not the doubled one.
        int originalSequenceLength = sequence.getLength();
        // The undo and event block makes the insertion, score, trace and feature changes a single
        // step.
        sequence.startUndoAndEventBlock("Duplicate");
        // The current symbols are inserted at position 0, giving two back-to-back copies of the
        // sequence.
        sequence.insertSymbols(sequence.getSymbols(), 0);
        if (TraceDataTools.hasQualityScores(sequence)) {
            QualityScores qualityScores = TraceDataTools.getQualityScores(sequence);
            // Quality scores are joined with themselves and trace data is built as if
            // concatenating the sequence with itself, matching the doubled symbols.
            TraceDataTools.addQualityScores(sequence, QualityScores.join(qualityScores, qualityScores));
        }

        if (TraceDataTools.hasTraceData(sequence)) {
            TraceDataTools.addTraceData(sequence, TraceDataTools.createTraceDataForConcatenation(sequence, sequence));
        }

        // New features are collected into a separate list and added after the loop, so the feature
        // collection being read is not changed mid-loop. Example: with original length 100, a
        // feature at 10 gains a copy shifted by 100, at 110.
        List<Feature> newFeatures = new ArrayList<Feature>();
        for (Feature feature : sequence.getFeatures()) {

            newFeatures.add(feature.getShiftedFeature(originalSequenceLength));
        }
        sequence.addFeatures(newFeatures);

        sequence.endUndoAndEventBlock();
    }


    public static Sequence joinSequences(List<Sequence> orderedSequences, Activity activity) throws InterruptedException {
        // orderedSequences must hold at least one sequence, because list[0] becomes the base of
        // the result.
        final Sequence[] list = orderedSequences.toArray(new Sequence[0]);
        // These totals form the progress denominator: progress is the result's symbols plus
        // features so far over all symbols plus features, so it starts above zero with the first
        // sequence already in place.
        long totalSymbolCount = SequenceTools.getSequenceLength(SequenceType.ALL,orderedSequences);
        long totalFeatureCount = SequenceTools.getFeatureCount(SequenceType.ALL,orderedSequences);

        // Get the minimum and maximum sequence length
        SingleInt min = new SingleInt(Integer.MAX_VALUE);
        SingleInt max = new SingleInt(Integer.MIN_VALUE);
        // The longest length sizes the reusable copy buffer below.
        SequenceTools.getMinMaxSequenceLength(SequenceType.ALL,min, max,orderedSequences);

        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            // The result starts as a copy of the first sequence; only the later sequences are
            // appended to it.
            Sequence res = (Sequence)list[0].createObject(); //Copy of the first sequence
            // While registered, the result is discarded by disposeAll in the finally block if
            // anything throws; deregistering it on success lets it survive that call.
            tom.registerClcObject(res);
            res.startNoUndoBlock();

            // Metadata of the first sequence is cleared, since the joined result keeps only
            // symbols and features.
            clearSequenceInfo(res);

            // Reusable default temporary buffer
            byte[] defaultBuffer = new byte[Math.min(1000000, max.n)];

            for (int i = 1; i < list.length; i++) { //The first sequence is the original sequence
                activity.checkStop();
                // The length before appending is the shift for this sequence's features. Example:
                // a result of length 300 receiving a feature at 5 of the appended sequence places
                // it at 305.
                int lengthBeforeAppend = res.getLength();
                activity.setProgress((double)(res.getLength() + res.getFeatureCount()) / (totalSymbolCount + totalFeatureCount));
                Sequence sequence = list[i];
                BulkByteIterator symbols = sequence.getSymbolIterator();
                int toCopy = sequence.getLength();
                // Each sequence starts again from the shared buffer, because a smaller last-chunk
                // buffer from the previous sequence must not be reused.
                byte[] buffer = defaultBuffer;
                for (int copied = 0; copied < toCopy;) {
                    int copyNow = Math.min(buffer.length, (toCopy - copied));
                    // The final chunk gets its own exactly sized buffer so fill and appendSymbols
                    // handle only the remaining symbols.
                    if (copyNow < buffer.length) { // Last copy
                        buffer = new byte[copyNow]; // Smaller buffer for the remaining symbols
                    }
                    symbols.fill(buffer);
                    res.appendSymbols(buffer);
                    copied += copyNow;
                    activity.checkStop();
                    activity.setProgress((double)(res.getLength() + res.getFeatureCount()) / (totalSymbolCount + totalFeatureCount));
                }

                int featureCount = 0;
                for (Iterator<Feature> iter = sequence.getFeatureIterator(); iter.hasNext();) {
                    Feature feature = iter.next();
                    Region region = feature.getRegion();
                    res.addFeature(feature.getFeatureWithRegion(region.getShifted(lengthBeforeAppend)));
                    featureCount++;
                    // Stop and progress are checked every 256 features, when the low eight bits of
                    // the counter are all zero.
                    if ((featureCount & 0xff) == 0) {
                        activity.checkStop();
                        activity.setProgress((double)(res.getLength() + res.getFeatureCount()) / (totalSymbolCount + totalFeatureCount));
                    }
                }

            }
            tom.deregisterClcObject(res);

            activity.setProgress(1.0);
            return res;
        } finally {
            tom.disposeAll();
        }
    }


    /**
     Extract symbols from a sequence.
     The normal way to extract symbols is by getSymbols(int, int), but the result of this method does not
     take the sequence's linearity into account. Using this method all bytes will be returned in the specified order.
     @param sequence The sequence containing the symbols
     @param start The start position to extract from
     @param end The end position (exclusive) to extract to
     @param alwaysCircular If true the sequence will be extracted as circular, else the sequence's linearity will decide whether the symbols are returned circular or linear
     @param allowOutsideRange If true, positions outside a linear sequence are returned as outsideRangeSymbol
     @param outsideRangeSymbol The symbol used for positions outside a linear sequence
     */
    public static byte[] getSymbols(Sequence sequence, int start, int end, boolean alwaysCircular, boolean allowOutsideRange, byte outsideRangeSymbol) {
        // end before start is rejected; equal positions give an empty array.
        if (end < start) {
            throw new IllegalArgumentException("start > end");
        }
        BulkByteIterator symbolIterator = sequence.getSymbolIterator();
        // The circular wrapper is used when forced or when the sequence is circular; a linear
        // sequence gets the constant-outside-range wrapper over 0 to length only if
        // allowOutsideRange is set, and otherwise the plain iterator.
        if (alwaysCircular || !sequence.isLinear()) {
            symbolIterator = new CircularBulkByteIterator(symbolIterator, sequence.getLength());
        } else {
            if (allowOutsideRange) {
                symbolIterator = new ConstantOutsideRangeBulkByteIterator(symbolIterator, 0, sequence.getLength(), outsideRangeSymbol);
            }
        }
        // The iterator is positioned at start, and the result holds end - start bytes filled from
        // there.
        symbolIterator.moveTo(start);
        byte[] symbols = new byte[end - start];
        symbolIterator.fill(symbols);
        return symbols;
    }


}
