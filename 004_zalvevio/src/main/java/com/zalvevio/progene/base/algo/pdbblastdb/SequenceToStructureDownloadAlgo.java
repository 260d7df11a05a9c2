/*
 * Downloads a sequence-to-structure database and installs it in a chosen directory. It reads a
 * YAML descriptor, downloads the archive it names fully into memory, checks its MD5 checksum and
 * length, and writes it to a temp file. It then extracts the gzipped tar into the chosen directory
 * and invalidates the cache entry for that directory, so the next load reads the new file.
 * Progress is split between two child activities: 0.9 for the download and 0.1 for extraction. The
 * annotations mark the algo as streaming and limit it to one thread.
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
import org.yaml.snakeyaml.constructor.CustomClassLoaderConstructor;

@Streaming
@NonExclusive(maxThreads = 1, minThreads = 1)
public class SequenceToStructureDownloadAlgo extends Algo {

	/**
	 * Key for the localized name lookup in getName, which falls back to DISPLAY_NAME.
	 */
	public static final String NAME_KEY = "download_sequence_to_structure_database_name";

	public static final String DISPLAY_NAME = "Download 3D Protein Structure Database"; 
	public static long REVISION = 136;
	
	public SequenceToStructureDownloadAlgo(ApplicationContext context, ClcLocalizable _namer) {
		super(context, _namer);
	}

	public SequenceToStructureDownloadAlgo(ApplicationContext context) {
		this(context, null);
	}	

	@Override
	public void calculate(OutputHandler handler, CallableExecutor executor) throws AlgoException {

		// The descriptor supplies the version, date, link, size and checksum used below.
		SequenceToStructureDatabaseDownloadInfo dbInfo = fetchDatabaseInfo("http://plugins.example/sequence_to_structure/sequence_to_structure.yaml");

		handler.postStatus(String.format("Downloading database version %s (created: %s)", dbInfo.getVersion(), dbInfo.getDate()), this);
		
		File downloadedFile = downloadToTempFile(dbInfo.getLink(), dbInfo.getSize(), dbInfo.getChecksum());
		downloadedFile.deleteOnExit();
		
		handler.postStatus("Successfully downloaded database", this);
		DownloadSequenceToStructureDatabaseParameters params = new DownloadSequenceToStructureDatabaseParameters(getParameters());
		
		// The parameter holds a path string; the cast fails if another type is stored there.
		final File outputDir = new File((String) params.downloadLocation.get());
				
		extractArchive(downloadedFile, outputDir);
		
		// The cache key here is outputDir.getPath(), so the entry is dropped only if loadDatabase
		// was called with the same string.
		SequenceToStructureDatabaseCache.invalidate(outputDir.getPath());
		
		handler.postStatus("Saved database to: " + outputDir.getPath(), this);
		handler.postMessage("The database was downloaded to: " + outputDir.getPath() + ".", this);
	}

	static SequenceToStructureDatabaseDownloadInfo fetchDatabaseInfo(String location) throws AlgoWarningException {
		// Builds the YAML root object as SequenceToStructureDatabaseDownloadInfo, resolving
		// classes through the plugin class loader.
		CustomClassLoaderConstructor constructor = new CustomClassLoaderConstructor(SequenceToStructureDatabaseDownloadInfo.class, ApplicationContext.PLUGIN_CLASS_LOADER, new LoaderOptions());
		Yaml yaml = new Yaml(constructor);
		
		InputStream is = null;
		URL url = null;
		try {
			url = new URL(location);
			is = url.openStream();
			
			return yaml.load(is);

		} catch (IOException e) {
			// A MalformedURLException is also an IOException and is caught here; url is then still
			// null in the message.
			throw new AlgoWarningException("Error reading database information from URL: " + url + ".\n\nPlease check the internet connection and try again. Please contact support if the problem continues.", e);
		} finally {
			// Also runs on success, after load has read the stream.
			IOUtil.silentClose(is);
		}
	}
	
	/**
	 * Downloads the file corresponding to the passed URL to a temporary file.
	 * In case of connection errors or if the MD5 checksum or the length of the
	 * downloaded content does not match the expected values an exception is thrown.
	 * 
	 * @param expectedChecksum MD5 checksum
	 * @return the downloaded file
	 * @throws AlgoWarningException
	 */
	File downloadToTempFile(String location, long expectedContentLength, String expectedChecksum) throws AlgoWarningException {

		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		ByteArrayOutputStream baos = null;
		try {
			// The download accounts for 90% of the parent activity's progress.
			Activity childActivity = getActivity().getChildActivity(0.9);

			URL url = new URL(location);
			bis = new BufferedInputStream(url.openStream());

			baos = new ByteArrayOutputStream();

			int size = 8192;
			byte[] buffer = new byte[size];
			long totalReadBytes = 0;
			
			int b;
			// The whole body is buffered in memory before any check, so memory use matches the
			// file size.
			while ((b = bis.read(buffer)) != -1) {
				// Lets the user cancel; the resulting exception is wrapped by the catch at the
				// end.
				childActivity.checkStop();

				totalReadBytes += b;				
				// Example: with an expected size of 20000, the first 8192-byte read reports
				// progress 8192 of 20000.
				childActivity.setProgress(totalReadBytes, expectedContentLength);
				
				baos.write(buffer, 0, b);
			}
			
			byte[] rawContent = baos.toByteArray();
			String actualChecksum = md5Hex(rawContent);
			
			// The checksum is checked first, then the length, and both failures give the same
			// message. The string compare means the expected checksum must match md5Hex's
			// lowercase hex form exactly.
			if (!actualChecksum.equals(expectedChecksum)) {
				throw new AlgoWarningException("Error downloading database. Please check the internet connection and try again.\n\nPlease contact support if the problem continues.");
			}
			if (expectedContentLength != totalReadBytes) { 
				throw new AlgoWarningException("Error downloading database. Please check the internet connection and try again.\n\nPlease contact support if the problem continues.");
			}
			
			// Registered for deletion at JVM exit; calculate registers it again.
			File file = File.createTempFile("sequenceToStructure", ".tmp");
			file.deleteOnExit();
			
			fos = new FileOutputStream(file);
			fos.write(rawContent);
			
			Logger.dev("Downloaded file: " + file.getPath());
			
			return file;

		} catch (Exception e) {
			// Also catches the AlgoWarningExceptions thrown above and wraps them in a new one with
			// a slightly different message.
			throw new AlgoWarningException("Error downloading database. Please check the internet connection and try again.\n\nIf the problem continues please contact support.", e);
		} finally {
			IOUtil.silentClose(baos);
			IOUtil.silentClose(bis);
			IOUtil.silentClose(fos);
		}
	}

	/**
	 * Extracts the contents of a gzipped tar-archive to a specified directory.
	 * The method assumes that the archive has the proper file structure, is not
	 * corrupt.
	 * 
	 * @throws AlgoException on error during extraction
	 */
	void extractArchive(File downloadedArchive, File outputDirectory) throws AlgoException {
		TarArchiveInputStream tarIn = null;

		// Extraction accounts for the remaining 10% of progress.
		Activity childActivity = getActivity().getChildActivity(0.1);

		try {
			// Only the outermost stream is kept and closed in finally; it wraps the gzip and file
			// streams.
			tarIn = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(downloadedArchive)));

			TarArchiveEntry entry = tarIn.getNextTarEntry();
			// Reads the whole archive a second time only to get a total for progress.
			long totalSize = uncompressedSize(downloadedArchive);

			long totalRead = 0L;
			
			while (entry != null) {
				
				long fileSize = entry.getSize();
				
				// The buffer is sized to the entry's declared size, cast to int.
				int size = (int) fileSize;
				byte[] buffer = new byte[size];
				BufferedOutputStream bos = null;
				
				int b;

				try {
					bos = new BufferedOutputStream(new FileOutputStream(resolveEntryFile(outputDirectory, entry.getName())));
					// TarArchiveInputStream.read returns -1 at the end of the current entry, so
					// each loop copies exactly one file.
					while ((b = tarIn.read(buffer)) != -1) {
						bos.write(buffer, 0, b);
					}
				} catch (Exception e) {
					throw e;
				} finally {
					IOUtil.silentClose(bos);
				}
				// Progress uses declared entry sizes, the same unit that uncompressedSize sums.
				totalRead += fileSize;
				childActivity.setProgress(totalRead, totalSize);
				
				entry = tarIn.getNextTarEntry();
			}

		} catch (Exception e) {
			// Any failure is wrapped here, including a path-escape IOException.
			throw new AlgoException("Failed to handle database after download", e);
		} finally {
			IOUtil.silentClose(tarIn);
		}
	}

	/**
	 * Canonicalizes both paths and rejects entries that resolve outside the output directory. For
	 * example, "../x" under "/db" resolves to "/x" and throws IOException.
	 */
	private static File resolveEntryFile(File outputDirectory, String entryName) throws IOException {
		File base = outputDirectory.getCanonicalFile();
		File target = new File(outputDirectory, entryName).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("Archive entry is outside the output directory: " + entryName);
		}
		return target;
	}

	/**
	 * Sums the sizes of all entries in the gzipped tar-archive.
	 * 
	 * @return uncompressed size in bytes
	 * @throws Exception
	 */
	static long uncompressedSize(File downloadedArchive) throws Exception {
		TarArchiveInputStream tarIn = null;

		try {
			tarIn = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(downloadedArchive)));
			
			long totalSize = 0L;
			
			TarArchiveEntry entry = tarIn.getNextTarEntry();
			while (entry != null) {				
				totalSize += entry.getSize();
				entry = tarIn.getNextTarEntry();
			}
			
			return totalSize;
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtil.silentClose(tarIn);
		}
	}
	
	/**
	 * Treats the digest as an unsigned number (signum 1) and renders it in lowercase hex, with no
	 * padding to a fixed width.
	 */
	static String md5Hex(byte[] rawBytes) throws Exception {
		String actualChecksum = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(rawBytes);
			byte[] digest = md.digest();
			BigInteger bigInt = new BigInteger(1, digest);
			actualChecksum = bigInt.toString(16);
		} catch (NoSuchAlgorithmException e) {
			// Wraps the checked exception in a plain Exception.
			throw new Exception(e);
			
		} 	
		return actualChecksum;
	}
	
	@Override
	public AlgoParameters createNewDefaultParameterObject() {
		AlgoParameters params = super.createNewDefaultParameterObject();
		// Writes the defaults into params through the interpreter view.
		new DownloadSequenceToStructureDatabaseParameters(params).setToDefault();
		return params;
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters aparams) {
		return new DownloadSequenceToStructureDatabaseParameters(aparams);
	}
	
	@Override
	public void checkParametersAndInput(Target<String> problems) {
		super.checkParametersAndInput(problems);
		
		DownloadSequenceToStructureDatabaseParameters params = new DownloadSequenceToStructureDatabaseParameters(getParameters());
		
		// File.canWrite returns false when the path does not exist, so a missing directory is also
		// reported.
		File outFile = new File((String) params.downloadLocation.get());		
		if (!outFile.canWrite()) {
			problems.put("Cannot download database to provided output directory: " + outFile.getPath() + ". Please check file permissions.");
		}
	}

	@Override
	public String getName() {
		return getString(NAME_KEY, DISPLAY_NAME);
	}

	@Override
	public String getClassKey() {
		return "download_sequence_to_structure_db";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}
	
	@Override
	public boolean isSuspendable() {
		return true;
	}
}
