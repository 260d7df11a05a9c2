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

/**
 * Utility methods for file downloads: splitting download locations, creating
 * local temporary files and verifying downloaded files.
 */
public final class DownloadUtil {

    /**
     * Prevent public instantiation.
     */
    private DownloadUtil() {
    }

    /**
     * Maximum number of times to retry a download after an IO error has happened.
     */
    public static final int DOWNLOAD_IO_ERROR_RETRY_COUNT = 2;

    /**
     * Sleep 10 seconds before re-trying download due to an IO error.
     */
    public static final int DOWNLOAD_IO_ERROR_RETRY_SLEEP = 10 * 1000;

    /**
     * The default timeout used for FTP downloads.
     */
    public static final int FTP_TIMEOUT = 60;


    /**
     * Extract the host portion of a download URL.
     * 
     * @param location the download URL.
     * @return the host portion of <code>location</code>.
     */
    public static String host(final String location) {
        // The location is "host/path" with no scheme, e.g. "host/dir/f.gz" gives "host". A
        // location without '/' throws StringIndexOutOfBoundsException.
        return location.substring(0, location.indexOf('/'));
    }

    /**
     * Extract the directory portion of a download.
     *
     * <p>
     * If the location has no directory portion, <tt>.</tt> is returned.
     * </p>
     * 
     * @param location the download URL.
     * @return the directory portion of <code>location</code>.
     */
    public static String directory(final String location) {
        // "host/f" has no directory and gives ".". "host/a/b/f" gives "a/b".
        if (StringUtils.countMatches(location, "/") < 2) {
            return ".";
        }
        return location.substring(location.indexOf('/') + 1, location.lastIndexOf('/'));
    }

    /**
     * Create local (temporary) file for downloading remote source to.
     * 
     * <p>
     * The file will be deleted when the JVM exits.
     * </p>
     * 
     * @param remoteLocation the remote location. Only the filename part is used.
     * @param prefix the prefix to use for the local file.
     * @return the local file.
     */
    public static File localFile(final String remoteLocation, final String prefix) {
        try {
            final String name = filename(remoteLocation);
            // Only ".gz" names are replaced using prefix. Any other remote name is used unchanged
            // and prefix is ignored.
            final File ret = new File(FileUtil.getTempDir(), findNewName(prefix, name));
            // The file is removed only when the JVM exits, not when the download ends.
            ret.deleteOnExit();
            return ret;
        } catch (IOException e) {
            // IOException here is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Extract file name from a remote location.
     * 
     * @param location the remote location.
     * @return the filename part of <code>location</code>.
     */
    public static String filename(final String location) {
        // A location without '/' is returned whole.
        return location.substring(location.lastIndexOf('/') + 1);
    }

    private static final List<String> SUFFIXES = Arrays.asList(".gz");

    /**
     * Examples with prefix "tmp": "d.fa.gz" gives "tmp.fa.gz", "d.gz" gives "tmp.gz", and "d.fa"
     * gives "d.fa".
     */
    private static String findNewName(final String prefix, final String fileLoc) {
         // remove the .gz suffix
        String newLoc = fileLoc;
        for (String suffix : SUFFIXES) {
            if (fileLoc.endsWith(suffix)) {
                newLoc = newLoc.substring(0, newLoc.length() - suffix.length());
                // Searches the name with ".gz" removed, so only its last extension is kept:
                // "a.b.fa.gz" gives "tmp.fa.gz".
                final int index = newLoc.lastIndexOf('.');
                if (index > -1) {
                   final String ext = newLoc.substring(index, newLoc.length());
                   return prefix + ext + suffix;
                } else {
                   return prefix + suffix;
                }
            }
        }
        return fileLoc;
   }

    
    /**
     * Create MD5 hash of the contents of a file.
     *
     * @param f the file to calculate MD5 sum based on.
     * @return MD5 sum of <code>f</code>, <code>null</code> is something went wrong.
     */
    public static String md5(File f)  {
        try (FileInputStream stream = new FileInputStream(f)) {
            byte buff[] = new byte[8192];
            int read;
            MessageDigest md = MessageDigest.getInstance("MD5");
            while ((read = stream.read(buff)) > 0) {
                md.update(buff, 0, read);
            }
            // Hex.encodeHex produces lowercase hex, and verifyDownload compares
            // case-insensitively.
            return new String(Hex.encodeHex(md.digest()));
        } catch (NoSuchAlgorithmException e) {
            // Any failure returns null. equalsIgnoreCase(null) is false, so verification then
            // fails.
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     *
     * @param source the source of the download. This contains information used to verify the output.
     * @param f the downloaded file.
     * @param tr the target to send messages to (errors, info, etc).
     * @return <code>true</code> if <code>f</code> seems to be a valid download, based on <code>source</code>;
     *          <code>false</code> otherwise.
     */
    public static boolean verifyDownload(final FileSource source,
                                         final File f,
                                         final Target<String> tr) {
        // Checks run in order (existence, size, MD5), and the first failure returns false. tr may
        // be null, in which case nothing is reported.
        if (!f.exists()) {
            if (tr == null) {
                return false;
            }
            tr.put("Downloaded file not found:" + f.toString());
            return false;
        }
        // A negative size means the size is unknown, so the check is skipped.
        if (source.getSize() >= 0) {
            if (f.length() != source.getSize()) {
                if (tr == null) {
                    return false;
                }
                tr.put(String.format("The size of downloaded file (%d) was different than expected (%d)",
                                     f.length(), source.getSize()));
                return false;
            }
        }
        // The MD5 is checked only when the source supplies one. This reads the whole file.
        if (!Null.isEmpty(source.getMd5())) {
            final String md5 = md5(f);
            if (source.getMd5().equalsIgnoreCase(md5)) {
                return true;
            }
            if (tr == null) {
                return false;
            }
            tr.put(String.format("The md5sum of downloaded file (%s) was different than expected (%s)",
                                 md5, source.getMd5()));
            return false;
        }
        return true;
    }

    /**
     * Determines if a <code>FileSource</code> is compressed.
     *
     * @param s the source object to inspect.
     * @return <code>true</code> if <code>s</code> is gzip compressed (based on file name).
     */
    public static boolean isGzCompressed(final FileSource s) {
        // Either the name or the location ending in ".gz" counts. The match is case-sensitive.
        return s.getName().endsWith(".gz") || s.getLocation().endsWith(".gz");
    }
}
