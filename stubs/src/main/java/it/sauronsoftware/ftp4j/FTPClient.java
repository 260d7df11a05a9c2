// Stand-in for the ftp4j client API, written from its callers in 004 and 006 (FtpDownload,
// PingFileSource, DownloadBlastDatabasesAlgo, MirBaseTools), handing the work on to Apache Commons Net.
// An FTP client session: each call sends its commands through a commons-net client, a reply that
// reports failure becomes an FTPException with its code, and a malformed one an
// FTPIllegalReplyException.
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.parser.ParserInitializationException;

public class FTPClient {

    public static final int TYPE_BINARY = FTP.BINARY_FILE_TYPE;

    private interface Command<T> {
        T run() throws IOException;
    }

    private FTPConnector connector = new FTPConnector();
    /** Made by connect; null before. */
    private org.apache.commons.net.ftp.FTPClient ftp;
    /** The data stream of the running download, which abortCurrentDataTransfer closes. */
    private volatile InputStream dataStream;
    private volatile boolean aborted;

    public FTPConnector getConnector() {
        return connector;
    }

    /** Takes effect at the next connect. */
    public void setConnector(FTPConnector connector) {
        this.connector = connector;
    }

    public boolean isConnected() {
        return ftp != null && ftp.isConnected();
    }

    public void connect(String host) throws IOException, FTPIllegalReplyException, FTPException {
        check(() -> ftp = connector.connect(host));
    }

    /** Then sets the binary type, so that files arrive byte for byte unless setType says else. */
    public void login(String user, String password) throws IOException, FTPIllegalReplyException, FTPException {
        check(() -> ftp.login(user, password));
        setType(TYPE_BINARY);
    }

    public void setType(int type) throws IOException, FTPIllegalReplyException, FTPException {
        check(() -> ftp.setFileType(type));
    }

    /** Whether the server lists MODE Z (deflate) among its features. */
    public boolean isCompressionSupported() throws IOException, FTPIllegalReplyException {
        return send(() -> ftp.hasFeature("MODE", "Z"));
    }

    public void setCompressionEnabled(boolean enabled) throws IOException, FTPIllegalReplyException, FTPException {
        check(() -> ftp.setFileTransferMode(enabled ? FTP.DEFLATE_TRANSFER_MODE : FTP.STREAM_TRANSFER_MODE));
    }

    public void changeDirectory(String path) throws IOException, FTPIllegalReplyException, FTPException {
        check(() -> ftp.changeWorkingDirectory(path));
    }

    /** The entries of the working directory. */
    public FTPFile[] list() throws IOException, FTPIllegalReplyException, FTPException, FTPListParseException {
        try {
            org.apache.commons.net.ftp.FTPFile[] files = check(() -> ftp.listFiles());
            return Arrays.stream(files).map(FTPFile::new).toArray(FTPFile[]::new);
        } catch (ParserInitializationException e) {
            throw new FTPListParseException(e);
        }
    }

    public long fileSize(String path) throws IOException, FTPIllegalReplyException, FTPException {
        return Long.parseLong(check(() -> ftp.getSize(path)).trim());
    }

    public Date modifiedDate(String path) throws IOException, FTPIllegalReplyException, FTPException {
        return check(() -> ftp.mdtmCalendar(path)).getTime();
    }

    public void download(String remoteFile, File localFile) throws IOException, FTPIllegalReplyException,
            FTPException, FTPDataTransferException, FTPAbortedException {
        download(remoteFile, localFile, null);
    }

    /** Writes the remote file over localFile. */
    public void download(String remoteFile, File localFile, FTPDataTransferListener listener) throws IOException,
            FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
        try (OutputStream out = new FileOutputStream(localFile)) {
            download(remoteFile, out, 0, listener);
        }
    }

    /**
     * Writes the remote file from byte restartAt on into out, which stays open. listener may be
     * null.
     */
    public void download(String remoteFile, OutputStream out, long restartAt, FTPDataTransferListener listener)
            throws IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
        aborted = false;
        ftp.setRestartOffset(restartAt);
        dataStream = send(() -> ftp.retrieveFileStream(remoteFile));
        if (dataStream == null) {
            throw failure();
        }
        if (listener != null) {
            listener.started();
        }
        try (InputStream in = dataStream) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
                if (listener != null) {
                    listener.transferred(n);
                }
            }
        } catch (IOException e) {
            if (aborted) {
                if (listener != null) {
                    listener.aborted();
                }
                throw new FTPAbortedException(e);
            }
            if (listener != null) {
                listener.failed();
            }
            throw new FTPDataTransferException(e);
        } finally {
            dataStream = null;
        }
        check(ftp::completePendingCommand);
        if (listener != null) {
            listener.completed();
        }
    }

    /**
     * Closes the data connection of the running download, which then ends with FTPAbortedException;
     * sendAbor first sends ABOR.
     */
    public void abortCurrentDataTransfer(boolean sendAbor) throws IOException, FTPIllegalReplyException {
        aborted = true;
        if (sendAbor) {
            send(ftp::abort);
        }
        InputStream in = dataStream;
        if (in != null) {
            in.close();
        }
    }

    /** sendQuit first sends QUIT; a failing reply then leaves the connection open. */
    public void disconnect(boolean sendQuit) throws IOException, FTPIllegalReplyException, FTPException {
        if (sendQuit) {
            check(ftp::logout);
        }
        ftp.disconnect();
    }

    /** Closes the connection and ignores what goes wrong on the way. */
    public void abruptlyCloseCommunication() {
        try {
            ftp.disconnect();
        } catch (IOException e) {
        }
    }

    private <T> T send(Command<T> command) throws IOException, FTPIllegalReplyException {
        try {
            return command.run();
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
    }

    /** Sends, then throws the last reply as FTPException unless it is a positive completion. */
    private <T> T check(Command<T> command) throws IOException, FTPIllegalReplyException, FTPException {
        T result = send(command);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            throw failure();
        }
        return result;
    }

    private FTPException failure() {
        return new FTPException(ftp.getReplyCode(), ftp.getReplyString().trim());
    }
}
