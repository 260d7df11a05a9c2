/*
 * Checks file sources for size and modification time, retrying whole passes on failure.
 * pingSources keeps a map from each source to its result, starting at null, and ping fills only
 * the null entries. Each non-FTP source is checked through its own URL connection, while FTP
 * sources are grouped by host so each host is checked over one login. Results come back in the
 * order of the given sources.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PingFileSource {

    private PingFileSource() {}

    /**
     * The map is shared across attempts, so a retry only checks entries that are still null. With
     * 3 attempts and 1000 ms, at most three passes run with two one-second pauses, and the
     * exception from the last pass is rethrown.
     */
    public static <T extends FileSource> List<CheckedFileSource<T>> pingSources(
            final Iterable<T> sources,
            final long connectionAttempts,
            final long millisecondsBetweenAttempts) throws Exception {

        // Insertion order keeps the returned list in source order; a source given twice gets a
        // single entry.
        final Map<T, CheckedFileSource<T>> result = new LinkedHashMap<T, CheckedFileSource<T>>();
        for (final T item : sources) {
            result.put(item, null);
        }

        Exception exception = null;
        for (int i = 0; i < connectionAttempts; i++) {
            exception = null;
            try {
                ping(result);
            } catch (final Exception ex) {
                exception = ex;
            }
            if (exception == null) {
                return new ArrayList<>(result.values());
            }
            if ((i + 1) < connectionAttempts) {
                Thread.sleep(millisecondsBetweenAttempts);
            }
        }

        throw exception;
    }

    /**
     * Populate the volatile argument with checked sources. Only the arguments
     * with value null is populated.
     */
    private final static <T extends FileSource> void ping(
            final Map<T, CheckedFileSource<T>> sources) throws Exception {

        // Grouping FTP sources by host means one connection per host, however many files it holds.
        final Map<String, List<T>> ftpHosts = CreateMap.of();
        for (final Map.Entry<T, CheckedFileSource<T>> e : sources.entrySet()) {
            if (e.getValue() != null) {
                continue;
            }
            final T fs = e.getKey();
            if (fs.getProtocol().equals("ftp")) {
                final String host = DownloadUtil.host(fs.getLocation());
                if (!ftpHosts.containsKey(host)) {
                    ftpHosts.put(host, CreateList.of(fs));
                } else {
                    ftpHosts.get(host).add(fs);
                }
            } else {
                // Replacing the value of an existing key is not a structural change to the map, so
                // the iteration over its entry set is not disturbed.
                sources.put(fs, pingUrl(fs));
            }
        }
        for (final Map.Entry<String, List<T>> e : ftpHosts.entrySet()) {
            final List<T> lsrc = e.getValue();
            final List<CheckedFileSource<T>> lchk = pingFtpHost(e.getKey(), lsrc);
            // pingFtpHost yields one result per source in the given order, so results pair with
            // sources by index.
            for (int i = 0; i < lchk.size(); i++) {
                sources.put(lsrc.get(i), lchk.get(i));
            }
        }
    }

    private final static <T extends FileSource> CheckedFileSource<T> pingUrl(
            final T source) throws Exception {

        final String protocol = source.getProtocol();
        final String host = DownloadUtil.host(source.getLocation());
        final String dir = DownloadUtil.directory(source.getLocation());
        final String filename = DownloadUtil.filename(source.getLocation());
        final URL url = new URL(protocol, host, "/" + dir + "/" + filename);
        final URLConnection c = url.openConnection();
        // These calls connect if needed; an unknown length comes back as -1 and an unknown
        // modification time as 0.
        final long s = c.getContentLengthLong();
        final long mod = c.getLastModified();
        return new CheckedFileSource<>(source, source.getLocation(), s, mod);
    }

    private final static <T extends FileSource> List<CheckedFileSource<T>> pingFtpHost(
            final String host, final Iterable<T> sources) throws Exception {
        // Anonymous login with an empty password.
        return pingFtpHost(host, sources, "anonymous", "");
    }

    private final static <T extends FileSource> List<CheckedFileSource<T>> pingFtpHost(
            final String host, final Iterable<T> sources, final String username,
            final String password) throws Exception {
        final List<CheckedFileSource<T>> result = new ArrayList<>();
        // Caches directory listings for this connection, so several wildcard names in one
        // directory need only one listing.
        final Map<String, FTPFile[]> dirFiles = new HashMap<>();

        /**
         * Connect to the ftp host and log in with the given credentials.
         */
        final FTPClient client = new FTPClient();
        FtpDownload.setProxyInformation(client);
        client.connect(host);

        try {
            client.login(username, password);
            for (final T source : sources) {
                final String dir = "/" + DownloadUtil.directory(source.getLocation());
                final String filename = DownloadUtil.filename(source.getLocation());
                if (filename.contains("*")) {
                    final FTPFile[] files;
                    int hits = 0;
                    FTPFile foundFile = null;
                    // Each '*' becomes a lazy any-characters group and the whole name must match,
                    // so 'data_*.gz' matches 'data_2.gz' but not 'old_data_2.gz'.
                    final Pattern pat = Pattern.compile(filename.replace("*", "(.*?)"));
                    if (!dirFiles.containsKey(dir)) {
                        client.changeDirectory(dir);
                        files = client.list();
                        dirFiles.put(dir, files);
                    } else {
                        files = dirFiles.get(dir);
                    }
                    // When several files match, the last one in listing order is used.
                    for (final FTPFile file : files) {
                        if (pat.matcher(file.getName()).matches()) {
                            hits++;
                            foundFile = file;
                        }
                    }
                    // A null result keeps the list aligned with the sources.
                    if (hits == 0) {
                        result.add(null);
                        continue;
                    }
                    final long s = foundFile.getSize();
                    final Date mod = foundFile.getModifiedDate();
                    final String sourceLoc = host + dir + "/" + foundFile.getName();
                    result.add(new CheckedFileSource<>(
                            source, sourceLoc, s, mod));
                } else {
                    // Changing directory for every plain name keeps this independent of where an
                    // earlier listing left the client.
                    client.changeDirectory(dir);
                    final long s = client.fileSize(filename);
                    final Date mod = client.modifiedDate(filename);
                    final String sourceLoc = host + dir + "/" + filename;
                    result.add(new CheckedFileSource<>(
                            source, sourceLoc, s, mod));
                }
            }
        } finally {
            // Passing true sends QUIT before closing, on success and on failure alike.
            client.disconnect(true);
        }
        return result;
    }
}
