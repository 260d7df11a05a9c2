/*
 * Downloads one file from an FTP server with the ftp4j client, optionally through an HTTP tunnel
 * proxy configured by system properties. download connects, logs in, enters the directory of the
 * source location, lists it, and takes the first entry whose name matches the location's file
 * name, where '*' acts as a wildcard. It then streams that entry into the local file while a
 * progress listener reports to the messenger and the activity. The client is kept in a field so
 * abort and disconnect can act on the running transfer, and every attempt ends in disconnect.
 * IOException leads to a retry, while FTP reply errors become download exceptions at once.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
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

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class FtpDownload extends FileBasedDownload {

  /**
   * Number of list attempts listDirectory makes; only runtime exceptions from the listing use them
   * up.
   */
  private static final int MAX_LIST_TRY = 5;

  /**
   * Created anew by each download call; abort and disconnect dereference it, so they need download
   * to have run first.
   */
  private FTPClient client;

  public FtpDownload(Logger log, AlgoMessenger handlerPoster, FileSource source) {
    this(log, handlerPoster, source, null);
  }

  public FtpDownload(
      Logger log, AlgoMessenger handlerPoster, FileSource source, File localFile) {
    super(log, handlerPoster, source);
    this.localFile = localFile;
  }

  @Override
  public int download(Activity activity) { // Anonymous
    // Anonymous login: user "anonymous" with an empty password.
    return download("anonymous", "", activity);
  }

  public int download(String user, String password, Activity activity) {
    client = new FTPClient();
    client.getConnector().setConnectionTimeout(60);
    client.getConnector().setReadTimeout(60);
    setProxyInformation(client);

    // Allows up to three attempts, and only IOException leads to another one; the count also gives
    // the return value, 0 on the first attempt, 1 on the second and 2 on the third.
    int retries = 2;
    DownloadStatus status = null;
    do {
      try {
        // status always holds the phase just entered, so an exception thrown later reports the
        // failing step, e.g. FTP_LOGIN when the login is refused.
        status = DownloadStatus.FTP_CONNECT;
        String location = source.getLocation();
        String host = DownloadUtil.host(location);
        // The finally block disconnects after each attempt, so a retry connects again here.
        if (!client.isConnected()) {
          client.connect(host);
        }

        status = DownloadStatus.FTP_LOGIN;
        client.login(user, password);

        status = DownloadStatus.FTP_SET_COMPRESSION;
        // Compression is enabled only when the server reports support for it.
        client.setCompressionEnabled(client.isCompressionSupported());

        status = DownloadStatus.FTP_CHANGE_DIRECTORY;
        String directory = DownloadUtil.directory(location);
        client.changeDirectory(directory);

        status = DownloadStatus.FTP_LIST_DIRECTORY;
        String fileName = DownloadUtil.filename(location);

        FTPFile f = null;
        // Each '*' becomes a lazy regex wildcard and other characters keep their regex meaning, so
        // 'data_*.gz' matches 'data_v7.gz'.
        Pattern p = Pattern.compile(fileName.replace("*", "(.*?)"));
        // The first match in the server's listing order wins, and its real name replaces the
        // pattern for the transfer.
        for (FTPFile ff : listDirectory(client, location)) {
          if (p.matcher(ff.getName()).matches()) {
            fileName = ff.getName();
            f = ff;
            break;
          }
        }

        if (f == null) {
          throw new SourceDownloadException(
              location + " does not exist.", DownloadStatus.FTP_FILE_NOT_FOUND);
        }

        status = DownloadStatus.FTP_TRANSFER;
        // Stores the resolved path, e.g. host/pub/data_v7.gz, in the inherited location field.
        this.location = host + "/" + directory + "/" + fileName;
        // Without a caller-given file the data goes to a temp file of the same name that is
        // deleted on JVM exit; later retries reuse it.
        if (localFile == null) {
          localFile = new File(FileUtil.getTempDir(), fileName);
          localFile.deleteOnExit();
        }

        // The size from the listing is the total the listener measures progress against.
        FtpProgressListener listener =
            new FtpProgressListener(
                handlerPoster, activity, source, fileName, f.getSize());
        client.download(fileName, localFile, listener);
        return 2 - retries;
      } catch (IOException ex) {
        log.error("Failed to download " + source.getLocation(), ex);
        if (retries == 0) {
          throw new SourceDownloadException(
              "The communication with "
                  + source.getLocation()
                  + " failed or got interrupted.",
              status,
              ex);
        }
        try {
          Thread.sleep(10 * 1000);
        } catch (InterruptedException ex1) {
        }
      } catch (it.sauronsoftware.ftp4j.FTPIllegalReplyException ex) {
        log.error("Failed to download " + source.getLocation(), ex);
        throw new SourceDownloadException(
            "Source " + source.getLocation() + " replied in an illegal way.",
            status,
            ex);
      } catch (it.sauronsoftware.ftp4j.FTPException ex) {
        // Codes are checked in order: any 4xx such as 421 means a temporary refusal, 530 a refused
        // login, 550 a missing resource, and any other code a generic failure.
        int code = ex.getCode();
        log.error("Failed to download " + source.getLocation() + " (code " + code + ")", ex);
        if (code >= 400 && code < 500) {
          throw new SourceDownloadException(
              source.getLocation() + " does not allow connection at the moment.", status, ex);
        }
        if (code == 530) {
          throw new SourceDownloadException(
              source.getLocation() + " is not accessible at the moment.", status, ex);
        }
        if (code == 550) {
          throw new DownloadFailureException(
              "The resource " + source.getLocation() + " is not available.", status, ex);
        }
        throw new DownloadFailureException("Download failed. Code: " + code, status, ex);
      } catch (it.sauronsoftware.ftp4j.FTPDataTransferException ex) {
        log.error("Failed to download " + source.getLocation(), ex);
        throw new SourceDownloadException(
            source.getLocation() + " failed to download as the connection could "
                + "not kept established.",
            status,
            ex);
      } catch (it.sauronsoftware.ftp4j.FTPAbortedException ex) {
        // Raised when abort cancels a running transfer; no log entry is written for it.
        throw new UserAbortedDownloadException("Download aborted by user", status, ex);
      } catch (it.sauronsoftware.ftp4j.FTPListParseException ex) {
        log.error("Could not retrieve directory list for " + source.getLocation(), ex);
        throw new SourceDownloadException(
            source.getLocation() + " could not be retrieved.", status, ex);
      } finally {
        // Runs after every attempt, both the successful one and those that throw.
        disconnect();
      }
    } while (retries-- > 0);
    throw new SourceDownloadException("No more retries.", status);
  }

  /**
   * Installs an HTTP tunnel connector from the ftp.proxy* properties unless socksProxySet is
   * "true". Host and port must both be non-empty, and user and password are passed only when the
   * user is non-empty. A non-numeric port makes Integer.parseInt throw NumberFormatException.
   */
  public static void setProxyInformation(FTPClient client) {
    String pt = (String) System.getProperties().get("socksProxySet");
    if (Boolean.parseBoolean(pt)) {
      return;
    }
    String proxyHost = (String) System.getProperties().get("ftp.proxyHost");
    String proxyPort = (String) System.getProperties().get("ftp.proxyPort");
    String proxyUser = (String) System.getProperties().get("ftp.proxyUser");
    String proxyPassword = (String) System.getProperties().get("ftp.proxyPassword");

    if (StringTools.isNotEmpty(proxyHost) && StringTools.isNotEmpty(proxyPort)) {
      HTTPTunnelConnector connector =
          StringTools.isEmptyOrNull(proxyUser)
              ? new HTTPTunnelConnector(proxyHost, Integer.parseInt(proxyPort))
              : new HTTPTunnelConnector(
                  proxyHost, Integer.parseInt(proxyPort), proxyUser, proxyPassword);

      client.setConnector(connector);
    }
  }

  /**
   * Closes in up to three steps: a disconnect that sends QUIT, then one that does not, then an
   * abrupt close if the second one throws; the errors from the first two are logged.
   */
  public void disconnect() {
    if (client.isConnected()) {
      try {
        client.disconnect(true);
      } catch (Exception ex) {
        log.error("Could not disconnect from " + source.getLocation(), ex);
      }
    }
    if (client.isConnected()) {
      try {
        client.disconnect(false);
      } catch (Exception ex) {
        log.error("Abruptly closing communication to " + source.getLocation(), ex);
        if (client.isConnected()) {
          client.abruptlyCloseCommunication();
        }
      }
    }
  }

  @Override
  public void abort() {
    // Stops the data transfer without sending an abort command; errors are logged, and the
    // connection is closed either way.
    try {
      if (client.isConnected()) {
        client.abortCurrentDataTransfer(false);
      }
    } catch (IOException | FTPIllegalReplyException | IllegalStateException ex) {
      log.error("", ex);
    }
    disconnect();
  }

  /**
   * Progress listener for one FTP transfer, bound to the matched file name and its listed size;
   * the FTPDataTransferListener methods come from AbstractProgressListener because none are
   * declared here.
   */
  private final class FtpProgressListener extends AbstractProgressListener
      implements FTPDataTransferListener {

    FtpProgressListener(
        AlgoMessenger handlerPoster,
        Activity activity,
        FileSource source,
        String fileName,
        double totalSize) {
      super(handlerPoster, activity, source, fileName, FtpDownload.this, totalSize);
    }
  }

  /**
   * Retries the listing up to MAX_LIST_TRY times with 250 ms pauses, but only when the client
   * throws a runtime exception; checked exceptions reach the caller at once. location appears only
   * in the final error message.
   */
  public static FTPFile[] listDirectory(FTPClient client, String location)
      throws IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException,
          FTPAbortedException, FTPListParseException {
    int tryy = MAX_LIST_TRY;
    while (tryy-- > 0) {
      try {
        return client.list();
      } catch (RuntimeException ex) {
        try {
          Thread.sleep(250);
        } catch (InterruptedException ex1) {
        }
      }
    }
    throw new SourceDownloadException(
        location + " could not be retrieved.", DownloadStatus.FTP_LIST_DIRECTORY_MAX_TRY);
  }
}
