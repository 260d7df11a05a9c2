/*
 * Builds consensus sequences by applying the variants of a variant track to a reference, which is
 * either a symbol track or a nucleotide sequence source, one chromosome at a time. For each
 * chromosome the variants are filtered by frequency, optional ignore regions are added as
 * ambiguous stretches, and overlapping entries are merged into clusters. The result is wrapped
 * together with the reference symbols in a MergeVariantsSymbolSource and handed to each active
 * output consumer. After all chromosomes are done, each consumer is finished into a symbol track
 * or a sequence list, then named and posted. A TemporaryObjectManager tracks every intermediate
 * list, builder and tracklet, and it disposes whatever is still registered once the run ends.
 */
package com.zalvevio.genomics.base.algo.consensusfromvariants;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.workflow.sample.FirstInputObjectSampleNameSource;
import com.zalvevio.api.clc.workflow.sample.SampleNameSource;
import com.zalvevio.api.clc.workflow.sample.SampleNameSourceSettableAlgo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the sample name source as instance state, and every chromosome's merged symbol source
 * reads its sample name from it.
 */
@NonExclusive
public class ConsensusSequenceFromVariantTrackAlgo extends Algo implements DefaultPermissionController, SampleNameSourceSettableAlgo {
	/**
	 * Returned by getClassKey, while NAME and VERSION below are returned by getName and
	 * getVersion.
	 */
	public static final String ID = "consensus_from_variants";
	public static final String NAME = "Create Consensus Sequences from Variants";
	public static final double VERSION = 1;
	public static long algoVersionUID = -4246540877841679131L;
	/**
	 * This is the only input channel, and getInput is cast to VariantTrack in both validation and
	 * calculation.
	 */
	public static final ChannelDescription<VariantTrack> VARIANT_TRACK_INPUT = ChannelDescription.create("Variant track", VariantTrack.class, "variantTrack", Multiplicity.ONE);
	public static final String SYMBOL_TRACK_OUTPUT_NAME = "Consensus Sequence Track";
	/**
	 * Each tag equals its output name and is appended to the variant track's name in finishAndPost
	 * to name the posted object.
	 */
	public static final String SYMBOL_TRACK_TAG = SYMBOL_TRACK_OUTPUT_NAME;
	public static final ChannelDescription<SymbolTrack> SYMBOL_TRACK_OUTPUT = ChannelDescription.create(SYMBOL_TRACK_OUTPUT_NAME, SymbolTrack.class, "symbolTrackOutput");
	public static final String SEQUENCES_OUTPUT_NAME = "Consensus Sequence List";
	public static final String SEQUENCES_TAG = SEQUENCES_OUTPUT_NAME;
	public static final ChannelDescription<NucleotideSequenceSource> SEQUENCES_OUTPUT = ChannelDescription.create(SEQUENCES_OUTPUT_NAME, NucleotideSequenceSource.class, "sequencesOutput");
	/**
	 * The same sequence type is used both to count basic sequences in checkParametersAndInput and
	 * to iterate them in calculateFromSequenceSource, so the validated count matches the pairing
	 * done later.
	 */
	private static final SequenceType SEQUENCE_TYPE = SequenceType.ALL;
	/**
	 * Frequencies are compared as fractions (percent divided by 100), so 1 here means a variant
	 * with no frequency is treated as fully present and bypasses every frequency filter.
	 */
	private static final double FREQUENCY_WHEN_MISSING = 1;
	/**
	 * Replaced through setSampleNameSource, and its getSampleName is read again for each
	 * chromosome.
	 */
	private SampleNameSource sampleNameSource = new FirstInputObjectSampleNameSource(this);

	public ConsensusSequenceFromVariantTrackAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		// Registers one input and two outputs; alignParametersToChannelUse later turns each output
		// on or off depending on whether its channel is used.
		addInputChannel(VARIANT_TRACK_INPUT.createDefaultInputChannel());
		addOutputChannel(SYMBOL_TRACK_OUTPUT.createDefaultOutputChannel());
		addOutputChannel(SEQUENCES_OUTPUT.createDefaultOutputChannel());
	}

	@Override
	protected ConsensusSequenceFromVariantTrackParameters getInterpreter(AlgoParameters parameters) {
		return new ConsensusSequenceFromVariantTrackParameters(parameters);
	}

	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
		super.alignParametersToChannelUse(usedChannels, alignmentProblems);
		// Set the output expectations from the output channels in use
		final ConsensusSequenceFromVariantTrackParameters interpreter = getInterpreter(getParameters());
		// The two flags follow the connected output channels, and calculate builds a consumer only
		// for a flag that is set, so an unused output is never built.
		interpreter.createSequenceTrack.put(usedChannels.contains(SYMBOL_TRACK_OUTPUT));
		interpreter.createSequenceList.put(usedChannels.contains(SEQUENCES_OUTPUT));
	}

	@Override
	public String getClassKey() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}

	@Override
	public void checkParametersAndInput(Target<String> problems) {
		super.checkParametersAndInput(problems);
		// Input genome is the reference frame: the reference and the optional ignore track must
		// both match it.
		final VariantTrack variantTrack = (VariantTrack) getInput();
		final Genome variantTrackGenome = variantTrack.getGenome();
		final ConsensusSequenceFromVariantTrackParameters params = getInterpreter(getParameters());
		final ClcObject references = params.references.getClcObject(getApplicationContext());
		// A symbol track reference only needs a compatible genome; its per-chromosome tracklets
		// are fetched by chromosome in calculateFromSymbolTracklet.
		if (references instanceof SymbolTrack) {
			final SymbolTrack symbolTrack = (SymbolTrack) references;
			final Genome symbolTrackGenome = symbolTrack.getGenome();
			if (!variantTrackGenome.isCompatible(symbolTrackGenome)) {
				problems.put("Variant and genome tracks are incompatible");
			}
		} else if (references instanceof NucleotideSequenceSource) {
			final NucleotideSequenceSource nss = (NucleotideSequenceSource) references;
			final BasicSequenceAccessor bsAccessor = nss.getBasicSequenceAccessor();
			final long bsCount = bsAccessor.getBasicSequenceCount(SEQUENCE_TYPE);
			// The counts must match exactly, because sequences are later paired with chromosomes
			// purely by iteration order, not by name.
			if (bsCount != variantTrackGenome.size()) {
				problems.put("Variant and sequences are incompatible (different count: " + variantTrackGenome.size() + " vs " + bsCount);
			} else {
				final Iterator<BasicSequence> bsIterator = bsAccessor.getBasicSequenceIterator(SEQUENCE_TYPE);
				final Iterator<Chromosome> chrIterator = variantTrackGenome.iterator();
				// The counts are equal here, so chrIterator.next never runs out; each pair with
				// differing lengths is reported separately, and checking continues after a
				// mismatch.
				while (bsIterator.hasNext()) {
					final BasicSequence bs = bsIterator.next();
					final Chromosome chr = chrIterator.next();
					if (bs.getLength() != chr.getLength()) {
						problems.put("Variant and sequences are incompatible (at " + chr.getName() + ": " + chr.getLength() + " vs " + bs.getLength());
					}
				}
			}
		} else {
			// Any other reference type is thrown as an exception rather than reported as a
			// problem.
			throw new UnsupportedOperationException("Unexpected reference type " + references);
		}
		// Ignore track is optional; null means no regions are masked, and the same parameter is
		// read again per chromosome in getVariantsIncludeOverlapping.
		final FeatureTrack ignoreRegionTrack = (FeatureTrack) params.ignoreRegionTrack.getClcObject(getApplicationContext());
		if (ignoreRegionTrack != null) {
			final Genome regionTrackGenome = ignoreRegionTrack.getGenome();
			if (!variantTrackGenome.isCompatible(regionTrackGenome)) {
				problems.put("Variant and feature tracks are incompatible");
			}
		}
	}

	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		// Order matters here: consumers are created first, then every chromosome is fed to them,
		// and only then is each consumer finished and posted.
		final ConsensusSequenceFromVariantTrackParameters p = getInterpreter(getParameters());
		final VariantTrack variantTrack = (VariantTrack) getInput();
		final TemporaryObjectManager tom = new TemporaryObjectManager();
		final ClcObject references = p.references.getClcObject(getApplicationContext());
		final Activity activity = getActivity();
		try {
			// Prepare the output consumers
			final Collection<OutputConsumer> outputConsumers = new ArrayList<>();
			final SymbolTrackOutputConsumer symbolTrackOutputConsumer;
			// If both flags are false, the consumer list stays empty, variants are still gathered
			// per chromosome, and nothing is built or posted.
			if (p.createSequenceTrack.get()) {
				symbolTrackOutputConsumer = new SymbolTrackOutputConsumer(variantTrack, tom);
				outputConsumers.add(symbolTrackOutputConsumer);
			} else symbolTrackOutputConsumer = null;
			final SequenceListOutputConsumer sequenceListOutputConsumer;
			if (p.createSequenceList.get()) {
				sequenceListOutputConsumer = new SequenceListOutputConsumer(tom);
				outputConsumers.add(sequenceListOutputConsumer);
			} else sequenceListOutputConsumer = null;
			// Create consensus
			if (references instanceof SymbolTrack) {
				final SymbolTrack symbolTrack = (SymbolTrack) references;
				calculateFromSymbolTrack(handler, variantTrack, symbolTrack, p, tom, activity, outputConsumers);
			} else if (references instanceof NucleotideSequenceSource) {
				final NucleotideSequenceSource sequenceSource = (NucleotideSequenceSource) references;
				calculateFromSequenceSource(handler, variantTrack, sequenceSource, p, tom, activity, outputConsumers);
			} else {
				throw new UnsupportedOperationException("Unexpected reference type " + references);
			}
			// The symbol track is posted before the sequence list when both are requested.
			if (symbolTrackOutputConsumer != null) {
				final SymbolTrack symbolTrack = symbolTrackOutputConsumer.finishSymbolTrack();
				finishAndPost(variantTrack, symbolTrack, SYMBOL_TRACK_TAG, handler, SYMBOL_TRACK_OUTPUT);
			}
			if (sequenceListOutputConsumer != null) {
				final NucleotideSequenceList sequenceList = sequenceListOutputConsumer.finishSequenceList();
				finishAndPost(variantTrack, sequenceList, SEQUENCES_TAG, handler, SEQUENCES_OUTPUT);
			}
		} finally {
			// Runs even when an exception or cancellation stops the run, and disposes everything
			// still registered; objects handed to the caller were deregistered before this point,
			// so they survive.
			tom.disposeAll();
		}
	}

	@Override
	public void setSampleNameSource(SampleNameSource sampleNameSource) {
		this.sampleNameSource = sampleNameSource;
	}

	/**
	 * Sets the name and history inside a no-undo block and then posts to the given channel; the
	 * name is the variant track's name combined with the tag.
	 */
	private <T extends ClcObject> void finishAndPost(VariantTrack variantTrack, T output, String tag, OutputHandler handler, ChannelDescription<T> channel) throws InterruptedException, AlgoException {
		final String name = AlgoOutputNamingTools.createExtraTaggedName(variantTrack.getName(), tag);
		output.startNoUndoBlock();
		output.setName(name);
		final HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(this);
		output.addHistory(historyEntry);
		output.endNoUndoBlock();
		post(channel, handler, output);
	}

	private void calculateFromSymbolTrack(OutputHandler handler, VariantTrack variantTrack, SymbolTrack references, ConsensusSequenceFromVariantTrackParameters p, TemporaryObjectManager tom, Activity activity, Collection<? extends OutputConsumer> outputConsumers) throws InterruptedException {
		final Genome genome = variantTrack.getGenome();
		// Chromosomes are processed in genome order, and each gets an equal share of progress, for
		// example 0.25 each for four chromosomes.
		for (Chromosome chr : genome) {
			// Cancellation is checked between chromosomes, before any work starts on the next one.
			activity.checkStop();
			activity.setCurrentActivity("Creating consensus sequence for " + chr.getName());
			final Activity chrActivity = activity.getChildActivity(1.0d / genome.size());
			calculateFromSymbolTracklet(handler, variantTrack, references, chr, p, tom, chrActivity, outputConsumers);
		}
	}

	private void calculateFromSymbolTracklet(OutputHandler handler, VariantTrack variantTrack, SymbolTrack references, Chromosome chr, ConsensusSequenceFromVariantTrackParameters p, TemporaryObjectManager tom, Activity activity, Collection<? extends OutputConsumer> outputConsumers) throws InterruptedException {
		// Half of a chromosome's progress goes to gathering variants and half to the consumers.
		final double variantsRelativeProgress = 0.5d;
		final Activity variantsActivity = activity.getChildActivity(variantsRelativeProgress);
		// The alphabet comes from the reference, so the ambiguous symbols produced for variants
		// and ignore regions use the reference's symbol indices.
		final Alphabet alphabet = references.getAlphabet();
		final IoList<? extends VariantDef> variants = getVariants(variantTrack, chr, p, alphabet, handler, tom, variantsActivity);
		// The variant list is registered until every consumer has read from the symbol source
		// built on it, and it is disposed only afterwards.
		tom.registerCleanupable(variants);
		final SymbolTracklet symbolTracklet = references.getTracklet(chr);
		final SymbolSource mainSymbolSource = symbolTracklet.asSymbolSource();
		final MergeVariantsSymbolSource symbolSource = new MergeVariantsSymbolSource(variants, mainSymbolSource, sampleNameSource.getSampleName());
		final Activity consumersActivity = activity.getChildActivity(1 - variantsRelativeProgress);
		consumeSymbolSource(symbolSource, consumersActivity, outputConsumers);
		tom.disposeCleanupable(variants);
		// Marks the chromosome as complete even if the child activities did not report full
		// progress.
		activity.setProgress(1.0);
	}

	/**
	 * Each consumer gets an equal slice of progress (0.5 each when both outputs are on) and
	 * receives the same symbol source in turn.
	 */
	private void consumeSymbolSource(MergeVariantsSymbolSource symbolSource, Activity activity, Collection<? extends OutputConsumer> outputConsumers) throws InterruptedException {
		for (OutputConsumer outputConsumer : outputConsumers) {
			final Activity consumeActivity = activity.getChildActivity(1.0d / outputConsumers.size());
			outputConsumer.consumeOnChromosome(symbolSource, consumeActivity);
			consumeActivity.setProgress(1.0);
		}
	}

	/**
	 * Pairs each chromosome with the next basic sequence without calling hasNext, which relies on
	 * checkParametersAndInput having confirmed equal counts and lengths.
	 */
	private void calculateFromSequenceSource(OutputHandler handler, VariantTrack variantTrack, NucleotideSequenceSource references, ConsensusSequenceFromVariantTrackParameters p, TemporaryObjectManager tom, Activity activity, Collection<? extends OutputConsumer> outputConsumers) throws InterruptedException {
		final Genome genome = variantTrack.getGenome();
		final Iterator<Chromosome> chrIterator = genome.iterator();
		final Iterator<BasicSequence> bsIterator = references.getBasicSequenceAccessor().getBasicSequenceIterator(SEQUENCE_TYPE);
		while (chrIterator.hasNext()) {
			final Chromosome chr = chrIterator.next();
			final BasicSequence bs = bsIterator.next();
			activity.checkStop();
			activity.setCurrentActivity("Creating consensus sequence for " + chr.getName());
			final Activity chrActivity = activity.getChildActivity(1.0d / genome.size());
			calculateFromSequenceSourceOnChromosome(variantTrack, chr, bs, p, handler, tom, chrActivity, outputConsumers);
		}
	}

	/**
	 * Matches calculateFromSymbolTracklet, except that the paired basic sequence serves as both
	 * the reference symbols and the alphabet source.
	 */
	private void calculateFromSequenceSourceOnChromosome(VariantTrack variantTrack, Chromosome chr, BasicSequence referenceSequence, ConsensusSequenceFromVariantTrackParameters p, OutputHandler handler, TemporaryObjectManager tom, Activity activity, Collection<? extends OutputConsumer> outputConsumers) throws InterruptedException {
		final Alphabet alphabet = referenceSequence.getAlphabet();
		final double variantsRelativeProgress = 0.5d;
		final Activity variantsActivity = activity.getChildActivity(variantsRelativeProgress);
		final IoList<? extends VariantDef> variants = getVariants(variantTrack, chr, p, alphabet, handler, tom, variantsActivity);
		tom.registerCleanupable(variants);
		final MergeVariantsSymbolSource symbolSource = new MergeVariantsSymbolSource(variants, referenceSequence, sampleNameSource.getSampleName());
		final Activity consumersActivity = activity.getChildActivity(1 - variantsRelativeProgress);
		consumeSymbolSource(symbolSource, consumersActivity, outputConsumers);
		tom.disposeCleanupable(variants);
	}

	/**
	 * Two stages, each half of this activity, so each takes a quarter of the chromosome's
	 * progress: collect and filter, then merge overlaps.
	 */
	private IoList<? extends VariantDef> getVariants(VariantTrack variantTrack, Chromosome chr, ConsensusSequenceFromVariantTrackParameters p, Alphabet alphabet, OutputHandler handler, TemporaryObjectManager tom, Activity activity) throws InterruptedException {
		final double relativeProgress = 0.5d;
		final Activity withOverlappingActivity = activity.getChildActivity(relativeProgress);
		final IoList<? extends VariantDef> withOverlapping = getVariantsIncludeOverlapping(variantTrack, chr, p, alphabet, handler, tom, withOverlappingActivity);
		// The unmerged list is kept registered only while merging and is disposed right after, so
		// only the merged list outlives this method.
		tom.registerCleanupable(withOverlapping);
		final Activity mergeOverlappingActivity = activity.getChildActivity(1 - relativeProgress);
		final IoList<? extends VariantDef> result = mergeOverlappingVariants(chr, withOverlapping, alphabet, tom, mergeOverlappingActivity);
		tom.disposeCleanupable(withOverlapping);
		return result;
	}

	private IoList<? extends VariantDef> getVariantsIncludeOverlapping(VariantTrack variantTrack, Chromosome chr, ConsensusSequenceFromVariantTrackParameters p, Alphabet alphabet, OutputHandler handler, TemporaryObjectManager tom, Activity activity) throws InterruptedException {
		final VariantTracklet variantTracklet = variantTrack.getTracklet(chr);
		// The list is registered while it is being filled so that a failure mid-way still disposes
		// it; it is deregistered before returning so the caller owns it.
		final IoList<VariantDef> result = new DefaultIoList<>();
		tom.registerCleanupable(result);
		final IoListBuffer<VariantDef> buffer = new IoListBuffer<>(result);
		final TrackCursor<Variant> cursor = variantTracklet.getCursor();
		int totalVariantCount = 0;
		int missingFrequencyCount = 0;
		int passingFrequencyCount = 0;
		int passingNoiseFrequencyCount = 0;
		final double minimumFrequency = p.minimumFrequency.get();
		final double ambiguityThresholdFrequency = p.ambiguityThresholdFrequency.get();
		final boolean ignoreFs = p.ignoreFrameshiftVariants.get();
		final double minimumFsFrequency = p.minimumFrequencyForFrameshift.get();
		activity.setCurrentActivity("Getting variants on " + chr.getName());
		while (cursor.hasNext()) {
			final TrackItem<Variant> item = cursor.next();
			final Variant variant = item.get();
			totalVariantCount++;
			final SequenceAlteration alteration = variant.getSequenceAlteration();
			// Reference alterations are skipped but still counted in the total reported below.
			if (alteration instanceof ReferenceSequenceAlteration) continue; // Ref, ignore
			// Variants that are not MappingVariant have no frequency; they are kept at full
			// frequency and counted as missing-frequency variants.
			if (!(variant instanceof MappingVariant)) {
				buffer.add(new SequenceAlternationVariantDef(alteration, FREQUENCY_WHEN_MISSING));
				missingFrequencyCount++;
				continue; // No frequency, ignore frequency filters
			}
			final MappingVariant mappingVariant = (MappingVariant) variant;
			Double frequency = mappingVariant.getFrequency();
			if (frequency == null) {
				buffer.add(new SequenceAlternationVariantDef(alteration, FREQUENCY_WHEN_MISSING));
				missingFrequencyCount++;
				continue; // No frequency, ignore frequency filters
			}
			// Converts percent to a fraction, so a stored 35 becomes 0.35 and is compared against
			// fractional thresholds.
			frequency = frequency / 100d;
			// mainLength is the reference span and variantLength is the number of alternative
			// symbols; equal lengths, such as a single-base substitution with 1 and 1, mean no
			// length change.
			final int mainLength = alteration.getEnd() - alteration.getStart();
			final int variantLength = alteration.getAlternativeSymbols().length;
			if (mainLength == variantLength) {
				// A same-length variant at or above the minimum is applied as is, one between the
				// ambiguity threshold and the minimum becomes an ambiguous definition, and one
				// below both is dropped; for example, with a minimum of 0.7 and a threshold of
				// 0.2, 0.35 becomes ambiguous and 0.1 is dropped.
				if (frequency >= minimumFrequency) {
					buffer.add(new SequenceAlternationVariantDef(alteration, frequency));
					passingFrequencyCount++;
				} else if (frequency >= ambiguityThresholdFrequency) {
					buffer.add(new AmbiguousVariantDef(alteration, alphabet));
					passingNoiseFrequencyCount++;
				} // else below noise threshold, ignore
			} else {
				// A length change that is not a multiple of three counts as a frameshift; a 2-base
				// deletion gives -2 % 3 = -2 (Java keeps the sign, but the result is still
				// non-zero), while a 3-base deletion gives 0.
				final boolean frameshifting = (variantLength - mainLength) % 3 != 0;
				// Frameshifts use their own threshold and are always dropped when ignoreFs is set;
				// length-changing variants below their threshold are dropped, never made
				// ambiguous.
				if ((frameshifting && !ignoreFs && frequency >= minimumFsFrequency)
						||
						(!frameshifting && frequency >= minimumFrequency)) {
					buffer.add(new SequenceAlternationVariantDef(alteration, frequency));
					passingFrequencyCount++;
				}
			}
		}
		activity.checkStop();
		// The buffer is flushed so every buffered definition is written to result before ignore
		// regions are appended or the list is read.
		buffer.flush();
		final FeatureTrack ignoreRegionTrack = (FeatureTrack) p.ignoreRegionTrack.getClcObject(getApplicationContext());
		if (ignoreRegionTrack != null) {
			activity.setCurrentActivity("Getting regions to ignore on " + chr.getName());
			// Ignored regions are filled with the alphabet's most ambiguous symbol across their
			// whole span.
			final byte ambiguousSymbol = alphabet.getMostAmbiguousSymbolIndex();
			final FeatureTracklet ignoreRegionTracklet = ignoreRegionTrack.getTracklet(chr);
			final Iterator<Feature> featureIterator = ignoreRegionTracklet.asFeatureIterable().getFeatureIterator();
			while (featureIterator.hasNext()) {
				final Feature feature = featureIterator.next();
				final Region region = feature.getRegion();
				final Iterator<Interval> intervalIterator = region.getIntervalIterator();
				while (intervalIterator.hasNext()) {
					final Interval interval = intervalIterator.next();
					// Each interval of each feature becomes its own ambiguous definition; for
					// example, an interval whose first position has min 100 and whose last has max
					// 150 gives start 100, end 150 and length 50.
					final int mainStartPosition = interval.getFirstPos().getMin();
					final int mainEndPosition = interval.getLastPos().getMax();
					final int length = mainEndPosition - mainStartPosition;
					buffer.add(new AmbiguousVariantDef(mainStartPosition, mainEndPosition, length, ambiguousSymbol));
				}
			}
			activity.checkStop();
			buffer.flush();
			// Sort since the ignored regions were appended after the variants
			activity.setCurrentActivity("Sorting variants on " + chr.getName());
			// The merge step only compares each entry with the current cluster's end, so it needs
			// start order; without an ignore track no sort runs, and the list keeps the cursor's
			// order.
			result.sort((v1, v2) -> Integer.compare(v1.getMainStartPosition(), v2.getMainStartPosition()));
		}
		// Status messages are posted per chromosome, and counts that stay zero are not reported.
		handler.postStatus("Traversed " + totalVariantCount + " on " + variantTracklet.getChromosome().getName(), this);
		if (missingFrequencyCount > 0) {
			handler.postStatus(missingFrequencyCount + " variants were included because they were missing filters", this);
		}
		if (passingFrequencyCount > 0) {
			handler.postStatus(passingFrequencyCount + " variants passed frequency filter", this);
		}
		if (passingNoiseFrequencyCount > 0) {
			handler.postStatus(passingNoiseFrequencyCount + " variants passed the noise frequency filter", this);
		}
		// Ownership passes to the caller, which registers the list again and disposes it when
		// done.
		tom.deregisterCleanupable(result);
		return result;
	}

	private IoList<? extends VariantDef> mergeOverlappingVariants(Chromosome chr, IoList<? extends VariantDef> variants, Alphabet alphabet, TemporaryObjectManager tom, Activity activity) {
		// Same ownership pattern as the collection step: registered while filling, deregistered on
		// return.
		final IoList<VariantDef> result = new DefaultIoList<>();
		tom.registerCleanupable(result);
		final IoListBuffer<VariantDef> buffer = new IoListBuffer<>(result);
		activity.setCurrentActivity("Handling overlapping variants on " + chr.getName());
		VariantDefCluster currentCluster = null;
		final byte ambiguousSymbol = alphabet.getMostAmbiguousSymbolIndex();
		// A single start-ordered sweep groups entries into clusters, and an empty input leaves
		// currentCluster null and returns an empty list.
		for (VariantDef variant : variants) {
			if (currentCluster == null) {
				currentCluster = new VariantDefCluster(variant);
			} else {
				final int mainEndPosition = currentCluster.getMainEndPosition();
				// The comparison is strict, so a variant starting exactly at the cluster's end
				// (for example start 105 against end 105) opens a new cluster, while start 104
				// joins.
				if (variant.getMainStartPosition() < mainEndPosition) {
					currentCluster.add(variant);
				} else { // Close old cluster first
					// Each closed cluster is flattened with the alphabet's most ambiguous symbol,
					// and its results are written in cluster order.
					final Collection<VariantDef> merged = currentCluster.getMerged(ambiguousSymbol);
					for (VariantDef each : merged) {
						buffer.add(each);
					}
					// Now create the new cluster
					currentCluster = new VariantDefCluster(variant);
				}
			}
		}
		// Add the last cluster if available
		if (currentCluster != null) {
			// Without this step the final cluster of the chromosome would be lost, because
			// clusters are otherwise flushed only when a later variant opens a new one.
			final Collection<VariantDef> merged = currentCluster.getMerged(ambiguousSymbol);
			for (VariantDef each : merged) {
				buffer.add(each);
			}
		}
		buffer.flush();
		tom.deregisterCleanupable(result);
		return result;
	}

	/**
	 * Called once per chromosome in genome order, each time with that chromosome's merged symbol
	 * source.
	 */
	private interface OutputConsumer {
		void consumeOnChromosome(MergeVariantsSymbolSource symbolSource, Activity activity) throws InterruptedException;
	}

	private static class SymbolTrackOutputConsumer implements OutputConsumer {
		/**
		 * Holds one consensus tracklet per consumed chromosome, in order, until finishSymbolTrack
		 * builds the track.
		 */
		private final List<SymbolTracklet> consensusSymbolTracklets = new ArrayList<>();
		private final VariantTrack variantTrack;
		private final TemporaryObjectManager tom;
		/**
		 * Taken from the first consumed chromosome and used as the alphabet of the whole output
		 * track.
		 */
		private Alphabet anyAlphabet;

		public SymbolTrackOutputConsumer(VariantTrack variantTrack, TemporaryObjectManager tom) {
			this.variantTrack = variantTrack;
			this.tom = tom;
		}

		@Override
		public void consumeOnChromosome(MergeVariantsSymbolSource symbolSource, Activity activity) throws InterruptedException {
			final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
			final Chromosome chromosome = symbolSource.getChromosome();
			final BulkByteIterator symbols = symbolSource.getSymbolIterator();
			final Alphabet alphabet = symbolSource.getAlphabet();
			// The consensus tracklet is built from the symbol source's own chromosome, so the
			// output genome is made of these chromosomes rather than the input's.
			final SymbolTracklet consensusSymbolTracklet = trackFactory.createSymbolTracklet(chromosome, symbols, alphabet, activity);
			consensusSymbolTracklets.add(consensusSymbolTracklet);
			// Each tracklet stays registered with the manager until it is handed to the builder,
			// so a failure before finishing disposes it.
			tom.registerClcObject(consensusSymbolTracklet);
			if (anyAlphabet == null) anyAlphabet = alphabet;
		}

		public SymbolTrack finishSymbolTrack() {
			// LinkedHashSet keeps the order in which tracklets were consumed and drops repeated
			// chromosomes.
			final Set<Chromosome> consensusChromosomes = new LinkedHashSet<>();
			for (SymbolTracklet consensusSymbolTracklet : consensusSymbolTracklets) {
				final Chromosome consensusChromosome = consensusSymbolTracklet.getChromosome();
				consensusChromosomes.add(consensusChromosome);
			}
			final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
			// The new genome takes the input genome's name with " consensus" appended.
			final Genome consensusGenome = new Genome(variantTrack.getGenome().getName() + " consensus", consensusChromosomes);
			// finishAndPost later sets the posted track's name.
			final SymbolTrackBuilder symbolTrackBuilder = trackFactory.createSymbolTrackBuilder("to-be-set", consensusGenome, anyAlphabet);
			tom.registerCleanupable(symbolTrackBuilder);
			for (SymbolTracklet consensusSymbolTracklet : consensusSymbolTracklets) {
				symbolTrackBuilder.add(consensusSymbolTracklet);
				// Give ownership to the builder
				tom.deregisterClcObject(consensusSymbolTracklet);
			}
			final SymbolTrack symbolTrack = symbolTrackBuilder.finish();
			// Deregistered only after finish succeeds; if finish throws, the builder stays
			// registered and the final disposeAll cleans it up.
			tom.deregisterCleanupable(symbolTrackBuilder);
			return symbolTrack;
		}
	}

	private static class SequenceListOutputConsumer implements OutputConsumer {
		private final TemporaryObjectManager tom;
		private final SequenceListBuilder sequenceListBuilder;

		public SequenceListOutputConsumer(TemporaryObjectManager tom) {
			this.tom = tom;
			// The builder is registered from construction onward, so a run that fails before
			// finishSequenceList still disposes it.
			sequenceListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
			tom.registerCleanupable(sequenceListBuilder);
		}

		@Override
		public void consumeOnChromosome(MergeVariantsSymbolSource symbolSource, Activity activity) throws InterruptedException {
			// Adds one sequence per chromosome, created directly from the merged symbol source, in
			// the order chromosomes are consumed.
			final Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(symbolSource);
			sequence.startNoUndoBlock();
			sequence.endNoUndoBlock();
			sequenceListBuilder.addSequence(sequence);
		}

		public NucleotideSequenceList finishSequenceList() {
			// Cast to NucleotideSequenceList to match the posted channel's type, after which the
			// builder is released from the manager and the list belongs to the caller.
			final NucleotideSequenceList sequenceList = (NucleotideSequenceList) sequenceListBuilder.finish();
			tom.deregisterCleanupable(sequenceListBuilder);
			return sequenceList;
		}
	}
}
