package com.zalvevio.api.clc.download;

import com.zalvevio.api.clc.algorithms.AlgoMessenger;

import java.io.File;

import org.slf4j.Logger;

public class FileBasedDownloadProvider {

  private final Logger log;
  private final AlgoMessenger algoMessenger;

  public FileBasedDownloadProvider(Logger log, AlgoMessenger algoMessenger) {
    this.log = log;
    this.algoMessenger = algoMessenger;
  }

  static final File getDefaultDestination(FileSource source) {
    // The location supplies the file name, and the source name replaces its stem only for .gz
    // files.
    return DownloadUtil.localFile(source.getLocation(), source.getName());
  }


  /**
   * Returns a
   * ProtocolDownload that can be used download the specified FileSource.
   * <p>
   * The file is downloaded to a default location.
   *
   * @param source The file source
   * @return A ProtocolDownload for the Internet Resource
   */
  public ProtocolDownload<File> create(FileSource source) {
    // Protocols are matched exactly and case-sensitively. A null protocol throws from the String
    // switch, and any other unknown value throws IllegalArgumentException.
    switch (source.getProtocol()) {
      case "ftp":
        // FTP gets no destination here. HTTP and HTTPS use a temp file, and "file" uses the
        // location itself as the file.
        return new FtpDownload(log, algoMessenger, source);

      case "http":
        return new HttpDownload(log, algoMessenger, source, getDefaultDestination(source));

      case "https":
        return new HttpsDownload(log, algoMessenger, source, getDefaultDestination(source));

      case "file":
        return new LocalFileDownload(log, algoMessenger, source, new File(source.getLocation()));

      default:
        throw new IllegalArgumentException("Nothing known about " + source.getProtocol());
    }
  }

  /**
   * Returns a ProtocolDownload that can be used download the specified FileSource.
   * <p>
   * The file is downloaded to the provided destination.
   *
   * @param source The file source
   * @param destination The file destination
   * @return A ProtocolDownload for the Internet Resource
   */
  public ProtocolDownload<File> create(FileSource source, File destination) {
    // Same dispatch as create(FileSource), but every protocol writes to the caller's destination.
    switch (source.getProtocol()) {
      case "ftp":
        return new FtpDownload(log, algoMessenger, source, destination);

      case "http":
        return new HttpDownload(log, algoMessenger, source, destination);

      case "https":
        return new HttpsDownload(log, algoMessenger, source, destination);

      case "file":
        return new LocalFileDownload(log, algoMessenger, source, destination);

      default:
        throw new IllegalArgumentException("Nothing known about " + source.getProtocol());
    }
  }

}
