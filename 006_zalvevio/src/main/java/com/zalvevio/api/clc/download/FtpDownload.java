/*
 * Fetches one file from an FTP server, either into a local file or as a stream that can be read
 * while the download runs. Every public entry point first builds a fresh FTPClient with proxy
 * settings, then calls connect, which logs in, enters the directory and picks the first listing
 * entry matching the file name. connect also fills remoteFilename and remoteFilesize, and later
 * steps read both. download copies to disk with up to three attempts. getDecompressedStream hands
 * the transfer to a background thread that writes into a pipe, and stores any failure so the
 * reading side can rethrow it on close. Each ftp4j failure is mapped to a download exception
 * tagged with the step that failed.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.resource.StringResources;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

/**
 * Download a file from a URL using the FTP downloader.
 */
public class FtpDownload extends FileBasedDownload {

    /**
     * Number of attempts listDirectory makes; only RuntimeExceptions from the listing use up an
     * attempt.
     */
    private static final int MAX_LIST_TRY = 5;

    /**
     * A new client is created on every download and getDecompressedStream call, so disconnect and
     * abort need one of those calls to have run first.
     */
    private FTPClient client;
    /**
     * Set by connect from the matched listing entry; until then the size is -1 and the name is
     * empty. Both feed the progress listener, the temp file name and the stream check.
     */
    private long remoteFilesize = -1;
    private String remoteFilename = "";

    public FtpDownload(Logger log, AlgoMessenger handlerPoster, FileSource source) {
        this(log, handlerPoster, source, null);
    }

    public FtpDownload(Logger log, AlgoMessenger handlerPoster, FileSource source, File localFile) {
        super(log, handlerPoster, source);
        this.localFile = localFile;
    }

    /**
     * Enlists and downloads the file located at the URL. The source download
     * is handled by a FTP client from <code>ftp4j</code>.
     *
     * @return an integer indicating the number of retries before succeeding. No retries return zero.
     */
    @Override
    public int download(Activity activity) {
        // Anonymous login sends the support address as password, whereas
        // getDecompressedStream(Activity) sends an empty one.
        return download("anonymous", StringResources.SUPPORT_MAIL, activity);
    }
    
    public int download(String user, String password, Activity activity) {
        // The loop allows three attempts: the result is 2 - retry, so success on the first attempt
        // gives 0, on the second 1, on the third 2. The third IOException meets retry == 0 and
        // throws.
        int retry = 2;
        client = new FTPClient();
        client.getConnector().setConnectionTimeout(60);
        client.getConnector().setReadTimeout(60);
        setProxyInformation(client);
        DownloadStatus status = null;
        do {
            try {
                // connect wraps all its own failures in unchecked download exceptions, so login or
                // listing errors leave the loop at once; only an IOException from the transfer
                // below leads to another attempt.
                status = connect(user, password);
                // From here on, failures are reported as the transfer step, not the last step
                // connect reached.
                status = DownloadStatus.FTP_TRANSFER;
                // The temp file is named after the matched remote name, and it is made only on the
                // first attempt because the field stays set for later ones.
                if (localFile == null) {
                    localFile = new File(FileUtil.getTempDir(), remoteFilename);
                    localFile.deleteOnExit();
                }
                FtpProgressListener ftpProgressListener = new FtpProgressListener(handlerPoster, activity, source, remoteFilename, remoteFilesize);
                client.download(remoteFilename, localFile, ftpProgressListener);
                return 2 - retry;
            } catch (IOException e) {
                log.error("Failed to download " + source.getLocation(), e);
                // retry reaches zero only while the third attempt is running, so this is the last
                // failure allowed.
                if (retry == 0) {
                    throw new SourceDownloadException("The communication with " + source.getLocation() + " failed or got interrupted.", status, e);
                }
                try {
                    // A ten-second pause before the next attempt; an interrupt just ends the pause
                    // early.
                    Thread.sleep(10_000);
                } catch (InterruptedException ex) {
                }
            } catch (FTPIllegalReplyException e) {
                log.error("Failed to download " + source.getLocation(), e);
                throw new SourceDownloadException("Source " + source.getLocation() + " replied in an illegal way.", status, e);
            } catch (FTPException e) {
                // Codes 400 to 499 are treated as temporary, for example 421 gives "does not allow
                // connection". 530 gives "not accessible", 550 gives "not available", and anything
                // else reports the raw code.
                int code = e.getCode();
                log.error("Failed to download " + source.getLocation() + " (code " + code + ")", e);
                if (code >= 400 && code < 500) {
                    throw new SourceDownloadException(source.getLocation() + " does not allow connection at the moment.", status, e);
                } 
                // 530 still reaches this check because the range above covers only 400 to 499.
                if (code == 530) {
                    throw new SourceDownloadException(source.getLocation() + " is not accessible at the moment.", status, e);
                } 
                if (code == 550) {
                    throw new DownloadFailureException("The resource " + source.getLocation() + " is not available.", status, e);
                }
                throw new DownloadFailureException("Download failed. Code: " + code, status, e);
            } catch (FTPDataTransferException e) {
                log.error("Failed to download " + source.getLocation(), e);
                throw new SourceDownloadException(source.getLocation() + " failed to download as the connection could not kept established.", status, e);
            } catch (FTPAbortedException e) {
                throw new UserAbortedDownloadException("Download aborted by user", status, e);
            } finally {
                // Runs on success, failure and every retry, so each new attempt's connect finds
                // the client disconnected and connects again.
                disconnect();
            }
        } while (retry-- > 0);
        throw new SourceDownloadException("No more retries.", status);
    }

    @Override
    public InputStream getDecompressedStream(Activity activity) {
        return getDecompressedStream("anonymous", "", activity);
    }
    
    public InputStream getDecompressedStream(String user, String password, Activity activity) {
        // The client is not disconnected here; the background thread disconnects it once the
        // transfer ends.
        client = new FTPClient();
        client.getConnector().setConnectionTimeout(60);
        client.getConnector().setReadTimeout(60);
        setProxyInformation(client);
        
        final String location = source.getLocation();
        // Connecting on the caller's thread makes login and lookup errors surface directly, and it
        // sets remoteFilename and remoteFilesize before the thread that reads them starts.
        connect(user, password);
        PipedOutputStream pipeSource = new PipedOutputStream();
        // Bytes written by the thread collect in this buffer and reach the pipe only on flush or
        // close.
        StreamDownloadThread downloadThread = new StreamDownloadThread(activity, new BufferedOutputStream(pipeSource));
        try {
            // The pipe is connected before the thread starts, so the thread's first write already
            // has a reader attached.
            PipedInputStream pipeSink = new PipedInputStream(pipeSource);
            downloadThread.start();
            // GZIPInputStream reads the gzip header in its constructor, so this call blocks until
            // the thread has written that far. An IOException raised there is reported as a
            // transfer failure.
            InputStream decompressedStream = DownloadUtil.isGzCompressed(source)
                ? new GZIPInputStream(new VerifyAndCatchThreadExceptionStream(pipeSink,downloadThread,source, remoteFilesize))
                : new VerifyAndCatchThreadExceptionStream(pipeSink,downloadThread,source, remoteFilesize);
            return decompressedStream;
        } catch (IOException e) {
            log.error("Failed to download " + location, e);
            throw new SourceDownloadException("Communication to " + location + " failed.", DownloadStatus.FTP_TRANSFER, e);
        }
    }

    private DownloadStatus connect(String user, String password) {
        // status moves forward before each step, so any exception reports the step that was
        // running when it failed.
        DownloadStatus status = null;
        try {
            status = DownloadStatus.FTP_CONNECT;
            String remoteSource = source.getLocation();
            String host = DownloadUtil.host(remoteSource);
            if (!client.isConnected()) {
                client.connect(host);
            }
            status = DownloadStatus.FTP_LOGIN;
            client.login(user, password);
            status = DownloadStatus.FTP_SET_TYPE;
            client.setType(FTPClient.TYPE_BINARY);
            status = DownloadStatus.FTP_SET_COMPRESSION;
            // Compression is switched on only when the server reports support for it, and off
            // otherwise.
            client.setCompressionEnabled(client.isCompressionSupported());
            status = DownloadStatus.FTP_CHANGE_DIRECTORY;
            String directory = DownloadUtil.directory(remoteSource);
            client.changeDirectory(directory);
            status = DownloadStatus.FTP_LIST_DIRECTORY;
            String filename = DownloadUtil.filename(remoteSource);
            FTPFile localPeekFile = null;
            // Only "*" is turned into a wildcard; every other character stays as a regex as it
            // stands. For example "data_*.gz" becomes "data_(.*?).gz", which matches "data_v3.gz".
            Pattern pattern = Pattern.compile(filename.replace("*", "(.*?)"));
            // matches() needs the whole name to fit, and the first fitting entry in listing order
            // wins; any later matches are ignored.
            for (FTPFile pf : listDirectory(client, remoteSource)) {
                Matcher matcher = pattern.matcher(pf.getName());
                if (matcher.matches()) {
                    filename = pf.getName();
                    localPeekFile = pf;
                    break;
                }
            }
            if (localPeekFile == null) {
                throw new SourceDownloadException(remoteSource + " does not exist.", DownloadStatus.FTP_FILE_NOT_FOUND);
            } else {
                // The inherited location is rewritten with the concrete file name, so a wildcard
                // in the source is resolved here.
                location = host + "/" + directory + "/" + filename;
                remoteFilesize = localPeekFile.getSize();
                remoteFilename = filename;
                return status;
            }
        } catch (IOException e) {
            log.error("Failed to download " + source.getLocation(), e);
            throw new SourceDownloadException("The communication with " + source.getLocation() + " failed or got interrupted.", status, e);
        } catch (FTPIllegalReplyException e) {
            log.error("Failed to download " + source.getLocation(), e);
            throw new SourceDownloadException("Source " + source.getLocation() + " replied in an illegal way.", status, e);
        } catch (FTPException e) {
            int code = e.getCode();
            log.error("Failed to download " + source.getLocation() + " (code " + code + ")", e);
            // Same code mapping as in download, but tagged with whichever connect step was
            // running.
            if (code >= 400 && code < 500) {
                throw new SourceDownloadException(source.getLocation() + " does not allow connection at the moment.", status, e);
            }
            if (code == 530) {
                throw new SourceDownloadException(source.getLocation() + " is not accessible at the moment.", status, e);
            }
            if (code == 550) {
                throw new DownloadFailureException("The resource " + source.getLocation() + " is not available.", status, e);
            }
            throw new DownloadFailureException("Download failed. Code: " + code, status, e);
        } catch (FTPDataTransferException e) {
            log.error("Failed to download " + source.getLocation(), e);
            throw new SourceDownloadException(source.getLocation() + " failed to download as the connection could not kept established.", status, e);
        } catch (FTPAbortedException e) {
            throw new UserAbortedDownloadException("Download aborted by user", status, e);
        } catch (FTPListParseException e) {
            log.error("Could not retrieve directory list for " + source.getLocation(), e);
            throw new SourceDownloadException(source.getLocation() + " could not be retrieved.", status, e);
        }
    }
    
    public static void setProxyInformation(FTPClient client) {
    	// The FTP proxy settings are skipped when the socksProxySet system property is "true".
    	String useSocks = (String)System.getProperties().get("socksProxySet");
    	if (!Boolean.parseBoolean(useSocks)) {
	        String proxyHost = (String)System.getProperties().get("ftp.proxyHost");
	        String proxyPort = (String)System.getProperties().get("ftp.proxyPort");
	        String proxyUser = (String)System.getProperties().get("ftp.proxyUser");
	        String proxyPassword = (String)System.getProperties().get("ftp.proxyPassword");
	        // Host and port must both be non-empty. A port that is not numeric makes
	        // Integer.parseInt throw NumberFormatException.
	        if (StringTools.isNotEmpty(proxyHost) && StringTools.isNotEmpty(proxyPort)) {
	        	HTTPTunnelConnector httpTunnelConnector = null;
	            // Credentials go to the tunnel only when a proxy user is given; otherwise the
	            // connector is built without authentication.
	            if (StringTools.isEmptyOrNull(proxyUser)) {
	            	httpTunnelConnector = new HTTPTunnelConnector(proxyHost, Integer.parseInt(proxyPort));
	            } else {
	            	httpTunnelConnector = new HTTPTunnelConnector(proxyHost, Integer.parseInt(proxyPort), proxyUser, proxyPassword);
	            }
	        	client.setConnector(httpTunnelConnector);
	        }
    	}
    }
    
    public void disconnect() {
        // First a polite disconnect, which sends a quit command. If the client is still connected
        // after that, a forced disconnect is tried, and if that throws, the socket is closed
        // abruptly.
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
            // Errors from the abort request are only logged, so disconnect below still runs.
            if (client.isConnected()) {
                client.abortCurrentDataTransfer(false);
            }
        } catch (IOException | FTPIllegalReplyException | IllegalStateException e) {
            log.error("", e);
        }
        disconnect();
    }

    private final class FtpProgressListener extends AbstractProgressListener implements FTPDataTransferListener {
        /**
         * The remote file name serves as the listener's location label, and the size is passed as
         * a double.
         */
        FtpProgressListener(AlgoMessenger handlerPoster, Activity activity, FileSource source, String location, double size) {
            super(handlerPoster, activity, source, location, FtpDownload.this, size);
        }
    }
    
	public static FTPFile[] listDirectory(FTPClient client, String remoteSource) throws IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException {
		// Retry the listing a few times with a short pause, as it may fail sporadically.
		int maxTry = MAX_LIST_TRY;
		// Up to five list calls with 250 ms between them. Checked ftp4j exceptions are not caught
		// here and propagate on the first failure.
		while (maxTry-- > 0) {
			try {
				return client.list();
			} catch (RuntimeException e) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e2) {
				}
			}
		}
		// Reached only after all five attempts ended in RuntimeExceptions.
		throw new SourceDownloadException(remoteSource + " could not be retrieved.", DownloadStatus.FTP_LIST_DIRECTORY_MAX_TRY);
	}

    /**
     * Runs the FTP transfer into the pipe, because a thread cannot throw to the reader; failures
     * are stored in downloadException instead.
     */
    private final class StreamDownloadThread extends Thread {
        private OutputStream outputStream;
        private Activity activity;
        /**
         * Written by this thread and read by the stream's close after join, and the join makes the
         * write visible to that reader.
         */
        private DownloadException downloadException = null;

        StreamDownloadThread(Activity activity, OutputStream os) {
            super("StreamDownloadThread");
            this.activity = activity;
            outputStream = os;
        }

        public void run() {
            try {
                FtpProgressListener ftpProgressListener = new FtpProgressListener(handlerPoster, activity, source, remoteFilename, remoteFilesize);
                // Offset 0 starts the transfer at the first byte of the remote file.
                client.download(remoteFilename, outputStream, 0, ftpProgressListener);
            } catch (IOException e) {
                log.error("Failed to download " + source.getLocation(), e);
                downloadException = new SourceDownloadException("The communication with " + source.getLocation() + " failed or got interrupted.", DownloadStatus.FTP_TRANSFER, e);
            } catch (FTPIllegalReplyException e) {
                log.error("Failed to download " + source.getLocation(), e);
                downloadException = new SourceDownloadException("Source " + source.getLocation() + " replied in an illegal way.", DownloadStatus.FTP_TRANSFER, e);
            } catch (FTPException e) {
                int code = e.getCode();
                log.error("Failed to download " + source.getLocation() + " (code " + code + ")", e);
                // Same mapping as connect and download, but every case here is tagged
                // FTP_TRANSFER.
                if (code >= 400 && code < 500) {
                    downloadException = new SourceDownloadException(source.getLocation() + " does not allow connection at the moment.", DownloadStatus.FTP_TRANSFER, e);
                } else if (code == 530) {
                    downloadException = new SourceDownloadException(source.getLocation() + " is not accessible at the moment.", DownloadStatus.FTP_TRANSFER, e);
                } else if (code == 550) {
                    downloadException = new DownloadFailureException("The resource " + source.getLocation() + " is not available.", DownloadStatus.FTP_TRANSFER, e);
                } else {
                    downloadException = new DownloadFailureException("Download failed. Code: " + code, DownloadStatus.FTP_TRANSFER, e);
                }
            } catch (FTPDataTransferException e) {
                log.error("Failed to download " + source.getLocation(), e);
                downloadException = new SourceDownloadException(source.getLocation() + " failed to download as the connection could not kept established.", DownloadStatus.FTP_TRANSFER, e);
            } catch (FTPAbortedException e) {
                downloadException = new UserAbortedDownloadException("Download aborted by user", DownloadStatus.FTP_TRANSFER, e);
            } finally {
                disconnect();
            }            
            try {
                // Closing flushes the buffer into the pipe and marks the writer closed, so the
                // reader gets end of stream instead of waiting for more data.
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Ties the reading side to the download thread, so the thread's failure is raised when the
     * caller closes the stream.
     */
    private final static class VerifyAndCatchThreadExceptionStream extends VerifyDownloadStream {
        private StreamDownloadThread thread;
        
        public VerifyAndCatchThreadExceptionStream(InputStream in, StreamDownloadThread thread, FileSource source, long remoteFilesize) {
            super(in, source, remoteFilesize);
            this.thread = thread;
        }
        
        @Override
        public void close() throws IOException {
            super.close();
            try {
                // Waits for the download thread to end before checking its stored exception, then
                // throws that exception from close.
                thread.join();
            } catch (InterruptedException e) {
            }
            if (Null.notNull(thread.downloadException)) {
                throw thread.downloadException;
            }
        }
        
    }
}
