/*
 * Downloads the newest Pfam database release named by the remote resource list and turns it into a
 * PfamDatabase output. calculate first fetches every source into a temporary file and checks each
 * download. It then streams each gzip file into a PfamDatabaseBuilder and finishes the database
 * with the resource's name and version. Temporary files and the builder are registered with a
 * TemporaryObjectManager whose disposeAll runs in the finally block; the builder is deregistered
 * once finished. Progress is split 0.8 for downloading and 0.2 for importing, each shared among
 * sources by size.
 */
package com.zalvevio.base.algo.pfam;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.algorithms.OutputHandlerPoster;
import com.zalvevio.api.clc.download.DownloadUtil;
import com.zalvevio.api.clc.download.FileBasedDownloadProvider;
import com.zalvevio.api.clc.download.ProtocolDownload;
import com.zalvevio.api.clc.download.Source;
import com.zalvevio.api.clc.download.SourceDownloadException;
import com.zalvevio.api.clc.download.UserAbortedDownloadException;
import com.zalvevio.api.free.datatypes.bioinformatics.pfam.PfamDatabase;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.datatypes.bioinformatics.pfam.PfamDatabaseImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

@NonExclusive(minThreads = 1, maxThreads = 1)
@Streaming
public class PfamDatabaseDownloadAlgo extends Algo implements NoInputAlgo
{
    public PfamDatabaseDownloadAlgo(ApplicationContext contex)
    {
        super(contex);
        // NoInputAlgo takes no inputs, so the database output is the only channel.
        addOutputChannel(databaseChannel.createDefaultOutputChannel());
    }

    @Override
    public String getName()
    {
        return "Download Pfam Database";
    }

    @Override
    public String getClassKey()
    {
        return "download_pfam_database";
    }

    @Override
    public double getVersion()
    {
        return 2.0;
    }

    /**
     * Puts the message on this algorithm's activity and also posts it to the output handler as a
     * status.
     */
    private void reportStatus(OutputHandler outputHandler, String message)
    {
        getActivity().setCurrentActivity(message);
        outputHandler.postStatus(message, this);
    }

    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException
    {
        final PfamDatabaseResource resource = PfamResourceLocator.latestResource();

        final TemporaryObjectManager objectManager = new TemporaryObjectManager();
        final FileBasedDownloadProvider provider = new FileBasedDownloadProvider(ClcLogger.Algo, new OutputHandlerPoster(this, outputHandler));
        final List<String> errors = CreateList.of();
        try {
            // Summed so each source's progress weight can be its share of the total size.
            long totalSize = 0;
            for (Source source : resource.getSources()) {
                totalSize += source.getSize();
            }

            reportStatus(outputHandler, "Downloading version " + PfamDatabaseResource.formatVersion(resource.getVersion()));
            final Map<TemporaryFileCleanup, Source> tempFiles = CreateMap.of();
            Activity downloadActivity = getActivity().getChildActivity(0.8);
            for (Source source : resource.getSources()) {
                ProtocolDownload download = provider.create(source);
                // The weight is the source's size over totalSize within the 0.8 download share;
                // sources of 300 and 100 units get 0.75 and 0.25 of it, that is 0.6 and 0.2 of the
                // whole run.
                download.download(downloadActivity.getChildActivity((double) source.getSize() / totalSize));
                final TemporaryFileCleanup file = new TemporaryFileCleanup((File) download.result());
                // Check problems are collected into errors, and a failed check stops the run with
                // a warning that lists them.
                if (!DownloadUtil.verifyDownload(source, file.getFile(), new ListTarget(errors))) {
                    throw new AlgoWarningException(errors);
                }
                tempFiles.put(file, source);
                // Registered so disposeAll deletes the downloaded file when the run ends, whether
                // it succeeds or fails.
                objectManager.registerCleanupable(file);
            }
            reportStatus(outputHandler, "Importing");
            final PfamDatabaseImpl.PfamDatabaseBuilder dbBuilder = PfamDatabaseImpl.PfamDatabaseBuilder.createBuilder();
            // Registered so the builder is disposed if importing fails before finish.
            objectManager.registerCleanupable(dbBuilder);
            final Activity importActivity = getActivity().getChildActivity(0.2);
            for (Map.Entry<TemporaryFileCleanup, Source> entry : tempFiles.entrySet()) {
                final Activity childActivityImport = importActivity.getChildActivity((double) entry.getValue().getSize() / totalSize);
                final Source source = entry.getValue();
                final File file = entry.getKey().getFile();
                // Import progress uses the same size shares as the download, within the 0.2 import
                // share.
                final long length = FileUtil.getUncompressedLength(file);
                // addEntry takes an int length, so uncompressed sizes above Integer.MAX_VALUE
                // (2,147,483,647 bytes) are rejected here instead of being cut by the cast.
                if (length > Integer.MAX_VALUE) {
                    throw new AlgoWarningException("File is too large. At most " + Integer.MAX_VALUE + " bytes are allowed.");
                }
                dbBuilder.addEntry(source.getName(), (int) length, new GZIPInputStream(new FileInputStream(file)), childActivityImport);
            }
            final PfamDatabase pfamDatabase = dbBuilder.finish(resource.getName(), resource.getVersion());

            // Deregistered after finish succeeds so disposeAll in the finally block leaves the
            // builder alone now that the database is built.
            objectManager.deregisterCleanupable(dbBuilder);
            final HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(pfamDatabase, this);
            // The history comment lists every source location, one per line.
            entry.setComment(resource.getSources().stream().map(Source::getLocation).collect(Collectors.joining("\n")));

            // The history entry is added inside a no-undo block.
            pfamDatabase.startNoUndoBlock();
            pfamDatabase.addHistory(entry);
            pfamDatabase.endNoUndoBlock();

            postToChannel(databaseChannel, pfamDatabase);
            outputHandler.postOutputObjects(pfamDatabase, this);
        } catch (UserAbortedDownloadException e) {
            // user cancelled the activity. Do nothing.
        } catch (SourceDownloadException e1) {
            // Details go only to the log; the user sees a general message, and the run ends
            // without output and without an exception.
            ClcLogger.Algo.warn(e1.getMessage());
            outputHandler.postMessage("Failed to download pfam database. Please check the internet connection and try again. If the problem continues please report this as a bug.", this);
        } catch (IOException e) {
            // Reading the downloaded files is rethrown as a hard AlgoException rather than a
            // warning.
            throw new AlgoException("Failed to handle pfam database after download", e);
        } finally {
            // Runs on every exit path, deleting the registered temporary files and disposing the
            // builder if it is still registered.
            objectManager.disposeAll();
        }
    }

    public static long revision = 109L;
    /**
     * Single output channel named Database, carrying the PfamDatabase built by calculate.
     */
    public static final ChannelDescription<PfamDatabase> databaseChannel = ChannelDescription.create("Database", PfamDatabase.class, "db");
}
