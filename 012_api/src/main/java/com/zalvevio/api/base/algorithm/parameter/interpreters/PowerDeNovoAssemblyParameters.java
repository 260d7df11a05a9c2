/*
 * Interprets the de novo assembly parameters on top of the shared assembly parameters, storing
 * each value under a display key through put and get calls on the underlying AlgoParameters.
 * Getters read keys written earlier, so setToDefault, or createDefault which calls it, must fill
 * the keys before the object is read. getKeys extends the parent's key set, and the history method
 * narrows that set using a static ignore list and the current word size and read mapping choices.
 * resetValues restores a subset of the defaults, depending on batch mode.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Description of the KeyValuePairs defined and interpreted by De novo mapping
 */
public class PowerDeNovoAssemblyParameters extends PowerAssemblyParameters {

    /**
     * Built lazily on the first call to getHistoryKeysToIgnoreDeNovoAssembly, and the same set is
     * returned on every later call.
     */
    private static Set<String> historydeNovoAssemblyKeys;

	/**
	 * Each KEY_ constant is both the display name given to the parameter factory and the lookup
	 * key, so the setter, the getter and the getKeys entry for a value must use the same constant.
	 */
	private static final String KEY_MAP_READS = "Map reads to contigs";
	private static final String KEY_MAP_READS_TIP =
			"Map reads back to the contig sequences.";

	private static final String KEY_UPDATE_CONTIGS = "Update contigs";
	private static final String KEY_UPDATE_CONTIGS_TIP =
			"Update contigs when \"map-reads-to-contigs\" is true " +
					"use this to update the contig sequences based on the mapped reads.";

	private static final String KEY_MIN_CONTIG_LENGTH = "Minimum contig length";
	private static final String KEY_WORDSIZE_AUTO = "Automatic word size";
	private static final String KEY_WORDSIZE = "Word size";

	/**
	 * Lists mapping-related and hidden keys kept out of the history entry; Word size is included
	 * here and is re-added later only when automatic word size is off.
	 */
	public static Set<String> getHistoryKeysToIgnoreDeNovoAssembly() {
        if (historydeNovoAssemblyKeys == null) {
            HashSet<String> keys = new HashSet<String>();
            keys.add("Read settings");
            keys.add("Insertion cost (applies to long reads)");
            keys.add("Deletion cost (applies to long reads)");
            keys.add("Mismatch cost (applies to long reads)");
            keys.add("Similarity");
            keys.add("Length");
            keys.add("Min distance");
            keys.add("Max distance");
            keys.add("Mismatch cost (applies to short reads)");
            keys.add("Insertion cost (applies to short reads)");
            keys.add("Deletion cost (applies to short reads)");
            keys.add("Score limit");
            keys.add("Ungapped alignment (applies to short reads)");
            keys.add("Max reported alignments");
            keys.add("Alignment mode (applies to short reads)");
            keys.add("Alignment mode (applies to long reads)");
			keys.add("Guidance only");
			// HIDDEN PARAMETERS WE ALSO FILTER;
			keys.add("Score limit offset");
			keys.add("Strand specific");
			keys.add("Map as long reads");
			keys.add("Map as single reads");
			keys.add("Override paired distance");
            keys.add("Match mode");
			keys.add(KEY_WORDSIZE);
            historydeNovoAssemblyKeys = keys;
        }
        return historydeNovoAssemblyKeys;
    }

    @Override
    public void enrichHistoryEntryWithRelevantParameters(HistoryEntry entry, ApplicationContext applicationContext) {
        Set<String> relevantKeys = getKeys();
        // Drops every key in the ignore list, which includes Word size and Match mode.
        relevantKeys.removeAll(getHistoryKeysToIgnoreDeNovoAssembly());

		// Example: with automatic word size off and a word size of 20, Word size was just removed
		// and is put back here so the chosen value is recorded; with it on, the value stays out.
		if (!isWordSizeAutomatic()) {
			relevantKeys.add(KEY_WORDSIZE);
		}

		// When reads are not mapped back to contigs, the settings that only matter after mapping
		// are left out of the entry.
		if (!isMapReadsToContigs()) {
			relevantKeys.remove(KEY_UPDATE_CONTIGS);
			relevantKeys.remove("Create report");
			relevantKeys.remove("Create list of un-mapped reads");
		}
		enrichHistoryEntryWithParameters(entry, new ArrayList<String>(relevantKeys), applicationContext);

		// Match mode was excluded from the key list above and is written here directly as the
		// string form of the double match setting.
		entry.addParameterEntry("Match mode", getDoubleMatch().toString());
	}

	public PowerDeNovoAssemblyParameters(AlgoParameters algoParameters) {
		super(algoParameters);
	}


	/**
	 * Creates default-valued parameters for this class.
	 *
	 * @return Default-valued parameters.
	 */
	public static PowerDeNovoAssemblyParameters createDefault() {
		// Starts from an empty AlgoParameters and fills it through setToDefault, so the getters
		// find values to read.
		PowerDeNovoAssemblyParameters parms = new PowerDeNovoAssemblyParameters(new AlgoParameters());
		parms.setToDefault();
		return parms;
	}

	public void setMapReadsToContigs(boolean mapReadsToContigs) {
		putBooleanParameter(KEY_MAP_READS, pf.createBooleanParameter("map-reads-to-contigs",
				KEY_MAP_READS, KEY_MAP_READS_TIP,
				pf.createBooleanParameterValueDefinition(), false, mapReadsToContigs));
	}

	public boolean isMapReadsToContigs() {
		return getBooleanParameter(KEY_MAP_READS).getValue();
	}

	public void setUpdateContigs(boolean updateContigs) {
		putBooleanParameter(KEY_UPDATE_CONTIGS, pf.createBooleanParameter("update-contigs",
				KEY_UPDATE_CONTIGS, KEY_UPDATE_CONTIGS_TIP,
				pf.createBooleanParameterValueDefinition(), false, updateContigs));
	}

	public boolean isUpdateContigs() {
		return getBooleanParameter(KEY_UPDATE_CONTIGS).getValue();
	}

	public void setGuidanceOnly(boolean guidanceOnly) {
		putBooleanParameter("Guidance only", pf.createBooleanParameter(
				"guidance-only", "Guidance only", null,
				pf.createBooleanParameterValueDefinition(), false, guidanceOnly));
	}

	public boolean isGuidanceOnly() {
		return getBooleanParameter("Guidance only").getValue();
	}

	@Override
	public Set<String> getKeys() {
		// Adds the de novo keys to the parent's set; Word size and Guidance only are listed here
		// even though the history entry may drop them.
		Set<String> keys = super.getKeys();

		keys.add(KEY_MAP_READS);
		keys.add(KEY_UPDATE_CONTIGS);
		keys.add(KEY_MIN_CONTIG_LENGTH);
		keys.add("Guidance only");
		keys.add(KEY_WORDSIZE);
		keys.add(KEY_WORDSIZE_AUTO);
		return keys;
	}

	@Override
	public void setToDefault() {
		// Sets the shared assembly defaults first, then the de novo ones, then the hidden ones;
		// for example, word size defaults to 12 with automatic mode on, so the history entry omits
		// it.
		setAnnotateConflicts(false);
		setMismatchCost(2);
		setInsertionCost(3);
		setDeletionCost(3);
		setLength(0.5);
		setSimilarity(0.8);
		setMinDistance(180);
		setMaxDistance(250);
		setShortUngappedAlignment(true);
		setShortMismatchCost(2);
		setShortInsertionCost(3);
		setShortDeletionCost(3);
		setShortLimit(8);
		setReadParameters();
		setDoubleMatch(DoubleMatches.DOUBLE_MATCH_RANDOM);
		setConflictResolutionMode(ConflictResolutionMode.VOTE_UNAMBIGUOUS);
		setCreateReport(false);
		setCreateSequenceList(false);
		setReadParameters();

		setMapReadsToContigs(true);
		setUpdateContigs(true);
		setMaxAlignment(1);
		setShortAlignmentMode(AlignmentMode.ALIGNMENT_LOCAL);
		setAlignmentMode(AlignmentMode.ALIGNMENT_LOCAL);
		setMinContigLength(200);
		setGuidanceOnly(false);

		// HIDDEN DEFAULTS
		setStrandSpecific(false);
		setStrand(Strand.FORWARD);
		setShortScoreOffset(0);
		setAssembleAsLongReads(false);
		setAssembleAsSingleReads(false);
		setOverrideDistance(false);
		setWordSizeAutomatic(true);
		setWordSize(12);
	}

	public void setMinContigLength(int minContigLength) {
		// Passes 1 and null as the bounds of the value definition; setToDefault stores 200.
		putIntegerParameter(KEY_MIN_CONTIG_LENGTH, pf.createIntegerParameter("minimum-contig-length", KEY_MIN_CONTIG_LENGTH, null,
				pf.createIntegerParameterValueDefinition(1, null), false, minContigLength));
	}

	public int getMinContigLength() {
		return getIntegerParameter(KEY_MIN_CONTIG_LENGTH).getValue();
	}

	public void setWordSizeAutomatic(boolean selected) {
		putBooleanParameter(KEY_WORDSIZE_AUTO, pf.createBooleanParameter("wordsize-auto", KEY_WORDSIZE_AUTO, null,
				pf.createBooleanParameterValueDefinition(), false, selected));
	}

	public boolean isWordSizeAutomatic() {
		return getBooleanParameter(KEY_WORDSIZE_AUTO).getValue();
	}

	public void setWordSize(int wordsize) {
		// Word size is defined within 12 to 64, so the default of 12 sits at the lower bound.
		putIntegerParameter(KEY_WORDSIZE, pf.createIntegerParameter("wordsize", KEY_WORDSIZE, null,
				pf.createIntegerParameterValueDefinition(12, 64), false, wordsize));
	}

	public int getWordSize() {
		return getIntegerParameter(KEY_WORDSIZE).getValue();
	}

	/**
	 * Resets the algorithm values to that of a new invocation of the algorithm.</p>
	 * This is done by setting the relevant parameter values in this parameter object
	 * equal to the standard parameter values used when the algorithm is first invoked.
	 *
	 * @param inBatchMode <code>true</code> if the algorithm is running in batch mode, and
	 *                    <code>false</code> otherwise.
	 */
	@Override
	public void resetValues(boolean inBatchMode) {
		// In batch mode only the read parameters are reset; otherwise costs, lengths, distances
		// and alignment modes return to their setToDefault values, while map reads, update
		// contigs, minimum contig length and word size keep their current values.
		if (inBatchMode) {
			setReadParameters();
		} else {
			setMismatchCost(2);
			setInsertionCost(3);
			setDeletionCost(3);
			setLength(0.5);
			setSimilarity(0.8);
			setOverrideDistance(false);
			setMinDistance(180);
			setMaxDistance(250);
			setShortUngappedAlignment(true);
			setShortMismatchCost(2);
			setShortInsertionCost(3);
			setShortDeletionCost(3);
			setShortLimit(8);
			setShortAlignmentMode(AlignmentMode.ALIGNMENT_LOCAL);
			setAlignmentMode(AlignmentMode.ALIGNMENT_LOCAL);
			setGuidanceOnly(false);
		}
	}

	@Override
	public String getClassKey() {
		return "PowerDeNovoAssemblyParameters";
	}

	@Override
	protected PowerAssemblyParameters createDefaultParms() {
		// Returns an instance of this subclass filled by createDefault rather than a parent-level
		// default.
		return PowerDeNovoAssemblyParameters.createDefault();
	}
}
