/*
 * Imports VCF files into variant tracks with one track per sample, and reports counts to the user
 * through the messenger. importTracksFromFiles either imports every file as one batch or, when a
 * track-to-file map is given, imports each file as its own batch and combines the results with
 * plus. Each batch in importFiles sends its files through VcfReader into one VariantCollector,
 * which resolves chromosome names, checks positions and fills one tracklet builder per sample and
 * chromosome. Only once all files of the batch are read are the builders turned into tracks, so
 * the collector's maps and counters are the state shared between parsing and building.
 */
package com.zalvevio.base.algo.gis.imports.variant;

import com.zalvevio.api.base.bioinformatics.gis.imports.ImportTools;
import com.zalvevio.api.base.bioinformatics.gis.imports.Species;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.clc.formats.VariantParserCallback;
import com.zalvevio.api.clc.gis.imports.ImportTrackParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.baseimplementation.formats.vcf.VcfReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * Imports variant files (VCF) into variant tracks, one track per sample.
 */
public class VariantImport {
    /**
     * Shared by the track building in importFiles and by the collector, which both create tracklet
     * builders from it.
     */
    private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();

    /**
     * Imports the files and, if a map is given, records the source file of each track in it. Posts the counts of
     * imported variants and skipped lines through the messenger.
     */
    public static VariantImportResult importTracksFromFiles(final Genome genome, final Set<Chromosome> ignoredChromosomes,
            final ImportTrackParameters.FileImportType importType, final List<File> files, final Map<Track<?>, File> tracksPerFile,
            final SymbolTrack referenceTrack, final Activity activity, final AlgoMessenger algoPoster)
            throws InterruptedException, IOException, ChromosomeRangeViolationException {
        VariantImportResult result;
        // With a map, each file is its own batch, so every track comes from exactly one file and
        // is named after it. Progress is split by file size: files of 300 and 100 bytes get child
        // activities of 0.75 and 0.25.
        if (tracksPerFile != null) {
            long totalLength = 0;
            for (File file : files) {
                totalLength += file.length();
            }
            result = new VariantImportResult();
            for (File file : files) {
                final Activity fileActivity = activity.getChildActivity((double) file.length() / totalLength);
                final VariantImportResult fileResult = importFiles(genome, ignoredChromosomes, importType, Collections.singletonList(file), referenceTrack, fileActivity, algoPoster);
                for (Track<?> track : fileResult.tracks) {
                    tracksPerFile.put(track, file);
                }
                result = result.plus(fileResult);
            }
        } else {
            // As one batch, a sample that occurs in several files ends up in a single track, named
            // after the first file.
            result = importFiles(genome, ignoredChromosomes, importType, files, referenceTrack, activity, algoPoster);
        }

        // The collector only counts inversions and long indels; they are never added to a track.
        if (result.inversionCount > 0) {
            algoPoster.postStatus(StringTools.getCountString(result.inversionCount, "inversion", "%,d") + " found and not imported.");
        }
        if (result.longIndelCount > 0) {
            algoPoster.postStatus(StringTools.getCountString(result.longIndelCount, "long indel", "%,d") + " found and not imported.");
        }
        algoPoster.postStatus(StringTools.getCountString(result.variantCount, "variant", "%,d") + " imported.");

        int linesSkipped = 0;
        // Each distinct reason gets its own status line, and the total is the sum of those counts.
        for (String reason : result.linesSkippedForReason.asMap().keySet()) {
            final int skipped = result.linesSkippedForReason.get(reason);
            algoPoster.postStatus(StringTools.getCountString(skipped, "line", "%d") + " skipped with reason: " + reason);
            linesSkipped += skipped;
        }
        algoPoster.postStatus(StringTools.getCountString(linesSkipped, "line", "%d") + " skipped in total.");

        // With no tracks, explain the likely reason to the user
        if (result.tracks.isEmpty()) {
            // Both messages can be posted. Unknown-chromosome reasons have the chromosome name
            // appended after the constant, so startsWith is needed to match them.
            for (String reason : result.linesSkippedForReason.asMap().keySet()) {
                if (reason.equals(VcfReader.VCF_NO_VALID_VARIANTS_IN_LINE)) {
                    algoPoster.postMessage("No valid variants found in file. Make sure that samples are present in the file and that genotype fields (GT) are not all set to the reference allele (e.g. 0/0).");
                } else if (reason.startsWith(VcfReader.VCF_UNKNOWN_CHROMOSOME)) {
                    algoPoster.postMessage("No variants found in the input genome. Chromosomes in the input files must be named as the chromosomes in your genome.");
                }
            }
        }
        return result;
    }

    /**
     * Parses the files as one batch and builds one track per sample, named after the first file.
     */
    private static VariantImportResult importFiles(final Genome genome, final Set<Chromosome> ignoredChromosomes,
            final ImportTrackParameters.FileImportType importType, final List<File> files, final SymbolTrack referenceTrack,
            final Activity activity, final AlgoMessenger algoPoster) throws IOException, InterruptedException, ChromosomeRangeViolationException {
        // One collector per batch, so its builders and counts cover every file passed in.
        final VariantCollector collector = new VariantCollector(genome, ignoredChromosomes, referenceTrack, algoPoster);
        // The list must not be empty, since get(0) would throw. FilenameUtils removes only the
        // last extension, so "calls.vcf.gz" gives the prefix "calls.vcf".
        final String trackNamePrefix = FilenameUtils.removeExtension(files.get(0).getName());
        // Parsing takes 90% of the progress, building the tracks the rest
        final double parseActivityFraction = 0.9;
        // Parsing progress follows uncompressed sizes: for 600 and 200 bytes the files get 0.9 ×
        // 0.75 = 0.675 and 0.9 × 0.25 = 0.225. When the total is 0, each file gets an equal share,
        // such as 0.45 each for two files.
        final long totalLength = FileUtil.getUncompressedLength(files);
        for (File file : files) {
            final Activity fileActivity;
            if (totalLength > 0) {
                fileActivity = activity.getChildActivity(parseActivityFraction * FileUtil.getUncompressedLength(file) / totalLength);
            } else {
                fileActivity = activity.getChildActivity(parseActivityFraction / files.size());
            }
            // VCF is the only type read; any other type throws IllegalArgumentException on the
            // first file.
            switch (importType) {
                case VCF:
                    VcfReader.read(file, collector, fileActivity);
                    break;
                default:
                    throw new IllegalArgumentException("Variant parsing not supported for format: " + importType);
            }
        }

        activity.setCurrentActivity("Creating tracks");
        final Activity buildActivity = activity.getChildActivity(1.0 - parseActivityFraction);
        final List<Track<?>> tracks = new ArrayList<>();
        // Each sample gets an equal share of the remaining progress, including a sample that is
        // skipped below.
        final int sampleCount = collector.trackletBuildersPerSample.size();
        for (Map.Entry<String, Map<Chromosome, VariantTrackletBuilder>> entry : collector.trackletBuildersPerSample.entrySet()) {
            final String sample = entry.getKey();
            final Map<Chromosome, VariantTrackletBuilder> trackletBuilders = entry.getValue();
            final Activity sampleActivity = buildActivity.getChildActivity(1.0 / sampleCount);
            if (trackletBuilders.isEmpty()) {
                algoPoster.postMessage("Sample " + sample + " ignored because it contains no variants");
                continue;
            }
            // The empty sample name gives the prefix alone; sample "NA1" with prefix "calls" gives
            // "calls_NA1".
            final VariantTrackBuilder trackBuilder = TRACK_FACTORY.createVariantTrackBuilder(trackNamePrefix + ("".equals(sample) ? "" : "_" + sample), genome);
            try {
                // Walking the genome gives the track one tracklet per genome chromosome in genome
                // order, with an empty tracklet where the sample has no variants. Removing each
                // builder from the map means the finally block cleans up only the builders not yet
                // finished.
                for (Chromosome chromosome : genome) {
                    final VariantTrackletBuilder trackletBuilder = trackletBuilders.remove(chromosome);
                    if (trackletBuilder != null) {
                        trackBuilder.add(trackletBuilder.finish());
                    } else {
                        // no variants on this chromosome
                        trackBuilder.add(TRACK_FACTORY.createVariantTrackletBuilder(chromosome).finish());
                    }
                }
                tracks.add(trackBuilder.finish());
                sampleActivity.setProgress(1.0);
            } finally {
                trackBuilder.cleanup();
                for (VariantTrackletBuilder builder : trackletBuilders.values()) {
                    builder.cleanup();
                }
                trackletBuilders.clear();
            }
        }
        buildActivity.setProgress(1.0);
        return new VariantImportResult(tracks, collector.linesSkippedForReason, collector.variantCount, 0, collector.inversionCount, collector.longIndelCount);
    }

    /**
     * Collects the parsed variants into one tracklet builder per sample and chromosome, resolving chromosome names
     * as human chromosomes of the genome.
     */
    private static class VariantCollector implements VariantParserCallback {
        private final Genome genome;
        private final Set<Chromosome> ignoredChromosomes;
        private final SymbolTrack referenceTrack;
        private final AlgoMessenger algoPoster;
        /**
         * Null lookups are stored too; containsKey in getChromosome ensures an unknown name is
         * resolved only once.
         */
        private final Map<String, Chromosome> chromosomeCache = new HashMap<>();

        /**
         * Package-private so importFiles can read the results after parsing: builders keyed by
         * sample and then by chromosome, plus the counters below.
         */
        final Map<String, Map<Chromosome, VariantTrackletBuilder>> trackletBuildersPerSample = new HashMap<>();
        final MapOfCounts<String> linesSkippedForReason = MapOfCounts.createEmpty();
        long variantCount = 0;
        long inversionCount = 0;
        long longIndelCount = 0;

        VariantCollector(Genome genome, Set<Chromosome> ignoredChromosomes, SymbolTrack referenceTrack, AlgoMessenger algoPoster) {
            this.genome = genome;
            this.ignoredChromosomes = ignoredChromosomes;
            this.referenceTrack = referenceTrack;
            this.algoPoster = algoPoster;
        }

        /**
         * Every name is resolved as a human chromosome of the genome; the result is null when no
         * chromosome matches.
         */
        private Chromosome getChromosome(String chromosomeName) {
            if (!chromosomeCache.containsKey(chromosomeName)) {
                chromosomeCache.put(chromosomeName, ImportTools.getChromosome(genome, Species.HUMAN, chromosomeName));
            }
            return chromosomeCache.get(chromosomeName);
        }

        /**
         * A line whose chromosome is unknown or ignored is counted once as skipped and none of its
         * variants are kept.
         */
        @Override
        public void handleLineMultiSampleVariants(String chromosomeName, String sourceLocation, Map<String, List<Variant>> variants)
                throws ChromosomeRangeViolationException {
            if (isAcceptedChromosome(chromosomeName)) {
                final Chromosome chromosome = getChromosome(chromosomeName);
                // Check all first so nothing of the line is added before a failure
                for (List<Variant> sampleVariants : variants.values()) {
                    for (Variant variant : sampleVariants) {
                        checkWithinChromosome(chromosome, variant);
                    }
                }
                // Each sample's variants go to that sample's own builders, creating them on first
                // use.
                for (Map.Entry<String, List<Variant>> entry : variants.entrySet()) {
                    for (Variant variant : entry.getValue()) {
                        addVariant(chromosome, entry.getKey(), variant);
                    }
                }
            }
        }

        /**
         * Same all-or-nothing order as for multi-sample lines: a variant out of range throws
         * before any variant of the line is added.
         */
        @Override
        public void handleLineSingleSampleVariants(String chromosomeName, String sample, String sourceLocation, List<Variant> variants)
                throws ChromosomeRangeViolationException {
            if (isAcceptedChromosome(chromosomeName)) {
                final Chromosome chromosome = getChromosome(chromosomeName);
                for (Variant variant : variants) {
                    checkWithinChromosome(chromosome, variant);
                }
                for (Variant variant : variants) {
                    addVariant(chromosome, sample, variant);
                }
            }
        }

        /**
         * A single variant is checked and added directly, since there is nothing earlier on the
         * line to keep consistent.
         */
        @Override
        public void handleVariant(String chromosomeName, String sample, String sourceLocation, Variant variant)
                throws ChromosomeRangeViolationException {
            if (isAcceptedChromosome(chromosomeName)) {
                final Chromosome chromosome = getChromosome(chromosomeName);
                checkWithinChromosome(chromosome, variant);
                addVariant(chromosome, sample, variant);
            }
        }

        @Override
        public void handleReferenceOverlap(String sourceLocation, Boolean referenceOverlap) {
            // The variants are kept as read
        }

        /**
         * Only counted here; importTracksFromFiles reports the total as found and not imported.
         */
        @Override
        public void handleInversion(String chromosomeName, String sample, String sourceLocation, Feature inversion) {
            inversionCount++;
        }

        @Override
        public void handleLongIndel(String chromosomeName, String sample, String sourceLocation, Feature longIndel) {
            longIndelCount++;
        }

        /**
         * Gives two distinct skip reasons. The unknown-chromosome key includes the name, so each
         * unknown name is counted separately. The ignored-chromosome reason covers chromosomes
         * that are known but left out by the caller.
         */
        private boolean isAcceptedChromosome(String chromosomeName) {
            final Chromosome chromosome = getChromosome(chromosomeName);
            if (chromosome == null) {
                linesSkippedForReason.add(VcfReader.VCF_UNKNOWN_CHROMOSOME + ": " + chromosomeName, 1);
                return false;
            }
            if (ignoredChromosomes.contains(chromosome)) {
                linesSkippedForReason.add("Data source refers to a version of chromosome " + chromosomeName + " which is incompatible with the reference track", 1);
                return false;
            }
            return true;
        }

        /**
         * For a chromosome of length 1,000, an end of 1,000 passes and an end of 1,001 throws. The
         * exception is not caught in this class, so it ends the whole import.
         */
        private void checkWithinChromosome(Chromosome chromosome, Variant variant) throws ChromosomeRangeViolationException {
            if (variant.getSequenceAlteration().getStart() < 0 || variant.getSequenceAlteration().getEnd() > chromosome.getLength()) {
                throw new ChromosomeRangeViolationException(chromosome, variant.getSequenceAlteration().getEnd());
            }
        }

        /**
         * The per-sample map and the tracklet builder are created lazily. variantCount grows once
         * per variant and sample, so a line with one variant in each of three samples adds 3.
         */
        private void addVariant(Chromosome chromosome, String sample, Variant variant) {
            Map<Chromosome, VariantTrackletBuilder> trackletBuilders = trackletBuildersPerSample.get(sample);
            if (trackletBuilders == null) {
                trackletBuilders = new HashMap<>();
                trackletBuildersPerSample.put(sample, trackletBuilders);
            }
            VariantTrackletBuilder trackletBuilder = trackletBuilders.get(chromosome);
            if (trackletBuilder == null) {
                trackletBuilder = TRACK_FACTORY.createVariantTrackletBuilder(chromosome);
                trackletBuilders.put(chromosome, trackletBuilder);
            }
            trackletBuilder.add(variant);
            variantCount++;
        }

        /**
         * Entries with a second reason are also shown in full as a status line. Counting is always
         * by the first reason, which importTracksFromFiles groups by when it reports.
         */
        @Override
        public void skippedLine(FormatReaderSkippedEntry skippedEntry) {
            if (skippedEntry.reason2 != null) {
                algoPoster.postStatus(skippedEntry.toString());
            }
            linesSkippedForReason.add(skippedEntry.reason1, 1);
        }

        @Override
        public void log(String message) {
            algoPoster.postStatus(message);
        }

        /**
         * Shares the cache with the handlers, so names looked up here are not resolved again when
         * their variants arrive.
         */
        @Override
        public boolean isKnownChromosome(String chromosomeName) {
            return getChromosome(chromosomeName) != null;
        }

        /**
         * An unknown name gives null rather than a length.
         */
        @Override
        public Integer getChromosomeLength(String chromosomeName) {
            final Chromosome chromosome = getChromosome(chromosomeName);
            return chromosome == null ? null : chromosome.getLength();
        }

        /**
         * Returns end − start bytes read from the reference track; for start 10 and end 15 that is
         * 5 symbols. An end past the chromosome length throws before anything is read.
         */
        @Override
        public byte[] getReferenceSymbols(String chromosomeName, int start, int end) throws ChromosomeRangeViolationException {
            final Chromosome chromosome = getChromosome(chromosomeName);
            if (end > chromosome.getLength()) {
                throw new ChromosomeRangeViolationException(chromosome, end);
            }
            final BulkByteIterator iterator = referenceTrack.getTracklet(chromosome).asSymbolSource().getSymbolIterator(start, end);
            final byte[] symbols = new byte[end - start];
            iterator.fill(symbols);
            return symbols;
        }
    }
}
