/*
 * Helpers for download code. They split a slash-separated location without a protocol
 * (host/dir/file) into host, directory and filename, pick a temp file to download into, and check
 * a downloaded file against the expected size and md5. The constants hold shared timeout and retry
 * settings.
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

    public static final int FTP_TIMEOUT = 60;
    public static final int DOWNLOAD_IO_ERROR_RETRY_COUNT = 2;
    /**
     * in ms
     */
    public static final int DOWNLOAD_IO_ERROR_RETRY_SLEEP = 10 * 1000;//10 seconds

    private DownloadUtil() {
    }

    /**
     * Compression suffixes that findNewName keeps on the renamed file; only .gz is listed.
     */
    private static final List<String> SUFFIXES = Arrays.asList(".gz");

    public static String host(String location) {
        // Returns the text before the first slash, so "example.org/pub/a.txt" gives "example.org".
        // With no slash, indexOf returns -1 and substring throws.
        return location.substring(0, location.indexOf('/'));
    }

    public static String directory(String location) {
        // With fewer than two slashes there is no directory, so "host/a.txt" gives ".". Otherwise
        // it returns the text between the first and last slash, so "host/pub/data/a.txt" gives
        // "pub/data".
        if (StringUtils.countMatches(location, "/") < 2) {
            return ".";
        } else {
            return location.substring(location.indexOf('/') + 1, location.lastIndexOf('/'));
        }
    }

    public static File localFile(String location, String resultName) {
        try {
            String filename = filename(location);
            // The file takes resultName only when the filename ends in a listed suffix; otherwise
            // it keeps the remote filename. deleteOnExit marks it for removal when the JVM exits.
            File localFile = new File(FileUtil.getTempDir(), findNewName(resultName, filename));
            localFile.deleteOnExit();
            return localFile;
        } catch (IOException ex) {
            // The checked IOException is rethrown wrapped in a RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    public static String filename(String location) {
        // Returns the text after the last slash, or the whole string when there is none, because
        // lastIndexOf then returns -1.
        String filename = location.substring(location.lastIndexOf('/') + 1);
        return filename;
    }

    private static String findNewName(String name, String filename) {
        String oldName = filename;
        for (String suffix : SUFFIXES) {
            if (filename.endsWith(suffix)) {
                // Keeps the last extension before the suffix. With name "result", "data.tar.gz"
                // strips to "data.tar" and gives "result.tar.gz", while "data.gz" gives
                // "result.gz".
                oldName = oldName.substring(0, oldName.length() - suffix.length());
                int dotIndex = oldName.lastIndexOf('.');
                if (dotIndex > -1) {
                    String extensionsOnly = oldName.substring(dotIndex, oldName.length());
                    return name + extensionsOnly + suffix;
                } else {
                    return name + suffix;
                }
            }
        }
        return filename;
    }

    public static String md5(File down) {
        try (FileInputStream finput = new FileInputStream(down)) {
            byte[] buffer = new byte[8192];
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Reads in 8192-byte blocks until read returns -1 at the end of the stream.
            while (true) {
                int read = finput.read(buffer);
                if (read > 0) {
                    md.update(buffer, 0, read);
                } else {
                    break;
                }
            }
            return new String(Hex.encodeHex(md.digest()));
        } catch (NoSuchAlgorithmException | IOException ex) {
            // A read failure or missing MD5 support returns null, and null never equals an
            // expected md5 in verifyDownload.
            return null;
        }
    }

    /**
     * Verifies the download by checking the size and md5sum. Calls with null as
     * a target will only return false if a difference is found
     *
     * @param originSource
     * @param downloadedFile
     * @param downloadProblem
     * @return true if size and md5 is ok, else false.
     */
    public static boolean verifyDownload(FileSource originSource, File downloadedFile, Target<String> downloadProblem) {
        // The checks run in order: existence, then size, then md5. The first failure writes one
        // message to downloadProblem and returns false.
        if (!downloadedFile.exists()) {
            if (downloadProblem != null) {
                downloadProblem.put("Downloaded file not found:" + downloadedFile.toString());
            }
            return false;
        }

        // A negative size, such as the FileSource default of -1, skips the size check.
        if (originSource.getSize() >= 0 && downloadedFile.length() != originSource.getSize()) {
            if (downloadProblem != null) {
                downloadProblem.put(String.format("The size of downloaded file (%d) was different than expected (%d)", downloadedFile.length(), originSource.getSize()));
            }
            return false;
        }

        // The file is hashed only when an expected md5 is set. The comparison ignores case, so an
        // uppercase expected sum matches the lowercase hex from md5().
        if (!Null.isEmpty(originSource.getMd5())) {
            String locallyComputedMD5 = md5(downloadedFile);
            if (!originSource.getMd5().equalsIgnoreCase(locallyComputedMD5)) {
                if (downloadProblem != null) {
                    downloadProblem.put(String.format("The md5sum of downloaded file (%s) was different than expected (%s)", locallyComputedMD5, originSource.getMd5()));
                }
                return false;
            }
        }

        return true;

    }
}
