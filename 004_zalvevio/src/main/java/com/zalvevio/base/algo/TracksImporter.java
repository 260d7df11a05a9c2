/*
 * Imports annotation tracks from files, choosing an importer by file format and returning the
 * resulting tracks in a list. FASTA, VCF and the GFF-like formats are handed to other importers,
 * while band and wiggle files are parsed here through callbacks that collect data per chromosome
 * into maps. Builders from the shared track factory then turn those maps into one tracklet per
 * genome chromosome. Wiggle values are expanded to one double per base by linear interpolation
 * between stored points. Each instance keeps a running total of skipped entries across all its
 * import calls.
 */
package com.zalvevio.base.algo;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

/**
 * Helper class for importing annotation tracks.
 */
public class TracksImporter {
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "TracksImporter");
    /**
     * Shared factory that creates every band and graph builder and every tracklet made in this
     * class.
     */
    private static final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();

    /**
     * Running total of skipped entries, never reset. VCF imports add the sum over all skip
     * reasons, annotation imports add the importer's skippedCount, and wiggle imports add skipped
     * lines but not skipped blocks.
     */
    private int count = 0;

    /**
     * @return the number of entries skipped during the imports so far
     */
    public int getCount() {
        return count;
    }

    /**
     * Only FASTA is accepted. One buffered reader is opened per file, and all of them are passed
     * together to FastaTrackImporter, which yields a single track returned in a one-element list.
     * Any other format throws IllegalArgumentException.
     */
    public List<Track<?>> importFastaTracks(final Activity activity, ImportTrackParameters.FileImportType format, List<File> sourceFiles, final AlgoMessenger algoPoster) throws InterruptedException,
            AlgoException {
        switch (format) {
        case FASTA:
            try {
                List<BufferedReader> readers = new ArrayList<>();
                for (final File fastaFile : sourceFiles) {
                    readers.add(FileUtil.getBufferedReader(fastaFile));
                }
                return CreateList.of(FastaTrackImporter.importTrack(AlphabetTools.getDnaAlphabet(), readers, activity));
            } catch(IllegalArgumentException e) {
                // Bad input from the FASTA importer is raised as a warning-level exception, while
                // I/O failures below become plain AlgoExceptions.
                throw new AlgoWarningException(e);
            } catch(IOException e) {
                throw new AlgoException(e);
            }
        default:
            throw new IllegalArgumentException("Dont know how to handle " + format + " with no genome");
        }
    }

    /**
     * With trackPerFileTrack set, importTracks runs once per file with a one-element list, and the
     * results are concatenated, skipping null ones. Three BED files thus give up to three separate
     * results merged into one list. Otherwise a single call gets all the files. Both paths pass an
     * empty chromosome set.
     */
    public List<Track<?>> importTracksPerFile(final Activity activity, ImportTrackParameters.FileImportType format, final Genome genome, List<File> sourceFiles, final Map<Track<?>, File> trackFileMap, final AlgoMessenger messenger, SymbolTrack importInto, boolean trackPerFileTrack) throws InterruptedException, AlgoException {
        if(trackPerFileTrack) {
            List<Track<?>> tracks = new ArrayList<>();
            for (File aFile : sourceFiles) {
                List<Track<?>> aRegionTrack = importTracks(activity, format, genome, CreateList.of(aFile), 
                        trackFileMap, messenger, importInto, Collections.<Chromosome>emptySet());
                if(aRegionTrack != null) {
                    tracks.addAll(aRegionTrack);
                }
            }
            return tracks;
        } else {
            return importTracks(activity, format, genome, sourceFiles, trackFileMap, messenger, importInto, Collections.<Chromosome>emptySet());
        }
    }
    
    /**
     * A null genome routes every format to importFastaTracks, so a non-FASTA format without a
     * genome ends in IllegalArgumentException. Parse failures in each branch are rethrown as
     * AlgoException, mostly keeping only the message.
     */
    public List<Track<?>> importTracks(final Activity activity, ImportTrackParameters.FileImportType format, final Genome genome, List<File> sourceFiles, final Map<Track<?>, File> trackFileMap, final AlgoMessenger algoPoster, SymbolTrack importInto, Set<Chromosome> chromosomesToImport) throws InterruptedException, AlgoException {
        if(genome == null) {
            return importFastaTracks(activity, format, sourceFiles, algoPoster);
        }

        switch (format) {
        case FASTA:
            try {
                List<BufferedReader> readers = new ArrayList<>();
                for (final File fastaFile : sourceFiles) {
                    readers.add(FileUtil.getBufferedReader(fastaFile));
                }
                return CreateList.of((Track<?>)FastaTrackImporter.importGenomeTrack(genome, AlphabetTools.getDnaAlphabet(), readers, activity));
            } catch(IOException e) {
                throw new AlgoException(e.getMessage());
            }
        case VCF:
            try {
                ImportResult result = VariantImporter.importFiles(genome, chromosomesToImport, format, sourceFiles, trackFileMap, importInto, activity, algoPoster);
                // Adds every per-reason count to the total. Reasons counted 2 and 5 add 7.
                for(String aReason: result.counts.asMap().keySet()) {
                    count += result.counts.get(aReason);
                }
                return result.tracks;
            } catch(IOException | ChromosomeRangeViolationException e) {
                throw new AlgoException(e.getMessage());
            }
        case GFF:
        case GVF:
        case GFF3:
        case BED:
        case UCSC:
        case COSMIC:
            try {
                // A new importer per call, so skippedCount reflects only the files of this call.
                AnnotationTrackImporter importer = new AnnotationTrackImporter();
                List<Track<?>> result = importer.importTracks(genome, sourceFiles, trackFileMap, format, activity, algoPoster, importInto, chromosomesToImport);
                count += importer.skippedCount;
                return result;
            } catch(IOException | ChromosomeRangeViolationException e) {
                throw new AlgoException(e.getMessage());
            }
        case BAND:
            try {
                // trackFileMap, importInto and chromosomesToImport are not passed to the band or
                // wiggle imports.
                return importBandTracks(genome, sourceFiles, activity);
            } catch(ChromosomeRangeViolationException | IOException e) {
                throw new AlgoException("Failed to import chromosome bands track: " + e.getMessage());
            }
        case WIGGLE:
            try {
                return importWiggleTracks(genome, sourceFiles, activity, algoPoster);
            } catch(ChromosomeRangeViolationException e) {
                throw new AlgoException(e.getMessage());
            }
        default:
            throw new IllegalArgumentException("Dont know how to handle " + format);
        }
    }

    /**
     * Reads all band files into one map and builds a single band track. Cytobands from several
     * files accumulate under the same chromosome.
     */
    private List<Track<?>> importBandTracks(final Genome aGenome, List<File> sourceFiles, final Activity activity) throws InterruptedException,
            ChromosomeRangeViolationException, IOException {
        final Map<Chromosome, List<Cytoband>> cytobands = new HashMap<>();
        // The map is prefilled with an empty list for each genome chromosome, so every chromosome
        // gets a tracklet even without bands, and handleCytoband can append without creating a
        // list.
        for (Chromosome aChromosome : aGenome) {
            cytobands.put(aChromosome, new ArrayList<Cytoband>());
        }

        CytobandParserCallback callback = new CytobandParserCallback() {

            @Override
            public void skippedLine(FormatReaderSkippedEntry entry) {
                // Skipped lines are only logged and do not change count.
                logger.warn(entry.toString());
            }

            @Override
            public boolean isKnownChromosome(String name) {
                // Chromosome names are resolved against the genome using human naming rules.
                return ImportTools.getChromosome(aGenome, Species.HUMAN, name) != null;
            }

            @Override
            public Integer getChromosomeLength(String name) {
                Chromosome aChromosome = ImportTools.getChromosome(aGenome, Species.HUMAN, name);
                if(aChromosome == null) {
                    // Unknown names report no length to the parser.
                    return null;
                }
                return aChromosome.getLength();
            }

            @Override
            public void handleCytoband(String name, Cytoband dataPoint) throws ChromosomeRangeViolationException {
                Chromosome aChromosome = ImportTools.getChromosome(aGenome, Species.HUMAN, name);
                if(aChromosome == null) {
                    // Bands on chromosomes not found in the genome are dropped without counting.
                    return;
                }
                // The list exists whenever the returned chromosome is one of the genome's, because
                // the map was prefilled from the genome.
                cytobands.get(aChromosome).add(dataPoint);
            }

            @Override
            public byte[] getReferenceSymbols(String chromosomeName, int start, int end) {
                // No reference symbols are supplied to the parser.
                return null;
            }

        };
        CytobandReader reader = new CytobandReader();
        for (File file : sourceFiles) {
            reader.read(file, callback, "Cytoband", activity);
        }
        
        String trackName = "Bands";
        // With exactly one file, the base name is taken twice, stripping two extensions, so
        // "cytoBand.txt.gz" becomes "cytoBand.txt" and then "cytoBand". With several files the
        // name stays "Bands".
        if(sourceFiles.size() == 1) {
            String fileName = sourceFiles.get(0).getName();
            trackName = FilenameUtils.getBaseName(FilenameUtils.getBaseName(fileName));
        }
        

        BandTrackBuilder builder = trackFactory.createBandTrackBuilder(trackName, aGenome);
        try {
            for (Chromosome aChromosome : aGenome) {
                BandTrackletBuilder tBuilder = trackFactory.createBandTrackletBuilder(aChromosome);
                for (Cytoband aBand : cytobands.get(aChromosome)) {
                    tBuilder.add(aBand);
                }
                // One tracklet per chromosome, in the genome's iteration order.
                builder.add((Tracklet) tBuilder.finish());
            }
            return CreateList.of((Track<?>) builder.finish());
        } finally {
            // Cleanup runs after finish as well as when building fails.
            builder.cleanup();
        }
    }

    /**
     * WiggleReader reports each data block through handleRange. Blocks are stitched per chromosome
     * with zero-score anchor points, so that interpolation in createValueIterator drops to zero
     * across gaps. Skipped lines and blocks are tallied per reason and posted as status messages.
     * Reading takes 60% of the progress, and tracklet creation takes the rest.
     */
    private List<Track<?>> importWiggleTracks(Genome aGenome, List<File> sourceFiles, final Activity activity, final AlgoMessenger algoPoster) throws AlgoException,
            InterruptedException, ChromosomeRangeViolationException {
        final Genome genome = aGenome;
        final Map<Chromosome, List<ScoredPosition>> valuesPerChromosome = new HashMap<>();
        final MapOfCounts linesSkippedForReason = MapOfCounts.createEmpty();
        final MapOfCounts blocksSkippedForReason = MapOfCounts.createEmpty();

        LineCallback callBack = new LineCallback() {
            
            @Override
            public void handleRange(String rangeChromosome, List<ScoredPosition> values, int rangeStart, int rangeStop) throws ChromosomeRangeViolationException {
                // Empty or null blocks add nothing and are not counted as skipped.
                if(values == null || values.size() == 0) {
                    return;
                }
                final Chromosome aChromosome = ImportTools.getChromosome(genome, Species.HUMAN, rangeChromosome);

                if(aChromosome == null) {
                    // Blocks naming an unknown chromosome are counted and skipped rather than
                    // failing the import.
                    blocksSkippedForReason.add("Unknown chromosome in block header: " + rangeChromosome, 1);
                } else {
                    if(rangeStart < 0 || rangeStop >= aChromosome.getLength()) {
                        // A block outside the chromosome aborts the whole import, reporting the
                        // stop value.
                        throw new ChromosomeRangeViolationException(aChromosome, rangeStop);
                    }
                    
                    if(!valuesPerChromosome.containsKey(aChromosome)) {
                        if(rangeStart > 0) {
                            // The first block of a chromosome gets a zero anchor just before it,
                            // so values ramp up from zero. A block starting at 100 is prefixed
                            // with (99, 0.0). The reader's list itself is stored and later
                            // extended.
                            values.add(0, new ScoredPosition(rangeStart - 1, 0.0));
                        }
                        valuesPerChromosome.put(aChromosome, values);
                    } else {
                        List<ScoredPosition> existingChromosome = valuesPerChromosome.get(aChromosome);
                        int lastStart = existingChromosome.get(existingChromosome.size() - 1).start;
                        // Later blocks are joined to the last stored start. If the gap is wider
                        // than one base, a zero anchor goes just before the new block.
                        if (rangeStart - 1 > lastStart) {
                            values.add(0, new ScoredPosition(rangeStart - 1, 0.0));
                        }
                        // A wider gap also gets a zero anchor just after the old data, inserted in
                        // front of the other one. For lastStart 50 and rangeStart 60, the block is
                        // prefixed with (51, 0.0) and (59, 0.0), so positions 52 to 58 interpolate
                        // to zero. For rangeStart 52, only (51, 0.0) is added, and for 51 nothing
                        // is added.
                        if (lastStart + 1 < rangeStart && lastStart + 1 < rangeStart - 1) {
                            values.add(0, new ScoredPosition(lastStart + 1, 0.0));
                        }
                        existingChromosome.addAll(values);
                    }
                }
            }
            
            @Override
            public void onSkippedLine(FormatReaderSkippedEntry entry) {
                // A status message is posted only when the entry has a second reason, but every
                // skipped line is counted under its first reason.
                if(entry.reason2 != null) {
                    algoPoster.postStatus(entry.toString());
                }
                linesSkippedForReason.add(entry.reason1, 1);
            }
        };

        GraphTrackBuilder builder = null;
        try {
            double totalAmountActivityShare = 0.6;
            final long totalSize = FileUtil.getUncompressedLength(sourceFiles);
            for (File file : sourceFiles) {
                // Each file's share of reading progress is proportional to its length. Files of 30
                // and 70 bytes in a 100-byte total get 0.18 and 0.42.
                Activity childActivity = activity.getChildActivity(totalAmountActivityShare * file.length() / totalSize);
                try {
                    WiggleReader.read(file, callBack, childActivity);
                } catch(IOException e) {
                    throw new AlgoException(e);
                }
            }

            activity.setCurrentActivity("Creating track");
            
            builder = trackFactory.createGraphTrackBuilder("Wiggle", genome);


            // Every genome chromosome gets a tracklet. Chromosomes without data get an empty list,
            // which the iterator turns into all zeros.
            for (Chromosome aChromosome : genome) {
                if (valuesPerChromosome.containsKey(aChromosome)) {
                    List<ScoredPosition> values = valuesPerChromosome.get(aChromosome);
                    int lastPos = values.get(values.size()-1).start;
                    if (lastPos + 1 < aChromosome.getLength()) {
                        // A trailing zero anchor after the last value makes the data fall to zero
                        // past the last block. With length 1000 and the last start at 500, (501,
                        // 0.0) is appended.
                        values.add(new ScoredPosition(lastPos + 1, 0.0));
                    }
                    // Each chromosome gets an equal part of the remaining 40%, so four chromosomes
                    // get 0.1 each.
                    builder.add((Tracklet) trackFactory.createDoubleTracklet(aChromosome, createValueIterator(values, aChromosome.getLength()), activity.getChildActivity((1-totalAmountActivityShare) / genome.size())));
                } else {
                    builder.add((Tracklet) trackFactory.createDoubleTracklet(aChromosome, createValueIterator(new ArrayList<ScoredPosition>(), aChromosome.getLength()), activity.getChildActivity((1-totalAmountActivityShare) / genome.size())));
                }
            }

            int linesIgnored = 0;
            for (String key : linesSkippedForReason.asMap().keySet()) {
                int count = linesSkippedForReason.get(key);
                algoPoster.postStatus(StringTools.getCountString(
                        count, "line", "%d")
                        + " skipped with reason: " + key);
                linesIgnored += count;
            }
            algoPoster.postStatus(StringTools.getCountString(
                    linesIgnored, "line", "%d")
                    + " skipped in total.");
            // Only skipped lines are added to the running total. Skipped blocks below are posted
            // but not counted in it.
            count += linesIgnored;

            int blocksIgnored = 0;
            for (Entry<String, Integer> aReason : blocksSkippedForReason.asMap().entrySet()) {
                algoPoster.postStatus(StringTools.getCountString(
                        aReason.getValue(), "block", "%d")
                        + " skipped with reason: " + aReason.getKey());
                blocksIgnored += aReason.getValue();
            }
            algoPoster.postStatus(StringTools.getCountString(blocksIgnored,
                    "block", "%d") + " skipped in total.");

            List<Track<?>> tracks = new ArrayList<>();
            tracks.add(builder.finish());
            return tracks;
        } finally {
            // The stored lists are emptied whether the build succeeded or failed. The builder is
            // cleaned up only if it was created.
            clearValues(valuesPerChromosome);
            if (builder != null) {
                builder.cleanup();
            }
        }
    }

    /**
     * Empties each stored list but keeps the map keys.
     */
    private void clearValues(Map<Chromosome, List<ScoredPosition>> valuesPerChromosome2) {
        for(Chromosome aChromosome: valuesPerChromosome2.keySet()) {
            valuesPerChromosome2.get(aChromosome).clear();
        }
    }

    /**
     * Yields exactly chromosomeLength doubles, one per position from 0. A position matching a
     * stored start yields that score, and positions in between are interpolated between the
     * surrounding points. Before the first point, the start (0, 0.0) serves as the left end. Once
     * the list is used up, the sentinel (chromosomeLength, 0.0) serves as the right end.
     */
    private DoubleIterator createValueIterator(final List<ScoredPosition> values, final int chromosomeLength) {
            final Iterator<ScoredPosition> valuesIterator = values.iterator();

            return new DoubleIterator() {
                ScoredPosition previous = new ScoredPosition(0, 0.0);
                // Field initializers run in order, so current already holds the first stored point
                // before any call to next.
                ScoredPosition current = nextPosition();
                int position = 0;
                
                @Override
                public boolean hasNext() {
                    return position < chromosomeLength;
                }
                
                @Override
                public double next() {
                    if(!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    double value;
                    // An empty list gives zero at every position, without reading the iterator.
                    if(values.size() == 0) {
                        value = 0;
                    } else {
                        if(position == current.start) {
                            previous = current;
                            // Advances past every entry sharing this start, so for duplicate
                            // starts the first entry's score wins and the rest are discarded.
                            while(position != chromosomeLength && position == current.start) {
                                current = nextPosition();
                            }
                            value = previous.score;    
                        } else {
                            // linear interpolation between the surrounding known positions
                            double scoreChange = (current.score - previous.score) / (current.start - previous.start);
                            // For previous (10, 2.0), current (14, 6.0) and position 12, the
                            // change is 1.0 per base, giving 4.0.
                            value = previous.score + (position - previous.start) * scoreChange;
                        }
                    }
                    position++;
                    return value;
                }

                private ScoredPosition nextPosition() {
                    if(!valuesIterator.hasNext()) {
                        // The sentinel sits at chromosomeLength, which no emitted position
                        // reaches, so values after the last point slope toward zero until the
                        // chromosome's end.
                        return new ScoredPosition(chromosomeLength, 0.0);
                    }
                    return valuesIterator.next();
                }
            };
    }

}
