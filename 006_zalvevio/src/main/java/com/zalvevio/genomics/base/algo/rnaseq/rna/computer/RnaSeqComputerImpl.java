/*
 * Runs one RNA-seq computation: it checks the read mapper against the input requirements, prepares
 * references, optionally sorts the reads by barcode, then hands everything to RnaSeqImplementor
 * and finally emits summaries. The optional interfaces of the output handler decide which
 * consumers are wired in; the definition, unmapped-read, report, hit and summary receivers each
 * get an adapter only when the handler implements them. References and sorted sequences are
 * registered with the temporary object manager so they are released even when the run fails.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.computer;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.rnaseq.GivenRnaSeqInputSequenceSource;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqBarcodeStrategy;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqBarcodeStrategyComparator;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputer;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputerAsserts;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputerEmptyInputException;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputerException;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputerUserException;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqContext;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqInput;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqInputSequenceSource;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqOutputHandler;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqRequirements;
import com.zalvevio.api.genomics.base.rnaseq.definition.GenomesDefinition;
import com.zalvevio.api.genomics.base.rnaseq.definition.RnaSeqDefinitionReceiver;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqReadMapperProvider;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqReadMapperRequirementsChecker;
import com.zalvevio.api.genomics.base.rnaseq.report.RnaSeqReportReceiver;
import com.zalvevio.api.genomics.base.rnaseq.summary.RnaSeqSummaryReceiver;
import com.zalvevio.api.genomics.base.rnaseq.unmapped.RnaSeqUnmappedReceiver;
import com.zalvevio.api.genomics.base.sequencesort.SequenceSorter;
import com.zalvevio.api.genomics.base.sequencesort.SequenceSorterInput;
import com.zalvevio.api.genomics.base.sequencesort.SequenceSorterProvider;
import com.zalvevio.api.genomics.base.sequencesort.SortedSequences;
import com.zalvevio.genomics.base.algo.rnaseq.rna.ClassicRnaSeqReadMapperRegistrant;
import com.zalvevio.genomics.base.algo.rnaseq.rna.ReferencesRnaSeq;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilder;
import com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.RnaSeqImplementor;
import com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.RnaSeqImplementorInput;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class RnaSeqComputerImpl implements RnaSeqComputer {
	/**
	 * This is the share of the caller's activity given to sorting, and the implementor gets the
	 * rest: with 0.1, sorting reports over 10% and the run over 90%. Without sorting, the
	 * implementor uses the whole activity.
	 */
	private static final double SORT_RELATIVE_PROGRESS = 0.1;

	@Override
	public void compute(RnaSeqInput input, RnaSeqOutputHandler outputHandler, RnaSeqContext ctx)
			throws RnaSeqComputerException, RnaSeqComputerUserException, RnaSeqComputerEmptyInputException, InterruptedException {
		{
			RnaSeqRequirements requirements = input.getRequirements();

			RnaSeqReadMapperProvider readMapperProvider = input.getReadMapperProvider();

			// With no provider given, the requirements are checked against the classic read mapper
			// instance.
			RnaSeqReadMapperProvider readMapperProviderForValidation;
			if (readMapperProvider != null) readMapperProviderForValidation = readMapperProvider;
			else readMapperProviderForValidation = ClassicRnaSeqReadMapperRegistrant.INSTANCE;

			Collection<? extends String> requirementsValidation = RnaSeqReadMapperRequirementsChecker.checkRequirements(readMapperProviderForValidation, requirements);

			// Every unmet requirement is joined into one message. For example, two failures a and
			// b give "...requirements: a; b", and the run stops before any reference work.
			if (requirementsValidation.size() > 0) {
				String message = "The read mapper does not fulfill the requirements: " + StringUtils.join(requirementsValidation, "; ");
				throw new RnaSeqComputerException(message);
			}

			ApplicationContext applicationContext = ctx.getApplicationContext();

			TemporaryObjectManager tom = ctx.getTemporaryObjectManager();

			RnaSeqParameters params = input.getParameters();
			ReferencesRnaSeq references;

			// A provider with a read mapper variant supplies references built around that variant,
			// with an empty collection passed in; otherwise the references come from the
			// parameters alone.
			if (readMapperProvider != null && readMapperProvider.hasReadMapperVariant()) {
				ReadMappingAlgoExecutableVariant readMapperVariant = readMapperProvider.createReadMapperVariant(ctx, params);
				references = new ReferencesRnaSeq(params, Collections.emptySet(), applicationContext, readMapperVariant);
			} else {
				references = ReferencesRnaSeq.create(params, applicationContext);
			}

			// The references are registered right away so they are cleaned up even if sorting or
			// the wiring below throws; the finally block disposes them after the implementor runs.
			tom.registerCleanupable(references);

			RnaSeqInputSequenceSource inputSequenceSource = input.getInputSequenceSource();
			SortedSequences<NucleotideSequenceSource> sortedSequences;
			RnaSeqInputSequenceSource inputSequenceSourceForRnaSeq;
			RnaSeqContext ctxForImplementor;

			if (input.isSortByBarcode()) {
				MessageHandler messageHandler = ctx.getMessageHandler();
				messageHandler.postStatus("Sorting inputs...");

				RnaSeqBarcodeStrategy barcodeStrategy = input.getBarcodeStrategyForSorting();
				Activity activity = ctx.getActivity();
				Activity sortActivity = activity.getChildActivity(SORT_RELATIVE_PROGRESS);

				// Sorting needs the concrete read objects, so only a given sequence source can be
				// sorted; any other kind of source stops the run.
				if (!(inputSequenceSource instanceof GivenRnaSeqInputSequenceSource))
					throw new RnaSeqComputerException("Don't know how to sort sequences with given sequence source: " + inputSequenceSource);

				GivenRnaSeqInputSequenceSource withReadObjects = (GivenRnaSeqInputSequenceSource) inputSequenceSource;
				Iterable<? extends NucleotideSequenceSource> readObjects = withReadObjects.getInputSequences();

				// All sources are merged into one stream ordered by the sorting barcode strategy.
				// The sorter is told whether the inputs are already barcode-sorted, and it keeps
				// each read's pairedness type.
				SequenceSorterInput<NucleotideSequenceSource> sequenceSorterInput = SequenceSorterInput.beginForNucleotideSequences()
						.inputSequenceSources(readObjects)
						.sequenceSourcesSorted(input.isSortedByBarcode())
						.mergeSequenceSources(true)
						.preservePairednessMode(SequenceSorterInput.PreservePairednessMode.PRESERVE_TYPE)
						.sortableSequenceListsBuilderFactory(input.getSortableSequenceListsBuilderFactory())
						.comparator(new RnaSeqBarcodeStrategyComparator(barcodeStrategy))
						.activity(sortActivity)
						.finish();

				RnaSeqComputerAsserts.assertDisallowMixOfPairednessWhenSorting();

				SequenceSorter sequenceSorter = SequenceSorterProvider.getSequenceSorter();
				sortedSequences = sequenceSorter.getSortedSequences(sequenceSorterInput);
				// The sorted sequences are registered so they are cleaned up if the run fails; on
				// success they are cleaned up and deregistered after the implementor returns.
				tom.registerCleanupable(sortedSequences);
				inputSequenceSourceForRnaSeq = RnaSeqInputSequenceSource.of(sortedSequences);

				messageHandler.postStatus("Sorted inputs");

				// Through the wrapper context, the implementor sees this remaining share as its
				// activity, so its progress continues after the sort's share.
				Activity remainingActivity = activity.getChildActivity(1 - SORT_RELATIVE_PROGRESS);
				ctxForImplementor = new GivenActivityRnaSeqContext(ctx, remainingActivity);
			} else {
				inputSequenceSourceForRnaSeq = inputSequenceSource;
				sortedSequences = null;
				ctxForImplementor = ctx;
			}

			// Grouping uses its own strategy, which can differ from the one used for sorting.
			RnaSeqBarcodeStrategy barcodeStrategy = input.getBarcodeStrategyForGrouping();

			RnaSeqImplementorInput.Builder implementorInputBuilder = RnaSeqImplementorInput.begin()
					.inputSequenceSource(inputSequenceSourceForRnaSeq)
					.requirements(requirements)
					.params(params)
					.references(references)
					.barcodeStrategy(barcodeStrategy);

			GenomesDefinition genomesDefinition = new ReferencesRnaSeqAsGenomesDefinition(references);

			SpikeInOffsetProvider spikeInOffsetProvider;

			// A definition receiver gets the genomes definition at once, and its consumer also
			// serves as the spike-in offset provider; otherwise a simple provider over the same
			// definition fills both roles. Either way, one object acts as both the
			// prepared-references consumer and the offset source for hits and summaries.
			if (outputHandler instanceof RnaSeqDefinitionReceiver) {
				RnaSeqDefinitionReceiver definitionReceiver = (RnaSeqDefinitionReceiver) outputHandler;
				definitionReceiver.genomesDefinition(genomesDefinition);

				RnaSeqDefinitionReceiverAsPreparedReferencesConsumer preparedReferencesConsumer = new RnaSeqDefinitionReceiverAsPreparedReferencesConsumer(genomesDefinition, definitionReceiver);
				spikeInOffsetProvider = preparedReferencesConsumer;

				implementorInputBuilder.preparedReferencesConsumer(preparedReferencesConsumer);
			} else {
				SimpleSpikeInOffsetProvider preparedReferencesConsumer = new SimpleSpikeInOffsetProvider(genomesDefinition);
				spikeInOffsetProvider = preparedReferencesConsumer;

				implementorInputBuilder.preparedReferencesConsumer(preparedReferencesConsumer);
			}

			if (outputHandler instanceof RnaSeqUnmappedReceiver) {
				RnaSeqUnmappedReceiver unmappedReceiver = (RnaSeqUnmappedReceiver) outputHandler;
				implementorInputBuilder.readConsumers(new RnaSeqUnmappedReceiverAsReadConsumer(unmappedReceiver));
			}

			if (outputHandler instanceof RnaSeqReportReceiver) {
				RnaSeqReportReceiver reportReceiver = (RnaSeqReportReceiver) outputHandler;
				if (reportReceiver.isCreateReport()) {
					implementorInputBuilder.reportConsumer(new RnaSeqReportReceiverAsReportConsumer(reportReceiver));
				}
			}

			// Only a provider other than the classic one is wrapped as the read mapper; with no
			// provider or the classic instance, the builder gets no read mapper.
			if (readMapperProvider != null && readMapperProvider != ClassicRnaSeqReadMapperRegistrant.INSTANCE)
				implementorInputBuilder.readMapper(new RnaSeqComputerReadMapper(readMapperProvider, outputHandler));

			// The provider keeps the expression builder that the implementor creates, so it can be
			// read back for the summaries below.
			RnaSeqComputerExpressionBuilderProvider expressionBuilderProvider = new RnaSeqComputerExpressionBuilderProvider(input, outputHandler, spikeInOffsetProvider, applicationContext);
			implementorInputBuilder.expressionBuilderProvider(expressionBuilderProvider);

			RnaSeqImplementorInput implementorInput = implementorInputBuilder.finish();

			// Warnings become user exceptions and other algorithm failures become computer
			// exceptions; the references are disposed whether or not the implementor succeeds.
			try {
				RnaSeqImplementor.compute(implementorInput, ctxForImplementor);
			} catch (AlgoWarningException e) {
				throw new RnaSeqComputerUserException(e);
			} catch (AlgoException e) {
				throw new RnaSeqComputerException(e);
			} finally {
				tom.disposeCleanupable(references);
			}

			// This is reached only when the implementor returns normally; after cleanup the sorted
			// sequences are deregistered so the manager does not clean them again.
			if (sortedSequences != null) {
				sortedSequences.cleanup();
				tom.deregisterCleanupable(sortedSequences);
			}

			// This throws IllegalStateException if the implementor never asked the provider for a
			// builder.
			RnaSeqExpressionBuilder expressionBuilder = expressionBuilderProvider.getExpressionBuilder();

			// Summaries combine the references, spike-in offsets, parameters and the filled
			// expression builder, and they are produced only for handlers that receive them.
			if (outputHandler instanceof RnaSeqSummaryReceiver) {
				RnaSeqSummaryReceiver summaryTarget = (RnaSeqSummaryReceiver) outputHandler;

				RnaSeqSummaryEmitter.produceSummaries(references, spikeInOffsetProvider, params, expressionBuilder, summaryTarget);
			}
		}

	}
}
