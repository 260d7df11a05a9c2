/*
 * Downloads a selected organism's reference sequence and chosen dataset tracks and imports them as
 * tracks. runDownload first resolves the organism. It then either downloads the sequence, whose
 * single track becomes the reference, or takes an existing reference track. Next it builds one
 * import process per selected dataset; every process shares a three-thread download pool and runs
 * on a two-thread import pool. processDownloaded polls the futures, posts each result to the
 * output handler and turns failures into AlgoException. calculateActivityFraction splits progress
 * evenly across the selected items.
 */
package com.zalvevio.genomics.base.gis.download;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.algorithms.OutputHandlerPoster;
import com.zalvevio.api.clc.download.CheckedFileSource;
import com.zalvevio.api.clc.download.FileSource;
import com.zalvevio.api.clc.download.PingFileSource;
import com.zalvevio.api.clc.download.Source;
import com.zalvevio.api.clc.download.SourceDownloadException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.genomics.base.algo.readmapping.indexcache.ReferenceHashAnnotator;
import com.zalvevio.genomics.base.gis.download.model.SourceOrganism;
import com.zalvevio.genomics.base.gis.download.tasks.DownloadTask;
import com.zalvevio.genomics.base.gis.download.tasks.DownloadTaskProvider;
import com.zalvevio.genomics.base.gis.download.util.DownloadGenomeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * Download organism reference tracks.
 *
 */
@Streaming
@Exclusive
public class DownloadGenomeAlgo extends Algo implements NoInputAlgo, HideAlgoFromCommandLineTools {

    private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.Core, "Download References Logger");
    private static final String ID = "download_genome";
    private static final double VERSION = 1.3;
    /**
     * Passed to PingFileSource.pingSources, together with the 30 000 ms wait below, when the
     * sources of a process are checked.
     */
    private static final long DOWNLOAD_TRYS = 3;
    private static final long FAILED_TRY_WAIT_BEFORE_RETRY_MS = 1000 * 30; // 30 sec
    public static final String NAME = "Download Genome";
    public static long algoVersionUID = -3791897981284682448L;
    /**
     * Handed unchanged to every DownloadTask built in createProcess.
     */
    private final Collection<DownloadReporter> reporter;
    /**
     * Set by runDownload and read only for error log text; it stays null when the organism lookup
     * fails.
     */
    private String organismName;

    public DownloadGenomeAlgo(ApplicationContext applicationContext, Collection<DownloadReporter> reporter) {
        super(applicationContext);
        this.reporter = reporter;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new DownloadGenomeParameters(parameters);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor call) throws AlgoException, InterruptedException {
        runDownload(handler, call);
    }

    /**
     * Returns null after posting a message when the organism description can't be loaded or the
     * sequence download yields no track. Otherwise it returns the reference track plus, for each
     * file source, the tracks its process produced.
     */
    protected DownloadedObjects runDownload(OutputHandler handler, CallableExecutor call) throws AlgoException, InterruptedException  {
        DownloadGenomeParameters parameters = getParams();
        SourceOrganism organism = DownloadGenomeUtil.from(parameters);
        if (organism == null) {
            handler.postMessage("Failed to download organism information. This may indicate a problem with the internet connection.", this);
            return null;
        }
        organismName = organism.getName();
        // The download pool is handed to every process, while the import pool runs the processes
        // themselves; the finally block below shuts both down.
        ExecutorService downloadExecutorService = Executors.newFixedThreadPool(3);
        ExecutorService importExecutorService = Executors.newFixedThreadPool(2);
        // With, e.g., the sequence, gene annotations and a variation list selected, factor is 1/3,
        // so each of those three groups gets a third of the progress.
        double factor = calculateActivityFraction(parameters);
        SymbolTrack referenceTrack = null;
        // The sequence download has to finish first, because every dataset process below is built
        // with this track as its reference.
        if (parameters.referenceKey.get() == Reference.DOWNLOAD) {
            referenceTrack = downloadChromosomes(handler, organism, importExecutorService, downloadExecutorService, getActivity().getChildActivity(factor));
            if (referenceTrack == null) {
                handler.postMessage("Failed to download sequences. Please check your log", this);
                return null;
            }
        } else {
            referenceTrack = parameters.getReferenceTrack(getApplicationContext());
        }
        Collection<DownloadGenomicsTrackImportDownloadProcess> downloadTasks = collectDatasetDownloadJobs(handler, call, parameters, organism, referenceTrack, downloadExecutorService, factor);
        Map<DownloadGenomicsTrackImportDownloadProcess, Collection<? extends ClcObject>> processToDownloadedObjects;
        // Every process is submitted before any result is read, so up to two run at once on the
        // import pool.
        try {
            List<Future<List<? extends ClcObject>>> l = CreateList.of();
            Map<DownloadGenomicsTrackImportDownloadProcess, Future<List<? extends ClcObject>>> processToFuture = new HashMap<DownloadGenomicsTrackImportDownloadProcess, Future<List<? extends ClcObject>>>();
            for (DownloadGenomicsTrackImportDownloadProcess process : downloadTasks) {
                Future<List<? extends ClcObject>> future = importExecutorService.submit(process);
                processToFuture.put(process, future);
                l.add(future);
            }
            processToDownloadedObjects = processDownloaded(handler, processToFuture);
        } finally {
            getActivity().setProgress(1.0);
            downloadExecutorService.shutdownNow();
            importExecutorService.shutdownNow();
        }
        Map<FileSource, Collection<? extends ClcObject>> sourceToObjects = new HashMap<FileSource, Collection<? extends ClcObject>>();
        // Only processes whose future returned a non-null list are keys here. Their tracks are
        // re-read per source, so a process with several sources, such as HapMap, yields one map
        // entry per source.
        for (DownloadGenomicsTrackImportDownloadProcess process : processToDownloadedObjects.keySet()) {
            Collection<FileSource> sourcesForProcess = process.sources();
            for (FileSource source : sourcesForProcess) {
                Collection<Track<?>> tracks = process.getTracksForSource(source);
                sourceToObjects.put(source, tracks);
            }
        }
        return new DownloadedObjects(referenceTrack, sourceToObjects);
    }

    /**
     * Runs the sequence download as a single process with no reference track. It gives 90% of its
     * activity to download and import and 10% to hashing the resulting track.
     */
    private SymbolTrack downloadChromosomes(OutputHandler handler, SourceOrganism organism, ExecutorService importExecutorService, ExecutorService downloadExecutorService, Activity activity) throws InterruptedException, AlgoException {
        List<Source> chromosomes = organism.getSequences();
        DownloadGenomicsTrackImportDownloadProcess process = createProcess(organism, DownloadGenomeItemType.SEQUENCE, new OutputHandlerPoster(this, handler), chromosomes, null, organism + " sequence", downloadExecutorService, activity.getChildActivity(0.9));
        // invokeAll blocks until the process finishes, so this step never overlaps with the
        // dataset processes on the import pool.
        List<Future<List<? extends ClcObject>>> futures = importExecutorService.invokeAll(Collections.singleton((Callable<List<? extends ClcObject>>) process));
        if (futures.size() != 1) {
            throw new AlgoException("Expected exactly on future for genome download, got " + futures.size());
        }
        Future<List<? extends ClcObject>> forProcess = futures.get(0);
        Map<DownloadGenomicsTrackImportDownloadProcess, Future<List<? extends ClcObject>>> processToFutures = Collections.singletonMap(process, forProcess);
        // Wrapping the handler makes every SymbolTrack get annotated by ReferenceHashAnnotator
        // before it is posted.
        Map<DownloadGenomicsTrackImportDownloadProcess, Collection<? extends ClcObject>> processToObjects = processDownloaded(new SymbolTrackOutputHandler(handler, activity.getChildActivity(0.1)), processToFutures);
        Collection<? extends ClcObject> allTracks = processToObjects.get(process);
        if (allTracks == null) {
			throw null;
		}
		// An empty result means nothing was imported; runDownload reports it to the user as a
		// failed sequence download.
		if (allTracks.size() == 0) {
			return null;
		}
        // Only the first object is kept, and it is cast to SymbolTrack.
        return (SymbolTrack) allTracks.iterator().next();
    }

    private Collection<DownloadGenomicsTrackImportDownloadProcess> collectDatasetDownloadJobs(OutputHandler handler,
                                                                                              CallableExecutor call,
                                                                                              DownloadGenomeParameters parameters,
                                                                                              SourceOrganism organism,
                                                                                              SymbolTrack referenceTrack,
                                                                                              ExecutorService executorService,
                                                                                              double activityFactor) throws AlgoException {
        // Each selected category adds one process; every process shares the same messenger,
        // reference track and download pool.
        Collection<DownloadGenomicsTrackImportDownloadProcess> downloadTasks = new ArrayList<DownloadGenomicsTrackImportDownloadProcess>();
        AlgoMessenger messagePoster = new OutputHandlerPoster(this, handler);
        if (parameters.isDownloadGeneAnnotations()) {
            Source source = organism.getGeneAnnotation();
            DownloadGenomicsTrackImportDownloadProcess process = createProcess(organism, DownloadGenomeItemType.GENE_ANNOTATIONS, messagePoster, CreateSet.of(source), referenceTrack, organism.toString(), executorService, getActivity().getChildActivity(activityFactor));
            addDownloadProcess(downloadTasks, process);
        }
        if (parameters.isDownloadChromosomeBand()) {
            Source source = organism.getChromosomeBand();
            DownloadGenomicsTrackImportDownloadProcess process = createProcess(organism, DownloadGenomeItemType.CHROMOSOME_BAND, messagePoster, CreateSet.of(source), referenceTrack, organism.toString() + " ideograms", executorService, getActivity().getChildActivity(activityFactor));
            addDownloadProcess(downloadTasks, process);
        }
        String variationDownload = parameters.getVariationDownload();
        // The variation parameter is a comma-separated list of variant names, and an empty string
        // means none is selected.
        if (variationDownload.length() > 0) {
            List<String> variations = StringTools.splitAsList(variationDownload, ',');
            Activity variantionActivity = getActivity().getChildActivity(activityFactor);
            for (String variation : variations) {
                Source source = findVariation(organism.getVariants(), variation);
                // Each variant gets an equal share of the one variation activity; with "a,b", each
                // receives half of that group's fraction.
                Activity subActivity = variantionActivity.getChildActivity(1d / Double.valueOf(variations.size()));
                DownloadGenomicsTrackImportDownloadProcess process = createProcess(organism, DownloadGenomeItemType.VARIANTS, messagePoster, CreateSet.of(source), referenceTrack, organism + " " + variation, executorService, subActivity);
                addDownloadProcess(downloadTasks, process);
            }
        }
        if (parameters.isDownloadHapMap()) {
            List<Source> hapmap = organism.getHapmap();
            DownloadGenomicsTrackImportDownloadProcess process = createProcess(organism, DownloadGenomeItemType.HAPMAP, messagePoster, hapmap, referenceTrack, organism + " HapMap", executorService, getActivity().getChildActivity(activityFactor));
            addDownloadProcess(downloadTasks, process);
        }


        if (parameters.isDownloadThousandGenomes()) {
            List<Source> thousandGenomes = organism.getThousandGenomes();
            DownloadGenomicsTrackImportDownloadProcess process = createProcess(organism, DownloadGenomeItemType.THOUSAND_GENOMES, messagePoster, thousandGenomes, referenceTrack, organism + " ThousandGenomes", executorService, getActivity().getChildActivity(activityFactor));
            addDownloadProcess(downloadTasks, process);
        }
        return downloadTasks;
    }

    private void addDownloadProcess(Collection<DownloadGenomicsTrackImportDownloadProcess> downloadTasks, DownloadGenomicsTrackImportDownloadProcess process) {
        downloadTasks.add(process);
    }

    /**
     * Throws AlgoException for an empty source collection. It also wraps into AlgoException any
     * exception raised while checking sources or building the process.
     */
    private DownloadGenomicsTrackImportDownloadProcess createProcess(final SourceOrganism organism, DownloadGenomeItemType itemType, AlgoMessenger messagePoster, Collection<Source> sources, SymbolTrack referenceTrack, String name, ExecutorService executorService, Activity activity) throws AlgoException {
        if (sources.isEmpty()) {
            throw new AlgoException("Nothing to download");
        }
        final DownloadGenomicsTrackImportDownloadProcess process;

        final ProtcolDownloadProvider downloadProvider = new DefaultProtocolDownloadProvider(ClcLogger.GenomicsGateway,
                messagePoster);

        try {
            // The sources are passed to pingSources with the try count and the 30 second wait, and
            // its checked results become the download list of the process.
            List<CheckedFileSource<Source>> sourcesToDownload = PingFileSource.pingSources(sources, DOWNLOAD_TRYS, FAILED_TRY_WAIT_BEFORE_RETRY_MS);
            // Creates one DownloadTask per file source; each task downloads through the protocol
            // provider built above and reports to the shared reporters.
            DownloadTaskProvider provider = new DownloadTaskProvider() {
                @Override
                public <OUT> Callable<DownloadResult<OUT>> get(FileSource source, Activity activity) {
                    return new DownloadTask<>(source, activity, downloadProvider, reporter, organism);
                }
            };

            Source firstSource = sources.iterator().next();
            // Only the first source's protocol decides cleanup. The flag is false for the file
            // protocol, so local inputs are kept, and true for every other protocol.
            boolean deleteFilesAfterImport = SourceTypes.valueOf(firstSource.getProtocol()) != SourceTypes.file;
            process = new DownloadGenomicsTrackImportDownloadProcess(
                    organism, itemType, activity, messagePoster, provider,
                    executorService, getApplicationContext(), referenceTrack, name, firstSource, new ArrayList<>(sourcesToDownload), deleteFilesAfterImport);
        } catch (Exception e) {
            throw new AlgoException(e.getMessage(), e);
        }
        return process;
    }

    /**
     * Matches variant sources whose name equals the requested one ignoring case, so "common"
     * matches "Common"; the filter's result is cast to a single Source.
     */
    private Source findVariation(List<Source> variations, final String variation) {
        return (Source) IterableTools.filter(variations, new Filter<Source>() {
            @Override
            public boolean doesInclude(Source object) {
                return object.getName().equalsIgnoreCase(variation);
            }
        });
    }

    /**
     * Waits for every result before throwing. It logs each ordinary failure and rethrows the first
     * as AlgoException. If only download errors occurred, it throws a general AlgoException
     * pointing to the log.
     */
    private Map<DownloadGenomicsTrackImportDownloadProcess, Collection<? extends ClcObject>> processDownloaded(
            OutputHandler handlerPoster,
            Map<DownloadGenomicsTrackImportDownloadProcess, Future<List<? extends ClcObject>>> processToFuture)
            throws AlgoException, InterruptedException {
        Map<DownloadGenomicsTrackImportDownloadProcess, Collection<? extends ClcObject>> processToObjects = new HashMap<DownloadGenomicsTrackImportDownloadProcess, Collection<? extends ClcObject>>();
        ListTarget<Throwable> failures = new ListTarget<Throwable>();
        // Set to true by checkAndPostResults when any SourceDownloadException was reported as a
        // status.
        AtomicReference<Boolean> hasUnhandableExceptions = new AtomicReference<Boolean>(false);
        checkAndPostResults(handlerPoster, processToFuture, processToObjects, failures, hasUnhandableExceptions);
        if (failures.size() > 0) {
            for (Throwable t : failures.getList()) {
                LOGGER.error("Download of " + organismName + " failed with error:", t);
            }
            throw new AlgoException(failures.getList().iterator().next());
        }
        if (hasUnhandableExceptions.get()) {
            throw new AlgoException("Errors occured during the download - please check the log for detailed information");
        }
        return processToObjects;
    }

    private void checkAndPostResults(OutputHandler handlerPoster,
            Map<DownloadGenomicsTrackImportDownloadProcess, Future<List<? extends ClcObject>>> processToFuture,
            Map<DownloadGenomicsTrackImportDownloadProcess, Collection<? extends ClcObject>> processToObjects,
            ListTarget<Throwable> failures,
            AtomicReference<Boolean> ex) throws InterruptedException, AlgoException {

        // Each future is handled exactly once, since the finally block removes it from this set
        // whether it succeeded or failed.
        final Set<Future<List<? extends ClcObject>>> unprocessedFutures = new HashSet<Future<List<? extends ClcObject>>>(processToFuture.values());
        while (unprocessedFutures.size() > 0) { // while unprocessed exist, poll them for results/exceptions
            for (Map.Entry<DownloadGenomicsTrackImportDownloadProcess, Future<List<? extends ClcObject>>> entry : processToFuture.entrySet()) {
                Future<List<? extends ClcObject>> future = entry.getValue();
                // Only finished futures are read, so get() below returns without blocking.
                if (unprocessedFutures.contains(future) && future.isDone()) {
                    try {
                        DownloadGenomicsTrackImportDownloadProcess process = entry.getKey();
                        List<? extends ClcObject> list = future.get();
                        // Results are posted as each process finishes, in completion order rather
                        // than submission order.
                        handlerPoster.postOutputObjects(list, this);
                        if (list != null) {
                            processToObjects.put(process, list);
                        }
                    } catch (ExecutionException e) {
                        if (handleExceptions(handlerPoster, failures, e)) {
                            ex.set(true);
                        }
                    } finally {
                        unprocessedFutures.remove(future);
                    }
                }
            }
            // Waits 1.5 seconds between polling rounds while any future is still running; an
            // interrupt during the wait ends the loop with InterruptedException.
            if (unprocessedFutures.size() > 0) {
                Thread.sleep(1500);
            }
        }
    }

    /**
     * Returns true for a SourceDownloadException, which is logged and shown as a status message.
     * Any other cause is added to exceptions, where the outer ExecutionException is stored.
     */
    private boolean handleExceptions(OutputHandler handlerPoster, ListTarget<Throwable> exceptions, ExecutionException e) {
        boolean hasUnhandableExceptions = false;
        Throwable cause = e.getCause();
        // One nested ExecutionException layer is unwrapped, so a SourceDownloadException two
        // levels deep is still recognised.
        if (cause instanceof ExecutionException) {
            cause = e.getCause().getCause();
        }
        if (cause instanceof SourceDownloadException) {
            LOGGER.error("Download of " + organismName + " failed with error:", e);
            handlerPoster.postStatus(cause.getMessage(), this);
            hasUnhandableExceptions = true;
        } else {
            exceptions.put(e);
        }
        return hasUnhandableExceptions;
    }

    /**
     * Counts the selected items and returns the share each one gets; e.g. four selections give
     * 0.25. With nothing selected it throws instead of dividing by zero.
     */
    private double calculateActivityFraction(DownloadGenomeParameters parameters) {
        double factor = 0;
        if (parameters.referenceKey.get() == Reference.DOWNLOAD) {
            factor += 1;
        }
        if (parameters.isDownloadGeneAnnotations()) {
            factor += 1;
        }
        if (parameters.getVariationDownload().length() > 0) {
            factor += 1;
        }
        if (parameters.isDownloadHapMap()) {
            factor++;
        }
        if (parameters.isDownloadChromosomeBand()) {
            factor++;
        }

        if (parameters.isDownloadThousandGenomes()) {
            factor++;
        }

        if (factor == 0) {
            throw new IllegalArgumentException("nothing is selected to download");
        }
        return 1d / factor;
    }

    private DownloadGenomeParameters getParams() {
        return new DownloadGenomeParameters(this.getParameters());
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * Wraps another handler and annotates each SymbolTrack with ReferenceHashAnnotator on the
     * given activity before passing the whole list on. Status and message calls are forwarded
     * unchanged.
     */
    private static class SymbolTrackOutputHandler implements OutputHandler {
        private final OutputHandler outputHandler;
        private final Activity activity;

        public SymbolTrackOutputHandler(OutputHandler outputHandler, Activity activity) {
            this.outputHandler = outputHandler;
            this.activity = activity;
        }

        @Override
        public void postOutputObjects(List<? extends ClcObject> objects,
                                      Algo producer,
                                      OutputPostingInfo outputPostingInfo) throws AlgoException, InterruptedException {
            for (ClcObject clcObject : objects) {
                if (clcObject instanceof SymbolTrack) {
                    ReferenceHashAnnotator.annotate((SymbolTrack) clcObject, activity);
                }
            }
            outputHandler.postOutputObjects(objects, producer, outputPostingInfo);
        }

        @Override
        public void postStatus(String status, Algo producer) {
            outputHandler.postStatus(status, producer);
        }

        @Override
        public void postMessage(String message, Algo producer) {
            outputHandler.postMessage(message, producer);
        }
    }
}
