/*
 * Static helpers for downloads. They split remote locations of the form host[:port]/dir/.../file
 * into host, port, directory and file name, and pick a temporary local file whose name keeps a .gz
 * suffix. They also compute an MD5 hex digest and verify a finished file against the size and
 * checksum its FileSource expects.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Null;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public final class DownloadUtil {

  public static final int DOWNLOAD_IO_ERROR_RETRY_COUNT = 2;
  public static final int DOWNLOAD_IO_ERROR_RETRY_SLEEP = 10000;
  public static final int FTP_TIMEOUT = 60;

  private DownloadUtil() {}


  public static String host(final String remoteLocation) {
    // Takes the text before the first '/' and keeps what precedes any ':'; "host:2121/pub/a.gz"
    // gives "host". The location must contain a '/', or substring throws.
    return StringUtils.split(remoteLocation.substring(0, remoteLocation.indexOf('/')), ':')[0];
  }

  public static int port(final String remoteLocation) {
    try {
      // "host:2121/pub/a.gz" parses to 2121. With no ':' the split has one element and indexing
      // throws, and a non-numeric port fails parsing; both return -1.
      return Integer.parseInt(StringUtils.split(remoteLocation.substring(0, remoteLocation.indexOf('/')), ':')[1]);
    } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
      return -1;
    }
  }

  // the part between the first and the last '/', or "." if there is none
  public static String directory(final String remoteLocation) {
    if (StringUtils.countMatches(remoteLocation, "/") < 2) {
      return ".";
    } else {
      // "host/pub/db/a.gz" yields "pub/db".
      return remoteLocation.substring(remoteLocation.indexOf('/') + 1,
        remoteLocation.lastIndexOf('/'));
    }
  }

  public static File localFile(final String toDownload, final String newFileName) {
    try {
      final String filename = filename(toDownload);
      // The file is marked for deletion when the JVM exits; an IOException from the temp-directory
      // lookup is rethrown as a RuntimeException.
      final File file = new File(FileUtil.getTempDir(), findNewName(newFileName, filename));
      file.deleteOnExit();
      return file;
    } catch (final IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static String filename(final String remoteLocation) {
    // With no '/', lastIndexOf gives -1, so the whole location is returned; a trailing '/' gives
    // an empty name.
    return remoteLocation.substring(remoteLocation.lastIndexOf('/') + 1);
  }

  private static final List<String> SUFFIXES = Arrays.asList(".gz");

  /**
   * Cleans up a filename retrieved from remoteSource
   *
   * If the downloaded file is a compressed file, the newName will be
   * used to construct the initial part of the filename, followed by the
   * previous suffix (if any) and the compression suffix. Otherwise the
   * retrieved filename is returned unchanged.
   */
  private static String findNewName(final String newFileName, final String filename) {
    // Maybe remove gz suffix
    String related = filename;
    for (final String suffix : SUFFIXES) {
      if (filename.endsWith(suffix)) {
        related = related.substring(0, related.length() - suffix.length());
        // Append the previous suffix if it exists
        final int index = related.lastIndexOf('.');
        // Example: newFileName "genome" and filename "x.fa.gz" strip to "x.fa", whose last-dot
        // suffix ".fa" gives "genome.fa.gz"; "x.gz" leaves no dot and gives "genome.gz".
        if (index > -1) {
          final String theSuffix = related.substring(index, related.length());
          return newFileName + theSuffix + suffix;
        }
        else return newFileName + suffix;
      }
    }
    return filename;
  }

  public static String md5(final File file) {
    try (FileInputStream fis = new FileInputStream(file)) {
      final byte[] buffer = new byte[8192];
      int bytesRead;
      final MessageDigest md = MessageDigest.getInstance("MD5");
      // Reads in 8192-byte chunks until read returns 0 or -1; an I/O error or a missing MD5
      // algorithm makes the method return null.
      while ( ( bytesRead = fis.read( buffer ) ) > 0 )
      {
        md.update( buffer, 0, bytesRead );
      }
      return new String(Hex.encodeHex(md.digest()));

    } catch (NoSuchAlgorithmException | IOException e) {
      return null;
    }
  }

  /**
   * Checks run in order: existence, then size, then MD5. The first failure writes a message to
   * problems, when it is non-null, and returns false.
   */
  public static boolean verifyDownload(final FileSource source, final File result, final Target<String> problems) {
    if (!result.exists()) {
      if (problems != null) {
        problems.put("Downloaded file not found:" + result.toString());
      }
      return false;
    }
    // A negative expected size skips the size check.
    if (source.getSize() >= 0 && result.length() != source.getSize()) {
      if (problems != null) {
        problems.put(String.format("The size of downloaded file (%d) was different than expected (%d)", result.length(), source.getSize()));
      }
      return false;
    }
    if (!Null.isEmpty(source.getMd5())) {
      final String md5 = md5(result);
      // The comparison ignores case because Hex.encodeHex gives lowercase; a null digest from md5
      // never matches, so it counts as a mismatch.
      if (!source.getMd5().equalsIgnoreCase(md5)) {
        if (problems != null) {
          problems.put(String.format("The md5sum of downloaded file (%s) was different than expected (%s)", md5, source.getMd5()));
        }
        return false;
      }
    }
    return true;
  }

  public static boolean isGzCompressed(final FileSource source) {
    // true if either the name or the location ends with .gz
    return source.getName().endsWith(".gz") || source.getLocation().endsWith(".gz");
  }
}
