package com.zalvevio.api.base.util;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;

/**
 * Utility methods for files
 */
public final class FileUtil {

  /**
   * These are the enum extensions without their dot and without NONE's empty one, in declaration
   * order: zip, gz, bz2.
   */
  public static final List<String> SUPPORTED_ZIP_EXTENSIONS =
      Arrays.stream(CompressionType.values())
          .map(t -> StringUtils.replaceOnce(t.extension, ".", ""))
          .filter(s -> !s.isBlank())
          .collect(Collectors.toUnmodifiableList());
  /** The characters that cannot be used in a file name */
  public static char[] illegalFileNameCharacters =
      new char[] {
        '\\', '/', ':', '*', '?', '<', '>', '"', '|', '\n', '\r',
        '\t' // \n, \r and \t are not standard Windows restrictions
      };

  /**
   * @return The characters that cannot be used in a file name as a readable string with the
   *     characters separated by spaces
   */
  public static String getIllegalFileNameCharactersString() {
    // The first FIRST_CHAR_TO_ESCAPE (9) characters print as themselves, and each one is followed
    // by a space. Index 9 must stay the boundary between printable and control characters if the
    // array is reordered.
    String unescapedCharacters =
        new String(Arrays.copyOfRange(illegalFileNameCharacters, 0, FIRST_CHAR_TO_ESCAPE))
            .replaceAll(ALL_CHARACTERS, CHARACTER_WITH_TRAILING_SPACE);
    // escapeJava turns the trailing control characters into two-character sequences such as
    // backslash-n. The pattern matches a character plus a following non-backslash, so each pair
    // gets one trailing space. The overall result is "\ / : * ? < > " | \n \r \t".
    String escapedCharacters =
        StringEscapeUtils.escapeJava(
                new String(
                    Arrays.copyOfRange(
                        illegalFileNameCharacters, FIRST_CHAR_TO_ESCAPE, illegalFileNameCharacters.length)))
            .replaceAll(ALL_CHARACTERS_EXCEPT_BACKSLASH, CHARACTER_WITH_TRAILING_SPACE);
    return (unescapedCharacters + escapedCharacters).trim();
  }

  /**
   * Check if a file is a child to another directory.
   *
   * @param parent the parent directory to check
   * @param child the file to check if is a child to the parent file
   * @return true if child is contained somewhere in the subdirectories of parent File
   */
  public static boolean isChildOf(final File parent, final File child) {
    // The separator is appended so that a sibling sharing a name prefix does not count. For
    // example, "/a/bc" is not a child of "/a/b". Because the comparison requires a strictly longer
    // string, a directory is never its own child.
    String parentString = parent.getAbsolutePath() + FILESEPARATOR;
    String childString = child.getAbsolutePath();
    // child path string has to be longer than parent string to be a child
    if (childString.length() > parentString.length()) {
      // child path string has to contain parent path string in the beginning
      if (parentString.equals(childString.subSequence(0, parentString.length()))) {
        return true;
      }
    }
    return false;
  }

  /** Logger for this utility class. */
  static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, FileUtil.class);

  /** Buffer size for streaming */
  static final int BUFFER = 65536;
  /** Default buffer size for compression streams */
  private static final int DEFAULT_COMPRESSION_INPUT_BUFFER_SIZE = 65536;

  private static final String FILESEPARATOR = System.getProperty("file.separator");
  private static final int FIRST_CHAR_TO_ESCAPE = 9;
  private static final String ALL_CHARACTERS = ".{1}";
  private static final String ALL_CHARACTERS_EXCEPT_BACKSLASH = ".[^\\\\]{1}";
  private static final String CHARACTER_WITH_TRAILING_SPACE = "$0 ";

  /** Don't instantiate. */
  private FileUtil() {
    assert false : "Don't instantiate";
  }

  /**
   * On windows, get the 'short path name' of a path. This is the a path that only contains old-DOS
   * 8.3 compliant file names.
   *
   * @param longPathName path to convert
   * @return The windows short path name, or if the GetShortPathName function fails, longFileName
   */
  public static String getShortPathName(final String longPathName) {
    try {
      // On Windows a failed lookup is logged and the input path is returned unchanged.
      return getPathWithoutSpaces(longPathName);
    } catch (IOException e) {
      LOGGER.error(e.getMessage());
      return longPathName;
    }
  }
  /**
   * Get a path without spaces.
   *
   * @param longPathName path to convert
   * @exception IOException if unable to call the windows function GetShortPathName
   * @return A path without spaces
   */
  public static String getPathWithoutSpaces(String longPathName) throws IOException {
    if (longPathName.indexOf(' ') == -1) {
      // no spaces
      return longPathName;
    }
    if (Platform.getCurrentPlatform() == Platform.WINDOWS) {
      // GetShortPathName returns the required buffer length when the buffer is too small, and 0 on
      // failure. Twice the input length normally suffices, and the second call uses the size it
      // reported.
      char[] result = new char[longPathName.length() * 2];
      int size = Kernel32.INSTANCE.GetShortPathName(longPathName, result, result.length);
      if (size > result.length) {
        result = new char[size];
        size = Kernel32.INSTANCE.GetShortPathName(longPathName, result, result.length);
      }
      if (size == 0) {
        throw new IOException(
            "Error when finding short path name for '"
                + longPathName
                + "': "
                + Kernel32Util.formatMessageFromLastErrorCode(Kernel32.INSTANCE.GetLastError()));
      }

      // Native.toString stops at the terminating NUL, dropping the unused buffer tail.
      longPathName = Native.toString(result);
    } else {
      try {
        // On other platforms a symlink to the long path is placed at a fresh temp file name. The
        // returned path is that link, which is free of spaces as long as the temp directory is.
        File tmpFile = File.createTempFile("bdb", "path");
        tmpFile.deleteOnExit();
        final Process p =
            Runtime.getRuntime()
                .exec(new String[] {"ln", "-f", "-s", longPathName, tmpFile.getAbsolutePath()});
        p.waitFor();
        longPathName = tmpFile.getAbsolutePath();
      } catch (IOException e) {
        LOGGER.warn("Error cleaning up after error", e);
      } catch (InterruptedException e) {
        LOGGER.warn("Error cleaning up after error", e);
      }
    }
    return longPathName;
  }

  /**
   * Copy a source directory recursively to the destination directory
   *
   * @param sourceDir a source directory that exists
   * @param destDir destination directory that may or may not exist
   * @throws java.io.IOException if source does not exist, source is a file, or file transfer is
   *     unsuccessful
   */
  public static void copyDir(final File sourceDir, final File destDir) throws IOException {
    try {
      copyDir(sourceDir, destDir, NullActivity.INSTANCE);
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }

  /**
   * Copy a source directory recursively to the destination directory
   *
   * @param sourceDir a source directory that exists
   * @param destDir destination directory that may or may not exist
   * @param activity reports progress
   * @throws java.io.IOException if source does not exist, source is a file, or file transfer is
   *     unsuccessful
   * @throws InterruptedException if the copy operation was cancelled
   */
  public static void copyDir(final File sourceDir, final File destDir, final Activity activity)
      throws IOException, InterruptedException {
    copyDir(sourceDir, destDir, FileActivityManager.newInstance(sourceDir, activity));
    // Completion is reported only after the whole tree has been copied.
    activity.setProgress(1.0);
  }

  private static void copyDir(
      final File sourceDir, final File destDir, final FileActivityManager activityManager)
      throws IOException, InterruptedException {

    // The destination is created before listing. listFiles returns null for a non-directory or an
    // unreadable source, and in that case nothing is copied and no error is raised.
    if (!destDir.exists()) {
      Files.createDirectories(destDir.toPath());
    }

    final File[] srcFiles = sourceDir.listFiles();
    if (srcFiles != null) {
      for (final File srcFile : srcFiles) {
        // Cancellation is checked between entries as well as inside each file copy.
        activityManager.checkStop();
        final File destFile = new File(destDir, srcFile.getName());
        if (srcFile.isDirectory()) {
          copyDir(srcFile, destFile, activityManager);
        } else {
          copyFile(srcFile, destFile, activityManager.getActivityFor(srcFile));
        }
      }
    }
  }

  /**
   * Get the cumulative size of a file or directory
   *
   * @param file The directory to check the size of
   * @return The size in bytes.
   */
  public static long size(final File file) {
    if (!file.exists()) {
      return 0;
    } else if (file.isDirectory()) {
      long sum = 0;
      // An unreadable directory contributes 0, and so does a path that does not exist.
      File[] files = file.listFiles();
      if (files != null) {
        for (final File f : files) {
          sum += size(f);
        }
      }
      return sum;
    } else {
      return file.length();
    }
  }

  /**
   * Copy <code>sourceFile</code> to <code>destFile</code>. Note that the implementation does not
   * set any file properties (such as modification date) on the destination file.
   *
   * @param sourceFile The source file.
   * @param destFile The destination file.
   * @exception IOException if input or output fails.
   */
  public static void copyFile(final File sourceFile, final File destFile) throws IOException {
    try {
      copyFile(sourceFile, destFile, NullActivity.INSTANCE);
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }

  /**
   * Copy <code>sourceFile</code> to <code>destFile</code> and report progress. Note that the
   * implementation does not set any file properties (such as modification date) on the destination
   * file.
   *
   * @param sourceFile A source file that exists.
   * @param destFile A destination file that may or may not exist.
   * @param activity An <code>Activity</code> instance reporting progress.
   * @exception IOException if input or output fails.
   * @exception InterruptedException if the activity is cancelled.
   */
  public static void copyFile(final File sourceFile, final File destFile, final Activity activity)
      throws IOException, InterruptedException {
    copyFile(sourceFile, destFile, activity, false);
  }

  /**
   * Copy <code>sourceFile</code> to <code>destFile</code> and report progress. Note that the
   * implementation does not set any file properties (such as modification date) on the destination
   * file.
   *
   * @param sourceFile A source file that exists.
   * @param destFile A destination file that may or may not exist.
   * @param activity An <code>Activity</code> instance reporting progress.
   * @param decompress Decompress files on the fly, according to what the extension indicates.
   *     GZipped files will be progressed to their uncompressed counterparts.
   * @exception IOException if input or output fails.
   * @exception InterruptedException if the activity is cancelled.
   * @see #getInputStream(File)
   * @see #getUncompressedLength(File)
   */
  public static void copyFile(
      final File sourceFile,
      final File destFile,
      final Activity activity,
      final boolean decompress)
      throws IOException, InterruptedException {
    activity.setCurrentActivity("Copying " + sourceFile.getName());

    final byte[] buffer = new byte[102400];

    long fileSize = getUncompressedLength(sourceFile);

    // When decompressing large gzipped files (over 500 MB), estimate the uncompressed
    // size with an assumed average compression ratio of 6
    if (decompress
        && ((sourceFile.length() > (500L * 1000 * 1000))
            && getCompressionType(sourceFile) == CompressionType.GZIP)) {
      fileSize = 6 * sourceFile.length();
    }

    long numberOfReadByte = 0;

    try (InputStream inStream =
            decompress ? getInputStream(sourceFile) : new FileInputStream(sourceFile);
        FileOutputStream outStream = new FileOutputStream(destFile)) {
      int len;
      while ((len = inStream.read(buffer)) != -1) {
        outStream.write(buffer, 0, len);
        numberOfReadByte = numberOfReadByte + len;
        activity.checkStop();
        activity.setProgress(numberOfReadByte, fileSize);
      }
    } catch (InterruptedException e) {
      // cancelled activity - delete the output file to avoid keeping a corrupted file
      try {
        Files.delete(destFile.toPath());
      } catch (NoSuchFileException e1) {
        // this exception was thrown because the destination file was deleted before interruption (for
        // instance if the
        // destination file was also the source file)
      } catch (IOException ioex) {
        LOGGER.warn("Error cleaning up after error.", ioex);
      }
      throw e;
    }
    activity.setProgress(1.0);
  }

  /**
   * Copy <code>source</code> to <code>destination</code>, and delete the source file on exit.
   *
   * @param source The source file.
   * @param destination The destination file.
   */
  public static void moveOnExit(final File source, final File destination) throws IOException {
    FileUtil.copyFile(source, destination);
    source.deleteOnExit();
  }

  /**
   * Check whether the file is writable. On Windows, if {@link File#canWrite()} reports false, this
   * falls back to trying to create a temporary file in the path.
   *
   * @param path A path
   * @return true if writable
   */
  public static boolean canWrite(final File path) {
    if (path == null) {
      return false;
    }

    if (path.canWrite()) {
      return true;
    }

    // On Windows, File.canWrite can report false for a directory that accepts new files, so
    // creating and deleting a probe file gives the real answer. The probe only works when path is
    // a directory.
    if (Platform.getCurrentPlatform() == Platform.WINDOWS) {
      try {
        File tmpFile = File.createTempFile("clcwp", null, path);
        Files.delete(tmpFile.toPath());
        return true;
      } catch (IOException e) {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Deletes all contents from a directory. The content directories are deleted recursively.
   *
   * @param dir The directory to delete content from.
   * @return true if everything could be deleted. Returns false if something could not be deleted.
   */
  public static boolean deleteContents(final File dir) {
    boolean res = true;
    // null means dir is not a readable directory, and the result is then false. Deletion continues
    // past failures so as much as possible is removed.
    File[] files = dir.listFiles();
    if (files == null) {
      return false;
    }
    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory()) {
        // The recursive call is written first so it always runs. With res first, short-circuit
        // evaluation would skip the subdirectory once an earlier delete had failed.
        res = deleteContents(files[i]) && res;
      }
      boolean success = files[i].delete();
      if (!success) {
        LOGGER.error("could not delete {}", files[i].getAbsolutePath());
      }
      res = success && res;
    }
    return res;
  }

  /**
   * Deletes all contents of a directory and the directory itself upon exit, using the {@link
   * File#deleteOnExit()} method. The contents and directory are deleted recursively.
   *
   * @param dir The directory to recursively delete.
   */
  public static void deleteDirectoryOnExit(final File dir) {
    // The directory is registered before its contents. deleteOnExit deletes in reverse
    // registration order, so the contents go first and the directory is empty by the time it is
    // deleted.
    dir.deleteOnExit();
    deleteContentsOnExit(dir);
  }

  /**
   * Deletes all contents from a directory upon exit, using the {@link File#deleteOnExit()} method.
   * The content directories are deleted recursively.
   *
   * @param dir The directory to delete content from.
   */
  public static void deleteContentsOnExit(final File dir) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (final File file : files) {
      if (file.isDirectory()) {
        deleteDirectoryOnExit(file);
      } else {
        file.deleteOnExit();
      }
    }
  }

  /**
   * Deletes the content and the directory itself. The contents and directory are deleted
   * recursively.
   *
   * @param dir The directory to recursively delete.
   * @return true if everything could be deleted. Returns false if something could not be deleted.
   */
  public static boolean deleteDirectory(final File dir) {
    if (dir == null) {
      // A null directory counts as already deleted.
      return true;
    } else if (!deleteContents(dir)) {
      return false;
    } else {
      return dir.delete();
    }
  }

  /**
   * Extracts the contents of an archive file to a folder.
   *
   * @param zipFile The file to extract contents from.
   * @param toDir The Directory to extract the contents to.
   * @throws java.io.IOException if something went wrong during file transfer.
   */
  public static void openArchiveFile(final File zipFile, final File toDir) throws IOException {
    if (zipFile.isDirectory()) {
      throw new IOException("File is directory");
    }
    // A .tar.gz file takes the GZIP branch and is only decompressed to a .tar in toDir. It is not
    // unpacked further.
    switch (getCompressionType(zipFile)) {
      case ZIP:
        {
          unzip(zipFile, toDir);
          break;
        }
      case GZIP:
        {
          openGzipFile(zipFile, toDir);
          break;
        }
      case BZIP2:
        {
          openBzip2File(zipFile, toDir);
          break;
        }
      case NONE:
      default:
        {
          String name = zipFile.getName().toLowerCase();
          // The name is already lowercased, so ".TAR" also matches.
          if (name.endsWith(".tar")) {
            untar(zipFile, toDir);
          } else {
            throw new IOException("File is not an archive");
          }
        }
    }
  }

  /**
   * Write a list of files to a .zip file.
   *
   * @param targetFile file to create
   * @param filesToAdd the files (existing) to put in the zip file
   * @throws java.io.IOException if something went wrong during file transfer or files do not exist
   */
  public static void writeZippedFile(final File targetFile, final File... filesToAdd)
      throws IOException {
    ZipOutputStream out = null;
    try {
      FileOutputStream dest = new FileOutputStream(targetFile);
      out = new ZipOutputStream(new BufferedOutputStream(dest));
      byte[] data = new byte[BUFFER];

      for (File file : filesToAdd) {
        // Null and missing files are skipped silently. A directory passes this test but fails when
        // FileInputStream opens it.
        if (file != null && file.exists()) {
          FileInputStream fi = new FileInputStream(file);
          BufferedInputStream origin = null;
          try {
            origin = new BufferedInputStream(fi, BUFFER);
            // Entries are named by file name only, so two inputs with the same name make
            // putNextEntry throw a ZipException for the duplicate entry.
            ZipEntry entry = new ZipEntry(file.getName());
            out.putNextEntry(entry);
            int count;
            while ((count = origin.read(data, 0, BUFFER)) != -1) {
              out.write(data, 0, count);
            }
          } finally {
            IOUtil.silentClose(origin);
          }
        }
      }
    } finally {
      IOUtil.silentClose(out);
    }
  }

  /**
   * Extracts the contents of a zip file to a folder.
   *
   * @param zipFile The file to extract contents from.
   * @param toDir The Directory to extract the contents to.
   * @throws java.io.IOException if something went wrong during file transfer.
   */
  public static void unzip(final File zipFile, final File toDir) throws IOException {
    try {
      unzip(zipFile, toDir, false, NullActivity.INSTANCE);
    } catch (InterruptedException e) {
      // never
    }
  }

  /**
   * Extracts the contents of a zip file to a folder.
   *
   * @param zipFile The file to extract contents from.
   * @param toDir The Directory to extract the contents to.
   * @param deleteOnExit Set to <tt>true</tt> to tell the VM to delete newly made files and folders
   *     on exit.
   * @throws java.io.IOException if something went was wrong during file transfer.
   */
  public static void unzip(
      final File zipFile, final File toDir, final boolean deleteOnExit, final Activity activity)
      throws IOException, InterruptedException {
    unzip(zipFile, toDir, deleteOnExit, zipEntry -> true, activity);
  }

  /**
   * Extracts the contents of a zip file to a folder.
   *
   * @param zipFile The file to extract contents from.
   * @param toDir The Directory to extract the contents to.
   * @param deleteOnExit Set to <tt>true</tt> to tell the VM to delete newly made files and folders
   *     on exit.
   * @param includeFilter only entries matching the filter will be extracted
   * @throws IOException if something went was wrong during file transfer.
   */
  public static void unzip(
      final File zipFile,
      final File toDir,
      final boolean deleteOnExit,
      final Predicate<ZipEntry> includeFilter,
      final Activity activity)
      throws IOException, InterruptedException {
    if (!toDir.exists()) {
      if (deleteOnExit) {
        toDir.deleteOnExit();
      }
      Files.createDirectories(toDir.toPath());
    }
    String canonicalToDir = toDir.getCanonicalPath();

    try (FileInputStream fis = new FileInputStream(zipFile);
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fis, BUFFER))) {
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        if (includeFilter.test(e)) {
          String fileSeparator = Platform.getFileSeparator();

          String entryName = e.getName();
          // Both separator styles are mapped to the platform separator before the slip check. This
          // way a backslash-named entry resolves to nested directories on every platform.
          entryName = entryName.replace('\\', fileSeparator.charAt(0));
          entryName = entryName.replace('/', fileSeparator.charAt(0));

          activity.checkStop();
          File file = new File(toDir, entryName);
          // Entries whose canonical path falls outside the target directory are skipped, which
          // covers names with ".." or absolute paths. The separator suffix also rejects a sibling
          // directory whose name begins with the target's name.
          if (!file.getCanonicalPath().startsWith(canonicalToDir + File.separator)) {
            LOGGER.info("Skipping zip slip entry {} from {}", entryName, zipFile);
            continue;
          }
          activity.setCurrentActivity("Unzipping " + file.getName());
          if (deleteOnExit) {
            file.deleteOnExit();
          }

          // Directory entries do not create anything here. Directories appear only as parents of
          // extracted files, so empty directories in the archive are not recreated.
          if (!e.isDirectory()) {
            streamToFile(zin, file, activity);
          }
        }
      }
    }
  }

  /**
   * Unzip a zip file from an URL.
   *
   * @param url URL providing the zip file stream
   * @param toDir destination directory
   * @param deleteOnExit Set to <tt>true</tt> to tell the VM to delete newly made files and folders
   *     on exit.
   * @throws IOException if something went was wrong during file transfer.
   */
  public static void extractZipStreamFromUrl(
      final URL url, final File toDir, final boolean deleteOnExit) throws IOException {
    extractZipStream(url.openStream(), toDir, deleteOnExit);
  }

  /**
   * Extracts the contents of a zip input stream to a folder.
   *
   * @param in InputStream with a zip content
   * @param toDir The Directory to extract the contents to.
   * @param deleteOnExit Set to <tt>true</tt> to tell the VM to delete newly made files and folders
   *     on exit.
   * @throws IOException if something went was wrong during file transfer.
   */
  public static void extractZipStream(
      final InputStream in, final File toDir, final boolean deleteOnExit) throws IOException {
    if (!toDir.exists()) {
      if (deleteOnExit) {
        toDir.deleteOnExit();
      }
      Files.createDirectories(toDir.toPath());
    }
    String canonicalToDir = toDir.getCanonicalPath();

    try (ZipInputStream zin = new ZipInputStream(in)) {
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        String fileSeparator = Platform.getFileSeparator();

        String entryName = e.getName();
        entryName = entryName.replace('\\', fileSeparator.charAt(0));
        entryName = entryName.replace('/', fileSeparator.charAt(0));

        File file = new File(toDir, entryName);
        if (!file.getCanonicalPath().startsWith(canonicalToDir + File.separator)) {
          LOGGER.info("Skipping zip slip entry {}", entryName);
          continue;
        }
        if (deleteOnExit) {
          file.deleteOnExit();
        }
        if (!e.isDirectory()) {
          streamToFile(zin, file);
        }
      }
    }
    // The try block already closed the caller's stream through zin. The caller hands ownership of
    // in to this method.
    in.close();
  }

  /**
   * Extracts the contents of a .tar file to a folder.
   *
   * @param tarFile The tarFile to extract from.
   * @param toDir The folder where to extract the contents to.
   * @throws java.io.IOException if something went was wrong during file transfer.
   */
  public static void untar(final File tarFile, final File toDir) throws IOException {
    if (!toDir.exists()) {
      Files.createDirectories(toDir.toPath());
    }
    String canonicalToDir = toDir.getCanonicalPath();
    URL zipurl = new URL("file:///" + tarFile.getAbsolutePath());
    try (InputStream in = new BufferedInputStream(zipurl.openStream());
        TarArchiveInputStream zin = new TarArchiveInputStream(in)) {
      ArchiveEntry e;
      while ((e = zin.getNextEntry()) != null) {
        String fileSeparator = Platform.getFileSeparator();

        String entryName = e.getName();
        entryName = entryName.replace('\\', fileSeparator.charAt(0));
        entryName = entryName.replace('/', fileSeparator.charAt(0));

        File file = new File(toDir, entryName);
        if (!file.getCanonicalPath().startsWith(canonicalToDir + File.separator)) {
          LOGGER.info("Skipping tar slip entry {} from {}", entryName, tarFile);
          continue;
        }
        if (!e.isDirectory()) {
          streamToFile(zin, file);
        }
      }
    }
  }

  /**
   * Extracts the contents of a gzip compressed file to a specified directory.
   *
   * @param zipFile The zipFile to extract content from.
   * @param toDir The directory to extract the contents to.
   * @return the unzipped file
   * @throws java.io.IOException if something went was wrong during file transfer.
   */
  public static File openGzipFile(final File zipFile, final File toDir)
      throws IOException, FileNotFoundException {
    return openCompressedFile(zipFile, toDir, CompressionType.GZIP);
  }

  /**
   * Extracts the contents bzip2 compressed content to a specified directory.
   *
   * @param zipFile The zipFile to extract content from.
   * @param toDir The directory to extract the contents to.
   * @return the unzipped file
   * @throws IOException if something went was wrong during file transfer.
   */
  public static File openBzip2File(final File zipFile, final File toDir)
      throws IOException, FileNotFoundException {
    return openCompressedFile(zipFile, toDir, CompressionType.BZIP2);
  }

  /** Returns File for uncompressed result and base.gz should be e.g. base.fasta.gz. */
  private static File openCompressedFile(
      final File zipFile, final File toDir, final CompressionType compressionType)
      throws IOException, FileNotFoundException {
    if (!toDir.exists()) {
      Files.createDirectories(toDir.toPath());
    }
    int sChunk = 8192;
    try (InputStream zipin = getInputStream(zipFile, new FileInputStream(zipFile), compressionType)) {
      byte[] buffer = new byte[sChunk];
      String name = zipFile.getName();
      // The result name drops the last extension, so "reads.fasta.gz" becomes "reads.fasta". An
      // existing file of that name in toDir is overwritten.
      name = removeExtension(name);
      File resFile = new File(toDir, name);
      try (FileOutputStream out = new FileOutputStream(resFile)) {
        // Transfer bytes from the ZipInput File to the output file
        int length;
        while ((length = zipin.read(buffer, 0, sChunk)) != -1) {
          out.write(buffer, 0, length);
        }
        return resFile;
      }
    }
  }

  /**
   * Extracts all entries of a zip stream to a folder, creating directories for directory entries.
   */
  public static void streamZip(final InputStream inStream, final File toDir, boolean deleteOnExit)
      throws IOException {
    if (!toDir.exists()) {
      if (deleteOnExit) {
        toDir.deleteOnExit();
      }
      Files.createDirectories(toDir.toPath());
    }
    String canonicalToDir = toDir.getCanonicalPath();
    try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(inStream))) {
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        // Unlike unzip, entry names are used without separator normalisation, and directory
        // entries are created explicitly.
        File file = new File(toDir, e.getName());
        if (!file.getCanonicalPath().startsWith(canonicalToDir + File.separator)) {
          LOGGER.info("Skipping zip slip entry {}", e.getName());
          continue;
        }
        if (deleteOnExit) {
          file.deleteOnExit();
        }
        if (e.isDirectory()) {
          Files.createDirectories(file.toPath());
        } else {
          streamToFile(zin, file);
        }
      }
    }
  }

  /**
   * Write the remaining content of an input stream to a file. Stops early if the activity is
   * cancelled.
   *
   * @param zin input stream should be at the start of the entry
   * @param destinationFile to write out
   * @throws IOException upon problems
   */
  public static void streamToFile(final InputStream zin, File destinationFile, Activity activity)
      throws IOException {
    // Missing parent directories are created and registered for deletion on exit whatever the
    // caller's deleteOnExit choice. destinationFile must have a parent, because getParentFile
    // returns null for a bare name.
    if (!destinationFile.getParentFile().exists()) {
      destinationFile.getParentFile().deleteOnExit();
      Files.createDirectories(destinationFile.getParentFile().toPath());
    }
    byte[] b = new byte[BUFFER];
    int len = 0;

    // Only the output is closed. zin stays open so a ZipInputStream or TarArchiveInputStream can
    // move on to its next entry.
    try (BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destinationFile), BUFFER)) {
      while ((len = zin.read(b, 0, BUFFER)) != -1) {
        dest.write(b, 0, len);

        try {
          activity.checkStop();
        } catch (InterruptedException e) {
          dest.flush();
          dest.close();
          return;
        }
      }
      dest.flush();
    }
  }

  public static void streamToFile(final InputStream zin, File f) throws IOException {
    streamToFile(zin, f, NullActivity.INSTANCE);
  }

  /** Returns the location where temp folders and temp files should be put. */
  public static File getTempRootFolder() {
    // The user name hash gives each user a separate folder. The hash can be negative, which
    // produces names like "CLC--12345".
    String tempRootPath =
        System.getProperty("java.io.tmpdir") + File.separatorChar + "CLC-"
              + System.getProperty("user.name").hashCode();

    final File tmpRoot = new File(tempRootPath);

    if (!tmpRoot.exists()) {
      try {
        // createDirectory needs java.io.tmpdir to exist. A failure is only logged, so the returned
        // folder may not exist.
        Files.createDirectory(tmpRoot.toPath());
      } catch (IOException e) {
        LOGGER.error("Could not create temporary directory: " + tempRootPath, e);
      }
    }

    return tmpRoot;
  }

  private static final Random RANDOM = new Random();

    /**
   * Create a temp dir for a use.
   *
   * @param enclosingDir the dir where the temp dir will be created. Use null to use the default
   *     temp root folder.
   * @return the dir created.
   * @throws java.io.IOException if a temporary location could not be created.
   */
  public static synchronized File getTempDir(final String enclosingDir) throws IOException {
    return getTempDir(enclosingDir, null);
  }

  /**
   * Create a temp dir for a use.
   *
   * @param enclosingDir the dir where the temp dir will be created. Use null to use the default
   *     temp root folder.
   * @param usageDesc the description of the use, for instance 'test'.
   * @return the dir created.
   * @throws java.io.IOException if a temporary location could not be created.
   */
  public static synchronized File getTempDir(final String enclosingDir, String usageDesc)
      throws IOException {

    if (usageDesc == null) {
      usageDesc = "tmp";
    }
    // Spaces are removed from the description so it contributes none to the directory name.
    usageDesc = usageDesc.replace(" ", "").trim();

    String parentPath;
    if (enclosingDir == null) {
      parentPath = getTempRootFolder().getAbsolutePath();
    } else {
      parentPath = enclosingDir;
    }

    File file = null;

    int retry = 0;
    while (file == null || !file.exists()) {
      // The directory is attempted 101 times before giving up. A failure to create it, or a
      // directory that vanishes right away, simply counts as another attempt.
      if (retry++ > 100) {
        throw new IOException("Could not create directory in '" + parentPath + "'");
      }
      try {
        do {
          // nextInt(899_999) yields 0 to 899998, so the suffix is always six digits, from 100000
          // to 999998.
          file = new File(parentPath, usageDesc + "-" + (100_000 + RANDOM.nextInt(899_999)));
        } while (file.exists());
        // The directory is registered before it exists. deleteOnExit removes it only if it is
        // empty at exit.
        file.deleteOnExit();
        Files.createDirectories(file.toPath());
      } catch (IOException e) {
        // Continue until directory can be created.
      }
    }
    return file;
  }

  /**
   * Return a file in the destinationDir that does not exist. note, does not create the file.
   *
   * @param destinationDir dir in which to place the file
   * @param name base name of the file, will be appended a large random number
   * @param extension file extension, with or without the leading dot ('.')
   * @return the new file
   */
  public static File getTempFile(final File destinationDir, final String name, String extension)
      throws IOException {
    if (destinationDir == null || name == null || extension == null) {
      throw new IllegalArgumentException("null is not a legal argument for this method.");
    }
    // An empty extension adds nothing, and "txt" and ".txt" produce the same name.
    if (!extension.isEmpty() && extension.charAt(0) != '.') {
      extension = '.' + extension;
    }
    final SecureRandom random = new SecureRandom();
    File file;
    do {
      // nextLong may be negative, which gives names such as "x--42.txt". The file is not created,
      // so the name is not reserved.
      file = new File(destinationDir, name + "-" + random.nextLong() + extension);
    } while (file.exists());
    return file;
  }

  /**
   * Create a temp dir for a use. <br>
   * Use this method to create a unique dir for every use of a tmp folder.
   *
   * @return the dir created.
   * @throws IOException if a temporary location could not be created.
   */
  public static synchronized File getTempDir() throws IOException {
    return getTempDir(null);
  }

  /**
   * Replace all forbidden characters in the provided <code>String</code> with '_'.
   *
   * @param s The <code>String</code> to process.
   * @return The new <code>String</code>, with all forbidden characters replaced with '_'.
   */
  public static String removeIllegalCharacters(final String s) {
    // Surrounding whitespace is trimmed first, then each forbidden character becomes '_'. For
    // example, " a/b:c " becomes "a_b_c".
    String res = s.trim();
    for (int i = 0; i < illegalFileNameCharacters.length; i++) {
      char c = illegalFileNameCharacters[i];
      res = res.replace(c, '_');
    }
    return res;
  }

  /**
   * Check if a <code>String</code> contains any characters that are forbidden in file names.
   *
   * @param s The <code>String</code> to check.
   * @return <code>true</code> if at least one forbidden character were encountered, else <code>
   * false</code>.
   */
  public static boolean checkForIllegalCharacters(final String s) {
    for (int i = 0; i < illegalFileNameCharacters.length; i++) {
      char c = illegalFileNameCharacters[i];
      if (s.indexOf(c) >= 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Obtain the content of the given file as a byte array.
   *
   * @param file the file to read from.
   * @return a byte[] with the content of file.
   * @throws java.io.IOException if the file is too large or cannot be read.
   */
  public static byte[] readFileContent(final File file) throws IOException {
    // Java arrays are int-indexed, so a file longer than Integer.MAX_VALUE cannot fit in one byte
    // array.
    if (file.length() > Integer.MAX_VALUE) {
      throw new IOException("File too large");
    }
    return Files.readAllBytes(file.toPath());
  }

  /**
   * Count the files and directories in a directory tree.
   *
   * @param dir the dir to count files recursively.
   * @param filter the filter to use while counting files, or null for all files.
   * @return the number of files.
   */
  public static int countFiles(final File dir, final FilenameFilter filter) {
    File[] files = null;
    if (filter == null) {
      files = dir.listFiles();
    } else {
      // The filter applies at every level, so directories it rejects are neither counted nor
      // descended into. Directories that pass count as entries themselves.
      files = dir.listFiles(filter);
    }
    if (files == null) {
      return 0;
    }
    int res = 0;
    for (int i = 0; i < files.length; i++) {
      res = res + 1;
      if (files[i].isDirectory()) {
        res = res + countFiles(files[i], filter);
      }
    }
    return res;
  }

  /**
   * Get the sub dir names of a parent dir (only one level).
   *
   * @param parentDir the dir to find sub dir names.
   * @return the sub dir names, never null.
   */
  public static String[] getSubDirs(final File parentDir) {
    File[] files = parentDir.listFiles();
    if (files == null) {
      return new String[0];
    }
    List<String> tmpRes = new ArrayList<>();
    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory()) {
        tmpRes.add(files[i].getName());
      }
    }
    return tmpRes.toArray(new String[tmpRes.size()]);
  }

  /**
   * Try to lock a file for exclusive use of the JVM. The method can be used to find if the JVM has
   * exclusive access.
   *
   * @param f the file to lock
   * @return a lock for the file or null.
   */
  @SuppressWarnings("ConvertToTryWithResources")
  public static FileLock lock(final File f) {
    FileLock lock = null;
    RandomAccessFile lockFile = null;
    try {
      // Opening with "rw" creates the file if it does not exist.
      lockFile = new RandomAccessFile(f, "rw");
      FileChannel fc = lockFile.getChannel();
      // The RandomAccessFile is deliberately left open on success, because closing its channel
      // would release the lock. A null result means the file could not be opened, another process
      // holds the lock, or this JVM already holds an overlapping lock.
      lock = fc.tryLock();
    } catch (FileNotFoundException e) {
      return null;
    } catch (IOException e) {
      return null;
    } catch (OverlappingFileLockException e) {
      return null;
    }
    return lock;
  }

  /**
   * Get a CRC32 checksum for a file.
   *
   * @param f the file to checksum
   * @return a checksum that includes the whole file content.
   */
  public static long checkSum(final File f) throws IOException {
    Checksum checksum = new CRC32();
    try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(f))) {
      // Read in the bytes
      byte[] bytes = new byte[1024];
      int len = 0;
      // read returns -1 only at end of stream. A 0 cannot occur with a non-empty buffer, so the
      // loop adds every byte exactly once.
      while ((len = is.read(bytes)) >= 0) {
        checksum.update(bytes, 0, len);
      }
    }
    return checksum.getValue();
  }

  /**
   * Manages a temporary <code>File</code>, periodically updating its modification time while in
   * use, and deleting it on cleanup.
   *
   * <p>Naturally, this manager needs to be run on the VM doing the processing.
   */
  public static final class TemporaryFileManager implements Cleanupable {
    private static final long DEFAULT_TOUCH_INTERVAL_IN_SECONDS = 60 * 60 * 24;

    /**
     * The thread is a daemon, so pending touches never keep the JVM alive.
     */
    private static final ScheduledExecutorService TIMER_SERVICE =
        Executors.newSingleThreadScheduledExecutor(
            new BasicThreadFactory.Builder()
                .daemon(true)
                .namingPattern("temp-file-manager-%d")
                .build());
    /**
     * With the default of 86400 seconds this is 86,400,000 ms, which is one day. A property value
     * of zero or less makes scheduleAtFixedRate throw IllegalArgumentException from the
     * constructor.
     */
    public static final long TOUCH_INTERVAL_MS =
        1000 * TemporaryFileManager.getTouchIntervalInSeconds();

    /**
     * The property is in seconds. An unparsable value is logged and the default is used.
     */
    private static long getTouchIntervalInSeconds() {
      long value = DEFAULT_TOUCH_INTERVAL_IN_SECONDS;
      try {
        String prop = System.getProperty("tmpFilesTouchIntervalInSeconds");
        if (prop != null) {
          value = Long.parseLong(prop);
        }
      } catch (NumberFormatException e) {
        LOGGER.error("", e);
      }
      return value;
    }

    public static final boolean KEEP_TEMP_FILES = "true".equals(System.getProperty("keepTmpFiles"));
    public final File file;
    /**
     * When temp files are kept, the manager starts out marked deleted, so cleanup never deletes
     * the file. Touching still continues until release is called or the file disappears.
     */
    private boolean deleted = KEEP_TEMP_FILES;
    private ScheduledFuture<?> timer;

    public TemporaryFileManager(final File file) {
      this.file = file;
      // timer is assigned after scheduling, but the task first runs one full interval later. So
      // timer is normally set by the time the lambda reads it, and the null check covers the
      // remaining case.
      timer =
          TIMER_SERVICE.scheduleAtFixedRate(
              () -> {
                try {
                  if (file.exists()) {
                    if (!file.setLastModified(System.currentTimeMillis())) {
                      ClcLogger.Persistence.warn("Failed to update last modified on '" + "{}'", file);
                    }
                  } else if (timer != null) {
                    timer.cancel(false);
                  }
                } catch (Exception e) {
                  ClcLogger.Persistence.warn("Could not touch temporary file", e);
                }
              },
              TOUCH_INTERVAL_MS,
              TOUCH_INTERVAL_MS,
              TimeUnit.MILLISECONDS);
    }

    public TemporaryFileManager(final String prefix, final String suffix) throws IOException {
      this(File.createTempFile(prefix, suffix));
    }

    public TemporaryFileManager(final String prefix, final String suffix, final File directory)
        throws IOException {
      this(File.createTempFile(prefix, suffix, directory));
    }

    @Override
    public void cleanup() {
      // cleanup is idempotent. A second call does nothing.
      if (!deleted) {
        deleted = true;
        timer.cancel(false);
        if (!file.delete()) {
          LOGGER.warn("Could not delete temporary file " + file.getAbsolutePath());
          file.deleteOnExit();
        }
      }
    }

    /**
     * release stops the touching but keeps the file. A later cleanup still deletes it.
     */
    public void release() {
      timer.cancel(false);
    }

    @Override
    public String toString() {
      return (file != null ? file.toString() : "no file") + (deleted ? " (deleted)" : "");
    }
  }

  /**
   * Calculate the number of free bytes in disk partition for a path.
   *
   * @param path A path
   * @return number of free bytes
   */
  public static long getFreeSpace(final String path) {
    return new File(path).getUsableSpace();
  }

  /**
   * get the number of lines in a file.
   *
   * @param f a file to count line in
   * @return the number of lines in the file, read from the last line number.
   * @exception java.io.IOException problems reading file
   */
  public static int getLineCount(final File f) throws IOException {
    long lastRec;
    try (RandomAccessFile randFile = new RandomAccessFile(f, "r")) {
      lastRec = randFile.length();
    }
    try (FileReader fileRead = new FileReader(f);
        LineNumberReader lineRead = new LineNumberReader(fileRead)) {
      // skip counts characters while lastRec counts bytes, and LineNumberReader counts line
      // terminators. A final line with no terminator is not counted, so "a\nb" gives 1.
      if (lineRead.skip(lastRec) != lastRec) {
        throw new IOException("Problem reading file: " + f.getAbsolutePath());
      }
      int countRec = lineRead.getLineNumber();
      return countRec;
    }
  }

  /**
   * Returns the given names in lower case, each followed by its variants with every supported
   * compression extension appended.
   *
   * @return the names and their compressed variants
   */
  public static String[] includeZipped(final String[] original) {
    // Each name yields itself plus one variant per supported extension, which is four entries
    // each. For example, "fa" gives fa, fa.zip, fa.gz, fa.bz2.
    String[] res = new String[original.length * (1 + SUPPORTED_ZIP_EXTENSIONS.size())];
    int index = 0;
    for (String s : original) {
      String sLower = s.toLowerCase();
      res[index++] = sLower;
      for (String zipExtension : SUPPORTED_ZIP_EXTENSIONS) {
        String zipExtensionLower = zipExtension.toLowerCase();
        res[index++] = sLower + "." + zipExtensionLower;
      }
    }
    return res;
  }

  /**
   * If the file name ends with a supported compression extension it is stripped and the rest is
   * compared to extensions, in order to check if the zipped file is one of the extensions. Of
   * course, this scheme can only tell whether the file might have the proper format, i.e. it will
   * need to be decompressed to really be certain about its format.
   */
  public static boolean hasExtensionOrZipped(String filename, final String[] extensions) {
    // At most one compression extension is stripped. The name must not contain the platform
    // separator, because removeExtension rejects it.
    filename = removeZipExtension(filename);

    String filenameLower = filename.toLowerCase();
    for (String extension : extensions) {
      // This is a plain suffix test, so an extension given without a dot also matches the end of a
      // longer extension.
      if (filenameLower.endsWith(extension.toLowerCase())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gets a BufferedReader for a file that may be compressed. Compression is found from file name
   * extension.
   *
   * @param f The file to open.
   * @return BufferedReader for the file.
   */
  public static BufferedReader getBufferedReader(final File f) throws IOException {
    return new BufferedReader(new InputStreamReader(getInputStream(f)));
  }

  /**
   * Gets a BufferedReader for a file that may be compressed. Compression is found from file name
   * extension.
   *
   * @param f The file to open.
   * @param bufferSize InputStreamBufferReaderSize
   * @return BufferedReader for the file.
   */
  public static BufferedReader getBufferedReader(final File f, final int bufferSize)
      throws IOException {
    return new BufferedReader(new InputStreamReader(getInputStream(f)), bufferSize);
  }

  /**
   * Returns true if and only if {@link #getInputStream(File)} returns a stream where the original
   * contents of the file can be read without having to unzip the file.
   *
   * @return <code>true</code> If the contents of the file can be read from a <code>
   * FileInputStream</code>.
   */
  public static boolean canReadContentsFromFileInputStream(File f) {
    final CompressionType type = getCompressionType(f);
    // ZIP is excluded because its stream comes from a ZipFile, not from the FileInputStream.
    return type == CompressionType.NONE
        || type == CompressionType.GZIP
        || type == CompressionType.BZIP2;
  }

  /**
   * Return a stream of the file contents. If the file extension indicates ZIP compression, the
   * first ZIP entry will be read from the file.
   *
   * <p>If the stream can be decompressed, the FileInputStream can be used to decompress it. You can
   * use the method {@link #canReadContentsFromFileInputStream(File)} to get that information (or
   * {@link #getCompressionType(File)}).
   *
   * @param f The file to open.
   * @return InputStream for the file.
   */
  public static InputStream getInputStream(final File f) throws IOException {
    if (getCompressionType(f) == CompressionType.ZIP) {
      final ZipFile zipFile = new ZipFile(f); // this has to be closed after the wrapped stream is
      // Only the first entry of the archive is read. An archive with no entries makes nextElement
      // throw NoSuchElementException.
      return new FilterInputStream(zipFile.getInputStream(zipFile.entries().nextElement())) {
        // close is overridden to close the ZipFile, which also closes the entry stream. Closing
        // only the entry stream would leave the archive file open.
        @Override
        public void close() throws IOException {
          zipFile.close();
        }
      };
    } else {
      return getInputStream(f, new FileInputStream(f));
    }
  }

  public static InputStream getInputStream(final File f, final FileInputStream fis)
      throws IOException {
    return getInputStream(f, fis, getCompressionType(f));
  }

  /**
   * Return a stream of the decompressed file contents for the given compression type.
   *
   * @param f The file corresponding to the input stream <code>fis</code>.
   * @param fis A stream for reading from the file <code>f</code>.
   * @return InputStream for the file.
   * @throws IllegalArgumentException if the compression type is ZIP.
   */
  private static InputStream getInputStream(
      final File f, final FileInputStream fis, final CompressionType compressionType)
      throws IOException {
    switch (compressionType) {
      // ZIP has to be read through ZipFile in the public overload, so it is rejected for
      // stream-based decompression.
      case ZIP:
        {
          throw new IllegalArgumentException(
              "Cannot decompress from an input stream of "
                  + "type ZIP (file name"
                  + f.getName()
                  + ")");
        }
      case GZIP:
        {
          return new GZIPInputStream(fis, DEFAULT_COMPRESSION_INPUT_BUFFER_SIZE);
        }
      case BZIP2:
        {
          return new BZip2CompressorInputStream(
              new BufferedInputStream(fis, DEFAULT_COMPRESSION_INPUT_BUFFER_SIZE));
        }
      case NONE:
        {
          return new BufferedInputStream(fis);
        }
      // This is unreachable while every constant has its own case.
      default:
        {
          assert false : f.getName();
          return null;
        }
    }
  }

  /**
   * Every CompressionType constant must have an entry here. A missing key would make get return
   * null, and unboxing that null in useCompressedFileForProgress would throw NullPointerException.
   */
  private static final Map<CompressionType, Boolean> USE_COMPRESSED_FILE_FOR_PROGRESS =
      CreateEnumMap.with(CompressionType.NONE, false)
          .and(CompressionType.ZIP, false)
          .and(CompressionType.GZIP, true)
          .and(CompressionType.BZIP2, true)
          .done();

  public static boolean useCompressedFileForProgress(final File f) {
    CompressionType fileCompressionType = getCompressionType(f);
    return USE_COMPRESSED_FILE_FOR_PROGRESS.get(fileCompressionType);
  }

  /**
   * Returns the size of the uncompressed version of the file.
   *
   * @param f the file to check
   * @return the size of the uncompressed file
   */
  public static long getUncompressedLength(final File f) {
    long val;
    try {
      switch (getCompressionType(f)) {
        case ZIP:
          {
            ZipEntry entry;
            try (ZipInputStream zis =
                new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(f)))) {
              entry = zis.getNextEntry();
            }
            long size = entry.getSize();
            // The size is -1 when the local header does not record it.
            if (size == -1) {
              // size unknown - fall back to using the compressed length
              return f.length();
            }
            return size;
          }
        case GZIP:
          {
              try (final RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                  raf.seek(raf.length() - 4);
                  long b4 = raf.read();
                  long b3 = raf.read();
                  long b2 = raf.read();
                  long b1 = raf.read();
                  // The gzip trailer ends with the uncompressed size modulo 2^32 as four
                  // little-endian bytes, so the byte read first is the least significant. For
                  // example, trailer bytes 0x10 0x27 0x00 0x00 give 0x2710, which is 10000. A file
                  // shorter than four bytes makes the seek offset negative, so the IOException
                  // branch returns the compressed length instead.
                  val = ((b1 << 24) | ((b2 << 16) + (b3 << 8) + b4));
              }
            // Only one wrap of 2^32 is added. A size that wrapped more than once is still reported
            // too small, which is why copyFile uses its own estimate for large gzip files.
            if (val < f.length()) {
              // the trailer holds the size modulo 2^32, so the real size is larger
              return val + (1L << 32);
            }
            return val;
          }
        // Progress for BZIP2 is measured in compressed bytes, consistent with
        // USE_COMPRESSED_FILE_FOR_PROGRESS.
        case BZIP2:
          {
            // this is currently only used to determine the length to be displayed in
            // progress, and it's ok to use the compressed length in this case.
            return f.length();
          }
        case NONE:
          {
            return f.length();
          }
        default:
          {
            assert false : f.getName();
            return 1;
          }
      }
    } catch (IOException e) {
      // a problem unzipping, so return the length of the compressed file
      return f.length();
    }
  }

  /**
   * Extracts the compression type of the file from its file name.
   *
   * <p>If the returned compression type is not NONE, calls to {@link #getInputStream(File)} will
   * return a stream of the decompressed file.
   *
   * @param f The file.
   * @return The compression type, NONE if the file is not compressed.
   */
  static CompressionType getCompressionType(final File f) {
    final String lowerName = f.getName().toLowerCase();
    for (CompressionType type : CompressionType.values()) {
      // The empty-extension check is needed because every name ends with "". Without it NONE would
      // match whenever it came first. The first match follows enum declaration order.
      if (type.extension.length() > 0 && lowerName.endsWith(type.extension)) {
        return type;
      }
    }
    return CompressionType.NONE;
  }

  /**
   * Get the sum of the length of uncompressed element in a list of files
   *
   * <p>Check the length of files. Compressed files are inspected to get or estimate the
   * uncompressed length.
   *
   * @return The estimated total length of the files to read when they are uncompressed.
   */
  public static long getUncompressedLength(final Collection<File> files) {
    long accumulatedLength = 0;
    for (File file : files) {
      accumulatedLength += getUncompressedLength(file);
    }
    return accumulatedLength;
  }

  /**
   * Get a single file matching a certain filter.
   *
   * @param dir where to look
   * @param filter file filter
   * @return the selected file or null if no file matches the filter.
   */
  public static File getFile(final File dir, final FileFilter filter) {
    File[] files = dir.listFiles(filter);
    if (files == null) {
      return null;
    }
    // The choice among several matches follows listFiles order, which is not specified.
    if (files.length == 0) {
      return null;
    }
    return files[0];
  }

  /**
   * Remove last extension (including '.') from a file name, and return it.
   *
   * <p>If there are no extensions, the name will be returned unchanged.
   *
   * <p>If the file name starts with a dot, this will be considered part of the name, so the method
   * will <b>not</b> return an empty string if the the remaining part of the name contains no
   * extension.
   *
   * @param fileName Name of file to remove extension from.
   * @return fileName with last extension removed.
   */
  public static String removeExtension(final String fileName) {
    if (fileName.indexOf(File.separatorChar) != -1) {
      throw new IllegalArgumentException(
          "Separator (" + File.separatorChar + ") not allowed in file name (" + fileName + ")");
    }
    int dotIx = fileName.lastIndexOf('.');
    // dotIx > 0 leaves leading-dot names such as ".bashrc" unchanged. Only the last extension
    // goes, so "a.tar.gz" becomes "a.tar".
    if (dotIx > 0) {
      return fileName.substring(0, dotIx);
    }
    return fileName;
  }

  /**
   * Remove specified extension from a file name.
   *
   * <p>If the file name starts with a dot, this will be considered part of the name, so the method
   * will <b>not</b> return an empty string if the the remaining part of the name contains no
   * extension.
   *
   * <p>If the file does not end with one of the listed extensions, fileName will be returned
   * unchanged.
   *
   * @param fileName Name of file to remove extension from.
   * @param extensions A list of extensions (e.g. txt, png) without the dot (.) in front.
   * @return fileName with first matching extension removed.
   */
  public static String removeExtension(final String fileName, final String... extensions) {
    if (fileName.indexOf(File.separatorChar) != -1) {
      throw new IllegalArgumentException(
          "Separator (" + File.separatorChar + ") not allowed in file name (" + fileName + ")");
    }
    if (extensions == null || extensions.length == 0) {
      throw new IllegalArgumentException("Specify at least one extension to be removed");
    }

    for (String extensionToRemove : extensions) {
      if (extensionToRemove.indexOf('.') != -1) {
        throw new IllegalArgumentException(
            "Extension must not contain a dot, was " + extensionToRemove);
      }
      if (extensionToRemove.indexOf('/') != -1) {
        throw new IllegalArgumentException(
            "Extension must not contain a slash, was " + extensionToRemove);
      }
      if (extensionToRemove.indexOf('\\') != -1) {
        throw new IllegalArgumentException(
            "Extension must not contain a backslash, was " + extensionToRemove);
      }
    }

    // Only the last extension is compared. "r.fasta.gz" with "gz" becomes "r.fasta", but with
    // "fasta" it is returned unchanged.
    int dotIx = fileName.lastIndexOf('.');
    if (dotIx > 0) {
      String actualExtension = fileName.substring(dotIx + 1);
      for (String extensionToRemove : extensions) {
        if (actualExtension.equalsIgnoreCase(extensionToRemove)) {
          return fileName.substring(0, dotIx);
        }
      }
    }
    return fileName;
  }

  public static String removeZipExtension(final String filename) {
    return removeExtension(filename, SUPPORTED_ZIP_EXTENSIONS.toArray(new String[0]));
  }

  /**
   * Checks whether the file in the FileKey exists on local filesystem.
   *
   * @param fileKey FileKey with file to validate
   * @return true if the fileKey contains a local URL, and that file exists.
   */
  public static boolean isFileLocalAndExists(final FileKey fileKey) {
    ClcUrlBean clcUrlBean = fileKey.get();
    if (clcUrlBean == null) {
      return false;
    }
    ClcUrl<?> clcUrl;
    try {
      clcUrl = ClcUrlFactory.createClcUrl(clcUrlBean.getUrl());
    } catch (InvalidClcUrlException e) {
      LOGGER.debug("Failed to parse url", e);
      return false;
    }
    if (!(clcUrl instanceof ClcLocalFileUrl)) {
      return false;
    }
    final ClcLocalFileUrl localFileUrl = (ClcLocalFileUrl) clcUrl;
    final File file = ClcUrlFactory.getFileFrom(localFileUrl);
    if (!file.exists()) {
      return false;
    }
    return true;
  }

  enum CompressionType {
    ZIP(".zip"),
    GZIP(".gz"),
    BZIP2(".bz2"),
    NONE("");

    public final String extension;

    /** @param extension initialized extension */
    CompressionType(String extension) {
      // getCompressionType lowercases the file name with the default locale and compares it to
      // these extensions. These asserts keep every extension lowercase in both Locale.US and the
      // default locale, so a locale-specific case mapping cannot break the comparison.
      assert extension.length() == 0 || extension.charAt(0) == '.' : extension;
      assert extension.equals(extension.toLowerCase(Locale.US)) : extension;
      assert extension.equals(extension.toLowerCase()) : extension;
      this.extension = extension;
    }
  }
}
