/*
 * Imports a finished batch of downloaded files as genome tracks for one organism, then names,
 * classifies and annotates each track and records which file produced it. processResults reads the
 * import type and provider from the first source only. It hands all files to one shared importer
 * and deletes the files if asked. It fills the per-file track map and then, inside a no-undo
 * block, sets each track's name, organism classification, URL context and history entry. getTracks
 * reads that map back through the base class's download results, so it reports tracks only after
 * processResults has filled the map. Subclasses supply the sources and the display name.
 */
package com.zalvevio.genomics.base.gis.download;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.download.Source;
import com.zalvevio.api.clc.gis.imports.ImportTrackParameters;
import com.zalvevio.api.clc.url.KnownUrlContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.base.algo.TracksImporter;
import com.zalvevio.genomics.base.gis.download.model.SourceOrganism;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

public abstract class AbstractImportTask<IN extends Source> extends BatchDownloadTask<IN, File> {
    /**
     * These keys name the parameters of the history entry written to every imported track;
     * DATE_FORMAT_PATTERN formats the KEY_DATE value, e.g. 2024-03-07 style year-month-day.
     */
    public static final String KEY_ORGANISM = "Organism";
    public static final String KEY_VERSION = "Version";
    public static final String KEY_ITEM_TYPE = "ItemType";
    public static final String KEY_SOURCE_NAME = "SourceName";
    public static final String KEY_FILE_VERSION = "FileVersion";
    public static final String KEY_DATE = "Date";
    public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd";

    private final SymbolTrack symbolTrack;
    private final String trackNamePrefix;
    private final SourceOrganism organism;
    private final GenomeDownloadPart itemType;
    private final AlgoMessenger messenger;

    /**
     * Static, so every task of every subclass shares this one importer, and its synchronized
     * method makes imports from concurrent tasks run one at a time.
     */
    private static final TrackImporter importer = new TrackImporter();

    // the imported tracks per downloaded file
    private final Map<File, Collection<Track<?>>> importedTracks = new HashMap<>();
    /**
     * When true, the downloaded files are deleted, but only after an import that produced at least
     * one track.
     */
    private boolean deleteFiles;

    protected AbstractImportTask(
            SourceOrganism organism,
            GenomeDownloadPart itemType,
            Activity activity,
            AlgoMessenger messenger,
            DownloadTaskFactory protocolDownloadFactory,
            ExecutorService executor,
            ApplicationContext appContext,
            SymbolTrack symbolTrack,
            String trackNamePrefix,
            boolean deleteFiles
    ) {
        super(activity, protocolDownloadFactory, executor, appContext);
        this.organism = organism;
        this.itemType = itemType;
        this.messenger = messenger;
        this.symbolTrack = symbolTrack;
        this.trackNamePrefix = trackNamePrefix;

        this.deleteFiles = deleteFiles;
    }

    protected abstract String getDisplayName();

    /**
     * @param results       the DownloadResult entries
     */
    @Override
    protected final List<? extends ClcObject> processResults(List<DownloadResult<File>> results, Activity activity) throws InterruptedException, AlgoException {
        // Requires getSources to be non-empty, or next() throws NoSuchElementException. The first
        // source's type must equal a FileImportType constant name exactly, or valueOf throws
        // IllegalArgumentException. The type and provider of this source stand for the whole
        // batch.
        Source firstSource = getSources().iterator().next();
        ImportTrackParameters.FileImportType importType = ImportTrackParameters.FileImportType.valueOf(firstSource.getType());
        messenger.postStatus("Start importing " + getDisplayName());

        List<File> files = new ArrayList<>();
        // Keyed by the result name, but looked up below by source location, so a file is matched
        // to its source name only when these two strings are equal; a duplicate name keeps the
        // last file.
        Map<String, File> nameToFile = new HashMap<>();
        for (DownloadResult<File> result : results) {
            File file = result.getValue();
            files.add(file);
            nameToFile.put(result.getName(), file);
        }
        Map<Track<?>, File> trackToFile = new HashMap<>();
        Map<File, String> fileToSourceName = new HashMap<>();

        // The number of distinct source names decides later whether source names are appended to
        // track names.
        final Set<String> sourceNames = new HashSet<>();
        for (Source source : getSources()) {
            fileToSourceName.put(nameToFile.get(source.getLocation()), source.getName());
            sourceNames.add(source.getName());
        }

        List<Track<?>> tracks = null;
        // for UCSC sources the "MT" chromosome is handed to the importer
        if (ImportTrackParameters.FileImportType.UCSC.name().equalsIgnoreCase(firstSource.getProvider())) {
            Genome genome = organism.getGenome();
            Chromosome mito = null;
            // Scans every chromosome and keeps the last one named MT, compared case-insensitively.
            for (Iterator<?> iterator = genome.iterator(); iterator.hasNext();) {
                final Chromosome chromosome = (Chromosome) iterator.next();
                if ("MT".equalsIgnoreCase(chromosome.getName())) {
                    mito = chromosome;
                }
            }
            tracks = importer.importTracks(activity, importType, genome, files, trackToFile, messenger, symbolTrack, CreateSet.of(mito));
        } else {
            // A null chromosome filter makes TrackImporter take its per-file import path.
            tracks = importer.importTracks(activity, importType, organism.getGenome(), files, trackToFile, messenger, symbolTrack, null);
        }

        // On a null or empty result nothing is deleted, no tracks are recorded for getTracks, and
        // the null or empty list is returned as is.
        if (tracks == null || tracks.size() <= 0) {
            messenger.postMessage("Failed to import " + getDisplayName() + ". Check your log for more information");
            return tracks;
        }

        if (deleteFiles) {
            for (File file : files) {
                // The boolean result of delete is ignored, so a file that cannot be removed stays
                // on disk silently.
                file.delete();
            }
        }

        // link the tracks to the files they were imported from
        if (files.size() == 1) {
            // With a single file, every track is linked to it even if the importer left
            // trackToFile empty; with several files, only tracks present in trackToFile are
            // linked.
            File onlyFile = files.get(0);
            importedTracks.put(onlyFile, tracks);
        } else {
            for (Map.Entry<Track<?>, File> mapping : trackToFile.entrySet()) {
                Track<?> track = mapping.getKey();
                File mappedFile = mapping.getValue();
                Collection<Track<?>> trackSet = importedTracks.get(mappedFile);
                if (trackSet == null) {
                    trackSet = new ArrayList<>();
                    importedTracks.put(mappedFile, trackSet);
                }
                trackSet.add(track);
            }
        }

        // Computed from the names the importer gave the tracks, before any renaming, e.g.
        // "ref_genes" and "ref_mrna" give 4.
        final int prefixUpperBound = commonPrefixLength(tracks.stream().map(track -> track.getName()).collect(Collectors.toList()));
        for (Track<?> track : tracks) {
            track.startNoUndoBlock();

            // Source names are appended only when the sources have more than one distinct name;
            // otherwise no mapping is passed.
            final Map<Track<?>, File> trackMapping = sourceNames.size() > 1 ? trackToFile : null;
            applyTrackName(files, track, prefixUpperBound, tracks, trackMapping, fileToSourceName);

            track.putClassification(Track.ORGANISM_LATIN_NAME_KEY, organism.getName());
            KnownUrlContext.putDefaultContextAnnotation(track, Collections.singletonList(KnownUrlContext.empty()
                    .withProvider(firstSource.getProvider())
                    .withOrganism(organism.getName())));

            // Each track gets its own entry with one "Created from" line per download result, all
            // stamped with the current time, followed by organism, item type, source name, version
            // and date.
            HistoryEntry historyEntry = new HistoryEntry("Imported from " + firstSource.getProvider(), context);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
            for (DownloadResult<File> result : results) {
                historyEntry.addParameterEntry("Created from " + result.getName() + " at " + simpleDateFormat.format(new Date()));
            }
            historyEntry.addParameterEntry(KEY_ORGANISM, organism.getName());
            historyEntry.addParameterEntry(KEY_ITEM_TYPE, itemType.getName());
            historyEntry.addParameterEntry(KEY_SOURCE_NAME, firstSource.getName());
            historyEntry.addParameterEntry(KEY_VERSION, organism.getVersion());
            final String date = new SimpleDateFormat(DATE_FORMAT_PATTERN).format(new Date());
            historyEntry.addParameterEntry(KEY_DATE, date);
            // The file version is derived from the first source and the first result's name only,
            // and is recorded only when non-null.
            final String fileVersion = Source.getVersion(firstSource, results.iterator().next().getName());
            if (fileVersion != null) {
                historyEntry.addParameterEntry(KEY_FILE_VERSION, fileVersion);
            }
            track.addHistory(historyEntry);
            track.endNoUndoBlock();
        }
        return tracks;
    }

    /**
     * Starts from the configured prefix. Only a single-file import yielding several tracks adds a
     * suffix from each raw name, e.g. prefix "Genes" with tracks "ref_genes" and "ref_mrna" (bound
     * 4) gives "Genes_genes" and "Genes_mrna". With a mapping, the track's source name and a kind
     * label are appended.
     */
    private void applyTrackName(List<File> files, Track<?> track, int prefixUpperBound, List<Track<?>> tracks, Map<Track<?>, File> trackToFile, Map<File, String> fileToSourceName) {
        String trackName = trackNamePrefix;
        if (files.size() == 1 && tracks.size() > 1) {
            final String rawName = track.getName();
            trackName = trackNamePrefix + appendSuffix(rawName, prefixUpperBound);
        }
        if (trackToFile != null) {
            trackName +=  " " + fileToSourceName.get(trackToFile.get(track));
            if (track instanceof FeatureTrack) {
                trackName += " " + "(Annotations)";
            }
            if (track instanceof VariantTrack) {
                trackName += " " + "(Variants)";
            }
        }
        track.setName(trackName);
    }

    /**
     * Returns the raw name unchanged when there is no common prefix. Otherwise it returns the part
     * after the prefix, led by "_" if the prefix ends in an underscore and by a space otherwise,
     * e.g. "ME2" with bound 1 gives " E2". The bound must not exceed the name's length, which
     * holds when it comes from commonPrefixLength over the same names.
     */
    static String appendSuffix(String rawName, int prefixUpperBound) {
        if (prefixUpperBound < 1) {
            return rawName;
        }
        final char lastChar = rawName.charAt(prefixUpperBound - 1);
        return new StringBuilder().append(lastChar == '_' ? "_" : " ").append(rawName.substring(prefixUpperBound)).toString();
    }

    /**
     * Returns the upper bound (exclusive) index common prefix.
     * E.g. {"MT", "ME2", "ME3"}  => 1
     * @param names list of track names
     * @return max common starting indices exclusive, 0 if empty. Example: {"MT", "ME2", "ME3"}  => 1
     */
    static int commonPrefixLength(List<String> names) {
        // Returns 0 for an empty list or when any name counts as empty under Null.isEmpty.
        // Otherwise it compares every name with the first one character by character up to the
        // shortest length, e.g. {"chr1", "chr2"} gives 3, and identical names give their full
        // length.
        int maxAcceptedIndex = 0;
        if (Null.isEmpty(names) || !names.stream().allMatch(item -> !Null.isEmpty(item))) {
            return maxAcceptedIndex;
        }
        final int minLength = names.stream().mapToInt(item -> item.length()).min().getAsInt();
        String first = names.get(0);
        for (int i = 0; i < minLength; i++) {
            final int index = i;
            final char c = first.charAt(index);
            if (!names.stream().allMatch(item -> item.charAt(index) == c)) {
                break;
            }
            maxAcceptedIndex++;
        }
        return maxAcceptedIndex;
    }

    /**
     * Returns the tracks imported from given source
     */
    public Collection<Track<?>> getTracks(IN source) throws IllegalArgumentException {
        // A source unknown to the base class's results is rejected; a known source whose file has
        // no recorded tracks yields an empty set.
        final DownloadResult<File> result = results.get(source);
        if (result == null) {
            throw new IllegalArgumentException("Unrecognized source " + source);
        }
        File file = result.getValue();
        Collection<Track<?>> tracks = importedTracks.get(file);
        if (tracks != null) {
            return tracks;
        }
        return Collections.emptySet();
    }

    private static class TrackImporter {

        /**
         * Synchronized on the single static instance. A fresh TracksImporter is made per call, and
         * the filter chooses between per-file import and chromosome-filtered import.
         */
        protected final synchronized List<Track<?>> importTracks(Activity activity,
                                                                 ImportTrackParameters.FileImportType importType,
                                                                 Genome genome,
                                                                 List<File> files,
                                                                 Map<Track<?>, File> trackMapping,
                                                                 AlgoMessenger messenger,
                                                                 SymbolTrack symbolTrack,
                                                                 Set<Chromosome> chromosomeFilter) throws InterruptedException, AlgoException {
            activity.setCurrentActivity("Importing data");
            TracksImporter importer = new TracksImporter();
            if (chromosomeFilter == null) {
                return importer.importTracksPerFile(activity, importType, genome, files, trackMapping, messenger, symbolTrack, false);
            }
            return importer.importTracks(activity, importType, genome, files, trackMapping, messenger, symbolTrack, chromosomeFilter);
        }
    }
}
