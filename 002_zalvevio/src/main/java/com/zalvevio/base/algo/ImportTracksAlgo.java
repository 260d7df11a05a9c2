/*
 * Imports track files into variant, feature and symbol tracks, and posts each track on its typed
 * channel as well as through the general output. calculate reads the parameters and takes the
 * genome from the first key-track object, if there is one. It runs the import through a
 * TracksImporter, passing a TrackMessenger that records whether any message was posted. If no
 * tracks come back, it posts a fallback message unless one was already sent. Otherwise it records
 * the tracks in importedTracks before stamping their history, because createHistoryEntry adds an
 * import summary only for tracks in that set, and it reads the importer's skipped-line count, so
 * it must run after the import.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.gis.imports.ImportTrackParameters;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Import some tracks from file.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ImportTracksAlgo extends Algo implements NoInputAlgo {
	public static final ChannelDescription<VariantTrack> variantTracksChannel = new ChannelDescription<VariantTrack>(
						"Variant Tracks", "Variant Tracks", VariantTrack.class,
						"variant-tracks");
	public static final ChannelDescription<FeatureTrack> featureTracksChannel = new ChannelDescription<FeatureTrack>(
						"Feature Tracks", "Feature Tracks", FeatureTrack.class,
						"feature-tracks");
	public static final ChannelDescription<SymbolTrack> symbolTracksChannel = new ChannelDescription<SymbolTrack>(
						"Symbol Tracks", "Symbol Tracks", SymbolTrack.class,
						"symbol-tracks");

	public static long serialVersionUID = 27968231276165334L;

	/**
	 * Holds the tracks from the last import in import order; createHistoryEntry checks membership
	 * in this set before adding the summary comment.
	 */
	private final Set<Track<?>> importedTracks = new LinkedHashSet<Track<?>>();
	/**
	 * One importer is created per algo instance; its skipped-line count stays readable after
	 * importTracksPerFile returns, and createHistoryEntry relies on that.
	 */
	private final TracksImporter importer;
	private final OutputChannel<VariantTrack> variantTrackOutput;
	private final OutputChannel<FeatureTrack> featureTrackOutput;
	private final OutputChannel<SymbolTrack> symbolTrackOutput;

	public ImportTracksAlgo(ApplicationContext context) {
		super(context);
		importer = new TracksImporter();
		variantTrackOutput = variantTracksChannel.createDefaultOutputChannel();
		addOutputChannel(variantTrackOutput);
		featureTrackOutput = featureTracksChannel.createDefaultOutputChannel();
		addOutputChannel(featureTrackOutput);
		symbolTrackOutput = symbolTracksChannel.createDefaultOutputChannel();
		addOutputChannel(symbolTrackOutput);
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return new ImportTrackParameters(parameters);
	}

	/**
	 * Builds an entry that refers to obj and records all import parameters. For an imported track
	 * it adds a comment made from "Imported " and a count string formatted with "%,d", so 12345
	 * features print grouped as 12,345; non-feature tracks just get "Imported track".
	 */
	public HistoryEntry createHistoryEntry(ClcObject obj) {
		HistoryEntry entry = AlgoHistoryTools
							.createAlgoHistoryEntryWithReferredObjects(
												obj, this);
		ImportTrackParameters parameters = new ImportTrackParameters(
							getParameters());
		parameters.enrichHistoryEntryWithAllParameters(entry,
							getApplicationContext());

		// Store the number of imported annotations
		if (!importedTracks.isEmpty() && importedTracks.contains(obj)) {
			Track track = (Track) obj;
			StringBuilder comment = new StringBuilder();

			if (track instanceof FeatureTrack) {
				comment.append("Imported "
									+ StringTools
														.getCountString(
																			countFeatures((FeatureTrack) track),
																			track.getTrackType().getName()
																								+ " annotation",
																			"%,d"));
			} else {
				comment.append("Imported track");
			}
			// The skipped count comes from the shared importer rather than from the track, so
			// every track from the same run gets the same skipped-lines note.
			int skippedCount = importer.getSkippedCount();
			if (skippedCount > 0) {
				comment.append(" (skipped "
									+ StringTools
														.getCountString(
																			skippedCount,
																			"line",
																			"%,d") + ")");
			}
			entry.setComment(comment.toString());
		}

		return entry;
	}

	@Override
	public String getName() {
		return "Import Tracks from File";
	}

	@Override
	public void calculate(OutputHandler output, CallableExecutor executor)
						throws AlgoException, InterruptedException {
		ImportTrackParameters parameters = getTrackParameters();
		Genome genome;
		SymbolTrack symbolTrack = null;

		// Parsing is given a 0.75 share of this algo's progress and also posts "Parsing files" as
		// a status.
		Activity parser = startActivity("Parsing files", output, 0.75d);

		ImportTrackParameters.FileImportType importType = parameters.getImportType();
		List<? extends ClcObject> symbolObjects = parameters.keyTrack
							.getClcObjects(getApplicationContext());

		// The genome stays null when no key track was selected; only the first key object is used,
		// and it is cast to SymbolTrack.
		if (symbolObjects != null && !symbolObjects.isEmpty()) {
			symbolTrack = (SymbolTrack) symbolObjects.get(0);
			genome = symbolTrack.getGenome();
		} else {
			genome = null;
		}

		// Batch mode is passed to the importer as its placeholder-track flag.
		boolean usePlaceholderTracks = parameters.getBatchMode();

		TrackMessenger messenger = new TrackMessenger(output);
		List importedTracks = importer.importTracksPerFile(parser,
							importType, genome, parameters.getImportObjects(),
							null, messenger, symbolTrack,
							usePlaceholderTracks);

		parser.setProgress(1.0);
		parser.setCurrentActivity("Creating output");

		// The fallback text depends on the import type and is posted only when the messenger has
		// not already sent a message, so the user does not get two explanations.
		if (importedTracks == null || importedTracks.isEmpty()) {
			if (!messenger.hasPostedMessage()) {
				String message;
				switch (importType) {
				case VCF:
					message = "No variants found.";
					break;
				case FASTA:
					message = "Could not import sequence track.";
					break;
				default:
					message = "No annotations found for the selected genome. Chromosomes in the input files must be named as the chromosomes in your genome.";
					break;
				}
				output.postMessage(message, this);
			}
			// Returning here means the typed channels never start posting.
			return;
		}

		// The field must be filled before the loop, otherwise createHistoryEntry would find no
		// track in the set and leave out the summary comment.
		this.importedTracks.addAll(importedTracks);

		// All three channels are opened before any track is posted and closed afterwards, even
		// when a channel receives no track.
		variantTrackOutput.startPosting();
		featureTrackOutput.startPosting();
		symbolTrackOutput.startPosting();

		for (Object tObject : importedTracks) {
			Track<?> impTrack = (Track<?>) tObject;

			impTrack.startNoUndoBlock();
			HistoryEntry entry = createHistoryEntry(impTrack);
			impTrack.addHistory(entry);
			impTrack.endNoUndoBlock();

			// SymbolTrack is tested before FeatureTrack, so each track goes to at most one typed
			// channel; every track is also posted to the general output below.
			if (impTrack instanceof VariantTrack) {
				variantTrackOutput.postOutputObject((VariantTrack) impTrack);
			} else if (impTrack instanceof SymbolTrack) {
				symbolTrackOutput.postOutputObject((SymbolTrack) impTrack);
			} else if (impTrack instanceof FeatureTrack) {
				featureTrackOutput.postOutputObject((FeatureTrack) impTrack);
			}
			output.postOutputObjects(CreateList.of(impTrack), this);
		}
		symbolTrackOutput.endPosting();
		featureTrackOutput.endPosting();
		variantTrackOutput.endPosting();
	}

	/**
	 * Adds up the known feature count of the track's tracklet on each chromosome of its genome,
	 * using intValue of the returned count.
	 */
	private int countFeatures(FeatureTrack track) {
		int featureCount = 0;
		for (Iterator<?> cIter = track.getGenome().iterator(); cIter.hasNext();) {
			Chromosome chr = (Chromosome) cIter.next();
			featureCount += track.getTracklet(chr).getFeatureCountIfKnown().intValue();
		}
		return featureCount;
	}

	private ImportTrackParameters getTrackParameters() {
		return new ImportTrackParameters(getParameters());
	}

	/**
	 * Posts the title as a status and current activity, then returns a child measurer sized
	 * childSize for the caller to report progress through.
	 */
	private Activity startActivity(String title, OutputHandler output,
						double childSize) {
		Activity a = getChildMeasurer(childSize);
		String startMessage = title;
		output.postStatus(startMessage, this);
		setCurrentActivity(startMessage);
		return a;
	}

	@Override
	public String getClassKey() {
		return "import_tracks";
	}

	public double getVersion() {
		return 1.2;
	}

	/**
	 * Forwards the importer's messages, statuses and objects to the handler, with this algo as the
	 * source. Only postMessage sets the flag that calculate checks; posting objects or statuses
	 * leaves it unchanged.
	 */
	private final class TrackMessenger implements AlgoMessenger {
		private final OutputHandler handler;
		private final AtomicBoolean messagePosted;

		public TrackMessenger(OutputHandler handler) {
			this.handler = handler;
			this.messagePosted = new AtomicBoolean(false);
		}

		boolean hasPostedMessage() {
			return messagePosted.get();
		}
		
		@Override
		public void postMessage(String msg) {
			messagePosted.set(true);
			handler.postMessage(msg, ImportTracksAlgo.this);
		}

		@Override
		public void postObjects(List<? extends ClcObject> objs)
							throws AlgoException, InterruptedException {
			handler.postOutputObjects(objs, ImportTracksAlgo.this);
		}

		@Override
		public void postStatus(String msg) {
			handler.postStatus(msg, ImportTracksAlgo.this);
		}

		@Override
		public void postObjects(List<? extends ClcObject> objs, OutputInfo info)
							throws AlgoException, InterruptedException {
			handler.postOutputObjects(objs, ImportTracksAlgo.this, info);
		}
	}

}
