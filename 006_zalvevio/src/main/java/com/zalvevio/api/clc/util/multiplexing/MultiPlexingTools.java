/*
 * Sorts sequencing reads into named bins by matching each read, or each read pair, against barcode
 * regular expressions, then collects the bins into finished sequence lists. multiplexByTag and
 * multiplexByTagPaired try exact patterns and then mismatch-tolerant patterns, on the forward
 * strand and optionally on the reverse complement. The barcode groups captured by a hit form a
 * key, which a naming protocol maps to a sample name. The resulting DemultiplexedSequence objects
 * go to one of the add methods, which create one builder per name on demand, and then to the
 * matching finish method, which also adds the not-grouped bin and names each list. Each matcher
 * keeps the state of its last match, so its key and sequence must be read straight after a
 * successful check.
 */
package com.zalvevio.api.clc.util.multiplexing;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.util.multiplexing.DemultiplexedSequence.MatchState;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers; the checker classes below carry per-match state, so each multiplexing
 * call builds its own pair of checkers.
 */
public class MultiPlexingTools {
    /**
     * Name given to reads that match no pattern and to keys no naming rule resolves; the finish
     * methods always create a list under this name, so it can appear even when empty.
     */
    public static final String NOT_BINNED = "Not grouped";
    public static final String MULTIPLE_BARCODES_DELIMITER = "-";

    /**
     * Joins barcode group values into one key and splits keys back into barcodes in
     * MultiPlexByTagMatching, so a key such as ACGT-TTGG carries two barcodes.
     */
    private static final String BARCODE_KEY_SEPARATOR = "-";
    private static final SequenceFactory SEQUENCE_FACTORY = FactoryManager.getInstance().getSequenceFactory();
    private static final SequenceListFactory SEQUENCE_LIST_FACTORY = FactoryManager.getInstance().getSequenceListFactory();

    /**
     * Classifies up to inputSize reads and returns one DemultiplexedSequence per visited read, in
     * input order, whether matched or not. inputSize also drives progress, so it should equal the
     * number of reads visited; with inputSize zero the loop never runs and the result is empty.
     */
    public static List<DemultiplexedSequence> multiplexByTag(List<BasicSequence> input, int inputSize,
                MultiPlexingTagConfig structureConfig, MultiplexingTagValuesConfig valuesConfig, 
                MultiPlexByTagNamingProtocol naming, boolean bothStrands, boolean mismatchTolerant,
                Activity pm) throws InterruptedException{
        String regex = MultiPlexingTagRegexes.getRegex(structureConfig, valuesConfig);
        String mismatchRegex = MultiPlexingTagRegexes.getMismatchTolerantRegex(structureConfig, valuesConfig);
        int[] barcodeRegexGroupIdxs = MultiPlexingTagRegexes.getBarcodeRegexGroupIdxs(structureConfig, valuesConfig);
        int[] sequenceRegexGroupIdxs = MultiPlexingTagRegexes.getSequenceRegexGroupIdxs(structureConfig, valuesConfig);
        // Both checkers share the same group indexes and differ only in pattern, so the key and
        // trimmed sequence are read the same way whichever pattern hit.
        MatchCheckerSingle mc = new MatchCheckerSingle(regex, barcodeRegexGroupIdxs, sequenceRegexGroupIdxs);
        MatchCheckerSingle mcMismatch = new MatchCheckerSingle(mismatchRegex, barcodeRegexGroupIdxs, sequenceRegexGroupIdxs);
        long n = 0;
        Iterator<BasicSequence> iterator = input.iterator();
        List<DemultiplexedSequence> output = new ArrayList<DemultiplexedSequence>();
        while (iterator.hasNext() && n < inputSize) {
            // n & 1023 is zero once every 1024 reads, starting with the first, so progress and
            // cancellation through checkStop are checked without paying that cost on every read.
            if((n & 1023) == 0){
                pm.setProgress(((double)n) / ((double)inputSize));
                pm.checkStop();
            }
            n++;
            BasicSequence bs = iterator.next();
            // The order of tries sets the MatchState: exact forward, exact reverse complement
            // (bothStrands only), tolerant forward, then tolerant reverse complement
            // (mismatchTolerant only); the first success wins. createDemultiplexedSequence must
            // run right after that success because it reads the checker's live matcher.
            if(mc.checkMatch(bs)){
                output.add(createDemultiplexedSequence(mc, naming, MatchState.MATCH));
                continue;
            }else if(bothStrands && mc.checkMatchReverseComplement(bs)){
                output.add(createDemultiplexedSequence(mc, naming, MatchState.MATCH));
                continue;
            }else if(mismatchTolerant && mcMismatch.checkMatch(bs)){
                output.add(createDemultiplexedSequence(mcMismatch, naming, MatchState.MISMATCH_TOLERANT));
                continue;
            }else if(mismatchTolerant && bothStrands && mcMismatch.checkMatchReverseComplement(bs)){
                output.add(createDemultiplexedSequence(mcMismatch, naming, MatchState.MISMATCH_TOLERANT));
                continue;
            }else{
                // An unmatched read keeps the whole read as a new sequence created from bs, with
                // no barcodes and the NOT_BINNED name.
                List<String> barcodes = Collections.emptyList();                
                output.add(new DemultiplexedSequenceImpl(NOT_BINNED, barcodes, MatchState.DOES_NOT_MATCH, SEQUENCE_FACTORY.createBasicSequence(bs)));
            }
        }
        return output;
    }

    /**
     * Reads the key from the checker's last successful match and lets the naming protocol turn it
     * into a name and a barcode list. It pairs them with the trimmed sequence from the same match;
     * for a reverse-complement hit, that sequence is cut from the reverse complement.
     */
    private static DemultiplexedSequence createDemultiplexedSequence(MatchCheckerSingle mc, 
            MultiPlexByTagNamingProtocol naming, MatchState matchState) {
        String key = mc.getKey();
        MultiPlexByTagMatching matching = naming.getMatching(key);
        String name = matching.getName();
        List<String> barcodes = matching.getBarcodes();
        BasicSequence newSequence = mc.getSequence();
        return new DemultiplexedSequenceImpl(name, barcodes, matchState, newSequence);
    }
    

    /**
     * Same flow as multiplexByTag but on consecutive read pairs: the first read is matched against
     * the first structure and the mate against the mate structure, and both must match. inputSize
     * counts reads, not pairs, so n advances by two per pair.
     */
    public static List<DemultiplexedSequence> multiplexByTagPaired(List<BasicSequence> input, int inputSize,     
                MultiPlexingTagConfig structureConfig, MultiPlexingTagConfig mateStructoreConfig,
                MultiplexingTagValuesConfig valuesConfig, MultiPlexByTagNamingProtocol naming, boolean bothStrands, boolean mismatchTolerant,
                Activity pm) throws InterruptedException{
        String regex                        = MultiPlexingTagRegexes.getRegex(structureConfig, valuesConfig);
        String mismatchRegex                = MultiPlexingTagRegexes.getMismatchTolerantRegex(structureConfig, valuesConfig);
        int[] barcodeRegexGroupIdxs         = MultiPlexingTagRegexes.getBarcodeRegexGroupIdxs(structureConfig, valuesConfig);
        int[] sequenceRegexGroupIdxs        = MultiPlexingTagRegexes.getSequenceRegexGroupIdxs(structureConfig, valuesConfig);
        // The mate patterns and group indexes are derived from both structures together with the
        // values.
        String regex2                       = MultiPlexingTagRegexes.getRegexMate(structureConfig, mateStructoreConfig, valuesConfig);
        String mismatchRegex2               = MultiPlexingTagRegexes.getMismatchTolerantRegexMate(structureConfig, mateStructoreConfig, valuesConfig);
        int[] barcodeRegexGroupIdxs2        = MultiPlexingTagRegexes.getBarcodeRegexGroupIdxsMate(structureConfig, mateStructoreConfig, valuesConfig);
        int[] sequenceRegexGroupIdxs2       = MultiPlexingTagRegexes.getSequenceRegexGroupIdxsMate(structureConfig, mateStructoreConfig, valuesConfig);
        MatchCheckerPaired mc = new MatchCheckerPaired(regex, barcodeRegexGroupIdxs, sequenceRegexGroupIdxs, regex2, barcodeRegexGroupIdxs2, sequenceRegexGroupIdxs2);
        MatchCheckerPaired mcMismatch = new MatchCheckerPaired(mismatchRegex, barcodeRegexGroupIdxs, sequenceRegexGroupIdxs, mismatchRegex2, barcodeRegexGroupIdxs2, sequenceRegexGroupIdxs2);
        long n = 0;
        Iterator<BasicSequence> iterator = input.iterator();
        List<DemultiplexedSequence> output = new ArrayList<DemultiplexedSequence>();
        while (iterator.hasNext() && n < inputSize) {
            // Because n steps by two from zero, it still reaches every multiple of 1024, so
            // progress is reported once every 512 pairs.
            if((n & 1023) == 0){
                pm.setProgress(((double)n) / ((double)inputSize));
                pm.checkStop();
            }
            n += 2;
            // Reads are taken as first read then mate, so the input list holds each pair as
            // adjacent elements.
            BasicSequence bs1 = iterator.next();
            BasicSequence bs2 = iterator.next();
            if(mc.checkMatch(bs1, bs2)){
                output.add(createDemultiplexedSequence(mc, naming, MatchState.MATCH));
                continue;
            }else if(bothStrands && mc.checkMatchReverseComplement(bs1, bs2)){
                output.add(createDemultiplexedSequence(mc, naming, MatchState.MATCH));
                continue;
            }else if(mismatchTolerant && mcMismatch.checkMatch(bs1, bs2)){
                output.add(createDemultiplexedSequence(mcMismatch, naming, MatchState.MISMATCH_TOLERANT));
                continue;
            }else if(mismatchTolerant && bothStrands && mcMismatch.checkMatchReverseComplement(bs1, bs2)){
                output.add(createDemultiplexedSequence(mcMismatch, naming, MatchState.MISMATCH_TOLERANT));
                continue;
            }else{
                List<String> barcodes = Collections.emptyList();
                // Both unmatched reads are kept whole and stay together in one result under
                // NOT_BINNED.
                output.add(new DemultiplexedSequenceImpl(NOT_BINNED, barcodes, MatchState.DOES_NOT_MATCH, SEQUENCE_FACTORY.createBasicSequence(bs1), SEQUENCE_FACTORY.createBasicSequence(bs2)));
            }
        }
        return output;
    }

    /**
     * Paired counterpart of the single helper: the key joins barcode groups from both reads, and
     * each read is trimmed by its own sequence groups.
     */
    private static DemultiplexedSequenceImpl createDemultiplexedSequence(MatchCheckerPaired mc, 
            MultiPlexByTagNamingProtocol naming, MatchState matchState) {
        MultiPlexByTagMatching matching = naming.getMatching(mc.getKey());
        String name = matching.getName();
        List<String> barcodes = matching.getBarcodes();
        BasicSequence newSequence1 = mc.getSequence();
        BasicSequence newSequence2 = mc.getSequence2();
        return new DemultiplexedSequenceImpl(name, barcodes, matchState, newSequence1, newSequence2);
    }    

    /**
     * Like addDemultiplexedSequences, but wraps each list builder in a DemultiplexSequenceBuilder
     * that also records every item's barcodes. A builder is created the first time a name is seen,
     * so the map gains one entry per distinct name and repeated names accumulate into the existing
     * builder.
     */
    public static void addDemultiplexedSequencesRecordBarcodes(Map<String, DemultiplexSequenceBuilder> builders, Iterable<? extends DemultiplexedSequence> sequences, TemporaryObjectManager tom) {
        for (DemultiplexedSequence mps : sequences) {
            String name = mps.getName();
            if (!builders.containsKey(name)) {
                initializeDemultiplexBuilderByName(name, builders, tom);
            }
            DemultiplexSequenceBuilder builder = builders.get(name);
            SequenceListBuilder slBuilder = builder.getSequenceListBuilder();
            addDemultiplexSequences(slBuilder, mps);
            builder.recordBarcodes(mps.getBarcodes());
        }
    }

    /**
     * Appends each result's reads to the builder for its name, creating a builder and registering
     * it with tom the first time a name appears. The map is updated in place and later passed to
     * finishBuilders.
     */
    public static void addDemultiplexedSequences(Map<String, SequenceListBuilder> builders, Iterable<? extends DemultiplexedSequence> sequences, TemporaryObjectManager tom) {
        for (DemultiplexedSequence mps : sequences) {
            String name = mps.getName();
            if (!builders.containsKey(name)) {
                initializeBuilderByName(name, builders, tom);
            }
            SequenceListBuilder builder = builders.get(name);
            addDemultiplexSequences(builder, mps);
        }
    }

    /**
     * Read one is added before read two, so mates land next to each other in the list. A null read
     * is skipped; getSequence returns null when no sequence groups are configured.
     */
    private static void addDemultiplexSequences(SequenceListBuilder builder, DemultiplexedSequence mps) {
        BasicSequence seq1 = mps.getSequence1();
        if (seq1 != null) {
            builder.addSequence(seq1);
        }
        BasicSequence seq2 = mps.getSequence2();
        if (seq2 != null) {
            builder.addSequence(seq2);
        }
    }  


    private static void initializeDemultiplexBuilderByName(String name, Map<String, DemultiplexSequenceBuilder> builders, TemporaryObjectManager tom) {
        SequenceListBuilder sequenceListBuilder = initializeBuilder(tom);
        DemultiplexSequenceBuilder builder = new DemultiplexSequenceBuilder(name, sequenceListBuilder);
        builders.put(name, builder);        
    }

    private static void initializeBuilderByName(String name, Map<String, SequenceListBuilder> builders, TemporaryObjectManager tom) {
        SequenceListBuilder builder = initializeBuilder(tom);
        builders.put(name, builder); 
    }

    /**
     * The new builder is registered with tom as cleanupable and stays tied to tom until
     * finishBuilders deregisters it.
     */
    private static SequenceListBuilder initializeBuilder(TemporaryObjectManager tom){
        SequenceListBuilder builder = SEQUENCE_LIST_FACTORY.createBuilder();
        tom.registerCleanupable(builder);
        return builder;
    }

    /**
     * Turns every builder into a named SequenceList, marking each one as paired when isPaired is
     * set. The NOT_BINNED entry is added first if absent, so the result always includes a
     * not-grouped list, possibly empty; list order follows the map's key iteration order.
     */
    public static List<SequenceList> finishBuilders(Map<String, SequenceListBuilder> builders,
                TemporaryObjectManager tom, boolean isPaired){
        if (!builders.containsKey(NOT_BINNED)) {
            initializeBuilderByName(NOT_BINNED, builders, tom);
        }        
        List<SequenceList> sequenceList = new ArrayList<SequenceList>(builders.size());
        Iterator<String> key = builders.keySet().iterator();
        while(key.hasNext()) {
            String name = key.next();
            SequenceListBuilder builder = builders.get(name);
            // The builder's registration with tom is swapped for the finished list's registration,
            // one builder at a time. All lists are deregistered together at the end, so on return
            // the caller holds them unregistered.
            tom.deregisterCleanupable(builder);
            SequenceList seqlist = builder.finish();
            tom.registerClcObject(seqlist);
            doFinishSequence(seqlist, name, isPaired);
            sequenceList.add(seqlist);
        }
        tom.deregisterClcObjects(sequenceList);
        return sequenceList;
    }

    /**
     * Same as finishBuilders but for DemultiplexSequenceBuilder wrappers: each wrapper finishes
     * itself with tom, and the lists are deregistered from tom together before returning.
     */
    public static List<SequenceList> finishBuildersRecordBarcodes(Map<String, DemultiplexSequenceBuilder> builders,          
                TemporaryObjectManager tom, boolean isPaired){
        if (!builders.containsKey(NOT_BINNED)) {
            initializeDemultiplexBuilderByName(NOT_BINNED, builders, tom);
        }        
        List<SequenceList> sequenceList = new ArrayList<SequenceList>(builders.size());
        for(Entry<String, DemultiplexSequenceBuilder> entry : builders.entrySet()) {
            String name = entry.getKey();
            DemultiplexSequenceBuilder builder = entry.getValue();
            SequenceList seqlist = builder.finish(tom);
            doFinishSequence(seqlist, name, isPaired);
            sequenceList.add(seqlist);
        }
        tom.deregisterClcObjects(sequenceList);
        return sequenceList;
    }

    /**
     * Marks the list as paired first when asked, then renames it. The rename sits between the
     * no-undo start and end calls, which must stay paired.
     */
    private static void doFinishSequence(SequenceList seqlist, String name, boolean isPaired) {
        if(isPaired){
            PairedSequenceListTools.setPairedSequenceList(seqlist);
        }
        seqlist.startNoUndoBlock();
        seqlist.setName(name);
        seqlist.endNoUndoBlock();
    }

    /**
     * Reports whether any input item holds unpaired reads: a single sequence counts, and a
     * nucleotide list counts only when it is not marked paired. A null or empty array gives false,
     * and other object types are ignored.
     */
    public static boolean inputContainsNormalReads(ClcObject[] input) {
        if(input == null){
            return false;
        }
        for(int i=0; i<input.length; i++){
            if(input[i] instanceof BasicSequence){
                return true;
            }else if(input[i] instanceof NucleotideSequenceList){
                if(!PairedSequenceListTools.isPairedSequenceList(input[i])){
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Builds the trimmed read from the sequence groups of the matcher's last match, in the order
     * the indexes are listed. Groups that did not take part in the match report start -1 and are
     * skipped, so optional parts add nothing. Example: groups spanning 8 to 20 and 30 to 40 give a
     * subsequence of seq over a region with those two intervals.
     */
    private static BasicSequence getSequence(Matcher m, BasicSequence seq, int[] sequenceGroups) {
        if(sequenceGroups.length == 0){
            return null;
        }
        List<Interval> intervals = new ArrayList<Interval>(sequenceGroups.length);
        for(int i : sequenceGroups){
            int start = m.start(i);
            if(start != -1){
                int end = m.end(i);
                intervals.add(new SimpleInterval(start, end));
            }
        }
        BasicSequence bs = SEQUENCE_FACTORY.createSubSequence(seq, new Region(intervals));
        return bs;
    }

    /**
     * Joins the barcode groups of one match into a naming key. With one index the group value is
     * returned as is. With several, non-participating groups are dropped and the rest are joined
     * by the separator, so ACGT, unmatched, TTGG gives ACGT-TTGG. No indexes gives NOT_BINNED.
     */
    private static String getKey(Matcher m, int[] keyGroups) {
        if(keyGroups.length == 1){
            return m.group(keyGroups[0]);
        }else if(keyGroups.length > 1){
            boolean first = true;
            StringBuilder sb = new StringBuilder();
            for(int i : keyGroups){
                String group = m.group(i);
                if (group != null) {
                    if(first){
                        first = false;
                    }else{
                        sb.append(BARCODE_KEY_SEPARATOR);
                    }
                    sb.append(m.group(i));
                }
            }
            return sb.toString();
        }else{
            return NOT_BINNED;
        }
    }

    /**
     * Paired form: collects the read-one groups, then the mate groups, and applies the same
     * joining rules, so read-one barcodes always come first. For example, ACGT from read one and
     * GGCC from the mate give ACGT-GGCC.
     */
    private static String getKey(Matcher m1, Matcher m2, int[] keyGroups, int[] keyGroups2) {
        List<String> groups = new ArrayList<String>(keyGroups.length + keyGroups2.length);
        for(int i : keyGroups){
            groups.add(m1.group(i));
        }        
        for(int i : keyGroups2){
            groups.add(m2.group(i));
        }
        if(groups.size() == 1){
            return groups.get(0);
        }else if(groups.size() > 1){
            StringBuilder sb = new StringBuilder();            
            boolean first = true;
            for(int i = 0; i < groups.size(); i++){
                String group = groups.get(i);
                if (group != null) {
                    if(first){
                        first = false;
                        sb.append(group);
                    }else{
                        sb.append(BARCODE_KEY_SEPARATOR);
                        sb.append(group);
                    }
                }
            }
            return sb.toString();
        }else{
            return NOT_BINNED;
        }
    }

    

    /**
     * Maps a barcode key built by getKey to a sample name; getMatching also returns the barcodes
     * that go with that name.
     */
    public static interface MultiPlexByTagNamingProtocol {
        public String getName(String key);
        public MultiPlexByTagMatching getMatching(String barcode);
    }

    /**
     * Holds a bin name and its barcodes; the key constructor splits on the separator, so ACGT-TTGG
     * becomes [ACGT, TTGG].
     */
    public static class MultiPlexByTagMatching {
        private final String name;
        private final List<String> barcodes;
        
        /**
         * StringUtils.split drops empty pieces, so a key with doubled or leading separators yields
         * no empty barcodes.
         */
        public MultiPlexByTagMatching(String name, String key){
            this(name, Arrays.asList(StringUtils.split(key, BARCODE_KEY_SEPARATOR)));
        }

        public MultiPlexByTagMatching(String name, List<String> barcodes){
            this.name = name;
            this.barcodes = barcodes;
        }

        public String getName(){
            return this.name;
        }

        public List<String> getBarcodes(){
            return this.barcodes;
        }
    }

    public static MultiPlexByTagNamingProtocol createDefaultNamingProtocol(List<Pair<List<String>, String>> mappings){
        return new DefaultNamingProtocol(mappings);
    }

    public static MultiPlexByTagNamingProtocol getNoBinNamingProtocol(){
        return NoBinMultiPlexByTagNamingProtocol.NO_BIN_INSTANCE;
    }

    /**
     * Naming protocol backed by a map from uppercased, separator-joined barcode keys to sample
     * names.
     */
    private final static class DefaultNamingProtocol implements MultiPlexByTagNamingProtocol {
        private final Map<String, String> mapping;

        @Override
        public String toString(){
            return "DefaultNamingProtocol [mapping=" + mapping +"]";
        }

        /**
         * Each pair's barcode list is uppercased and joined, so [acg, tt] mapped to S1 becomes
         * ACG-TT -> S1. A later pair with the same key overwrites the earlier one.
         */
        public DefaultNamingProtocol(List<Pair<List<String>, String>> namings){
            mapping = new HashMap<String, String>();            
            StringBuilder sb = new StringBuilder();
            for(final Pair<List<String>, String> pair : namings) {
                sb.setLength(0);
                for(final String bc : pair.left()) {
                    if(sb.length() > 0){
                       sb.append(BARCODE_KEY_SEPARATOR);
                    }
                    sb.append(bc.toUpperCase());
                }
                mapping.put(sb.toString(), pair.right());
            }           
        }

        /**
         * Resolves a key in three steps. First an exact uppercase lookup. Next, the first stored
         * key, in the map's iteration order, whose residues are compatible with the barcode under
         * the DNA alphabet. Last, the key with the fewest incompatible residues, if that minimum
         * is unique. Anything else, including an empty mapping, goes to NOT_BINNED with the
         * uppercased input as its key.
         */
        @Override
        public MultiPlexByTagMatching getMatching(String barcode) {
            String exactKey = barcode.toUpperCase();   
            String name = mapping.get(exactKey);
            if(name != null){
                return new MultiPlexByTagMatching(name, exactKey);
            }else{
                // No exact hit: take the first compatible key, else the unique closest one
                for(Entry<String, String> entry : mapping.entrySet()){
                    String key = entry.getKey();
                    if(SequenceTools.areResiduesCompatible(barcode, key, AlphabetTools.getDnaAlphabet())){
                        return new MultiPlexByTagMatching(entry.getValue(), key);
                    }
                }
                // Example: incompatibility counts 1, 3, 1 tie at the minimum, so uniqueMin ends
                // false and the read is not grouped; counts 2, 1, 3 pick the key with 1. A later
                // tie clears uniqueMin, but a later smaller count sets it again.
                int minIncompatibleResidues = Integer.MAX_VALUE;
                boolean uniqueMin = false;
                String nameOfCurrentMin = "";
                String keyOfCurrentMin = "";
                for(Entry<String, String> entry : mapping.entrySet()){
                    String key = entry.getKey();
                    int incompatibleResidues = SequenceTools.numberOfIncompatibleResidues(barcode, key, AlphabetTools.getDnaAlphabet());
                    if(incompatibleResidues < minIncompatibleResidues){
                        minIncompatibleResidues = incompatibleResidues;
                        uniqueMin = true;
                        nameOfCurrentMin = entry.getValue();
                        keyOfCurrentMin = key;
                    }else if(incompatibleResidues == minIncompatibleResidues){
                        uniqueMin = false;
                    }
                }
                if(uniqueMin){
                    return new MultiPlexByTagMatching(nameOfCurrentMin, keyOfCurrentMin);
                }
                return new MultiPlexByTagMatching(NOT_BINNED, exactKey); 
            }  
        }

        @Override
        public String getName(String barcode) {
            MultiPlexByTagMatching matching = getMatching(barcode);
            return matching.getName();
        }     
    }

    /**
     * Puts every read in NOT_BINNED while still keeping the uppercased key split into barcodes. It
     * holds no state, so getNoBinNamingProtocol hands out one shared instance.
     */
    private static class NoBinMultiPlexByTagNamingProtocol implements MultiPlexByTagNamingProtocol {
        public static final MultiPlexByTagNamingProtocol NO_BIN_INSTANCE = new NoBinMultiPlexByTagNamingProtocol(); 

        @Override
        public MultiPlexByTagMatching getMatching(String barcode) {
            String exactKey = barcode.toUpperCase();  
            return new MultiPlexByTagMatching(NOT_BINNED, exactKey);
        }

        @Override
        public String getName(String barcode) {
            return NOT_BINNED;
        }
    }

    /**
     * Single-read form; it passes no mate model.
     */
    public static MultiPlexByTagNamingProtocol createNamingProtocol(MultiPlexingTagListModel model1, MultiPlexingTagValuesModel valuesModel){
        return createNamingProtocol(model1, null,  valuesModel);
    }

    /**
     * Builds one binding per sample name. valuesModel.getBarcodes(n) is read as the column for
     * barcode n, indexed by sample, with the mate columns following the first model's. Example:
     * two barcodes in model1 and one in model2 give sample i the list [col0[i], col1[i], col2[i]].
     * This mirrors the read-one-then-mate order in which getKey joins groups.
     */
    public static MultiPlexByTagNamingProtocol createNamingProtocol(MultiPlexingTagListModel model1, MultiPlexingTagListModel model2, MultiPlexingTagValuesModel valuesModel) {
        List<String> names = valuesModel.getNames();
        List<Pair<List<String>, String>> bindings = new ArrayList<Pair<List<String>, String>>(names.size());
        for(int i = 0; i < names.size(); i++){
            List<String> barcodes = new ArrayList<String>();
            int barcodesCount1 = model1.getBarcodesCount();
            for(int n = 0; n < barcodesCount1; n++){
                List<String> curBarcodes = valuesModel.getBarcodes(n);
                barcodes.add(curBarcodes.get(i));
            }
            if(model2 != null){
                for(int n = 0; n < model2.getBarcodesCount(); n++){
                    List<String> curBarcodes = valuesModel.getBarcodes(barcodesCount1 + n);
                    barcodes.add(curBarcodes.get(i));
                }                
            }
            bindings.add(Pair.of(barcodes, names.get(i)));
        }
        return new DefaultNamingProtocol(bindings);
    }

    /**
     * Wraps one compiled pattern with a single reused Matcher plus the last input, so getKey and
     * getSequence describe the most recent checkMatch call; each new checkMatch replaces that
     * state.
     */
    private static class MatchCheckerSingle {
        protected final Matcher m;
        protected final int[] keyGroupIdxs;
        protected final int[] sequenceGroupIdxs;
        private BasicSequence lastSequence = null;
        private String lastSequenceAsString = null;

        public MatchCheckerSingle(String regexBarcode, int[] keyGroupIdxs, int[] sequenceGroupIdxs) {             
            Pattern pattern = Pattern.compile(regexBarcode);
            // The matcher is created on an empty string and reset for each read, so no new Matcher
            // is allocated per read.
            m = pattern.matcher("");
            this.keyGroupIdxs = keyGroupIdxs;
            this.sequenceGroupIdxs = sequenceGroupIdxs;
        }

        public boolean checkMatch(BasicSequence bs) {
            // The read text is uppercased before matching, and matches() requires the pattern to
            // cover the whole read rather than a part of it.
            lastSequenceAsString = bs.getString().toUpperCase();
            lastSequence = bs;
            m.reset(lastSequenceAsString);
            return m.matches();
        }

        public boolean checkMatchReverseComplement(BasicSequence bs) {
            // The reverse complement becomes lastSequence, so trimming after this match cuts from
            // the reverse complement, not from bs.
            BasicSequence rc = SEQUENCE_FACTORY.createReverseComplement(bs);
            return checkMatch(rc);
        }

        public String getKey(){
            return MultiPlexingTools.getKey(m, keyGroupIdxs);
        }

        public BasicSequence getSequence() {
            return MultiPlexingTools.getSequence(m, lastSequence, sequenceGroupIdxs);
        }
    }

    /**
     * Extends the single checker with a second matcher for the mate; the inherited matcher and
     * fields serve read one.
     */
    private final static class MatchCheckerPaired extends MatchCheckerSingle {
        private final Matcher m2;
        private final int[] keyGroupIdxs2;
        private final int[] sequenceGroupIdxs2;
        private BasicSequence lastSequence2 = null;
        private String lastSequence2AsString = null;

        public MatchCheckerPaired(String regexBarcode1, int[] keyGroupIdxs1, int[] sequenceGroupIdxs1,
                String regexBarcode2, int[] keyGroupIdxs2, int[] sequenceGroupIdxs2) { 
            super(regexBarcode1, keyGroupIdxs1, sequenceGroupIdxs1); 
            Pattern pattern2 = Pattern.compile(regexBarcode2);
            m2 = pattern2.matcher("");
            this.keyGroupIdxs2 = keyGroupIdxs2;
            this.sequenceGroupIdxs2 = sequenceGroupIdxs2;
        }

        /**
         * Each read is reverse complemented on its own and matched in its own slot; the reads are
         * not swapped.
         */
        public boolean checkMatchReverseComplement(BasicSequence bs1, BasicSequence bs2) {
            BasicSequence rc1 = SEQUENCE_FACTORY.createReverseComplement(bs1);
            BasicSequence rc2 = SEQUENCE_FACTORY.createReverseComplement(bs2);
            return checkMatch(rc1, rc2);
        }

        /**
         * The mate is examined only if read one matches. After an early false, m2 and
         * lastSequence2 still hold the previous pair, so keys and sequences are read only after a
         * true result.
         */
        public boolean checkMatch(BasicSequence bs1, BasicSequence bs2) {
            boolean checkMatch1 = super.checkMatch(bs1);
            if(!checkMatch1){
                return false;
            }
            lastSequence2AsString = bs2.getString().toUpperCase();
            lastSequence2 = bs2;
            m2.reset(lastSequence2AsString);
            return checkMatch1 && m2.matches();
        }

        @Override
        public String getKey() {
            return MultiPlexingTools.getKey(m, m2, keyGroupIdxs, keyGroupIdxs2);
        }

        public BasicSequence getSequence2() {
            return MultiPlexingTools.getSequence(m2, lastSequence2, sequenceGroupIdxs2);
        }
    }
}
