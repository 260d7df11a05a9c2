/*
 * Exports one object in the native CLC container format. The object is first written to a
 * temporary directory, packed files can then be decompressed, and the result is streamed into the
 * output. getParameters stores its result in a field that doExport reads to decide on conversion.
 * Conversion therefore happens only when getParameters ran on the same instance before doExport
 * and maximize compatibility is on. Progress is split into child activities: 0.2 for the container
 * export, 0.6 for conversion when any file needs it, and the rest for copying.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ClcExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.persistence.file.PackedFileImpl;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Export a copy of a CLC object. All data is retained.
 *
 */
public class ClcObjectExportPlugin extends ExportPlugin {

	public static final String CLASS_KEY = "clc";
	/**
	 * Null until getParameters runs; while null, checkForConversion returns an empty list and no
	 * decompression happens.
	 */
	private ClcExportAlgoParameters clcParameters = null;

	// See parent class documentation
	public boolean canExport(final Class<?>[] objectTypes) {

		// check that exactly one single object type is set
		objecttest:
		{

			// Every break out of the labelled block falls through to the final return false, so
			// the ClcObject check is the only way to return true.
			if (objectTypes == null || objectTypes.length != 1) {
				break objecttest;
			}

			// the single object type
			final Class<?> objectType = objectTypes[0];

			// folders and file objects are not exported by this plugin
			if (FolderObject.class.isAssignableFrom(objectType)) {
				break objecttest;
			}
			if (FileObject.class.isAssignableFrom(objectType)) {
				break objecttest;
			}

			// otherwise, see if it can be  cast to the requested class
			if (ClcObject.class.isAssignableFrom(objectType)) {
				return true;
			}
		}

		// no
		return false;
	}

	// See parent class documentation
	public ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[]{CLASS_KEY}, "CLC (." + CLASS_KEY + ")");
	}

	/**
	 * Export the first object to a temporary file and copy it to the stream.
	 *
	 * @throws IOException Any IO exception.
	 */
	public boolean doExport(final ClcObject[] objects,
			final BufferedOutputStream stream,
			final Map<String, Object> properties,
			final Activity act)
			throws IOException, PersistenceException, InterruptedException {

		final ClcObject model = objects[0];
		final File tempDir = FileUtil.getTempDir();
		File resFile = ContainerUtils.export(model, tempDir, act.getChildActivity(0.2));
		// Registered for deletion at JVM exit as well as by the cleanup in the finally block.
		resFile.deleteOnExit();
		List<File> filesToConvert = checkForConversion(resFile, clcParameters);
		if (filesToConvert.size() > 0) {
			convert(filesToConvert, act.getChildActivity(0.6));
		}
		// The length is read after conversion, so progress follows the decompressed size; for an
		// empty file read returns -1 at once and the division in the loop never runs.
		long size = resFile.length();
		long done = 0;
		// 128 << 10 = 131072 bytes, a 128 KiB copy buffer.
		final byte[] buffer = new byte[128 << 10];
		// The weights add up to 1.0: 0.2 + 0.6 + 0.2 with conversion, and 0.2 + 0.8 without it.
		final Activity copyToStream = act.getChildActivity(filesToConvert.size() > 0 ? 0.2 : 0.8);
		try (final FileInputStream inStream = new FileInputStream(resFile)) {
			int len;
			act.setCurrentActivity("Copying " + resFile.getName());
			while ((len = inStream.read(buffer)) != -1) {
				stream.write(buffer, 0, len);
				done += len;
				copyToStream.setProgress((double) done / size);
				// checkStop lets a cancelled activity abort between buffer writes; the finally
				// block still removes the temporary directory.
				copyToStream.checkStop();
			}
		} finally {
			// The directory is emptied first because File.delete removes only empty directories.
			FileUtil.deleteContents(tempDir);
			tempDir.delete();
		}
		return true;
	}

	/**
	 * Recurses into directories and collects each file whose packed header reports compression
	 * enabled. It returns an empty list when the parameters are null or the maximize compatibility
	 * flag is false, and the flag is unboxed through a Boolean cast.
	 */
	public static List<File> checkForConversion(File resFile, ClcExportAlgoParameters clcParameters) throws IOException {
		final List<File> filesToConvert = new ArrayList<File>();
		if (clcParameters != null) {
			if ((Boolean) clcParameters.maximizeCompatibility.get()) {
				if (resFile.isDirectory()) {
					final File[] files = resFile.listFiles();
					for (final File file : files) {
						filesToConvert.addAll(checkForConversion(file, clcParameters));
					}
				} else {

					// try-with-resources closes the packed file before convert later decompresses
					// the same file.
					try (final PackedFileImpl packedFile = PackedFileImpl.getPackedFile(resFile)) {

						if (packedFile.isCompressionEnabledInThisFile()) {
							filesToConvert.add(resFile);
						}
					}
				}
			}
		}
		return filesToConvert;
	}

	public static void convert(List<File> filesToConvert, Activity activity) throws IOException, InterruptedException, PersistenceException {
		// Each file's child activity is weighted by its share of the total length; for example,
		// files of 300 and 100 bytes get 0.75 and 0.25.
		long totalLength = 0;
		for (File resFile : filesToConvert) {
			totalLength += resFile.length();
		}
		for (File resFile : filesToConvert) {
			try {
				PackedFileImpl.decompressFile(resFile, activity.getChildActivity((double) resFile.length() / totalLength));
			} catch (ClassNotFoundException e) {
				// Rethrown as PersistenceException so that callers see only the declared checked
				// exceptions.
				throw new PersistenceException("Could not convert file to old format", e);
			}
		}
	}

	public ExportAlgoParameters getParameters(AlgoParameters parameters) {
		ClcExportAlgoParameters ret = new ClcExportAlgoParameters(parameters);
		clcParameters = ret;
		return ret;
	}

	// See parent class documentation
	public double getVersion() {
		return 1.1;
	}

	// See parent class documentation
	public String getName() {
		return "CLC";
	}

	// See parent class documentation
	public String getDescription() {
		return "Export data in rich CLC format. All information and folder structure is retained";
	}

	// See parent class documentation
	public String getClassKey() {
		return CLASS_KEY;
	}
}
