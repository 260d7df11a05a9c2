/*
 * Runs the main RNA-seq computation from a prepared input. It first rejects an empty reference
 * genome. When reads are grouped by barcode, it decides whether counts come from UMIs. It then has
 * the input's read mapper fill an expression builder. The mapped read count and paired distance
 * map go to the intermediate results consumer, and a report is built from the same expression
 * builder only when the report consumer is not the null instance. Progress is split between two
 * child activities, mapping and report, each started before its step and ended after it.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.rnaseq.GivenRnaSeqInputSequenceSource;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqBarcodeStrategy;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputerEmptyInputException;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputerException;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqContext;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqInputSequenceSource;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;
import com.zalvevio.genomics.base.algo.rnaseq.rna.PairedDistanceMap;
import com.zalvevio.genomics.base.algo.rnaseq.rna.ReferencesRnaSeq;
import com.zalvevio.genomics.base.algo.rnaseq.rna.SpikeInMapping;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.GeneStat;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilder;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqReportCalculator;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.TranscriptStat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A class for obtaining the mappings and creating the result report for RNA-seq.
 */
public class RnaSeqImplementor {

    /**
     * Share of the parent activity's progress given to read mapping; the report step gets what is
     * left.
     */
    private static final double MAP_READS_FRACTION = 0.95;
    /**
     * Derived from the mapping share so the two shares always add up to the whole parent activity,
     * about 0.05 here.
     */
    private static final double CREATE_REPORT_FRACTION = 1.0 - MAP_READS_FRACTION;

    /**
     * The order matters: the UMI flag must be known before the expression builder is created, and
     * the builder must be filled by mapping before the report reads it. Listeners on the
     * intermediate results consumer get the UMI status (if any), the mappings string, the mapped
     * count and the paired distances, in that order.
     */
    public static void compute(final RnaSeqImplementorInput input, final RnaSeqContext ctx) throws AlgoException, InterruptedException, RnaSeqComputerException {
        RnaSeqInputSequenceSource inputSequenceSource = input.getInputSequenceSource();
        RnaSeqParameters params = input.getParams();
        ReferencesRnaSeq references = input.getReferences();
        Genome genome = references.getGenome();
        // Checked before any status is posted or any work starts, because with a zero-length
        // genome there is nothing to map against.
        if (genome.getLength() == 0) {
            throw new RnaSeqComputerEmptyInputException("No reference sequence to map against");
        }
        // Only a message is posted here; the run continues with references that do not define a
        // genome.
        if (!references.definesGenome()) {
            ctx.getMessageHandler().postMessage("Ambiguous sequence names will be made unique in track output");
        }
        IntermediateResultsConsumer irConsumer = input.getIrConsumer();
        // Check if we have reads which are not all UMI or all non-UMI for 3' sequencing
        boolean countExpressionValuesFromUmis = false;
        String umiReadCountingStatusString = null;
        // Without barcode grouping, the UMI flag stays false and the irConsumer gets no status
        // string. The expression builder then counts reads.
        if (params.isGroupReadsByBarcode()) {
            RnaSeqBarcodeStrategy barcodeStrategy = input.getBarcodeStrategy();
            final boolean seenInputsWithUmiBarcodes = inputSequenceSource.hasReadsWithBarcodes(barcodeStrategy);
            final boolean seenInputsWithoutUmiBarcodes = inputSequenceSource.hasReadsWithoutBarcodes(barcodeStrategy);
            // Mixed input is rejected as a warning exception. Only UMI reads gives true below,
            // only non-UMI reads gives false, and neither kind also gives false.
            if (seenInputsWithoutUmiBarcodes && seenInputsWithUmiBarcodes) {
                throw new AlgoWarningException("When using the " + RnaSeqInterpreter.RnaLibraryType.THREE_PRIME_SEQUENCING.getName() + " option, either all reads must have UMIs or all reads must lack UMIs");
            }
            // For example, input where every read carries a UMI sets this to true, and the status
            // says counts are numbers of UMIs.
            countExpressionValuesFromUmis = seenInputsWithUmiBarcodes;
            if (countExpressionValuesFromUmis) {
                umiReadCountingStatusString = "Running RNA-seq " + RnaSeqInterpreter.RnaLibraryType.THREE_PRIME_SEQUENCING.getName() + " with inputs that have unique molecular indexes (UMIs). Read counts in expression track are number of UMIs.";
            } else {
                umiReadCountingStatusString = "Running RNA-seq " + RnaSeqInterpreter.RnaLibraryType.THREE_PRIME_SEQUENCING.getName() + " with inputs that do not have unique molecular indexes (UMIs). Read counts in expression tracks are number of reads.";
            }
            ctx.getMessageHandler().postStatus(umiReadCountingStatusString);
            irConsumer.onUmiReadCountingStatusString(umiReadCountingStatusString);
        }

        // The count is the genome's size, which is passed with the "%,d" pattern, so large numbers
        // get grouping separators.
        String mappingsString = StringTools.getCountString(genome.size(), "mapping", "%,d");
        irConsumer.onMappingsString(mappingsString);
        RnaSeqExpressionBuilderProvider expressionBuilderProvider = input.getExpressionBuilderProvider();
        // The builder receives the UMI flag decided above. This same instance is filled by the
        // mapper and later read by createReport, so it must not be replaced in between.
        final RnaSeqExpressionBuilder expressionBuilder = expressionBuilderProvider.getExpressionBuilder(genome, countExpressionValuesFromUmis);
        RnaSeqImplementorReadMapper readMapper = input.getReadMapper();
        Activity mapReadsActivity = startActivity(ctx, "Map reads", MAP_READS_FRACTION);
        // The mapper gets the whole input plus the child activity, so its own progress stays
        // inside the mapping share.
        RnaSeqImplementorReadMapper.Output readMapperOutput = readMapper.mapReads(input, ctx, expressionBuilder, mapReadsActivity);
        // Marks the mapping share complete and checks for a stop request before anything is built
        // from the mapped data.
        endActivity(mapReadsActivity);
        final long mappedReadsCount = readMapperOutput.getMappedReadsCount();
        irConsumer.onMappedReadsCount(mappedReadsCount);
        PairedDistanceMap pairedDistanceMap = readMapperOutput.getPairedDistanceMap();
        irConsumer.onPairedDistance(pairedDistanceMap);
        RnaSeqReportConsumer reportConsumer = input.getReportConsumer();
        // With the builder's default null report consumer, this block is skipped entirely, and the
        // report's share of progress is never started.
        if (!(reportConsumer instanceof NullRnaSeqReportConsumer)) {
            final Activity reportActivity = startActivity(ctx, "Create report", CREATE_REPORT_FRACTION);
            final String baseOutputName = input.getBaseOutputName();
            final Report report = createReport(ctx, baseOutputName, inputSequenceSource, params, references, expressionBuilder, pairedDistanceMap, reportActivity);
            reportConsumer.onReport(report);
            endActivity(reportActivity);
        }
    }

    /**
     * Feeds the calculator in a fixed order: read source (if available), expression data, paired
     * distances, and an optional spike-in summary. The report is created only at the end, so it
     * sees all of this data.
     */
    private static Report createReport(RnaSeqContext ctx, String baseOutputName, RnaSeqInputSequenceSource inputSequenceSource, RnaSeqParameters params, ReferencesRnaSeq references, RnaSeqExpressionBuilder expressionBuilder, PairedDistanceMap pairedDistanceMap, Activity reportActivity) {
        RnaSeqReportCalculator reportCalculator = new RnaSeqReportCalculator(baseOutputName, ctx.getApplicationContext(), params);
        // Only a given input source exposes its read objects; for any other source the calculator
        // gets no read source.
        if (inputSequenceSource instanceof GivenRnaSeqInputSequenceSource given) {
            Iterable<? extends NucleotideSequenceSource> readObjects = given.getInputSequences();
            reportCalculator.setReadSource(readObjects);
        }
        expressionBuilder.addDataToReport(reportCalculator);
        reportCalculator.setPairedDistanceMap(pairedDistanceMap);
        // With no spike-in control, no spike-in summary is added, and the spike-in genome is not
        // read.
        SpikeInControl control = params.getSpikeIn(ctx.getApplicationContext());
        if (control != null) {
            final List<SpikeInMapping> spikeInMappings = new ArrayList<>();
            final Genome spikeInGenome = references.getSpikeInGenome();
            boolean forceTranscript = params.getReferenceType().hasTranscriptAnnotations();
            // Transcript level is used if the builder has transcripts or the reference type has
            // transcript annotations; otherwise gene level is used.
            boolean doTranscripts = expressionBuilder.hasTranscripts() || forceTranscript;
            RnaSeqInterpreter.ExpressionValue expressionValue = params.getExpressionValue();
            if (!doTranscripts) {
                // Each spike-in chromosome is expected to yield exactly one gene. The first is
                // taken without checking hasNext, and a second one throws IllegalStateException
                // naming both.
                for (Chromosome chr : spikeInGenome) {
                    Iterator<? extends GeneStat> geneIterator = expressionBuilder.getGenesWhenDone(chr);
                    Iterator<Feature> features = IteratorTools.getMappedIterator(geneIterator, stat -> stat.asFeature(expressionValue));
                    Feature feature = features.next();
                    spikeInMappings.add(SpikeInMapping.createInstance(feature, ExpressionView.View.GENE_LEVEL, chr));
                    if (features.hasNext()) {
                        Feature next = features.next();
                        String msg = "Spike in sequence has more than one gene (" + feature + " and then " + next + ")";
                        throw new IllegalStateException(msg);
                    }
                }
            } else {
                // Same one-feature-per-chromosome rule as above, but applied to transcripts, and
                // each mapping is recorded at transcript level.
                for (Chromosome chr : spikeInGenome) {
                    Iterator<? extends TranscriptStat> transcriptIterator = expressionBuilder.getTranscriptsWhenDone(chr);
                    Iterator<Feature> features = IteratorTools.getMappedIterator(transcriptIterator, stat -> stat.asFeature(expressionValue));
                    Feature feature = features.next();
                    spikeInMappings.add(SpikeInMapping.createInstance(feature, ExpressionView.View.TRANCRIPT_LEVEL, chr));
                    if (features.hasNext()) {
                        Feature next = features.next();
                        String msg = "Spike in sequence has more than one transcript (" + feature + " and then " + next + ")";
                        throw new IllegalStateException(msg);
                    }
                }
            }
            reportCalculator.addSpikeInSummary(spikeInMappings, control);
        }

        final Report report = reportCalculator.createReport(reportActivity);
        return report;
    }

    /**
     * The child activity takes the given share of the parent. Its stop check runs before the
     * description is set or posted, so a stop request is seen before the step is announced.
     */
    private static Activity startActivity(RnaSeqContext ctx, final String description, final double fraction) throws InterruptedException {
        final Activity childActivity = ctx.getActivity().getChildActivity(fraction);
        childActivity.checkStop();
        childActivity.setCurrentActivity(description);
        ctx.getMessageHandler().postStatus(description);
        return childActivity;
    }

    private static void endActivity(final Activity childActivity) throws InterruptedException {
        // A null activity is ignored, so ending never fails on it.
        if (childActivity == null) {
            return;
        }
        // Forces the step to show as complete even if the work inside reported less, then checks
        // again for a stop request.
        childActivity.setProgress(1.0);
        childActivity.checkStop();
    }

}
