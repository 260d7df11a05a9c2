/*
 * Provides a file that already exists on local disk and copies it to localFile when that is a
 * different file. download checks that the source exists and is readable, compares canonical
 * paths, copies when they differ and marks the activity complete. The two constructors without a
 * localFile use the source path itself as localFile, so their download only checks the file.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;

public class LocalFileDownload extends FileBasedDownload {

  private static final String DATA_LOCATION_KEY = "download_reference_genome_data_location";

  /**
   * Read once when the class loads; if the property is unset the value is null, and the path built
   * below then begins with "null".
   */
  private static final String DATA_LOCATION =
      System.getProperty(DATA_LOCATION_KEY);

  public LocalFileDownload(
      Logger log, AlgoMessenger handlerPoster, FileSource source, File localFile) {
    super(log, handlerPoster, source);
    this.localFile = localFile;
  }

  public LocalFileDownload(Logger log, AlgoMessenger handlerPoster, FileSource source) {
    // Source and target are the same file, so download copies nothing.
    this(log, handlerPoster, source, new File(source.getLocation()));
  }

  public LocalFileDownload(
      Logger log, AlgoMessenger handlerPoster, final String location) {
    this(
        log,
        handlerPoster,
        new FileSource() {
          @Override
          public String getProvider() {
            return "Local file";
          }

          @Override
          public String getProtocol() {
            return "file";
          }

          @Override
          public String getLocation() {
            // The given location is relative to DATA_LOCATION, e.g. 'a/b.fa' gives
            // DATA_LOCATION/a/b.fa on systems that use '/' as separator.
            return DATA_LOCATION + Platform.getFileSeparator() + location;
          }
        });
  }

  @Override
  public void abort() {
    // NOP
  }

  @Override
  public int download(Activity activity) {
    File from = new File(source.getLocation());
    if (!from.exists()) {
      throw new DownloadFailureException(
          "Source file does not exist: " + from.getAbsolutePath(),
          DownloadStatus.FILE_NOT_FOUND);
    }
    if (!from.canRead()) {
      throw new DownloadFailureException(
          "Source file is not readable: " + from.getAbsolutePath(),
          DownloadStatus.FILE_NOT_READABLE);
    }
    try {
      // Canonical paths resolve '.' and '..' segments, so one file reached by two spellings is not
      // copied onto itself.
      if (!from.getCanonicalFile().equals(localFile.getCanonicalFile())) {
        // Without REPLACE_EXISTING, Files.copy throws when localFile already exists, and that ends
        // as a DownloadFailureException.
        Files.copy(from.toPath(), localFile.toPath());
      }
    } catch (IOException ex) {
      throw new DownloadFailureException(
          "Local file could not be copied: " + localFile.getAbsolutePath(),
          DownloadStatus.HTTP_LOCAL_FILE);
    }
    // No progress is reported during the copy, so it goes straight to 1.0; success returns 0.
    activity.setProgress(1.0);
    return 0;
  }
}
