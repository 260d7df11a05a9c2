package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.algorithm.blast.BlastException;
import com.zalvevio.api.base.algorithm.blast.BlastOutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.clc.algorithms.DeepObjectList;
import com.zalvevio.api.clc.algorithms.blast3.LocalBlastWithDB;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastDb;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.plugins.blast.makeblastdb.MakeBlastDb;
import com.zalvevio.plugins.blast.util.BlastPathTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * Abstract base class that calls a locally installed Blast executable. We need to override the blast methods here as this Blast interface
 * works with a database terminology.
 */
public abstract class AbstractLocalBlast extends AbstractBlast implements LocalBlastWithDB {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "AbstractLocalBlast");
	/**
	 * What to blast against if we don't have a blastdb to use
	 */
	private BlastDb blastDataBase;

	/** Subject sequences given directly as basic sequences. */
	private List<? extends BasicSequence> subjectSequences;

	/** Blast parameters / command line options */
	private LocalBlastParameters parameters;

	/**
	 * Internal class handling the recursive iteration needed
	 */
	private DeepObjectList subjectList;

	/**
	 * Returns an iterator based on the the sequence list set or which can handle the recursive searching needed when using a list, this should only be used if we don't have a blast db to use.
	 */
	protected Iterator<? extends BasicSequence> getSubjectSequenceIterator() {
		// Objects given through setSubjectObjects take precedence over setSubjectSequences; with
		// neither set, the call fails.
		if (subjectList != null) {
			return Btools.getBasicSequenceIterator(subjectList);
		} else if (subjectSequences != null) {
			return subjectSequences.iterator();
		} else {
			throw new IllegalStateException("No subject set");
		}
	}
	
	/** A path to a Blast database, if this is null we use the subjectlist variable instead */
	private String blastDbPath;
	
	/** A path to a blast database, if this is not null it supercedes the subjectlist */
	@Override
	public void setBlastDbPath(String blastDbPath) {
		this.blastDbPath = blastDbPath;
	}

	public void setSubjectSequences(List<? extends BasicSequence> subjectSequences) {
		this.subjectSequences = subjectSequences;
	}

	/**
	 * Allows a list of subject sequences or basicsequence containers
	 */
	@Override
	public void setSubjectObjects(List<? extends ClcObject> querySequences) {
		// Each call replaces the previous list; each object goes through Btools.getRelevantObject
		// before it is added.
		subjectList = new DeepObjectList(true);
		for (ClcObject ob : querySequences) {
			ob = Btools.getRelevantObject(ob);
			subjectList.addObject(ob);
		}
	}

	/** Constructor */
	public AbstractLocalBlast(BlastProgram blastProgram) {
		super(blastProgram);
	}

	public LocalBlastParameters getBlastParameters() {
		return parameters;
	}

	@Override
	public void setParameters(LocalBlastParameters parameters) {
		this.parameters = parameters;
	}

	@Override
	protected int getMaxSeqsPerBatch() {
		// The number of sequences is not limited; batch size is bounded by the residue count
		// below.
		return Integer.MAX_VALUE;
	}

	/** Overrides base method as local blast can handle and is faster if it handles all the sequence, must bottom out somewhere */
	@Override
	protected int getMaxResiduesPerBatch() {
		return 100000000; // 100 million
	}

	private Random rand = new Random();
	/**
	 * This blast implementation needs a db which is dominantly derives from the blastDb, but might need to be generated if that is not set
	 */
	@Override
	public BlastResult blast(ApplicationContext applicationContext, Activity measurer, BlastOutputHandler handler) throws InterruptedException, BlastException, IOException {

		File tempDir = FileUtil.getTempDir(null, "blast");
		File subjectFile = FileUtil.getTempFile(tempDir, "tmp", ".faa");
		File destinationFolder = null;
		try {
			try {
				// A database is built only when neither a path nor a BlastDb was given.
				if (blastDbPath == null && blastDataBase == null) {
					// we should build the db from what we have
					Btools.exportDatabaseSequencesToFasta(this.getSubjectSequenceIterator(), subjectFile, null);
					// The random suffix ranges from 0 to 9999998, and the folder sits inside
					// tempDir.
					destinationFolder = new File(tempDir, "blastout"+rand.nextInt(9999999));
					// Storing the result in blastDataBase makes blastInner pass its path to -db.
					blastDataBase = MakeBlastDb.makeBlastDb(applicationContext, subjectFile, destinationFolder, isSubjectProtein(), null, null, true);
				}
			}catch(IOException ex) {
				// IO failures while building the database surface as BlastException.
				throw new BlastException(ex);
			}
			// The base class splits the queries into batches and calls blastInner for each batch.
			BlastResult blast = super.blast(applicationContext, measurer, handler);
			return blast;
		}finally {
			// The temp directory, including any generated database, is removed even when the
			// search throws.
			FileUtil.deleteDirectory(tempDir);
			if (blastDataBase!=null) {
				blastDataBase.increaseUsage();
				blastDataBase.decreaseUsage();
			}
		}
	}

	/**
	 * Runs the local Blast executable on a batch of query sequences against the db
	 */
	@Override
	protected Tuple2<String, List<BlastOutput>> blastInner(ApplicationContext applicationContext, List<BasicSequence> batch, Activity measurer, BlastOutputHandler handler)
			throws IOException, InterruptedException, ParserConfigurationException, SAXException, JAXBException, BlastException {

		// we have a query and we want to search
		File tempDir = FileUtil.getTempDir();
		// The query FASTA is removed with tempDir in the finally block.
		File queryFile = FileUtil.getTempFile(tempDir, "tmp", ".faa");
		try {
			Btools.exportSequencesToFasta(batch.iterator(), queryFile, null);
			List<String> cmdLine = new ArrayList<String>();
			String realExecPath = NativeExecutables.getInstance().getExecutableFile("blast", "progene-base", applicationContext, getProgramName()).getAbsolutePath();
			// Get path to LIB dir
			File execFile = new File(realExecPath);
			// The lib folder next to the executable is passed to runCommand.
			String libDirPath = execFile.getParent() + File.separator + "lib";
			String execPath = FileUtil.getShortPathName(realExecPath);
			cmdLine.add(execPath);
			// Only blastn and blastp get an explicit -task option.
			if (getProgramName().equals("blastn")) {
				cmdLine.add("-task");
				cmdLine.add("blastn");
			}
			if (getProgramName().equals("blastp")) {
				cmdLine.add("-task");
				cmdLine.add("blastp");
			}	
			cmdLine.add("-query");
			cmdLine.add(queryFile.getAbsolutePath());
			cmdLine.add("-db");
			// An explicit BlastDb takes precedence over blastDbPath.
			if (blastDataBase!=null) {
				cmdLine.add(BlastPathTools.getOSSpecificBlastDatabasePath(blastDataBase.getFullPath()));
			}else {
				cmdLine.add(BlastPathTools.getOSSpecificBlastDatabasePath(blastDbPath));
			}
			cmdLine.addAll(parameters.getCommands());
			cmdLine.add("-outfmt");
			// The stdout reader parses XML, so this format must stay.
			cmdLine.add("5"); // always retrieve xml output
			
			// The XML report will be written to the stdout stream:
			Btools.StdOutReader stdOutReader = new Btools.StdOutReader(batch.iterator(), applicationContext);
			
			Btools.ContentReader stdErrReader = new Btools.ContentReader();

			int exitCode = Btools.runCommand(cmdLine, new ProgressMeasurer(), stdOutReader, stdErrReader, libDirPath);

			// A non-zero exit throws, with stderr appended when it is not blank.
			if (exitCode != 0) {
				String append = "";
				if(stdErrReader.getContent()!=null && ! stdErrReader.getContent().trim().equals("")) {
					append = "Error message: "+stdErrReader.getContent();
				}
				
				throw new BlastException("BLAST failed with exit code: "+ exitCode+". "+append);
			}


			String message = "";
			List<BlastOutput> tmp = null;
			// A parse failure is logged and keeps its message; with no result, that message
			// becomes an IOException.
			try {
				tmp = stdOutReader.getParseXMLBlastResult();
			}catch(RuntimeException re) {
				message = re.getMessage();
				LOGGER.error("", re);
			}
			
			if (stdErrReader.getContent() != null && stdErrReader.getContent().length() > 0) {
				// Any stderr text replaces the parse message, with newlines shown as " | ", and is
				// returned even alongside a successful result.
				message = stdErrReader.getContent().replace("\n", " | ");
			}
			
			if(tmp!=null) {
				return new Tuple2<String, List<BlastOutput>>(message, tmp);
			}else {
				throw new IOException(message);
			}

		} finally {
			FileUtil.deleteDirectory(tempDir);
		}
	}

	/** Local Blast never rejects a sequence */
	@Override
	public Pair<Boolean, String> shouldRejectSequence(BasicSequence seq) {
		return Pair.of(false, "");
	}

	/**
	 * Decides the type of the database built from subject sequences.
	 */
	protected abstract boolean isSubjectProtein();

	@Override
	public void setSubjectDatabase(BlastDb blastDataBase) {
		this.blastDataBase = blastDataBase;
	}
}
