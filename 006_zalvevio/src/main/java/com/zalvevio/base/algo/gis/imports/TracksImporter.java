/*
 * Builds genome tracks from input files, choosing the import path by import type. FASTA becomes
 * one symbol track, VCF goes to the variant importer, and the feature formats go to the feature
 * importer. Wiggle and band files are parsed here into per-chromosome data and then built into one
 * track. Every path that reports skipped lines adds them to an instance counter, so one importer
 * keeps a running total across its calls. Wiggle values are padded with zero anchor points and
 * expanded position by position through a linear-interpolation iterator.
 */
package com.zalvevio.base.algo.gis.imports;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.bioinformatics.gis.imports.ImportTools;
import com.zalvevio.api.base.bioinformatics.gis.imports.Species;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.DoubleIterator;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.CytobandParserCallback;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.clc.gis.imports.ImportTrackParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.base.algo.gis.imports.feature.FeatureImport;
import com.zalvevio.base.algo.gis.imports.feature.bed.CustomCytobandBedParser;
import com.zalvevio.base.algo.gis.imports.graph.wiggle.WiggleParser;
import com.zalvevio.base.algo.gis.imports.graph.wiggle.WiggleParserCallback;
import com.zalvevio.base.algo.gis.imports.graph.wiggle.WigglePositionValue;
import com.zalvevio.base.algo.gis.imports.symbol.FastaTrackImport;
import com.zalvevio.base.algo.gis.imports.variant.VariantImport;
import com.zalvevio.base.algo.gis.imports.variant.VariantImportResult;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

/**
 * Holds per-instance skipped-line state, so one instance should not be shared between imports
 * whose counts must stay apart.
 */
public class TracksImporter {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "TracksImporter");
    private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();

    /**
     * Grows with VCF, feature and wiggle imports and is never reset, so it sums over every
     * createTracks call made on this instance.
     */
    private int numberOfSkippedLines = 0;

    public int getNumberOfSkippedLines() {
        return numberOfSkippedLines;
    }

    /**
     * Handles the case with no genome, where only FASTA is accepted and any other type throws
     * IllegalArgumentException. One reader is opened per file and all of them go to a single
     * import, giving a one-element list. An IllegalArgumentException from the import is reported
     * as a warning, while I/O failures become AlgoException.
     */
    public List<Track<?>> createTracks(Activity act, ImportTrackParameters.FileImportType importType, List<File> files, AlgoMessenger algoPoster) throws InterruptedException, AlgoException {
        switch (importType) {
            case FASTA:
                try {
                    List<Reader> readers = new ArrayList<>();
                    for (File f : files) {
                        Reader reader = FileUtil.getBufferedReader(f);
                        readers.add(reader);
                    }
                    return CreateList.of(FastaTrackImport.importTrackUnknownGenome(AlphabetTools.getDnaAlphabet(), readers, act));
                } catch (IllegalArgumentException e) {
                    throw new AlgoWarningException(e);
                } catch (IOException e) {
                    throw new AlgoException(e);
                }
            default:
                throw new IllegalArgumentException("Dont know how to handle " + importType + " with no genome");
        }
    }

    /**
     * In batch mode each file is imported on its own and the resulting lists are concatenated,
     * skipping null results. Otherwise all files go through one call. Both routes pass an empty
     * set of ignored chromosomes.
     */
    public List<Track<?>> createTracks(Activity act, ImportTrackParameters.FileImportType importType, Genome genome, List<File> files, Map<Track<?>, File> tracksPerFile, AlgoMessenger algoPoster, SymbolTrack referenceTrack, boolean batchMode) throws InterruptedException, AlgoException {
        if (batchMode) {
            List<Track<?>> results = new ArrayList<>();
            for (File file : files) {
                List<File> fileSubset = CreateList.of(file);
                List<Track<?>> list = createTracks(act, importType, genome, fileSubset, tracksPerFile, algoPoster, referenceTrack, Collections.<Chromosome>emptySet());
                if (list != null)
                    results.addAll(list);
            }
            return results;
        } else {
            List<Track<?>> results = createTracks(act, importType, genome, files, tracksPerFile, algoPoster, referenceTrack, Collections.<Chromosome>emptySet());
            return results;
        }
    }

    /**
     * A null genome falls back to the genome-less overload, which only supports FASTA. Every other
     * type needs the genome to resolve chromosome names and lengths.
     */
    public List<Track<?>> createTracks(Activity act, ImportTrackParameters.FileImportType importType, Genome genome, List<File> files, Map<Track<?>, File> tracksPerFile, AlgoMessenger algoPoster, SymbolTrack referenceTrack, Set<Chromosome> ignoredChromosomes) throws InterruptedException, AlgoException {
        if (genome == null) {
            return createTracks(act, importType, files, algoPoster);
        }
        switch (importType) {
            case FASTA:
                try {
                    List<Reader> readers = new ArrayList<>();
                    for (File f : files) {
                        Reader reader = FileUtil.getBufferedReader(f);
                        readers.add(reader);
                    }
                    return CreateList.of(FastaTrackImport.importTrackKnownGenome(genome, AlphabetTools.getDnaAlphabet(), readers, act));
                } catch (IOException e) {
                    throw new AlgoException(e.getMessage());
                }
            case VCF:
                try {
                    VariantImportResult variantImportResult = VariantImport.importTracksFromFiles(genome, ignoredChromosomes, importType, files, tracksPerFile, referenceTrack, act, algoPoster);
                    // Adds up the counts for every skip reason, not just one, into the instance
                    // total.
                    for (String reason : variantImportResult.linesSkippedForReason.asMap().keySet()) {
                        numberOfSkippedLines += variantImportResult.linesSkippedForReason.get(reason);
                    }
                    return variantImportResult.tracks;
                } catch (IOException | ChromosomeRangeViolationException e) {
                    throw new AlgoException(e.getMessage());
                }
            case BED:
            case UCSC:
            case COSMIC:
            case GFF3:
            case GFF:
            case GVF:
                try {
                    FeatureImport importer = new FeatureImport();
                    List<Track<?>> tracks = importer.importTracks(genome, files, tracksPerFile, importType, act, algoPoster, referenceTrack, ignoredChromosomes);
                    // The feature importer exposes its skip count as a field, which is only
                    // meaningful after importTracks has returned.
                    numberOfSkippedLines += importer.totalLinesSkipped;
                    return tracks;
                } catch (IOException e) {
                    throw new AlgoException(e.getMessage());
                } catch (ChromosomeRangeViolationException e) {
                    throw new AlgoWarningException(e.getMessage());
                }
            case WIGGLE:
                try {
                    return importWiggleTrack(genome, files, act, algoPoster);
                } catch (ChromosomeRangeViolationException e) {
                    throw new AlgoException(e.getMessage());
                }
            case BAND:
                try {
                    return importBandsTrack(genome, files, act);
                } catch (ChromosomeRangeViolationException | IOException e) {
                    throw new AlgoException("Failed to import chromosome bands track: " + e.getMessage());
                }
            default:
                throw new IllegalArgumentException("Dont know how to handle " + importType);
        }
    }

    /**
     * Collects cytobands from every file into per-chromosome lists, then builds one band track in
     * genome order. Chromosome names are resolved through the human naming lookup. Bands on names
     * that cannot be resolved are dropped without being counted.
     */
    private List<Track<?>> importBandsTrack(final Genome genome, List<File> files, Activity act) throws InterruptedException, ChromosomeRangeViolationException, IOException {
        // Every genome chromosome gets an empty list up front, so handleCytoband and the build
        // loop can call get without a null check.
        final Map<Chromosome, List<Cytoband>> cytobands = new HashMap<>();
        for (Chromosome c : genome)
            cytobands.put(c, new ArrayList<Cytoband>());

        CytobandParserCallback callBack = new CytobandParserCallback() {
            @Override
            public void skippedLine(FormatReaderSkippedEntry skippedEntry) {
                LOGGER.warn(skippedEntry.toString());
            }

            @Override
            public void log(String message) {
                LOGGER.info(message);
            }

            @Override
            public boolean isKnownChromosome(String chromosomeName) {
                return ImportTools.getChromosome(genome, Species.HUMAN, chromosomeName) != null;
            }

            @Override
            public Integer getChromosomeLength(String chromosomeName) {
                Chromosome chromosome = ImportTools.getChromosome(genome, Species.HUMAN, chromosomeName);
                if (chromosome == null)
                    return null;
                return chromosome.getLength();
            }

            @Override
            public void handleCytoband(String chromosomeName, Cytoband cytoband) throws ChromosomeRangeViolationException {
                Chromosome c = ImportTools.getChromosome(genome, Species.HUMAN, chromosomeName);
                if (c != null) {
                    cytobands.get(c).add(cytoband);
                }
            }

            // No reference sequence is supplied to the parser on this path.
            @Override
            public byte[] getReferenceSymbols(String name, int start, int end) {
                return null;
            }
        };

        CustomCytobandBedParser parser = new CustomCytobandBedParser();
        for (File file : files) {
            parser.parse(file, callBack, "Cytoband", act);
        }

        // With several files the track is called "Bands". With one file the extension is stripped
        // twice, so "hg19.bands.bed" becomes "hg19.bands" and then "hg19".
        String trackName = "Bands";
        if (files.size() == 1)
            trackName = FilenameUtils.getBaseName(FilenameUtils.getBaseName(files.get(0).getName()));

        BandTrackBuilder trackBuilder = TRACK_FACTORY.createBandTrackBuilder(trackName, genome);
        // Cleanup runs in finally, after finish succeeds or when building fails.
        try {
            // Each chromosome of the genome gets a tracklet, which is empty if no band was read
            // for it.
            for (Chromosome c : genome) {
                BandTrackletBuilder trackletBuilder = TRACK_FACTORY.createBandTrackletBuilder(c);
                for (Cytoband cb : cytobands.get(c)) {
                    trackletBuilder.add(cb);
                }
                trackBuilder.add(trackletBuilder.finish());
            }
            return CreateList.<Track<?>>of(trackBuilder.finish());
        } finally {
            trackBuilder.cleanup();
        }
    }

    /**
     * Parses all wiggle files into one sorted value list per chromosome, padding with zero points
     * so that values drop to zero outside the data. It then turns each list into an interpolated
     * double tracklet, reports skip statistics and returns a single track. The first 60% of the
     * activity covers parsing and the remaining 40% covers tracklet creation.
     */
    private List<Track<?>> importWiggleTrack(final Genome genome, List<File> files, final Activity activity, final AlgoMessenger algoPoster) throws AlgoException, InterruptedException, ChromosomeRangeViolationException {
        final Map<Chromosome, List<WigglePositionValue>> valuesPerChromosome = new HashMap<>();
        final MapOfCounts<String> linesSkippedForReason = MapOfCounts.createEmpty();
        final MapOfCounts<String> blocksSkippedForReason = MapOfCounts.createEmpty();
        WiggleParserCallback callback = new WiggleParserCallback() {

            @Override
            public void handleSectionData(String chromosomeName, List<WigglePositionValue> values, int lowestPosition, int highestPosition) throws ChromosomeRangeViolationException {
                // Empty blocks are ignored and count as neither kept nor skipped.
                if (values == null || values.size() == 0)
                    return;
                Chromosome chromosome = ImportTools.getChromosome(genome, Species.HUMAN, chromosomeName);
                // A block whose header names an unknown chromosome is skipped as a whole and
                // counted per name, not per line.
                if (chromosome == null) {
                    blocksSkippedForReason.add("Unknown chromosome in block header: " + chromosomeName, 1);
                    return;
                }
                // A block reaching outside [0, length) aborts the whole import, and the exception
                // reports the block's highest position.
                if (lowestPosition < 0 || highestPosition >= chromosome.getLength()) {
                    throw new ChromosomeRangeViolationException(chromosome, highestPosition);
                }
                // The parser's list is stored and changed in place, so it must be mutable. For the
                // first block, a zero at lowestPosition-1 stops the iterator from ramping up from
                // its implicit (0,0) start. For example, with lowestPosition 100 the point (99,0)
                // keeps positions 0 to 99 at zero.
                if (!valuesPerChromosome.containsKey(chromosome)) {
                    // First block for this chromosome: put a zero just before its first position.
                    if (lowestPosition > 0)
                        values.add(0, new WigglePositionValue(lowestPosition - 1, 0));
                    valuesPerChromosome.put(chromosome, values);
                } else {
                    List<WigglePositionValue> currentValues = valuesPerChromosome.get(chromosome);
                    // Takes the last stored entry as the highest position so far, which relies on
                    // blocks for a chromosome arriving in increasing order.
                    int highestPositionSoFar = currentValues.get(currentValues.size() - 1).position;
                    // Puts zeros into gaps between blocks, with the second insert going in front
                    // of the first to keep the order ascending. If the previous block ends at 50
                    // and the next starts at 60, the points (51,0) and (59,0) are added. If it
                    // starts at 52, only (51,0) is added. If it starts at 51, nothing is added and
                    // the two blocks join directly.
                    if (lowestPosition - 1 > highestPositionSoFar)
                        values.add(0, new WigglePositionValue(lowestPosition - 1, 0));
                    if ((highestPositionSoFar + 1 < lowestPosition) && (highestPositionSoFar + 1 < lowestPosition - 1))
                        values.add(0, new WigglePositionValue(highestPositionSoFar + 1, 0));
                    currentValues.addAll(values);
                }
            }

            @Override
            public void skipLine(FormatReaderSkippedEntry skippedEntry) {
                // Only entries with a second reason are posted one by one, but every skipped line
                // is counted under its first reason.
                if (skippedEntry.reason2 != null)
                    algoPoster.postStatus(skippedEntry.toString());
                linesSkippedForReason.add(skippedEntry.reason1, 1);
            }
        };
        GraphTrackBuilder builder = null;
        try {
            // Each file gets 0.6 * its length / total of the activity. For example, files of 300
            // and 700 bytes with a total of 1000 get 0.18 and 0.42.
            double parseActivetyFraction = 0.6;
            long totalSizeFilesInBytes = FileUtil.getUncompressedLength(files);
            for (File file : files) {
                try {
                    WiggleParser.parse(file, callback, activity.getChildActivity(parseActivetyFraction * file.length() / totalSizeFilesInBytes));
                } catch (IOException e) {
                    throw new AlgoException(e);
                }
            }
            activity.setCurrentActivity("Creating track");
            builder = TRACK_FACTORY.createGraphTrackBuilder("Wiggle", genome);
            for (Chromosome chromosome : genome) {
                if (valuesPerChromosome.containsKey(chromosome)) {
                    List<WigglePositionValue> values = valuesPerChromosome.get(chromosome);
                    // A trailing zero just after the last value ends the data sharply. Without it,
                    // the iterator would ramp down over the rest of the chromosome toward its end
                    // sentinel at chromosomeLength.
                    int highestPositionSoFar = values.get(values.size() - 1).position;
                    if (highestPositionSoFar + 1 < chromosome.getLength())
                        values.add(new WigglePositionValue(highestPositionSoFar + 1, 0));
                    // Each chromosome uses 0.4 / genome size of the activity, so all chromosomes
                    // together use the remaining 40%.
                    builder.add(TRACK_FACTORY.createDoubleTracklet(chromosome, getInterpolatedDoubleIterator(values, chromosome.getLength()), activity.getChildActivity(0.4 / genome.size())));
                } else {
                    // Chromosomes with no wiggle data still get a tracklet, filled entirely with
                    // zeros.
                    builder.add(TRACK_FACTORY.createDoubleTracklet(chromosome, getInterpolatedDoubleIterator(new ArrayList<WigglePositionValue>(), chromosome.getLength()), activity.getChildActivity(0.4 / genome.size())));
                }
            }
            // Posts one status per skip reason and then a grand total. Only lines, not blocks, are
            // added to the instance counter.
            int linesSkipped = 0;
            for (String reason : linesSkippedForReason.asMap().keySet()) {
                int skipped = linesSkippedForReason.get(reason);
                algoPoster.postStatus(StringTools.getCountString(skipped, "line", "%d") + " skipped with reason: " + reason);
                linesSkipped += skipped;
            }
            algoPoster.postStatus(StringTools.getCountString(linesSkipped, "line", "%d") + " skipped in total.");
            numberOfSkippedLines += linesSkipped;
            int blocksSkipped = 0;
            // Skipped blocks are reported to the user but are not added to numberOfSkippedLines.
            for (Map.Entry<String, Integer> entry : blocksSkippedForReason.asMap().entrySet()) {
                algoPoster.postStatus(StringTools.getCountString(entry.getValue(), "block", "%d") + " skipped with reason: " + entry.getKey());
                blocksSkipped += entry.getValue();
            }
            algoPoster.postStatus(StringTools.getCountString(blocksSkipped, "block", "%d") + " skipped in total.");
            List<Track<?>> tracks = new ArrayList<>();
            tracks.add(builder.finish());
            return tracks;
        } finally {
            // The value lists are emptied and the builder cleaned up whether the import succeeds
            // or throws. The builder is null if failure came before it was created.
            clearIoLists(valuesPerChromosome);
            if (builder != null)
                builder.cleanup();
        }
    }

    /**
     * Empties each stored list to release its entries, and leaves the map's keys in place.
     */
    private void clearIoLists(Map<Chromosome, List<WigglePositionValue>> valuesPerChromosome) {
        for (Map.Entry<Chromosome, List<WigglePositionValue>> entry : valuesPerChromosome.entrySet()) {
            entry.getValue().clear();
        }
    }

    /**
     * Yields exactly chromosomeLength doubles, one for each position from 0 to length-1. A
     * position that matches a listed point returns that point's value. A position between points
     * is interpolated linearly from the previous point to the next one. The implicit start point
     * is (0,0) and the end sentinel is (chromosomeLength,0). The values must be in ascending
     * position order.
     */
    private DoubleIterator getInterpolatedDoubleIterator(final List<WigglePositionValue> values, final int chromosomeLength) {
        final Iterator<WigglePositionValue> valuesIterator = values.iterator();
        return new DoubleIterator() {
            WigglePositionValue previousValue = new WigglePositionValue(0, 0);
            // Field initializers run in order, so the first listed point is pulled from the
            // captured iterator before iteration starts.
            WigglePositionValue nextValue = nextValue();
            int position = 0;

            @Override
            public boolean hasNext() {
                return position < chromosomeLength;
            }

            @Override
            public double next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                double value;
                // With no values every position is zero, which is how chromosomes without data get
                // their all-zero tracklets.
                if (values.size() == 0) {
                    value = 0;
                } else if (position == nextValue.position) {
                    previousValue = nextValue;
                    while (position != chromosomeLength && position == nextValue.position)
                        nextValue = nextValue();
                    value = previousValue.value;
                } else {
                    // Previous and next points never share a position here, because duplicates
                    // were skipped above. For example, with previous (10, 2.0) and next (14, 4.0)
                    // the gradient is 0.5, and position 12 gives 2.0 + 2 * 0.5 = 3.0.
                    double gradient = (nextValue.value - previousValue.value) / (nextValue.position - previousValue.position);
                    value = previousValue.value + (position - previousValue.position) * gradient;
                }
                position++;
                return value;
            }

            private WigglePositionValue nextValue() {
                // Once the list is used up, a zero at chromosomeLength acts as the final target so
                // interpolation stays defined up to the end.
                if (!valuesIterator.hasNext())
                    return new WigglePositionValue(chromosomeLength, 0);
                return valuesIterator.next();
            }
        };
    }
}
