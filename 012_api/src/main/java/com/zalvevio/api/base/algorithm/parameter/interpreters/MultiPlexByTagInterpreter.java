/*
 * Holds the settings for splitting sequence reads by barcode tags and exposes them as typed
 * getters and setters, each backed by a key bound to this interpreter's AlgoParameters. Every key
 * is built once per instance and registered in one KeyContainer. The overridden setToDefault,
 * getKeys and getKeyObjects all delegate to that container, so a key left out of it would not be
 * reset or listed. The two barcode description strings are returned as history keys to ignore, and
 * createHistoryEntry adds only three of the boolean settings to the entry it builds.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

public class MultiPlexByTagInterpreter extends AlgoParametersInterpreter {

	/**
	 * Default value of the first barcode string (barcodes-1); DEFAULT_PAIRED below is the default
	 * of the second (barcodes-2).
	 */
	public static final String DEFAULT_UNPAIRED = "unpaired";
	public static final String DEFAULT_PAIRED = "paired";

	/**
	 * Read through isCreateUntaggedList; defaults to true, so a list of reads without a barcode is
	 * made unless the caller turns it off.
	 */
	private BooleanKey UKEY_SAVE_UNTAGGED_READS = Keys
			.newBooleanKey(this, "UKEY_SAVE_UNTAGGED_READS")
			.withOptionKey("create-untagged").defaultsTo(true)
			.labelled("Create list of reads without barcode")
			.inGroup(ParameterGroup.OUTPUT_OPTIONS)
			.describedAs("Create a list of sequences that do not contain a barcode.")
			.optional().done();

	/**
	 * Defaults to false, so unless enabled only the plus strand is searched for a barcode.
	 */
	private BooleanKey UKEY_SEARCH_BOTH_STRANDS = Keys
			.newBooleanKey(this, "UKEY_SEARCH_BOTH_STRANDS")
			.withOptionKey("both-strands").defaultsTo(false)
			.labelled("Search both strands")
			.describedAs("When barcode is not found on plus strand, we continue searching on minus strand.")
			.optional()
			.done();

	private BooleanKey UKEY_CREATE_REPORT = Keys
			.newBooleanKey(this, "UKEY_CREATE_REPORT")
			.withOptionKey("create-report")
			.inGroup(ParameterGroup.OUTPUT_OPTIONS).defaultsTo(true)
			.labelled("Create report").describedAs("Create report").optional()
			.done();

	/**
	 * Per its description, the value holds linker blocks separated by ';', each a '#'-separated
	 * run of alternating names and values, such as a fixed-length barcode block followed by a
	 * sequence block with minLength and maxLength.
	 */
	private StringKey UKEY_LINKER_LIST_1 = Keys
			.newStringKey(this, "UKEY_LINKER_LIST_1")
			.withOptionKey("barcodes-1")
			.defaultsTo(DEFAULT_UNPAIRED)
			.labelled("Barcodes 1")
			.describedAs(
					"A string describing the barcode setting for the single reads or first read of pair. "
							+ "An example of barcode of four bases in the beginning of the read and three samples. "
							+ "And expected length of the target sequences should be between 10 and 1000 bases. "
							+ "Example: \""
							+ "linker type#MULTIPLEX_BARCODE#fixedLength#4"
							+ "#sample keys#GATC/ACTG/GTGC"
							+ "#names#Patient 1/Patient 2/Patient 3"
							+ ";linker type#MULTIPLEX_SEQUENCE"
							+ "#minLength#10"
							+ "#maxLength#1000" + "\"")
			.optional().done();

	private StringKey UKEY_LINKER_LIST_2 = Keys
			.newStringKey(this, "UKEY_LINKER_LIST_2")
			.withOptionKey("barcodes-2")
			.defaultsTo(DEFAULT_PAIRED)
			.labelled("Barcodes 2")
			.describedAs(
					"A string describing the barcode setting for the second read of pair (when present). "
							+ "For an example see \"barcodes-1\"")
			.optional().done();


	/**
	 * Unlike the other settings, this key gets no option key, no group and no optional() call; its
	 * key id is "mismatch-tolerant".
	 */
	private BooleanKey mismatchTolerantKey = Keys
			.newBooleanKey(this, "mismatch-tolerant")
			.labelled("Allow mismatches").defaultsTo(false).describedAs("Allow one mismatch per barcode")
			.done();


    /**
     * Public, so callers can read the thread count key directly; it has no getter or setter here.
     */
    public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

	/**
	 * Lists all seven keys; any key added to this class must also be added here to take part in
	 * defaults and key listings.
	 */
	private KeyContainer keyContainer = new KeyContainer(UKEY_CREATE_REPORT, UKEY_LINKER_LIST_1,
															UKEY_LINKER_LIST_2, UKEY_SAVE_UNTAGGED_READS,
															UKEY_SEARCH_BOTH_STRANDS, mismatchTolerantKey, threadCount);



	public MultiPlexByTagInterpreter(AlgoParameters param) {
		super(param);
	}

	@Override
	public void setToDefault() {
		keyContainer.setToDefault();
	}

	@Override
	public Set<String> getKeys() {
		return keyContainer.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keyContainer.getKeys();
	}

	/**
	 * Returns the key ids of both barcode strings.
	 */
	public Collection<String> getHistoryKeysToIgnore() {
		return CreateSet.of(UKEY_LINKER_LIST_1.getKey(), UKEY_LINKER_LIST_2.getKey());
	}


	public void setCreateUntaggedList(boolean makeList) {
		UKEY_SAVE_UNTAGGED_READS.put(makeList);
	}

	public boolean isCreateUntaggedList() {
		return UKEY_SAVE_UNTAGGED_READS.get();
	}

	public void setCreateReport(boolean createReport) {
		UKEY_CREATE_REPORT.put(createReport);
	}

	public boolean isCreateReport() {
		return UKEY_CREATE_REPORT.get();
	}

	public String getLinkerModel1() {
		return (String) UKEY_LINKER_LIST_1.get();
	}

	public void setLinkerModel1(String linkerModel) {
		UKEY_LINKER_LIST_1.put(linkerModel);
	}

	public String getLinkerModel2() {
		return (String) UKEY_LINKER_LIST_2.get();
	}

	public void setLinkerModel2(String linkerModel) {
		UKEY_LINKER_LIST_2.put(linkerModel);
	}

	
	@Override
	public String getClassKey() {
		// Built from the simple class name, so renaming the class changes this key.
		return MultiPlexByTagInterpreter.class.getSimpleName();
	}

	public boolean isSearchBothStrand() {
		return UKEY_SEARCH_BOTH_STRANDS.get();
	}
	
	public void setSearchBothStrands(boolean searchBothStrand) {
		UKEY_SEARCH_BOTH_STRANDS.put(searchBothStrand);
	}

	
	public boolean isMismatchTolerant() {
		return mismatchTolerantKey.get();
	}
	
	public void setMismatchTolerant(boolean mishmatchTolerant) {
		mismatchTolerantKey.put(mishmatchTolerant);
	}


	/**
	 * Builds the entry with the algorithm's referred objects, then adds only the untagged-list,
	 * both-strands and mismatch settings. The report flag, the barcode strings and the thread
	 * count are not added.
	 */
	public HistoryEntry createHistoryEntry(ClcObject output, Algo algo,
			ApplicationContext appContext) {
		HistoryEntry entry = AlgoHistoryTools
				.createAlgoHistoryEntryWithReferredObjects(output, algo);
		enrichHistoryEntryWithParameter(entry,
				UKEY_SAVE_UNTAGGED_READS.getKey(), appContext);
		enrichHistoryEntryWithParameter(entry,
				UKEY_SEARCH_BOTH_STRANDS.getKey(), appContext);
		enrichHistoryEntryWithParameter(entry,
				mismatchTolerantKey.getKey(), appContext);
		return entry;
	}
}
