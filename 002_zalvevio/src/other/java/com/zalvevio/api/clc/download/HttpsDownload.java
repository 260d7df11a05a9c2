package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.slf4j.Logger;

public class HttpsDownload extends FileBasedDownload {

  public HttpsDownload(
      Logger log, AlgoMessenger handlerPoster, FileSource source, File localFile) {
    super(log, handlerPoster, source);
    this.localFile = localFile;
  }

  @Override
  public void abort() {
    // NOP
  }

  @Override
  public int download(Activity activity) {
    // Unlike the source name, the provider is shown here as the origin in the start message.
    handlerPoster.postMessage(
        "Initialize download: " + source.getLocation() + " from " + source.getProvider());
    String location = source.getLocation();
    URL url = getUrlToDownload(location);
    // Connecting happens first, so a failed connection leaves the local file untouched.
    HttpsProgressListener listener = getProgressListener(source, activity, location, url);
    try {
      startDownload(location, listener, getOutputStream(location, listener));
    } finally {
      // Also runs after a thrown failure, so listeners see failed() followed by completed().
      listener.completed();
    }
    return 0;
  }

  private void startDownload(String location, HttpsProgressListener listener, FileOutputStream fos) {
    try {
      listener.started();
      // Copies from position 0 until the wrapped stream ends; Long.MAX_VALUE only lifts the limit
      // on how many bytes are taken.
      fos.getChannel().transferFrom(listener, 0, Long.MAX_VALUE);
    } catch (IOException ex) {
      listener.failed();
      log.error("Failed to download  " + location, ex);
      throw new SourceDownloadException(
          "Communication to " + location + " failed.", DownloadStatus.HTTP_TRANSFER, ex);
    } finally {
      IOUtil.silentClose(fos);
    }
  }

  private FileOutputStream getOutputStream(String location, HttpsProgressListener listener) {
    FileOutputStream fos = null;
    try {
      // Opening creates or truncates localFile; a missing parent directory raises
      // FileNotFoundException, reported as HTTP_LOCAL_FILE.
      fos = new FileOutputStream(localFile);
    } catch (FileNotFoundException ex) {
      log.error("Failed to connect to " + location, ex);
      if (listener != null) {
        listener.failed();
      }
      IOUtil.silentClose(fos);
      throw new SourceDownloadException(
          "Could not open local file.", DownloadStatus.HTTP_LOCAL_FILE, ex);
    }
    return fos;
  }

  private HttpsProgressListener getProgressListener(
      FileSource source, Activity activity, String location, URL url) {
    DownloadStatus status = null;
    try {
      status = DownloadStatus.HTTP_OPEN_STREAM;
      // The length is read from this connection and the data from url.openStream(); a length of 0
      // or -1 (unknown) is passed as NaN.
      URLConnection urlc = url.openConnection();
      InputStream in = url.openStream();
      double cl = urlc.getContentLengthLong();
      return new HttpsProgressListener(
          handlerPoster, activity, source, Channels.newChannel(in), (cl > 0) ? cl : Double.NaN);
    } catch (IOException ex) {
      log.error("Failed to connect to " + location, ex);
      throw new SourceDownloadException(
          "The location " + location + " could not be accessed.", status, ex);
    }
  }

  private URL getUrlToDownload(String location) {
    URL url;
    try {
      url = new URL("https://" + location);
    } catch (MalformedURLException ex) {
      throw new DownloadFailureException("Unknown url", DownloadStatus.HTTP_GET_URL, ex);
    }
    return url;
  }

  /**
   * Channel wrapper that reports the byte count of every read as progress.
   */
  private final class HttpsProgressListener extends AbstractProgressListener
      implements ReadableByteChannel {

    private final ReadableByteChannel from;

    HttpsProgressListener(
        AlgoMessenger handlerPoster,
        Activity activity,
        FileSource source,
        ReadableByteChannel from,
        double totalSize) {
      super(handlerPoster, activity, source, HttpsDownload.this, totalSize);
      this.from = from;
    }

    @Override
    public boolean isOpen() {
      return from.isOpen();
    }

    @Override
    public void close() throws IOException {
      from.close();
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
      int s = from.read(dst);
      // A read of -1 at end of stream is reported as 0 bytes, so the progress total is not
      // reduced.
      this.transferred(Math.max(0, s));
      return s;
    }
  }
}
