/*
 * Downloads one remote file over FTP with the ftp4j client, either into a local file with retries
 * or as a stream that is read while a background thread pulls the data. Both paths create a fresh
 * client, apply proxy settings from system properties, then call connect. That call logs in,
 * changes directory and resolves a wildcard filename against the listing, and stores the name and
 * size the transfer then uses. For streaming, a worker thread writes into a pipe and records any
 * failure, and closing the returned stream joins that thread and rethrows the failure. Each ftp4j
 * error becomes a download exception tagged with a DownloadStatus stage.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;
import it.sauronsoftware.ftp4j.connectors.HTTPTunnelConnector;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

public class FtpDownload extends FileBasedDownload {

    /**
     * Number of attempts listDirectory makes before giving up.
     */
    private static final int MAX_LIST_TRY = 5;
    /**
     * Replaced on every download or stream call; connect, the worker thread, disconnect and abort
     * all act on the current one.
     */
    private FTPClient client;
    /**
     * Size and name of the matched remote file; connect sets them, and the transfer, the progress
     * listener and the verifying stream read them.
     */
    private long remoteFilesize = -1;
    private String remoteFilename = "";

    public FtpDownload(Logger log, AlgoMessenger algoMessenger, FileSource source) {
        this(log, algoMessenger, source, null);
    }

    /**
     * A null file makes download fall back to a temp file named after the remote file.
     */
    public FtpDownload(Logger log, AlgoMessenger algoMessenger, FileSource fileSource, File localFile) {
        super(log, algoMessenger, fileSource);
        this.localFile = localFile;
    }

    @Override
    public int download(Activity activity) {

        // Logs in anonymously with an empty password.
        return download("anonymous", "" , activity);
    }


    /**
     * Returns how many retries were needed. tries starts at 2 and the result is 2 - tries, so
     * success on the first attempt gives 0 and success on the third gives 2.
     */
    public int download(String username, String password, Activity activity) {
        DownloadStatus downloadStatus = null;
        client = new FTPClient();
        client.getConnector().setConnectionTimeout(60);
        client.getConnector().setReadTimeout(60);
        setProxyInformation(client);
        // Only an IOException during the transfer is retried, after a 10 second pause. With tries
        // at 2, 1 and 0 that allows three attempts, and the third failure throws. connect turns
        // its own IOExceptions into SourceDownloadException, so a failed login or listing is not
        // retried.
        for (int tries = 2; ; tries--) {
            try {
                downloadStatus = connect(username, password);
                // downloadStatus holds the stage reached, so each exception below reports where it
                // failed.
                downloadStatus = DownloadStatus.FTP_TRANSFER;
                if (localFile == null) {
                    // Needs remoteFilename from connect; the temp file is removed when the JVM
                    // exits.
                    localFile = new File(FileUtil.getTempDir(), remoteFilename);
                    localFile.deleteOnExit();
                }
                FtpProgressListener frh = new FtpProgressListener(handlerPoster, activity, source, remoteFilename, remoteFilesize);
                client.download(remoteFilename, localFile, frh);
                return 2 - tries;
            } catch (IOException ioex) {
                log.error("Failed to download " + source.getLocation(), ioex);
                if (tries == 0) {
                    throw new SourceDownloadException("The communication with " + source.getLocation() + " failed or got interrupted.", downloadStatus, ioex);
                }
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException iex) {
                    /// Do nothing
                }
            } catch (FTPIllegalReplyException illex) {
                log.error("Failed to download " + source.getLocation(), illex);
                throw new SourceDownloadException("Source " + source.getLocation() + " replied in an illegal way.", downloadStatus, illex);
            } catch (FTPException fex) { // Error communicating
                int errorCode = fex.getCode();
                log.error("Failed to download " + source.getLocation() + " (code " + errorCode + ")", fex);
                // A 4xx reply and 530 count as source problems, 550 as a missing resource, and any
                // other code as a general failure.
                if (errorCode >= 400 && errorCode < 500) {
                    throw new SourceDownloadException(source.getLocation() + " does not allow connection at the moment.", downloadStatus, fex);
                } else if (errorCode == 530) {
                    throw new SourceDownloadException(source.getLocation() + " is not accessible at the moment.", downloadStatus, fex);
                } else if (errorCode == 550) {
                    throw new DownloadFailureException("The resource " + source.getLocation() + " is not available.", downloadStatus, fex);

                }

                throw new DownloadFailureException("Download failed. Code: " + errorCode, downloadStatus, fex);
            } catch (FTPDataTransferException ftpex) { // Error communicating
                log.error("Failed to download " + source.getLocation(), ftpex);
                throw new SourceDownloadException(source.getLocation() + " failed to download as the connection could not kept established.", downloadStatus, ftpex);
            } catch (FTPAbortedException ftpaex) {
                // Calling abort from another thread cancels the transfer, and it surfaces here.
                throw new UserAbortedDownloadException("Download aborted by user", downloadStatus, ftpaex);
            } finally {
                // Runs after every attempt, success or failure, so a retry always sets up its
                // connection afresh in connect.
                disconnect();
            }
            if (tries <= 0) {
                throw new SourceDownloadException("No more retries.", downloadStatus);
            }
        }
    }


    @Override
    public InputStream getDecompressedStream(Activity activity) {
        return getDecompressedStream("anonymous","", activity);
    }

    /**
     * Connects on the caller's thread, so login or listing failures throw here before any thread
     * starts. The caller must close the returned stream to learn about transfer failures.
     */
    public InputStream getDecompressedStream(String username, String password, Activity activity) {
        InputStream inputStream = null;

        client = new FTPClient();
        client.getConnector().setConnectionTimeout(60);
        client.getConnector().setReadTimeout(60);
        setProxyInformation(client);
        String location = source.getLocation();
        connect(username, password);

        // The worker closes this buffered writer at the end, which flushes the last bytes and
        // marks end of stream for the reader.
        PipedOutputStream pos = new PipedOutputStream();
        StreamDownloadThread sdtf = new StreamDownloadThread(activity, new BufferedOutputStream(pos));
        try {
            // The reading end is connected before the worker starts, since writing to an
            // unconnected pipe fails.
            PipedInputStream pis = new PipedInputStream(pos);

            sdtf.start();
            // GZIPInputStream reads the header in its constructor and blocks until the worker has
            // written data, so the worker must already be running. The verifying stream wraps the
            // raw pipe beneath decompression.
            if (DownloadUtil.isGzCompressed(source)) {

                inputStream = new GZIPInputStream(new VerifyAndCatchThreadExceptionStream(pis, sdtf, source, remoteFilesize));
            } else {
                inputStream = new VerifyAndCatchThreadExceptionStream(pis, sdtf, source, remoteFilesize);
            }
        } catch (IOException ioex) {
            log.error("Failed to download " + location, ioex);
            throw new SourceDownloadException("Communication to " + location + " failed.", DownloadStatus.FTP_TRANSFER, ioex);
        }
        return inputStream;
    }


    /**
     * The steps run in a fixed order, and downloadStatus moves to each stage before that stage
     * starts, so a failure carries its stage. Returns the last stage reached.
     */
    private DownloadStatus connect(String username, String password) {
        DownloadStatus downloadStatus = null;
        try {

            downloadStatus = DownloadStatus.FTP_CONNECT;
            String location = source.getLocation();
            String directory;
            String filename;
            String hostname = DownloadUtil.host(location);
            // A connection that is still open is reused, and only login and the later steps run
            // again.
            if (!client.isConnected()) {
                client.connect(hostname);
            }
            downloadStatus = DownloadStatus.FTP_LOGIN;
            client.login(username, password);
            downloadStatus = DownloadStatus.FTP_SET_TYPE;
            client.setType(2);
            downloadStatus = DownloadStatus.FTP_SET_COMPRESSION;
            client.setCompressionEnabled(client.isCompressionSupported());
            downloadStatus = DownloadStatus.FTP_CHANGE_DIRECTORY;
            directory = DownloadUtil.directory(location);
            client.changeDirectory(directory);
            FTPFile file = null;
            downloadStatus = DownloadStatus.FTP_LIST_DIRECTORY;
            filename = DownloadUtil.filename(location);
            // Only * is a wildcard, and the other characters keep their regex meaning. For
            // example, "data_*.gz" becomes data_(.*?).gz, which matches data_v1.gz, and its dot
            // matches any character. The first listed entry that fully matches wins.
            String regex = filename.replace("*", "(.*?)");
            Pattern filenamePattern = Pattern.compile(regex);
            FTPFile[] fTPFiles = listDirectory(client, location);
            for (FTPFile f : fTPFiles) {
                if (filenamePattern.matcher(f.getName()).matches()) {
                    filename = f.getName();
                    file = f;
                    break;
                }
            }
            if (file == null) {
                throw new SourceDownloadException(location + " does not exist.", DownloadStatus.FTP_FILE_NOT_FOUND);
            }
            // Stores the resolved location in the inherited field, with the wildcard replaced by
            // the actual name.
            this.location = hostname + "/" + directory + "/" + filename;
            remoteFilesize = file.getSize();
            remoteFilename = filename;
        } catch (IOException ioex) {
            log.error("Failed to download " + source.getLocation(), ioex);
            throw new SourceDownloadException("The communication with " + source.getLocation() + " failed or got interrupted.", downloadStatus, ioex);
        } catch (FTPIllegalReplyException illex) {
            log.error("Failed to download " + source.getLocation(), illex);
            throw new SourceDownloadException("Source " + source.getLocation() + " replied in an illegal way.", downloadStatus, illex);
        } catch (FTPException fex) { // Error communicating
            int errorCode = fex.getCode();
            log.error("Failed to download " + source.getLocation() + " (code " + errorCode + ")", fex);
            if (errorCode >= 400 && errorCode < 500) {
                throw new SourceDownloadException(source.getLocation() + " does not allow connection at the moment.", downloadStatus, fex);
            } else if (errorCode == 530) {
                throw new SourceDownloadException(source.getLocation() + " is not accessible at the moment.", downloadStatus, fex);
            } else if (errorCode == 550) {
                throw new DownloadFailureException("The resource " + source.getLocation() + " is not available.", downloadStatus, fex);

            }

            throw new DownloadFailureException("Download failed. Code: " + errorCode, downloadStatus, fex);
        } catch (FTPDataTransferException ftpex) { // Error communicating
            log.error("Failed to download " + source.getLocation(), ftpex);
            throw new SourceDownloadException(source.getLocation() + " failed to download as the connection could not kept established.", downloadStatus, ftpex);
        } catch (FTPAbortedException ftpaex) {
            throw new UserAbortedDownloadException("Download aborted by user", downloadStatus, ftpaex);
        } catch (FTPListParseException flpe) {
            log.error("Could not retrieve directory list for " + source.getLocation(), flpe);
            throw new SourceDownloadException(source.getLocation() + " could not be retrieved.", downloadStatus, flpe);
        }
        return downloadStatus;
    }

    /**
     * Skipped when the socksProxySet property is "true". Otherwise, when ftp.proxyHost and
     * ftp.proxyPort are both set, the client gets an HTTP tunnel connector, with credentials only
     * if ftp.proxyUser is set. A non-numeric port throws NumberFormatException.
     */
    public static void setProxyInformation(FTPClient client) {
        String socksProxySet = (String) System.getProperties().get("socksProxySet");
        if (!java.lang.Boolean.parseBoolean(socksProxySet)) {
            String proxyHostName = (String) System.getProperties().get("ftp.proxyHost");
            String proxyPort = (String) System.getProperties().get("ftp.proxyPort");
            String proxyUser = (String) System.getProperties().get("ftp.proxyUser");
            String proxyPassword = (String) System.getProperties().get("ftp.proxyPassword");
            if (StringTools.isNotEmpty(proxyHostName) && StringTools.isNotEmpty(proxyPort)) {
                HTTPTunnelConnector connector = null;
                if (StringTools.isEmptyOrNull(proxyUser)) {
                    connector = new HTTPTunnelConnector(proxyHostName, java.lang.Integer.parseInt(proxyPort));
                } else {
                    connector = new HTTPTunnelConnector(proxyHostName, java.lang.Integer.parseInt(proxyPort), proxyUser, proxyPassword);
                }
                client.setConnector(connector);
            }
        }
    }

    /**
     * Disconnect from the FTP server.
     */
    public void disconnect() {
        // Works in three levels: disconnect with the quit command, then without it, then close the
        // communication abruptly if it is still open. The first two levels log their failures
        // instead of throwing them.
        if (client.isConnected()) {
            try {
                client.disconnect(true);

            } catch (Exception e) {
                log.error("Could not disconnect from " + source.getLocation(), e);
            }
        }
        if (client.isConnected()) {
            try {
                client.disconnect(false);
            } catch (Exception e) {

                log.error("Abruptly closing communication to " + source.getLocation(), e);
                if (client.isConnected()) {
                    client.abruptlyCloseCommunication();
                }
            }
        }

    }

    @Override
    public void abort() {
        try {
            // Only an open connection has a transfer to cancel. Failures are logged and the
            // connection is closed anyway, which ends the running transfer.
            if (client.isConnected()) {
                client.abortCurrentDataTransfer(false);
            }
        } catch (IOException | FTPIllegalReplyException | IllegalStateException e) {
            log.error("", e);
        }
        disconnect();
    }

    /**
     * Retries only RuntimeExceptions from list, up to MAX_LIST_TRY times with 250 ms pauses, while
     * checked ftp4j exceptions propagate at once. With 5, the counter passes 5 down to 1 for five
     * attempts, then reaches 0 and breaks.
     */
    public static FTPFile[] listDirectory(FTPClient client, final String location)
            throws IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException {
        int tries = MAX_LIST_TRY;
        while (true) {
            if (tries-- <= 0) {
                break;
            }
            try {
                final FTPFile[] list = client.list();
                return list;
            } catch (RuntimeException e) { // retried below
            }
            try {
                Thread.sleep(250L);
            } catch (InterruptedException ex) {
            }
        }
        // Thrown outside the try, so the RuntimeException catch above does not swallow it.
        throw new SourceDownloadException(location + " could not be retrieved.", DownloadStatus.FTP_LIST_DIRECTORY_MAX_TRY);
    }

    /**
     * Runs the transfer off the caller's thread, since a pipe needs its reader and writer on
     * different threads. A failure is stored rather than thrown, because this thread cannot throw
     * to the reader.
     */
    private final class StreamDownloadThread extends Thread {

        private OutputStream outputStream;
        private Activity activity;
        /**
         * Written by this thread and read by the closing stream after join, which makes the write
         * visible to the reader.
         */
        private DownloadException downloadException = null;

        StreamDownloadThread(Activity activity, OutputStream outputStream) {
            super("StreamDownloadThread");
            this.activity = activity;
            this.outputStream = outputStream;
        }

        @Override
        public void run() {
            FtpProgressListener frh;
            try {
                frh = new FtpProgressListener(handlerPoster, activity, source, remoteFilename, remoteFilesize);
                // Offset 0 starts from the beginning of the remote file named by connect before
                // this thread started.
                client.download(remoteFilename, outputStream, 0, frh);

            } catch (IOException ioex) {
                log.error("Failed to download " + source.getLocation(), ioex);
                downloadException = new SourceDownloadException("The communication with " + source.getLocation() + " failed or got interrupted.", DownloadStatus.FTP_TRANSFER, ioex);
            } catch (FTPIllegalReplyException illex) {
                log.error("Failed to download " + source.getLocation(), illex);
                downloadException = new SourceDownloadException("Source " + source.getLocation() + " replied in an illegal way.", DownloadStatus.FTP_TRANSFER, illex);
            } catch (FTPException fex) { // Error communicating
                int errorCode = fex.getCode();
                log.error("Failed to download " + source.getLocation() + " (code " + errorCode + ")", fex);
                if (errorCode >= 400 && errorCode < 500) {
                    downloadException = new SourceDownloadException(source.getLocation() + " does not allow connection at the moment.", DownloadStatus.FTP_TRANSFER, fex);
                } else if (errorCode == 530) {
                    downloadException = new SourceDownloadException(source.getLocation() + " is not accessible at the moment.", DownloadStatus.FTP_TRANSFER, fex);
                } else if (errorCode == 550) {
                    downloadException = new DownloadFailureException("The resource " + source.getLocation() + " is not available.", DownloadStatus.FTP_TRANSFER, fex);
                } else {
                    downloadException = new DownloadFailureException("Download failed. Code: " + errorCode, DownloadStatus.FTP_TRANSFER, fex);
                }
            } catch (FTPDataTransferException ftpex) { // Error communicating
                log.error("Failed to download " + source.getLocation(), ftpex);
                downloadException = new SourceDownloadException(source.getLocation() + " failed to download as the connection could not kept established.", DownloadStatus.FTP_TRANSFER, ftpex);
            } catch (FTPAbortedException ftpaex) {
                downloadException = new UserAbortedDownloadException("Download aborted by user", DownloadStatus.FTP_TRANSFER, ftpaex);
            } finally {
                disconnect();
            }
            // Closing the writing end is what signals end of stream to the reader. It runs after
            // disconnect whether or not the transfer failed.
            try {
                outputStream.close();
            } catch (IOException ioex) {
            }

        }
    }

    /**
     * Static, yet it reads the worker's private field, which Java allows within the enclosing
     * class.
     */
    private static final class VerifyAndCatchThreadExceptionStream extends VerifyDownloadStream {

        private StreamDownloadThread thread;

        public VerifyAndCatchThreadExceptionStream(InputStream inputStream, StreamDownloadThread thread, FileSource source, long remoteFilesize) {
            super(inputStream, source, remoteFilesize);
            this.thread = thread;
        }

        @Override
        public void close() throws IOException {
            // Closing the read end first means a worker still blocked on a full pipe gets an
            // IOException instead of waiting forever, so join can return.
            super.close();
            try {
                // Waiting for the worker means its recorded failure is settled before the check;
                // if interrupted, the wait is skipped and the check may find nothing yet.
                thread.join();
            } catch (InterruptedException ex) {
            }
            // rethrow any failure recorded by the download thread
            if (Null.notNull(thread.downloadException)) {
                throw thread.downloadException;
            }
        }
    }

    /**
     * Bridges ftp4j's transfer callbacks to the shared progress handling, passing this download
     * and the remote size widened to double.
     */
    private final class FtpProgressListener extends AbstractProgressListener implements FTPDataTransferListener {

        FtpProgressListener(AlgoMessenger messenger, Activity activity, FileSource source, String remoteFilename, double remoteFileSize) {
            super(messenger, activity, source, remoteFilename, FtpDownload.this, remoteFileSize);
        }
    }
}
