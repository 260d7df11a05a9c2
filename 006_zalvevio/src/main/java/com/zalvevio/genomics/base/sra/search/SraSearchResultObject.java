/*
 * Combines an experiment, its run info and its experiment-run data into one search result, and
 * most getters simply delegate to one of the three. The read-structure values are computed lazily
 * and cached, each with its own "determined" flag, so a null result is cached too and the first
 * result is kept for the life of the object. The values depend on one another in a chain. The
 * available read structures come from the read statistics and the parsed read types and names. The
 * biological and technical counts are derived from those structures. The main and mate structures
 * and the warning are then derived from the biological count.
 */
package com.zalvevio.genomics.base.sra.search;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Instances of this class represent a single entry returned from an SRA data base query.
 * 
 */
public final class SraSearchResultObject {

	/**
	 * All three constants are null, so an unknown or default count is represented as a null
	 * Integer.
	 */
	public static final Integer BIOLOGICAL_READ_COUNT_PAIRED_UNKNOWN = null;
	public static final Integer BIOLOGICAL_READ_COUNT_UNPAIRED_DEFAULT = null;
	public static final Integer TECHNICAL_READ_COUNT_UNKNOWN = null;

	private final SraExperimentObject experiment;
	private final SraRunInfoObject runinfo;
	private final SraExperimentRunObject experimentRun;

	/**
	 * A separate flag is needed because null is a valid cached value, meaning the read statistics
	 * were unavailable.
	 */
	private boolean availableReadStructuresDetermined;
	private List<? extends SraAvailableReadStructure> availableReadStructures;

	private boolean biologicalReadCountDetermined;
	private Integer biologicalReadCount;

	private boolean technicalReadCountDetermined;
	private Integer technicalReadCount;

	private boolean mainReadStructureDetermined;
	private List<String> mainReadStructure;

	private boolean mateReadStructureDetermined;
	private List<String> mateReadStructure;

	private boolean readStructureWarningDetermined;
	private String readStructureWarning;

	public SraSearchResultObject(SraExperimentObject experiment, SraRunInfoObject runinfo, SraExperimentRunObject experimentRun) {
		this.experiment = experiment;
		this.runinfo = runinfo;
		this.experimentRun = experimentRun;
	}

	public String getRunAccession() {
		return runinfo.getRunAccession();
	}

	public int getAvgLength() {
		return runinfo.getAvgLength();
	}

	public String getExperimentAccession() {
		return runinfo.getExperimentAccession();
	}

	public String getStudyAccession() {
		return runinfo.getStudyAccession();
	}

	public String getSampleAccession() {
		return runinfo.getSampleAccession();
	}

	public String getSciName() {
		return runinfo.getSciName();
	}

	public int getSize() {
		return runinfo.getSize();
	}

	public boolean isPaired() {
		return runinfo.isPaired();
	}

	public long getSpots() {
		return runinfo.getSpots();
	}

	/**
	 * When no platform enum is resolved, the raw platform name from the run info is shown instead.
	 */
	public String getPlatformForDisplay() {
		ReadGroupPlatform platform = getPlatform();
		if (platform != null) {
			return platform.getUserFriendlyPlatformName();
		}
		return getPlatformName();
	}

	public ReadGroupPlatform getPlatform() {
		return runinfo.getPlatform();
	}

	public String getPlatformName() {
		return runinfo.getPlatformName();
	}

	public int getInsertSize() {
		return runinfo.getInsertSize();
	}

	public int getInsertDeviation() {
		return runinfo.getInsertDeviation();
	}

	public int getMinDistance() {
		return runinfo.getMinDistance();
	}

	public int getMaxDistance() {
		return runinfo.getMaxDistance();
	}

	public String getSubmissionAccession() {
		return runinfo.getSubmissionAccession();
	}

	public SraRunInfoObject.DbGapConsent getDbGapConsent() {
		return runinfo.getDbGapConsent();
	}

	public String getTitle() {
		return experiment.getTitle();
	}

	public String getDesignDescription() {
		return experiment.getDesignDescription();
	}

	public String getBiosampleAccession() {
		return experiment.getBiosampleAccession();
	}

	public String getLibraryName() {
		return experiment.getLibraryName();
	}

	public String getLibraryStrategy() {
		return experiment.getLibraryStrategy();
	}

	public String getLibrarySource() {
		return experiment.getLibrarySource();
	}

	public String getLibrarySelection() {
		return experiment.getLibrarySelection();
	}

	public PairedSequenceListTools.ReadOrientation getReadOrientation() {
		return experiment.getReadOrientation();
	}

	public String getBioprojectAccession() {
		return experiment.getBioprojectAccession();
	}

	public String getSubmissionAbstract() {
		return experiment.getSubmissionAbstract();
	}

	public String getStudyTitle() {
		return experiment.getStudyTitle();
	}

	public String getScientificName() {
		return experiment.getScientificName();
	}

	public String getCenterName() {
		return experiment.getCenterName();
	}

	public String getCenterProject() {
		return experiment.getCenterProject();
	}

	public String getCommonName() {
		return experiment.getCommonName();
	}

	public String getDescription() {
		return experiment.getDescription();
	}

	public String getInstrument() {
		return experiment.getInstrument();
	}

	public String getPubmed() {
		return experiment.getPubmed();
	}

	/**
	 * The structure is known only when the experiment run supplied read statistics, because that
	 * is the only case where the available structures are non-null.
	 */
	public boolean isReadStructureKnown() {
		return getAvailableReadStructures() != null;
	}

	public Integer getBiologicalReadCount() {
		if (!biologicalReadCountDetermined) {
			biologicalReadCount = determineBiologicalReadCount();
			biologicalReadCountDetermined = true;
		}
		return biologicalReadCount;
	}

	/**
	 * Counts BIOLOGICAL entries, but any UNKNOWN entry abandons the count and falls back. For
	 * example, [BIOLOGICAL, TECHNICAL, BIOLOGICAL] gives 2, [BIOLOGICAL, UNKNOWN] takes the
	 * fallback, and an empty list gives 0.
	 */
	private Integer determineBiologicalReadCount() {
		List<? extends SraAvailableReadStructure> readStructures = getAvailableReadStructures();

		if (readStructures != null) {
			int count = 0;
			for (SraAvailableReadStructure rs : readStructures) {
				SraReadType readType = rs.getReadType();
				if (SraReadType.BIOLOGICAL == readType) {
					count++;
				} else if (SraReadType.UNKNOWN == readType) {
					return determineBiologicalReadCountReadTypesUnknown();
				}
			}
			return count;
		}

		return determineBiologicalReadCountReadTypesUnknown();
	}

	/**
	 * Both constants are null, so this returns null whether or not the run is paired.
	 */
	private Integer determineBiologicalReadCountReadTypesUnknown() {
		if (isPaired()) {
			return BIOLOGICAL_READ_COUNT_PAIRED_UNKNOWN;
		}
		return BIOLOGICAL_READ_COUNT_UNPAIRED_DEFAULT;
	}

	public Integer getTechnicalReadCount() {
		if (!technicalReadCountDetermined) {
			technicalReadCount = determineTechnicalReadCount();
			technicalReadCountDetermined = true;
		}
		return technicalReadCount;
	}

	/**
	 * Counts TECHNICAL entries and returns null as soon as an UNKNOWN entry appears or no
	 * structures exist. For example, [TECHNICAL, BIOLOGICAL, BIOLOGICAL] gives 1.
	 */
	private Integer determineTechnicalReadCount() {
		List<? extends SraAvailableReadStructure> readStructures = getAvailableReadStructures();
		if (readStructures != null) {
			int count = 0;
			for (SraAvailableReadStructure rs : readStructures) {
				SraReadType readType = rs.getReadType();
				if (SraReadType.TECHNICAL == readType) {
					count++;
				} else if (SraReadType.UNKNOWN == readType) {
					return TECHNICAL_READ_COUNT_UNKNOWN;
				}
			}
			return count;
		}
		return TECHNICAL_READ_COUNT_UNKNOWN;
	}

	/**
	 * Builds a space-separated list of "read(short type name)" entries in read order, such as
	 * "R1(...) R2(...)". It is rebuilt on every call and not cached, returns an empty string for
	 * an empty list, and returns null when the structure is unknown.
	 */
	public String getShortReadsAvailable() {
		List<? extends SraAvailableReadStructure> readStructures = getAvailableReadStructures();
		if (readStructures != null) {
			StringBuilder sb = new StringBuilder();
			for (SraAvailableReadStructure rs : readStructures) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(rs.getRead()).append("(").append(rs.getReadType().getShortName()).append(")");
			}
			return sb.toString();
		}
		return null;
	}

	public List<? extends SraAvailableReadStructure> getAvailableReadStructures() {
		if (!availableReadStructuresDetermined) {
			availableReadStructures = determineAvailableReadStructures();
			availableReadStructuresDetermined = true;
		}
		return availableReadStructures;
	}

	/**
	 * The number of read statistics fixes the read count. Types come from the parsed types when
	 * their count matches; otherwise paired runs with 2 reads get two BIOLOGICAL types, unpaired
	 * runs with 1 read get one, and anything else gets all UNKNOWN. Names come from the parsed
	 * names when their count matches, and otherwise are R1..Rn. For example, 3 statistics with no
	 * parsed types on a paired run give UNKNOWN x3 named R1, R2, R3.
	 */
	private List<? extends SraAvailableReadStructure> determineAvailableReadStructures() {
		List<? extends SraReadStatistics> readStatistics = experimentRun.getReadStatistics();
		if (readStatistics == null) {
			return null;
		}

		int readCount = readStatistics.size();

		List<SraReadType> readTypes;
		List<? extends SraParsedReadType> parsedReadTypes = experimentRun.getParsedReadTypes();
		// A size mismatch discards the parsed types entirely rather than using part of them.
		if (parsedReadTypes != null && parsedReadTypes.size() == readCount) {
			readTypes = new ArrayList<SraReadType>(parsedReadTypes.size());
			for (SraParsedReadType parsedReadType : parsedReadTypes) {
				readTypes.add(parsedReadType.toReadType());
			}
		} else if (isPaired() && readCount == 2) {
			readTypes = List.of(SraReadType.BIOLOGICAL, SraReadType.BIOLOGICAL);
		} else if (!isPaired() && readStatistics.size() == 1) {
			readTypes = List.of(SraReadType.BIOLOGICAL);
		} else {
			readTypes = new ArrayList<SraReadType>(readCount);
			for (int i = 0; i < readCount; i++) {
				readTypes.add(SraReadType.UNKNOWN);
			}
		}

		List<String> readNames;
		List<String> parsedReadNames = experimentRun.getParsedReadNames();
		if (parsedReadNames != null && parsedReadNames.size() == readCount) {
			// The parsed name list is used as is, without copying.
			readNames = parsedReadNames;
		} else {
			readNames = new ArrayList<String>(readCount);
			for (int i = 0; i < readCount; i++) {
				readNames.add("R" + (i + 1));
			}
		}

		List<SraAvailableReadStructure> result = new ArrayList<SraAvailableReadStructure>(readCount);
		for (int i = 0; i < readCount; i++) {
			SraReadType readType = readTypes.get(i);
			String readName = readNames.get(i);

			SraReadStatistics stats = readStatistics.get(i);

			// Entry i combines the i-th type, the i-th name and the count, average length and
			// length deviation from the i-th statistics.
			result.add(new SraAvailableReadStructure(readName, readType, stats.getCount(), stats.getAverageLength(), stats.getLengthStdDeviation()));
		}
		return result;
	}

	public List<String> getMainReadStructure() {
		if (!mainReadStructureDetermined) {
			mainReadStructure = determineMainReadStructure();
			mainReadStructureDetermined = true;
		}
		return mainReadStructure;
	}

	/**
	 * Only a biological count of 1 or 2 yields a result: the name of the first BIOLOGICAL read as
	 * a single-element list. A count of 0, a count above 2, or an unknown count gives null. For
	 * example, [TECHNICAL R1, BIOLOGICAL R2, BIOLOGICAL R3] gives [R2].
	 */
	private List<String> determineMainReadStructure() {
		List<? extends SraAvailableReadStructure> availableReadStructures = getAvailableReadStructures();
		if (availableReadStructures == null) {
			return null;
		}

		Integer bioReadCount = getBiologicalReadCount();

		if (bioReadCount != null && (1 == bioReadCount || 2 == bioReadCount)) {
			for (SraAvailableReadStructure rs : availableReadStructures) {
				if (SraReadType.BIOLOGICAL == rs.getReadType()) {
					return Collections.singletonList(rs.getRead());
				}
			}
		}

		return null;
	}

	/**
	 * Returns the mate read structure, which in this context is always the second biological read.  
	 * If such a read structure does not exist then {@code null} is returned.
	 * @return the mate read structure, which in this context is always the second biological read.
	 */
	public List<String> getMateReadStructure() {
		if (!mateReadStructureDetermined) {
			mateReadStructure = determineMateReadStructure();
			mateReadStructureDetermined = true;
		}
		return mateReadStructure;
	}

	/**
	 * The result requires a biological count of exactly 2, so a single-end run gives null. For
	 * example, [BIOLOGICAL R1, TECHNICAL R2, BIOLOGICAL R3] gives [R3].
	 */
	private List<String> determineMateReadStructure() {
		List<? extends SraAvailableReadStructure> availableReadStructures = getAvailableReadStructures();
		if (availableReadStructures == null) {
			return null;
		}

		Integer bioReadCount = getBiologicalReadCount();
		if (bioReadCount == null || 2 != bioReadCount) {
			return null;
		}

		// The first BIOLOGICAL read only sets this flag, so the second BIOLOGICAL read is the one
		// returned.
		boolean hasEncounteredBiological = false;
		for (SraAvailableReadStructure rs : availableReadStructures) {
			if (SraReadType.BIOLOGICAL == rs.getReadType()) {
				if (hasEncounteredBiological) {
					return Collections.singletonList(rs.getRead());
				}
				hasEncounteredBiological = true;
			}
		}

		return null;
	}

	public String getReadStructureWarning() {
		if (!readStructureWarningDetermined) {
			readStructureWarning = determineReadStructureWarning();
			readStructureWarningDetermined = true;
		}
		return readStructureWarning;
	}

	/**
	 * A warning is given only for 0 biological reads or more than 2; a count of 1 or 2, or an
	 * unknown (null) count, gives none. For example, a count of 3 produces "There are 3 biological
	 * reads...".
	 */
	private String determineReadStructureWarning() {
		Integer bioReadCount = getBiologicalReadCount();
		if (bioReadCount != null) {
			if (0 == bioReadCount) {
				return "There are no biological reads. It is recommended to explicitly define a read structure.";
			} else if (bioReadCount > 2) {
				return "There are " + bioReadCount + " biological reads. It is recommended to explicitly define a read structure.";
			}
		}
		return null;
	}

}
