/*
 * Checks that file sources are reachable and records each one's resolved location, size and
 * last-modified time, resolving wildcard file names against directory listings. pingSources keeps
 * one result slot per source, in input order, and runs repeated passes. Each pass groups the
 * still-unresolved sources by host, splits them into FTP and everything else, and hands each
 * host's group to pingFtpHost or pingUrl. Results come back by position and are written into the
 * shared map. A source resolved during a failed pass is therefore not probed again. A null result
 * marks a wildcard with no match.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.util.MapOfLists;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PingFileSource {

    /**
     * Implemented by pingFtpHost and pingUrl. The returned results are matched to the given
     * sources by position.
     */
    interface PingFunction {
        <T extends FileSource> List<CheckedFileSource<T>> ping(String host, Iterable<T> sources) throws Exception;
    }

    private PingFileSource() {
        // not visible
    }

    /**
     * Makes up to tries passes, sleeping timeBeforeTryingAgain milliseconds between passes but not
     * after the last. The first pass without an exception returns every slot, including nulls for
     * unmatched wildcards; otherwise the last pass's exception is rethrown. For example, tries 3
     * with a 1000 ms wait means at most three passes and two seconds of sleep.
     */
    public static <T extends FileSource> List<CheckedFileSource<T>> pingSources(Iterable<T> sources, long tries,
            long timeBeforeTryingAgain) throws Exception {
        // LinkedHashMap keeps input order for the returned list, and sources equal to one another
        // share one slot.
        Map<T, CheckedFileSource<T>> resultsBySource = new LinkedHashMap<>();
        for (T source : sources) {
            resultsBySource.put(source, null);
        }
        Exception exceptionGotOnTry = null;
        for (int tryNum = 0; tryNum < tries; tryNum++) {
            // Reset on each pass so that only the latest failure decides whether the pass
            // succeeded.
            exceptionGotOnTry = null;
            try {
                ping(resultsBySource);
            } catch (Exception e) {
                exceptionGotOnTry = e;
            }
            if (exceptionGotOnTry == null) {
                return new ArrayList<>(resultsBySource.values());
            }
            if (tryNum + 1 < tries) {
                Thread.sleep(timeBeforeTryingAgain);
            }
        }
        throw exceptionGotOnTry;
    }

    private static final <T extends FileSource> void ping(Map<T, CheckedFileSource<T>> resultsBySource)
            throws Exception {
        // sort them into FTP and HTTP
        MapOfLists<String, T> ftpHosts = MapOfLists.createEmpty();
        MapOfLists<String, T> httpHosts = MapOfLists.createEmpty();
        for (Map.Entry<T, CheckedFileSource<T>> e : resultsBySource.entrySet()) {
            // Sources already resolved in an earlier pass are skipped.
            if (e.getValue() != null) {
                continue;
            }
            T s = e.getKey();
            String host = DownloadUtil.host(s.getLocation());
            // Only the exact protocol string ftp goes to FTP; http, https, file and any other
            // protocol go through pingUrl.
            if (s.getProtocol().equals("ftp")) {
                ftpHosts.add(host, s);
            } else {
                httpHosts.add(host, s);
            }
        }
        pingHosts(resultsBySource, ftpHosts, PingFileSource::pingFtpHost);
        pingHosts(resultsBySource, httpHosts, PingFileSource::pingUrl);
    }

    private static final <T extends FileSource> void pingHosts(Map<T, CheckedFileSource<T>> resultsBySource,
            MapOfLists<String, T> hosts, PingFunction pingFunc) throws Exception {
        for (Map.Entry<String, List<T>> e : hosts.asMap().entrySet()) {
            List<T> sources = e.getValue();
            try {
                // Entry i of the results belongs to the i-th source in this host's group.
                List<CheckedFileSource<T>> results = pingFunc.ping(e.getKey(), sources);
                for (int i = 0; i < results.size(); i++) {
                    resultsBySource.put(sources.get(i), results.get(i));
                }
            } catch (Exception ex) {
                // The first failing host aborts the pass, so later hosts stay unprobed until the
                // next try; results already stored are kept.
                throw new Exception("Failed to connect to " + e.getKey(), ex);
            }
        }
    }

    /**
     * Resolves each source by sending a HEAD request for it, follows up to five redirects itself,
     * and reads size and last-modified from the final response headers. Local file sources without
     * wildcards are answered from the filesystem instead.
     */
    private static final <T extends FileSource> List<CheckedFileSource<T>> pingUrl(String host, Iterable<T> sources)
            throws Exception {
        List<CheckedFileSource<T>> result = new ArrayList<>();
        // Holds directory listings fetched for wildcard lookups, keyed by directory and reused
        // across the sources on this host.
        Map<String, String[]> cachedFolder = new HashMap<>();
        HttpClient redirectingClient = HttpClients.getFollowRedirectsClient();
        // The HEAD requests use this client, and the loop below reads the Location header of each
        // 3xx response itself.
        HttpClient noRedirectsClient = HttpClients.getNeverFollowRedirectsClient();

        for (T source : sources) {
            String protocol = source.getProtocol();

            String directory = DownloadUtil.directory(source.getLocation());
            String filename = DownloadUtil.filename(source.getLocation());
            int port = DownloadUtil.port(source.getLocation());
            if (!filename.contains("*") && !filename.contains("[")) {
                // For file sources the length and modification time come from the filesystem, with
                // no network call.
                if ("file".equals(protocol)) {
                    File file = new File(source.getLocation());
                    result.add(new CheckedFileSource<>(source, source.getLocation(), file.length(), file.lastModified()));
                    continue;
                } // else merely ping empty body
            } else { // wildcard filename: look it up in the directory listing

                // Only * is translated; other characters keep their regex meaning, so [ opens a
                // character class and . matches any character. For example, data_*.gz becomes
                // data_(.*?).gz, which matches data_v2.gz.
                Pattern pattern = Pattern.compile(filename.replace("*", "(.*?)"));
                if (!cachedFolder.containsKey(directory)) {
                    URL url = port >= 0 ? new URL(protocol, host, port, "/" + directory)
                                        : new URL(protocol, host, "/" + directory);
                    HttpRequest request = HttpRequest.newBuilder().uri(url.toURI()).GET().build();
                    // The listing is fetched by GET and split on each href=" marker, so every
                    // piece after the first begins with a linked name.
                    String content = redirectingClient.send(request, HttpResponse.BodyHandlers.ofString()).body();
                    cachedFolder.put(directory, StringUtils.splitByWholeSeparator(content, "href=\""));
                }

                String[] possibleFileNames = cachedFolder.get(directory);
                boolean matchFound = false;
                // Piece 0 is the text before the first link and is skipped. Each name runs to the
                // next quote, an empty name is ignored, and the first name matching the pattern is
                // kept.
                for (int i = 1; (i < possibleFileNames.length) && !matchFound; i++) {
                    final int endFileNameIndex = possibleFileNames[i].indexOf('"');
                    if (endFileNameIndex > 0) {
                        filename = possibleFileNames[i].substring(0, endFileNameIndex);
                        matchFound = pattern.matcher(filename).matches();
                    }
                }
                if (!matchFound) {
                    // An unmatched wildcard yields a null slot rather than an error.
                    result.add(null);
                    continue;
                }
            }

            URL url = null;
            HttpResponse<Void> response = null;
            // Sends at most six HEAD requests: the initial one plus five redirects.
            for (int redirects = 0; redirects <= 5; redirects++) {
                url = port >= 0 ? new URL(protocol, host, port, "/" + directory + "/" + filename)
                                : new URL(protocol, host, "/" + directory + "/" + filename);
                HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(url.toURI()).method("HEAD", HttpRequest.BodyPublishers.noBody());
                if (source instanceof Http11OnlyFileSource) {
                    requestBuilder.version(HttpClient.Version.HTTP_1_1);
                }
                response = noRedirectsClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.discarding());
                int httpResponseCode = response.statusCode();
                // Codes 300 to 307, except 304 and 306, are treated as redirects. Any other code,
                // including 308, ends the loop with this response.
                if (httpResponseCode < 300 || httpResponseCode > 307 || httpResponseCode == 306 || httpResponseCode == 304) {
                    break;
                }
                // redirect
                Optional<String> location = response.headers().firstValue("Location");
                if (!location.isPresent()) {
                    break;
                }
                // The Location value is parsed as an absolute URL. The next request is rebuilt
                // from its protocol, host, port, directory and file name.
                URL locationUrl = new URL(location.get());
                protocol = locationUrl.getProtocol();
                host = locationUrl.getHost();
                directory = DownloadUtil.directory(locationUrl.getPath());
                filename = DownloadUtil.filename(locationUrl.getPath());
                // getPort returns -1 when the URL has no port, which selects the constructor
                // without one.
                port = locationUrl.getPort();
                url = null;
                response = null;
            }

            if (response == null) {
                return result;
            }

            // A missing Content-Length gives a size of -1.
            long size = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            long lastModified = parseLastModified(response.headers().firstValue("Last-Modified"));
            // The recorded location has no scheme and reflects any redirect. Its form is
            // host:port/directory/filename, or host/directory/filename when no port is set.
            String actualLocation = port >= 0 ? String.format("%s:%d/%s/%s", host, port, directory, filename)
                                              : String.format("%s/%s/%s", host, directory, filename);
            result.add(new CheckedFileSource<>(source, actualLocation, size, lastModified));
        }
        return result;
    }
    
    /**
     * Returns 0 when the header is missing or the default date-time format cannot parse it.
     */
    private static long parseLastModified(Optional<String> header) {
        if (header.isEmpty()) {
            return 0L;
        }
        try {
            return DateFormat.getDateTimeInstance().parse(header.get()).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    private static final <T extends FileSource> List<CheckedFileSource<T>> pingFtpHost(String host, Iterable<T> sources)
            throws Exception {
        // Logs in anonymously with an empty password.
        return pingFtpHost(host, sources, "anonymous", "");
    }

    private static final <T extends FileSource> List<CheckedFileSource<T>> pingFtpHost(String host, Iterable<T> sources,
            String username, String password) throws Exception {
        List<CheckedFileSource<T>> result = new ArrayList<>();
        Map<String, FTPFile[]> cachedFolder = new HashMap<>();
        FTPClient client = new FTPClient();
        FtpDownload.setProxyInformation(client);
        // One connection and login per host is shared by all of that host's sources.
        client.connect(host);
        try {
            client.login(username, password);
            for (T source : sources) {
                // Directories are resolved from the server root.
                String directory = "/" + DownloadUtil.directory(source.getLocation());
                String filename = DownloadUtil.filename(source.getLocation());
                if (filename.contains("*") || filename.contains("[")) {
                    // extract the filename from the actual listing.
                    FTPFile match = null;
                    int nmatches = 0;
                    Pattern pattern = Pattern.compile(filename.replace("*", "(.*?)"));
                    FTPFile[] files;
                    // Each directory is listed once; later wildcard lookups in it reuse the cached
                    // listing without changing directory.
                    if (!cachedFolder.containsKey(directory)) {
                        client.changeDirectory(directory);
                        files = client.list();
                        cachedFolder.put(directory, files);
                    } else {
                        files = cachedFolder.get(directory);
                    }
                    // Every entry is checked and the last match wins; nmatches is only tested for
                    // zero.
                    for (FTPFile ftpFile : files) {
                        Matcher matcher = pattern.matcher(ftpFile.getName());
                        if (matcher.matches()) {
                            nmatches++;
                            match = ftpFile;
                        }
                    }
                    if (nmatches == 0) {
                        result.add(null);
                        continue;
                    }

                    long size = match.getSize();
                    Date lastModified = match.getModifiedDate();
                    String actualLocation = host + directory + "/" + match.getName();
                    result.add(new CheckedFileSource<>(source, actualLocation, size, lastModified));

                } else { // simple case
                    // Exact names query size and modification date on the server directly, and any
                    // error here fails the whole host.
                    client.changeDirectory(directory);
                    long size = client.fileSize(filename);
                    Date lastModified = client.modifiedDate(filename);
                    String actualLocation = host + directory + "/" + filename;
                    result.add(new CheckedFileSource<>(source, actualLocation, size, lastModified));
                }

            }
        } finally {
            try {
                // Disconnects with QUIT first; if that raises FTPException, the connection is
                // dropped without QUIT.
                client.disconnect(true);
            } catch (FTPException ex) { // clean disconnect failed, close the connection without QUIT
                client.disconnect(false);
            }
        }
        return result;
    }
}
