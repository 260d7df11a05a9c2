/*
 * Builds a match track from SAM reads, keeping one tracklet builder per reference sequence.
 * initialize creates the builders in the order of the reference sources, and getConsumer hands the
 * base class the builder at a chromosome index, so both follow that order. createResult sums the
 * reads, finishes each tracklet against its reference's symbol source under a child activity
 * weighted by its share of reads, and joins them into one track named after the genome.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;

import java.util.ArrayList;
import java.util.List;

public class MatchTrackTask extends AbstractSamReadMapBuilder<MatchTrack>
{
    /**
     * Indexed like the reference sources; empty until initialize runs.
     */
    List<MatchTrackletBuilder> builders;
    private Genome genome;
    
    public MatchTrackTask(String name, Genome genome, boolean addPadding)
    {
        super(name, addPadding);
        this.builders = new ArrayList<MatchTrackletBuilder>();
        this.genome = null;
        this.genome = genome;
    }
    
    @Override
    protected Pair<MatchTrack, Long> createResult(Activity activity) throws InterruptedException {
        long readCount = 0L;
        for (final MatchTrackletBuilder b : this.builders) {
            readCount += b.getReadCount();
        }
        // No references or no reads yields a null track with count 0 instead of an empty track.
        if (this.builders.isEmpty() || readCount == 0L) {
            return Pair.of(null, 0L);
        }
        int at = 0;
        final MatchTrackBuilder matchTrackBuilder = FactoryManager.getInstance().getTrackFactory()
                .createMatchTrackBuilder("name", null);
        for (final MatchTrackletBuilder builder : this.builders) {
            final int reads1 = builder.getReadCount();
            // The cast avoids integer division; e.g. 30 of 120 reads gives this tracklet 0.25 of
            // the activity.
            matchTrackBuilder.add((Tracklet) builder.finish(this.getSymbolSource(at), activity.getChildActivity(reads1 / (double)readCount)));
            ++at;
        }
        return Pair.of(matchTrackBuilder.finish(this.genome.getName()), readCount);
    }
    
    @Override
    protected int getConsumerCount() {
        return this.builders.size();
    }
    
    @Override
    protected void initialize() {
        final List<? extends SymbolSource> symbolSources = this.references.getSources();
        for (int at = 0; at < symbolSources.size(); ++at) {
            final SymbolSource symbolSource = symbolSources.get(at);
            // Each chromosome takes its name from the reference index and its length from the
            // source.
            final Chromosome chromosome = new Chromosome(this.getReferenceName(at), symbolSource.getLength());
            final MatchTrackletBuilder builder = FactoryManager.getInstance().getTrackFactory()
                    .createMatchTrackletBuilder(chromosome);
            this.builders.add(builder);
        }
    }
    
    @Override
    protected MatchConsumer getConsumer(final int chromosomeAt) {
        // The index comes from the base class and must be below the builder count, or ArrayList
        // throws IndexOutOfBoundsException.
        return this.builders.get(chromosomeAt);
    }
}
