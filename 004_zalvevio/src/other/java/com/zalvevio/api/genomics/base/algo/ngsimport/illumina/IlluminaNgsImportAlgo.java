/*
 * Imports Illumina sequencing files as nucleotide sequence lists, running as a streaming algorithm
 * limited to one thread. calculate reads the parameters, validates the selected files, routes
 * output through a metadata-aware handler, and hands the files to a paired or single-read importer
 * together with this algorithm and a fresh group name provider. Protected helpers build read
 * groups with the Illumina platform and record the import in an object's history. The nested
 * factories give read groups per name, either fixed or split by the barcode at the end of each
 * sequence header.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.illumina;

import com.zalvevio.api.base.algo.ngsimport.NgsImportAlgo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport.FileFilters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport.IlluminaNgsImportParams;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsGroupNameProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.filechooser.FileFilter;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class IlluminaNgsImportAlgo extends NgsImportAlgo {
	private static final String ID = "ngs_import_illumina";
	private final static double VERSION = 1.7;

	public static long algoVersionUID = -4220263626374621073L;
	/** The output channel of this algorithm */
	public static final ChannelDescription<NucleotideSequenceList> OUTPUT_CHANNEL = new ChannelDescription<>("Imported reads",
			"Imported Illumina reads", NucleotideSequenceList.class, "output_sequence_source");

	/**
	 * Recreated at the start of each calculate run and shared with that run's importer.
	 */
	private NgsGroupNameProvider groupNameProvider;



	/** Algorithm constructor. Output channel is added. */
	public IlluminaNgsImportAlgo(ApplicationContext context) {
		super(context);
		addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
	}

	@Override
	protected String getReadOrientationString(PairedSequenceListTools.ReadOrientation readOrientation) {
		// Maps FORWARD_FORWARD to the mate-pair label and FORWARD_REVERSE to the paired-read
		// label; other orientations use their toString text.
		return IlluminaTools.getReadOrientationAsString(readOrientation);
	}

	// Overriding calculate() to instantiate the correct ngs importer.
	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {

		groupNameProvider = new NgsGroupNameProvider();

		IlluminaNgsImportParams ip = getNgsInterpreter();

		// Output goes through a wrapper given the chosen metadata association row.
		MetadataOutputHandler moh = new MetadataOutputHandler(outputHandler, ip.metadataAssociationRow.get());

		List<File> inputFiles = getInputFiles();

		// Validation runs before any import: zip files are checked first, then file types and
		// pairing. Old header formats are rejected because the last argument is true.
		validateZipFilesSingleEntry(inputFiles);
		inputFilesPreConditionCheck(inputFiles, ip.pairedEndReads.get(), true);
		// Holds because the precondition check throws on a null or empty list.
		assert !inputFiles.isEmpty();

		// Paired input is imported from getInputFilePairs rather than from the flat file list.
		final boolean inputFilesArePairedEnd = ip.pairedEndReads.get();

		// ----------------------------------------------------------------------------------------------
		// Paired end reads import
		if (inputFilesArePairedEnd)
			new PairedReadsIlluminaImporter(this, groupNameProvider).doImport(getInputFilePairs(), moh, ip);
		else
			new SingleReadIlluminaImporter(this, groupNameProvider).doImport(inputFiles, moh, ip);
	}

	@Override
	protected IlluminaNgsImportParams getNgsInterpreter() { //NO_UCD (use private)
		return getInterpreter(getParameters());
	}

	@Override
	protected String getInterpretterClassKey() { //NO_UCD (use private)
		return IlluminaNgsImportParams.class.getSimpleName();
	}

	@Override
	public String getName() { //NO_UCD (use private)
		return "Illumina High-Throughput Sequencing Import";
	}

	@Override
	protected IlluminaNgsImportParams getInterpreter(AlgoParameters parameters) { //NO_UCD (use private)
		return new IlluminaNgsImportParams(parameters);
	}

	protected void addHistory(ClcObject object,
			List<File> inputFiles, int numberOfReadsFailedFilter,
			IlluminaNgsImportParams ip) {
		// Options
		boolean useQSeqFilter = ip.useQSeqFilter.get();
		boolean miSeqDemultiplexing = ip.miSeqDemultiplexing.get();
		IlluminaNgsImportParams.QualityScoreType qualityScoreType = ip.qualityScore.get();
		// Trim information counts as used only when the quality score type trims and the option is
		// set.
		boolean useIlluminaTrimInfo = qualityScoreType.willTrim() && ip.illuminaTrim.get();

		//----- History -----//
		object.startNoUndoBlock();

		// These history changes sit inside the no-undo block opened just above and closed after
		// addHistory.
		HistoryEntry he = createHistoryEntry("Imported using Illumina Single Read import (Fastq)", inputFiles.toArray(new File[inputFiles.size()]));
		// A comment is added only when at least one read failed the filter; a count of 0 leaves
		// the entry without one.
		if (numberOfReadsFailedFilter > 0) {
			he.setComment(StringTools.getCountString(numberOfReadsFailedFilter, "read", intFormat) + " did not pass filter." );
		}

		he.addParameterEntry("Quality score", qualityScoreType.toString());
		he.addParameterEntry("Remove failed reads", booleanToYesNoString(useQSeqFilter));
		// The trim entry appears only for quality score types that can trim.
		if (qualityScoreType.willTrim()) {
			he.addParameterEntry("Use trim information", booleanToYesNoString(useIlluminaTrimInfo));
		}
		he.addParameterEntry("MiSeq de-multiplexing", booleanToYesNoString(miSeqDemultiplexing));
		he.addParameterEntry(ip.joinLanes.getShortDescription(), booleanToYesNoString(ip.joinLanes.get()));
		object.addHistory(he);

		object.endNoUndoBlock();
	}

	/**
	 * Throws AlgoException with a user-facing message at the first rule broken. The rules are
	 * checked in order: at least one file; every file accepted by the Illumina filter; for paired
	 * input, a file count the pairing check accepts, then (when preventOldSolexaFormat is set)
	 * valid pair headers. Single input gets only the header check, and only when
	 * preventOldSolexaFormat is set.
	 */
	public static void inputFilesPreConditionCheck(List<File> ifiles, boolean inputFilesArePairedEnd, boolean preventOldSolexaFormat) throws AlgoException {
		try {
			if (ifiles == null || ifiles.isEmpty()) {
				throw new AlgoException("Please select at least one file.");
			}

			// Check file types.
			FileFilter ff = FileFilters.createIlluminaFileFilter();
			for (File f : ifiles) {
				if (!ff.accept(f)) {
					throw new AlgoException("Only " + ff.getDescription() + " files are accepted");
				}
			}


			if (inputFilesArePairedEnd) {
				if (!NgsImportHelper.checkPairing(ifiles, 2)) {
					throw new AlgoException("You have to choose at least 2 sequences \n(a pair) or a multiple of 2 (n pairs)");
				}
				if (preventOldSolexaFormat) {
					// Each pair is checked in turn. If the first file has '/1' headers, the second
					// must have '/2' or '/3' headers; otherwise both must be FastQ and the first
					// must not have '/2' headers.
					List<Pair<File, File>> assignments = IlluminaTools.checkIlluminaPairAssignments(NgsImportHelper.getTupleList(ifiles));
					if (!assignments.isEmpty()) {
						String msg = "The selected sequences are not valid files:" + Platform.getLineSeparator() +
								assignments.stream()
								.limit(3)
								.map( p -> p.left() + "," + p.right() )
								.collect(Collectors.joining(Platform.getLineSeparator()));

						// At most three offenders are listed; five offending pairs give three
						// 'left,right' lines followed by '...'.
						if (assignments.size() > 3) {
							msg = msg + Platform.getLineSeparator() + "...";
						}

						throw new AlgoException(msg);
					}
				}
			}
			else if (preventOldSolexaFormat) {
				// check single fastq file
				List<File> assignments = IlluminaTools.checkIlluminaAssignments(ifiles);
				// Each file must be FastQ with any header; up to three offenders are reported the
				// same way as pairs.
				if (!assignments.isEmpty()) {
					String msg = "The selected sequences are not valid files:" + Platform.getLineSeparator() +
							assignments.stream()
							.limit(3)
							.map( f -> f.toString() )
							.collect(Collectors.joining(Platform.getLineSeparator()));
					if (assignments.size() > 3) {
						msg = msg + Platform.getLineSeparator() + "...";
					}
					throw new AlgoException(msg);
				}
			}
		} catch (AlgoException ex) {
			throw ex;
		}
	}

	private static String booleanToYesNoString(boolean value) {
		return value ? "Yes" : "No";
	}

	/**
	 * Both overloads fix the platform to Illumina; the second also carries the orientation and
	 * expected distance range for paired reads.
	 */
	protected ReadGroup aReadGroup(String groupName) {
		return aReadGroup(ReadGroupPlatform.ILLUMINA, groupName);
	}

	protected ReadGroup aReadGroup(String groupName, PairedSequenceListTools.ReadOrientation readOrientation, int expectedMinimalDistance, int expectedMaximalDistance) {
		return aReadGroup(ReadGroupPlatform.ILLUMINA, groupName, readOrientation, expectedMinimalDistance, expectedMaximalDistance);
	}

	/**
	 * Chooses the read group for a read from its group name and, for some implementations, its
	 * sequence header.
	 */
	interface IlluminaReadGroupFactory {
		ReadGroup createReadGroup(String name, String sequenceHeader);
	}

	/**
	 * Caches one ReadGroup per name, so repeated names return the same instance. A null
	 * orientation produces groups without orientation or distance settings.
	 */
	static class AbstractIlluminaReadGroupFactory {
		private final PairedSequenceListTools.ReadOrientation readOrientation;
		private final int minDistance;
		private final int maxDistance;
		private final Map<String, ReadGroup> readGroups = new HashMap<String, ReadGroup>();
		private final IlluminaNgsImportAlgo algo;

		public AbstractIlluminaReadGroupFactory(IlluminaNgsImportAlgo algo, PairedSequenceListTools.ReadOrientation readOrientation, int minDistance, int maxDistance) {
			this.algo = algo;
			this.readOrientation = readOrientation;
			this.minDistance = minDistance;
			this.maxDistance = maxDistance;
		}

		public ReadGroup createReadGroup(String name) {
			// computeIfAbsent builds a group only the first time a name is seen.
			return readGroups.computeIfAbsent(name, n -> {
				if(readOrientation == null) {
					return algo.aReadGroup(n);	
				} else {
					return algo.aReadGroup(n, readOrientation, minDistance, maxDistance);
				}
			});
		}
	}

	static class ConstantReadGroupFactory extends AbstractIlluminaReadGroupFactory implements IlluminaReadGroupFactory {

		public ConstantReadGroupFactory(IlluminaNgsImportAlgo algo, PairedSequenceListTools.ReadOrientation readOrientation, int minDistance, int maxDistance) {
			super(algo, readOrientation, minDistance, maxDistance);
		}

		@Override
		public ReadGroup createReadGroup(String name, String sequenceHeader) {
			// The header is ignored, so every read with the same name shares one group.
			return super.createReadGroup(name);
		}
	}

	static class DemultiplexReadGroupFactory extends AbstractIlluminaReadGroupFactory implements IlluminaReadGroupFactory {

		public DemultiplexReadGroupFactory(IlluminaNgsImportAlgo algo, PairedSequenceListTools.ReadOrientation readOrientation, int minDistance, int maxDistance) {
			super(algo, readOrientation, minDistance, maxDistance);
		}

		@Override
		public ReadGroup createReadGroup(String name, String sequenceHeader) {
			// A read without a header gets no group.
			if (sequenceHeader == null) {
				return null;
			}
			// The barcode is the text after the last colon, so header 'a:b:ACGT' with name 'lane1'
			// gives group 'lane1_ACGT'. split drops trailing empty fields, so 'a:b:' yields
			// barcode 'b'; a header with no colon is used whole.
			String [] splits = sequenceHeader.split(":");
			// Only a header made of colons alone, such as '::', splits to no fields and gets no
			// group.
			if (splits.length == 0) {
				return null;
			}
			String barCode = splits[splits.length - 1];

			return super.createReadGroup(name + "_" + barCode );
		}

	}
	

	// version
	@Override
	public String getClassKey() {
		return ID;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}

	@Override
	public int getPriority() {
		return 10;
	}
}
