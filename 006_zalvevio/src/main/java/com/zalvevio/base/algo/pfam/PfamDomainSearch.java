/*
 * Searches protein sequences for Pfam domains by running the external hmmsearch program. It then
 * turns the hits into sequence features or a results table. search() stores the inputs and calls
 * runHmmer. runHmmer writes the database profiles and a FASTA of the inputs to temporary files,
 * runs the program, and reads its report for the version and per-model descriptions. The
 * domain-table rows are then parsed and sorted, clan and nesting data from the database's .dat
 * file is added, and same-clan overlaps are optionally removed. annotateInput and createTable read
 * the stored parsedData and sequences afterwards. They map hmmsearch target names back to inputs
 * through the same 1-based input order used when the FASTA was written.
 */
package com.zalvevio.base.algo.pfam;

import com.zalvevio.api.base.algo.pfam.PfamDomainSearchParameters;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.base.algo.pfam.PfamDomainUrl;
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.pfam.PfamDatabase;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFeatureChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds state across calls: search must run before annotateInput, createTable or getResultSize,
 * because those read parsedData and the stored sequences.
 */
public class PfamDomainSearch {
	/**
	 * Column titles used in the createTable header; public so other code can find these columns by
	 * title.
	 */
	public static final String LINK_COLUMN_STR = "Link to Pfam";
	public static final String PREDICTED_COLUMN_STR = "Predicted by";
	public static final String SEQUENCE_COLUMN_STR = "Sequence";
	public static final String E_VALUE_COLUMN_STR = "E-value";
	
	/**
	 * Feature type given to every domain feature built in getIndexToFeatureMap.
	 */
	private static final String ANNOTATION_TYPE = "Region";
	
	/**
	 * Project key passed to NativeExecutables when locating the hmmsearch binary.
	 */
	private static final String PROJECT = "clc-base";
	
	private final ApplicationContext context;
	private final TemporaryObjectManager tom;
	/**
	 * Iterated several times (FASTA export, sequence count, name lookup, annotation), so every
	 * pass must yield sequences in the same order for the numeric target names to line up.
	 */
	private Iterable<? extends ClcObject> sequences;

	/**
	 * Hit rows sorted by target index and then E-value; null until search or setParsedData has
	 * run.
	 */
	private List<HmmSearchDomTblOut> parsedData;
	
	/**
	 * Taken from the first "# HMMER" line of hmmsearch's standard output; getHmmerVersion falls
	 * back to "HMMER 3" while it is null.
	 */
	private String hmmsearchVersion = null;
	
	/**
	 * Filled from the per-model report chunks on standard output; createTable looks descriptions
	 * up by each row's accession2.
	 */
	private HashMap<String, String> accessionNumberToDescription = new HashMap<String, String>();

	/**
	 * Constructor
	 * @param context
	 * @param tom
	 */
	public PfamDomainSearch(ApplicationContext context, TemporaryObjectManager tom) {
		this.context = context;
		this.tom = tom;
	}
	
	/**
	 * Returns the stream of the first database file whose name ends with the suffix, such as
	 * ".dat" or ".hmm"; the caller must close it. No match raises AlgoException.
	 */
	private static InputStream getDatabaseStream(PfamDatabase db, String suffix) throws AlgoException {
		for (int i = 0; i < db.size(); i++) {
			String filename = db.getFilename(i);
			if (filename.endsWith(suffix)) {
				return db.getInputStream(i);
			}
		}
		throw new AlgoException("Database not found.");
	}
	
	private static BufferedReader getDatabaseReader(PfamDatabase db, String suffix) throws AlgoException {
		return new BufferedReader(new InputStreamReader(getDatabaseStream(db, suffix)));
	}
	
	/**
	 * Package-private; search uses this, and other classes in the package can set the same state
	 * without running hmmsearch.
	 */
	void setSequences(Iterable<? extends ClcObject> sequences) {
		this.sequences = sequences;
	}
	
	void setParsedData(List<HmmSearchDomTblOut> parsedData) {
		this.parsedData = parsedData;
	}
	
	/**
	 * Do search
	 * @param params
	 * @param sequences
	 * @param activity
	 */
	public void search(PfamDomainSearchParameters params, Iterable<? extends ClcObject> sequences, Activity activity) throws AlgoException, InterruptedException {
		// Progress is split 90% to running hmmsearch and 10% to parsing and post-processing.
		Activity hmmActivity = activity.getChildActivity(0.9D);
		Activity parseEtcActivity = activity.getChildActivity(0.1D);
		
		int parseEtcCount = 0;
		// Two post-processing steps (parse, add .dat data), plus a third when clan overlap removal
		// is on.
		int parseEtcTotal = params.removeOverlapsFromSameClan.get() ? 3 : 2;
		
		this.setSequences(sequences);
		
		CleanupableFile resultFile = runHmmer(tom, params, hmmActivity);
		
		this.setParsedData(parseHmmerOutputFile(resultFile));
		
		// The domain table is fully read into parsedData, so the result file can be disposed of
		// here.
		this.tom.disposeCleanupable(resultFile);
		parseEtcActivity.setProgress(++parseEtcCount, parseEtcTotal); //1

		PfamDatabase db = (PfamDatabase) params.database.getClcObject(context);
		// Clan and nesting data must be attached before removeClanOverlap, which reads both.
		try (BufferedReader br = getDatabaseReader(db, ".dat")) {
			parseHmmDatFileAndAddExtraDataToResultList(parsedData, br);
			parseEtcActivity.setProgress(++parseEtcCount, parseEtcTotal); //2
		} catch (IOException e) {
			throw new AlgoException("Error when reading auxiliary data", e);
		}
		
		if (params.removeOverlapsFromSameClan.get()) {
			this.setParsedData(removeClanOverlap(parsedData));
			parseEtcActivity.setProgress(++parseEtcCount, parseEtcTotal); //3
		}
		// Forces the child activity to completion whatever step count was reached.
		parseEtcActivity.setProgress(1D);
	}
	
	/**
	 * Annotate input
	 * @throws InterruptedException
	 * @throws AlgoException
	 */
	public void annotateInput(CallableExecutor objectModificationExecutor) throws InterruptedException, AlgoException {
		// Built on the calling thread from parsedData before the work is handed to the executor.
		final Map<Integer, List<Feature>> mappingToFeatures = getIndexToFeatureMap();
		
		objectModificationExecutor.execute(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				// Starts at 1 to match the FASTA names, and is shared across all inputs. For
				// example, a list of 3 sequences followed by a single sequence gives that sequence
				// index 4.
				final SingleInt modIndex = new SingleInt(1);
				
				for (ClcObject input : sequences) {
					// Each input's changes form one undo step, and its events are grouped until
					// endUndoAndEventBlock.
					input.startUndoAndEventBlock("pfam domains");
					if (input instanceof ProteinSequenceList) {
						ProteinSequenceList list = (ProteinSequenceList) input;
					
						IoList<BasicSequence> ioList = list.asIoListofBasicSequences();
						// Rewrites every element from 0 to size, adding that index's features and
						// returning the same sequence object.
						ioList.modifyAll(new IoList.Modifier<BasicSequence, BasicSequence>() {
							public BasicSequence modify(int index, BasicSequence seq) {
								if (mappingToFeatures.containsKey(modIndex.n)) {
									List<Feature> features = mappingToFeatures.get(modIndex.n);
									seq.addFeatures(features);
								}
								modIndex.n++;
								return seq;
							}
						}, 0, ioList.size(), NullActivity.INSTANCE);
						
						// One list-level event is fired after all elements are modified.
						list.fireEvent(new SequenceListFeatureChangedEvent(list));
					} else if (input instanceof Sequence) {
						Sequence seq = (Sequence) input;
						
						if (mappingToFeatures.containsKey(modIndex.n)) {
							List<Feature> features = mappingToFeatures.get(modIndex.n);
							seq.addFeatures(features);
							seq.fireEvent(new SequenceFeatureChangedEvent(seq));
						}
						modIndex.n++;
					}
					input.endUndoAndEventBlock();
				}
				return null;
			}
			
		});
	}
	
	/**
	 * Get number of entries in result
	 */
	public int getResultSize() {
		// Counts rows after any clan filtering; requires search or setParsedData first.
		return this.parsedData.size();
	}
	
	/** 
	 * Parse the hmmer result file
	 * @param resultFile
	 * @throws AlgoException 
	 */
	private List<HmmSearchDomTblOut> parseHmmerOutputFile(CleanupableFile resultFile) throws AlgoException {
		ArrayList<HmmSearchDomTblOut> parsedData = new ArrayList<HmmSearchDomTblOut>();
		// Lines starting with "#" are header comments, and parseHmmSearchDomTblOut returns null
		// for them.
		try (BufferedReader rf = new BufferedReader(new FileReader(resultFile.getFile()))) {
			String line = rf.readLine();
			while (line != null) {
				HmmSearchDomTblOut parsed = parseHmmSearchDomTblOut(line);
				if (parsed != null)
					parsedData.add(parsed);
				line = rf.readLine();
			}
			// The sort order is what removeClanOverlap relies on: hits grouped per target, with
			// the best E-value first.
			Collections.sort(parsedData, SORT_BY_TARGET_NAME_EVALUE_AND_POSITION);
			return parsedData;
		} catch (IOException e) {
			throw new AlgoException("Error when parsing HMMER3 output", e);
		}
	}
	
	/**
	 * Wraps a temporary file so the TemporaryObjectManager can remove it; if deletion fails now,
	 * it is retried when the JVM exits.
	 */
	private static class CleanupableFile implements Cleanupable {
		final File file;
		
		public CleanupableFile(File file) {
			this.file = file;
		}
		
		public File getFile() {
			return file;
		}
		
		@Override
		public void cleanup() {
			if (file != null) {
				if (!file.delete()) {
					file.deleteOnExit();
				}
			}
		}
	}
	
	/**
	 * Execute hmmer
	 * @param params
	 * @param activity
	 * @throws InterruptedException
	 * @throws AlgoException 
	 */
	private CleanupableFile runHmmer(TemporaryObjectManager tom, PfamDomainSearchParameters params, Activity activity) throws InterruptedException, AlgoException {
		// The hmmsearch share of progress is split 20% to exporting the profile file and 80% to
		// the search itself.
		Activity exportHmmActivity = activity.getChildActivity(0.2D); 
		Activity hmmerActivity = activity.getChildActivity(0.8D);
		try {
			PfamDatabase db = (PfamDatabase) params.database.getClcObject(this.context);
			
			// Counts database entries by their "//" terminator lines. The count is passed as -Z,
			// which sets the database size used for E-values, and serves as the progress total.
			int entryCount = 0;
			try (BufferedReader br = getDatabaseReader(db, ".dat")) {
				String line;
				while ((line = br.readLine()) != null) {
					if (line.equals("//")) {
						entryCount++;
					}
				}
			}
			
			// Each temp file is registered right after creation so the manager can remove it even
			// if a later step throws.
			CleanupableFile hmmFile = new CleanupableFile(File.createTempFile("clc", ".hmm"));
			tom.registerCleanupable(hmmFile);
			try (InputStream hmmStream = getDatabaseStream(db, ".hmm");
					OutputStream hmmFileStream = new BufferedOutputStream(new FileOutputStream(hmmFile.getFile()))) {
				writeStream(hmmStream, hmmFileStream, exportHmmActivity);
			}
			
			CleanupableFile fastaFile = new CleanupableFile(File.createTempFile("clc", ".fasta"));
			tom.registerCleanupable(fastaFile);
			// Sequences are renamed by getMapper to "1", "2", ..., so hmmsearch target names are
			// these indexes. A second iterator supplies the sequence count.
			FastaWriter.writeFasta(IteratorTools.getMappedIterator(getInputIterator(), getMapper()), new BufferedOutputStream(new FileOutputStream(fastaFile.getFile())), FastaWriter.HeaderType.NAME, false, SequenceTools.getSequenceCount(SequenceType.ALL, new Object[] { getInputIterator() }), NullActivity.INSTANCE);
			
			CleanupableFile resultFile = new CleanupableFile(File.createTempFile("clc", ".dat"));
			tom.registerCleanupable(resultFile);

			// Builds the argument list. For example, with cutGA off and a cutoff of 10.0 it
			// contains "-E 10.0"; with cutGA on, the model's gathering thresholds are used
			// instead.
			List<String> cmdArray = CreateList.of();
			cmdArray.add(FileUtil.getShortPathName(getExecutable(this.context)));
			cmdArray.add("-Z");
			cmdArray.add(String.valueOf(entryCount));
			cmdArray.add("--noali");
			cmdArray.add("--notextw");
			if (params.cutGA.get()) {
				cmdArray.add("--cut_ga");
			} else {
				cmdArray.add("-E");
				cmdArray.add(String.valueOf(params.significanceCutoff.get()));
			}

			// Output table path comes first, then the positional profile file and then the
			// sequence file, in the order hmmsearch expects.
			cmdArray.add("--domtblout");
			cmdArray.add(FileUtil.getShortPathName(resultFile.getFile().getCanonicalPath()));
			cmdArray.add(FileUtil.getShortPathName(hmmFile.getFile().getCanonicalPath()));
			cmdArray.add(FileUtil.getShortPathName(fastaFile.getFile().getCanonicalPath()));
			Process hmmerProcess = Runtime.getRuntime().exec(cmdArray.toArray(new String[cmdArray.size()]));
			ClcLogger.CommandLine.info(StringUtils.join(cmdArray, " "));
			
			// hmmsearch reads nothing from standard input, so its end is closed at once.
			hmmerProcess.getOutputStream().close();
			
			String line;
			try (BufferedReader es = new BufferedReader(new InputStreamReader(hmmerProcess.getErrorStream()));
					BufferedReader is = new BufferedReader(new InputStreamReader(hmmerProcess.getInputStream()))) {
				// Standard output is collected into chunks ended by "//", one per model. Each
				// chunk yields an accession and description and advances progress by one entry out
				// of entryCount.
				line = is.readLine();
				int progress = 0;
				List<String> lastDBChunk = CreateList.of();
				while (line != null) {
					if (this.hmmsearchVersion == null)
						parseVersion(line);
					if (line.equals("//")) {
						parseHmmSearchDBChunk(lastDBChunk);
						lastDBChunk.clear();
						progress++;
						hmmerActivity.setProgress(progress, entryCount);
						// Lets a user cancel between models; checkStop ends the run by throwing.
						hmmerActivity.checkStop();
					} else {
						lastDBChunk.add(line);
					}
					line = is.readLine();
				}

				// Standard error is read to its end after standard output closes.
				StringBuilder errors = new StringBuilder();
				line = es.readLine();
				while (line != null) {
					errors.append(line);
					errors.append("\n");
					line = es.readLine();
				}
			}
			
			// The profile and FASTA copies are no longer needed once the program's output has been
			// read.
			tom.disposeCleanupables(fastaFile);
			tom.disposeCleanupables(hmmFile);
			
			// A nonzero exit code becomes an AlgoException; the result file stays registered with
			// the manager for cleanup.
			if (hmmerProcess.waitFor() != 0) {
				throw new AlgoException("Executable hmmsearch stopped abnormally. Return value: " + hmmerProcess.exitValue() + ".");
			}
			
			return resultFile;	
		} catch (IOException e) {
			throw new AlgoException("Error when running HMMER3", e);
		}
	}

	/**
	 * Copies in 8 KB blocks, reporting progress as bytes copied over the available() estimate
	 * taken at the start; returns the total bytes copied.
	 */
	private static long writeStream(InputStream input, OutputStream output, Activity activity) throws IOException {
		int read = 0;
		long count = 0;
		int total = input.available();
		byte[] buffer = new byte[8192];
		
		while ((read = input.read(buffer)) > 0) {
			output.write(buffer, 0, read);
			count += read;
			activity.setProgress((double) count / total);
		}
		
		return count;
	}

	/**
	 * From a line "# HMMER X; rest", keeps the text between the leading "# " and the first
	 * semicolon, giving "HMMER X".
	 */
	private void parseVersion(String line) {
		if (line.startsWith("# HMMER")) {
			this.hmmsearchVersion = line.substring(2, line.indexOf(";"));
		}
	}

	/**
	 * Splits only at the first colon, so descriptions containing colons stay whole. Scanning stops
	 * once both fields are found, and the pair is stored only when both exist. A later chunk with
	 * the same accession overwrites the earlier one.
	 */
	private void parseHmmSearchDBChunk(List<String> chunk) {
		String foundAccession = null;
		String foundDescription = null;
		
		for (String line : chunk) {
			if (line.startsWith("Accession:")) {
				String[] tmp = line.split(":", 2);
				if (tmp.length != 2) {
					continue;
				}
				foundAccession = tmp[1].trim();
				if (foundDescription != null)
					break;
			} else if (line.startsWith("Description:")) {
				String[] tmp = line.split(":", 2);
				if (tmp.length != 2) {
					continue;
				}
				foundDescription = tmp[1].trim();
				if (foundAccession != null)
					break;
			}
		}
		
		if (foundAccession != null && foundDescription != null)
			this.accessionNumberToDescription.put(foundAccession, foundDescription);
	}

	/**
	 * Creates a fresh iterator over sequences of every type on each call.
	 */
	private Iterator<BasicSequence> getInputIterator() {
		return SequenceTools.getBasicSequenceIterator(SequenceType.ALL, new Object[] { this.sequences });
	}

	/**
	 * Within one target, keeps an entry unless its clan already has a kept entry whose alignment
	 * range overlaps it and that kept entry does not list it as nested. Since the input is sorted
	 * by E-value, the better hit survives. Example: kept 10-50 in clan C; a new C hit at 40-80
	 * overlaps (50 >= 40, 10 <= 80) and is dropped, while 51-80 is kept.
	 */
	protected static List<HmmSearchDomTblOut> removeClanOverlap(List<HmmSearchDomTblOut> data) throws AlgoException {
		List<HmmSearchDomTblOut> nonOverlapped = CreateList.of();
		
		HashMap<String, List<HmmSearchDomTblOut>> thisNameClanMap = new HashMap<String, List<HmmSearchDomTblOut>>();
		String lastSeenName = null;

		for (HmmSearchDomTblOut d : data) {
			boolean overlapOfSameClan = false;
			if ((d.clan != null) && (d.targetName.equals(lastSeenName))) {
				if (thisNameClanMap.containsKey(d.clan)) {
					boolean foundOverlap = false;
					for (HmmSearchDomTblOut candidate : thisNameClanMap.get(d.clan)) {
						if ((candidate.getAliTo() >= d.getAliFrom()) && (candidate.getAliFrom() <= d.getAliTo())) {
							if (!candidate.nested.contains(d.getDBMatchName())) {
								foundOverlap = true;
								break;
							}
						} 
					}
					
					if (foundOverlap)
						overlapOfSameClan = true;
				}
			} else {
				// A new target name starts a fresh clan map, so overlaps are only checked within
				// one sequence.
				if ((lastSeenName == null) || 
					(!lastSeenName.equals(d.targetName))) {
					lastSeenName = d.targetName;
					thisNameClanMap.clear();
				}
			}
			
			if (!overlapOfSameClan)
				addNonOverlappingEntry(nonOverlapped, thisNameClanMap, d);
		}
		
		// Only entries kept earlier are compared against, so a dropped entry never causes later
		// drops.
		return CreateList.from(nonOverlapped);
	}

	/**
	 * Adds the entry to the result and, if it has a clan, to that clan's list for overlap checks
	 * on later entries.
	 */
	private static void addNonOverlappingEntry(List<HmmSearchDomTblOut> nonOverlapped,  HashMap<String, List<HmmSearchDomTblOut>> thisNameClanMap, HmmSearchDomTblOut d) {
		nonOverlapped.add(d);
		if (d.clan != null) {
			if (!thisNameClanMap.containsKey(d.clan))
				thisNameClanMap.put(d.clan, CreateList.<HmmSearchDomTblOut>of());
			thisNameClanMap.get(d.clan).add(d);
		}
	}
	
	/**
	 * Groups hits by model name, then reads the .dat entries line by line. It gathers each entry's
	 * ID, CL (clan) and NE (nested) values and applies them when the entry's closing "//" is read.
	 */
	protected static void parseHmmDatFileAndAddExtraDataToResultList(List<HmmSearchDomTblOut> data, BufferedReader br) throws AlgoException {
		HashMap<String, List<HmmSearchDomTblOut>> map = new HashMap<String, List<HmmSearchDomTblOut>>();
		for (HmmSearchDomTblOut o : data) {	
			if (!map.containsKey(o.getDBMatchName()))
				map.put(o.getDBMatchName(), CreateList.<HmmSearchDomTblOut>of());
			map.get(o.getDBMatchName()).add(o);
		}
		
		try {
			String line = br.readLine();
			// matches() needs the whole line to fit, so a line with anything after its single
			// value token is ignored.
			Pattern pattern = Pattern.compile("^#=GF\\s+(ID|CL|NE)\\s+(\\S+)");
			
			String id = null;
			String clan = null;
			List<String> nested = new ArrayList<String>();
			
			while (line != null) {
				if (line.equals("//")) {
					parseHmmDatFileProcessChunk(map, id, clan, nested);
					
					id = null;
					clan = null;
					nested.clear();
				} else {
					Matcher m = pattern.matcher(line);
					if (m.matches()) {
						switch (m.group(1)) {
						case "ID":
							id = m.group(2);
							break;
						case "CL":
							clan = m.group(2);
							break;
						case "NE":
							nested.add(m.group(2));
							break;
						default:
							throw new AlgoException("Error when reading auxiliary data");
						}
					}
				}
				line = br.readLine();
			}

		} catch (IOException e) {
			throw new AlgoException("Error when reading auxiliary data", e);
		}
	}

	/**
	 * For hits of model ID, sets the clan and adds the nested names. It also adds ID to the nested
	 * set of hits of each nested model, so the relation works both ways. For example, entry A with
	 * NE B marks A hits with B and B hits with A. An entry without CL sets the clan to null.
	 */
	private static void parseHmmDatFileProcessChunk(HashMap<String, List<HmmSearchDomTblOut>> map, String id, String clan, List<String> nested) {
		if ((id != null) && (map.containsKey(id))) {
			for (HmmSearchDomTblOut o : map.get(id)) {
				o.clan = clan;
				o.nested.addAll(nested);
			}
			for (String nestedDomain : nested) {
				if (map.containsKey(nestedDomain)) {
					for (HmmSearchDomTblOut o : map.get(nestedDomain)) {
						o.nested.add(id);
					}
				}
			}
		}
	}
	
	/**
	 * Finds the hmmsearch binary registered under PROJECT and returns its canonical path.
	 */
	private static String getExecutable(ApplicationContext context) throws IOException {
		File file = NativeExecutables.getInstance().getExecutableFile("", PROJECT, context, "hmmsearch");
		return file.getCanonicalPath();
	}
	
	/**
	 * Index to features map
	 */
	private Map<Integer, List<Feature>> getIndexToFeatureMap() {
		// Groups one feature per hit by numeric target index. It uses envelope coordinates with
		// the start reduced by one, so envelope 5..20 becomes Region(4, 20).
		HashMap<Integer, List<Feature>> mappingToFeatures = new HashMap<Integer, List<Feature>>();
		
		for (HmmSearchDomTblOut entry : parsedData) {
			int targetName = Integer.parseInt(entry.targetName);
			if (!mappingToFeatures.containsKey(targetName)) {
				mappingToFeatures.put(targetName, CreateList.<Feature>of());
			} 
			
			Feature f = new Feature(entry.getDBMatchName(), new Region(entry.getFrom() - 1, entry.getTo()), ANNOTATION_TYPE);
			f.addAnnotation("Domain independent E-value", entry.getEvalue());
			f.addAnnotation("Domain bit score", entry.domainScore);
			f.addAnnotation("Domain bias", entry.domainBias);
			f.addAnnotation("Accession", entry.accession2);
			f.addAnnotation("Predicted by", getHmmerVersion());
			
			mappingToFeatures.get(targetName).add(f);
		}
		return mappingToFeatures;
	}

	/**
	 * Create table
	 * @param activity
	 */
	public GeneralClcTabular createTable(Activity activity) {
		// Titles, tooltips and each row must all have the same 11 entries in the same order.
		String[] columnTitles = new String[] { SEQUENCE_COLUMN_STR, "Domain", "Start", "End", "Accession", "Score", E_VALUE_COLUMN_STR, "Clan", "Description", PREDICTED_COLUMN_STR, LINK_COLUMN_STR };
		boolean[] defaultColumns = new boolean[columnTitles.length];
		Arrays.fill(defaultColumns, true);
		String[] columnTooltips = new String[] { "Input sequence name", "The database structural unit", "Sequence start position", "Sequence end position", "Accession number", "The domain sequence comparison bit score", "Domain independent E-value", "Related Pfam entries defined by similarity of sequence, structure or profile-HMM.", "Description", "Predicted by", "Link to Pfam" };
		
		GeneralClcTabular.Builder builder = GeneralClcTabular.createBuilder("Pfam results", "Pfam results", columnTitles, defaultColumns, columnTooltips);
		
		// Maps the numeric target names back to the original sequence names.
		Map<String, String> orgNameMapping = getIndexNameMap();
		
		int i = 0;
		for (HmmSearchDomTblOut entry : parsedData) {
			HtmlString clan;
			
			if (entry.clan != null) {
				clan = new HtmlString("<html><a href=\"" + PfamDomainUrl.getClanUrl(entry.clan) + "\">" + entry.clan + "</a></html>");
			} else {
				clan = new HtmlString("");
			}
			
			// The family link uses the accession with its trailing version suffix removed.
			HtmlString link = new HtmlString("<html><a href=\"" + PfamDomainUrl.getFamilyUrl(cutVersionFromAccession(entry.accession2)) + "\">Link to PFAM</a></html>");
			
			String description = "";
			if (accessionNumberToDescription.containsKey(entry.accession2))
				description = accessionNumberToDescription.get(entry.accession2);
			
			// Score is parsed to a double so the column holds numbers; the E-value is the
			// independent domain E-value.
			builder.addRow(new Serializable[] {orgNameMapping.get(entry.targetName), entry.getDBMatchName(), entry.getFrom(), entry.getTo(), entry.accession2, Double.parseDouble(entry.domainScore), entry.getEvalue(), clan, description, getHmmerVersion(), link });
			activity.setProgress(i, parsedData.size());
			i++;
		}
		
		activity.setProgress(1D);
		return builder.finish();
	}

	/**
	 * Returns the accession unchanged when no trailing dot-and-digits suffix is found.
	 */
	private String cutVersionFromAccession(String accession) {
		// Removes Pfam version number
		int versionPos = StringTools.indexOf(accession, "\\.[0-9]+$");
		if (versionPos == -1)
			return accession;
		
		return accession.substring(0, versionPos);
	}

	private String getHmmerVersion() {
		return hmmsearchVersion == null ? "HMMER 3" : hmmsearchVersion;
	}
	
	/**
	 * Orders by numeric target index (so "2" comes before "10"), then independent E-value
	 * ascending, then full-sequence E-value ascending. Ties after that go to the higher
	 * full-sequence score, and finally to the earlier envelope start.
	 */
	protected static final Comparator<HmmSearchDomTblOut> SORT_BY_TARGET_NAME_EVALUE_AND_POSITION = new Comparator<HmmSearchDomTblOut>() {
		public int compare(HmmSearchDomTblOut o1, HmmSearchDomTblOut o2) {
			int o1Name = Integer.parseInt(o1.targetName);
			int o2Name = Integer.parseInt(o2.targetName);
			int result = Integer.compare(o1Name, o2Name);
			if (result != 0)
				return result;
			
			double o1Evalue = o1.getEvalue();
			double o2Evalue = o2.getEvalue();
			result = Double.compare(o1Evalue, o2Evalue);
			if (result != 0)
				return result;

			double o1FullSeqEvalue = Double.parseDouble(o1.fullSeqEValue);
			double o2FullSeqEvalue = Double.parseDouble(o2.fullSeqEValue);
			result = Double.compare(o1FullSeqEvalue, o2FullSeqEvalue);
			if (result != 0)
				return result;
			
			double o1FullSeqScore = Double.parseDouble(o1.fullSeqScore);
			double o2FullSeqScore = Double.parseDouble(o2.fullSeqScore);
			result = Double.compare(o2FullSeqScore, o1FullSeqScore);
			if (result != 0)
				return result;

			return Integer.compare(o1.getFrom(), o2.getFrom());
		}
	};

	/**
	 * Uses the same 1-based numbering as getMapper, over a fresh iterator, so it only holds if
	 * sequences iterates in the same order each time.
	 */
	private Map<String, String> getIndexNameMap() {
		Map<String, String> orgNameMapping = new HashMap<String, String>();
		
		Iterator<BasicSequence> it = getInputIterator();
		int index = 1;
		while (it.hasNext()) {
			orgNameMapping.put(String.valueOf(index++), it.next().getName());
		}
		
		return orgNameMapping;
	}
	
	/**
	 * The counter advances on every getName call, so the numbering is correct only if the writer
	 * asks for each sequence's name once, in order.
	 */
	private static Mapper<BasicSequence, SymbolSource> getMapper() {
		return new Mapper<BasicSequence, SymbolSource>() {
			int index = 1;
			public SymbolSource getMappingOf(final BasicSequence source) {
				return new SymbolSource() {
					public String getName() {
						return String.valueOf(index++);
					}
					public int getLength() {
						return source.getLength();
					}
					public boolean isLinear() {
						return source.isLinear();
					}
					public Alphabet getAlphabet() {
						return source.getAlphabet();
					}
					public BulkByteIterator getSymbolIterator() {
						return source.getSymbolIterator();
					}
					public BulkByteIterator getSymbolIterator(int start, int end) {
						return source.getSymbolIterator(start, end);
					}
					public BulkByteIterator getResidueIterator() {
						return source.getResidueIterator();
					}
					public BulkByteIterator getResidueIterator(int start, int end) {
						return source.getResidueIterator(start, end);
					}
				};
			}
		};
	}

	protected static HmmSearchDomTblOut parseHmmSearchDomTblOut(String line) throws AlgoException {
		if (line.startsWith("#"))
			return null;
		// Splits on runs of spaces into at most 23 fields, so the final target-description field
		// keeps its internal spaces.
		String[] split = line.split("[ ]+", 23);
		
		HmmSearchDomTblOut result = new HmmSearchDomTblOut(split);
		
		return result;
	}
	
	/**
	 * One domain-table row kept as raw strings, with numbers parsed on each getter call. clan and
	 * nested are filled in later from the .dat file.
	 */
	protected static class HmmSearchDomTblOut {
		String targetName;
		String accession1;
		String tlen;
		String queryName;
		String accession2;
		String qlen;
		String fullSeqEValue;
		String fullSeqScore;
		String fullSeqBias;
		String domainNumber;
		String domainOf;
		String domainCEvalue;
		String domainIEvalue;
		String domainScore;
		String domainBias;
		String hmmFrom;
		String hmmTo;
		String aliFrom;
		String aliTo;
		String envFrom;
		String envTo;
		String acc;
		String description;
		String clan;
		/**
		 * Model names this hit may overlap within its clan without being removed as an overlap.
		 */
		HashSet<String> nested;
		
		public HmmSearchDomTblOut(String[] fields) throws AlgoException {
			// A row that splits into fewer than 23 fields is rejected instead of being partly
			// read.
			if (fields.length != 23)
				throw new AlgoException("Unexpected format returned!");
			
			int i = 0;
			this.targetName = fields[i++];
			this.accession1 = fields[i++];
			this.tlen = fields[i++];
			this.queryName = fields[i++];
			this.accession2 = fields[i++];
			this.qlen = fields[i++];
			this.fullSeqEValue = fields[i++];
			this.fullSeqScore = fields[i++];
			this.fullSeqBias = fields[i++];
			this.domainNumber = fields[i++];
			this.domainOf = fields[i++];
			this.domainCEvalue = fields[i++];
			this.domainIEvalue = fields[i++];
			this.domainScore = fields[i++];
			this.domainBias = fields[i++];
			this.hmmFrom = fields[i++];
			this.hmmTo = fields[i++];
			this.aliFrom = fields[i++];
			this.aliTo = fields[i++];
			this.envFrom = fields[i++];
			this.envTo = fields[i++];
			this.acc = fields[i++];
			this.description = fields[i++];
			this.clan = null;
			this.nested = new HashSet<String>();
		}
		
		@Override
		public String toString() {
			return getDBMatchName() + " " + getFrom() + "->" + getTo() + " in " + this.targetName;
		}
		
		public String getDBMatchName() {
			return this.queryName;
		}
		
		/**
		 * Envelope coordinates are used for features, the table and sorting; alignment coordinates
		 * are used only for overlap checks.
		 */
		public int getFrom() {
			return Integer.parseInt(this.envFrom);
		}
		
		public int getTo() {
			return Integer.parseInt(this.envTo);
		}
		
		public int getAliFrom() {
			return Integer.parseInt(this.aliFrom);
		}
		
		public int getAliTo() {
			return Integer.parseInt(this.aliTo);
		}
		
		/**
		 * Independent domain E-value, used for sorting, features and the table.
		 */
		public double getEvalue() {
			return Double.parseDouble(this.domainIEvalue);
		}
	}
}
