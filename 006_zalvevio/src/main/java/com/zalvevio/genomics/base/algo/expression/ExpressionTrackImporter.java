/*
 * Imports a table with one feature column and one or more sample columns of expression values, and
 * produces one expression track per sample column. importExpressionTracks opens the table once.
 * parseFeatures resolves every row's feature ID or name against a gene or transcript track and
 * sorts each row into skipped, mapped-to-track or kept-off-track. That classification is held in a
 * FeaturesAccessor that all samples share. For each sample, importExpressionTrack reads that
 * column, derives RPKM, TPM and counts in finishEntries, and turns each entry into an expression
 * feature on its chromosome. It then builds the track and hands it to the result handler. Track
 * builders stay registered with a TemporaryObjectManager until they finish, and the manager is
 * disposed in a finally block.
 */
package com.zalvevio.genomics.base.algo.expression;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.util.tabular.TabularColumnValueException;
import com.zalvevio.api.clc.util.tabular.TabularImport;
import com.zalvevio.api.clc.util.tabular.TabularImportException;
import com.zalvevio.api.clc.util.tabular.TabularImportSettings;
import com.zalvevio.api.clc.util.tabular.TabularImportUserException;
import com.zalvevio.api.clc.util.tabular.TabularInterpreter;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterException;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterFeatureMatchCallback;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterInput;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterParameters;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterReferenceType;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterResultHandler;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterUserException;
import com.zalvevio.api.genomics.base.expression.importer.count.RpkmToCountComputable;
import com.zalvevio.api.genomics.base.expression.importer.count.RpkmToCountComputeStrategy;
import com.zalvevio.api.genomics.base.rnaseq.feature.FeatureLookup;
import com.zalvevio.api.genomics.base.rnaseq.feature.FeatureLookupFailedReason;
import com.zalvevio.api.genomics.base.rnaseq.feature.FeatureLookupProvider;
import com.zalvevio.api.genomics.base.rnaseq.feature.FeatureLookupProviderException;
import com.zalvevio.api.genomics.base.rnaseq.feature.NoMatchesFeatureLookupProviderException;
import com.zalvevio.api.genomics.base.rnaseq.feature.NullFeatureLookup;
import com.zalvevio.api.genomics.base.transcript.TranscriptQualityState;
import com.zalvevio.api.genomics.base.transcript.TranscriptQualityStateComparator;
import com.zalvevio.genomics.base.algo.expression.count.DefaultRpkmToCountComputeStrategy;
import com.zalvevio.genomics.base.algo.expression.naming.DefaultExpressionFeatureNamingStrategy;
import com.zalvevio.genomics.base.algo.expression.naming.ExpressionFeatureNamingStrategy;
import com.zalvevio.genomics.base.algo.expression.naming.GeneExpressionFeatureNamingStrategy;
import com.zalvevio.genomics.base.algo.expression.naming.TranscriptExpressionFeatureNamingStrategy;
import com.zalvevio.genomics.base.algo.rnaseq.biotype.BiotypeKey;
import com.zalvevio.genomics.base.algo.rnaseq.biotype.Biotypes;
import com.zalvevio.genomics.base.algo.rnaseq.biotype.FeatureTypeForBiotype;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.AbstractRnaExpression;
import com.zalvevio.progene.base.tabular.TabularLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state of its own: every member is static, and the data for one run is passed between
 * methods as parameters and as the nested holder objects defined at the end of the class.
 */
public class ExpressionTrackImporter {

    /**
     * Runs the whole import. Feature matching takes the first tenth of the progress, and the
     * samples share the remaining nine tenths equally. Each sample's track is passed to the result
     * handler as soon as it is built, so earlier samples are already delivered if a later sample
     * fails. Table errors meant for the user keep their message; other tabular failures are
     * wrapped with the table file path.
     */
    public static void importExpressionTracks(ExpressionTrackImporterInput input)
            throws ExpressionTrackImporterException, ExpressionTrackImporterUserException, InterruptedException {
        ExpressionTrackImporterParameters params = input.getParameters();
        ExpressionTrackImporterResultHandler resultHandler = input.getResultHandler();

        File tableFile = params.getTableFile();

        boolean tableHasHeaders = params.isTableHasHeaders();
        TabularImportSettings.Builder settingsBuilder = TabularImportSettings.begin();
        // Header parsing is turned off when the table has no header row; getSampleNames then
        // builds names from the file instead of calling getHeader.
        settingsBuilder.ignoreHeaders(!tableHasHeaders);
        Locale csvLocale = input.getCsvLocale();
        if (csvLocale != null) {
            settingsBuilder.csvLocale(csvLocale);
        }
        TabularImportSettings settings = settingsBuilder.finish();

        // Created before the try so that the finally block can dispose it even if loading the
        // table throws.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        // The tabular import stays open until all samples are read, because getContents and
        // isAnyExpressed read cells from its interpreter for each sample.
        try (
                TabularImport tabularImport = TabularLoader.importTabular(tableFile, settings);
            ) {

            // The same naming strategy is used both to match table names to reference features and
            // to name the output features, so names the strategy produces can be read back on a
            // later import.
            ExpressionFeatureNamingStrategy featureNamingStrategy = getFeatureNamingStrategy(params, input.getApplicationContext());

            Activity activity = input.getActivity();
            // Fraction of the parent activity given to feature parsing; samplesActivity gets the
            // remaining 1.0 - 0.1 = 0.9.
            double featuresRelativeProgress = 0.1;
            Activity featuresActivity = activity.getChildActivity(featuresRelativeProgress);
            MessageHandler messageHandler = input.getMessageHandler();

            // Sample columns are resolved before the features are parsed, because parseFeatures
            // needs them to decide whether an unmatched row has any non-zero value.
            int[] sampleColumnIndices = getSampleColumnIndices(tabularImport, params);
            FeaturesAccessor featuresAccessor = parseFeatures(tabularImport, params, sampleColumnIndices, input.getApplicationContext(), input.getFeatureMatchCallback(), featureNamingStrategy, messageHandler, featuresActivity);

            featuresActivity.setProgress(1.0);
            Activity samplesActivity = activity.getChildActivity(1.0 - featuresRelativeProgress);

            // The names come in the same order as sampleColumnIndices, so sampleIndex selects both
            // the name and the column to read.
            List<String> sampleNames = getSampleNames(params, sampleColumnIndices, tabularImport);
            messageHandler.postStatus("Importing " + sampleNames.size() + " samples");
            for (int sampleIndex = 0; sampleIndex < sampleNames.size(); sampleIndex++) {
                // Each sample gets an equal share, 1/n of the samples activity; with 4 samples
                // each gets 0.25. When there are no sample columns the loop body never runs, so
                // the division is never reached.
                Activity sampleActivity = samplesActivity.getChildActivity(1.0 / sampleNames.size());
                // checkStop runs at the start of each sample, before any cells of that sample are
                // read.
                sampleActivity.checkStop();

                String sampleName = sampleNames.get(sampleIndex);
                sampleActivity.setCurrentActivity("Importing expressions for "+sampleName+"...");

                ExpressionTrack expressionTrack = importExpressionTrack(tabularImport, featuresAccessor, sampleColumnIndices, sampleIndex, input, params, featureNamingStrategy, tom, sampleActivity);
                // The handler receives each track under the sample name. Sample names come from
                // headers or from the file name, so two samples may share a name.
                resultHandler.importedExpressionTrack(sampleName, expressionTrack);

                sampleActivity.setProgress(1.0);
            }

        } catch (TabularImportUserException e) {
            throw new ExpressionTrackImporterUserException(e.getMessage(), e);
        } catch (TabularImportException e) {
            throw new ExpressionTrackImporterException("Failed to load table from "+tableFile, e);
        } finally {
            // Runs on success and on failure. Only builders from samples that never reached finish
            // are still registered at this point.
            tom.disposeAll();
        }
    }

    /**
     * Reads the feature column, looks each value up in the reference feature track, and applies
     * the configured not-found and ambiguous modes. For GENES_AND_TRANSCRIPTS it also pairs each
     * gene with one transcript. The returned accessor tells getContents, for each row, whether to
     * skip it, attach it to a track feature on a chromosome, or keep it by name as a non-track
     * entry. Only rows that have a non-blank feature cell are looked up.
     */
    private static FeaturesAccessor parseFeatures(TabularImport tabularImport, ExpressionTrackImporterParameters params, int[] sampleColumnIndices, ApplicationContext applicationContext, ExpressionTrackImporterFeatureMatchCallback featureMatchCallback, ExpressionFeatureNamingStrategy featureNamingStrategy, MessageHandler messageHandler, Activity activity) throws ExpressionTrackImporterException {
        TabularInterpreter tabularInterpreter = tabularImport.getInterpreter();
        int rowCount = tabularInterpreter.getRowCount();

        // Parallel lists: featureIdOrNames.get(i) was read from row perFeatureRowIndices.get(i).
        // Later loops depend on this pairing.
        List<String> featureIdOrNames = new ArrayList<>(rowCount);
        List<Integer> perFeatureRowIndices = new ArrayList<>(rowCount);
        Set<Integer> skipRowIndices = new LinkedHashSet<>();

        int featureColumnIndex = getFeatureColumnIndex(tabularImport, params);

        activity.setCurrentActivity("Parsing features");
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            // Fully blank rows are marked as skipped here, so getContents ignores them for every
            // sample.
            if (tabularInterpreter.isBlankRow(rowIndex)) {
                skipRowIndices.add(rowIndex);
                continue;
            }
            if (tabularInterpreter.isBlank(rowIndex, featureColumnIndex)) {
                continue;
            }
            String idOrName = tabularInterpreter.getStringValue(rowIndex, featureColumnIndex);
            featureIdOrNames.add(idOrName);
            perFeatureRowIndices.add(rowIndex);
        }

        // Two separate modes: one for names with no match and one for names that match more than
        // one feature.
        ExpressionTrackImporterParameters.FeatureMatchFailedMode featureNotFoundMode = params.getFeatureNotFoundMode();
        ExpressionTrackImporterParameters.FeatureMatchFailedMode featureAmbiguousMode = params.getFeatureAmbiguousMode();
        ExpressionTrackImporterReferenceType referenceType = params.getReferenceType();

        // GENES_ONLY and GENES_AND_TRANSCRIPTS look names up in the gene track; TRANSCRIPTS_ONLY
        // looks them up in the mRNA track.
        FeatureTrack featureTrack = getFeatureTrack(referenceType, params, applicationContext);
        activity.setCurrentActivity("Matching with feature track");
        FeatureLookup featureLookup;
        try {
            // The provider's lookup is wrapped so that names produced by the naming strategy also
            // resolve. checkFeatureLookup is given all collected names, so it can report when none
            // of them match.
            FeatureLookup baseFeatureLookup = FeatureLookupProvider.getFeatureLookup(featureTrack);
            featureLookup = new FeatureLookupUsingNamingStrategy(featureNamingStrategy, baseFeatureLookup);
            FeatureLookupProvider.checkFeatureLookup(featureTrack, featureLookup, featureIdOrNames);
        } catch (NoMatchesFeatureLookupProviderException e) {
            // When nothing matches at all, the import fails unless not-found rows are to be
            // included. In that case the message is posted as both status and message, and the run
            // continues with the null lookup.
            if (ExpressionTrackImporterParameters.FeatureMatchFailedMode.INCLUDE != featureNotFoundMode) {
                throw new ExpressionTrackImporterUserException(e.getMessage(), e);
            }
            messageHandler.postStatus(e.getMessage());
            messageHandler.postMessage(e.getMessage());
            featureLookup = NullFeatureLookup.NULL_INSTANCE;
        } catch (FeatureLookupProviderException e) {
            throw new ExpressionTrackImporterException(e.getMessage(), e);
        }

        // Matched rows go to rowIndexToFeature. Unmatched rows kept under the INCLUDE mode keep
        // their raw table name in rowIndexToNonTrackFeature.
        Map<Integer, Feature> rowIndexToFeature = new HashMap<>();
        Map<Integer, String> rowIndexToNonTrackFeature = new HashMap<>();

        activity.setCurrentActivity("Checking for feature matches");
        // Names of unmatched rows are split into expressed and unexpressed lists. The unexpressed
        // lists are only counted in the IGNORE-mode log and are never a reason to fail.
        List<String> noFeatureFor = new ArrayList<>();
        List<String> noFeatureForUnexpressed = new ArrayList<>();
        List<String> ambiguousFeatureFor = new ArrayList<>();
        List<String> ambiguousFeatureForUnexpressed = new ArrayList<>();
        for (int i = 0; i < featureIdOrNames.size(); i++) {
            String idOrName = featureIdOrNames.get(i);
            int rowIndex = perFeatureRowIndices.get(i);
            Feature feature = featureLookup.getFeature(idOrName);
            if (feature != null) {
                rowIndexToFeature.put(rowIndex, feature);
            } else {
                // Asked only after getFeature returned null, so the reason explains that miss. It
                // selects which of the two configured modes applies.
                FeatureLookupFailedReason lookupFailedReason = featureLookup.getLookupFailedReason(idOrName);
                ExpressionTrackImporterParameters.FeatureMatchFailedMode featureMatchFailedMode = null;
                switch (lookupFailedReason) {
                    case NOT_FOUND:
                        featureMatchFailedMode = featureNotFoundMode;
                        // A row counts as expressed if any sample column holds a non-zero value.
                        // The callback variant and the target list both depend on this.
                        if (isAnyExpressed(tabularInterpreter, sampleColumnIndices, rowIndex)) {
                            featureMatchCallback.onExpressedFeatureNotFound(idOrName);
                            noFeatureFor.add(idOrName);
                        } else {
                            featureMatchCallback.onUnexpressedFeatureNotFound(idOrName);
                            noFeatureForUnexpressed.add(idOrName);
                        }
                        break;
                    case AMBIGUOUS:
                        featureMatchFailedMode = featureAmbiguousMode;
                        if (isAnyExpressed(tabularInterpreter, sampleColumnIndices, rowIndex)) {
                            featureMatchCallback.onExpressedFeatureAmbiguous(idOrName);
                            ambiguousFeatureFor.add(idOrName);
                        } else {
                            featureMatchCallback.onUnexpressedFeatureAmbiguous(idOrName);
                            ambiguousFeatureForUnexpressed.add(idOrName);
                        }
                        break;
                }
                // INCLUDE keeps the row as a non-track entry by its raw name, and IGNORE drops it
                // for all samples. FAIL adds nothing here; onUnmatchedFeatures raises the error
                // after the loop when expressed rows failed.
                switch (featureMatchFailedMode) {
                    case INCLUDE:
                        rowIndexToNonTrackFeature.put(rowIndex, idOrName);
                        break;
                    case IGNORE:
                        skipRowIndices.add(rowIndex);
                        break;
                }
            }
        }
        // Reporting is triggered only by expressed failures. For example, 3 expressed not-found
        // rows out of 10 looked-up rows give the heading "Failed to match features for 3 of 10
        // rows", with a detail level that depends on the mode.
        if (noFeatureFor.size() > 0) {
            onUnmatchedFeatures(featureIdOrNames, noFeatureFor, noFeatureForUnexpressed, featureNotFoundMode, FeatureLookupFailedReason.NOT_FOUND, messageHandler);
        }
        if (ambiguousFeatureFor.size() > 0) {
            onUnmatchedFeatures(featureIdOrNames, ambiguousFeatureFor, ambiguousFeatureForUnexpressed, featureAmbiguousMode, FeatureLookupFailedReason.AMBIGUOUS, messageHandler);
        }

        // The genome of the reference track becomes the genome of every output track, and the
        // reference type fixes the view (gene or transcript level).
        Genome genome = featureTrack.getGenome();
        ExpressionView.View view = getView(referenceType);

        // Reverse index from each feature to the chromosome whose tracklet holds it, built by
        // scanning the whole reference track once. Because it is a HashMap, matched features are
        // found through their equals and hashCode.
        Map<Feature, Chromosome> featureToChromosome = new HashMap<>();
        for (Chromosome chr : genome) {
            FeatureTracklet tracklet = featureTrack.getTracklet(chr);
            for (Feature feature : tracklet) {
                featureToChromosome.put(feature, chr);
            }
        }

        Map<Integer, TrackFeature> rowIndexToTrackFeature = new HashMap<>();
        for (Map.Entry<Integer, Feature> entry : rowIndexToFeature.entrySet()) {
            int rowIndex = entry.getKey();
            Feature feature = entry.getValue();
            Chromosome chr = featureToChromosome.get(feature);
            // A matched feature that is not in any tracklet of the same track cannot be placed on
            // a chromosome, so the import stops with an internal error.
            if (chr == null) {
                throw new ExpressionTrackImporterException("Unexpected feature "+feature);
            }
            TrackFeature trackFeature = new TrackFeature(chr, feature);
            rowIndexToTrackFeature.put(rowIndex, trackFeature);
        }


        // In GENES_AND_TRANSCRIPTS mode each gene row is paired with one transcript from the mRNA
        // track, whose length is later used for RPKM. Genes left without a transcript are reported
        // through the callbacks, split into expressed and unexpressed.
        if (ExpressionTrackImporterReferenceType.GENES_AND_TRANSCRIPTS == referenceType) {  // track corresponds to genes, find a transcript, maybe
            activity.setCurrentActivity("Identifying transcripts for genes");

            FeatureTrack transcriptTrack = params.getMrnaTrack(applicationContext);


            // Replaces the map with one whose values are gene-and-transcript pairs or
            // gene-without-transcript markers. If no gene got any transcript, the map is returned
            // unchanged and nothing is reported below.
            rowIndexToTrackFeature = withExonLengthsFromTranscript(rowIndexToTrackFeature, featureTrack, transcriptTrack);

            Set<String> expressedGeneNamesMissingTranscripts = new LinkedHashSet<>();
            Set<String> unexpressedGeneNamesMissingTranscripts = new LinkedHashSet<>();
            for (Map.Entry<Integer, TrackFeature> entry : rowIndexToTrackFeature.entrySet()) {
                int rowIndex = entry.getKey();
                TrackFeature trackFeature = entry.getValue();
                if (trackFeature instanceof GeneMissingTranscriptFeature) {
                    String geneName = trackFeature.getFeatureName();
                    if (isAnyExpressed(tabularInterpreter, sampleColumnIndices, rowIndex)) {
                        expressedGeneNamesMissingTranscripts.add(geneName);
                    } else {
                        unexpressedGeneNamesMissingTranscripts.add(geneName);
                    }
                }
            }

            if (expressedGeneNamesMissingTranscripts.size() > 0) {
                // The status line gives the count plus at most five example gene names, followed
                // by "..." when there are more.
                String logMessage = "Got "+expressedGeneNamesMissingTranscripts.size()+" expressed genes without transcripts: "+enumerateExamples(expressedGeneNamesMissingTranscripts);
                messageHandler.postStatus(logMessage);
                for (String geneName : expressedGeneNamesMissingTranscripts) {
                    featureMatchCallback.onNoTranscriptsForExpressedGene(geneName);
                }
            }
            if (unexpressedGeneNamesMissingTranscripts.size() > 0) {
                for (String geneName : unexpressedGeneNamesMissingTranscripts) {
                    featureMatchCallback.onNoTranscriptsForUnexpressedGene(geneName);
                }
            }

        }


        activity.setCurrentActivity("Done parsing features");
        // The accessor keeps these maps and the skip set as they are. They are only read from this
        // point on, once per sample.
        return new FeaturesAccessor(genome, view, rowIndexToTrackFeature, rowIndexToNonTrackFeature, skipRowIndices);
    }

    /**
     * An explicit feature column is used only when the table has headers and the user chose to
     * specify columns; otherwise the first column (index 0) holds the feature names.
     */
    private static int getFeatureColumnIndex(TabularImport tabularImport, ExpressionTrackImporterParameters params) throws ExpressionTrackImporterException {
        if (params.isTableHasHeaders() && params.isSpecifyColumns()) {
            String featureColumn = params.getFeatureColumn();
            if (featureColumn == null) {
                throw new ExpressionTrackImporterException("No feature column specified");
            }
            return getIndexOfColumn(tabularImport, featureColumn);
        }
        return 0;
    }
    /**
     * With headers and specified columns, the listed names are resolved in their given order, and
     * a name listed twice yields the same index twice. Otherwise every column after the first is a
     * sample: a 4-column table gives [1, 2, 3].
     */
    private static int[] getSampleColumnIndices(TabularImport tabularImport, ExpressionTrackImporterParameters params) throws ExpressionTrackImporterException {
        if (params.isTableHasHeaders() && params.isSpecifyColumns()) {
            List<String> sampleColumns = params.getSampleColumns();
            if (sampleColumns.isEmpty()) {
                throw new ExpressionTrackImporterException("No sample columns specified");
            }
            int[] result = new int[sampleColumns.size()];
            for (int i = 0; i < sampleColumns.size(); i++) {
                result[i] = getIndexOfColumn(tabularImport, sampleColumns.get(i));
            }
            return result;
        } else {
            int columnCount = tabularImport.getInterpreter().getColumnCount();
            // The single leading column is the feature column, so sample k sits in column k + 1.
            int columnCountBeforeSample = 1;
            int sampleCount = columnCount - columnCountBeforeSample;
            int[] result = new int[sampleCount];
            for (int i = 0; i < sampleCount; i++) {
                result[i] = i+columnCountBeforeSample;
            }
            return result;
        }
    }

    /**
     * Picks how output features are named and which names the lookup also accepts. The default
     * strategy is used unless the matching RNA-seq naming option is enabled. Transcript naming
     * additionally needs a gene track and falls back to the default when there is none.
     */
    private static ExpressionFeatureNamingStrategy getFeatureNamingStrategy(ExpressionTrackImporterParameters params, ApplicationContext applicationContext) {
        ExpressionTrackImporterReferenceType referenceType = params.getReferenceType();

        switch (referenceType) {
            case GENES_AND_TRANSCRIPTS:
            case GENES_ONLY:
                if (!params.isNameFeaturesAsRnaSeqOnGenes()) {
                    return DefaultExpressionFeatureNamingStrategy.DEFAULT_INSTANCE;
                } else {
                    FeatureTrack geneTrack = params.getGeneTrack(applicationContext);
                    return GeneExpressionFeatureNamingStrategy.forGeneTrack(geneTrack);
                }
            case TRANSCRIPTS_ONLY:
                if (!params.isNameFeaturesAsRnaSeqOnTranscripts()) {
                    return DefaultExpressionFeatureNamingStrategy.DEFAULT_INSTANCE;
                } else {
                    FeatureTrack mrnaTrack = params.getMrnaTrack(applicationContext);
                    FeatureTrack geneTrack = params.getGeneTrack(applicationContext);
                    if (geneTrack != null) {
                        return TranscriptExpressionFeatureNamingStrategy.forGeneAndTranscriptTrack(geneTrack, mrnaTrack);
                    } else {
                        return DefaultExpressionFeatureNamingStrategy.DEFAULT_INSTANCE;
                    }
                }
            default:
                throw new IllegalArgumentException("Unexpected reference type "+referenceType);
        }
    }

    /**
     * Must stay in step with getView and getFeatureNamingStrategy: a new reference type needs a
     * case in all three, or that switch throws IllegalArgumentException.
     */
    private static FeatureTrack getFeatureTrack(ExpressionTrackImporterReferenceType referenceType, ExpressionTrackImporterParameters params, ApplicationContext applicationContext) {
        switch (referenceType) {
            case GENES_AND_TRANSCRIPTS:
            case GENES_ONLY:
                return params.getGeneTrack(applicationContext);
            case TRANSCRIPTS_ONLY:
                return params.getMrnaTrack(applicationContext);
            default:
                throw new IllegalArgumentException("Unexpected reference type "+referenceType);
        }
    }

    /**
     * Gene references produce gene-level tracks and transcript references produce transcript-level
     * tracks. toExpressionFeature accepts only these two views.
     */
    private static ExpressionView.View getView(ExpressionTrackImporterReferenceType referenceType) {
        switch (referenceType) {
            case GENES_AND_TRANSCRIPTS:
            case GENES_ONLY:
                return ExpressionView.View.GENE_LEVEL;
            case TRANSCRIPTS_ONLY:
                return ExpressionView.View.TRANCRIPT_LEVEL;
            default:
                throw new IllegalArgumentException("Unexpected reference type "+referenceType);
        }
    }

    /**
     * Returns a new row map and leaves the given one unchanged. Each gene is linked to the
     * transcripts that the lookup assigns to it, and one transcript per gene is chosen.
     * Transcripts for which the lookup returns no gene are dropped.
     */
    private static Map<Integer, TrackFeature> withExonLengthsFromTranscript(Map<Integer, TrackFeature> rowIndexToTrackFeature, FeatureTrack geneTrack, FeatureTrack transcriptTrack) {
        GeneForTranscriptLookup geneForTranscriptLookup = GeneForTranscriptLookup.create(geneTrack, transcriptTrack);

        // Groups transcripts by gene over every chromosome of the transcript track, so a gene
        // collects all of its transcripts before one is chosen.
        MapOfLists<Feature, Feature> geneToTranscripts = MapOfLists.createEmpty();
        Genome transcriptGenome = transcriptTrack.getGenome();
        for (Chromosome transcriptChr : transcriptGenome) {
            FeatureTracklet transcriptTracklet = transcriptTrack.getTracklet(transcriptChr);
            for (Feature transcript : transcriptTracklet) {
                Feature gene = geneForTranscriptLookup.getGene(transcriptChr, transcript);
                if (gene != null) {
                    geneToTranscripts.add(gene, transcript);
                }
            }
        }

        Map<Feature, Feature> geneToTranscript = new HashMap<>();
        for (Map.Entry<Feature, List<Feature>> entry : geneToTranscripts.asMap().entrySet()) {
            Feature gene = entry.getKey();
            List<Feature> transcripts = entry.getValue();

            // A gene with a single transcript uses it directly, without building quality states.
            if (transcripts.size() == 1) {
                Feature transcript = transcripts.iterator().next();
                geneToTranscript.put(gene, transcript);
            } else {
                // With several transcripts, the one that sorts first under
                // TranscriptQualityOrLongestComparator is chosen. When quality ties, the longer
                // region wins: of two transcripts sized 1500 and 2000, the 2000 one is the
                // minimum.
                List<TranscriptQualityState> qualityStates = TranscriptQualityState.fromFeatures(transcripts);
                TranscriptQualityState min = Collections.min(qualityStates, TranscriptQualityOrLongestComparator.INSTANCE);
                Feature transcript = min.getFeature();
                geneToTranscript.put(gene, transcript);
            }
        }

        // No gene got a transcript, so the rows keep their plain TrackFeature values and none
        // becomes a GeneMissingTranscriptFeature.
        if (geneToTranscript.isEmpty()) {
            return rowIndexToTrackFeature;
        }


        // Each matched gene row becomes either a gene-and-transcript pair, which carries an exon
        // length, or a missing-transcript marker, which getExonLength reports as null.
        Map<Integer, TrackFeature> result = new HashMap<>();
        for (Map.Entry<Integer, TrackFeature> entry : rowIndexToTrackFeature.entrySet()) {
            int rowIndex = entry.getKey();
            TrackFeature trackFeature = entry.getValue();

            Feature gene = trackFeature.getFeature();
            Feature transcript = geneToTranscript.get(gene);
            if (transcript != null) {
                result.put(rowIndex, new GeneAndTranscriptTrackFeature(trackFeature.getChromosome(), gene, transcript));
            } else {
                result.put(rowIndex, new GeneMissingTranscriptFeature(trackFeature));
            }
        }

        return result;
    }

    /**
     * Returns true at the first sample cell that is non-blank and parses to a non-zero number.
     * Blank cells count as zero. A cell that cannot be parsed fails the import as a user error,
     * even during feature matching.
     */
    private static boolean isAnyExpressed(TabularInterpreter tabularInterpreter, int[] sampleColumnIndices, int rowIndex) throws ExpressionTrackImporterUserException {
        for (int columnIndex : sampleColumnIndices) {
            if (!tabularInterpreter.isBlank(rowIndex, columnIndex)) {
                try {
                    double expression = tabularInterpreter.getDecimalValue(rowIndex, columnIndex);
                    // A primitive comparison, so -0.0 counts as unexpressed. Other negative values
                    // count as expressed here and are rejected later by getContents.
                    if (0.0 != expression) {
                        return true;
                    }
                } catch (TabularColumnValueException e) {
                    throw new ExpressionTrackImporterUserException(e.getMessage(), e);
                }
            }
        }
        return false;
    }

    /**
     * The mode sets the level of detail: INCLUDE posts only the heading, IGNORE posts the heading
     * plus every expressed name and the unexpressed count, and FAIL throws with up to five
     * examples.
     */
    private static void onUnmatchedFeatures(List<String> featureIdOrNames, List<String> noFeatureFor, List<String> noFeatureForUnexpressed, ExpressionTrackImporterParameters.FeatureMatchFailedMode featureNotFoundMode, FeatureLookupFailedReason lookupFailedReason, MessageHandler messageHandler) throws ExpressionTrackImporterUserException {
        switch (featureNotFoundMode) {
            case INCLUDE:
                onUnmatchedFeaturesBriefLog(featureIdOrNames, noFeatureFor, noFeatureForUnexpressed, lookupFailedReason, messageHandler);
                break;
            case IGNORE:
                onUnmatchedFeaturesLog(featureIdOrNames, noFeatureFor, noFeatureForUnexpressed, lookupFailedReason, messageHandler);
                break;
            case FAIL:
                onUnmatchedFeaturesFail(featureIdOrNames, noFeatureFor, lookupFailedReason);
                break;
        }
    }
    private static void onUnmatchedFeaturesBriefLog(List<String> featureIdOrNames, List<String> noFeatureFor, List<String> noFeatureForUnexpressed, FeatureLookupFailedReason lookupFailedReason, MessageHandler messageHandler) {
        String msg = getUnmatchedMessageHeading(featureIdOrNames, noFeatureFor, lookupFailedReason);
        messageHandler.postStatus(msg);
    }
    /**
     * Short lists go on the heading line. Longer lists are posted in chunks of 25 with 1-based
     * ranges: 60 names give "1-25 of 60", "26-50 of 60" and "51-60 of 60".
     */
    private static void onUnmatchedFeaturesLog(List<String> featureIdOrNames, List<String> noFeatureFor, List<String> noFeatureForUnexpressed, FeatureLookupFailedReason lookupFailedReason, MessageHandler messageHandler) {
        int perStatusLine = 25;
        String unmatchedMessageHeading = getUnmatchedMessageHeading(featureIdOrNames, noFeatureFor, lookupFailedReason);
        int count = noFeatureFor.size();
        if (count <= perStatusLine) {
            String msg = unmatchedMessageHeading + ": "+formatListOfUnmatchedFeatureNames(noFeatureFor);
            messageHandler.postStatus(msg);
        } else {
            messageHandler.postStatus(unmatchedMessageHeading);
            int startAt = 0;
            while (startAt < count) {
                int endAt = Math.min(startAt + perStatusLine, count);
                String msg = (startAt+1)+"-"+endAt+" of "+count+": "+formatListOfUnmatchedFeatureNames(noFeatureFor.subList(startAt, endAt));
                messageHandler.postStatus(msg);
                startAt = endAt;
            }
        }
        if (noFeatureForUnexpressed.size() > 0) {
            // Unexpressed rows are only counted here; their names are not listed.
            String unexpressedMsg = "In addition "+noFeatureForUnexpressed.size()+" unexpressed genes/transcripts could not be matched";
            messageHandler.postStatus(unexpressedMsg);
        }
    }
    /**
     * Throws a user exception whose message holds the heading plus the names. With more than five
     * names only the first five are shown, prefixed by "e.g.": seven names give "(e.g. a, b, c, d,
     * e)".
     */
    private static void onUnmatchedFeaturesFail(List<String> featureIdOrNames, List<String> noFeatureFor, FeatureLookupFailedReason lookupFailedReason) throws ExpressionTrackImporterUserException {
        StringBuilder sb = new StringBuilder();
        sb.append(getUnmatchedMessageHeading(featureIdOrNames, noFeatureFor, lookupFailedReason));
        sb.append(" (");
        int showUpTo = 5;
        if (noFeatureFor.size() > showUpTo) {
            sb.append("e.g. ").append(formatListOfUnmatchedFeatureNames(noFeatureFor.subList(0, showUpTo)));
        } else {
            sb.append(formatListOfUnmatchedFeatureNames(noFeatureFor));
        }
        sb.append(")");
        String msg = sb.toString();
        throw new ExpressionTrackImporterUserException(msg);
    }
    private static String formatListOfUnmatchedFeatureNames(List<String> strings) {
        return StringUtils.join(strings, ", ");
    }

    /**
     * Builds "Failed to match features for N of M rows", where M counts only rows with a non-blank
     * feature cell. Only AMBIGUOUS adds " (ambiguous feature)"; every other reason leaves the text
     * plain.
     */
    static String getUnmatchedMessageHeading(List<String> featureIdOrNames, List<String> noFeatureFor, FeatureLookupFailedReason lookupFailedReason) {
        String msg = "Failed to match features for "+ noFeatureFor.size() +" of "+featureIdOrNames.size()+" rows";
        switch (lookupFailedReason) {
            case AMBIGUOUS:
                msg += " (ambiguous feature)";
                break;
        }
        return msg;
    }

    /**
     * Matches header names exactly, case included, and returns the first column whose header is
     * equal. If none matches, the error lists every header that was seen.
     */
    private static int getIndexOfColumn(TabularImport tabularImport, String lookForColumnName) throws ExpressionTrackImporterUserException {
        int columnCount = tabularImport.getInterpreter().getColumnCount();
        Collection<String> columnNames = new ArrayList<>(columnCount);
        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
            String columnName = tabularImport.getHeader(columnIndex);
            if (lookForColumnName.equals(columnName)) {
                return columnIndex;
            }
            columnNames.add(columnName);
        }
        throw new ExpressionTrackImporterUserException("No such column "+lookForColumnName+"; got "+ columnNames);
    }
    /**
     * With headers, each sample is named after its column header. Without headers, names come from
     * the table file's object name: one sample uses the name as is, and three samples get "-1",
     * "-2" and "-3" appended.
     */
    private static List<String> getSampleNames(ExpressionTrackImporterParameters params, int[] sampleColumnIndices, TabularImport tabularImport) {
        int sampleCount = sampleColumnIndices.length;

        List<String> sampleNames = new ArrayList<>(sampleCount);
        boolean sampleInHeaders = params.isTableHasHeaders();
        if (sampleInHeaders) {
            for (int columnIndex : sampleColumnIndices) {
                String sampleName = tabularImport.getHeader(columnIndex);
                sampleNames.add(sampleName);
            }
        } else {
            File tableFile = params.getTableFile();
            String baseName = NgsImportHelper.getObjectName(tableFile);
            if (sampleCount > 1) {
                for (int sampleNumber = 1; sampleNumber <= sampleCount; sampleNumber++) {
                    sampleNames.add(baseName+"-"+sampleNumber);
                }
            } else {
                sampleNames.add(baseName);
            }
        }

        return sampleNames;
    }

    /**
     * Builds the track for one sample column. getContents reads the column and derives the values,
     * and each track entry is grouped under its chromosome. One tracklet is created per
     * chromosome, empty ones included. Rows that are not on the track are added to the builder by
     * name.
     */
    private static ExpressionTrack importExpressionTrack(TabularImport tabularImport, FeaturesAccessor featuresAccessor, int[] sampleColumnIndices, int sampleIndex, ExpressionTrackImporterInput input, ExpressionTrackImporterParameters params, ExpressionFeatureNamingStrategy featureNamingStrategy, TemporaryObjectManager tom, Activity activity) throws ExpressionTrackImporterUserException, InterruptedException {
        int columnIndex = sampleColumnIndices[sampleIndex];

        TabularInterpreter tableInterpreter = tabularImport.getInterpreter();

        ExpressionTrackContents contents = getContents(tableInterpreter, featuresAccessor, columnIndex, input, params);

        TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();

        Genome genome = featuresAccessor.getGenome();

        // Pre-filled in genome order so that every chromosome gets a list, and so tracklets are
        // added in the same order as the genome.
        Map<Chromosome, List<Feature>> chrToExpressionFeatures = new LinkedHashMap<>();
        for (Chromosome chr : genome) {
            chrToExpressionFeatures.put(chr, new ArrayList<>());
        }

        ExpressionView.View view = featuresAccessor.getView();

        Collection<ExpressionTrackEntry> entries = contents.getTrackEntries();
        for (ExpressionTrackEntry entry : entries) {
            Chromosome chr = entry.getChromosome();
            // Each entry's chromosome came from scanning this same genome in parseFeatures, so the
            // lookup finds a list.
            List<Feature> expressionFeatures = chrToExpressionFeatures.get(chr);
            Feature expressionFeature = toExpressionFeature(entry, view, params, featureNamingStrategy);
            expressionFeatures.add(expressionFeature);
        }

        ExpressionTrackBuilder builder = trackFactory.createExpressionTrackBuilder("to-be-set", genome, view);
        // The builder stays registered while it is being filled. If anything throws before finish,
        // disposeAll in importExpressionTracks still reaches it.
        tom.registerCleanupable(builder);
        for (Map.Entry<Chromosome, List<Feature>> entry : chrToExpressionFeatures.entrySet()) {
            Chromosome chr = entry.getKey();
            List<Feature> expressionFeatures = chrToExpressionFeatures.get(chr);
            // Each chromosome gets an equal share of this sample's progress.
            Activity chrActivity = activity.getChildActivity(1.0 / chrToExpressionFeatures.size());
            ExpressionTracklet tracklet = trackFactory.createExpressionTracklet(chr, expressionFeatures.iterator(), expressionFeatures.size(), chrActivity);
            builder.add(tracklet);

            chrActivity.setProgress(1.0);
        }

        Collection<ExpressionNonTrackEntry> nonTrackEntries = contents.getNonTrackEntries();
        if (nonTrackEntries.size() > 0) {
            // Non-track rows are rejected when counts are to be derived from RPKM or TPM, because
            // that derivation needs a length taken from a track feature.
            checkNonTrackEntriesAllowed(nonTrackEntries, params);
            activity.setCurrentActivity("Adding "+nonTrackEntries.size()+" non-track entries");
            ExpressionTrackImporterParameters.ExpressionType expressionType = params.getExpressionType();
            for (ExpressionNonTrackEntry entry : nonTrackEntries) {
                ExpressionTrackBuilder.NonTrackExpressionBuilder nonTrackExpressionBuilder = builder.beginNonTrackExpression()
                    .name(entry.getName())
                    .expression(entry.getExpression());
                // A total count is attached only for count-like expression types; RPKM and TPM
                // rows get only their expression value.
                Double totalCount = getTotalCount(entry, expressionType);
                if (totalCount != null) {
                    nonTrackExpressionBuilder.totalCount(totalCount);
                }
                // Later additions and finish use the builder returned by endNonTrackExpression.
                builder = nonTrackExpressionBuilder.endNonTrackExpression();
            }
        }

        ExpressionTrack expressionTrack = builder.finish();
        // Deregistered only after finish succeeds, so a finished builder is no longer among the
        // objects that disposeAll handles.
        tom.deregisterCleanupable(builder);
        return expressionTrack;
    }

    /**
     * Returns the raw value for GENERAL_EXPRESSIONS, COUNTS and COUNTS_INTEGER, and null for RPKM
     * and TPM.
     */
    private static Double getTotalCount(ExpressionNonTrackEntry entry, ExpressionTrackImporterParameters.ExpressionType expressionType) {
        Double totalCounts = null;
        switch (expressionType) {
            case GENERAL_EXPRESSIONS:
            case COUNTS:
            case COUNTS_INTEGER:
                totalCounts = entry.getExpression();
                break;
        }
        return totalCounts;
    }

    /**
     * Reads one sample column for every row that is not skipped, validates each value, and splits
     * the values into track entries and non-track entries. Only the track entries then get RPKM,
     * TPM or counts through finishEntries.
     */
    private static ExpressionTrackContents getContents(TabularInterpreter tableInterpreter, FeaturesAccessor featuresAccessor, int columnIndex, ExpressionTrackImporterInput input, ExpressionTrackImporterParameters params) throws ExpressionTrackImporterUserException {
        int rowCount = tableInterpreter.getRowCount();

        ExpressionTrackImporterParameters.ExpressionType expressionType = params.getExpressionType();
        boolean isDecimalAllowed = isDecimalAllowed(expressionType);

        Collection<ExpressionTrackEntry> trackEntries = new ArrayList<>();
        Collection<ExpressionNonTrackEntry> nonTrackEntries = new ArrayList<>();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            if (featuresAccessor.isSkipRow(rowIndex)) {
                continue;
            }

            double expression;
            // A blank cell means zero expression and skips validation.
            if (tableInterpreter.isBlank(rowIndex, columnIndex)) {
                expression = 0.0;
            } else {
                try {
                    expression = tableInterpreter.getDecimalValue(rowIndex, columnIndex);
                } catch (TabularColumnValueException e) {
                    throw new ExpressionTrackImporterUserException(e.getMessage(), e);
                }
                // Negative values are rejected for every expression type. The message gives
                // 1-based row and column numbers, so row index 5 and column index 2 appear as "row
                // 6 column 3".
                if (expression < 0.0) {
                    String msg = getInvalidExpressionMessage("Negative expressions are not allowed", expression, rowIndex, columnIndex);
                    throw new ExpressionTrackImporterUserException(msg);
                }
                if (!isDecimalAllowed) {
                    // A value is treated as decimal when rounding changes it: 3.5 rounds to 4 and
                    // is rejected for COUNTS_INTEGER, while 3.0 is accepted.
                    boolean isDecimal = expression != Math.round(expression);
                    if (isDecimal) {
                        String msg = getInvalidExpressionMessage("Decimal expressions are not allowed for "+expressionType.getName(), expression, rowIndex, columnIndex);
                        throw new ExpressionTrackImporterUserException(msg);
                    }
                }
            }
            // Track-mapped rows take precedence. Any other row that is not skipped must have been
            // kept as a non-track entry in parseFeatures.
            if (featuresAccessor.isMappedToTrack(rowIndex)) {
                TrackFeature trackFeature = featuresAccessor.getTrackFeature(rowIndex);
                trackEntries.add(new ExpressionTrackEntry(trackFeature, expression));
            } else {
                String nonTrackFeatureName = featuresAccessor.getNonTrackFeatureName(rowIndex);
                if (nonTrackFeatureName == null) {
                    throw new IllegalStateException("Neither track nor non-track entry at "+rowIndex+" column "+columnIndex);
                }
                nonTrackEntries.add(new ExpressionNonTrackEntry(nonTrackFeatureName, expression));
            }
        }

        // Sets derived values on the track entries in place; non-track entries keep only their raw
        // value.
        finishEntries(trackEntries, input, params);

        return new ExpressionTrackContents(trackEntries, nonTrackEntries);
    }

    private static String getInvalidExpressionMessage(String prefix, double expression, int rowIndex, int columnIndex) {
        return prefix + " (at row "+(rowIndex+1)+" column "+(columnIndex+1)+":" + expression +")";
    }

    /**
     * Deriving counts from RPKM or TPM needs every row on the track. The error shows up to five of
     * the off-track names as examples.
     */
    private static void checkNonTrackEntriesAllowed(Collection<ExpressionNonTrackEntry> nonTrackEntries, ExpressionTrackImporterParameters params) throws ExpressionTrackImporterUserException {
        ExpressionTrackImporterParameters.ExpressionType expressionType = params.getExpressionType();
        if (params.isComputeCountsFromRpkm() && ExpressionTrackImporterParameters.ExpressionType.RPKM == expressionType) {
            String msg = "Cannot translate RPKMs into counts when not all features map to a track (" + enumerateFeatureExamples(nonTrackEntries) + ")";
            throw new ExpressionTrackImporterUserException(msg);
        }
        if (params.isComputeCountsFromTpm() && ExpressionTrackImporterParameters.ExpressionType.TPM == expressionType) {
            String msg = "Cannot translate TPMs into counts when not all features map to a track (" + enumerateFeatureExamples(nonTrackEntries) + ")";
            throw new ExpressionTrackImporterUserException(msg);
        }
    }

    private static String enumerateFeatureExamples(Collection<ExpressionNonTrackEntry> nonTrackEntries) {
        return enumerateExamples(nonTrackEntries, ExpressionNonTrackEntry::getName);
    }
    private static String enumerateExamples(Collection<String> strings) {
        return enumerateExamples(strings, s -> s);
    }
    /**
     * Joins at most five names with ", ". When more remain, ", ..." is appended after the
     * separator: seven names give "a, b, c, d, e, ...". An empty collection gives an empty string.
     */
    private static <T> String enumerateExamples(Collection<? extends T> objects, Function<T, String> nameFunction) {
        int remainingToShow = 5;
        StringBuilder sb = new StringBuilder();
        for (T each : objects) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            if (0 == remainingToShow) {
                sb.append("...");
                break;
            }
            sb.append(nameFunction.apply(each));
            remainingToShow--;
        }
        return sb.toString();
    }

    /**
     * Only COUNTS_INTEGER forbids fractional values. A type not listed here ends in
     * IllegalArgumentException.
     */
    private static boolean isDecimalAllowed(ExpressionTrackImporterParameters.ExpressionType expressionType) {
        switch (expressionType) {
            case GENERAL_EXPRESSIONS:
            case COUNTS:
            case RPKM:
            case TPM:
                return true;
            case COUNTS_INTEGER:
                return false;
        }
        throw new IllegalArgumentException("Unexpected expression type");
    }

    /**
     * Derives values by expression type. Count-like types are treated as raw counts, and RPKM and
     * TPM are computed from them. An RPKM input is kept as RPKM with TPM derived from it. A TPM
     * input is kept as TPM and gets an RPKM only when counts are computed. In the RPKM and TPM
     * cases counts are computed only if the matching option is set.
     */
    private static void finishEntries(Collection<ExpressionTrackEntry> entries, ExpressionTrackImporterInput input, ExpressionTrackImporterParameters params) throws ExpressionTrackImporterUserException {
        ExpressionTrackImporterParameters.ExpressionType expressionType = params.getExpressionType();
        switch (expressionType) {
            case GENERAL_EXPRESSIONS:
            case COUNTS:
            case COUNTS_INTEGER: {
                computeRpkmAndTpmFromExpressions(entries, params);
                break;
            }
            case RPKM: {
                setRpkmFromExpressionAndComputeTpm(entries);
                if (params.isComputeCountsFromRpkm()) {
                    int baselineCount = params.getMinCountWhenComputeCountsFromRpkm();
                    RpkmToCountComputeStrategy rpkmToCountComputeStrategy = getRpkmToCountComputeStrategy(input);
                    computeTotalCountFromRpkm(entries, baselineCount, rpkmToCountComputeStrategy, params);
                }
                break;
            }
            case TPM: {
                setTpmFromExpression(entries);
                if (params.isComputeCountsFromTpm()) {
                    int baselineCount = params.getMinCountWhenComputeCountsFromTpm();
                    RpkmToCountComputeStrategy rpkmToCountComputeStrategy = getRpkmToCountComputeStrategy(input);
                    computeTotalCountFromTpm(entries, baselineCount, rpkmToCountComputeStrategy, params);
                }
                break;
            }
        }
    }

    /**
     * A strategy supplied with the input takes precedence; otherwise the default instance is used.
     */
    private static RpkmToCountComputeStrategy getRpkmToCountComputeStrategy(ExpressionTrackImporterInput input) {
        RpkmToCountComputeStrategy rpkmToCountComputeStrategy = input.getRpkmToCountComputeStrategy();
        if (rpkmToCountComputeStrategy != null) {
            return rpkmToCountComputeStrategy;
        }
        return DefaultRpkmToCountComputeStrategy.DEFAULT_INSTANCE;
    }

    /**
     * Makes three passes, and their order matters. The first sums the expression of all entries,
     * including entries without a usable length. The second computes RPKM only for entries with a
     * length and sums those values. The third derives TPM from each RPKM and that sum. Entries
     * without a length get neither RPKM nor TPM.
     */
    private static void computeRpkmAndTpmFromExpressions(Collection<ExpressionTrackEntry> entries, ExpressionTrackImporterParameters params) {
        double sumExpression = 0.0;
        for (ExpressionTrackEntry entry : entries) {
            sumExpression += entry.getExpression();
        }

        double sumRpkm = 0.0;
        for (ExpressionTrackEntry entry : entries) {
            double expression = entry.getExpression();
            Integer lengthForRpkm = getLengthForRpkmOrNull(entry, params);
            if (lengthForRpkm != null) {
                double rpkm = AbstractRnaExpression.calculateRPKM(sumExpression, expression, lengthForRpkm);
                entry.setRpkm(rpkm);
                sumRpkm += rpkm;
            }
        }

        for (ExpressionTrackEntry entry : entries) {
            Double rpkm = entry.getRpkmOrNull();
            if (rpkm != null) {
                double tpm = AbstractRnaExpression.calculateTPM(rpkm, sumRpkm);
                entry.setTpm(tpm);
            }
        }
    }

    /**
     * Throws a user exception that points to the option for using gene length when there is no
     * transcript. Reached only in GENES_AND_TRANSCRIPTS mode with that option off, for genes
     * without a transcript.
     */
    private static int getLengthForRpkmOrFail(ExpressionTrackEntry entry, ExpressionTrackImporterParameters params) throws ExpressionTrackImporterUserException {
        Integer length = getLengthForRpkmOrNull(entry, params);
        if (length == null) {
            throw new ExpressionTrackImporterUserException("No exon length for "+entry.getFeatureName()+". Consider enabling 'Calculate expression for genes without transcripts'");
        }
        return length;
    }

    /**
     * In GENES_AND_TRANSCRIPTS mode with the gene-length option off, only the transcript length is
     * used, so genes without a transcript give null. Otherwise the transcript length comes first
     * and the feature's own region size is the fallback. A gene of size 5000 with a chosen
     * transcript of size 2000 gives 2000; without a transcript, and with the option on, it gives
     * 5000.
     */
    private static Integer getLengthForRpkmOrNull(ExpressionTrackEntry entry, ExpressionTrackImporterParameters params) {
        Integer exonLength = entry.getExonLength();
        if (ExpressionTrackImporterReferenceType.GENES_AND_TRANSCRIPTS == params.getReferenceType() && !params.isUseGeneLengthWhenNoTranscript()) {
            return exonLength;
        }
        if (exonLength != null) {
            return exonLength;
        }
        return entry.getFeatureLength();
    }

    /**
     * Rescales TPM into RPKM-like values so that the RPKM path can compute counts. The smallest
     * positive TPM maps to 1000. With a smallest TPM of 0.5 the factor is 2000: a TPM of 3 becomes
     * 6000, and 0.5 becomes 1000.
     */
    private static void computeTotalCountFromTpm(Collection<ExpressionTrackEntry> entries, int baselineCount, RpkmToCountComputeStrategy strategy, ExpressionTrackImporterParameters params) throws ExpressionTrackImporterUserException {
        double minTpm = Double.POSITIVE_INFINITY;
        for (ExpressionTrackEntry entry : entries) {
            double tpm = entry.getTpmOrFail();
            if (tpm > 0.0 && tpm < minTpm) {
                minTpm = tpm;
            }
        }
        // No entry has a positive TPM (all zero, or no entries at all), so every count is zero and
        // the strategy is not called.
        if (Double.isInfinite(minTpm)) {
            for (ExpressionTrackEntry entry : entries) {
                entry.setCount(0);
            }
            return;
        }
        double baselineRpkm = 1000.0;
        double sumrpkmDivByMillion = baselineRpkm / minTpm;
        for (ExpressionTrackEntry entry : entries) {
            double tpm = entry.getTpmOrFail();
            double rpkm = tpm * sumrpkmDivByMillion;
            entry.setRpkm(rpkm);
        }
        // Overwrites any RPKM set earlier. In TPM mode no RPKM was set before this point, so the
        // rescaled values become the RPKM annotation.
        computeTotalCountFromRpkm(entries, baselineCount, strategy, params);
    }

    /**
     * Entries with zero RPKM get a count of 0 and need no length. Each positive entry must have a
     * length, or the import fails as a user error. The strategy runs only when at least one
     * positive entry exists, and it writes counts back through the adapters.
     */
    private static void computeTotalCountFromRpkm(Collection<ExpressionTrackEntry> entries, int baselineCount, RpkmToCountComputeStrategy strategy, ExpressionTrackImporterParameters params) throws ExpressionTrackImporterUserException {
        Collection<ExpressionTrackEntryAsRpkmToCountComputable> entriesForRpkm = new ArrayList<>(entries.size());
        for (ExpressionTrackEntry entry : entries) {
            // getRpkmOrFail fails if an earlier step left RPKM unset. Negative inputs were
            // rejected earlier, so anything not positive here is zero.
            if (entry.getRpkmOrFail() > 0.0) {
                int lengthForRpkm = getLengthForRpkmOrFail(entry, params);
                entriesForRpkm.add(new ExpressionTrackEntryAsRpkmToCountComputable(entry, lengthForRpkm));
            } else {
                entry.setCount(0);
            }
        }
        if (entriesForRpkm.size() > 0) {
            strategy.computeCountFromRpkm(entriesForRpkm, baselineCount);
        }
    }

    /**
     * Takes the values as TPM exactly as given; they are not rescaled to any total.
     */
    private static void setTpmFromExpression(Collection<ExpressionTrackEntry> entries) {
        for (ExpressionTrackEntry entry : entries) {
            double expressionSlashTpm = entry.getExpression();
            entry.setTpm(expressionSlashTpm);
        }
    }

    /**
     * Stores each value as RPKM and sums them all, then derives TPM from each RPKM and that total.
     * Both passes are needed because TPM depends on the full sum.
     */
    private static void setRpkmFromExpressionAndComputeTpm(Collection<ExpressionTrackEntry> entries) {
        double sumRpkm = 0.0;
        for (ExpressionTrackEntry entry : entries) {
            double expressionSlashRpkm = entry.getExpression();
            entry.setRpkm(expressionSlashRpkm);
            sumRpkm += expressionSlashRpkm;
        }
        for (ExpressionTrackEntry entry : entries) {
            double rpkm = entry.getRpkmOrFail();
            double tpm = AbstractRnaExpression.calculateTPM(rpkm, sumRpkm);
            entry.setTpm(tpm);
        }
    }

    /**
     * Dispatches on the view chosen by getView, which yields only GENE_LEVEL or TRANCRIPT_LEVEL.
     * The other listed views throw.
     */
    private static Feature toExpressionFeature(ExpressionTrackEntry entry, ExpressionView.View view, ExpressionTrackImporterParameters params, ExpressionFeatureNamingStrategy featureNamingStrategy) {
        switch (view) {
            case GENE_LEVEL:
                return toGeneExpressionFeature(entry, params, featureNamingStrategy);
            case TRANCRIPT_LEVEL:
                return toTranscriptExpressionFeature(entry, params, featureNamingStrategy);
            case DEFAULT:
            case SMALL_RNA_MATURE:
            case SMALL_RNA_SEED:
            case ISOMIR:
                throw new IllegalArgumentException("Only expected genes or transcripts");
            default:
                throw new IllegalArgumentException("Unexpected view "+view);
        }
    }
    /**
     * Gene-level output uses the gene length and total gene reads columns and the gene biotype.
     */
    private static Feature toGeneExpressionFeature(ExpressionTrackEntry entry, ExpressionTrackImporterParameters params, ExpressionFeatureNamingStrategy featureNamingStrategy) {
        Feature result = toFeatureCommons(entry, params, featureNamingStrategy,
                ExpressionFeature.ExpressionFeatureColumns.GENE_LENGTH,
                ExpressionFeature.ExpressionFeatureColumns.TOTAL_GENE_READS,
                ExpressionFeature.ExpressionFeatureColumns.UNIQUE_GENE_READS,
                FeatureTypeForBiotype.GENE
        );
        return result;
    }
    /**
     * Transcript-level output uses the transcript length and total transcript reads columns and
     * the transcript biotype.
     */
    private static Feature toTranscriptExpressionFeature(ExpressionTrackEntry entry, ExpressionTrackImporterParameters params, ExpressionFeatureNamingStrategy featureNamingStrategy) {
        Feature result = toFeatureCommons(entry, params, featureNamingStrategy,
                ExpressionFeature.ExpressionFeatureColumns.TRANSCRIPT_LENGTH,
                ExpressionFeature.ExpressionFeatureColumns.TOTAL_TRANSCRIPT_READS,
                ExpressionFeature.ExpressionFeatureColumns.UNIQUE_TRANSCRIPT_READS,
                FeatureTypeForBiotype.TRANSCRIPT);
        return result;
    }
    /**
     * Creates a new feature of type "Expression" with the name given by the naming strategy and
     * the reference feature's region. It then adds the length, TPM, RPKM and an "Expression
     * values" annotation that depends on the type. Recognized annotations and a biotype are copied
     * from the reference feature.
     */
    private static Feature toFeatureCommons(ExpressionTrackEntry entry, ExpressionTrackImporterParameters params, ExpressionFeatureNamingStrategy featureNamingStrategy, ExpressionFeature.ExpressionFeatureColumns featureLengthColumn, ExpressionFeature.ExpressionFeatureColumns totalColumn, ExpressionFeature.ExpressionFeatureColumns uniqueColumn, FeatureTypeForBiotype featureTypeForBiotype) {
        Feature feature = entry.getFeature();
        Region region = feature.getRegion();
        String expressionFeatureName = featureNamingStrategy.getNameForExpressionFeature(feature);
        Feature result = new Feature(expressionFeatureName, region, "Expression");

        // The length annotation is the region size of the reference feature itself. For a gene
        // this is the gene region, even when a transcript length was used for RPKM.
        int featureLength = region.getSize();
        result.addAnnotation(featureLengthColumn.getName(), featureLength);

        // TPM and RPKM are added only when set. Entries without a usable length in count-like
        // modes carry neither.
        Double tpm = entry.getTpmOrNull();
        if (tpm != null) {
            result.addAnnotation(ExpressionFeature.ExpressionFeatureColumns.TPM.getName(), tpm);
        }
        Double rpkm = entry.getRpkmOrNull();
        if (rpkm != null) {
            result.addAnnotation(ExpressionFeature.ExpressionFeatureColumns.RPKM.getName(), rpkm);
        }
        ExpressionTrackImporterParameters.ExpressionType expressionType = params.getExpressionType();
        double expression = entry.getExpression();
        switch (expressionType) {
            case GENERAL_EXPRESSIONS:
            case COUNTS:
                result.addAnnotation("Expression values", expression);
                // Whole values are stored as integers and fractional ones as doubles: 12.0 gives a
                // total of 12, and 12.5 stays 12.5.
                if (expression == Math.round(expression)) {
                    int count = (int) Math.round(expression);
                    result.addAnnotation(totalColumn.getName(), count);
                } else {
                    result.addAnnotation(totalColumn.getName(), expression);
                }
                break;
            case COUNTS_INTEGER: {
                // getContents has already rejected fractional values for this type, so rounding
                // only changes the value's type.
                int count = (int) Math.round(expression);
                result.addAnnotation("Expression values", count);
                result.addAnnotation(totalColumn.getName(), count);
                break;
            }
            case RPKM:
                // In RPKM mode finishEntries set both values on every entry, so a null here means
                // the derivation steps ran in the wrong order.
                checkHasRpkm(entry, rpkm);
                checkHasTpm(entry, tpm);
                // When counts were derived, the count becomes the expression value; otherwise the
                // RPKM input is kept. No total reads annotation is added in this mode.
                if (params.isComputeCountsFromRpkm()) {
                    result.addAnnotation("Expression values", entry.getCountOrFail());
                } else {
                    result.addAnnotation("Expression values", expression);
                }
                break;
            case TPM:
                checkHasTpm(entry, tpm);
                // Same rule as RPKM mode: the derived count replaces the TPM value only when
                // counts were computed.
                if (params.isComputeCountsFromTpm()) {
                    int count = entry.getCountOrFail();
                    result.addAnnotation("Expression values", count);
                } else {
                    result.addAnnotation("Expression values", expression);
                }
                break;
        }

        NoRemovalIterator<ClcKeyValue> annotationIterator = feature.getAnnotationIterator();
        // Only the annotations that AbstractRnaExpression recognizes among the reference feature's
        // annotations are copied.
        Set<ClcKeyValue> recognizedAnnotations = AbstractRnaExpression.getRecognizedAnnotations(annotationIterator);
        if (recognizedAnnotations.size() > 0) {
            List<ClcKeyValue> list = new ArrayList<>(recognizedAnnotations);
            result.addAnnotations(list);
        }

        Biotypes biotypes = new Biotypes(feature, featureTypeForBiotype);
        // Adds a "Biotype" annotation from the lowest-priority key that has a value; when no key
        // has a value, no biotype is added.
        BiotypeKey biotypeKey = biotypes.getLowestPriorityKeyWithValue();
        if (biotypeKey != null) {
            String biotypeValue = biotypes.getValueForKey(biotypeKey);
            result.addAnnotation("Biotype", biotypeValue);
        }

        return result;
    }
    /**
     * An IllegalStateException, not a user exception: a missing value here means the internal
     * steps ran out of order, not that the input was bad.
     */
    private static void checkHasRpkm(ExpressionTrackEntry entry, Double rpkm) {
        if (rpkm == null) {
            throw new IllegalStateException("Unexpectedly did not have rpkm on "+entry.getFeatureName());
        }
    }
    private static void checkHasTpm(ExpressionTrackEntry entry, Double tpm) {
        if (tpm == null) {
            throw new IllegalStateException("Unexpectedly did not have tpm on "+entry.getFeatureName());
        }
    }

    /**
     * A read-only view of the row classification made once in parseFeatures and reused for every
     * sample. It keeps references to the given maps and set.
     */
    private static class FeaturesAccessor {
        private final Genome genome;
        private final ExpressionView.View view;
        private final Map<Integer, TrackFeature> rowIndexToTrackFeature;
        private final Map<Integer, String> rowIndexToNonTrackFeature;
        private final Set<Integer> skipRowIndices;

        public FeaturesAccessor(Genome genome, ExpressionView.View view, Map<Integer, TrackFeature> rowIndexToTrackFeature, Map<Integer, String> rowIndexToNonTrackFeature, Set<Integer> skipRowIndices) {
            this.genome = genome;
            this.view = view;
            this.rowIndexToTrackFeature = rowIndexToTrackFeature;
            this.rowIndexToNonTrackFeature = rowIndexToNonTrackFeature;
            this.skipRowIndices = skipRowIndices;
        }
        public Genome getGenome() {
            return genome;
        }
        public ExpressionView.View getView() {
            return view;
        }
        /**
         * Rows can be skipped, mapped to the track, or kept off the track by name; getContents
         * checks the skip set first.
         */
        public boolean isMappedToTrack(int rowIndex) {
            return rowIndexToTrackFeature.containsKey(rowIndex);
        }
        public TrackFeature getTrackFeature(int rowIndex) {
            return rowIndexToTrackFeature.get(rowIndex);
        }
        public String getNonTrackFeatureName(int rowIndex) {
            return rowIndexToNonTrackFeature.get(rowIndex);
        }
        public boolean isSkipRow(int rowIndex) {
            return skipRowIndices.contains(rowIndex);
        }
    }

    /**
     * A matched reference feature paired with the chromosome whose tracklet holds it, so entries
     * can be grouped per chromosome.
     */
    private static class TrackFeature {
        private final Chromosome chromosome;
        private final Feature feature;

        public TrackFeature(Chromosome chromosome, Feature feature) {
            this.chromosome = chromosome;
            this.feature = feature;
        }

        public Chromosome getChromosome() {
            return chromosome;
        }

        public Feature getFeature() {
            return feature;
        }

        public String getFeatureName() {
            return feature.getName();
        }

        /**
         * Region size of the feature. It is the fallback length for RPKM when no transcript length
         * is available.
         */
        public int getFeatureLength() {
            return feature.getRegion().getSize();
        }

        @Override
        public String toString() {
            return feature.toString();
        }
    }
    /**
     * A gene row paired with its chosen transcript. The transcript's region size supplies the exon
     * length used for RPKM and count derivation.
     */
    private static class GeneAndTranscriptTrackFeature extends TrackFeature {
        private final Feature transcript;

        public GeneAndTranscriptTrackFeature(Chromosome chromosome, Feature gene, Feature transcript) {
            super(chromosome, gene);
            this.transcript = transcript;
        }
        public int getExonLength() {
            return transcript.getRegion().getSize();
        }
        @Override
        public String toString() {
            return super.toString()+" - "+transcript.toString();
        }
    }
    /**
     * Marks a gene for which no transcript was chosen. parseFeatures finds these by type to report
     * them, and getExonLength returns null for them.
     */
    private static class GeneMissingTranscriptFeature extends TrackFeature {
        public GeneMissingTranscriptFeature(TrackFeature trackFeature) {
            super(trackFeature.getChromosome(), trackFeature.getFeature());
        }
    }

    /**
     * One track row of one sample: the raw value plus the RPKM, TPM and count derived in
     * finishEntries. The OrFail getters throw IllegalStateException when a later step reads a
     * value that no earlier step set.
     */
    private static class ExpressionTrackEntry {
        private final TrackFeature trackFeature;
        private final double expression;

        /**
         * Boxed so that null means "not computed". toFeatureCommons adds TPM and RPKM annotations
         * only when they are non-null.
         */
        private Integer count;
        private Double rpkm;
        private Double tpm;

        public ExpressionTrackEntry(TrackFeature trackFeature, double expression) {
            this.trackFeature = trackFeature;
            this.expression = expression;
        }

        public Chromosome getChromosome() {
            return trackFeature.getChromosome();
        }
        public Feature getFeature() {
            return trackFeature.getFeature();
        }
        public double getExpression() {
            return expression;
        }
        public int getFeatureLength() {
            return trackFeature.getFeatureLength();
        }
        public String getFeatureName() {
            return getFeature().getName();
        }
        /**
         * Only gene-and-transcript pairs have an exon length. Plain track features and
         * missing-transcript markers return null.
         */
        public Integer getExonLength() {
            if (trackFeature instanceof GeneAndTranscriptTrackFeature) {
                return ((GeneAndTranscriptTrackFeature)trackFeature).getExonLength();
            }
            return null;
        }
        public void setRpkm(double rpkm) {
            this.rpkm = rpkm;
        }
        public Double getRpkmOrNull() {
            return rpkm;
        }
        public double getRpkmOrFail() {
            if (rpkm == null) {
                throw new IllegalStateException("The rpkm has not been set on "+getFeatureName());
            }
            return rpkm;
        }
        public void setTpm(double tpm) {
            this.tpm = tpm;
        }
        public Double getTpmOrNull() {
            return tpm;
        }
        public double getTpmOrFail() {
            if (tpm == null) {
                throw new IllegalStateException("The tpm has not been set on "+getFeatureName());
            }
            return tpm;
        }
        public void setCount(int count) {
            this.count = count;
        }
        public int getCountOrFail() {
            if (count == null) {
                throw new IllegalStateException("The count has not been set on "+getFeatureName());
            }
            return count;
        }

        @Override
        public String toString() {
            return trackFeature.toString()+": "+expression;
        }
    }
    /**
     * A row whose name could not be matched, kept under the INCLUDE mode. Only its name and raw
     * value reach the track.
     */
    private static class ExpressionNonTrackEntry {
        private final String name;
        private final double expression;

        public ExpressionNonTrackEntry(String name, double expression) {
            this.name = name;
            this.expression = expression;
        }

        public String getName() {
            return name;
        }
        public double getExpression() {
            return expression;
        }

        @Override
        public String toString() {
            return name+": "+expression;
        }
    }
    /**
     * Result of getContents for one sample: track entries with derived values, and non-track
     * entries with raw values.
     */
    private static class ExpressionTrackContents {
        private final Collection<ExpressionTrackEntry> trackEntries;
        private final Collection<ExpressionNonTrackEntry> nonTrackEntries;

        public ExpressionTrackContents(Collection<ExpressionTrackEntry> trackEntries, Collection<ExpressionNonTrackEntry> nonTrackEntries) {
            this.trackEntries = trackEntries;
            this.nonTrackEntries = nonTrackEntries;
        }

        public Collection<ExpressionTrackEntry> getTrackEntries() {
            return trackEntries;
        }
        public Collection<ExpressionNonTrackEntry> getNonTrackEntries() {
            return nonTrackEntries;
        }
    }

    /**
     * Orders transcripts by TranscriptQualityStateComparator first. Ties are ordered by region
     * size, larger first, because the arguments are swapped in the final compare.
     */
    private static class TranscriptQualityOrLongestComparator implements Comparator<TranscriptQualityState> {
        public static final Comparator<TranscriptQualityState> INSTANCE = new TranscriptQualityOrLongestComparator();

        @Override
        public int compare(TranscriptQualityState o1, TranscriptQualityState o2) {
            int byQuality = TranscriptQualityStateComparator.INSTANCE.compare(o1, o2);
            if (byQuality != 0) {
                return byQuality;
            }
            int exonLength1 = o1.getFeature().getRegion().getSize();
            int exonLength2 = o2.getFeature().getRegion().getSize();
            return Integer.compare(exonLength2, exonLength1);
        }
    }

    /**
     * Exposes an entry to the RPKM-to-count strategy with a length fixed when the adapter is
     * built. setCount writes back into the entry, where toFeatureCommons later reads it.
     */
    private static class ExpressionTrackEntryAsRpkmToCountComputable implements RpkmToCountComputable {
        private final ExpressionTrackEntry entry;
        private final int lengthForRpkm;

        public ExpressionTrackEntryAsRpkmToCountComputable(ExpressionTrackEntry entry, int lengthForRpkm) {
            this.entry = entry;
            this.lengthForRpkm = lengthForRpkm;
        }
        @Override
        public double getRpkm() {
            return entry.getRpkmOrFail();
        }
        @Override
        public int getLengthForRpkm() {
            return lengthForRpkm;
        }
        @Override
        public void setCount(int count) {
            entry.setCount(count);
        }
        @Override
        public String toString() {
            return entry.getFeatureName();
        }
    }

    /**
     * Combines the naming strategy's reverse lookup with the track's own lookup. A name found by
     * only one of them resolves to that feature. A name found by both resolves only when both give
     * an equal feature; otherwise it returns null and getLookupFailedReason reports AMBIGUOUS.
     */
    private static class FeatureLookupUsingNamingStrategy implements FeatureLookup {
        private final ExpressionFeatureNamingStrategy featureNamingStrategy;
        private final FeatureLookup baseFeatureLookup;

        public FeatureLookupUsingNamingStrategy(ExpressionFeatureNamingStrategy featureNamingStrategy, FeatureLookup baseFeatureLookup) {
            this.featureNamingStrategy = featureNamingStrategy;
            this.baseFeatureLookup = baseFeatureLookup;
        }
        @Override
        public Feature getFeature(String idOrName) throws IllegalArgumentException {
            // Both lookups run for every name. A name that fails is looked up again by
            // getLookupFailedReason.
            Feature byFeatureNamingStrategy = featureNamingStrategy.tryGetReferenceFeatureByNameForExpressionFeature(idOrName);
            Feature byBaseFeatureLookup = baseFeatureLookup.getFeature(idOrName);
            if (byFeatureNamingStrategy == null && byBaseFeatureLookup == null) {
                return null;
            }
            if (byFeatureNamingStrategy != null && byBaseFeatureLookup != null) {
                if (!byFeatureNamingStrategy.equals(byBaseFeatureLookup)) {
                    return null;
                }
            }
            if (byFeatureNamingStrategy != null) {
                return byFeatureNamingStrategy;
            }
            return byBaseFeatureLookup;
        }
        @Override
        public FeatureLookupFailedReason getLookupFailedReason(String idOrName) {
            Feature byFeatureNamingStrategy = featureNamingStrategy.tryGetReferenceFeatureByNameForExpressionFeature(idOrName);
            Feature byBaseFeatureLookup = baseFeatureLookup.getFeature(idOrName);
            // Called only after getFeature returned null. So if both lookups find something here,
            // they found different features, which makes the name ambiguous. Any other failure
            // reason comes from the track's own lookup.
            if (byFeatureNamingStrategy != null && byBaseFeatureLookup != null) {
                return FeatureLookupFailedReason.AMBIGUOUS;
            }
            return baseFeatureLookup.getLookupFailedReason(idOrName);
        }
    }

}
