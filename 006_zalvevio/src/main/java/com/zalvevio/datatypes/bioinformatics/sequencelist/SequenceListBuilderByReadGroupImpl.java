/*
 * Routes single and paired reads to one TwinSequenceListBuilder per read group, keyed by the read
 * group's id, and collects all resulting lists at finish. Builders are created lazily the first
 * time a read group is seen. Alternatively, the setup class creates them up front for each
 * configured read group through createPossiblyEmptyLists with that group's allow-empty flags. The
 * LinkedHashMap keeps groups in configured or first-seen order, and that is the order in which
 * lists appear in finish's result. finish gathers every builder's lists, then runs cleanup, which
 * clears the map. When the debug system property is "true", each added read is checked for certain
 * annotations and refused with IllegalStateException.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.TwinSequenceListBuilder;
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
 * Builds sequence lists per read group. All sequences are expected to already be in the correct orientation.
 *
 */
public class SequenceListBuilderByReadGroupImpl implements Cleanupable, SequenceListBuilderByReadGroup {
    /**
     * Read once at class load from the "debug" system property, ignoring case, so changing the
     * property later has no effect.
     */
    private final static boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("debug"));
    /**
     * Keys are read group ids, or null for a null read group, so all reads without a read group
     * share one builder; insertion order fixes finish's output order.
     */
    private Map<ReadGroupId, TwinSequenceListBuilder> builders = new LinkedHashMap<>();
    private final String name;

    private SequenceListBuilderByReadGroupImpl(String name) {
        this.name = name;
    }

    /**
     * Creates an instance with no preconfigured read groups, so every builder is then made on
     * demand by getBuilder.
     */
    public static SequenceListBuilderByReadGroup createDiscardEmpty(String name) {
        return new SequenceListBuilderByReadGroupImpl(name);
    }

    private static final class ReadGroupSetup {
        private final ReadGroup readGroup;
        private final boolean allowEmptySingle;
        private final boolean allowEmptyPaired;

        public ReadGroupSetup(ReadGroup readGroup, boolean allowEmptySingle, boolean allowEmptyPaired) {
            this.readGroup = readGroup;
            this.allowEmptySingle = allowEmptySingle;
            this.allowEmptyPaired = allowEmptyPaired;
        }
    }

    public static final class SequenceListBuilderByReadGroupSetup
    {
        private String name;
        /**
         * One entry per allowEmptyForReadGroup call, kept in call order.
         */
        private List<ReadGroupSetup> setups = new ArrayList<>();

        private SequenceListBuilderByReadGroupSetup(String name) {
            this.name = name;
        }

        public static SequenceListBuilderByReadGroupSetup create(String name) {
            return new SequenceListBuilderByReadGroupSetup(name);
        }

        /**
         * Returns this so several read groups can be chained before finish.
         */
        public SequenceListBuilderByReadGroupSetup allowEmptyForReadGroup(ReadGroup readGroup, boolean allowEmptySingleReadList, boolean allowEmptyPairedReadList) {
            setups.add(new ReadGroupSetup(readGroup, allowEmptySingleReadList, allowEmptyPairedReadList));
            return this;
        }

        public SequenceListBuilderByReadGroup finish() {
            SequenceListBuilderByReadGroupImpl result = new SequenceListBuilderByReadGroupImpl(name);
            for (ReadGroupSetup setup : setups) {
                // Each configured group gets its builder before any read arrives; registering two
                // groups with the same id leaves the later setup's builder, since put replaces by
                // key.
                TwinSequenceListBuilder twinBuilder = TwinSequenceListBuilder.createPossiblyEmptyLists(name, setup.readGroup, setup.allowEmptySingle, setup.allowEmptyPaired);
                result.builders.put(getReadGroupKey(setup.readGroup), twinBuilder);
            }
            return result;
        }
    }

    @Override
    public boolean addSingle(ReadGroup readGroup, BasicSequence sequence) {
        if (DEBUG) {
            // Validation runs only in debug mode; otherwise the sequence is passed on unchecked.
            checkSequence(sequence);
        }
        TwinSequenceListBuilder builder = getBuilder(readGroup);
        builder.addSingle(sequence);
        return true;
    }

    @Override
    public boolean addPair(ReadGroup readGroup, BasicSequence first, BasicSequence second) {
        if (DEBUG) {
            checkSequences(readGroup, first, second);
        }
        TwinSequenceListBuilder builder = getBuilder(readGroup);
        builder.addPair(first, second);
        return true;
    }

    /**
     * Each mate is checked on its own, first then second, so a fault in the first throws before
     * the second is examined.
     */
    private void checkSequences(ReadGroup readGroup, BasicSequence first, BasicSequence second) {
        checkSequence(first);
        checkSequence(second);
    }

    private void checkSequence(BasicSequence seq) {
        Map<Object, Object> annotations = seq.getAnnotations();
        // Keys are tested in this order and the first one found decides the message; for the two
        // read-group keys the message also shows the stored annotation value.
        if(annotations.containsKey("_RGO_")) {
            throw new IllegalStateException(
                    "seq: '" + seq +
                            "' has RG_TUNNEL_ANNOTATION_OBJECT: '" +
                            seq.getAnnotation("_RGO_") + "'");
        }
        if(annotations.containsKey("_RGI_")) {
            throw new IllegalStateException(
                    "seq: '" + seq +
                            "' has RG_TUNNEL_ANNOTATION_INDEX: '" +
                            seq.getAnnotation("_RGI_") + "'");
        }
        if(annotations.containsKey("assembly_reverse")) {
            throw new IllegalStateException(
                    "seq: '" + seq +
                            "' has REVERSED annotation");
        }
    }

    public boolean consumesReads() {
        return true;
    }

    @Override
    public void cleanup() {
        // Every builder gets its own cleanup call before the map is emptied.
        for (TwinSequenceListBuilder builder : builders.values()) {
            builder.cleanup();
        }
        builders.clear();
    }

    @Override
    public List<SequenceList> finish() {
        List<SequenceList> result = new ArrayList<>();
        for (TwinSequenceListBuilder builder : builders.values()) {
            // addLists appends into the shared result, so the output holds lists from every
            // builder in map order.
            builder.addLists(result);
        }
        // Cleanup empties the map, so a second finish returns an empty list and any later add
        // starts a fresh builder.
        cleanup();
        return result;
    }

    private TwinSequenceListBuilder getBuilder(ReadGroup readGroup) {
        ReadGroupId id = getReadGroupKey(readGroup);
        TwinSequenceListBuilder result = builders.get(id);
        // The first read of an unconfigured group creates its builder with create, not the
        // createPossiblyEmptyLists variant used by the setup.
        if (result == null) {
            result = TwinSequenceListBuilder.create(name, readGroup);
            builders.put(id, result);
        }
        return result;
    }

    private static ReadGroupId getReadGroupKey(ReadGroup readGroup) {
        // A null read group maps to a null key instead of throwing NullPointerException.
        return readGroup == null ? null : readGroup.getId();
    }

}
