/*
 * Builds a makeblastdb command line from the caller's options, runs it through Btools with the
 * executable's lib folder and a working directory, and returns a protein or nucleotide database
 * object for the destination folder. When the destination path contains a space, the tool runs in
 * a temporary directory, each file there is then renamed into the destination, and the temporary
 * directory is deleted. Standard error is captured: a nonzero exit throws an IOException carrying
 * it, and otherwise any standard error text is only logged as a warning.
 */
package com.zalvevio.plugins.blast.makeblastdb;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastDb;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastNucleotideDb;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastProteinDb;
import com.zalvevio.plugins.blast.Btools;
import com.zalvevio.plugins.blast.util.BlastPathTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public final class MakeBlastDb {

	private MakeBlastDb() {
	}

	public static BlastDb makeBlastDb(ApplicationContext applicationContext, File fastaFile,
			File destinationFolder, boolean isProtein, String dbName,
			String description, boolean parseSeqid) throws IOException,
			InterruptedException {
		ArrayList<String> cmdLine = new ArrayList<String>();
		String execPath = NativeExecutables.getInstance()
				.getExecutableFile("blast", "progene-base", applicationContext, "makeblastdb")
				.getAbsolutePath();
		cmdLine.add(execPath);

		File execFile = new File(execPath);
		String execDirPath = execFile.getParent();

		/*
		 * Set the title of the Blast database, if a description is given.
		 */
		if ((description != null) && (description.length() > 0)) {
			// The title option is added only for a non-null, non-empty description.
			cmdLine.add("-title");
			// On windows the description is enclosed in "" so that it is
			// passed as a single option
			if (Platform.isWindows()) {
				cmdLine.add("\""+description+"\"");
			} else {
				cmdLine.add(description);
			}
		}

		cmdLine.add("-input_type");
		cmdLine.add("fasta");

		if (parseSeqid) {
			cmdLine.add("-parse_seqids");
		}

		cmdLine.add("-in");
		cmdLine.add(BlastPathTools.getOSSpecificBlastDatabasePath(fastaFile.getAbsolutePath()));

		cmdLine.add("-blastdb_version");
		cmdLine.add("4");

		cmdLine.add("-dbtype");
		cmdLine.add(isProtein ? "prot" : "nucl");
		cmdLine.add("-out");

		// A given dbName is trimmed and its spaces become underscores; with no dbName, a random
		// number in [0, 999999] is prefixed to the fasta file name, so 42 and "reads.fa" give
		// "42reads.fa", which the cut below turns into "42reads".
		String name = null;
		if (dbName != null) {
			name = dbName.trim();
			name = StringTools.replaceSpacesWithAnUnderscore(name);
		} else {
			// Random prefix plus the fasta file name without its extension
			name = new Random().nextInt(1000000) + fastaFile.getName();
			int i = name.lastIndexOf('.');
			// Only the last dot is cut, so "a.b.fa" keeps "a.b", and a name with no dot stays
			// whole.
			if (i > 0) {
				name = name.substring(0, i);
			}
		}
		cmdLine.add(name);

		Btools.ContentReader stdErrReader = new Btools.ContentReader();
		Btools.ContentReader stdOutReader = new Btools.ContentReader();

		destinationFolder.mkdirs();
		File tempDir;
		boolean moveFiles = false;
		if (destinationFolder.getAbsolutePath().contains(" ")) {
			// If the destination path contains spaces, makeblastdb runs in a
			// temporary directory and the files are moved afterwards.
			tempDir = FileUtil.getTempDir();
			moveFiles = true;
		} else {
			tempDir = destinationFolder;
		}

		// The -out value is a bare name, so where the files land depends on tempDir, which the
		// move step below empties into destinationFolder.
		int exit = Btools.runCommand(cmdLine, new ProgressMeasurer(),
				stdOutReader, stdErrReader, execDirPath
						+ File.separator + "lib", tempDir);
		String error = stdErrReader.getContent();
		// The move runs before the exit code is checked, so files from a failed run still reach
		// the destination.
		if (moveFiles) {
			File[] listFiles = tempDir.listFiles();
			if (listFiles != null) {
				for (File f : listFiles) {
					boolean renameTo = f.renameTo(new File(destinationFolder, f
							.getName()));
					if (renameTo == false) {
						ClcLogger.Algo.warn("Failed to move: " + f.getName());
					}
				}
			}
			boolean deleteTempDir = tempDir.delete();
			if (deleteTempDir == false) {
				ClcLogger.Algo.warn("Failed to delete: "
						+ tempDir.getAbsolutePath());
			}
		}

		if (exit != 0) {
			throw new IOException(
					"MakeBlastDB failed (Exit code indicates error). Msg was '"
							+ error + "'");
		}
		if ((error.length() > 0)) {
			ClcLogger.Algo.warn(error);
		}
		if (isProtein) {
			// The same name is passed as both of the first two constructor arguments.
			return new BlastProteinDb(name, name, destinationFolder
					.getAbsolutePath());
		}
		return new BlastNucleotideDb(name, name, destinationFolder
				.getAbsolutePath());
	}
}
