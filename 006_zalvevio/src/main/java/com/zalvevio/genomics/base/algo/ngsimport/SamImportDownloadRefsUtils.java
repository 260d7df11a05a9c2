/*
 * Resolves the reference sequences for a SAM/CRAM import. References the user selected as
 * algorithm inputs are collected first. When downloading is enabled, further references that
 * SamTools reports with absolute URIs for the CRAM files are read from a matching local path or
 * copied from their URL into a temporary file. Each fetched file goes to the first import plugin
 * that yields a result, and only nucleotide sequence objects are kept. Temporary downloads are
 * registered with one TemporaryObjectManager per downloadRef call and disposed in its finally
 * block.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.SamTools;
import com.zalvevio.baseimplementation.importplugins.ZipImportPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SamImportDownloadRefsUtils {
    /**
     * Fills the caller's lists in place: selectedRefs receives every input object, downloaded
     * receives the fetched sequences, and references ends as selected followed by downloaded.
     * hosts collects the host of each remote URL contacted. When shouldDownloadReferences is
     * false, cramFiles is not read and only the selected inputs reach references.
     */
    public static void fetchReferences(final List<ClcObject> references, final List<NucleotideSequenceSource> downloaded,
                                       final Set<String> hosts,
                                       final List<File> cramFiles, final List<ClcObject> selectedRefs,
                                       final boolean shouldDownloadReferences,
                                       final Activity activity, final OutputHandler handler, final Algo algo) throws AlgoException, IOException {
        // The iterator is drained fully so that every selected input is known before deciding
        // which references still need fetching.
        final KnownEndIterator<? extends ClcObject> inputObjectsIterator = algo.getInputObjectsIterator();
        while (inputObjectsIterator.hasNext()) {
            selectedRefs.add((ClcObject) inputObjectsIterator.next());
        }
        
        if (shouldDownloadReferences) {
            final Map<String, URI> urilist = new HashMap<>();
            for (final File f : cramFiles) {
                // Entries without a URI, or with a relative one, are skipped. For a name seen in
                // several CRAM files, the later file's URI overwrites the earlier one.
                final Map<String, URI> uris = SamTools.getReferenceSequenceURI(f);
                for (final Map.Entry<String, URI> uriEntry : uris.entrySet()) {
                    if (uriEntry.getValue() == null || !uriEntry.getValue().isAbsolute()) {
                        continue;
                    }
                    urilist.put(uriEntry.getKey(), uriEntry.getValue());
                }
            }
            // Names already covered by a selected reference are dropped, after normalizing with
            // checkReferenceName so they match the keys from the CRAM files. For example, if the
            // files list URIs for chr1 and chr2 and the user selected chr1, only chr2 is fetched.
            for (final ClcObject ref : selectedRefs) {
                final String key = SamTools.checkReferenceName(ref.getName());
                urilist.remove(key);
            }
            // Inverting to URI-to-name means a URI shared by two names is fetched once and keeps
            // just one of the names, whichever the map iteration puts last.
            final Map<URI, String> uriToName = new HashMap<>();
            for (final Map.Entry<String, URI> entry : urilist.entrySet()) {
                uriToName.put(entry.getValue(), entry.getKey());
            }
            handler.postStatus("Downloading " + StringTools.getCountString(uriToName.size(), "file") + ".", algo);
            // The count message is posted even when the count is zero; this extra message then
            // explains why nothing follows.
            if (urilist.isEmpty()) {
                handler.postStatus("Downloading of references was selected, but no reference URIs were found in the input file.", algo);
            }
            downloaded.addAll(downloadRef(uriToName, hosts, activity, algo));
        }

        references.addAll(selectedRefs);
        // downloaded may also hold entries the caller added before this call; they are appended as
        // well.
        if (!downloaded.isEmpty())
            references.addAll(downloaded);
    }
    
    /**
     * Walks each URI once. A URI whose path names an existing regular file is imported in place
     * under the name from the map. Any other URI is fetched over its URL into a temporary file,
     * imported under the URL's file part, and that temporary file is disposed right away. Because
     * stopOnFailure is true here, an import failure ends the loop with an AlgoException.
     */
    public static List<? extends NucleotideSequenceSource> downloadRef(final Map<URI, String> uriToName, final Set<String> hosts, final Activity activity, Algo algo)
            throws AlgoException {
        final TemporaryObjectManager tom = new TemporaryObjectManager();
        final List<NucleotideSequenceSource> results = CreateList.of();
        try {
            try {
                for (final Map.Entry<URI, String> uriAndName : uriToName.entrySet()) {
                    final URI uri = uriAndName.getKey();
                    final String name = uriAndName.getValue();
                    final File localRefFile = new File(uri.getPath());
                    if (localRefFile.exists() && !localRefFile.isDirectory()) {
                        importReferenceFromFile(localRefFile, name, results, true, algo);
                    } else {
                        final URL url = uri.toURL();
                        activity.setCurrentActivity("Downloading file : " + url.getFile());
                        // Progress is set to NaN because copyURLtoFile reports no byte counts
                        // while copying.
                        activity.setProgress(Double.NaN);
                        // The host is recorded before the copy, so it stays in hosts even if the
                        // download then fails.
                        hosts.add(uri.getHost());
                        final FileUtil.TemporaryFileManager tmp = copyURLtoFile(url, tom);
                        importReferenceFromFile(tmp.file, url.getFile(), results, true, algo);
                        tom.disposeCleanupable(tmp);
                    }
                }
                return results;
            }
            catch (final MalformedURLException e) {
                // Raised by uri.toURL. The whole call fails, and any results gathered so far are
                // not returned.
                throw new AlgoException("Can't download files, the URI seems to be invalid");
            }
        }
        finally {
            // Runs on success and failure alike, deleting any temporary download still registered,
            // including one left by a copy or import that threw.
            tom.disposeAll();
        }
    }
    
    /**
     * Tries the suitable plugins in the order the plugin manager returns them and stops at the
     * first one that produces a non-null result. A plugin returning null passes the file on to the
     * next one. When stopOnFailure is false, a plugin that throws one of the caught exceptions is
     * skipped too, and if no plugin succeeds nothing is added and no error is raised.
     */
    public static void importReferenceFromFile(final File file, final String name, final List<NucleotideSequenceSource> results, final boolean stopOnFailure, Algo algo)
            throws AlgoException {

        ApplicationContext context = algo.getApplicationContext();
        final List<ImportPlugin> suitablePlugins = algo.getApplicationContext().getImportPluginManager().findSuitablePlugins(context, new File[]{file});
        // Having no candidate plugin is an error regardless of stopOnFailure.
        if (suitablePlugins.isEmpty()) {
            throw new AlgoException("No plugin available for downloaded file :" + file);
        }
        for (final ImportPlugin ip : suitablePlugins) {
            final Map<String, Object> properties = new HashMap<>();
            properties.put("file", file);
            ClcObject[] result = null;
            try {
                // Archives are unpacked into a temporary directory that must hold exactly one
                // entry. That entry is imported by a recursive call with stopOnFailure false, so a
                // failing inner import is not reported and adds nothing. No other plugin is tried
                // for the archive afterwards.
                if (ip instanceof ZipImportPlugin) {
                    final File tmpDir = FileUtil.getTempDir();
                    FileUtil.openArchiveFile(file, tmpDir);
                    final File[] listFiles = tmpDir.listFiles();
                    if (listFiles == null || listFiles.length == 0) {
                        throw new AlgoException("Download archive files could not be extracted");
                    }
                    if (listFiles.length != 1) {
                        throw new AlgoException("Archive file contains too many references");
                    }
                    final File f = listFiles[0];
                    importReferenceFromFile(f, f.getName(), results, false, algo); // Recursive call
                    FileUtil.deleteDirectory(tmpDir);
                    break;
                }

                try (final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                    // NullActivity is passed, so the plugin reports no progress of its own.
                    result = ip.doImport(bis, name, properties, NullActivity.INSTANCE);
                    if (result != null) {
                        for (final ClcObject obj : result) {
                            if (obj instanceof NucleotideSequenceSource) {
                                final NucleotideSequenceSource nss = (NucleotideSequenceSource) obj;
                                results.add(nss);
                            } else {
                                // Objects that are not nucleotide sequences are disposed at once
                                // rather than returned, since only sequences are collected.
                                TemporaryObjectManager.triggerDispose(obj);
                            }
                        }
                        break;
                    }
                    // A null result means this plugin produced nothing for the file; the stream is
                    // closed and the next plugin is tried.
                    continue;
                }
            } catch (IOException | InterruptedException | PersistenceException | ParseException | RuntimeException e) {
                if (stopOnFailure) {
                    // The cause is not attached; only its localized message is carried over.
                    throw new AlgoException("Can't import download file" + e.getLocalizedMessage());
                }
            }
        }
    }
    
    /**
     * The temporary file is registered with tom before any bytes are read, so it is still removed
     * when tom is disposed even if the connection or copy fails. Errors while reading the stream
     * become an AlgoException wrapping the cause. An IOException from creating the temporary file
     * or from openConnection reaches the outer catch and is reported as a message only.
     */
    public static FileUtil.TemporaryFileManager copyURLtoFile(final URL url, final TemporaryObjectManager tom) throws AlgoException {
        FileUtil.TemporaryFileManager tmp = null;
        try {
            tmp = new FileUtil.TemporaryFileManager("cram_download", getFileExtension(url));
            tom.registerCleanupable(tmp);
            final URLConnection connection = url.openConnection();
            try (final BufferedInputStream bis = new BufferedInputStream(connection.getInputStream()); final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmp.file))) {
                // Copies in fixed-size chunks until read returns -1, writing only the bytes
                // actually read each time.
                final byte[] buffer = new byte[102400];
                int len;
                while ((len = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                return tmp;
            } catch (final IOException e) {
                throw new AlgoException(e);
            }

        } catch (IOException ioe) {
            throw new AlgoException("Could not create temporary file manager. " + ioe.getMessage());
        }
    }
    
    /**
     * Returns the URL's file part from the last occurrence of character code 46 to its end, that
     * character included. If the character does not occur, the whole file part is returned, query
     * included.
     */
    public static String getFileExtension(final URL url) {
        final String name = url.getFile();
        final int index = name.lastIndexOf(46);
        if (index >= 0) {
            return name.substring(index);
        }
        return name;
    }
}
