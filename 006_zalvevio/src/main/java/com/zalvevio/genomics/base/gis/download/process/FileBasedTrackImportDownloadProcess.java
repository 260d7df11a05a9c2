package com.zalvevio.genomics.base.gis.download.process;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.download.FileSource;
import com.zalvevio.api.clc.download.Source;
import com.zalvevio.api.clc.gis.imports.ImportTrackParameters;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.base.algo.gis.imports.TracksImporter;
import com.zalvevio.genomics.base.gis.download.DownloadGenomeItemType;
import com.zalvevio.genomics.base.gis.download.DownloadResult;
import com.zalvevio.genomics.base.gis.download.model.SourceOrganism;
import com.zalvevio.genomics.base.gis.download.tasks.DownloadTaskProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

/**
 * A process that imports downloaded files as tracks
 *
 * @param <IN> the type of source to download
 */
public abstract class FileBasedTrackImportDownloadProcess<IN extends FileSource> extends AbstractMultipleSourceDownloadProcess<IN, File> {

    /**
     * Keys of the parameter entries written into each imported track's history.
     */
    public static final String HISTORY_ENTRY_ORGANISM_PARAMETER = "Organism";
    public static final String HISTORY_ENTRY_VERSION_PARAMETER = "Version";
    public static final String HISTORY_ENTRY_ITEM_TYPE = "ItemType";
    public static final String HISTORY_ENTRY_SOURCE_NAME = "SourceName";
    public static final String HISTORY_ENTRY_FILE_VERSION_PARAMETER = "FileVersion";
    public static final String HISTORY_ENTRY_DATE_PARAMETER = "Date";
    public static final String HISTORY_ENTRY_DATE_PARAMETER_PATTERN = "yyyy-MM-dd";

    private final SymbolTrack referenceTrack;
    private final String resultName;
    private final SourceOrganism organism;
    private final DownloadGenomeItemType itemType;
    private final AlgoMessenger algoPoster;
    private final Source baseSource;
    /**
     * Shared by every instance. Because doImport is synchronized, imports from all processes run
     * one at a time.
     */
    private static final DownloadTrackImporter TRACK_IMPORTER = new DownloadTrackImporter();

    /**
     * Filled by afterCall and read by getTracksForSource.
     */
    private final Map<File, Collection<Track<?>>> fileToTracks = new HashMap<>();
    /**
     * If true the files used to import will be deleted after import has finished
     */
    private final boolean deleteFilesAfterImport;


    /**
     * Create a track import download process.
     *
     * @param organism             the organism object that is linked to the sources to be downloaded
     * @param itemType             the type of the item, recorded in the history of the resulting tracks
     * @param activity             the activity used for reporting progress.
     * @param algoMessenger        is used to post messages.
     * @param taskProvider         a provider for downloading tasks.
     * @param executorService      the executor service that will be used to download tasks
     * @param applicationContext   the current application context.
     * @param referenceSequence    a reference track
     * @param resultName           the resulting track name.
     * @param deleteFilesAfterImport if true, the downloaded files are deleted after a successful import.
     * @param base                 the source the files are downloaded from
     */
    protected FileBasedTrackImportDownloadProcess(final SourceOrganism organism, final DownloadGenomeItemType itemType,
                                                  final Activity activity, final AlgoMessenger algoMessenger,
                                                  final DownloadTaskProvider taskProvider, final ExecutorService executorService,
                                                  final ApplicationContext applicationContext, final SymbolTrack referenceSequence,
                                                  final String resultName, final boolean deleteFilesAfterImport, final Source base) {
        super(activity, taskProvider, executorService, applicationContext);
        this.organism = organism;
        this.itemType = itemType;
        this.algoPoster = algoMessenger;
        this.referenceTrack = referenceSequence;
        this.resultName = resultName;
        this.deleteFilesAfterImport = deleteFilesAfterImport;
        this.baseSource = base;
    }

    /**
     * Provide a name that identifies the tracks for better status messages.
     *
     * @return a String that describes the track for a user.
     */
    protected abstract String name();

    @Override
    protected final List<? extends ClcObject> afterCall(final List<DownloadResult<File>> result, final Activity activity) throws InterruptedException, AlgoException {
        // valueOf needs the base source type to be the exact name of a FileImportType constant,
        // otherwise it throws IllegalArgumentException.
        final ImportTrackParameters.FileImportType fileType = ImportTrackParameters.FileImportType.valueOf(this.baseSource.getType());
        algoPoster.postStatus("Start importing " + this.name());
        List<File> files = new ArrayList<>();
        Map<String, File> fileForLocation = new HashMap<>();
        // files keeps the order of the download results. If two results share a location,
        // fileForLocation keeps the last one.
        for (DownloadResult<File> source : result) {
            File sourceResult = source.getResult();
            files.add(sourceResult);
            fileForLocation.put(source.getLocation(), sourceResult);
        }

        // Create a map to use later for linking each track to a specific file
        Map<Track<?>, File> tracksPerFile = new HashMap<>();

        // Create a map for linking each file to a specific track name
        Map<File, String> trackNames = new HashMap<>();
        Set<String> sourceNames = new HashSet<>();
        // sourceNames counts distinct names, and that count later decides whether source names are
        // appended to track names.
        for (IN source : this.sources()) {
            trackNames.put(fileForLocation.get(source.getLocation()), source.getName());
            sourceNames.add(source.getName());
        }

        List<Track<?>> tracks = null;
        // The provider is compared case-insensitively with the UCSC constant's name.
        if (ImportTrackParameters.FileImportType.UCSC.name().equalsIgnoreCase(this.baseSource.getProvider())) {
            Genome genome = this.organism.getGenome();
            Chromosome toIgnore = null;
            // Only UCSC imports skip a chromosome named MT, in any case. If several match, the
            // last one is used.
            for (Chromosome chromosome : genome) {
                if ("MT".equalsIgnoreCase(chromosome.getName())) {
                    toIgnore = chromosome;
                }
            }
            tracks = TRACK_IMPORTER.doImport(activity, fileType, genome, files, tracksPerFile, algoPoster, this.referenceTrack, CreateSet.of(toIgnore));
        } else {
            // Null means no chromosome is ignored.
            tracks = TRACK_IMPORTER.doImport(activity, fileType, this.organism.getGenome(), files, tracksPerFile, algoPoster, this.referenceTrack, null);
        }

        // A null or empty import counts as failure. The files are kept, a message is posted and
        // tracks is returned as is, which afterCall's contract allows.
        if (tracks != null && tracks.size() > 0) {
            // Files are deleted only after at least one track was imported. They still work as map
            // keys afterwards, since File equality is by path.
            if (this.deleteFilesAfterImport) {
                for (File file : files) {
                    file.delete();
                }
            }

            // With a single file every track is attributed to it, and tracksPerFile is not
            // consulted.
            if (files.size() == 1) {
                File file = files.get(0);
                this.fileToTracks.put(file, tracks);
            } else {
                // With several files, tracks are grouped by the file the importer recorded for
                // them.
                for (Map.Entry<Track<?>, File> entry : tracksPerFile.entrySet()) {
                    Track<?> track = entry.getKey();
                    File file = entry.getValue();
                    Collection<Track<?>> forFile = this.fileToTracks.get(file);
                    if (forFile == null) {
                        forFile = new ArrayList<>();
                        this.fileToTracks.put(file, forFile);
                    }
                    forFile.add(track);
                }
            }

            // Computed on the imported names before the loop renames the tracks, so it must stay
            // outside the loop.
            int trackNameCommonPrefixIndex = getLongestCommonPrefixLength(tracks.stream().map(x -> x.getName()).collect(Collectors.toList()));
            for (Track<?> track : tracks) {
                // Classification, history and renaming are grouped in one no-undo block per track.
                track.startNoUndoBlock();

                // only use the file mapping if sources with different names were downloaded
                Map<Track<?>, File> tracksPerFileForNaming = sourceNames.size() > 1 ? tracksPerFile : null;
                track.putClassification(Track.ORGANISM_LATIN_NAME_KEY, this.organism.getName());
                HistoryEntry entry = new HistoryEntry("Imported from " + this.baseSource.getProvider(), this.applicationContext);
                SimpleDateFormat dFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
                // Every track's history lists all downloaded locations, not only the one it came
                // from.
                for (DownloadResult<File> each : result) {
                    entry.addParameterEntry("Created from " + each.getLocation() + " at " + dFormat.format(new Date()));
                }
                entry.addParameterEntry(FileBasedTrackImportDownloadProcess.HISTORY_ENTRY_ORGANISM_PARAMETER, this.organism.getName());
                entry.addParameterEntry(FileBasedTrackImportDownloadProcess.HISTORY_ENTRY_ITEM_TYPE, this.itemType.getAsString());
                entry.addParameterEntry(FileBasedTrackImportDownloadProcess.HISTORY_ENTRY_SOURCE_NAME, this.baseSource.getName());
                entry.addParameterEntry(FileBasedTrackImportDownloadProcess.HISTORY_ENTRY_VERSION_PARAMETER, this.organism.getVersion());
                entry.addParameterEntry(FileBasedTrackImportDownloadProcess.HISTORY_ENTRY_DATE_PARAMETER, new SimpleDateFormat(FileBasedTrackImportDownloadProcess.HISTORY_ENTRY_DATE_PARAMETER_PATTERN).format(new Date()));

                // The file version comes from the first result's location only. next() throws
                // NoSuchElementException if there are no results.
                final DownloadResult<File> anyDownloadResult = result.iterator().next();
                final String actualLocation = anyDownloadResult.getLocation();
                // A null version makes setTrackName fall back to resultName.
                String fileVersion = Source.getVersion(this.baseSource, actualLocation);
                if (fileVersion != null) {
                    entry.addParameterEntry(FileBasedTrackImportDownloadProcess.HISTORY_ENTRY_FILE_VERSION_PARAMETER, fileVersion);
                }
                setTrackName(files, track, trackNameCommonPrefixIndex, tracks, tracksPerFileForNaming, trackNames, fileVersion);
                track.addHistory(entry);
                track.endNoUndoBlock();
            }
        } else {
            algoPoster.postMessage("Failed to import " + this.name() + ". Check your log for more information");
        }
        return tracks;
    }

    /**
     * Example: organism "Homo sapiens", version "v2", one file yielding "trackA" and "trackB"
     * (prefix 5) gives "Homo sapiens (v2) A". When names come from sources, " <source name>" and a
     * " (Annotations)" or " (Variants)" tag follow.
     */
    private void setTrackName(final List<File> result, final Track<?> track, int trackNameCommonPrefixIndex, final List<Track<?>> tracks, final Map<Track<?>, File> tracksPerFile, final Map<File, String> trackNames, final String fileVersion) {
        String name = fileVersion == null ? this.resultName : String.format("%s (%s)", this.organism.getName(), fileVersion);
        if (result.size() == 1 && tracks.size() > 1) {
            final String trackName = track.getName();
            name = name + FileBasedTrackImportDownloadProcess.trackNameSuffix(trackName, trackNameCommonPrefixIndex);
        }
        if (tracksPerFile != null) {
            // Add the name of the source the track's file was downloaded from.
            name = name + " " + trackNames.get(tracksPerFile.get(track));
            if (track instanceof FeatureTrack) {
                name = name + " (Annotations)";
            }
            if (track instanceof VariantTrack) {
                name = name + " (Variants)";
            }
        }
        track.setName(name);
    }

    /**
     * Returns the part after the shared prefix, joined with "_" if the prefix ended in an
     * underscore and a space otherwise. "genes_plus" with 6 gives "_plus", and "trackB" with 5
     * gives " B". An index below 1 returns the whole name. The index must not exceed the name's
     * length.
     */
    static String trackNameSuffix(final String trackName, int indexOfLongestCommonPrefix) {
        if (indexOfLongestCommonPrefix < 1) {
            return trackName;
        }
        char lastSharedChar = trackName.charAt(indexOfLongestCommonPrefix - 1);
        return (lastSharedChar == '_' ? "_" : " ") + trackName.substring(indexOfLongestCommonPrefix);
    }

    /**
     * Find the longest common prefix between a set of strings. If the string list is empty or null, or any of the strings
     * are empty, the common prefix will be empty and have length zero.
     *
     * @param inputs the strings to compare
     * @return Length of the longest common prefix.
     */
    static int getLongestCommonPrefixLength(final List<String> inputs) {
        int commonPrefixLength = 0; // Default if no prefix or strings contain empty strings

        // A null or empty list, or any empty string in it, gives 0.
        if (!Null.isEmpty(inputs) && inputs.stream().allMatch(x -> !Null.isEmpty(x))) {

            // getAsInt cannot fail, because the list is known to be non-empty here.
            int shortestStringLength = inputs.stream().mapToInt(x -> x.length()).min().getAsInt();
            String firstString = inputs.get(0);

            // Example: ["track1", "track2"] gives 5. Identical strings give the full length of the
            // shortest.
            for (int charIndex = 0; charIndex < shortestStringLength; charIndex++) {
                int finalCharIndex = charIndex;
                char currentChar = firstString.charAt(finalCharIndex);
                if (!inputs.stream().allMatch(x -> x.charAt(finalCharIndex) == currentChar)) {
                    return commonPrefixLength;
                } else {
                    commonPrefixLength++;
                }
            }
            return commonPrefixLength;
        }
        return commonPrefixLength;
    }

    /**
     * Return the tracks that has been created from a specific source.
     *
     * @param source a specific source
     * @return a collection of tracks. The collection will never be null, but could be empty.
     * @throws IllegalArgumentException in case source is not a source for this process.
     */
    public Collection<Track<?>> getTracksForSource(final IN source) throws IllegalArgumentException {
        // Sources are matched by equality against those recorded in call(). Before call() has run,
        // every source is rejected.
        final DownloadResult<File> downloadResult = this.sourceToDownloadResults.get(source);
        if (downloadResult == null) {
            throw new IllegalArgumentException("Unrecognized source " + source);
        }
        File file = downloadResult.getResult();
        // No entry, and so an empty result, when the import failed or produced no track for this
        // file.
        Collection<Track<?>> tracks = fileToTracks.get(file);
        if (tracks != null) {
            return tracks;
        } else {
            return Collections.emptySet();
        }
    }

    private static class DownloadTrackImporter {
        /**
         * Run the actual import
         *
         * @param activity           the activity reflecting this nested run
         * @param fileType           the file format that corresponds to the file being parsed.
         * @param genome             the genome the tracks belong to.
         * @param files              files to be converted to tracks
         * @param trackToFile        filled with the file each imported track came from
         * @param messenger          a messenger
         * @param referenceTrack     a reference track
         * @param ignoredChromosomes chromosomes to ignore, or null to ignore none
         * @return the imported Tracks
         * @throws InterruptedException if the import was canceled
         * @throws AlgoException        if some serious error arises from doing the import
         */
        protected synchronized List<Track<?>> doImport(final Activity activity, final ImportTrackParameters.FileImportType fileType, final Genome genome, final List<File> files, final Map<Track<?>, File> trackToFile, final AlgoMessenger messenger, final SymbolTrack referenceTrack, final Set<Chromosome> ignoredChromosomes) throws InterruptedException, AlgoException {
            activity.setCurrentActivity("Importing data"); // TODO Localize
            final TracksImporter tracksImporter = new TracksImporter();
            // A null set selects the createTracks overload that takes no ignore set.
            if (ignoredChromosomes == null) {
                return tracksImporter.createTracks(activity, fileType, genome, files, trackToFile, messenger, referenceTrack, false);
            } else {
                return tracksImporter.createTracks(activity, fileType, genome, files, trackToFile, messenger, referenceTrack, ignoredChromosomes);
            }

        }
    }
}
