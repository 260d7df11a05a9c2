/*
 * Downloads a protein structure database archive and unpacks it into a user-chosen folder.
 * calculate first reads a YAML descriptor from a fixed URL, which supplies the archive link,
 * expected size, MD5 checksum, version and date. downloadFileFromURL then reads the whole archive
 * into memory, checks its size and checksum, and writes it to a temporary file. unpackFile reads
 * that gzip-compressed tar and writes each entry under the download location, refusing entry paths
 * that resolve outside it. Download and unpacking report progress through two child activities of
 * the algorithm's activity, and any cached entry for the output path is dropped after unpacking.
 */
package com.zalvevio.progene.base.algo.pdbblastdb;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.structure.base.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.constructor.CustomClassLoaderConstructor;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class DownloadSequenceToStructureDatabaseAlgo extends Algo {

    /**
     * Localization key passed to getString in getName; NAME is the text used when no localized
     * value is found.
     */
    public static final String NAME_KEY = "download_sequence_to_structure_database_name";

    public static final String NAME = "Download 3D Protein Structure Database";
    private static final double VERSION = 1.0;
    public static long algoVersionUID = 136L;
    /**
     * The YAML at this address is loaded into SequenceToStructureDatabaseDownloadInfo, whose link,
     * size, checksum, version and date drive calculate.
     */
    private static final String YAML_URL = "https://plugins.vendor.example/sequence_to_structure/sequence_to_structure.yaml";

    /**
     * Instantiates the DownloadSequenceToStructureDatabaseAlgo.
     *
     * @param applicationContext the ApplicationContext associated with the
     * algorithm
     * @param cl the ClcLocalizable used for localization of the algorithm
     */
    public DownloadSequenceToStructureDatabaseAlgo(ApplicationContext applicationContext, ClcLocalizable cl) {
        super(applicationContext, cl);
    }

    /**
     * Instantiates the DownloadSequenceToStructureDatabaseAlgo.
     *
     * @param applicationContext the ApplicationContext associated with the
     * algorithm
     */
    public DownloadSequenceToStructureDatabaseAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException {
        SequenceToStructureDatabaseDownloadInfo yamlInfo = getFileInformationFromYaml(YAML_URL);
        handler.postStatus(String.format("Downloading database version %s (created: %s)", yamlInfo.getVersion(), yamlInfo.getDate()), this);
        // Throws AlgoWarningException before anything is unpacked if the byte count or checksum
        // differs from the YAML values.
        File tarFile = downloadFileFromURL(yamlInfo.getLink(), yamlInfo.getSize(), yamlInfo.getChecksum());
        tarFile.deleteOnExit();

        handler.postStatus("Successfully downloaded database", this);
        // Parameters are read only after the download has succeeded; the location is treated as a
        // directory, and archive entries are created relative to it.
        DownloadSequenceToStructureDatabaseParameters parameters = new DownloadSequenceToStructureDatabaseParameters(getParameters());
        File outputPath = new File(parameters.downloadLocation.get());
        unpackFile(tarFile, outputPath);

        // Get rid of any old cached file. This way the newly imported file is used
        // from this point on
        SequenceToStructureDatabaseUtils.removeDatabaseEntryFromCache(outputPath.getPath());

        handler.postStatus("Saved database to: " + outputPath.getPath(), this);
        String message = "The database was downloaded to: " + outputPath.getPath() + ".";
        handler.postMessage(message, this);
    }

    /**
     * Builds a SnakeYAML Constructor rooted at SequenceToStructureDatabaseDownloadInfo and loaded
     * through the plugin class loader, so the top-level YAML mapping becomes that type. Any
     * IOException, including a MalformedURLException from the URL constructor, is rethrown as an
     * AlgoWarningException, and the stream is closed on every path.
     */
    static SequenceToStructureDatabaseDownloadInfo getFileInformationFromYaml(String location) throws AlgoWarningException {
        Constructor constructor = new CustomClassLoaderConstructor(SequenceToStructureDatabaseDownloadInfo.class,
                ApplicationContext.PLUGIN_CLASS_LOADER, new LoaderOptions());
        Yaml yaml = new Yaml(constructor);

        InputStream is = null;
        URL url = null;
        try {
            url = new URL(location);
            is = url.openStream();
            SequenceToStructureDatabaseDownloadInfo load = yaml.load(is);
            return load;
        } catch (IOException e) {
            throw new AlgoWarningException("Error reading database information from URL: " + url
                    + ".\n\nPlease check the internet connection and try again. Please contact support if the problem continues.", e);
        } finally {
            IOUtil.silentClose(is);
        }
    }

    /**
     * Buffers the whole response in a byte array, so memory use grows with the archive size, and
     * writes it to disk only after both checks pass. fileSize is the byte count expected from the
     * YAML and also serves as the progress total; expectedMd5 has to be in the form
     * calculateMd5Checksum produces.
     */
    File downloadFileFromURL(String url, long fileSize, String expectedMd5) throws AlgoWarningException {
        ByteArrayOutputStream os = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            // The weight of 0.9 here and the 0.1 in unpackFile add up to 1.0, splitting the
            // algorithm's progress between downloading and unpacking.
            Activity activity = getActivity().getChildActivity(0.9);
            URL link = new URL(url);
            is = new BufferedInputStream(link.openStream());
            os = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count = 0;
            long totalBytesDownloaded = 0L;

            while ((count = is.read(buffer)) != -1) {
                // Called once per chunk of up to 8192 bytes, so a stop request is noticed between
                // chunks rather than only at the end of the transfer.
                activity.checkStop();
                totalBytesDownloaded += count;
                activity.setProgress(totalBytesDownloaded, fileSize);
                os.write(buffer, 0, count);
            }
            byte[] response = os.toByteArray();

            String md5 = calculateMd5Checksum(response);
            // Both checks must hold: a body of the right length with the wrong hash is rejected,
            // and so is the right hash with a byte count that differs from the YAML size. The
            // exception thrown here is caught by the catch below and rewrapped with the generic
            // message.
            if (!md5.equals(expectedMd5) || fileSize != totalBytesDownloaded) {
                throw new AlgoWarningException("Error downloading database. Please check the internet connection and try again."
                        + "\n\nPlease contact support if the problem continues.");
            }

            // The temp file is marked for deletion when the JVM exits; calculate marks it again
            // after this returns.
            File downloadedFile = File.createTempFile("sequenceToStructure", ".tmp");
            downloadedFile.deleteOnExit();
            fos = new FileOutputStream(downloadedFile);
            fos.write(response);
            Logger.dev("Downloaded file: " + downloadedFile.getPath());
            return downloadedFile;
        } catch (Exception e) {
            throw new AlgoWarningException("Error downloading database. Please check the internet connection and try again."
                    + "\n\nIf the problem continues please contact support.", e);
        } finally {
            IOUtil.silentClose(os);
            IOUtil.silentClose(is);
            IOUtil.silentClose(fos);
        }
    }

    /**
     * Streams the gzip-compressed tar and copies each entry's bytes into a file under outputPath.
     * read on the tar stream returns -1 at the end of the current entry, so the inner loop stops
     * at each entry boundary. Progress is the running sum of entry sizes divided by the total from
     * getTarTotalSize. Any failure, including an entry path outside outputPath, is rethrown as
     * AlgoException.
     */
    void unpackFile(File tarFile, File outputPath) throws AlgoException {
        TarArchiveInputStream bis = null;
        Activity activity = getActivity().getChildActivity(0.1);
        try {
            bis = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(tarFile)));
            TarArchiveEntry tarEntry = bis.getNextTarEntry();
            // Opens and scans the archive a second time to get the progress total before any entry
            // is written.
            long totalSize = getTarTotalSize(tarFile);
            long accumulatedSize = 0;
            while (tarEntry != null) {

                // The declared entry size is cast to int, so the buffer size depends on the entry
                // being smaller than Integer.MAX_VALUE bytes.
                byte[] buffer = new byte[(int) tarEntry.getSize()];
                int read = 0;
                BufferedOutputStream fos = null;
                try {
                    // Each entry name goes through resolveEntryFile before a file is created for
                    // it.
                    fos = new BufferedOutputStream(new FileOutputStream(resolveEntryFile(outputPath, tarEntry.getName())));
                    while ((read = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                    }
                } finally {
                    // Closed after each entry, which flushes the buffered bytes before the next
                    // entry is read.
                    IOUtil.silentClose(fos);
                }
                accumulatedSize += tarEntry.getSize();
                activity.setProgress(accumulatedSize, totalSize);
                tarEntry = bis.getNextTarEntry();
            }
        } catch (Exception e) {
            throw new AlgoException("Failed to handle database after download", e);
        } finally {
            IOUtil.silentClose(bis);
        }
    }

    /**
     * Rejects entry names whose canonical path leaves outputPath. Path.startsWith compares whole
     * name components: with base /data/db, the entry "../db2/x" resolves to /data/db2/x and fails,
     * while "sub/x" passes. The returned file is the non-canonical one built from outputPath and
     * the name.
     */
    private static File resolveEntryFile(File outputPath, String entryName) throws IOException {
        File entryFile = new File(outputPath, entryName);
        File base = outputPath.getCanonicalFile();
        File target = entryFile.getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("Archive entry is outside of the output directory: " + entryName);
        }
        return entryFile;
    }

    /**
     * Sums the declared sizes of all entries without reading their contents; unpackFile uses the
     * sum as its progress denominator.
     */
    static long getTarTotalSize(File f) throws Exception {
        TarArchiveInputStream is = null;
        try {
            is = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(f)));
            TarArchiveEntry tarEntry = is.getNextTarEntry();
            long totalFilesize = 0;
            while (tarEntry != null) {
                long fileSize = tarEntry.getSize();
                totalFilesize += fileSize;
                tarEntry = is.getNextTarEntry();
            }
            return totalFilesize;
        } catch (Exception e) {
            throw e;
        } finally {
            IOUtil.silentClose(is);
        }
    }

    /**
     * Produces the MD5 digest as lowercase hexadecimal. Sign 1 makes the BigInteger non-negative,
     * and leading zero digits are not written, so a digest whose first byte is 0x0f gives 31
     * characters instead of 32. NoSuchAlgorithmException is wrapped in a plain Exception.
     */
    static String calculateMd5Checksum(byte[] sum) throws Exception {
        String result = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(sum);
            byte[] md5sum = md5.digest();
            BigInteger bi = new BigInteger(1, md5sum);
            result = bi.toString(16);
            return result;
        } catch (NoSuchAlgorithmException ex) {
            throw new Exception(ex);
        }
    }

    /**
     * Takes the base default object and lets the parameter interpreter fill in defaults for its
     * keys, so the default download location is defined by the interpreter's key.
     */
    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters result = super.createNewDefaultParameterObject();
        new DownloadSequenceToStructureDatabaseParameters(result).setToDefault();
        return result;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new DownloadSequenceToStructureDatabaseParameters(parameters);
    }

    /**
     * canWrite also returns false when the path does not exist, so a missing folder is reported
     * with the same message as one that lacks write permission.
     */
    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        DownloadSequenceToStructureDatabaseParameters parameters = new DownloadSequenceToStructureDatabaseParameters(getParameters());
        File downloadLocation = new File(parameters.downloadLocation.get());
        if (!downloadLocation.canWrite()) {
            problems.put("Cannot download database to provided output directory: " + downloadLocation.getPath() + ". Please check file permissions.");
        }
    }

    @Override
    public String getName() {
        return getString(NAME_KEY, NAME);
    }

    @Override
    public String getClassKey() {
        return "download_sequence_to_structure_db";
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public boolean isSuspendable() {
        return true;
    }
}
