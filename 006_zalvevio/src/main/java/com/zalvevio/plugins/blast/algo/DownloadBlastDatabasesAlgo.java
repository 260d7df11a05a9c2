/*
 * Downloads lists of archive files over HTTPS, unpacks their tar entries into a temporary folder
 * inside the chosen location, then moves the unpacked files into that location. Static helpers
 * list a remote directory: an HTTPS page is parsed with a regex first, and the FTP listing,
 * optionally through an HTTP tunnel proxy, is used when fewer than ten entries came back.
 * FtpFileEntry and its condensed subclass carry name, size and date text and build table rows.
 * calculate walks each download list in turn with its own temporary folder. A retry counter is
 * shared across files and reset after each successful file, and progress is split evenly over
 * lists and files.
 */
package com.zalvevio.plugins.blast.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.clc.algorithms.OutputHandlerPoster;
import com.zalvevio.api.clc.download.DownloadException;
import com.zalvevio.api.clc.download.HttpsDownload;
import com.zalvevio.api.clc.download.Source;
import com.zalvevio.plugins.blast.util.GenerateDatabaseInformation;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;
import it.sauronsoftware.ftp4j.connectors.HTTPTunnelConnector;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public final class DownloadBlastDatabasesAlgo extends Algo implements HideAlgoFromCommandLineTools {

    /**
     * Capture groups are the href target, the date-and-time text, the numeric size (which may have
     * a decimal point), and an optional single upper-case unit letter. The whole line must match,
     * so other lines are ignored.
     */
    static final Pattern HTML_FILE_PATTERN = Pattern
            .compile(".*href=\"(.*?)\".* +([0-9]+-[0-9]+-[0-9]+ [0-9]+:[0-9]+) +([0-9\\.]+)([A-Z]?).*");

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,
            DownloadBlastDatabasesAlgo.class.getSimpleName());

    private static final String ID = "download_blast_db";

    private static final double VERSION = 1.0;

    public static long algoVersionUID = 0;

    @Override
    protected AlgoParametersInterpreter getInterpreter(final AlgoParameters parameters) {
        // Parameters are read through DownloadBlastDatabasesParameters, the same class calculate
        // uses.
        return new DownloadBlastDatabasesParameters(parameters);
    }

    // ////////////////////////////////////////////////////////////////////////
    // Constructors
    // ////////////////////////////////////////////////////////////////////////
    public DownloadBlastDatabasesAlgo(final ApplicationContext applicationContext) {
        super(applicationContext);
    }

    // ///////////////////////////////////////////////////////
    // Inner Classes
    // ///////////////////////////////////////////////////////
    public static class ReaderHolder {

        public BufferedReader br;

        public IOException e;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Static Methods
    // ////////////////////////////////////////////////////////////////////////
    private static FTPClient setUpFtpClient(String ftp)
            throws IllegalStateException, IOException, FTPIllegalReplyException,
            FTPException {
        ftp = ftp.replace("ftp://", "");
        String host = ftp.substring(0, ftp.indexOf("/"));
        String path = ftp.substring(ftp.indexOf("/"), ftp.length());
        FTPClient ftpClient = new FTPClient();
        // The proxy connector must be set before connect so the connection goes through the
        // tunnel.
        setProxyInformation(ftpClient);
        ftpClient.connect(host);
        ftpClient.login("anonymous", "anonymous@example.com");
        ftpClient.changeDirectory(path);
        return ftpClient;
    }

    public static List<FtpFileEntry> getContents(String ftp, Activity progress)
            throws InterruptedException, IllegalStateException, FTPIllegalReplyException,
            FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException {
        // Use the https listing when it looks complete, otherwise fall back to FTP
        List<FtpFileEntry> files = getHttpContents(ftp);
        // Fewer than ten parsed entries, including zero after an HTTPS failure, count as
        // incomplete and trigger the FTP listing.
        if (files.size() >= 10) {
            return files;
        }
        return getFtpContents(ftp, progress);
    }

    static List<FtpFileEntry> getFtpContents(String ftp, Activity progress)
            throws InterruptedException, IllegalStateException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException, FTPListParseException {

        List<FtpFileEntry> files = new ArrayList<>();
        FTPClient ftpClient = null;

        try {
            ftpClient = setUpFtpClient(ftp);
            FTPFile[] list = ftpClient.list();
            for (FTPFile f : list) {
                // Directories are skipped; only plain entries are listed, with the modified date
                // turned into text.
                if (f.getType() != FTPFile.TYPE_DIRECTORY) {
                    files.add(new FtpFileEntry(f.getName(), f.getSize(), f.getModifiedDate().toString()));
                }
            }
        } catch (IOException e) {
            // An IOException is only logged, and whatever was collected so far, possibly nothing,
            // is returned. FTP-specific exceptions propagate to the caller.
            LOGGER.error("", e);
        }

        return files;
    }

    static List<FtpFileEntry> getHttpContents(final String ftp) {
        List<FtpFileEntry> files = new ArrayList<>();
        // Reuses the FTP address with its scheme swapped to https. Any failure is logged and
        // yields an empty list, which sends getContents to the FTP fallback.
        try (InputStream inputStream = new URL(ftp.replaceFirst("ftp://", "https://")).openStream()) {
            final List<String> lines = IOUtils.readLines(inputStream, StandardCharsets.UTF_8);
            return parseHttpContents(lines);
        } catch (Exception e) {
            LOGGER.warn("Failed to retrieve list of files using https: {}", e.getMessage());
        }
        return files;
    }

    static List<FtpFileEntry> parseHttpContents(List<String> lines) {
        List<FtpFileEntry> result = new ArrayList<>();
        for (final String line : lines) {
            final Matcher matcher = DownloadBlastDatabasesAlgo.HTML_FILE_PATTERN.matcher(line);
            if (matcher.matches()) {
                // Unit handling example: "1.5" with "G" falls through the G, M and K cases, giving
                // 1.5 × 1024³ = 1610612736 bytes. With no letter, the default leaves the number as
                // bytes. The cast below truncates any fraction.
                double size = Double.parseDouble(matcher.group(3));
                // Unit suffix; cases fall through to multiply once per unit step
                switch (matcher.group(4)) {
                    case "T":
                        size *= 1024;
                    case "G":
                        size *= 1024;
                    case "M":
                        size *= 1024;
                    case "K":
                        size *= 1024;
                        break;
                    default:
                        break;
                }
                // The date stays as the text matched on the page; it is not parsed.
                result.add(new FtpFileEntry(matcher.group(1), (long) size, matcher.group(2)));
            }
        }
        return result;
    }

    /**
     * The size given to the constructor is never used by getSize, which sums the added entries
     * instead; with none added it reports 0.
     */
    public static class CondensedFtpFileEntry extends FtpFileEntry {

        public CondensedFtpFileEntry(String filename, long size, String date) {
            super(filename, size, date);

        }

        public ArrayList<FtpFileEntry> filenames = new ArrayList<>();

        public ArrayList<FtpFileEntry> getFilenames() {
            return filenames;
        }

        public void addFilename(FtpFileEntry fe) {
            filenames.add(fe);
        }

        @Override
        public long getSize() {
            long bsize = 0;
            for (FtpFileEntry f : filenames) {
                bsize += f.getSize();
            }
            return bsize;
        }
    }

    public static void setProxyInformation(FTPClient client) {
        // Boolean.valueOf of a missing property is false, so the FTP proxy properties are checked
        // unless socksProxySet is "true".
        String useSocks = (String) System.getProperties().get("socksProxySet");

        // A SOCKS proxy is not configured here
        if (!Boolean.valueOf(useSocks)) {
            String proxyHost = (String) System.getProperties().get("ftp.proxyHost");
            String proxyPort = (String) System.getProperties().get("ftp.proxyPort");
            String proxyUser = (String) System.getProperties().get("ftp.proxyUser");
            String proxyPassword = (String) System.getProperties().get("ftp.proxyPassword");

            // Both host and port are needed for a tunnel. A non-numeric port makes parseInt throw.
            // Credentials are passed only when a user is set.
            if (StringTools.isNotEmpty(proxyHost) && StringTools.isNotEmpty(proxyPort)) {
                HTTPTunnelConnector httpTunnelConnector = null;
                if (StringTools.isEmptyOrNull(proxyUser)) {
                    httpTunnelConnector = new HTTPTunnelConnector(proxyHost, Integer.parseInt(proxyPort));
                } else {
                    httpTunnelConnector = new HTTPTunnelConnector(proxyHost, Integer.parseInt(proxyPort), proxyUser,
                            proxyPassword);
                }
                client.setConnector(httpTunnelConnector);
            }
        }
    }

    public static class FtpFileEntry {

        private final String date;

        private final String filename;

        private final long size;

        public String toString() {
            // Shows the file name followed by a single space.
            return filename + " ";
        }

        /**
         * Dependencies are joined by single spaces, or shown as "?" when the name has no entry; a
         * missing description becomes an empty string.
         */
        public Serializable[] getRow(HashMap<String, String[]> dependencies, HashMap<String, String> description) {
            String depends = "";
            if (dependencies.containsKey(filename)) {
                String delim = "";
                for (String d : dependencies.get(filename)) {
                    depends += delim + d;
                    delim = " ";
                }
            } else {
                depends = "?";
            }
            String desc = "";
            if (description.containsKey(filename)) {
                desc = description.get(filename);
            }
            // The size is rounded up to whole MiB: 1 byte gives 1, 1048576 gives 1, 1048577 gives
            // 2. Because getSize is called, condensed entries show their summed size.
            return new Serializable[] { filename, date, (getSize() + 1024 * 1024 - 1) / (1024 * 1024), depends, desc };
        }

        // ////////////////////////////////////////////////////////////////////////
        // Constructors
        // ////////////////////////////////////////////////////////////////////////

        public FtpFileEntry(
                final String filename,
                final long size,
                final String date) {
            this.date = date;
            this.filename = filename;
            this.size = size;
        }

        // ////////////////////////////////////////////////////////////////////////
        // Public methods
        // ////////////////////////////////////////////////////////////////////////

        public String getDate() {
            return date;
        }

        public String getFilename() {
            return filename;
        }

        public long getSize() {
            return size;
        }
    }

    public void cleanup() {

    }

    @Override
    public boolean isSuspendable() {
        // Reports that this algorithm cannot be suspended.
        return false;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Public methods
    // ////////////////////////////////////////////////////////////////////////

    @Override
    public String getName() {
        return "Download BLAST Databases";
    }

    private void doCleanup(File tmpFolder) {
        Path directory = tmpFolder.toPath();
        try {
            // Deletes files first and each directory after its contents, ending with the temporary
            // folder itself. An IOException from any delete stops the walk and is only logged.
            Files.walkFileTree(directory, new SimpleFileVisitor <Path>() {

                @Override
                public FileVisitResult visitFile(final Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(final Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }

            });

        } catch (IOException e) {
            LOGGER.warn("Failed to delete tmpfolder", e);
        }
    }

    private void doFinalMove(final File finalFolder, final File tmpFolder) throws IOException {
        Path finalFolderPath = finalFolder.toPath();
        // Moves only the top-level entries, replacing same-named ones in the destination. The
        // result of the final delete of the temporary folder is not checked.
        try (DirectoryStream <Path> stream = Files.newDirectoryStream(tmpFolder.toPath())) {
            for (Path entry : stream) {
                Path p = finalFolderPath.resolve(entry.getFileName());
                Files.move(entry, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        tmpFolder.delete();
    }

    private static boolean isInsideFolder(final File folder, final File file) {
        // Both paths are made absolute and normalized, so a name with ".." that climbs out is
        // caught. A path equal to the folder itself also counts as outside.
        Path base = folder.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return !target.equals(base) && target.startsWith(base);
    }

    private final Random rand = new Random();

    /**
     * Allowed consecutive failures before a file is given up: ten waits and retries, then the
     * eleventh failure ends the list.
     */
    private final int RETRY_LIMIT = 10;

    @Override
    public void calculate(
            OutputHandler handler,
            CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException {

        DownloadBlastDatabasesParameters parms = new DownloadBlastDatabasesParameters(getParameters());

        Activity activity = getActivity();
        ArrayList<ArrayList<String>> dllists = parms.getDLList();
        // One counter serves every file of every list; it is reset only after a file succeeds.
        int tries = RETRY_LIMIT;
        ClcFileUrl location = parms.getLocation();
        File finalFolder = new File((String)location.getResource());

        // File.canWrite is also false for a folder that does not exist, so that case ends here
        // too.
        if (!finalFolder.canWrite()) {
            handler.postMessage("Error: No write permission for the folder: " + finalFolder.getAbsolutePath(), this);
            return;
        }

        for (final ArrayList <String> dl : dllists) {

            // Each list gets an equal share of the overall progress, and each file an equal share
            // of its list.
            final Activity dlListActivity = activity.getChildActivity(1. / (dllists.size()));
            // The random suffix ranges from 0 to 9999998. If mkdir fails, for example because the
            // name is taken, the whole run stops with a message.
            File tmpFolder = new File(finalFolder.getAbsolutePath() + File.separator + "mkblasttmp"
                    + (rand.nextInt(9999999)));
            if (!tmpFolder.mkdir()) {
                handler.postMessage("Error creating temporary directory. Check that writing permission is set for the"
                     + " folder: " + finalFolder.getAbsolutePath(), this); 
                return;
            }
            for (int i = 0; i < dl.size(); i++) {
                getActivity().checkStop();
                final Activity fileActivity = dlListActivity.getChildActivity(1. / (dl.size()));
                String filename = dl.get(i);

                Source dbSource = new Source();

                dbSource.setLocation(GenerateDatabaseInformation.getBlastDbUrl().
                        replace("ftp://", "") + filename);
                dbSource.setProtocol("https");
                dbSource.setName(filename);
                dbSource.setProvider("NCBI");

                HttpsDownload httpsDownload = new HttpsDownload(
                        LOGGER,
                        new OutputHandlerPoster(this, handler),
                        dbSource,
                        null
                );

                final Activity downloadActivity = fileActivity.getChildActivity(1);
                // The download stream is decompressed first and then read as a tar archive, so
                // entries are written as they arrive.
                try (TarArchiveInputStream bis =
                        new TarArchiveInputStream(httpsDownload.getDecompressedStream(downloadActivity))) {
                    downloadActivity.setCurrentActivity("Downloading " + filename);
                    handler.postStatus("Starting download of " + filename, this);

                    TarArchiveEntry tarEntry = bis.getNextTarEntry();
                    while (tarEntry != null) {
                        getActivity().checkStop();

                        // Entry names are resolved against the temporary folder; entries that
                        // would land outside it are logged and skipped.
                        File entryFile = new File(tmpFolder, tarEntry.getName());
                        if (!isInsideFolder(tmpFolder, entryFile)) {
                            LOGGER.warn("Skipping archive entry outside the target folder: {}", tarEntry.getName());
                            tarEntry = bis.getNextTarEntry();
                            continue;
                        }

                        // Reads continue until the tar stream reports -1, which marks the end of
                        // the current entry, not of the archive.
                        byte[] buf = new byte[1024 * 1024 * 2];
                        int read = bis.read(buf);

                        try (BufferedOutputStream fos =
                                new BufferedOutputStream(new FileOutputStream(entryFile))) {
                            while (read != -1) {
                                if (read > 0) {
                                    fos.write(buf, 0, read);
                                }
                                read = bis.read(buf);
                            }
                        }
                        tarEntry = bis.getNextTarEntry();
                    }
                    downloadActivity.setProgress(1);
                    handler.postStatus("Succesfully downloaded " + filename, this);
                    // After a success the next file gets the full retry allowance again.
                    tries = RETRY_LIMIT;
                } catch (final IOException | DownloadException e) {
                    // Once retries run out, a message is posted, the temporary folder is deleted
                    // and the rest of this list is skipped; later lists still run.
                    if (tries == 0) {
                        handler.postMessage("Transfer of " + filename + " failed!", this);
                        doCleanup(tmpFolder);
                        break;
                    } else {
                        // Wait and retry the same file
                        handler.postStatus("HTTPS server busy. Waiting one minute before resuming", this);
                        try {
                            // Waits one minute before retrying. An interruption here is only
                            // logged, and the retry goes ahead.
                            Thread.sleep(1000 * 60);

                        } catch (InterruptedException ecc) {
                            LOGGER.error("", ecc);
                        }
                        tries--;
                        // Stepping i back makes the loop's increment land on the same file again.
                        i--;
                    }
                } catch (final Exception e) {
                    // Any other failure deletes the temporary folder. A requested stop is reported
                    // as an interruption, otherwise the error is logged, posted and raised as a
                    // warning.
                    doCleanup(tmpFolder);
                    if (shouldStop()) {
                        throw new InterruptedException();
                    }

                    LOGGER.error("Error transferring files (" + e.getMessage()
                            + "). Download aborted!", e);
                    handler.postMessage("Error transferring files (" + e.getMessage()
                            + "). Download aborted!", this);
                    throw new AlgoWarningException(e);
                }

                fileActivity.setProgress(1.0);
            }
            try {
                // A failed move is not fatal: the user is told where the files remain, and the
                // next list proceeds.
                doFinalMove(finalFolder, tmpFolder);
            } catch (IOException e) {
                handler.postMessage("Error: Could not move files to destination. Please manually move files inside "
                                + tmpFolder.getAbsolutePath() + " to " + finalFolder.getAbsolutePath(), this);
            }
            dlListActivity.setProgress(1.0);
        }
        activity.setProgress(1.0);
    }

    // ////////////////////////////////////////////////////////////////////////
    // Overriding Methods
    // ////////////////////////////////////////////////////////////////////////

    @Override
    public String getClassKey() {
        // Key under which this algorithm is registered.
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }
}
