/*
 * Creates BLAST programs and algorithms, lists BLAST databases, and runs the blastdbcmd executable
 * to read sequences and genome layouts out of a database. The two program methods build a class by
 * name for the requested BlastProgram and attach freshly defaulted parameters through the private
 * helpers. The extraction methods find blastdbcmd through NativeExecutables and pass the lib
 * folder beside it to Btools.runCommand. They then parse its output: length and title lines become
 * chromosomes of a Genome, while FASTA output has its CLC_BLAST_ID header prefix removed and is
 * imported through the fasta import plugin into a SequenceList.
 */
package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.blast.BlastDatabaseEntry;
import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.ExternalBlast;
import com.zalvevio.api.base.algorithm.blast.LocalBlast;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.external.ExternalBlastnParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.external.ExternalBlastpParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocalBlastnParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocalBlastpParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocalBlastxParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocaltBlastnParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocaltBlastxParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.plugins.blast.algo.LocalBlastAlgo;
import com.zalvevio.plugins.blast.util.BlastPathTools;
import com.zalvevio.plugins.blast.util.GenerateDatabaseInformation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

/**
 * Factory that the base API reaches through InternalBlastFactory; it holds no state that its
 * methods share, apart from an unused Random field.
 */
public class DefaultBlastFactory extends com.zalvevio.api.base.algorithm.blast.InternalBlastFactory {

	private static final org.slf4j.Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "DefaultBlastFactory");

	/**
	 * Returns null when the named class cannot be loaded or built, because the reflection error is
	 * only logged. It also returns null for any BlastProgram value that has no case below.
	 */
	@Override
	public ExternalBlast getExternalBlast(BlastProgram blastProgram) {
		ExternalBlast blast = null;
		try {

			// Only blastn gets blastn-style external parameters; blastp, tblastn, blastx and
			// tblastx all receive the blastp-style external defaults.
			switch (blastProgram) {
			case blastp:
				blast = (ExternalBlast) Class.forName("com.zalvevio.plugins.blast.impl.external.ExternalBlastp").getDeclaredConstructor().newInstance();
				setDefaultExternalBlastpParameters(blast);
				break;
			case tblastn:
				blast = (ExternalBlast) Class.forName("com.zalvevio.plugins.blast.impl.external.ExternaltBlastn").getDeclaredConstructor().newInstance();
				setDefaultExternalBlastpParameters(blast);
				break;
			case blastn:
				blast = (ExternalBlast) Class.forName("com.zalvevio.plugins.blast.impl.external.ExternalBlastn").getDeclaredConstructor().newInstance();
				setDefaultExternalBlastnParameters(blast);
				break;
			case blastx:
				blast = (ExternalBlast) Class.forName("com.zalvevio.plugins.blast.impl.external.ExternalBlastx").getDeclaredConstructor().newInstance();
				setDefaultExternalBlastpParameters(blast);
				break;
			case tblastx:
				blast = (ExternalBlast) Class.forName("com.zalvevio.plugins.blast.impl.external.ExternaltBlastx").getDeclaredConstructor().newInstance();
				setDefaultExternalBlastpParameters(blast);
				break;
			}
		} catch (ReflectiveOperationException e) {
			LOGGER.error("", e);
		}
		return blast;
	}

	/**
	 * Same reflective pattern as the external variant: a load or construction failure is logged
	 * and null is returned.
	 */
	@Override
	public LocalBlast getLocalBlast(BlastProgram blastProgram) {
		LocalBlast blast = null;

		try {

			// Each local program gets its own parameter class.
			switch (blastProgram) {
			case blastp:
				blast = (LocalBlast) Class.forName("com.zalvevio.plugins.blast.impl.local.LocalBlastp").getDeclaredConstructor().newInstance();
				setDefaultLocalBlastpParameters(blast);
				break;
			case tblastn:
				blast = (LocalBlast) Class.forName("com.zalvevio.plugins.blast.impl.local.LocaltBlastn").getDeclaredConstructor().newInstance();
				setDefaultLocaltBlastnParameters(blast);
				break;
			case blastn:
				blast = (LocalBlast) Class.forName("com.zalvevio.plugins.blast.impl.local.LocalBlastn").getDeclaredConstructor().newInstance();
				setDefaultLocalBlastnParameters(blast);
				break;
			case blastx:
				blast = (LocalBlast) Class.forName("com.zalvevio.plugins.blast.impl.local.LocalBlastx").getDeclaredConstructor().newInstance();
				setDefaultLocalBlastxParameters(blast);
				break;
			// tblastx builds its defaults inline here rather than through a helper, but the steps
			// are the same: wrap new AlgoParameters, reset to defaults, attach.
			case tblastx:
				blast = (LocalBlast) Class.forName("com.zalvevio.plugins.blast.impl.local.LocaltBlastx").getDeclaredConstructor().newInstance();
				LocaltBlastxParameters localtBlastxParameters = new LocaltBlastxParameters(new AlgoParameters());
				localtBlastxParameters.setToDefault();
				blast.setParameters(localtBlastxParameters);
				break;
			}
		} catch (ReflectiveOperationException e) {
			LOGGER.error("", e);

		}

		return blast;
	}

	/**
	 * Each helper wraps a fresh AlgoParameters, so instances from this factory never share a
	 * parameter object; setToDefault must run before setParameters so the blast receives filled-in
	 * values.
	 */
	private static void setDefaultLocalBlastpParameters(LocalBlast blast) {
		LocalBlastParameters blastParameters = new LocalBlastpParameters(new AlgoParameters());
		blastParameters.setToDefault();
		blast.setParameters(blastParameters);
	}

	private static void setDefaultLocaltBlastnParameters(LocalBlast blast) {
		LocalBlastParameters blastParameters = new LocaltBlastnParameters(new AlgoParameters());
		blastParameters.setToDefault();
		blast.setParameters(blastParameters);
	}

	private static void setDefaultLocalBlastxParameters(LocalBlast blast) {
		LocalBlastParameters blastParameters = new LocalBlastxParameters(new AlgoParameters());
		blastParameters.setToDefault();
		blast.setParameters(blastParameters);
	}

	private static void setDefaultLocalBlastnParameters(LocalBlast blast) {
		LocalBlastParameters blastParameters = new LocalBlastnParameters(new AlgoParameters());
		blastParameters.setToDefault();
		blast.setParameters(blastParameters);
	}

	private static void setDefaultExternalBlastpParameters(ExternalBlast blast) {
		ExternalBlastParameters blastParameters = new ExternalBlastpParameters(new AlgoParameters());
		blastParameters.setToDefault();
		blast.setParameters(blastParameters);
	}

	private static void setDefaultExternalBlastnParameters(ExternalBlast blast) {
		ExternalBlastParameters blastParameters = new ExternalBlastnParameters(new AlgoParameters());
		blastParameters.setToDefault();
		blast.setParameters(blastParameters);
	}

	public Algo getLocalBlastAlgo(ApplicationContext applicationContext) {
		return new LocalBlastAlgo(applicationContext);
	}

	@Override
	public List<BlastDatabaseEntry> getDatabaseEntries(ApplicationContext context) {
		return getDatabaseEntries(context, NullActivity.INSTANCE);
	}

	/**
	 * Wraps each cached database entry in a BlastDatabaseEntryImpl and keeps the order returned by
	 * GenerateDatabaseInformation.
	 */
	@Override
	public List<BlastDatabaseEntry> getDatabaseEntries(ApplicationContext context, Activity progress) {
		List<com.zalvevio.data.bioinformatics.blastdbcache.BlastDBEntry> dbs = GenerateDatabaseInformation.getBlastDatabasesFromLocations(context, progress, false);
		List<BlastDatabaseEntry> list = new ArrayList<BlastDatabaseEntry>();

		for (com.zalvevio.data.bioinformatics.blastdbcache.BlastDBEntry entry : dbs) {
			list.add(new BlastDatabaseEntryImpl(entry));
		}

		return list;
	}

	public Algo getExternalBlastAlgo(ApplicationContext applicationContext) {
		return new com.zalvevio.plugins.blast.algo.ExternalBlastAlgo(applicationContext);
	}

	/**
	 * Copies the location array into a new modifiable list, so changes to the result do not touch
	 * the array.
	 */
	@Override
	public List<String> getDatabaseLocations(ApplicationContext context) {
		String[] databaseLocations = GenerateDatabaseInformation.getDatabaseLocations();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < databaseLocations.length; i++) {
			list.add(databaseLocations[i]);
		}
		return list;
	}

	/**
	 * Returns null if the extraction is interrupted; other failures inside getSequences are logged
	 * per sequence and do not reach the caller.
	 */
	public SequenceList extractSequencesFromDatabase(ApplicationContext context, BlastDatabaseEntry dbentry, List<String> sequenceNames, Activity progress) {

		try {
			return getSequences(sequenceNames, context, dbentry, progress);
		} catch (InterruptedException e) {
			LOGGER.error("", e);
		}
		return null;
	}

	/**
	 * Asks blastdbcmd for every entry of the database, one line per sequence holding its length
	 * and title, and turns each line into a Chromosome of the returned Genome.
	 */
	public Genome extractGenomeFromDatabase(ApplicationContext context, BlastDatabaseEntry dbEntry, Activity activity) throws IOException, InterruptedException {
		ArrayList<String> cmdLine = new ArrayList<String>();

		// Find the executables
		NativeExecutables nativeExec = NativeExecutables.getInstance();
		// The lib directory beside the resolved executable is handed to runCommand along with the
		// command line.
		String realExecPath = nativeExec.getExecutableFile("blast", "progene-base", context, "blastdbcmd").getAbsolutePath();

		File execFile = new File(realExecPath);
		String libDirPath = execFile.getParent() + File.separator + "lib";

		// The short path form is used for the executable path placed on the command line.
		String execPath = FileUtil.getShortPathName(realExecPath);

		cmdLine.add(execPath);
		cmdLine.add("-db");
		// On Windows only the parent directory is shortened; the final name part of the database
		// location is appended unchanged, because the location itself may not exist as a file.
		if (Platform.isWindows()) {
			File f = new File(dbEntry.getLocation());
			cmdLine.add(FileUtil.getShortPathName(f.getParentFile().getAbsolutePath()) + File.separatorChar + f.getName());
		} else {
			cmdLine.add(dbEntry.getLocation());
		}
		cmdLine.add("-entry");
		cmdLine.add("all");
		cmdLine.add("-outfmt");
		// Per entry, blastdbcmd writes the sequence length (%l), a space, then the title (%t), for
		// example "1200 contigA".
		cmdLine.add("%l %t");

		activity.setCurrentActivity("Extracting sequence information from BLAST database");
		activity.checkStop();

		// Get the standard output and standard error
		Btools.ContentReader stdOutReader = new Btools.ContentReader();
		Btools.ContentReader stdErrReader = new Btools.ContentReader();
		int exitCode =  Btools.runCommand(cmdLine, activity, stdOutReader, stdErrReader, libDirPath);

		// A nonzero exit code aborts with the captured standard error text, so no partial genome
		// is returned.
		if (exitCode != 0) {
			throw new IOException("Failure getting genome from BLAST database (rc=" + exitCode + "):\n"  + stdErrReader.getContent());
		}
		
		activity.checkStop();
		activity.setCurrentActivity("Parsing information");
		List<Chromosome> chromosomes = new ArrayList<Chromosome>();
		// Handles both Windows and Unix line endings. Each line must contain a space: the text
		// before the first space is parsed as the length and the rest becomes the name, so "1200
		// contigA desc" gives length 1200 and name "contigA desc".
		for (String line : stdOutReader.getContent().split("\r\n|\n")) {
			int firstSpace = line.indexOf(' ');
			int length = Integer.parseInt(line.substring(0, firstSpace));
			String name = line.substring(firstSpace + 1);
			chromosomes.add(new Chromosome(name, length));
		}

		// The LinkedHashSet keeps the database order of chromosomes and drops entries that compare
		// equal.
		return new Genome(dbEntry.getName(), new LinkedHashSet<Chromosome>(chromosomes));
	}

	Random rand = new Random();

	/**
	 * Runs blastdbcmd once per requested id, each time in a fresh temporary directory that the
	 * finally block deletes, whether or not that id succeeded. IO, parse and persistence failures
	 * are logged and the loop moves on, so the returned list may hold fewer sequences than ids
	 * requested. Progress is set to NaN once, with no per-id fraction.
	 */
	public SequenceList getSequences(List<String> sequenceNames, ApplicationContext context, BlastDatabaseEntry dbentry, Activity activity) throws InterruptedException {

		activity.setProgress(Double.NaN);

		SequenceListBuilder seqListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
		for (String id : sequenceNames) {
			File tmpDir = null;
			try {
				tmpDir = FileUtil.getTempDir(null, "blastoutput");
				ArrayList<String> cmdLine = new ArrayList<String>();
				NativeExecutables nativeExec = NativeExecutables.getInstance();
				String realExecPath = nativeExec.getExecutableFile("blast", "progene-base", context, "blastdbcmd").getAbsolutePath();

				File execFile = new File(realExecPath);
				String libDirPath = execFile.getParent() + File.separator + "lib";
				File tmp = new File(tmpDir, "blastoutput.fasta");

				String execPath = FileUtil.getShortPathName(realExecPath);

				cmdLine.add(execPath);
				cmdLine.add("-db");
				// The database path is made OS-specific by BlastPathTools, unlike the inline
				// Windows handling in extractGenomeFromDatabase.
				cmdLine.add(BlastPathTools.getOSSpecificBlastDatabasePath(dbentry.getLocation()));
				final String finalId = id;
				cmdLine.add("-entry");
				cmdLine.add(id);
				cmdLine.add("-outfmt");
				// With %f the entry is written as FASTA to the file given by -out, not to standard
				// output.
				cmdLine.add("%f");

				cmdLine.add("-out");
				cmdLine.add(tmp.getAbsolutePath());

				activity.setCurrentActivity("Extracing sequences");

				// Drains standard error into a 1 MiB buffer and discards it; read errors are
				// ignored silently, and waitFor returns at once.
				Btools.StremReader errreader = new Btools.StremReader() {
					InputStream br;

					@Override
					public void run() {
						try {
							byte[] buf = new byte[1 << 20];
							while (br.read(buf) > 0) {
							}
						} catch (Exception e) {

						}

					}

					@Override
					public void setStream(InputStream inputStream) {
						this.br = inputStream;
					}

					@Override
					public void waitFor() throws InterruptedException {
					}

				};

				// Drains standard output the same way, since the FASTA goes to the -out file; read
				// errors here are logged.
				Btools.StremReader reader = new Btools.StremReader() {
					InputStream br;

					@Override
					public void run() {
						try {
							byte[] buf = new byte[1 << 20];
							while (br.read(buf) > 0) {
							}
						} catch (Exception e) {
							LOGGER.error("", e);
						}
					}

					@Override
					public void setStream(InputStream inputStream) {
						this.br = inputStream;
					}

					@Override
					public void waitFor() throws InterruptedException {
					}
				};

				activity.checkStop();
				// The exit code is not checked and a failed run is only logged, so a missing or
				// empty output file shows up later as an IOException from the reader below, or as
				// no imported sequences.
				try {
					Btools.runCommand(cmdLine, activity, reader, errreader, libDirPath);
				} catch (IOException | InterruptedException e) {
					LOGGER.error("cmdLine: " + cmdLine, e);
				}

				activity.checkStop();
				activity.setCurrentActivity("Parsing result");

				File tmp2 = new File(tmpDir, "blastoutput2.fasta");

				// Copies the FASTA into a second file, removing the CLC_BLAST_ID prefix from
				// header lines and normalising line endings to "\n".
				try (BufferedReader br = new BufferedReader(new FileReader(tmp));
						BufferedWriter bw = new BufferedWriter(new FileWriter(tmp2))) {
					for (String line = br.readLine(); line != null; line = br.readLine()) {

						if (line.startsWith(">CLC_BLAST_ID")) {
							// The prefix starts at index 1, right after '>', and runs to the first
							// space, which is included. For example ">CLC_BLAST_ID12 chr1 desc"
							// cuts "CLC_BLAST_ID12 " and leaves ">chr1 desc"; with no space,
							// ">CLC_BLAST_ID12" cuts to end and leaves ">".
							int startHeader = line.indexOf("CLC_BLAST_ID");
							int endOfHeader = line.indexOf(" ", startHeader);
							if (endOfHeader == -1) {
								endOfHeader = line.length();
							} else {
								endOfHeader++;
							}

							String cutOut = line.substring(startHeader, endOfHeader);
							// replace removes every occurrence of the cut text in the line, not
							// only the leading one.
							line = (line.replace(cutOut, ""));
						}
						bw.write(line + "\n");
					}
				}

				try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(tmp2))) {
					ImportPlugin fastaImportPlugin = context.getImportPluginManager().getImportPlugin(context, "fasta");
					// The requested id is passed as the import name; only results that are
					// BasicSequence are kept, and any other object types are skipped.
					ClcObject[] res = fastaImportPlugin.doImport(bis, finalId, activity);
					if (res != null) {
						for (ClcObject r : res) {
							if (r instanceof BasicSequence) {
								seqListBuilder.addSequence((BasicSequence) r);
							}
						}
					} else {
						LOGGER.error("blastdbcmd did not generate any valid output");
					}

				}

			} catch (IOException e1) {
				LOGGER.error("", e1);
			} catch (ParseException e2) {
				LOGGER.error("", e2);
			} catch (PersistenceException e3) {
				LOGGER.error("", e3);
			} finally {
				if (tmpDir != null) {
					FileUtil.deleteDirectory(tmpDir);
				}
			}

		}
		// Finishes the builder once after all ids, so a single list named "Extracted Sequences" is
		// returned, possibly empty.
		SequenceList sequenceList = seqListBuilder.finish();
		sequenceList.setName("Extracted Sequences");
		return sequenceList;
	}

	/**
	 * Delegates to MakeBlastDb with the same arguments and lets its IOException or
	 * InterruptedException propagate.
	 */
	@Override
	public com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastDb makeBlastDb(ApplicationContext applicationContext, File fastaFile, File destinationFolder, boolean isProtein, String dbName, String description, boolean parseSeqid) throws IOException, InterruptedException {
		return com.zalvevio.plugins.blast.makeblastdb.MakeBlastDb.makeBlastDb(applicationContext, fastaFile, destinationFolder, isProtein, dbName, description, parseSeqid);
	}
}
