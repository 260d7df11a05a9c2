package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A SequenceListBuilderByReadGroup implementation that delegates to one builder
 * per read group.
 */
public class ReadGroupSequenceListBuilder implements Cleanupable, SequenceListBuilderByReadGroup {

    /**
     * A map from read group id to a builder accumulating sequences for that read group.
     */
    private Map<ReadGroupId, SequenceListAccumulator> builders = new LinkedHashMap<ReadGroupId, SequenceListAccumulator>();
    
    private final String listName;
    
    public ReadGroupSequenceListBuilder(String listName) {
        this.listName = listName;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws IllegalStateException if validation is enabled and the sequence
     * carries one of the known read annotations.
     */
    @Override
    public boolean addSingle(ReadGroup group, BasicSequence sequence) {
        if (validationEnabled) {
            validateSequence(sequence);
        }
        SequenceListAccumulator accumulator = getBuilder(group);
        accumulator.addSequence(sequence);
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws IllegalStateException if validation is enabled and either of the
     * sequences carries one of the known read annotations.
     */
    @Override
    public boolean addPair(ReadGroup group, BasicSequence left, BasicSequence right) {
        if (validationEnabled) {
            validatePair(group, left, right);
        }
        SequenceListAccumulator accumulator = getBuilder(group);
        accumulator.addSequencePair(left, right);
        return true;
    }

    /**
     * Run the sequence checks on both sequences of a pair.
     * 
     * @param left the first sequence of the pair.
     * @param right the second sequence of the pair.
     * @throws IllegalStateException if either sequence carries one of the
     * known read annotations.
     */
    private void validatePair(ReadGroup group, BasicSequence left, BasicSequence right) throws IllegalStateException{
        validateSequence(left);
        validateSequence(right);
    }

    /**
     * Check that the sequence has none of the known read annotations.
     * 
     * @param seq the sequence to check
     * @throws IllegalStateException when one or more of the known read
     * annotations exist.
     */
    private void validateSequence(BasicSequence seq) throws IllegalStateException {
        Map<?, ?> annotations = seq.getAnnotations();
        if (annotations.containsKey(strings[4])) {
            throw new IllegalStateException(strings[1]+seq+strings[3]+seq.getAnnotation(strings[4])+"");
        }
        if (annotations.containsKey(strings[5])) {
            throw new IllegalStateException(strings[1]+seq+strings[2]+seq.getAnnotation(strings[5])+"");
        }
        if (annotations.containsKey(strings[0])) {
            throw new IllegalStateException(strings[1] + seq + strings[6]);
        }
    }

    /**
     * This builder consumes its reads, so this method always returns true.
     * 
     * @return true
     */
    public boolean consumesReads() {
        return true;
    }

    /**
     * Cleanup all the contained builders.
     */
    @Override
    public void cleanup() {
        for (SequenceListAccumulator builder : builders.values()) {
            builder.cleanup();
        }
       builders.clear();
    }

    /**
     * Commit all contained builders and return the accumulated list of all
     * finished items.
     * @return the finished sequence lists
     */
    @Override
    public List<SequenceList> finish() {
        List<SequenceList> result = new ArrayList<SequenceList>();
        for (SequenceListAccumulator builder : builders.values()) {
            builder.collectInto(result);
        }
        cleanup();
        return result;
    }
    
    /**
     * Get the builder for the given read group. If there is no builder yet,
     * one is created, put in the builders map, and returned.
     * 
     * @param group the read group, may be null
     * @return the builder for the read group
     * @exceptionSafety No exceptions are thrown.
     */
    private SequenceListAccumulator getBuilder(ReadGroup group) {
        ReadGroupId key = group == null ? null : group.getId();
        SequenceListAccumulator builder = builders.get(key);
        if (builder == null) {
            builder = new SequenceListAccumulator(listName, group);
            builders.put(key, builder);
        }
        return builder;
    }
    
    private static final String[] strings;

    static {
        String[] decoded = new String[7];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        strings = decoded;
        validationEnabled = decode("").equalsIgnoreCase(System.getProperty(decode("")));
    }

    /**
     * Decode an obfuscated string constant with a repeating five-value XOR key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * True iff validation of sequence annotations is enabled through a
     * system property.
     */
    private static final boolean validationEnabled;
}
