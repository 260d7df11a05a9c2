/*
 * Copies each input variant track into a new track named with a "filtered" tag, passing every
 * variant of each chromosome through a FilterHomozygousReferenceVariants wrapper around a fresh
 * tracklet builder. Builders are registered with a TemporaryObjectManager while in use and
 * deregistered once finished. disposeAll in the finally block disposes whatever is still
 * registered when an exception or stop interrupts the run. All filtered tracks are collected and
 * posted together on the output channel after the last input is done, so nothing is posted if the
 * run fails.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FilterHomozygousReferenceVariants;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.List;

@NonExclusive
public class RemoveHomozygousReferenceVariantsAlgo extends Algo {

    public static final String NAME = "Remove Homozygous Reference Variants";
    /**
     * The constructor registers the input and output channels from these descriptions.
     */
    public static final ChannelDescription<VariantTrack> INPUT_TRACK = ChannelDescription
            .create("Variant Track", VariantTrack.class, "input-track-removal");
    public static final ChannelDescription<VariantTrack> OUTPUT_TRACK = ChannelDescription
            .create("Filtered Variant Track", VariantTrack.class, "output-track-removal");
    public static long algoVersionUID = 10303L;

    public RemoveHomozygousReferenceVariantsAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
    }


    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return "remove_orphan_reference_variants";
    }

    @Override
    public double getVersion() {
        return 1.1;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        KnownEndIterator<?> inputIterator = getInputObjectsIterator();
        // Holds every builder that is not yet finished; see the finally block.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        List<VariantTrack> output = new ArrayList<>();
        try {
            while (inputIterator.hasNext()) {
                VariantTrack vTrack = (VariantTrack) inputIterator.next();
                // The output name is derived from the input name with the "filtered" tag via
                // AlgoOutputNamingTools.
                String filteredTrackName = AlgoOutputNamingTools.createExtraTaggedName(vTrack.getName(), "filtered");
                VariantTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder(filteredTrackName, vTrack.getGenome());
                // Registered before any chromosome is processed, so a failure partway through a
                // track disposes the partly built track.
                tom.registerCleanupable(trackBuilder);
                Activity mainActivity = getActivity();
                // Inputs share the first 80% of progress: position p of n maps to 0.8*(p-1)/n, so
                // with n = 2 and p = 2 the bar is at 0.4.
                mainActivity.setProgress(0.8 * (inputIterator.getPosition() - 1) / inputIterator.getElementCount());
                for (int i = 0; i < vTrack.getGenome().size(); i++) {
                    mainActivity.checkStop();
                    // Each chromosome gets an equal slice of that 80%; with 4 chromosomes and 2
                    // tracks each child is weighted 0.8/(4*2) = 0.1.
                    Activity chrActivity = mainActivity.getChildActivity(0.8 / (vTrack.getGenome().size() * inputIterator.getElementCount()));
                    String message = "Processing " + vTrack.getName() + ", chromosome: " + vTrack.getGenome().chromosome(i).getName();
                    handler.postStatus(message, this);
                    chrActivity.setCurrentActivity(message);
                    // Every variant from the cursor goes into the wrapper; whatever is dropped is
                    // decided inside FilterHomozygousReferenceVariants, not in this loop.
                    VariantTrackletBuilder trackletBuilder = new FilterHomozygousReferenceVariants(FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(vTrack.getGenome().chromosome(i)));
                    tom.registerCleanupables(new Cleanupable[]{trackletBuilder});
                    TrackCursor<Variant> cursor = vTrack.getTracklet(vTrack.getGenome().chromosome(i)).getCursor();
                    while (cursor.hasNext()) {
                        trackletBuilder.add(cursor.next().get());
                    }
                    trackBuilder.add(trackletBuilder.finish());
                    // Deregistered only after finish has produced the tracklet, so disposeAll no
                    // longer touches it; if add or finish throws, it stays registered and is
                    // disposed.
                    tom.deregisterCleanupable(trackletBuilder);
                    chrActivity.setProgress(1);
                    // Stop is checked both before and after each chromosome.
                    chrActivity.checkStop();
                }
                VariantTrack filteredTrack = trackBuilder.finish();
                tom.deregisterCleanupable(trackBuilder);
                mainActivity.setProgress(0.9);

                // The history entry is added inside a no-undo block, opened and closed around the
                // single addHistory call.
                filteredTrack.startNoUndoBlock();
                filteredTrack.addHistory(AlgoHistoryTools.createEnrichedEntry(filteredTrack, this));
                filteredTrack.endNoUndoBlock();
                output.add(filteredTrack);
            }
            // Posted once, as a list, after all inputs; an empty input yields an empty list.
            post(OUTPUT_TRACK, handler, output);
        } finally {
            // Disposes any builder still registered, that is, any left unfinished by an exception
            // or a stop.
            tom.disposeAll();
        }
    }
}
