/*
 * Imports annotation files in BED, UCSC, COSMIC, GFF, GFF3 and GVF formats into feature and
 * variant tracks for a genome. importTracks either imports each file on its own, recording which
 * file produced each track, or passes the whole list in one call; both paths go through
 * importFileTracks. importFileTracks picks the parser for the format and gives it a handler. The
 * handlers act as parser callbacks: they resolve chromosome names, sort features by type and
 * chromosome into tracklet builders, collect variants and count skipped lines by reason. After
 * parsing, the handler's buildTracks turns the collected builders into tracks, and the importer
 * folds the handler's counts into totals that it reports through the messenger.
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * Keeps running totals across calls, so one instance reports the combined counts of every import
 * it has run.
 */
public class AnnotationTrackImporter {

    /**
     * Shared by all handlers to create tracklet and track builders.
     */
    private static final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();

    /**
     * Variants stored by handlers, summed over every call to importFileTracks on this instance.
     */
    private int variantCount = 0;
    /**
     * Skipped-line counts keyed by reason text, merged from each handler; identical reason strings
     * from different files add up under one key.
     */
    private final MapOfCounts<String> skippedReasons = MapOfCounts.createEmpty();
    /**
     * Features placed in built feature tracks, taken from the count each handler's buildTracks
     * returns.
     */
    private int annotationCount = 0;

    /**
     * The total number of lines skipped, for any reason, over all imports.
     */
    public int skippedCount = 0;

    /**
     * Imports the files, returns the built tracks and then posts the running annotation, variant
     * and skipped-line totals. When trackToFileMap is given, each returned track is also mapped to
     * the file it came from; otherwise the list is handed to importFileTracks in one call. Checked
     * exceptions from parsing or building propagate before any status line is posted.
     */
    public List<Track<?>> importTracks(
            Genome genome,
            List<File> files,
            Map<Track<?>, File> trackToFileMap,
            ImportTrackParameters.FileImportType ftype,
            Activity activity,
            AlgoMessenger am,
            SymbolTrack symbolTrack,
            Set<Chromosome> unsuitableChromosomes)
            throws InterruptedException, ChromosomeRangeViolationException, IOException, AlgoException {
        List<Track<?>> result;
        if (trackToFileMap != null) {
            // Each file's share of progress is its on-disk length over the total, so files of 300
            // and 100 bytes get child activities of 0.75 and 0.25.
            long totalSize = 0;
            for (File file : files) {
                totalSize += file.length();
            }
            result = new ArrayList<Track<?>>();
            for (File file : files) {
                Activity fileActivity = activity.getChildActivity((double)file.length() / totalSize);
                // Importing one file at a time gives each file its own base name and handler,
                // which is what ties every returned track to a single file.
                List<Track<?>> currentTracks = importFileTracks(genome, Collections.singletonList(file), ftype, fileActivity, am, symbolTrack, unsuitableChromosomes);
                result.addAll(currentTracks);
                for (Track<?> track : currentTracks) {
                    trackToFileMap.put(track, file);
                }
            }
        } else {
            result = importFileTracks(genome, files, ftype, activity, am, symbolTrack, unsuitableChromosomes);
        }
        // These totals cover every import this instance has run, not only this call.
        am.postStatus(StringTools.getCountString(annotationCount, "annotation", "%d") + " imported.");
        am.postStatus(StringTools.getCountString(variantCount, "variant", "%d") + " imported.");
        // sum adds up every reason currently in skippedReasons, including reasons merged during
        // earlier calls.
        int sum = 0;
        for (String reason : skippedReasons.asMap().keySet()) {
            int count = skippedReasons.get(reason);
            am.postStatus(StringTools.getCountString(count, "line", "%d") + " skipped with reason: " + reason);
            sum += count;
        }
        am.postStatus(StringTools.getCountString(sum, "line", "%d") + " skipped in total.");
        // skippedCount grows by the sum just posted.
        this.skippedCount += sum;
        return result;
    }

    /**
     * Parses each file with the parser for ftype, then builds tracks from the handler and adds the
     * handler's feature count to annotationCount. A new handler is made for every file, and after
     * the loop handler refers to the one from the last file. It stays null only when files is
     * empty, because every named case assigns it and the default throws, so an empty list yields
     * no tracks.
     */
    private List<Track<?>> importFileTracks(
            Genome genome,
            List<File> files,
            ImportTrackParameters.FileImportType ftype,
            Activity activity,
            AlgoMessenger am,
            SymbolTrack symbolTrack,
            Set<Chromosome> unsuitableChromosomes)
            throws InterruptedException, ChromosomeRangeViolationException, IOException, AlgoException {
        BaseAnnotationHandler handler = null;
        final String baseName;
        // Track names start from the first file's name with its last extension removed, so
        // reads.bed gives reads; with no files the name is Genome.
        if (files.size() > 0) {
            baseName = FilenameUtils.removeExtension(files.get(0).getName());
        } else {
            baseName = "Genome";
        }
        boolean warnGff3 = false;
        // Parsing takes 90% of the progress and track building the remaining 10%; with
        // uncompressed sizes of 30 and 10 MB the parse children get 0.9*30/40 = 0.675 and
        // 0.9*10/40 = 0.225.
        final double parseFactor = 0.9;
        final double tracksFactor = 1.0 - parseFactor;
        long totalSize = FileUtil.getUncompressedLength(files);
        for (File file : files) {
            Activity fileActivity = activity.getChildActivity(parseFactor * FileUtil.getUncompressedLength(file)/totalSize);
            // The default label comes first, but Java still matches the named cases, so only
            // formats not listed here reach the exception.
            switch (ftype) {
                default:
                    throw new IllegalArgumentException("Annotation parsing not supported for format: " + ftype);
                case BED: {
                    final VariantAnnotationHandler handler2 = new VariantAnnotationHandler(genome, symbolTrack, unsuitableChromosomes, am);
                    BedFileParser.parseFile(file, handler2, fileActivity, am);
                    handler = handler2;
                    break;
                }
                case UCSC: {
                    final VariantAnnotationHandler handler2 = new VariantAnnotationHandler(genome, symbolTrack, unsuitableChromosomes, am);
                    DbSnpParser.parseFile(file, handler2, fileActivity);
                    handler = handler2;
                    break;
                }
                case COSMIC: {
                    final VariantAnnotationHandler handler2;
                    try {
                        // For a genome not recognized as human, a message is posted, the activity
                        // is stopped and checkStop is called before any parsing starts.
                        if (! CosmicImporter.cosmicGenomeInfo.isHumanGenome(genome)) {
                            am.postMessage("Genome " + genome.getName() + " was not recognized as human! We will be unable to import " + file.getName());
                            activity.stopProcess();
                            activity.checkStop();
                        }
                    } catch (InterruptedException e) {
                        throw e;
                    }
                    handler2 = new VariantAnnotationHandler(genome, symbolTrack, unsuitableChromosomes, am);
                    CosmicImporter.parseFile(file, handler2, fileActivity, CosmicImporter.cosmicGenomeInfo.getCosmicSpecies(genome));
                    handler = handler2;
                    break;
                }
                case GFF: {
                    // Files with a GFF3 header are still parsed here, but the user is
                    // pointed to the GFF3 importer afterwards.
                    if (GffImporter.hasGffHeader(file)) {
                        warnGff3 = true;
                    }
                    final VariantAnnotationHandler handler2 = new VariantAnnotationHandler(genome, symbolTrack, unsuitableChromosomes, am);
                    // handler2 fills both callback parameters of parseFile.
                    GffImporter.parseFile(file, handler2, handler2, fileActivity);
                    handler = handler2;
                    break;
                }
                case GFF3: {
                    // GFF3 gets its own handler, which adds aggregate gene and RNA tracks to the
                    // per-type feature tracks.
                    final Gff3AnnotationHandler handler2 = new Gff3AnnotationHandler(genome, symbolTrack, unsuitableChromosomes, am);
                    Gff3Importer.importFeatures(file, handler2, fileActivity, am);
                    handler = handler2;
                    break;
                }
                case GVF: {
                    final VariantAnnotationHandler handler2 = new VariantAnnotationHandler(genome, symbolTrack, unsuitableChromosomes, am);
                    GvfImporter.parseFile(file, handler2, fileActivity);
                    handler = handler2;
                    break;
                }
            }
        }
        if (handler != null) {
            // The variant count is read before buildTracks, and the handler's skipped reasons are
            // merged into the importer-wide map.
            variantCount += handler.variantCount;
            skippedReasons.add(handler.skippedReasons);
            activity.setCurrentActivity("Creating tracks");
            // buildTracks consumes the handler's builders; right() is the number of features in
            // the per-type feature tracks and excludes variants.
            Pair<List<Track<?>>, Integer> buildResult = handler.buildTracks(
                    activity.getChildActivity(tracksFactor), baseName);
            annotationCount += buildResult.right();
            // annotationCount is the running total over all calls, so the GFF3 hint also appears
            // when this file added no annotations but an earlier import did.
            if (warnGff3 && annotationCount > 0) {
                am.postMessage("The selected file is in GFF3 format. Please use the GFF3 importer instead.");
            }
            return buildResult.left();
        } else {
            return Collections.emptyList();
        }
    }

    /** Implements methods that aren't specific to the type of features. */
    private static abstract class BaseAnnotationHandler implements CircularFeatureCallback {

        /**
         * Used to look up chromosomes and, in buildTracks, as the genome of each track and the
         * order of its tracklets.
         */
        protected final Genome genome;

        protected final SymbolTrack symbolTrack;

        /**
         * Holds the chromosomes passed in as unsuitable; features and variants on them are counted
         * as skipped instead of being stored.
         */
        protected final Set<Chromosome> chromosomeSet;

        protected final AlgoMessenger messenger;

        /**
         * Feature type name to chromosome to builder, filled lazily as features arrive and emptied
         * by buildTracks.
         */
        protected final Map<String, Map<Chromosome, FeatureTrackletBuilder>> trackletBuilders = new HashMap<String, Map<Chromosome, FeatureTrackletBuilder>>();

        /**
         * Maps each name seen to its chromosome or to null, so an unknown name is resolved only
         * once.
         */
        protected final Map<String, Chromosome> chromosomeCache = new HashMap<String, Chromosome>();

        /**
         * Counts per skip reason, read and merged by the importer after parsing.
         */
        public final MapOfCounts<String> skippedReasons = MapOfCounts.createEmpty();

        /**
         * Features added per type name, summed in buildTracks for each type whose track is
         * finished.
         */
        private final MapOfCounts<String> featureCounts = MapOfCounts.createEmpty();

        /**
         * Incremented by subclasses for each variant stored.
         */
        public int variantCount = 0;

        public BaseAnnotationHandler(
                Genome genome,
                SymbolTrack symbolTrack,
                Set<Chromosome> unsuitableChromosomes,
                AlgoMessenger messenger) {
            this.genome = genome;
            this.symbolTrack = symbolTrack;
            chromosomeSet = unsuitableChromosomes;
            this.messenger = messenger;
        }

        /**
         * Stores a feature in the builder for its type and chromosome. Unknown and unsuitable
         * chromosomes are counted as skipped lines, but a feature whose region ends past the
         * chromosome length throws ChromosomeRangeViolationException instead of being counted as a
         * skip.
         */
        @Override
        public void handleFeature(String chromString, Feature feature) throws ChromosomeRangeViolationException {
            Chromosome chromosome;
            chromosome = getChromosome(chromString);
            if (chromosome != null) {
                if (!chromosomeSet.contains(chromosome)) {
                    if (feature.getRegion().getLastPos().getMax() > chromosome.getLength()) {
                        throw new ChromosomeRangeViolationException(chromosome, feature.getRegion().getLastPos().getMax());
                    }
                    // Features with a null type are grouped under Untyped, which then becomes part
                    // of that track's name.
                    String typeName = feature.getType() != null ? feature.getType() : "Untyped";
                    if (!trackletBuilders.containsKey(typeName)) {
                        trackletBuilders.put(typeName, new HashMap<Chromosome, FeatureTrackletBuilder>());
                    }
                    Map<Chromosome, FeatureTrackletBuilder> byChromosome = trackletBuilders.get(typeName);
                    if (!byChromosome.containsKey(chromosome)) {
                        byChromosome.put(chromosome, trackFactory.createFeatureTrackletBuilder(chromosome));
                    }
                    FeatureTrackletBuilder currentTracklet = byChromosome.get(chromosome);
                    currentTracklet.add(feature);
                    featureCounts.add(typeName, 1);
                } else {
                    skippedReasons.add("Data source refers to a version of chromosome " + chromString + " which is incompatible with the reference track", 1);
                }
            } else {
                skippedReasons.add("Unknown chromosome: " + chromString, 1);
            }
        }

        /**
         * Always counts the entry under reason1; the full entry text is posted only when reason2
         * is set.
         */
        @Override
        public void skippedLine(FormatReaderSkippedEntry e) {
            if (e.reason2 != null) {
                messenger.postStatus(e.toString());
            }
            skippedReasons.add(e.reason1, 1);
        }

        @Override
        public boolean isKnownChromosome(String chromosome) {
            return getChromosome(chromosome) != null;
        }

        /**
         * Returns end - start reference bytes from the symbol track, so start 100 and end 110 give
         * 10 bytes. An unknown chromosome yields null, and an end past the chromosome length
         * throws before anything is read.
         */
        @Override
        public byte[] getReferenceSymbols(String chromString, int start, int end)
                throws ChromosomeRangeViolationException {
            Chromosome chromosome = getChromosome(chromString);
            if (chromosome == null)
                return null;
            if (end > chromosome.getLength()) {
                throw new ChromosomeRangeViolationException(chromosome, end);
            }
            BulkByteIterator symbolIterator = symbolTrack.getTracklet(chromosome).asSymbolSource().getSymbolIterator(start, end);
            byte[] result = new byte[end-start];
            symbolIterator.fill(result);
            return result;
        }

        /** Looks up the chromosome for a name, caching the result (also when none is found). */
        protected Chromosome getChromosome(String chromString) {
            if (!chromosomeCache.containsKey(chromString)) {
                // The lookup always uses Species.HUMAN, whatever the genome.
                chromosomeCache.put(chromString, ImportTools.getChromosome(genome, Species.HUMAN, chromString));
            }
            return chromosomeCache.get(chromString);
        }

        /** Implements <code>CircularFeatureCallback</code>. */
        @Override
        public Integer getChromosomeLength(String chromString) {
            Chromosome chromosome = getChromosome(chromString);
            // An unknown name gives null here, whereas isCircular below throws for it.
            return chromosome != null ? chromosome.getLength() : null;
        }

        /** Implements <code>CircularFeatureCallback</code>. */
        @Override
        public boolean isCircular(String chromString) {
            Chromosome chromosome = getChromosome(chromString);
            if (chromosome == null) {
                throw new IllegalArgumentException("No chromosome with name: " + chromString);
            }
            return chromosome.isCircular();
        }

        /**
         * Builds one feature track per type, named baseName_type, and returns the tracks with the
         * number of features they hold. Each type gets an equal share of the activity, and
         * builders are removed from trackletBuilders as they are finished.
         */
        public Pair<List<Track<?>>, Integer> buildTracks(Activity activity, String baseName) throws InterruptedException {
            List<Track<?>> result = new ArrayList<Track<?>>();
            int count = 0;
            // With no types the loop does not run, so 1/typeCount is never computed with zero.
            final int typeCount = trackletBuilders.keySet().size();
            activity.setCurrentActivity("Building feature tracks");
            for (Map.Entry<String, Map<Chromosome, FeatureTrackletBuilder>> entry : trackletBuilders.entrySet()) {
                Activity typeActivity = activity.getChildActivity(1/(double)typeCount);
                final String typeName = entry.getKey();
                final Map<Chromosome, FeatureTrackletBuilder> subMap = entry.getValue();
                final FeatureTrackBuilder ttbuilder = trackFactory.createFeatureTrackBuilder(baseName + "_" + typeName, genome);
                long progress = 0; // length of already processed chromosomes, in bp
                try {
                    // Walking the genome's chromosomes gives every track one tracklet per
                    // chromosome in genome order, with an empty tracklet for chromosomes that have
                    // no features of this type.
                    for (Chromosome chromosome : genome) {
                        FeatureTrackletBuilder currentTracklet = subMap.remove(chromosome);
                        if (currentTracklet != null) {
                            ttbuilder.add(currentTracklet.finish());
                        } else {
                            ttbuilder.add(trackFactory.createFeatureTrackletBuilder(chromosome).finish());
                        }
                        // Progress is cumulative: for chromosomes of 100 and 50 bp it reads
                        // 100/150 and then 150/150.
                        progress += chromosome.getLength();
                        typeActivity.setProgress(progress, genome.getLength());
                        // checkStop lets a cancelled run leave in the middle of a type; the
                        // finally block still cleans up.
                        typeActivity.checkStop();
                    }
                    result.add(ttbuilder.finish(CreateSet.of(typeName)));
                    // Features of a type are counted only after its track has finished.
                    count += featureCounts.get(typeName);
                } finally {
                    ttbuilder.cleanup();
                    for (FeatureTrackletBuilder builder : subMap.values()) {
                        builder.cleanup();
                    }
                }
                typeActivity.setProgress(1.0);
            }
            return Pair.of(result, count);
        }
    }

    /** Handles variants in addition to features. */
    private static class VariantAnnotationHandler extends BaseAnnotationHandler implements VariantParserCallback {

        /**
         * One variant builder per chromosome, created when the first variant for it is stored.
         */
        private final Map<Chromosome, VariantTrackletBuilder> variantTrackletBuilders = new HashMap<Chromosome, VariantTrackletBuilder>();

        public VariantAnnotationHandler(
                Genome genome,
                SymbolTrack symbolTrack,
                Set<Chromosome> unsuitableChromosomes,
                AlgoMessenger messenger) {
            super(genome, symbolTrack, unsuitableChromosomes, messenger);
        }

        /** Implements <code>VariantParserCallback</code>. */
        @Override
        public void handleLineMultiSampleVariants(String chromString, String lineData, Map<String, List<Variant>> variants)
                throws ChromosomeRangeViolationException {
            // Unknown or unsuitable chromosomes are counted as skipped inside
            // isAcceptedChromosome, and the whole line is dropped.
            if (isAcceptedChromosome(chromString)) {
                Chromosome chromosome = getChromosome(chromString);
                // First, ensure that all variants in the set are within chromosome bounds
                // If not the entire line should be rejected.
                for (Map.Entry<String, List<Variant>> variantEntry : variants.entrySet()) {
                    final String sample = variantEntry.getKey();
                    for (Variant variant : variantEntry.getValue()) {
                        // isVariantInRange throws rather than returning false, so an out-of-range
                        // variant ends the call with an exception before any of the line's
                        // variants are stored.
                        if (!isVariantInRange(chromosome, sample, variant)) {
                            return;
                        }
                    }
                }
                for (Map.Entry<String, List<Variant>> variantEntry : variants.entrySet()) {
                    final String samples = variantEntry.getKey();
                    for (Variant variant : variantEntry.getValue()) {
                        addVariant(chromosome, samples, variant);
                    }
                }
            }
        }

        @Override
        public void handleLineSingleSampleVariants(String chromString, String sample, String lineData, List<Variant> variants)
                throws ChromosomeRangeViolationException {
            // Same two-pass order as the multi-sample case: every variant is checked before any is
            // added.
            if (isAcceptedChromosome(chromString)) {
                Chromosome chromosome = getChromosome(chromString);
                for (Variant variant : variants) {
                    if (!isVariantInRange(chromosome, sample, variant)) {
                        return;
                    }
                }
                for (Variant variant : variants) {
                    addVariant(chromosome, sample, variant);
                }
            }
        }

        @Override
        public void handleVariant(String chromString, String sample, String lineData, Variant variant)
                throws ChromosomeRangeViolationException {
            // A single variant needs only one range check before it is stored.
            if (isAcceptedChromosome(chromString)) {
                Chromosome chromosome = getChromosome(chromString);
                if (!isVariantInRange(chromosome, sample, variant)) {
                    return;
                }
                addVariant(chromosome, sample, variant);
            }
        }

        /**
         * Overlap with the reference is not used by this importer.
         */
        @Override
        public void handleReferenceOverlap(String chromString, Boolean overlap) {
            // ignore
        }

        /**
         * Assures that we only keep variants for chromosomes that are part of the genome
         * and are considered compatible with its chromosome track.
         */
        private boolean isAcceptedChromosome(String chromString) {
            Chromosome chromosome = getChromosome(chromString);
            if (chromosome != null) {
                if (!chromosomeSet.contains(chromosome)) {
                    return true;
                } else {
                    // The reason texts match those in handleFeature, so feature and variant skips
                    // on the same chromosome add up under one key.
                    skippedReasons.add("Data source refers to a version of chromosome " + chromString + " which is incompatible with the reference track", 1);
                }
            } else {
                skippedReasons.add("Unknown chromosome: " + chromString, 1);
            }
            return false;
        }

        private boolean isVariantInRange(Chromosome chromosome, String sample, Variant variant)
                throws ChromosomeRangeViolationException {
            // An end beyond the chromosome length throws; any other variant is accepted.
            if (variant.getSequenceAlteration().getEnd() > chromosome.getLength()) {
                throw new ChromosomeRangeViolationException(chromosome, variant.getSequenceAlteration().getEnd());
            } else {
                return true;
            }
        }

        /** Assures that the counts and chromosome-specific builders are updated. */
        private void addVariant(Chromosome chromosome, String sample, Variant variant) throws ChromosomeRangeViolationException {
            if (!variantTrackletBuilders.containsKey(chromosome)) {
                variantTrackletBuilders.put(chromosome, trackFactory.createVariantTrackletBuilder(chromosome));
            }
            VariantTrackletBuilder vtbuilder = variantTrackletBuilders.get(chromosome);
            vtbuilder.add(variant);
            // Each stored variant is counted, so a variant listed under two samples counts twice.
            variantCount += 1;
        }

        /**
         * Builds the feature tracks first, then at most one variant track, named baseName, with a
         * tracklet for every chromosome of the genome. The returned count covers features only,
         * because variants are reported through variantCount.
         */
        @Override
        public Pair<List<Track<?>>, Integer> buildTracks(Activity activity, String baseName) throws InterruptedException {
            final Pair<List<Track<?>>, Integer> featureTracks = super.buildTracks(activity, baseName);
            final List<Track<?>> result = new ArrayList<Track<?>>(featureTracks.left());
            final int featureCount = featureTracks.right();
            // No variant track is made when no variant was stored.
            if (variantTrackletBuilders.size() > 0) {
                final VariantTrackBuilder vtbuilder = trackFactory.createVariantTrackBuilder(baseName, genome);
                try {
                    for (Chromosome chromosome : genome) {
                        VariantTrackletBuilder currentTracklet = variantTrackletBuilders.remove(chromosome);
                        if (currentTracklet != null) {
                            // The finished tracklet is cast to Tracklet for the track builder's
                            // add.
                            vtbuilder.add((Tracklet) currentTracklet.finish());
                        } else {
                            vtbuilder.add((Tracklet) trackFactory.createVariantTrackletBuilder(chromosome).finish());
                        }
                    }
                    result.add(vtbuilder.finish());
                } finally {
                    vtbuilder.cleanup();
                    for (VariantTrackletBuilder builder : variantTrackletBuilders.values()) {
                        builder.cleanup();
                    }
                    // Clearing after cleanup leaves the handler with no variant builders once
                    // building ends, whether or not it succeeded.
                    variantTrackletBuilders.clear();
                }
            }
            return Pair.of(result, featureCount);
        }
    }

    /** Also builds aggregate gene and RNA tracks. */
    private static final class Gff3AnnotationHandler extends BaseAnnotationHandler {

        /**
         * Gene and RNA copies of features per chromosome, which feed the aggregate tracks.
         */
        private final Map<Chromosome, FeatureTrackletBuilder> geneTrackletBuilders = new HashMap<Chromosome, FeatureTrackletBuilder>();
        private final Map<Chromosome, FeatureTrackletBuilder> rnaTrackletBuilders = new HashMap<Chromosome, FeatureTrackletBuilder>();

        /**
         * Set once a gene or RNA copy has been stored; each flag decides whether its aggregate
         * track is built at all.
         */
        private boolean geneSeen = false;
        private boolean rnaSeen = false;

        public Gff3AnnotationHandler(
                Genome genome,
                SymbolTrack symbolTrack,
                Set<Chromosome> unsuitableChromosomes,
                AlgoMessenger messenger) {
            super(genome, symbolTrack, unsuitableChromosomes, messenger);
        }

        /**
         * Stores the feature through the base handler first, which may throw on a range violation,
         * then adds a copy to the gene or RNA builders according to its type.
         */
        @Override
        public void handleFeature(String chromString, Feature feature) throws ChromosomeRangeViolationException {
            super.handleFeature(chromString, feature);
            // Handle additional aggregate features (genes, RNAs, etc.)
            final Chromosome chromosome = getChromosome(chromString);
            // Only unknown chromosomes stop here; this check does not consult the unsuitable set
            // used by the base handler.
            if (chromosome == null) {
                return;
            }
            final String type = feature.getType();
            // Types accepted by isValidSeqid go to the gene builders with their type set to GENE;
            // otherwise, types accepted by isValidFeatureId go to the RNA builders with their type
            // kept.
            if (Gff3Importer.isValidSeqid(type)) {
                if (!geneTrackletBuilders.containsKey(chromosome)) {
                    geneTrackletBuilders.put(chromosome, trackFactory.createFeatureTrackletBuilder(chromosome));
                }
                final Feature geneFeature = feature.createObject();
                geneFeature.setType(FeatureTypes.GENE);
                geneTrackletBuilders.get(chromosome).add(geneFeature);
                geneSeen = true;
            } else if (Gff3Importer.isValidFeatureId(type)) {
                if (!rnaTrackletBuilders.containsKey(chromosome)) {
                    rnaTrackletBuilders.put(chromosome, trackFactory.createFeatureTrackletBuilder(chromosome));
                }
                final Feature rnaFeature = feature.createObject();
                rnaTrackletBuilders.get(chromosome).add(rnaFeature);
                rnaSeen = true;
            }
        }

        /**
         * Splits its activity 80/10/10 between the per-type feature tracks, the gene track and the
         * RNA track. Only the base handler's feature count is returned, so gene and RNA copies are
         * not added to annotationCount.
         */
        @Override
        public Pair<List<Track<?>>, Integer> buildTracks(Activity activity, String baseName) throws InterruptedException {
            final double featureTracksAct = 0.8;
            final double geneTrackAct = 0.1;
            final double rnaTrackAct = 0.1;
            final Activity featureTracksActivity = activity.getChildActivity(featureTracksAct);
            final Activity geneTrackActivity = activity.getChildActivity(geneTrackAct);
            final Activity rnaTrackActivity = activity.getChildActivity(rnaTrackAct);
            // FilenameUtils removed only the last extension, so a base name from a compressed file
            // can still end in gff or gff3; those extensions are passed here before the tracks are
            // named.
            final String trackName = FileUtil.removeExtension(baseName, new String[]{ "gff", "gff3" });
            final Pair<List<Track<?>>, Integer> featureTracks = super.buildTracks(featureTracksActivity, trackName);
            final List<Track<?>> result = new ArrayList<Track<?>>(featureTracks.left());
            // Build gene and RNA tracks
            activity.setCurrentActivity("Building aggregate tracks");
            final FeatureTrackBuilder geneTrackBuilder = trackFactory.createFeatureTrackBuilder(trackName + " (Gene)", genome);
            final FeatureTrackBuilder rnaTrackBuilder = trackFactory.createFeatureTrackBuilder(trackName + " (RNA)", genome);
            try {
                // One pass over the genome fills both aggregate tracks with a tracklet per
                // chromosome, empty where nothing was stored.
                for (Chromosome chromosome : genome) {
                    if (hasGenes()) {
                        final FeatureTrackletBuilder currentTracklet = geneTrackletBuilders.remove(chromosome);
                        if (currentTracklet != null) {
                            geneTrackBuilder.add(currentTracklet.finish());
                        } else {
                            geneTrackBuilder.add(trackFactory.createFeatureTrackletBuilder(chromosome).finish());
                        }
                    }
                    if (hasRnas()) {
                        final FeatureTrackletBuilder currentTracklet = rnaTrackletBuilders.remove(chromosome);
                        if (currentTracklet != null) {
                            rnaTrackBuilder.add(currentTracklet.finish());
                        } else {
                            rnaTrackBuilder.add(trackFactory.createFeatureTrackletBuilder(chromosome).finish());
                        }
                    }
                    geneTrackActivity.setProgress(chromosome.getLength(), genome.getLength());
                }
                if (hasGenes()) {
                    result.add(geneTrackBuilder.finish(FeatureTrackType.GENE));
                }
                if (hasRnas()) {
                    // The RNA track type is derived from the feature types the builder has
                    // collected.
                    result.add(rnaTrackBuilder.finish(
                            FeatureTrackType.getMrnaLikeType(rnaTrackBuilder.getFeatureTypes())));
                }
                rnaTrackActivity.setProgress(1.0);
            } finally {
                geneTrackBuilder.cleanup();
                for (FeatureTrackletBuilder tbuilder : geneTrackletBuilders.values()) {
                    tbuilder.cleanup();
                }
                rnaTrackBuilder.cleanup();
                for (FeatureTrackletBuilder tbuilder : rnaTrackletBuilders.values()) {
                    tbuilder.cleanup();
                }
            }
            return Pair.of(result, featureTracks.right());
        }

        private boolean hasGenes() {
            return geneSeen;
        }

        private boolean hasRnas() {
            return rnaSeen;
        }
    }
}
