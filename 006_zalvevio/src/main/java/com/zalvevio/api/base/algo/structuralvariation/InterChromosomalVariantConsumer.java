/*
 * Collects interchromosomal variants during a run and, at the end, writes them to a track one
 * chromosome at a time. Variants pass through a buffer into a lazy list. finish flushes the
 * buffer, sorts the variants by chromosome and position, and hands the list to the report. It then
 * drives the abstract start, consume and end hooks in chromosome order. The only concrete subclass
 * forwards those hooks to a track-based signature consumer named after the read mapping, and
 * cleanup releases the list and then that inner consumer.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.algo.StructuralVariantReportBuilder;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

public abstract class InterChromosomalVariantConsumer implements Cleanupable {

    private static final String INTER_STRUCT_TRACK = "Interchromosomal variants";
    protected final IoList<InterChromosomalVariant> list = new DefaultIoList<InterChromosomalVariant>();
    private final IoListBuffer<InterChromosomalVariant> buffer = new IoListBuffer<InterChromosomalVariant>(list);
    protected final Genome genome;

    /**
     * Private, so only the nested track subclass can extend it; the genome is read directly from a
     * match track and otherwise rebuilt from the read mapping.
     */
    private InterChromosomalVariantConsumer(ReadMappingObject mappingObject) {
        if (mappingObject instanceof MatchTrack) {
            this.genome = ((MatchTrack) mappingObject).getGenome();
        } else {
            this.genome = Genome.fromReadMapping(mappingObject.asSequenceMapping());
        }
    }

    public void consume(InterChromosomalVariant variant) {
        this.buffer.add(variant);
    }

    public ClcObject finish(Activity activity, StructuralVariantReportBuilder report, OutputHandler handler, Algo algo) throws InterruptedException {
        // Flushes the buffer so that variants added through consume reach the list before it is
        // checked and sorted.
        this.buffer.flush();
        // With no variants, no track is produced and the caller receives null.
        if (list.isEmpty()) {
            return null;
        }
        // Sorting by chromosome index groups each chromosome's variants together, which the loop
        // below needs in order to open each chromosome once.
        list.sort(InterChromosomalVariant.COMPARATOR, activity);
        report.add(list);
        int index = -1;
        // open the right track
        for (InterChromosomalVariant variant : list) {
            // With a genome of 4 chromosomes and variants on 1 and 3, the hooks run start0 end0,
            // then start1, the variants, end1, then start2 end2, then start3, the variants, end3,
            // so chromosomes without variants still get an empty start/end pair.
            if (variant.getChrIndex() != index) {
                // close previous
                if (index != -1) {
                    endConsuming();
                    handler.postStatus("end consuming", algo);
                }
                // complete missing
                int nextindex = variant.getChrIndex();
                for (int i = index + 1; i < nextindex; i++) {
                    startConsuming(i);
                    handler.postStatus("start consuming skip" + i, algo);
                    endConsuming();
                    handler.postStatus("end consuming skip", algo);
                }
                // switch to current
                index = nextindex;
                startConsuming(index);
                handler.postStatus("start consuming" + index, algo);
            }
            consumeInner(variant);
        }
        endConsuming();
        handler.postStatus("end consuming", algo);
        // complete missing
        for (int i = index + 1; i < genome.size(); i++) {
            startConsuming(i);
            handler.postStatus("start consuming last" + i, algo);
            endConsuming();
            handler.postStatus("end consuming last", algo);
        }
        return finishInner();
    }

    protected abstract void startConsuming(int index);

    protected abstract void endConsuming();

    protected abstract void consumeInner(InterChromosomalVariant variant);

    protected abstract ClcObject finishInner();

    @Override
    public void cleanup() {
        if (list != null) {
            list.cleanup();
        }
        cleanupInner();
    }

    protected abstract void cleanupInner();

    public static InterChromosomalVariantConsumer createConsumer(ReadMappingObject mappingObject) {
        return new InterChromosomalVariantConsumerTrack(mappingObject);
    }

    private static class InterChromosomalVariantConsumerTrack extends InterChromosomalVariantConsumer {

        final SignatureListConsumerFactory.TrackBasedSingleTrackConsumer consumer;

        InterChromosomalVariantConsumerTrack(ReadMappingObject mappingObject) {
            super(mappingObject);
            // Drops a trailing "(reads)" in any letter case, so "Sample (reads)" becomes "Sample "
            // with its space kept, before the name is given to the output.
            String name = mappingObject.getName().replaceAll("(?i)\\(reads\\)$", "");
            this.consumer = new SignatureListConsumerFactory.TrackBasedSingleTrackConsumer(this.genome, name, INTER_STRUCT_TRACK, true);
        }

        @Override
        protected void startConsuming(int index) {
            consumer.startConsuming(genome.chromosome(index));
        }

        @Override
        protected void endConsuming() {
            consumer.endConsuming();
        }

        @Override
        protected void consumeInner(InterChromosomalVariant var) {
            consumer.consume(var.asFeatures());
        }

        @Override
        protected ClcObject finishInner() {
            return consumer.finish();
        }

        @Override
        protected void cleanupInner() {
            consumer.cleanup();
        }
    }
}
