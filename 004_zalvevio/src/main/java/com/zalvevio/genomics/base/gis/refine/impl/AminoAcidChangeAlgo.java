/*
 * Adds amino acid change annotations to each variant of a variant track and also builds an amino
 * acid track. calculate first reads the parameters into fields, because createTrack and
 * processVariant read those fields during the base-class overlap pass. Each createTrack call
 * resolves the CDS track and the optional transcript track. It annotates variants through
 * processVariant, builds a shifted copy of the result against the sequence track, and records that
 * copy in variantTracks. After the pass, calculate takes the first recorded track and turns it
 * into an amino acid track, which it posts with a history entry. The finally block releases the
 * shifted copies when they were not the chosen output.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.clc.algorithms.variation.AminoAcidChangeTools;
import com.zalvevio.api.clc.algorithms.variation.GeneFlankingSettings;
import com.zalvevio.api.clc.algorithms.variation.PrioritizedTranscriptTools;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.parameter.AminoAcidChangeAnnotateParameters;
import com.zalvevio.genomics.base.algo.aminoacid.CreateAminoAcidTrackTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The base class may run this with between one and six threads, so processVariant builds a new
 * annotator on each call.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 6)
public class AminoAcidChangeAlgo extends AbstractVariantOverlapAlgo {
	public static final String DISPLAY_NAME = "Amino Acid Changes";
	public static final String NAME_KEY = "amino_acid_change_name";
	public static final String TYPE_KEY = "amino_acid_changes";
	public static long BUILD_ID = 6759045966533423356L;
	public static final String TRANSCRIPT_REQUIRED_MSG = "A transcript track must be given when transcript prioritization is enabled";
	public static final String NO_PRIORITIES_MSG = "Transcript prioritization was enabled, but the given transcript track had no priorities";
	public static final ChannelDescription<VariantTrack> INPUT_CHANNEL = new ChannelDescription<VariantTrack>(
			"Variant Track",
			"Variant Track",
			VariantTrack.class,
			"input-track-aminoacidchange-annotate");
	public static final ChannelDescription<VariantTrack> OUTPUT_CHANNEL = new ChannelDescription<VariantTrack>(
			"Annotated Variant Track",
			"Annotated Variant Track",
			VariantTrack.class,
			"annotated-track-aminoacidchange-annotate");
	public static final ChannelDescription<AminoAcidTrack> AMINO_ACID_CHANNEL = new ChannelDescription<AminoAcidTrack>(
			"Amino Acid Track",
			"Amino Acid Track",
			AminoAcidTrack.class,
			"amino-acid-track");
	/**
	 * These fields are set in calculate before super.calculate runs, and createTrack and
	 * processVariant read them during the pass.
	 */
	private AminoAcidChangeAnnotateParameters annotateParameters;
	private Translator translator;
	private boolean filterSynonymous;
	private boolean filterEmptyCds;
	private boolean prioritizedTranscript;
	private SymbolTrack sequenceTrack;
	private GeneFlankingSettings flankingSettings;
	/**
	 * Holds the shifted track from each createTrack call. It is created empty in calculate and set
	 * back to null in its finally block.
	 */
	private Collection<VariantTrack> variantTracks;

	public AminoAcidChangeAlgo(ApplicationContext context, ClcLocalizable localization) {
		super(context, localization);
		addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
		// The amino acid channel is registered before the annotated variant channel.
		addOutputChannel(AMINO_ACID_CHANNEL.createDefaultOutputChannel());
		addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
	}

	public AminoAcidChangeAlgo(ApplicationContext context) {
		this(context, null);
	}

	@Override
	protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
		return OUTPUT_CHANNEL;
	}

	public AminoAcidChangeAnnotateParameters createParameters(AlgoParameters parameters) {
		return new AminoAcidChangeAnnotateParameters(parameters);
	}

	@Override
	protected boolean pruneHomozygousReferenceVariants() {
		return false;
	}

	@Override
	protected Iterator<TrackOverlapElement<Variant>> createTrackOverlapIterator(int ownIndex, VariantTracklet in, List<Tracklet<?>> otherTracklets) {
		return AminoAcidChangeTools.createAminoAcidChangeTrackOverlapIterator(in,
				(Tracklet<Feature>) otherTracklets.get(0),
				otherTracklets.size() >= 3 ? (Tracklet<Feature>) otherTracklets.get(2) : null,
				ownIndex);
	}

	@Override
	protected VariantTrack createTrack(VariantTrack inputTrack, Activity activity) throws InterruptedException, AlgoException {
		activity.setCurrentActivity("Retrieving parameters");
		// The CDS track is required, and a null result stops the run with an AlgoException. The
		// transcript track below is optional.
		FeatureTrack annotationTrack = (FeatureTrack) this.annotateParameters.cdsTrack.getClcObject(getApplicationContext());
		if (annotationTrack == null) {
			throw new AlgoException("Could not resolve cds track: " + this.annotateParameters.cdsTrack);
		}
		FeatureTrack transcriptTrack = (FeatureTrack) this.annotateParameters.transcriptTrack.getClcObject(getApplicationContext());
		// The list is raw because it holds both FeatureTrack and VariantTrack objects. Its order
		// decides the indices that createTrackOverlapIterator reads.
		List featureTracks = new ArrayList<>();
		featureTracks.add(annotationTrack);
		featureTracks.add(inputTrack);
		if (transcriptTrack != null) {
			featureTracks.add(transcriptTrack);
		}
		// Runs the overlap over the collected tracks, using the widest flanking margin and this
		// object as the variant processor.
		VariantTrack basicTrack = createTrack(inputTrack,
				featureTracks,
				maxFlankingBases(),
				this,
				activity);
		// The shifted copy is always built and recorded, even when the basic track is returned.
		// calculate later uses the first recorded copy to build the amino acid track.
		VariantTrack variantTrack = new ShiftedVariantTrackGenerator().createShiftedVariantTrack(basicTrack,
				this.sequenceTrack);
		this.variantTracks.add(variantTrack);
		// Only an explicit TRUE returns the shifted track. FALSE or null both return the basic
		// track.
		if (Boolean.TRUE.equals(this.annotateParameters.outputHgvsCompliantVariantTrack.get())) {
			return variantTrack;
		}
		return basicTrack;
	}

	/**
	 * Returns the larger of the upstream and downstream flanking bases, but at least two.
	 */
	private int maxFlankingBases() {
		return Math.max(2, Math.max(this.flankingSettings.getDownstreamFlankingBases(),
				this.flankingSettings.getUpstreamFlankingBases()));
	}

	@Override
	public void calculate(OutputHandler h, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
		Activity activity = getActivity();
		// The overlap phase gets 30% of the progress. After super.calculate returns, the progress
		// is set to 0.30 and the remaining 70% goes to building the amino acid track.
		setActivity(activity.getChildActivity(0.3));
		this.annotateParameters = createParameters(getParameters());
		// The sequence track must resolve, because createTrack and processVariant both read it
		// through this field.
		this.sequenceTrack = (SymbolTrack) this.annotateParameters.sequenceTrack.getClcObject(getApplicationContext());
		FeatureTrack transcriptTrack = (FeatureTrack) this.annotateParameters.transcriptTrack.getClcObject(getApplicationContext());
		if (sequenceTrack == null) {
			throw new AlgoException("Could not resolve sequence track: " + this.annotateParameters.sequenceTrack);
		}
		this.translator = this.annotateParameters.geneticCode.getCodeNotNull().translator;
		this.filterSynonymous = this.annotateParameters.filterSynonymous.get();
		this.filterEmptyCds = this.annotateParameters.filterEmptyCdsRegions.get();
		this.variantTracks = new ArrayList<>();
		this.prioritizedTranscript = Boolean.TRUE.equals(this.annotateParameters.prioritizedTranscript.get());
		// A missing flanking value counts as zero bases, so unset parameters give a
		// GeneFlankingSettings of 0 and 0.
		int upstreamBases = intOrZero(this.annotateParameters.upstreamFlankingBases.get());
		int downstreamBases = intOrZero(this.annotateParameters.downstreamFlankingBases.get());
		this.flankingSettings = new GeneFlankingSettings(upstreamBases, downstreamBases);
		try {
			super.calculate(h, callableExecutor);
			activity.setProgress(0.30);
			setActivity(activity.getChildActivity(0.7));
			FeatureTrack annotationTrack = (FeatureTrack) this.annotateParameters.cdsTrack.getClcObject(getApplicationContext());
			// An empty list here means the pass never reached createTrack. The amino acid track
			// needs at least one annotated variant track.
			if (this.variantTracks.isEmpty()) {
				throw new AlgoException("Expected at least one variant track");
			}
			// Only the first recorded shifted track feeds the amino acid track, even if more than
			// one was recorded.
			VariantTrack variantTrack = this.variantTracks.iterator().next();
			AminoAcidTrack track = CreateAminoAcidTrackTool.createAminoAcidTrack(h,
					this,
					this.translator,
					this.sequenceTrack,
					annotationTrack,
					variantTrack,
					transcriptTrack,
					getActivity(),
					this.filterEmptyCds,
					this.filterSynonymous,
					this.prioritizedTranscript);
			// The history entry records the parameters and a comment naming the source variant
			// track in quotes, before the track is posted.
			HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(track, this);
			StringBuilder comment = new StringBuilder();
			comment.append("Created amino acid track from " + '\"' + variantTrack.getName() + '\"');
			this.annotateParameters.enrichHistoryEntryWithAllParameters(historyEntry, getApplicationContext());
			historyEntry.setComment(comment.toString());
			track.addHistory(historyEntry);
			post(AMINO_ACID_CHANNEL, h, track);
		} finally {
			// Only an explicit FALSE releases the shifted copies, because in that case createTrack
			// returned the basic tracks instead.
			if (Boolean.FALSE.equals(this.annotateParameters.outputHgvsCompliantVariantTrack.get())) {
				for (VariantTrack variantTrack : this.variantTracks) {
					//increase then decrease the usage so the unused track is released
					variantTrack.increaseUsage();
					variantTrack.decreaseUsage();
				}
			}
			// Clearing the list drops the references to the shifted tracks once the run ends,
			// whether it succeeded or threw.
			this.variantTracks = null;
		}
	}

	@Override
	public Variant processVariant(TrackItem<Variant> variantItem, List<Iterator<TrackItem<?>>> others) {
		Chromosome chromosome = variantItem.getTracklet().getChromosome();
		SymbolSource sequenceSource = this.sequenceTrack.getTracklet(chromosome).asSymbolSource();
		AminoAcidChangeTools.TrackletAnnotator annotator;
		// With prioritization on, the annotator takes the flanking settings. Without it, the plain
		// annotator is used.
		if (this.prioritizedTranscript) {
			annotator = new AminoAcidChangeTools.PrioritizedTranscriptVariantTrackletAnnotator(this.flankingSettings);
		} else {
			annotator = new AminoAcidChangeTools.VariantTrackletAnnotator();
		}
		// The holder starts as a copy made by the annotator, and
		// AminoAcidChangeTools.processVariant fills in its annotations.
		Variant annotatedVariant = (Variant) annotator.createVariantHolder(variantItem.get());
		Boolean codingChange = AminoAcidChangeTools.processVariant(variantItem,
				sequenceSource,
				new AminoAcidChangeTools.TrackParameters(others),
				this.translator,
				annotator,
				annotatedVariant,
				this.flankingSettings);
		// Returning null leaves the variant out of the output. This happens when filterSynonymous
		// is set and the result is TRUE or null. Only a FALSE result keeps the variant under that
		// filter.
		if (this.filterSynonymous && codingChange != Boolean.FALSE) {
			return null;
		}
		return annotatedVariant;
	}

	@Override
	public void checkParametersAndInput(Target<String> target) {
		// Parameters are read again here instead of through annotateParameters, since this check
		// can run before calculate has set that field.
		super.checkParametersAndInput(target);
		AminoAcidChangeAnnotateParameters params = createParameters(getParameters());
		Boolean prioritizedTranscript = params.prioritizedTranscript.get();
		if (Boolean.TRUE.equals(prioritizedTranscript)) {
			checkTranscriptTrack(params, target);
		}
	}

	/**
	 * A transcript track that does not resolve adds TRANSCRIPT_REQUIRED_MSG. A track that does
	 * resolve is checked for priorities.
	 */
	private void checkTranscriptTrack(AminoAcidChangeAnnotateParameters params, Target<String> target) {
		FeatureTrack track = (FeatureTrack) params.transcriptTrack.getClcObject(getApplicationContext());
		if (track != null) {
			checkPriorities(track, target);
		} else {
			target.put(TRANSCRIPT_REQUIRED_MSG);
		}
	}

	private void checkPriorities(FeatureTrack track, Target<String> target) {
		// Stops at the first feature on any chromosome that has a priority. The message is added
		// only after every feature of every chromosome has been scanned without finding one.
		for (Chromosome chromosome : track.getGenome()) {
			TrackCursor<Feature> cursor = track.getTracklet(chromosome).getCursor();
			while (cursor.hasNext()) {
				Feature feature = cursor.next().get();
				Number priority = PrioritizedTranscriptTools.getPriority(feature);
				if (priority != null) {
					return;
				}
			}
		}
		target.put(NO_PRIORITIES_MSG);
	}

	@Override
	protected String getOutputTag() {
		return "AAC";
	}

	public String getName() {
		return getString(NAME_KEY, DISPLAY_NAME);
	}

	public String getClassKey() {
		return TYPE_KEY;
	}

	public double getVersion() {
		return 3.0;
	}

	/**
	 * Unboxes a possibly null Integer parameter. For example, null gives 0 and 7 gives 7.
	 */
	private static int intOrZero(Integer number) {
		return number == null ? 0 : number;
	}

	@Override
	public AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return createParameters(parameters);
	}
}
