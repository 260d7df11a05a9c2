/*
 * Collects the reads of one demultiplexed sample in a sequence list builder and remembers which
 * barcode combinations were seen. Callers fill the builder from getSequenceListBuilder and call
 * recordBarcodes, then call finish. finish moves cleanup registration from the builder to the
 * finished list, then writes the name and possibly the barcodes as annotations.
 */
package com.zalvevio.api.clc.util.multiplexing;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DemultiplexSequenceBuilder {
    private final String name;
    private final SequenceListBuilder sequenceListBuilder;
    /**
     * Lists are compared by content, so repeated reads with equal barcodes leave a single entry.
     */
    private final Set<List<String>> distinctBarcodes = new HashSet<>();

    public DemultiplexSequenceBuilder(String name, SequenceListBuilder sequenceListBuilder) {
        this.name = name;
        this.sequenceListBuilder = sequenceListBuilder;
    }

    public SequenceListBuilder getSequenceListBuilder() {
        return this.sequenceListBuilder;
    }

    public void recordBarcodes(List<String> barcodes) {
        this.distinctBarcodes.add(barcodes);
    }

    public SequenceList finish(TemporaryObjectManager tom) {
        tom.deregisterCleanupable(this.sequenceListBuilder);

        SequenceList seqlist = this.sequenceListBuilder.finish();
        tom.registerClcObject(seqlist);
        seqlist.startNoUndoBlock();

        seqlist.addAnnotation(MultiPlexingByTagAnnotations.NAME_KEY, this.name);
        // Barcodes are annotated only when exactly one combination was recorded; with none or
        // several, only the name is written.
        if (this.distinctBarcodes.size() == 1) {
            List<String> barcodes = this.distinctBarcodes.iterator().next();
            seqlist.addAnnotation(MultiPlexingByTagAnnotations.BARCODES_KEY, StringUtils.join(barcodes, MultiPlexingByTagAnnotations.BARCODE_SEPARATOR));
        }

        seqlist.endNoUndoBlock();
        return seqlist;
    }
}
