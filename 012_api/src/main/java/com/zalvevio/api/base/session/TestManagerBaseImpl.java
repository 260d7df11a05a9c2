/*
 * Fetches test input files from a URL prefix, gunzipping and unzipping them into the temp folder,
 * and imports them with import plugins into a private file-system persistence model. It also
 * exports objects to fresh temp files and runs algorithms through SimpleAlgoExecuter, turning
 * their recorded exceptions into one thrown exception. Temp file and folder names come from the
 * shared Random, redrawn until the name is unused, and downloaded or extracted files are marked
 * for deletion at exit. Callers need setApplicationContext before any plugin lookup and setFTPSite
 * before importing, since setFTPSite stores the URL prefix and builds the model that imports are
 * stored in.
 */
package com.zalvevio.api.base.session;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputDataHandler;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class TestManagerBaseImpl extends TestManager {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, TestManagerBaseImpl.class);

	/**
	 * Import plugin for the "clc" key, looked up afresh by each importClcObject call.
	 */
	protected ImportPlugin cfip;

	/**
	 * Prepended to every download URL; until setFTPSite stores a host it stays empty, so URLs are
	 * used as given.
	 */
	protected String urlPrefix = "";

	/**
	 * Shared source for the random numbers in temp file, folder, container and persistence
	 * directory names.
	 */
	protected Random rand = new Random();

	/**
	 * Absolute path of the temp folder, used as the parent of extracted zip folders and export
	 * files; stays null if the constructor could not resolve the temp folder.
	 */
	protected String tmp;

	/**
	 * Persistence model created reflectively by setFTPSite; importWithPluginLocal stores imported
	 * objects in a new container inside it.
	 */
	PersistenceModel model;
	ApplicationContext appContext;

	/**
	 * A failure to resolve the temp folder is only logged, so construction goes on with tmp left
	 * null.
	 */
	public TestManagerBaseImpl() {

		try {
			tmp = FileUtil.getTempDir().getAbsolutePath();
		}
		catch (IOException e) {
			LOGGER.error("", e);
		}


	}

	/**
	 * Null until setApplicationContext is called.
	 */
	@Override
	public ApplicationContext getApplicationContext() {
		return appContext;

	}

	/**
	 * Copies the stream into the temp folder under the given name in 1 MiB chunks until read
	 * returns -1, replacing any file of that name; the caller keeps ownership of the input stream,
	 * which is not closed here.
	 */
	protected File writeToTmp(InputStream is, String file) throws IOException {
		File tmpFile = null;
		File tmp = FileUtil.getTempDir();
		tmpFile = new File(tmp, file);
		byte[] buf = new byte[1024 * 1024];

		try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
			int len = is.read(buf);
			while (len != -1) {
				fos.write(buf, 0, len);
				len = is.read(buf);
			}
			tmpFile.deleteOnExit();
			return tmpFile;
		}
	}

	/**
	 * Keeps the text from the last slash onward, slash included: "data/set/x.fa.gz" gives
	 * "/x.fa.gz"; a name without a slash is returned unchanged.
	 */
	protected String getFileNameFromPath(String file) {
		if (file.contains("/")) {
			return file.substring(file.lastIndexOf("/"));
		}
		return file;
	}

	/**
	 * Downloads with decompression and extraction enabled.
	 */
	@Override
	public File downloadFile(String url) {
		return downloadFile(url, true);
	}

	/**
	 * With unZip, a ".gz" name is decompressed while streaming and stored without the suffix, and
	 * a stored name ending in ".zip" is then extracted into a new random-numbered folder that is
	 * returned instead of the file; for example "d/a.zip.gz" is gunzipped to a.zip, which is then
	 * unpacked. An IOException is logged, not thrown, and the result is whatever file was written
	 * so far, or null if writeToTmp was never reached.
	 */
	@Override
	public File downloadFile(String url, boolean unZip) {

		File resultFile = null;
		try {
			String fileName = getFileNameFromPath(url);
			InputStream is;
			if (unZip && fileName.endsWith(".gz")) {
				// Drops the 3-character ".gz" suffix, so "/x.fa.gz" is stored as "/x.fa".
				fileName = fileName.substring(0, fileName.length() - 3);
				is = new GZIPInputStream(new BufferedInputStream(new URL(urlPrefix + url).openStream()));
			}
			else {
				is = new BufferedInputStream(new URL(urlPrefix + url).openStream());
			}

			resultFile = writeToTmp(is, fileName);

			resultFile.deleteOnExit();

			if (unZip) {
				if (resultFile.getName().endsWith(".zip")) {
					// Folder numbers are drawn below 500,000,000; the loop draws again until the
					// name is unused.
					File zipFolder = new File(tmp + File.separatorChar + rand.nextInt(5000 * 1000 * 100));
					while (zipFolder.exists()) {
						zipFolder = new File(tmp + File.separatorChar + rand.nextInt(5000 * 1000 * 100));
					}
					Files.createDirectory(zipFolder.toPath());

					// The ZipInputStream only walks the entry list; the bytes of each entry are
					// read through the ZipFile.
					try (ZipFile zipFile = new ZipFile(resultFile); ZipInputStream zis = new ZipInputStream(new FileInputStream(resultFile))) {

						ZipEntry entry = zis.getNextEntry();

						while (entry != null) {

							// directories are created on demand for the files they contain
							if (!entry.isDirectory()) {
								File target = new File(zipFolder, entry.getName());
								// An entry whose canonical path leaves the extraction folder, such
								// as one named with "../", aborts the extraction with an
								// IOException; the outer catch logs it and the downloaded zip file
								// is returned instead of the folder.
								if (!target.getCanonicalFile().toPath().startsWith(zipFolder.getCanonicalFile().toPath())) {
									throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
								}
								byte[] buffer = new byte[4096];
								try (InputStream inputStream = zipFile.getInputStream(entry)) {

									int read = inputStream.read(buffer);

									// Parent folders are made here on demand, because directory
									// entries are skipped above.
									if (!target.getParentFile().exists()) {
										Files.createDirectories(target.getParentFile().toPath());
									}

									try (FileOutputStream fos = new FileOutputStream(target)) {
										while (read != -1) {
											fos.write(buffer, 0, read);
											read = inputStream.read(buffer);
										}
										target.deleteOnExit();
									}
								}
							}

							entry = zis.getNextEntry();
						}

					}
					// Extracted files sit under this folder at their paths inside the zip, each
					// marked for deletion at exit.
					return zipFolder;

				}
			}
		}
		catch (IOException e) {
			LOGGER.warn("", e);
		}

		return resultFile;
	}

	/**
	 * Imports a downloaded "clc" file, or each entry of the extracted folder, and keeps only the
	 * first object each import yields.
	 */
	@Override
	public ClcObject[] importClcObject(String fileName) throws RuntimeException {
		cfip = this.getApplicationContext().getImportPluginManager().getImportPlugin(getApplicationContext(), "clc");
		File file = downloadFile(fileName, true);
		List<ClcObject> objects = new ArrayList<>();
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					objects.add(importWithPluginLocal(f, cfip)[0]);
				}
			}
		}
		else {
			objects.add(importWithPluginLocal(file, cfip)[0]);
		}

		return objects.toArray(new ClcObject[0]);
	}

	/**
	 * Returns only the first object the "fasta" plugin yields.
	 */
	@Override
	public ClcObject importFasta(String fileName) {
		return importWithPlugin(fileName, this.getApplicationContext().getImportPluginManager().getImportPlugin(getApplicationContext(), "fasta"))[0];

	}

	/**
	 * A null plugin is rejected before any download takes place.
	 */
	@Override
	public ClcObject[] importWithPlugin(String fileName, ImportPlugin plugin) {
		if (plugin == null) {
			throw new RuntimeException("ImportPlugin is null");
		}

		File file = downloadFile(fileName, true);

		return importWithPluginLocal(file, plugin);
	}


	/**
	 * Exports one object to a fresh temp file and returns the plugin's success flag with that
	 * file; the plugin gets the file under the settings key "file" as well as the output stream.
	 * An interrupted export is logged and yields null instead of a pair.
	 */
	@Override
	public Pair<Boolean, File> exportWithPlugin(ExportPlugin plugin, ClcObject object) throws IOException, PersistenceException, ExportException {
		if (plugin == null) {
			throw new RuntimeException("ExportPlugin is null");
		}

		// Only the object's runtime class is offered to canExport.
		if (!plugin.canExport(new Class[] { object.getClass() })) {
			throw new RuntimeException("ExportPlugin does not support export of selected object");
		}

		File file = getFileForExporting();
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		Map<String, Object> exportSettings = new HashMap<>();
		exportSettings.put("file", file);

		try {
			boolean exportedOk = plugin.doExport(new ClcObject[] { object }, out, exportSettings, new ProgressMeasurer());
			// Closing flushes the buffered stream, so the file is complete before it is returned.
			out.close();
			return Pair.of(exportedOk, file);
		}
		catch (InterruptedException e) {
			LOGGER.warn("", e);
		}

		return null;
	}

	/**
	 * Picks an unused name "temp" plus a number below 100,000,000 in the temp folder; the file is
	 * only named and marked for deletion at exit, not created.
	 */
	protected File getFileForExporting() {
		File file = new File(tmp, "temp" + rand.nextInt(100000 * 1000));
		while (file.exists()) {
			file = new File(tmp, "temp" + rand.nextInt(100000 * 1000));

		}
		file.deleteOnExit();
		return file;
	}

	/**
	 * An empty list returns quietly and a single exception is rethrown unchanged; two or more are
	 * merged into one Exception whose message starts with the count and then gives, for each
	 * exception, its stack frames followed by its message.
	 */
	@Override
	public void checkAlgoExceptions(List<Exception> exceptions) throws Exception {
		if (exceptions.size() == 0) {
			return;
		}

		if (exceptions.size() == 1) {
			throw exceptions.get(0);
		}

		StringBuilder errMsg = new StringBuilder();
		errMsg.append("Got " + exceptions.size() + " errors" + Platform.getLineSeparator());
		for (Exception e : exceptions) {
			String stack = "";
			for (StackTraceElement elm : e.getStackTrace()) {
				errMsg.append(elm.toString() + Platform.getLineSeparator());
			}
			errMsg.append(e.getMessage() + Platform.getLineSeparator() + stack + Platform.getLineSeparator() + Platform.getLineSeparator());

		}
		throw new Exception(errMsg.toString());

	}

	/**
	 * Message of the RuntimeException thrown by the features this class does not provide.
	 */
	private String exceptionMsg = "This feature is not available in TestManagerBaseImpl";

	/**
	 * Reports success without inspecting the object, as do the two editor methods below.
	 */
	@Override
	public boolean checkClcObjectHasDefaultEditor(ClcObject object) {
		return true;
	}

	@Override
	public boolean checkClcObjectHasSpecificEditor(ClcObject object, String editorKey) {
		return true;
	}

	@Override
	public boolean openClcObjectWithAllSupportedEditors(ClcObject object) throws Exception {
		return true;
	}

	@Override
	public ClcObject[] importAutomatic(String fileName) throws InterruptedException, PersistenceException {
		throw new RuntimeException(exceptionMsg);
	}

	/**
	 * Creates a uniquely named "test-persistence-" folder under the temp root, registers a
	 * shutdown hook that deletes it, and builds the file-system persistence model in it by
	 * reflection. A failure there is logged and leaves model unchanged, yet the host is still
	 * stored as the URL prefix.
	 */
	@Override
	public void setFTPSite(String host) {
		File tmpFile = new File(FileUtil.getTempRootFolder(), "test-persistence-" + rand.nextInt(5000000));
		while (tmpFile.exists()) {
			tmpFile = new File(FileUtil.getTempRootFolder(), "test-persistence-" + rand.nextInt(5000000));
		}

		Runtime.getRuntime().addShutdownHook(new CleanupDirThread(tmpFile));
		try {
			Files.createDirectories(tmpFile.toPath());
			for (Constructor<?> c : Class.forName("com.zalvevio.api.clc.persistence.filemodel.FileSystemPersistenceModel").getConstructors()) {
				// Only one-argument constructors are invoked, each given the new folder.
				if (c.getParameterTypes().length == 1) {
					model = (PersistenceModel) c.newInstance(tmpFile);
				}
			}

		}
		catch (IOException | SecurityException | ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			LOGGER.warn("", e);
		}
		urlPrefix = host;
	}

	/**
	 * Brings each object's usage count to zero; the single increase first makes sure at least one
	 * decrease happens even from zero, so usage 2 goes to 3 and then down to 0.
	 */
	@Override
	public void removeObjectFromCache(ClcObject... objects) {
		for (ClcObject o : objects) {
			o.increaseUsage();
			while (o.getUsage() > 0) {
				o.decreaseUsage();
			}
		}
	}

	/**
	 * Runs the algorithm with its default parameters.
	 */
	@Override
	public List<ClcObject> testAlgo(Algo algo, ClcObject... objs) throws Exception {

		return this.testAlgo(algo, algo.createNewDefaultParameterObject(), objs);

	}

	/**
	 * Any exception the executer recorded is thrown by checkAlgoExceptions before outputs are
	 * read, so a returned list means a run without recorded errors; the output objects are copied
	 * into a new list.
	 */
	@Override
	public List<ClcObject> testAlgo(Algo algo, AlgoParameters params, ClcObject... objs) throws Exception {

		final SimpleAlgoExecuter executer = new SimpleAlgoExecuter();

		executer.execute(algo, params, Arrays.asList(objs), NullActivity.INSTANCE);
		checkAlgoExceptions(executer.getExceptions());

		List<ClcObject> out = new ArrayList<>();
		out.addAll(executer.getOutputObjects());

		return out;
	}

	/**
	 * Shutdown-hook thread that recursively deletes one persistence folder, ignoring deletion
	 * errors.
	 */
	private static final class CleanupDirThread extends Thread {
		private final File dir;

		public CleanupDirThread(File f) {
			super("Clean-up file thread");
			dir = f;
		}

		@Override
		public void run() {
			try {
				FileUtils.deleteDirectory(dir);
			}
			catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Unwraps the interpreter's parameters and runs the algorithm as above.
	 */
	@Override
	public List<ClcObject> testAlgo(Algo algo, AlgoParametersInterpreter parameters, ClcObject... objs) throws Exception {
		return testAlgo(algo, parameters.getAlgoParameters(), objs);
	}

	/**
	 * An unknown key fails with a checked Exception naming the key, before any download.
	 */
	@Override
	public ClcObject[] importWithPlugin(String fileName, String importPluginKey) throws Exception {
		ImportPlugin plugin = getApplicationContext().getImportPluginManager().getImportPlugin(getApplicationContext(), importPluginKey);
		if (plugin == null) {
			throw new Exception("Import Plugin with key '" + importPluginKey + "' not found");

		}
		return importWithPlugin(fileName, plugin);
	}

	/**
	 * An unknown key fails with an Exception naming it, before anything is written.
	 */
	@Override
	public Pair<Boolean, File> exportWithPlugin(String exportPluginKey, ClcObject object) throws Exception {

		ExportPlugin plugin = getApplicationContext().getExportPluginManager().getExportPlugin(exportPluginKey);

		if (plugin == null) {
			throw new Exception("Export Plugin with key '" + exportPluginKey + "' not found");
		}
		return exportWithPlugin(plugin, object);
	}

	/**
	 * Converts the letters with the DNA alphabet, has the factory build the sequence and raises
	 * its usage count once; the RNA and protein variants below differ only in alphabet and type.
	 */
	@Override
	public NucleotideSequence createDNASequence(String name, String bases) {
		NucleotideSequence resultSequence = (NucleotideSequence) FactoryManager.getInstance().getSequenceFactory().createSequence(name, AlphabetTools.convertToBytes(bases, AlphabetTools.getDnaAlphabet()),
				AlphabetTools.DNATYPE);
		resultSequence.increaseUsage();
		return resultSequence;
	}

	@Override
	public NucleotideSequence createRNASequence(String name, String bases) {
		NucleotideSequence resultSequence = (NucleotideSequence) FactoryManager.getInstance().getSequenceFactory().createSequence(name, AlphabetTools.convertToBytes(bases, AlphabetTools.getRnaAlphabet()),
				AlphabetTools.RNATYPE);
		resultSequence.increaseUsage();
		return resultSequence;
	}

	@Override
	public ProteinSequence createProteinSequence(String name, String bases) {
		ProteinSequence resultSequence = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence(name, AlphabetTools.convertToBytes(bases, AlphabetTools.getProteinAlphabet()),
				AlphabetTools.PROTEINTYPE);
		resultSequence.increaseUsage();
		return resultSequence;
	}

	@Override
	public boolean checkClcObjectHasDefaultEditor(ClcObject object, String editorKey) {
		throw new RuntimeException(exceptionMsg);
	}

	@Override
	public boolean openClcObjectWithEditor(ClcObject object, String editorKey) throws Exception {
		throw new RuntimeException(exceptionMsg);
	}

	/**
	 * Each input sequence is copied through createObject into the builder, and the finished list
	 * gets the given name and one usage increase.
	 */
	@Override
	public SequenceList createSequenceList(String name, Sequence... sequencesToList) {
		SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
		for (Sequence s : sequencesToList) {
			builder.addSequence((BasicSequence) s.createObject());
		}
		SequenceList sl = builder.finish();
		sl.setName(name);
		sl.increaseUsage();
		return sl;

	}

	/**
	 * Resolves the plugin by key from the application context's import plugin manager.
	 */
	@Override
	public ClcObject[] importWithPluginLocal(File file, String pluginKey) throws Exception {
		return importWithPluginLocal(file, this.getApplicationContext().getImportPluginManager().getImportPlugin(getApplicationContext(), pluginKey));
	}

	/**
	 * Imports the file, then stores a copy of each imported object, usage raised once, in a new
	 * model container named by a random number below 500,000, and returns the persisted objects.
	 * Settings carry the file under "file", plus "ignoreUsageCache" for the "clc" plugin. Any
	 * failure, including a missing model or plugin, is logged and rethrown as a RuntimeException
	 * naming the file and the original message.
	 */
	@Override
	public ClcObject[] importWithPluginLocal(File file, ImportPlugin plugin) {
		Map<String, Object> map = new HashMap<>();
		try {
			map.put("file", file);
			if (plugin.getClassKey().equals("clc")) {
				map.put("ignoreUsageCache", true);
			}

			ClcObject[] objects = plugin.doImport(new BufferedInputStream(new FileInputStream(file)), file.getName(), map, NullActivity.INSTANCE);
			PersistenceContainer parent = model.createContainerBefore(rand.nextInt(500 * 1000) + "", new PersistenceTransactionImpl(model), model);
			List<ClcObject> pObjects = new ArrayList<>();

			for (ClcObject clcObject : objects) {

				ClcObject newObject = clcObject.createObject();
				newObject.increaseUsage();
				// Each insert uses its own transaction, and the object held by the inserted entry
				// is returned rather than the copy.
				pObjects.add(parent.insertBefore(newObject, new PersistenceTransactionImpl(model), parent).getObject());

			}

			return pObjects.toArray(new ClcObject[0]);

		}
		catch (Exception e) {
			LOGGER.warn("Import of: '" + file + "' failed", e);
			throw new RuntimeException("Import of: '" + file + "' failed: " + e.getMessage(), e.getCause());

		}
	}

	/**
	 * Must be set before any method that looks up plugins.
	 */
	@Override
	public void setApplicationContext(ApplicationContext context) {
		this.appContext = context;
	}

	/**
	 * Runs the channel-based workflow with default parameters.
	 */
	@Override
	public Map<String, List<ClcObject>> testAlgoWorkflow(Algo algo, ClcObject... objs) throws Exception {

		return this.testAlgoWorkflow(algo, algo.createNewDefaultParameterObject(), objs);
	}

	/**
	 * Feeds the objects into the algorithm's single input channel, attaches a collecting handler
	 * to each output channel, runs it channel-based and returns the collected objects keyed by
	 * each channel's class key. An algorithm without exactly one input channel is rejected at
	 * once, and a channel that posted nothing has no entry in the result.
	 */
	@Override
	public Map<String, List<ClcObject>> testAlgoWorkflow(Algo algo, AlgoParameters params, ClcObject... objs) throws Exception {
		// Handlers write through synchronized wrappers; startPost and endPost record which
		// channels began and finished posting.
		final Map<String, List<ClcObject>> output = Collections.synchronizedMap(new HashMap<String, List<ClcObject>>());
		final Map<String, Boolean> startPost = Collections.synchronizedMap(new HashMap<String, Boolean>());
		final Map<String, Boolean> endPost = Collections.synchronizedMap(new HashMap<String, Boolean>());

		List<? extends OutputChannel> outputClasses = algo.getOutputChannels();
		List<? extends InputChannel> inputClasses = algo.getInputChannels();
		if (inputClasses.size() != 1) {
			throw new RuntimeException("Need " + 1 + " input channel, got " + inputClasses.size());
		}

		Collection<ClcObject> objects = new ArrayList<>();
		for (ClcObject o : objs) {
			objects.add(o);

		}

		InputChannels.putCollection(inputClasses.get(0), objects);

		for (final OutputChannel oc : outputClasses) {
			oc.addHandler(new OutputDataHandler<ClcObject>() {

				@Override
				public void postOutputObject(ClcObject element) {
					// The first object posted on a channel creates its list; later ones append to
					// it.
					List<ClcObject> outputObjects = output.get(oc.getClassKey());
					if (outputObjects == null) {
						outputObjects = new ArrayList<ClcObject>();
						output.put(oc.getClassKey(), outputObjects);
					}

					outputObjects.add(element);
				}

				@Override
				public void startPosting() {
					startPost.put(oc.getClassKey(), true);

				}

				@Override
				public void endPosting() {
					endPost.put(oc.getClassKey(), true);

				}
			});

		}

		SimpleAlgoExecuter executer = new SimpleAlgoExecuter();

		executer.executeChannelBased(algo, params, NullActivity.INSTANCE);

		// Exceptions recorded during the run are thrown before the collected outputs are returned.
		checkAlgoExceptions(executer.getExceptions());

		for (OutputChannel oc : outputClasses) {

			if (startPost.get(oc.getClassKey()) == null) {
			}

			if (endPost.put(oc.getClassKey(), true) == null) {
			}
		}

		return output;
	}

	/**
	 * Returns the model built by setFTPSite, or null if it has not run or could not build one.
	 */
	@Override
	public PersistenceModel getTemporaryPersistenceModel() {
		return model;
	}

}
