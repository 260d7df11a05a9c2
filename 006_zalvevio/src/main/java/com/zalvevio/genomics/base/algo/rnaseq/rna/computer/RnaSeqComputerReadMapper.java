/*
 * Maps RNA-seq reads with a read mapper obtained from a provider, and turns the mapper's results
 * into expression counts. mapReads first sets up chromosomes, genes and transcripts in the
 * expression builder, each under its own share of progress. It then hands the mapper an input
 * object that builds reference symbol tracks only when first asked, plus a callback that the
 * mapper calls with its results. The callback makes two passes over the mapped matches to feed the
 * expression builder and passes unmapped reads on to the output handler. The provider's cleanup
 * runs whether mapping succeeds or fails, and the number of mapped matches is returned.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.computer;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.process.NullActivityWithCheckStop;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.clc.base.workflow.control.AlgoParametersMutator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.genomics.base.rnaseq.GivenRnaSeqInputSequenceSource;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputerEmptyInputException;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputerException;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputerUserException;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqContext;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqInputSequenceSource;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqOutputHandler;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqRequirements;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResult;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResultConverter;
import com.zalvevio.api.genomics.base.rnaseq.match.RnaSeqMatchInfoRemapper;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqMappedReadsResult;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqReadMapper;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqReadMapperCallback;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqReadMapperException;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqReadMapperInput;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqReadMapperInstantiateException;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqReadMapperProvider;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqReadMapperUserException;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqUnmappedReadsResult;
import com.zalvevio.api.genomics.base.rnaseq.unmapped.RnaSeqUnmapped;
import com.zalvevio.api.genomics.base.rnaseq.unmapped.RnaSeqUnmappedReceiver;
import com.zalvevio.genomics.base.algo.rnaseq.rna.ReferencesRnaSeq;
import com.zalvevio.genomics.base.algo.rnaseq.rna.Transcripts;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.AbstractRnaExpression;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.CountMatchException;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilder;
import com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.DefaultRnaSeqImplementorReadMapper;
import com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.RnaSeqImplementorInput;
import com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.RnaSeqImplementorReadMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RnaSeqComputerReadMapper implements RnaSeqImplementorReadMapper {

	/**
	 * These four fractions split the parent activity: 0.01 + 0.05 + 0.2 = 0.26, so
	 * MAP_READS_RELATIVE_PROGRESS is 1 - 0.26 = 0.74 and the parts add up to exactly 1.
	 */
	private static final double SETUP_GENES_RELATIVE_PROGRESS = 0.01;
	private static final double SETUP_TRANSCRIPTS_RELATIVE_PROGRESS = 0.05;
	private static final double CALLBACK_RELATIVE_PROGRESS = 0.2;
	private static final double MAP_READS_RELATIVE_PROGRESS = 1 - (SETUP_GENES_RELATIVE_PROGRESS + SETUP_TRANSCRIPTS_RELATIVE_PROGRESS + CALLBACK_RELATIVE_PROGRESS);

	private final RnaSeqReadMapperProvider rnaSeqReadMapperProvider;
	private final RnaSeqOutputHandler outputHandler;

	public RnaSeqComputerReadMapper(RnaSeqReadMapperProvider rnaSeqReadMapperProvider, RnaSeqOutputHandler outputHandler) {
		this.rnaSeqReadMapperProvider = rnaSeqReadMapperProvider;
		this.outputHandler = outputHandler;
	}

	@Override
	public RnaSeqImplementorReadMapper.Output mapReads(RnaSeqImplementorInput input, RnaSeqContext ctx, RnaSeqExpressionBuilder expressionBuilder, Activity activity) throws AlgoException, RnaSeqComputerException, RnaSeqComputerEmptyInputException, InterruptedException {
		TemporaryObjectManager tom = ctx.getTemporaryObjectManager();
		ReferencesRnaSeq references = input.getReferences();
		MessageHandler messageHandler = ctx.getMessageHandler();

		{
			Activity setupGenesActivity = activity.getChildActivity(SETUP_GENES_RELATIVE_PROGRESS);
			// Chromosomes are set up even when genes are excluded, and endActivity still marks the
			// child as complete, so the 0.01 share is always consumed.
			references.setupChromosomes(expressionBuilder);
			if (references.isIncludeGenes()) {
				setDescription(setupGenesActivity, messageHandler, "Setting up genes");
				references.setupGenes(expressionBuilder, setupGenesActivity);
			}
			endActivity(setupGenesActivity);
		}

		// Stays null when transcripts are excluded; ReferenceObjectsSource reads it only under the
		// same isIncludeTranscripts check.
		final Map<Chromosome, SymbolSource> transcriptSourceMap;
		{
			Activity setupTranscriptsActivity = activity.getChildActivity(SETUP_TRANSCRIPTS_RELATIVE_PROGRESS);
			if (references.isIncludeTranscripts()) {
				setDescription(setupTranscriptsActivity, messageHandler, "Setting up transcripts");
				Transcripts transcripts = references.getTranscripts();
				transcriptSourceMap = transcripts.setupTranscriptChromosomes(expressionBuilder);
				transcripts.setupFilteredReferences(expressionBuilder);
			}
			else {
				transcriptSourceMap = null;
			}
			endActivity(setupTranscriptsActivity);
		}

		// Setup is closed only after chromosomes, genes and transcripts are in place, and before
		// the references go to the prepared-references consumer and the ignored or resized feature
		// messages are posted.
		expressionBuilder.doneSetup();
		DefaultRnaSeqImplementorReadMapper.notifyReferencesConsumer(references, expressionBuilder, input.getPreparedReferencesConsumer());
		DefaultRnaSeqImplementorReadMapper.postMessagesForIgnoredAndResizedFeatures(expressionBuilder, ctx);

		// Registering the source with the context's manager means that tracks already built are
		// still disposed by that manager if mapping throws before the explicit disposal below.
		ReferenceObjectsSource referenceObjectsSource = new ReferenceObjectsSource(references, transcriptSourceMap, messageHandler, activity);
		tom.registerCleanupable(referenceObjectsSource);

		Activity mapReadsActivity = startActivity(activity, messageHandler, "Mapping reads", MAP_READS_RELATIVE_PROGRESS);
		// This child gets no description here, because the callback's two sub-activities set their
		// own.
		Activity callbackActivity = activity.getChildActivity(CALLBACK_RELATIVE_PROGRESS);
		RnaSeqReadMapperCallbackImpl callback = new RnaSeqReadMapperCallbackImpl(expressionBuilder, messageHandler, callbackActivity, input.getThreadCount());
		// The input starts without a mutator; a mapper can get a variant that carries one through
		// withAlgoParametersMutator.
		AlgoParametersMutator algoParametersMutator = null;
		RnaSeqReadMapperInput readMapperInput = new RnaSeqReadMapperInputImpl(input, ctx, outputHandler, referenceObjectsSource, references, algoParametersMutator, callback, mapReadsActivity);
		RnaSeqParameters params = input.getParams();
		RnaSeqReadMapper rnaSeqReadMapper;
		try {
			// If instantiation fails, the exception is rethrown before the try/finally below is
			// entered, so cleanupReadMapper is not called for that case.
			rnaSeqReadMapper = rnaSeqReadMapperProvider.instantiateReadMapper(readMapperInput, params);
		}
		catch (RnaSeqReadMapperInstantiateException e) {
			throw new RnaSeqComputerException(e.getMessage(), e);
		}

		// Mapper exceptions are converted into the computer's own exception types, and the user
		// variant keeps its user-facing type.
		try {
			rnaSeqReadMapper.mapReads();
		}
		catch (RnaSeqReadMapperUserException e) {
			throw new RnaSeqComputerUserException(e.getMessage(), e);
		}
		catch (RnaSeqReadMapperException e) {
			throw new RnaSeqComputerException(e.getMessage(), e);
		}
		finally {
			// Runs whether mapReads returns normally or throws, with the same input and parameters
			// that were used to create the mapper.
			rnaSeqReadMapperProvider.cleanupReadMapper(rnaSeqReadMapper, readMapperInput, params);
		}

		// This is reached only on normal completion; on an exception the source stays registered
		// with the context's manager.
		tom.disposeCleanupable(referenceObjectsSource);
		// Filled in by the callback's first pass; it stays 0 if the mapper never calls
		// onReadsMapped.
		long mappedReadsCount = callback.getMappedReadsCount();
		return Output.begin().mappedReadsCount(mappedReadsCount).finish();
	}

	/**
	 * Builds the reference tracks the first time the mapper asks for them and caches the list. It
	 * owns a private TemporaryObjectManager that tracks both the tracks and their builders, so
	 * cleanup can dispose exactly what was built.
	 */
	private static class ReferenceObjectsSource implements Cleanupable {

		private final ReferencesRnaSeq references;
		private final Map<Chromosome, SymbolSource> transcriptSourceMap;
		private final MessageHandler messageHandler;
		private final Activity activityForMessages;
		private final TemporaryObjectManager tom;
		private List<? extends ClcObject> referenceObjects;

		public ReferenceObjectsSource(ReferencesRnaSeq references, Map<Chromosome, SymbolSource> transcriptSourceMap, MessageHandler messageHandler, Activity activity) {
			tom = new TemporaryObjectManager();
			this.references = references;
			this.transcriptSourceMap = transcriptSourceMap;
			this.messageHandler = messageHandler;
			this.activityForMessages = activity;
		}

		/**
		 * The first call builds the genome track and, if transcripts are included, the transcript
		 * track in that order; later calls return the same cached list.
		 */
		public List<? extends ClcObject> getReferenceObjects() {
			if (referenceObjects == null) {
				List<ClcObject> result = new ArrayList<>();

				setDescription(activityForMessages, messageHandler, "Setting up reference objects");
				// Track building reports its progress to a NullActivity, so only status text
				// reaches the parent activity; its progress bar is not moved.
				Activity activityForProgress = NullActivity.INSTANCE;
				{
					SymbolTrack chromosomeReferenceTrack;
					try {
						chromosomeReferenceTrack = createChromosomeReferenceTrack(references, tom, activityForProgress);
					}
					catch (InterruptedException e) {
						// getReferenceObjects declares no checked exceptions, so an interrupt
						// while building the track is rethrown unchecked.
						throw new IllegalStateException("Unexpected interrupted", e);
					}
					// Registering the track here lets cleanup dispose it through this source's own
					// manager.
					tom.registerClcObject(chromosomeReferenceTrack);
					result.add(chromosomeReferenceTrack);
				}

				if (references.isIncludeTranscripts()) {
					setDescription(activityForMessages, messageHandler, "Setting up transcripts");
					SymbolTrack transcriptReferenceTrack;
					try {
						transcriptReferenceTrack = createTranscriptReferenceTrack(transcriptSourceMap, tom, activityForProgress);
					}
					catch (InterruptedException e) {
						throw new IllegalStateException("Unexpected interrupted", e);
					}
					tom.registerClcObject(transcriptReferenceTrack);
					result.add(transcriptReferenceTrack);
				}

				referenceObjects = result;
			}
			return referenceObjects;
		}

		@Override
		public void cleanup() {
			// If the mapper never asked for reference objects, nothing was built and there is
			// nothing to dispose.
			if (referenceObjects != null) {
				tom.disposeClcObjects(referenceObjects);
			}
		}

	}

	/**
	 * Builds one tracklet for each chromosome of the genome, taking its symbols from
	 * references.getMappingOf. The builder is registered for cleanup while the loop runs, so it is
	 * disposed if tracklet creation throws, and it is deregistered only after finish succeeds.
	 * Progress is a count: with 3 chromosomes it reports 1/3, 2/3 and 3/3.
	 */
	private static SymbolTrack createChromosomeReferenceTrack(ReferencesRnaSeq references, TemporaryObjectManager tom, Activity activity) throws InterruptedException {
		Genome genome = references.getGenome();
		TrackFactory tf = FactoryManager.getInstance().getTrackFactory();
		SymbolTrackBuilder symbolTrackBuilder = tf.createSymbolTrackBuilder("genome", genome, AlphabetTools.getDnaAlphabet());
		tom.registerCleanupable(symbolTrackBuilder);
		// Tracklet creation receives a NullActivityWithCheckStop that wraps the given activity,
		// not the activity itself.
		Activity checkStopActivity = new NullActivityWithCheckStop(activity);
		long i = 0;
		for (Chromosome chromosome: genome) {
			SymbolSource symbolSource = references.getMappingOf(chromosome);
			SymbolTracklet tracklet = tf.createSymbolTracklet(chromosome, symbolSource, checkStopActivity);
			symbolTrackBuilder.add(tracklet);
			activity.setProgress(++i, genome.size());
		}
		SymbolTrack genomeReferenceTrack = symbolTrackBuilder.finish();
		tom.deregisterCleanupable(symbolTrackBuilder);
		return genomeReferenceTrack;
	}

	/**
	 * Works the same way as createChromosomeReferenceTrack, but the genome is made from the keys
	 * of the transcript map, and each tracklet takes its symbols from the matching map value. The
	 * caller must pass a non-null map.
	 */
	private static SymbolTrack createTranscriptReferenceTrack(Map<Chromosome, SymbolSource> transcriptSourceMap, TemporaryObjectManager tom, Activity activity) throws InterruptedException {
		Genome transcriptGenome = new Genome("transcripts", transcriptSourceMap.keySet());
		TrackFactory tf = FactoryManager.getInstance().getTrackFactory();
		SymbolTrackBuilder symbolTrackBuilder = tf.createSymbolTrackBuilder("transcript", transcriptGenome, AlphabetTools.getDnaAlphabet());
		tom.registerCleanupable(symbolTrackBuilder);
		Activity checkStopActivity = new NullActivityWithCheckStop(activity);
		long i = 0;
		for (Map.Entry<Chromosome, SymbolSource> entry : transcriptSourceMap.entrySet()) {
			Chromosome chr = entry.getKey();
			SymbolSource symbolSource = entry.getValue();
			SymbolTracklet tracklet = tf.createSymbolTracklet(chr, symbolSource, checkStopActivity);
			symbolTrackBuilder.add(tracklet);

			// Cleanup handled through symbolTrackBuilder

			activity.setProgress(++i, transcriptSourceMap.size());
		}
		SymbolTrack transcriptReferenceTrack = symbolTrackBuilder.finish();
		tom.deregisterCleanupable(symbolTrackBuilder);
		return transcriptReferenceTrack;
	}

	/**
	 * The read mapper's view of the run. Most getters pass through to the implementor input, while
	 * reference objects come from the shared lazy source, so they are built at most once even
	 * across copies.
	 */
	private static class RnaSeqReadMapperInputImpl implements RnaSeqReadMapperInput {

		private final RnaSeqImplementorInput input;
		private final RnaSeqContext rnaSeqContext;
		private final RnaSeqOutputHandler outputHandler;
		private final ReferenceObjectsSource referenceObjectsSource;
		private final ReferencesRnaSeq references;
		private final AlgoParametersMutator algoParametersMutator;
		private final RnaSeqReadMapperCallback callback;
		private final Activity activity;

		public RnaSeqReadMapperInputImpl(RnaSeqImplementorInput input, RnaSeqContext rnaSeqContext, RnaSeqOutputHandler outputHandler, ReferenceObjectsSource referenceObjectsSource, ReferencesRnaSeq references, AlgoParametersMutator algoParametersMutator, RnaSeqReadMapperCallback callback, Activity activity) {
			this.input = input;
			this.rnaSeqContext = rnaSeqContext;
			this.outputHandler = outputHandler;
			this.algoParametersMutator = algoParametersMutator;
			this.referenceObjectsSource = referenceObjectsSource;
			this.references = references;
			this.callback = callback;
			this.activity = activity;
		}

		@Override
		public RnaSeqContext getRnaSeqContext() {
			return rnaSeqContext;
		}

		@Override
		public RnaSeqInputSequenceSource getInputSequenceSource() {
			return input.getInputSequenceSource();
		}

		@Override
		public RnaSeqRequirements getRequirements() {
			return input.getRequirements();
		}

		@Override
		public Iterable<? extends NucleotideSequenceSource> getInputSequences() {
			RnaSeqInputSequenceSource inputSequenceSource = getInputSequenceSource();
			// Only a GivenRnaSeqInputSequenceSource can supply sequences here; any other source
			// type throws IllegalStateException.
			if (inputSequenceSource instanceof GivenRnaSeqInputSequenceSource given) {
				return given.getInputSequences();
			}
			else {
				throw new IllegalStateException("Don't know how to get input sequences from " + inputSequenceSource);
			}
		}

		@Override
		public List<? extends ClcObject> getReferenceObjects() {
			// The first call from the mapper triggers building of the reference tracks.
			return referenceObjectsSource.getReferenceObjects();
		}

		@Override
		public AlgoParametersMutator getAlgoParametersMutator() {
			return algoParametersMutator;
		}

		@Override
		public RnaSeqReadMapperCallback getCallback() {
			return callback;
		}

		@Override
		public Activity getActivity() {
			return activity;
		}

		@Override
		public RnaSeqReadMapperInput withAlgoParametersMutator(AlgoParametersMutator algoParametersMutator) {
			// The copy shares every field with this one except the mutator, including the same
			// reference source, callback and activity.
			return new RnaSeqReadMapperInputImpl(input, rnaSeqContext, outputHandler, referenceObjectsSource, references, algoParametersMutator, callback, activity);
		}

		@Override
		public ReferencesRnaSeq getReferences() {
			return references;
		}

		@Override
		public boolean isProduceUnmappedReads() {
			// Uses the same test as onReadsUnmapped, so the mapper is asked to produce unmapped
			// reads exactly when the callback would forward them.
			return (outputHandler instanceof RnaSeqUnmappedReceiver unmappedReceiver) && unmappedReceiver.isConsumeUnmapped();
		}
	}

	private static Activity startActivity(Activity parent, MessageHandler messageHandler, String description, double fraction) {
		Activity childActivity = parent.getChildActivity(fraction);
		setDescription(childActivity, messageHandler, description);
		return childActivity;
	}

	/**
	 * Sets the label on the activity and also posts it as a status message, so both places show
	 * the same text.
	 */
	private static void setDescription(Activity activity, MessageHandler messageHandler, String description) {
		activity.setCurrentActivity(description);
		messageHandler.postStatus(description);
	}

	private static void endActivity(Activity activity) {
		// Marks the activity as fully done, which lets skipped phases still use up their share of
		// progress.
		activity.setProgress(1.0);
	}


	/**
	 * A non-static inner class so that onReadsUnmapped can reach the enclosing outputHandler. Its
	 * activity is split 0.5 and 0.5; with the 0.2 callback share, each pass covers 0.1 of the
	 * whole run.
	 */
	private class RnaSeqReadMapperCallbackImpl implements RnaSeqReadMapperCallback {

		private static final double COUNT_UPDATE_AMBIGUITY_RELATIVE_PROGRESS = 0.5;
		private static final double COUNT_MATCHES_RELATIVE_PROGRESS = 0.5;

		private final RnaSeqExpressionBuilder expressionBuilder;
		private final MessageHandler messageHandler;
		private final Activity activity;
		private final int threadCount;

		private boolean readsMappedCalled = false;
		private long mappedReadsCount = 0;

		public RnaSeqReadMapperCallbackImpl(RnaSeqExpressionBuilder expressionBuilder, MessageHandler messageHandler, Activity activity, int threadCount) {
			this.expressionBuilder = expressionBuilder;
			this.messageHandler = messageHandler;
			this.activity = activity;
			this.threadCount = threadCount;
		}

		@Override
		public void onReadsMapped(RnaSeqMappedReadsResult result) throws RnaSeqReadMapperException {
			// The flag is set before any work starts, so a second call is rejected even if the
			// first call threw partway through.
			if (readsMappedCalled) {
				throw new RnaSeqReadMapperException("This method is only supposed to be called once");
			}
			readsMappedCalled = true;
			// The ambiguity graph must be complete, ending with doneCounting, before the matches
			// are converted and counted. Both passes call result.getMatches, so each call has to
			// return a fresh iterator; otherwise the second pass would see no matches.
			countUpdateAmbiguityGraph(result);
			countMatches(result);
		}

		@Override
		public void onReadsUnmapped(RnaSeqUnmappedReadsResult result) throws RnaSeqReadMapperException {
			// When the handler is not a receiver, or does not want unmapped reads, the result's
			// iterator is never read and the reads are dropped.
			if ((outputHandler instanceof RnaSeqUnmappedReceiver unmappedReceiver) && unmappedReceiver.isConsumeUnmapped()) {
				Iterator<? extends RnaSeqUnmapped> iterator = result.getUnmapped();
				while (iterator.hasNext()) {
					RnaSeqUnmapped unmapped = iterator.next();
					RnaSeqUnmappedReceiverAsReadConsumer.passToUnmappedReceiver(unmappedReceiver, unmapped);
				}
			}
		}

		private void countUpdateAmbiguityGraph(RnaSeqMappedReadsResult result) {
			Activity countActivity = startActivity(activity, messageHandler, "Counting matches", COUNT_UPDATE_AMBIGUITY_RELATIVE_PROGRESS);
			Iterator<? extends MultiAlignMatchResult> iterator = result.getMatches();
			while (iterator.hasNext()) {
				MultiAlignMatchResult match = iterator.next();
				expressionBuilder.countUpdateAmbiguityGraph(match);
				// Adds one per match result from the first pass; the second pass does not count,
				// so no match is counted twice.
				mappedReadsCount += 1;
			}
			// Closes counting with the run's thread count, and only after every match has updated
			// the graph.
			expressionBuilder.doneCounting(countActivity, threadCount);
			endActivity(countActivity);
		}

		private void countMatches(RnaSeqMappedReadsResult result) throws RnaSeqReadMapperUserException {
			RnaSeqMatchInfoRemapper remapper = result.getRemapper();
			MultiAlignMatchResultConverter converter = result.getConverter();

			Activity countActivity = startActivity(activity, messageHandler, "Building mappings", COUNT_MATCHES_RELATIVE_PROGRESS);
			Iterator<? extends MultiAlignMatchResult> iterator = result.getMatches();
			while (iterator.hasNext()) {
				MultiAlignMatchResult match = iterator.next();
				try {
					// Each match gets a new Random with the same seed, so any random choice inside
					// convertMatches is repeatable and does not depend on how many matches were
					// handled before.
					AbstractRnaExpression.ConvertedMatchForCounting convertMatches = expressionBuilder.convertMatches(match, new Random(0L), remapper, converter);
					expressionBuilder.countMatches(match, convertMatches.getInfos());
				}
				catch (CountMatchException e) {
					// The first failing match ends the pass; doneMapping and endActivity are then
					// skipped, and the failure reaches the caller as a user-facing mapper
					// exception.
					throw new RnaSeqReadMapperUserException(e);
				}
			}
			expressionBuilder.doneMapping();
			endActivity(countActivity);
		}

		/**
		 * Meaningful only after mapReads has returned, since the count is filled in while the
		 * mapper is running.
		 */
		public long getMappedReadsCount() {
			return mappedReadsCount;
		}

	}
}
