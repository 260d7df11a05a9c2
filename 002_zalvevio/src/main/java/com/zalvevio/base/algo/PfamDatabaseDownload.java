/*
 * Downloads the files of one fixed Pfam release over FTP, then decompresses and imports them into
 * a single Pfam database object, which is posted on the output channel. calculate drives the whole
 * run. It sums the source sizes to weight progress, downloads each source into a temporary file,
 * and feeds each gzip file to a PfamDatabaseImpl builder. It then records the source locations in
 * the result's history. A TemporaryObjectManager owns the temporary files and the builder, so they
 * are disposed on success, abort and failure alike.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.OutputHandlerPoster;
import com.zalvevio.api.clc.download.FtpDownload;
import com.zalvevio.api.clc.download.Source;
import com.zalvevio.api.clc.download.SourceDownloadException;
import com.zalvevio.api.clc.download.UserAbortedDownloadException;
import com.zalvevio.api.free.datatypes.bioinformatics.pfam.PfamDatabase;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.datatypes.bioinformatics.pfam.PfamDatabaseImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

@Streaming @NonExclusive(maxThreads = 1, minThreads = 1)
public class PfamDatabaseDownload extends Algo implements NoInputAlgo {

    public static final ChannelDescription<PfamDatabase>
                databaseChannel = ChannelDescription.create("Database", PfamDatabase.class, "db");

    private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    public PfamDatabaseDownload(ApplicationContext applicationContext) {
        super(applicationContext);
        addOutputChannel(databaseChannel.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Download Pfam Database";
    }

    @Override
    public String getClassKey() {
        return "download_pfam_database";
    }

    public double getVersion() {
        return 1.0;
    }

    private void postStatusMessage(OutputHandler outputHandler, String label) {
        getActivity().setCurrentActivity(label);
        outputHandler.postStatus(label, this);
    }

    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor ce) throws AlgoException, InterruptedException {
        // The release is fixed here. Iterating db yields its Source entries, and db.getVersion()
        // supplies both the status text and the version stored in the built database.
        PfamDatabase2 db = PfamDatabase2.PFAM_29;

        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            // Each source's share of progress is its size over this total. For example, sources of
            // 30 and 70 units get child activities of 0.3 and 0.7; 80% of each covers the download
            // and the remaining 20% the import below.
            long totalSize = 0;
            for (Source s : db)
                totalSize += s.getSize();
            postStatusMessage(outputHandler, "Downloading version " + numberFormat.format(db.getVersion()));
            Map<TempFile, Source> tmpFileToSource = CreateMap.of();
            for (Source s : db) {
                FtpDownload download = new FtpDownload(ClcLogger.Algo, new OutputHandlerPoster(this, outputHandler),  s);
                download.download(getActivity().getChildActivity(((double)s.getSize()/totalSize)).getChildActivity(0.8));
                TempFile tmpFile = new TempFile(download.result());
                tmpFileToSource.put(tmpFile, s);
                // Registering each temporary file lets the finally block remove it on every path
                // out of calculate.
                tom.registerCleanupable(tmpFile);
            }
            postStatusMessage(outputHandler, "Importing");
            PfamDatabaseImpl.Builder builder = PfamDatabaseImpl.Builder.create();
            tom.registerCleanupable(builder);
            for (Map.Entry<TempFile, Source> e : tmpFileToSource.entrySet()) {
                Activity activity = getActivity().getChildActivity(((double)e.getValue().getSize()/totalSize)).getChildActivity(0.2);
                File f = e.getKey().getFile();
                // The file's last four bytes are passed to the builder as the entry's version.
                // Each entry is named after its file with only the last extension removed.
                int version = readTrailingVersion(f);
                builder.addEntry(getFileBaseName(f, true), version, new GZIPInputStream(new FileInputStream(f)), activity);
            }
            // At least one source is required here. The database name comes from the first file in
            // the map's iteration order, cut at its first dot.
            File tmpFile = tmpFileToSource.keySet().iterator().next().getFile();
            PfamDatabaseImpl db2 = builder.build(getFileBaseName(tmpFile, false), db.getVersion());
            // Once build has returned, the builder is taken off the cleanup list, so disposeAll in
            // the finally block no longer disposes it.
            tom.deregisterCleanupable(builder);

            HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(db2, this);
            historyEntry.setComment(StringTools.concatenateWithSeparator("\n",
                        IteratorTools.getMappedIterator(db.iterator(), new Mapper<Source, String>() {
                            @Override
                            public String getMappingOf(Source source) {
                                return source.getLocation();
                            }
                        })
                    ));
            // The history entry is added between startNoUndoBlock and endNoUndoBlock, the same
            // pairing PfamDomainSearch2 uses for its outputs.
            db2.startNoUndoBlock();
            db2.addHistory(historyEntry);
            db2.endNoUndoBlock();

            postToChannel(databaseChannel, db2);
            outputHandler.postOutputObjects(db2, this);
        } catch (UserAbortedDownloadException e) {
            return;
        } catch (IOException e) {
            throw new AlgoException("Failed to handle pfam database after download", e);
        } catch (SourceDownloadException e) {
            ClcLogger.Algo.warn(e.getMessage());
            outputHandler.postMessage("Failed to download pfam database. Please check the internet connection and try again. " +
                    "If the problem continues " +
                    "please report this as a bug.", this);
            return;
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * Returns the file name without extension, using the '.'-sign as delimiter.
     * When the flag is set only the part after the last '.' is removed, e.g.:
     *
     * yaddayadda_0.1.taa
     * becomes
     * yaddayadda_0.1
     *
     * Otherwise everything from the first '.' on is removed.
     */
    private static String getFileBaseName(File file, boolean removeMultipleExtentions) {
        String name = file.getName();
        String pureName = name;
        if (removeMultipleExtentions) {
            // With the flag on, a name without any dot is returned unchanged, and "x.hmm.gz"
            // becomes "x.hmm".
            int oneDot = name.lastIndexOf(".");
            if (oneDot>=0)
                pureName = name.substring(0, oneDot);
        } else {
            // With the flag off, "Pfam-A.hmm.gz" becomes "Pfam-A", and a name starting with a dot
            // yields an empty string.
            pureName = name.split("\\.")[0];
        }
        return pureName;
    }

    // Reads the last four bytes of the file as a little-endian int.
    private static int readTrailingVersion(File file) throws FileNotFoundException, IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // For a file shorter than four bytes the seek offset is negative, which
            // RandomAccessFile rejects with an IOException; calculate turns that into an
            // AlgoException.
            raf.seek(raf.length() - 4);
            int digit1 = raf.read();
            int digit12 = raf.read();
            int digit123 = raf.read();
            int digit1234 = raf.read();
            // The trailing bytes 0x10, 0x27, 0x00, 0x00 give 16 + (39 << 8) = 10000.
            return digit1 + (digit12<<8) + (digit123<<16) + (digit1234<<24);
        }
    }
}
