/*
 * Imports annotation and variant files into browser tracks for a genome. For each file, a parser
 * chosen by the import format feeds a collector callback, which resolves chromosome names, records
 * skipped lines with their reasons, rejects positions past a chromosome's end, and stores features
 * by type and chromosome and variants by chromosome. The collector then builds tracks that each
 * cover every chromosome of the genome. importTracks either imports each file on its own and
 * records which file produced each track, or imports all files in one run. It then posts counts of
 * annotations, variants and skipped lines, which the instance keeps adding to across calls.
 * Progress is weighted by file size: 90% goes to parsing and 10% to building.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.bioinformatics.gis.imports.ImportTools;
import com.zalvevio.api.base.bioinformatics.gis.imports.Species;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateSet;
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds running totals for one importer instance; the counters below are never reset, so repeated
 * importTracks calls add to the same totals.
 */
public class TrackImporter {



    /**
     * A single factory, fetched once from the FactoryManager when the class loads, and shared by
     * every collector to create tracklet and track builders.
     */
    private final static TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();

    /**
     * Number of variants added by collectors, increased after each importFileTracks run by that
     * collector's count.
     */
    private int variantCount = 0;

    /**
     * Skip counts keyed by reason text; identical reasons from different files merge into one
     * entry, so each reason is reported once with its combined line count.
     */
    private final MapOfCounts<String> skipCounts = MapOfCounts.createEmpty();

    /**
     * Number of features placed in built per-type tracks, taken from the Integer that buildTracks
     * returns.
     */
    private int annotationCount = 0;

    /**
     * Public sum of skipped lines; each importTracks call adds the total it reports.
     */
    public int skippedTotal = 0;

    /**
     * Returns every track built. When fileTracks is non-null, each file is imported separately and
     * the map is filled with each returned track's source file; otherwise all files go through one
     * run. Status messages are posted after parsing, so the counts they carry are this instance's
     * running totals.
     */
    public List<Track<?>> importTracks(Genome genome, List<File> files, Map<Track<?>, File> fileTracks,
                                       ImportTrackParameters.FileImportType importFormat, Activity activity,
                                       AlgoMessenger messenger, SymbolTrack refSource, Set<Chromosome> incompatibleChromosome)
            throws InterruptedException, ChromosomeRangeViolationException, IOException, AlgoException {

        List<Track<?>> tracks;
        // Split tracks
        if (fileTracks != null) {
            // Progress weights here use on-disk file lengths, whereas importFileTracks weighs by
            // uncompressed length; for example, files of 300 and 100 bytes get child activities of
            // 0.75 and 0.25.
            long fileTotalLength = 0;
            for (File file : files) {
                fileTotalLength += file.length();
            }
            tracks = new ArrayList<>();
            for (File file : files) {
                Activity subActivity = activity.getChildActivity((double) file.length() / (double) fileTotalLength);
                // Each file runs alone through importFileTracks, so its tracks come from its own
                // collector and are named after that file.
                List<Track<?>> fileTracks2 = importFileTracks(genome, Collections.singletonList(file), importFormat, subActivity, messenger, refSource, incompatibleChromosome);
                tracks.addAll(fileTracks2);
                for (Track<?> track : fileTracks2) {
                    // Tracks are used as map keys so the caller can look up which input file each
                    // track came from.
                    fileTracks.put(track, file);
                }
            }
        }// Import tracks from single collector
        else {
            tracks = importFileTracks(genome, files, importFormat, activity, messenger, refSource, incompatibleChromosome);
        }

        messenger.postStatus(StringTools.getCountString(annotationCount, "annotation", "%d") + " imported.");
        messenger.postStatus(StringTools.getCountString(variantCount, "variant", "%d") + " imported.");

        int skipped = 0;
        // Posts one status line per distinct reason and sums the counts into skipped for the final
        // total; an empty map posts only the total line, with zero.
        for (String reason : skipCounts.asMap().keySet()) {
            int linesSkipped = skipCounts.get(reason);
            messenger.postStatus(StringTools.getCountString(linesSkipped, "line", "%d") + " skipped with reason: " + reason);
            skipped += linesSkipped;
        }
        messenger.postStatus(StringTools.getCountString(skipped, "line", "%d") + " skipped in total.");
        skippedTotal += skipped;
        return tracks;
    }

    /**
     * Imports tracks from the given files. Tracks are built from the collector of the last parsed file.
     */
    private List<Track<?>> importFileTracks(Genome genome, List<File> files, ImportTrackParameters.FileImportType importFormat,
                                            Activity activity, AlgoMessenger messenger, SymbolTrack refSource, final Set<Chromosome> incompatibleChromosome) throws InterruptedException, ChromosomeRangeViolationException, IOException, AlgoException {

        // Stays null only when files is empty, because every switch case either assigns a
        // collector or throws; the null case returns an empty list without touching the totals.
        FeatureCollector collector = null;
        boolean gffFile = false;
        // This fallback name is used only when no file is given. Otherwise the first file's name,
        // with its last extension removed (genes.vcf becomes genes), names every track, even when
        // several files are imported together.
        String trackName = "Genome";
        if (files.size() > 0) {
            trackName = FilenameUtils.removeExtension(files.get(0).getName());
        }

        // Scan files
        double FILE_PROGRESS_RATIO = 0.9;

        // Calculate uncompressed length
        long totalLength = FileUtil.getUncompressedLength(files);
        // Process files
        for (File file : files) {
            // Each file gets 90% of the activity scaled by its share of the total uncompressed
            // length, leaving 10% for track building; for example, uncompressed lengths of 600 and
            // 400 give 0.54 and 0.36.
            Activity subActivity = activity.getChildActivity(FILE_PROGRESS_RATIO * FileUtil.getUncompressedLength(file) / totalLength);
            switch (importFormat) {
                // Every case makes a fresh collector, dropping the previous file's collector
                // before the next file is parsed; the VariantParserCallback casts hold because
                // VariantCollector implements that interface.
                case COMPLETE:
                    // Parse the file
                    collector = new VariantCollector(genome, refSource, incompatibleChromosome, messenger);
                    VcfParser.parseFile(file, (VariantParserCallback) collector, subActivity);
                    break;
                case BED:
                    // Parse the file
                    collector = new VariantCollector(genome, refSource, incompatibleChromosome, messenger);
                    BedFileParser.parse(file, collector, subActivity);
                    break;
                case UCSC:
                    // Parse the file
                    collector = new VariantCollector(genome, refSource, incompatibleChromosome, messenger);
                    TabVariantParser.parseVariantFile(file, (VariantParserCallback) collector, subActivity);
                    break;
                case COSMIC:
                    // Parse the file
                    try {
                        // A genome not recognised as human is reported through the messenger, and
                        // the activity is stopped and checked before CosmicParser would need the
                        // version from GenomeVersion.fromGenome.
                        if (!CosmicParser.GenomeVersion.canRegocnizeAsHuman(genome)) {
                            messenger.postMessage("Genome " + genome.getName() + " was not recognized as human! We will be unable to import " +file.getName());
                            activity.stopProcess();
                            activity.checkStop();
                        }
                    } catch (InterruptedException e) {
                        throw e;
                    }
                    collector = new VariantCollector(genome, refSource, incompatibleChromosome, messenger);
                    CosmicParser.parseFile(file, (VariantParserCallback) collector, subActivity, CosmicParser.GenomeVersion.fromGenome(genome));
                    break;
                case GFF:
                    // This only notes whether the file looks like GFF; the file is still parsed
                    // for variants here, and the flag later decides whether to suggest the GFF3
                    // importer.
                    if (VariantFeatureImporter.isGffFile(file)) {
                        gffFile = true;
                    }

                    // Parse the file
                    collector = new VariantCollector(genome, refSource, incompatibleChromosome, messenger);
                    VariantFeatureImporter.importVariants(file, collector, (VariantParserCallback) collector, subActivity);
                    break;
                case GFF3:
                    // GFF3 is the only format that uses GffCollector, which adds gene and RNA
                    // aggregate tracks; it is passed as a plain feature callback, with no variant
                    // interface.
                    collector = new GffCollector(genome, refSource, incompatibleChromosome, messenger);
                    Gff3Importer.parse(file, collector, subActivity, messenger);
                    break;
                case GVF:
                    collector = new VariantCollector(genome, refSource, incompatibleChromosome, messenger);
                    GvfParser.parseFile(file, (VariantParserCallback) collector, subActivity);
                    break;
                default:
                    // Unsupported formats fail before any collector is made; with an empty files
                    // list this case is never reached and the method returns an empty list
                    // instead.
                    throw new IllegalArgumentException("Annotation parsing not supported for format: " + importFormat);
            }
        }

        // Check last collector
        if (collector != null) {
            // Add to totals
            variantCount += collector.count;
            // Skip reasons and counts are merged into the importer totals before building, so they
            // are kept even if buildTracks throws.
            skipCounts.add(collector.skipReasons);

            // Build tracks
            activity.setCurrentActivity("Creating tracks");
            // The remaining 10% of the activity goes to building, and trackName labels every track
            // from this collector; the Integer in the result counts features in the built per-type
            // tracks.
            Pair<List<Track<?>>, Integer> trackResult = collector.buildTracks(activity.getChildActivity(1 - FILE_PROGRESS_RATIO), trackName);
            annotationCount += trackResult.right();
            // The hint is posted only when the file was detected as GFF and the importer's running
            // annotation total is above zero.
            if (gffFile) {
                if (annotationCount > 0) {
                    messenger.postMessage("The selected file is in GFF3 format. Please use the GFF3 importer instead.");
                }
            }
            return trackResult.left();
        } else {
            return Collections.emptyList();
        }

    }

    /**
     * Base callback that parsers drive entry by entry. It resolves chromosome names through a
     * cache, records skips with their reasons, throws on positions past a chromosome's end, and
     * stores features per type and chromosome until buildTracks turns each type into one track
     * spanning the whole genome. Subclasses add variant or aggregate storage and extend
     * buildTracks.
     */
    private static abstract class FeatureCollector implements ChromosomeCallback {

        /**
         * The genome that the imported features should be relative to
         */
        protected final Genome genome;

        /**
         * The reference track from which the chromosome sequence can be read.
         * Required to perform ref symbol checks
         */
        protected final SymbolTrack track;

        /**
         * Set of chromosomes that the incoming samples are incompatible
         * with.
         */
        protected final Set<Chromosome> chromosomes;

        /**
         * Receives status lines for skipped entries that carry a second reason.
         */
        protected final AlgoMessenger messenger;

        /**
         * Stores the incoming features, each type separately and relative to each chromosome.
         */
        protected final Map<String, Map<Chromosome, FeatureTrackletBuilder>> trackletBuilders = new HashMap<String, Map<Chromosome, FeatureTrackletBuilder>>();

        /**
         * Keeps track of which chromosome names that have been resolved
         */
        protected final Map<String, Chromosome> chromosomeCache = new HashMap<String, Chromosome>();


        /**
         * Public so the importer can merge it after parsing; each key is a reason text and its
         * value is the number of lines skipped for it.
         */
        public final MapOfCounts<String> skipReasons = MapOfCounts.createEmpty();

        /**
         * Features added per type, read back in buildTracks to report how many ended up in tracks.
         */
        private final MapOfCounts<String> featureCounts = MapOfCounts.createEmpty();

        /**
         * Number of variants added; only VariantCollector.addVariant increments it, so it stays 0
         * for GffCollector.
         */
        public int count = 0;



        public FeatureCollector(Genome genome, SymbolTrack trackSource, Set<Chromosome> incompatibleChromosome, AlgoMessenger messenger) {
            this.genome = genome;
            this.track = trackSource;
            this.chromosomes = incompatibleChromosome;
            this.messenger = messenger;
        }



        /**
         * An unknown chromosome is counted as a skip and the feature is dropped. On a known
         * chromosome that is not in the incompatible set, a feature whose last position passes the
         * chromosome length stops the whole import with ChromosomeRangeViolationException instead
         * of being skipped; for example, a feature ending at 1,001 on a 1,000-long chromosome
         * throws.
         */
        @Override
        public void handleFeature(final String chromosomeName, final Feature feature) throws ChromosomeRangeViolationException {
            // Check chromosome
            Chromosome chromosome = findChromosome(chromosomeName);
            if (chromosome == null) {
                skipReasons.add("Unknown chromosome: " + chromosomeName, 1);
                return;
            } else if (chromosomes.contains(chromosome)) {
                skipReasons.add("Data source refers to a version of chromosome " + chromosomeName + " which is incompatible with the reference track", 1);
            } else {
                if (feature.getRegion().getLastPos().getMax() > chromosome.getLength()) {
                    throw new ChromosomeRangeViolationException(chromosome, feature.getRegion().getLastPos().getMax());
                }
            }

            // Add feature
            String type = feature.getType() != null ? feature.getType() : "Untyped";
            // Features with no type are grouped under Untyped. Maps and builders are created
            // lazily, so a chromosome gets a builder only once a feature of that type arrives on
            // it; buildTracks fills the gaps with empty tracklets.
            if (!trackletBuilders.containsKey(type)) {
                trackletBuilders.put(type, new HashMap<Chromosome, FeatureTrackletBuilder>());
            }
            Map<Chromosome, FeatureTrackletBuilder> typeBuilders = trackletBuilders.get(type);
            if (!typeBuilders.containsKey(chromosome)) {
                typeBuilders.put(chromosome, trackFactory.createFeatureTrackletBuilder(chromosome));
            }
            FeatureTrackletBuilder chromosomeBuilder = typeBuilders.get(chromosome);

            chromosomeBuilder.add(feature);

            featureCounts.add(type, 1);
        }

        @Override
        public void skippedLine(FormatReaderSkippedEntry entry) {
            // Only entries with a second reason are echoed to the user, but every entry is counted
            // under reason1, so many lines can share one counter.
            if (entry.reason2 != null) {
                messenger.postStatus(entry.toString());
            }
            skipReasons.add(entry.reason1, 1);
        }

        @Override
        public boolean isKnownChromosome(String chromosomeName) {
            return findChromosome(chromosomeName) != null;
        }

        @Override
        public boolean isCircular(final String chromosomeName) {
            // Unlike isKnownChromosome, an unknown name here throws IllegalArgumentException
            // rather than returning false.
            Chromosome chromosome = findChromosome(chromosomeName);
            if (chromosome == null) {
                throw new IllegalArgumentException("No chromosome with name: " + chromosomeName);
            }
            return chromosome.isCircular();
        }

        @Override
        public byte[] getReferenceSymbols(String chromosomeName, int start, int end) throws ChromosomeRangeViolationException {
            Chromosome chromosome = findChromosome(chromosomeName);
            // Unknown names return null instead of throwing, leaving the decision to the caller;
            // an end past the chromosome length throws, but start is not checked.
            if (chromosome == null) {
                return null;
            } else if (end > chromosome.getLength()) {
                throw new ChromosomeRangeViolationException(chromosome, end);
            }
            // Read symbols
            BulkByteIterator symbolIterator = track.getTracklet(chromosome).asSymbolSource().getSymbolIterator(start, end);
            byte[] symbols = new byte[end - start];
            symbolIterator.fill(symbols);
            return symbols;
        }

        /**
         * Find the chromosome with the given chromosome name.
         * This method caches resolved chromosome names.
         * @param chromosomeName the name of the chromosome to return
         * @return the chromosome with the given name, or null if no such chromosome exists
         */
        protected Chromosome findChromosome(String chromosomeName) {
            // Checks containsKey rather than testing get for null, so a name that resolved to null
            // is cached too and an unknown chromosome is looked up only once. Lookups always use
            // the Species.HUMAN rules of ImportTools, whatever the genome.
            if (!chromosomeCache.containsKey(chromosomeName)) {
                Chromosome chromosome = ImportTools.getChromosome(genome, Species.HUMAN, chromosomeName);
                chromosomeCache.put(chromosomeName, chromosome);
            }
            return chromosomeCache.get(chromosomeName);
        }

        @Override
        public Integer getChromosomeLength(String chromosomeName) {
            Chromosome chromosome = findChromosome(chromosomeName);
            // The return type is a boxed Integer so that unknown names can return null rather than
            // a sentinel length.
            if (chromosome == null) {
                return null;
            }
            return chromosome.getLength();
        }

        /**
         * Builds one track per stored type, named baseTrackName_type, with a tracklet for every
         * chromosome of the genome, empty where no feature of that type was seen. Returns the
         * tracks with the summed feature count of the types built. Builders are removed from their
         * maps as they finish, so a second call would find only empty maps.
         */
        public Pair<List<Track<?>>, Integer> buildTracks(Activity activity, String baseTrackName) {

            // Build tracks
            List<Track<?>> tracks = new ArrayList<Track<?>>();
            int importedCount = 0;
            // This local count is the number of feature types and hides the variant count field;
            // each type gets 1/count of the activity, and with no types the loop never runs.
            int count = trackletBuilders.keySet().size();
            activity.setCurrentActivity("Building feature tracks");
            for (Map.Entry<String, Map<Chromosome, FeatureTrackletBuilder>> typeEntry : trackletBuilders.entrySet()) {
                Activity subActivity = activity.getChildActivity(1 / (double) count);
                String type = typeEntry.getKey();
                Map<Chromosome, FeatureTrackletBuilder> chromosomeMap = typeEntry.getValue();
                FeatureTrackBuilder trackBuilder = trackFactory.createFeatureTrackBuilder(baseTrackName + "_" + type, genome);
                try {
                    for (Chromosome chromosome : genome) {
                        // Each chromosome's share of its type's progress is its length over the
                        // genome length; for example, with two types, a 50-long chromosome in a
                        // 200-long genome advances the whole activity by 0.5 × 0.25 = 0.125.
                        Activity trackActivity = subActivity.getChildActivity((double) chromosome.getLength() / (double) genome.getLength());
                        // Uses remove rather than get, so the only builders left in the map
                        // afterwards are unfinished ones, which the finally block cleans up.
                        FeatureTrackletBuilder chromosomeBuilder = chromosomeMap.remove(chromosome);
                        if (chromosomeBuilder != null) {
                            trackBuilder.add(chromosomeBuilder.finish());
                        } else {
                            // An empty tracklet keeps the track aligned with every chromosome of
                            // the genome even where the type has no features.
                            trackBuilder.add(trackFactory.createFeatureTrackletBuilder(chromosome).finish());
                        }
                        trackActivity.setProgress(1.0);
                    }
                    // The track is finished with the type name as its only type, and its features
                    // are counted only after the track has been added.
                    tracks.add(trackBuilder.finish(CreateSet.of(type)));
                    importedCount += featureCounts.get(type);
                } finally {
                    // Runs whether or not finishing succeeded, cleaning up the track builder and
                    // any chromosome builders not yet finished, for example when an exception
                    // stops the loop midway.
                    trackBuilder.cleanup();
                    for (FeatureTrackletBuilder chromosomeBuilder : chromosomeMap.values()) {
                        chromosomeBuilder.cleanup();
                    }
                }
                subActivity.setProgress(1.0);
            }
            return Pair.of(tracks, importedCount);
        }

    }

    /**
     * A callback for handling incoming parser objects. This callback implementation
     * will collect input variants into a browser data track.
     */
    private static class VariantCollector extends FeatureCollector implements VariantParserCallback {

        /**
         * Stores the incoming variants, relative to each chromosome, in builders
         */
        private final Map<Chromosome, VariantTrackletBuilder> variantBuilders = new HashMap<Chromosome, VariantTrackletBuilder>();

        public VariantCollector(Genome genome, SymbolTrack trackSource, Set<Chromosome> incompatibleChromosome, AlgoMessenger messenger) {
            super(genome, trackSource, incompatibleChromosome, messenger);
        }

        @Override
        public void handleLineMultiSampleVariants(String chromosomeName, Map<String, List<Variant>> variants) throws ChromosomeRangeViolationException {

            // Skipping is per line: an unknown or incompatible chromosome drops every sample's
            // variants on this line and counts one skip.
            if (!checkChromosome(chromosomeName)) {
                return;
            }
            Chromosome chromosome = findChromosome(chromosomeName);

            // Check range
            for (Map.Entry<String, List<Variant>> entry : variants.entrySet()) {
                // All variants are range-checked before any is added, so a line with a variant
                // past the chromosome end throws without storing part of the line.
                String project = entry.getKey();
                for (Variant variant : entry.getValue()) {
                    if (!isWithinRange(chromosome, project, variant)) {
                        return;
                    }
                }
            }

            // Add variants
            for (Map.Entry<String, List<Variant>> entry : variants.entrySet()) {
                String project = entry.getKey();
                for (Variant variant : entry.getValue()) {
                    addVariant(chromosome, project, variant);
                }
            }
        }

        @Override
        public void handleLineSingleSampleVariants(String chromosomeName, String project, List<Variant> variants) throws ChromosomeRangeViolationException {

            if (!checkChromosome(chromosomeName)) {
                return;
            }
            Chromosome chromosome = findChromosome(chromosomeName);

            // Check range
            for (Variant variant : variants) {
                // The same all-or-nothing check as in the multi-sample case, applied to one
                // project's variants.
                if (!isWithinRange(chromosome, project, variant)) {
                    return;
                }
            }

            // Add variants
            for (Variant variant : variants) {
                addVariant(chromosome, project, variant);
            }
        }

        @Override
        public void handleVariant(String chromosomeName, final String project, final Variant variant) throws ChromosomeRangeViolationException {

            // Handles one variant per call, with the same chromosome and range checks as the line
            // handlers, followed by a single addVariant.
            if (!checkChromosome(chromosomeName)) {
                return;
            }

            Chromosome chromosome = findChromosome(chromosomeName);

            // Check range
            if (!isWithinRange(chromosome, project, variant)) {
                return;
            }

            // Add variant
            addVariant(chromosome, project, variant);
        }

        /**
         * Checks whether the given chromosome name is valid
         * @param chromosomeName the name of the chromsome name to check
         * @return true if the chromosome name is valid
         */
        private boolean checkChromosome(String chromosomeName) {
            // Resolves through the shared cache, so the handlers' second findChromosome call
            // afterwards costs only a map lookup.
            Chromosome chromosome = findChromosome(chromosomeName);
            if (chromosome == null) {
                skipReasons.add("Unknown chromosome: " + chromosomeName, 1);
                return false;
            } else if (chromosomes.contains(chromosome)) {
                // Incompatible means the resolved chromosome is in the set given by the caller;
                // the line is counted under this reason and rejected.
                skipReasons.add("Data source refers to a version of chromosome " + chromosomeName + " which is incompatible with the reference track", 1);
                return false;
            }
            return true;
        }

        private boolean isWithinRange(Chromosome chromosome, String project, Variant variant) throws ChromosomeRangeViolationException {
            // Either returns true or throws; for example, an alteration ending at 5,001 on a
            // 5,000-long chromosome throws.
            if (variant.getSequenceAlteration().getEnd() > chromosome.getLength()) {
                throw new ChromosomeRangeViolationException(chromosome, variant.getSequenceAlteration().getEnd());
            }
            return true;
        }

        private void addVariant(Chromosome chromosome, String project, Variant variant) throws ChromosomeRangeViolationException {
            // Add variant to builder
            if (!variantBuilders.containsKey(chromosome)) {
                // Creates one builder per chromosome on its first variant, so variants from all
                // projects share one variant track.
                variantBuilders.put(chromosome, trackFactory.createVariantTrackletBuilder(chromosome));
            }
            VariantTrackletBuilder builder = variantBuilders.get(chromosome);
            builder.add(variant);
            // count feeds the importer's variantCount after parsing.
            this.count += 1;
        }

        @Override
        public Pair<List<Track<?>>, Integer> buildTracks(Activity activity, String baseTrackName) {
            // Build feature tracks
            Pair<List<Track<?>>, Integer> pair = super.buildTracks(activity, baseTrackName);
            // Feature tracks from any handleFeature calls come first, and the copy lets the
            // variant track be appended after them.
            List<Track<?>> tracks = new ArrayList<Track<?>>(pair.left());
            int featureCount = pair.right();

            // Build variant tracks
            if (variantBuilders.size() > 0) {
                // A single variant track named baseTrackName is built only when at least one
                // variant was stored; it has a tracklet for every chromosome, empty where no
                // variant was seen.
                VariantTrackBuilder variantTrackBuilder = trackFactory.createVariantTrackBuilder(baseTrackName, genome);
                try {
                    for (Chromosome chromosome : genome) {
                        // Using remove leaves only unfinished builders for the finally block,
                        // which then clears the map.
                        VariantTrackletBuilder chromosomeBuilder = variantBuilders.remove(chromosome);
                        if (chromosomeBuilder != null) {
                            variantTrackBuilder.add(chromosomeBuilder.finish());
                        } else {
                            variantTrackBuilder.add(trackFactory.createVariantTrackletBuilder(chromosome).finish());
                        }
                    }
                    tracks.add(variantTrackBuilder.finish());
                } finally {
                    variantTrackBuilder.cleanup();
                    for (VariantTrackletBuilder chromosomeBuilder : variantBuilders.values()) {
                        chromosomeBuilder.cleanup();
                    }
                    variantBuilders.clear();
                }
            }
            // The returned count covers features only; variants are reported through the count
            // field instead.
            return Pair.of(tracks, featureCount);
        }

    }

    /**
     * A callback for handling incoming parser objects. This callback implementation
     * will collect input features into feature tracks, and genes and RNAs into aggregate
     * feature tracks.
     */
    private static final class GffCollector extends FeatureCollector {

        /**
         * Original GFF type names recognised as gene types; this set is used only to decide
         * whether the gene aggregate track is emitted.
         */
        private Set<String> geneTypes = new HashSet<String>();

        private Set<String> rnaTypes = new HashSet<String>();

        /**
         * Aggregate per-chromosome builders, kept apart from the per-type builders, that hold the
         * entries retyped as GENE or MRNA.
         */
        private final Map<Chromosome, FeatureTrackletBuilder> geneBuilders = new HashMap<Chromosome, FeatureTrackletBuilder>();

        private final Map<Chromosome, FeatureTrackletBuilder> rnaBuilders = new HashMap<Chromosome, FeatureTrackletBuilder>();


        public GffCollector(Genome genome, SymbolTrack trackSource, Set<Chromosome> incompatibleChromosome, AlgoMessenger messenger) {
            super(genome, trackSource, incompatibleChromosome, messenger);
        }

        @Override
        public void handleFeature(String chromosomeName, final Feature feature) throws ChromosomeRangeViolationException {
            // The superclass first stores the feature in its per-type track, counts a skip, or
            // throws on a range violation, and a throw also keeps the feature out of the aggregate
            // tracks. The chromosome is then re-resolved from the cache, and unknown ones stop
            // here because the superclass only counted them.
            super.handleFeature(chromosomeName, feature);
            Chromosome chr = findChromosome(chromosomeName);
            if (chr == null) {
                return;
            }

            String type = feature.getType();
            if (Gff3Importer.isGeneType(type)) {

                // Add gene feature
                if (!geneBuilders.containsKey(chr)) {
                    geneBuilders.put(chr, trackFactory.createFeatureTrackletBuilder(chr));
                }
                // The object from createObject is set to type GENE before it is added, so every
                // recognised gene type, whatever its GFF name, lands in one gene track; RNA types
                // go the same way as MRNA.
                Feature gene = feature.createObject();
                gene.setType(FeatureTypes.GENE);
                geneBuilders.get(chr).add(gene);

                geneTypes.add(type);

            } else if (Gff3Importer.isRnaType(type)) {

                // Add mRNA feature
                if (!rnaBuilders.containsKey(chr)) {
                    rnaBuilders.put(chr, trackFactory.createFeatureTrackletBuilder(chr));
                }
                Feature mRNA = feature.createObject();
                mRNA.setType(FeatureTypes.MRNA);
                rnaBuilders.get(chr).add(mRNA);

                rnaTypes.add(type);

            }
        }

        @Override
        public Pair<List<Track<?>>, Integer> buildTracks(Activity activity, String baseTrackName) {

            // Build feature tracks
            Activity subActivity = activity.getChildActivity(0.8);
            // Progress is split 80% for the per-type tracks, 10% for the gene pass over
            // chromosomes, and 10% marked complete once the aggregate tracks are finished.
            Activity geneActivity = activity.getChildActivity(0.1);
            Activity rnaActivity = activity.getChildActivity(0.1);

            // The name arrives with only its last extension removed by FilenameUtils, so
            // genes.gff3.gz arrives as genes.gff3; this call is given the gff and gff3 extensions
            // to handle that remainder before any track is named.
            baseTrackName = FileUtil.removeExtension(baseTrackName, "gff", "gff3");
            Pair<List<Track<?>>, Integer> pair = super.buildTracks(subActivity, baseTrackName);
            List<Track<?>> tracks = new ArrayList<Track<?>>(pair.left());

            activity.setCurrentActivity("Building aggregate tracks");

            // Create gene and RNA tracks
            FeatureTrackBuilder geneTrackBuilder = trackFactory.createFeatureTrackBuilder(baseTrackName + " (Gene)", genome);
            // Both aggregate builders are created even when unused, so the finally block can clean
            // them up unconditionally.
            FeatureTrackBuilder rnaTrackBuilder = trackFactory.createFeatureTrackBuilder(baseTrackName + " (RNA)", genome);
            try {
                for (Chromosome chr : genome) {
                    // Gene and RNA tracklets are added only when that kind was seen, with empty
                    // tracklets filling chromosomes that have no entries, so each aggregate track
                    // stays aligned with the genome.
                    if (hasGenes()) {
                        FeatureTrackletBuilder geneBuilder = geneBuilders.remove(chr);
                        if (geneBuilder != null) {
                            geneTrackBuilder.add(geneBuilder.finish());
                        } else {
                            geneTrackBuilder.add(trackFactory.createFeatureTrackletBuilder(chr).finish());
                        }
                    }

                    if (hasRnas()) {
                        FeatureTrackletBuilder rnaBuilder = rnaBuilders.remove(chr);
                        if (rnaBuilder != null) {
                            rnaTrackBuilder.add(rnaBuilder.finish());
                        } else {
                            rnaTrackBuilder.add(trackFactory.createFeatureTrackletBuilder(chr).finish());
                        }
                    }
                    // Sets progress to this chromosome's length over the genome length; for
                    // example, 50 over 200 sets 0.25.
                    geneActivity.setProgress(chr.getLength(), genome.getLength());
                }
                // The aggregate tracks are finished as GENE or MRNA track types and come after the
                // per-type tracks in the result.
                if (hasGenes()) {
                    tracks.add(geneTrackBuilder.finish(FeatureTrackType.GENE));
                }
                if (hasRnas()) {
                    tracks.add(rnaTrackBuilder.finish(FeatureTrackType.MRNA));
                }
                rnaActivity.setProgress(1.0);
            } finally {
                // Cleanup
                geneTrackBuilder.cleanup();
                // Builders not removed in the loop, such as those left after an exception, are
                // cleaned up here; finished builders are already gone from the maps.
                for (FeatureTrackletBuilder geneBuilder : geneBuilders.values()) {
                    geneBuilder.cleanup();
                }
                rnaTrackBuilder.cleanup();
                for (FeatureTrackletBuilder rnaBuilder : rnaBuilders.values()) {
                    rnaBuilder.cleanup();
                }
            }

            // The count passed on comes from the per-type tracks only, so gene and RNA entries are
            // not counted twice.
            return Pair.of(tracks, pair.right());

        }

        private boolean hasGenes() {
            return !geneTypes.isEmpty();
        }

        private boolean hasRnas() {
            return !rnaTypes.isEmpty();
        }

    }

}
