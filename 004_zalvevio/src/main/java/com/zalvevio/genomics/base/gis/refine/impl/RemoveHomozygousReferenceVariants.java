/*
 * Builds one new variant track for each input track by copying every variant of each chromosome,
 * in genome order, through a FilterHomozygousReferenceVariants wrapper around a fresh tracklet
 * builder, so the wrapper decides which variants reach the output. Finished tracklets are added to
 * a per-track builder, and the finished track gets an enriched history entry. All result tracks
 * are posted together, only after every input has been processed. A TemporaryObjectManager
 * disposes any builder left unfinished when the loop ends early.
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
public class RemoveHomozygousReferenceVariants extends Algo {
	public static final String displayName = "Remove Homozygous Reference Variants";

	public static final ChannelDescription<VariantTrack> inputChannel = ChannelDescription.create("Variant Track", VariantTrack.class, "input-track-removal");
	public static final ChannelDescription<VariantTrack> outputChannel = ChannelDescription.create("Filtered Variant Track", VariantTrack.class, "output-track-removal");

	public static long revision = 10303l;

	public RemoveHomozygousReferenceVariants(ApplicationContext appContext) {
		super(appContext);
		addInputChannel(inputChannel.createDefaultInputChannel());
		addOutputChannel(outputChannel.createDefaultOutputChannel());
	}

	@Override
	public String getName() {
		return displayName;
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
	public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
		final KnownEndIterator input = getInputObjectsIterator();
		// Builders are registered here while they are being filled and deregistered right after
		// finish, so disposeAll in the finally block only disposes those left unfinished by a stop
		// or an exception.
		TemporaryObjectManager temp = new TemporaryObjectManager();
		List<VariantTrack> resultTracks = new ArrayList<VariantTrack>();

		try {
			while (input.hasNext()) {
				VariantTrack inputTrack = (VariantTrack) input.next();
				String name = AlgoOutputNamingTools.createExtraTaggedName(inputTrack.getName(), "filtered");
				VariantTrackBuilder variantTrackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder(name, inputTrack.getGenome());
				temp.registerCleanupable(variantTrackBuilder);

				Activity activity = getActivity();
				// Input tracks share the first 80 percent of progress evenly; with
				// getElementCount() of 4 and getPosition() of 2 this sets 0.8 * 1 / 4 = 0.2.
				activity.setProgress(0.8 * (input.getPosition()-1) / input.getElementCount());
				for (int i = 0; i < inputTrack.getGenome().size(); ++i) {
					activity.checkStop();
					// Each chromosome gets an equal slice of that 80 percent, for example 0.8 / (3
					// * 4), about 0.067, for three chromosomes and four input tracks.
					Activity trackActivity = activity.getChildActivity(0.8 / (inputTrack.getGenome().size() * input.getElementCount()));
					final String action = "Processing " + inputTrack.getName() + ", chromosome: " + inputTrack.getGenome().chromosome(i).getName();
					outputHandler.postStatus(action, this);
					trackActivity.setCurrentActivity(action);

					// The wrapper receives every variant of the chromosome and decides what its
					// wrapped builder keeps; registering it lets it be disposed if the cursor loop
					// is interrupted.
					VariantTrackletBuilder trackletBuilder = new FilterHomozygousReferenceVariants(FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(inputTrack.getGenome().chromosome(i)));
					temp.registerCleanupables(trackletBuilder);
					final TrackCursor cursor = inputTrack.getTracklet(inputTrack.getGenome().chromosome(i)).getCursor();
					while (cursor.hasNext()) {
						Variant next = (Variant)cursor.next().get();
						trackletBuilder.add(next);
					}
					variantTrackBuilder.add(trackletBuilder.finish());
					temp.deregisterCleanupable(trackletBuilder);

					trackActivity.setProgress(1.0);
					trackActivity.checkStop();
				}
				VariantTrack resultTrack = variantTrackBuilder.finish();
				temp.deregisterCleanupable(variantTrackBuilder);

				// Progress jumps to 0.9 once a track is finished, before its history is written.
				activity.setProgress(0.9);
				// The history entry is written between startNoUndoBlock and endNoUndoBlock, and
				// the two calls must stay paired.
				resultTrack.startNoUndoBlock();
				resultTrack.addHistory(AlgoHistoryTools.createEnrichedEntry(resultTrack, this));
				resultTrack.endNoUndoBlock();
				resultTracks.add(resultTrack);
			}
			// Nothing is posted until all inputs succeed, so an exception anywhere leaves every
			// result unposted.
			post(outputChannel, outputHandler, resultTracks);
		} finally {
			temp.disposeAll();
		}
	}
}
