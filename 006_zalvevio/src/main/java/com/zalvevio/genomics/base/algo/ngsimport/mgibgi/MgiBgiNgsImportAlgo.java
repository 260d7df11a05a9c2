/*
 * Sorts selected MGI/BGI FASTQ inputs into named groups of files, either one file per group or one
 * pair per group. Grouping is tried on file names first. Paired files are matched by the text
 * before the last underscore, and with lane joining, groups whose names hold an "_L" plus digits
 * part are merged under the prefix before it. When name grouping fails for local File inputs,
 * pairs are matched instead by the first read name inside each file. validateInputFilesSelection
 * runs the same checks ahead of time and returns the first error message instead of throwing.
 */
package com.zalvevio.genomics.base.algo.ngsimport.mgibgi;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsReadOrientation;
import com.zalvevio.api.clc.util.string.StringSorter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.genomics.base.algo.ngsimport.FastqNgsImportAlgo;
import com.zalvevio.genomics.base.algo.ngsimport.FastqNgsImportValidateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class MgiBgiNgsImportAlgo extends FastqNgsImportAlgo {

	public static final String ID = "ngs_import_mgi_bgi";

	private static final double VERSION = 1.1;

	public static long algoVersionUID = 8710094069494257506L;

	public MgiBgiNgsImportAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
	}

	@Override
	protected NgsImportParamsReadOrientation getInterpreter(AlgoParameters parameters) {
		// Builds a new parameter view on each call; getFileGroups casts the result to
		// MgiBgiNgsImportParameters, so this override and that cast must stay in step.
		return new MgiBgiNgsImportParameters(parameters);
	}

	@Override
	protected String getInterpretterClassKey() {
		return MgiBgiNgsImportParameters.ID;
	}

	@Override
	public String getName() {
		return "MGI/BGI Sequencing Import";
	}

	@Override
	public String getClassKey() {
		return MgiBgiNgsImportAlgo.ID;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}

	@Override
	public ReadGroupPlatform getReadGroupPlatform() {
		return ReadGroupPlatform.BGISEQ;
	}

	@Override
	public String getImporterTypeString() {
		return "MGI/BGI";
	}

	@Override
	protected <F> List<Pair<String, List<F>>> getFileGroups(List<F> files, Function<F, String> nameFunction, AlgoParameters inputAlgoParameters) throws AlgoWarningException {
		MgiBgiNgsImportParameters p = (MgiBgiNgsImportParameters) getInterpreter(inputAlgoParameters);
		boolean paired = p.pairedEndReads.get();
		boolean joinLanes = p.joinLanes.get();

		try {
			return getFileGroupsByNames(files, paired, joinLanes, nameFunction);
		} catch (AlgoWarningException e) {
			// Content grouping has to open the files, so the fallback applies only when the
			// elements are java.io.File; any other element type gets the name error rethrown. The
			// unchecked casts depend on every element being a File whenever the first one is.
			if (files.get(0) instanceof File) {
				// Fall back to pairing local files by their contents
				return (List<Pair<String, List<F>>>)(List)getFileGroupsByContents((List<File>)files, f -> getCloudOrLocalPath(f), paired, joinLanes);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Throws AlgoWarningException on the first file or group that breaks a naming rule, so a
	 * single bad name rejects the whole selection.
	 */
	static <F> List<Pair<String, List<F>>> getFileGroupsByNames(List<F> files, boolean paired, boolean joinLanes, Function<F, String> nameFunction) throws AlgoWarningException {
		String baseValidationMessage = FastqNgsImportValidateUtils.validateBase(files, paired);
		if (baseValidationMessage != null) {
			throw new AlgoWarningException(baseValidationMessage);
		}

		List<Pair<String, List<F>>> fileGroups;
		if (paired) {
			MapOfLists<String, F> basePairNameToPair = MapOfLists.createEmpty();
			for (F file : files) {
				String name = nameFunction.apply(file);
				// E.g.: "<base_name>_1.fq.gz" and "<base_name>_2.fq.gz":
				String baseName = NgsImportHelper.getObjectName(name);
				// For "sample_L01_1" the suffix is "1" and the pair key is "sample_L01"; a name
				// with no underscore gives a blank suffix and is rejected.
				String suffix = StringUtils.substringAfterLast(baseName, "_");
				if (StringUtils.isBlank(suffix)) {
					throw new AlgoWarningException("Cannot determined paired-status from file name " + baseName);
				}
				String basePairName = baseName.substring(0, baseName.length() - (suffix.length() + 1));
				basePairNameToPair.add(basePairName, file);
				// Accepts a suffix of all digits ("2") or one leading character followed by digits
				// ("R2"); the file was already added to the map, but the throw discards that map.
				boolean paired1OrPaired2 = StringUtils.isNumeric(suffix) || StringUtils.isNumeric(suffix.substring(1));
				if (!paired1OrPaired2) {
					throw new AlgoWarningException("Not recognized as paired-name: " + baseName);
				}
			}

			Map<String, List<F>> map = basePairNameToPair.asMap();
			fileGroups = new ArrayList<Pair<String, List<F>>>(map.size());
			for (Map.Entry<String, List<F>> entry : map.entrySet()) {
				String basePairName = entry.getKey();
				List<F> filesInPair = entry.getValue();
				// Every pair key must collect exactly two files, so a lone "x_1" or three files
				// sharing the key "x" both fail.
				if (filesInPair.size() != 2) {
					throw new AlgoWarningException("Expected exactly two files in a pair, got " + filesInPair.size() + " for " + basePairName);
				}
				// Sorting by name gives each pair a fixed order that does not depend on input
				// order.
				List<F> ordered = StringSorter.getSorted(filesInPair, nameFunction);
				fileGroups.add(Pair.of(basePairName, ordered));
			}
		} else {
			fileGroups = new ArrayList<Pair<String, List<F>>>(files.size());
			for (F file : files) {
				String name = nameFunction.apply(file);
				String baseName = NgsImportHelper.getObjectName(name);
				List<F> singletonFile = Collections.singletonList(file);
				fileGroups.add(Pair.of(baseName, singletonFile));
			}
		}

		// Regroups the name-based groups, whether paired or single, by sample, so all lanes of a
		// sample end up in one group.
		if (joinLanes) {
			// "If files originate from same sample, but different lanes on instrument, then they will be joined"
			List<Pair<String, List<F>>> notLaned = new ArrayList<Pair<String, List<F>>>();
			MapOfLists<String, F> joinedNameToFiles = MapOfLists.createEmpty();

			for (Pair<String, List<F>> fileGroup : fileGroups) {
				String groupName = fileGroup.left();
				String laneIndicator = "_L";
				boolean laned = false;
				// Only the first "_L" is checked: in "s_Lib_L02" the candidate lane text is "ib",
				// which is not numeric, so that group stays unjoined.
				int indexOfLaneIndicator = groupName.indexOf(laneIndicator);
				if (indexOfLaneIndicator >= 0) {
					int indexOfEndOfLane = groupName.indexOf("_", indexOfLaneIndicator + laneIndicator.length());
					String presumedLanePart;
					if (indexOfEndOfLane >= 0) {
						presumedLanePart = groupName.substring(indexOfLaneIndicator + laneIndicator.length(), indexOfEndOfLane);
					} else {
						presumedLanePart = groupName.substring(indexOfLaneIndicator + laneIndicator.length());
					}
					// For "s_L01_x" or "s_L01" the lane text is "01", so the group joins under
					// "s"; an empty lane text ("s_L") is not numeric.
					if (StringUtils.isNumeric(presumedLanePart)) {
						laned = true;
						String joinedName = groupName.substring(0, indexOfLaneIndicator);
						// All files of the group, both mates when paired, go into one flat list,
						// so "s_L01" and "s_L02" pairs give one four-file group.
						joinedNameToFiles.addAll(joinedName, fileGroup.right());
					}
				}
				if (!laned) {
					notLaned.add(fileGroup);
				}
			}

			Map<String, List<F>> map = joinedNameToFiles.asMap();
			// If no group was laned, the original groups are kept; otherwise joined groups come
			// first, followed by the unlaned ones.
			if (map.size() > 0) {
				List<Pair<String, List<F>>> newFileGroups = new ArrayList<Pair<String, List<F>>>(map.size() + notLaned.size());
				for (Map.Entry<String, List<F>> entry : map.entrySet()) {
					String joinedName = entry.getKey();
					List<F> filesToJoin = entry.getValue();
					List<F> ordered = StringSorter.getSorted(filesToJoin, nameFunction); // FIXME: sort by lanes?
					newFileGroups.add(Pair.of(joinedName, ordered));
				}
				newFileGroups.addAll(notLaned);
				fileGroups = newFileGroups;
			}
		}
		return fileGroups;
	}

	/**
	 * Pairs files by the first read name inside each file, and names each group after its first
	 * file's object name.
	 */
	static List<Pair<String, List<File>>> getFileGroupsByContents(List<File> files, Function<File,String> getCloudOrLocalPath, boolean paired, boolean joinLanes) throws AlgoWarningException {
		String baseValidationMessage = FastqNgsImportValidateUtils.validateBase(files, paired);
		if (baseValidationMessage != null) {
			throw new AlgoWarningException(baseValidationMessage);
		}

		List<Pair<String, List<File>>> fileGroups;
		if (paired) {
			MapOfLists<String, File> firstFastqNamePrefixToFiles = MapOfLists.createEmpty();
			Map<File,String> fileToFirstFastqName = new HashMap<File,String>();
			for (File file : files) {
				Optional<String> optionalFirstFastqReadName = NgsImportHelper.getFirstFastqReadName(file);
				// An absent first read name marks a file that could not be read as FASTQ; an empty
				// name gives nothing to pair on.
				if (optionalFirstFastqReadName.isEmpty()) {
					throw new AlgoWarningException("Invalid fastq file: " + getCloudOrLocalPath.apply(file));
				}
				String firstFastqReadName = optionalFirstFastqReadName.get();
				if (firstFastqReadName.length() > 0) {
					// Strips the mate number so both mates share a key, e.g. "@R7/1" and "@R7/2"
					// both become "@R7/".
					String firstFastqReadNamePrefix = removeNumberIdFromReadName(firstFastqReadName);
					firstFastqNamePrefixToFiles.add(firstFastqReadNamePrefix, file);
					fileToFirstFastqName.put(file, firstFastqReadName);
				} else {
					throw new AlgoWarningException("Cannot pair inputs based on their first read name when empty: " + getCloudOrLocalPath.apply(file));
				}
			}

			Map<String, List<File>> map = firstFastqNamePrefixToFiles.asMap();
			fileGroups = new ArrayList<Pair<String, List<File>>>(map.size());
			for (List<File> pairs : map.values()) {
				// Each read-name prefix must match exactly two files; the message lists every file
				// in the failing group.
				if (pairs.size() != 2) {
					throw new AlgoWarningException("Could not pair up inputs based on their first read name: " + pairs.stream().map(getCloudOrLocalPath).collect(Collectors.joining(", ")));
				}
				List<File> ordered = new ArrayList<File>(pairs);
				// Order the files of a pair by their first read name
				ordered.sort(Comparator.comparing(fileToFirstFastqName::get));
				File firstFile = ordered.get(0);
				String name = firstFile.getName();
				String baseName = NgsImportHelper.getObjectName(name);
				fileGroups.add(Pair.of(baseName, ordered));
			}
		} else {
			fileGroups = new ArrayList<Pair<String, List<File>>>(files.size());
			for (File file : files) {
				String name = file.getName();
				String baseName = NgsImportHelper.getObjectName(name);
				List<File> singletonFile = Collections.singletonList(file);
				fileGroups.add(Pair.of(baseName, singletonFile));
			}
		}
		return fileGroups;
	}

	private static String removeNumberIdFromReadName(String readName) {
		// The character class holds a slash and a double quote, so this matches names ending in
		// one of those followed by a single digit, and drops that digit.
		if (readName.matches(".*[\"/\"][0-9]")) {
			return readName.substring(0, readName.length() - 1);
		} else if (readName.matches(".*[\" \"][0-9].*")) {
			return readName.replaceAll("[\" \"][0-9]", "[\" \"]");
		} else {
			return readName;
		}
	}

	/**
	 * @param files list of files to validate
	 * @param getCloudOrLocalPath function to access the path of a file
	 * @param paired does the selection correspond to two files from the same sample and exactly two files?
	 * @param joinedLanes should files from different lanes of the same sample be joined?
	 * @param areFilesAccessible can we actually access local files or just cloud ids?
	 * @return null implies validation, while a non-null value is an erroneous message
	 */
	public static String validateInputFilesSelection(List<File>files, Function<File,String> getCloudOrLocalPath, boolean paired, boolean joinedLanes, boolean areFilesAccessible) {
		String baseValidateMessage = FastqNgsImportValidateUtils.validateBase(files, paired);
		if (baseValidateMessage != null) {
			return baseValidateMessage;
		}

		// Runs per-file checks only after the selection-level checks pass, and returns the first
		// message found.
		String baseFileValidateMessage = FastqNgsImportValidateUtils.validateFiles(files, getCloudOrLocalPath);
		if (baseFileValidateMessage != null) {
			return baseFileValidateMessage;
		}

		// Grouping and content checks need readable files; when only cloud ids are available, the
		// checks above are all that run.
		if (areFilesAccessible) {
			try {
				// The groups are discarded; only success or failure matters here. A name failure
				// falls through to content grouping, so any message comes from that attempt.
				getFileGroupsByNameOrContents(files, getCloudOrLocalPath, paired, joinedLanes);
			} catch (AlgoWarningException e) {
				return e.getMessage();
			}

			// Runs only after grouping has succeeded.
			String contentsValidateMessage = validateContentsOfFiles(files, getCloudOrLocalPath);
			if (contentsValidateMessage != null) {
				return contentsValidateMessage;
			}
		}
		return null;
	}

	/**
	 * Unlike getFileGroups, this always falls back to content grouping, and names come from
	 * File::getName.
	 */
	private static List<Pair<String, List<File>>> getFileGroupsByNameOrContents(List<File> files, Function<File, String> getCloudOrLocalPath, boolean paired, boolean joinLanes) throws AlgoWarningException {
		try {
			List<Pair<String, List<File>>> byName = getFileGroupsByNames(files, paired, joinLanes, File::getName);
			return byName;
		} catch (AlgoWarningException e) {
			return getFileGroupsByContents(files, getCloudOrLocalPath, paired, joinLanes);
		}
	}
}
