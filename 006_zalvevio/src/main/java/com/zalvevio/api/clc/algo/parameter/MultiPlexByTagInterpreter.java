/*
 * Declares and validates the parameters for splitting reads by barcode tags. Each key is built
 * with a fluent builder that binds it to this interpreter and sets its option name, default, label
 * and wizard group. The same key objects are then gathered into one KeyContainer, which backs
 * resetting to defaults and listing keys. The tag values key is linked to both tag structure keys
 * and to the strand and mismatch options. History entries record the referred objects plus three
 * options. Validation runs the parent checks and then, only for the embedded source type, reports
 * empty tag values as missing.
 */
package com.zalvevio.api.clc.algo.parameter;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.algo.parameter.keys.multiplexing.MultiPlexTagStructureKey;
import com.zalvevio.api.clc.algo.parameter.keys.multiplexing.MultiPlexTagStructureKeyBuilder;
import com.zalvevio.api.clc.algo.parameter.keys.multiplexing.MultiPlexTagValuesKey;
import com.zalvevio.api.clc.algo.parameter.keys.multiplexing.MultiPlexTagValuesKeyBuilder;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagValuesModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

public class MultiPlexByTagInterpreter extends AlgoParametersInterpreter {

	/**
	 * Defaults for the first tag structure key and its mate key respectively.
	 */
	public static final String DEFAULT_UNPAIRED = "unpaired";
	public static final String DEFAULT_PAIRED = "paired";
	
	/**
	 * The default is the model's serialized empty value; validateInner reports the key as missing
	 * when the value deserializes to empty under EMBEDDED.
	 */
	public static final String DEFAULT_VALUES = MultiPlexingTagValuesModel.SERIALIZE_EMPTY;



	public static final String BARCODE_1_STEP_TITLE = "Define tags";
	public static final String BARCODE_1_LABEL = "Barcode 1";
	public static final String BARCODE_1_DESCRIPTION = "A string describing the barcode setting for the single reads or first read of pair. An example of barcode of four bases in the beginning of the read "
			+ "and three samples. And expected length of the target sequences should be between 10 and 1000 bases. Example: \"linker type#MULTIPLEX_BARCODE#fixedLength#4;linker type#MULTIPLEX_SEQUENCE#minLength#10#maxLength#1000\"" ;
			

	public static final String BARCODE_2_STEP_TITLE = "Define tags (mate)";
	public static final String BARCODE_2_LABEL = "Barcode 2";
	public static final String BARCODE_2_DESCRIPTION = "A string describing the barcode setting for the second read of pair (when present). For an example see \"barcodes-1\"";

	public static final String BARCODE_VALUES_STEP_TITLE = "Define tag values";
	public static final String BARCODE_VALUES_LABEL = "Barcode values";
	public static final String BARCODE_VALUES_DESCRIPTION = "A string describing the barcode values for the single or paired reads. An example with names and one set of barcodes: Patient 1/Patient 2/Patient 3#GATC/ACTG/GTGC.";

	public static final String BARCODE_INNER_GROUP_TITLE = "Tag list";

	public static final String BARCODE_OPTIONS_STEP_TITLE = "Set barcode options";
	public static final String BARCODE_OPTIONS_INNER_GROUP_TITLE = "Options";

	public static final boolean DEFAULT_SEARCH_BOTH_STRANDS = false;
	public static final boolean DEFAULT_MISMATCH_TOLERANT = false;
	
	
	

	/**
	 * Shared by the five source-related keys hidden in the wizard, which makes them unlocked in
	 * workflows by default.
	 */
	private static final WorkflowSettingsForKey CLT_PARAMETER_WORKFLOW_SETTINGS = 
			WorkflowSettingsForKey.begin()
			.unlockedInWorkflowsByDefault(true)
			.finish();



	/**
	 * singleChildOf takes an id, a step title and an inner title; the keys below pick their step
	 * through inGroup.
	 */
	private final ParameterGroup barcode1Group = ParameterGroup.singleChildOf("barcode1Group", BARCODE_1_STEP_TITLE, BARCODE_INNER_GROUP_TITLE); // wizard steps
	private final ParameterGroup barcode2Group = ParameterGroup.singleChildOf("barcode2Group", BARCODE_2_STEP_TITLE, BARCODE_INNER_GROUP_TITLE); // wizard steps
	private final ParameterGroup barcodeOptionsGroup = ParameterGroup.singleChildOf("barcodeOptions", BARCODE_OPTIONS_STEP_TITLE, BARCODE_OPTIONS_INNER_GROUP_TITLE); // wizard steps
	
	private final ParameterGroup barcodeValuesGroup = ParameterGroup.singleChildOf("barcodeValuesGroup", BARCODE_VALUES_STEP_TITLE, BARCODE_INNER_GROUP_TITLE);

	/**
	 * Tag structure for single reads or the first read of a pair, defaulting to "unpaired", with
	 * its label hidden in workflows.
	 */
	public final MultiPlexTagStructureKey linkerList1 = new MultiPlexTagStructureKeyBuilder(this, "UKEY_LINKER_LIST_1")
	.withOptionKey("barcodes-1")
	.defaultsTo(DEFAULT_UNPAIRED)
	.labelled(BARCODE_1_LABEL)
	.describedAs(BARCODE_1_DESCRIPTION)
	.optional()
	.workflowSettings(WorkflowSettingsForKey.begin().hideLabel(true).finish())
	.inGroup(barcode1Group)
	.done();
	
	/**
	 * Marked as the mate structure and defaulting to "paired"; the values key below receives it as
	 * its mate structures key.
	 */
	public final MultiPlexTagStructureKey linkerList2 = new MultiPlexTagStructureKeyBuilder(this, "UKEY_LINKER_LIST_2") 
	.withOptionKey("barcodes-2")
	.defaultsTo(DEFAULT_PAIRED)
	.labelled(BARCODE_2_LABEL)
	.describedAs(BARCODE_2_DESCRIPTION)
	.optional()
	.workflowSettings(WorkflowSettingsForKey.begin().hideLabel(true).finish())
	.inGroup(barcode2Group)
	.mate(true)
	.done();



	/**
	 * Off by default, and placed in the options step together with the mismatch key.
	 */
	public final BooleanKey searchBothStrands = Keys.newBooleanKey(this, "UKEY_SEARCH_BOTH_STRANDS") 
			.withOptionKey("both-strands")
			.defaultsTo(DEFAULT_SEARCH_BOTH_STRANDS)
			.labelled("Search both strands")
			.describedAs("When barcode is not found on plus strand, we continue searching on minus strand.")
			.inGroup(barcodeOptionsGroup)
			.done();

	/**
	 * Off by default; unlike the other keys here, no separate option key is set.
	 */
	public final BooleanKey mismatchTolerantKey = Keys.newBooleanKey(this, "mismatch-tolerant")
			.labelled("Allow mismatches")
			.defaultsTo(DEFAULT_MISMATCH_TOLERANT)
			.describedAs("Allow one mismatch per barcode")
			.inGroup(this.barcodeOptionsGroup)
			.done();
			

	/**
	 * Receives both structure keys and both option keys through its builder, so the values
	 * definition is tied to the tag layout and the search settings; it is optional, unlocked in
	 * workflows and shows no label there.
	 */
	public final MultiPlexTagValuesKey  linkerValues = new MultiPlexTagValuesKeyBuilder(this, "linkerValues")
	.withOptionKey("barcode-values")
	.defaultsTo(DEFAULT_VALUES)
	.labelled(BARCODE_VALUES_LABEL)
	.describedAs(BARCODE_VALUES_DESCRIPTION)
	.optional()
	
	.workflowSettings(WorkflowSettingsForKey.begin().hideLabel(true).unlockedInWorkflowsByDefault(true).finish())
	.structuresKey(this.linkerList1)
	.mateStructuresKey(this.linkerList2)
	.searchBothStrandsKey(this.searchBothStrands)
	.mismatchTolerantKey(this.mismatchTolerantKey)
	.inGroup(barcodeValuesGroup)
	.done();
	

	
	
	/**
	 * Both output switches default to true and sit in the shared output options group.
	 */
	public final BooleanKey createReport = Keys.newBooleanKey(this, "UKEY_CREATE_REPORT")
			.withOptionKey("create-report")
			.defaultsTo(true)
			.labelled("Create report")
			.describedAs("Create report")
			.optional()
			.inGroup(ParameterGroup.OUTPUT_OPTIONS)
			.done();
	
	public final BooleanKey saveUntaggedReads = Keys.newBooleanKey(this, "UKEY_SAVE_UNTAGGED_READS")
			.withOptionKey("create-untagged")
			.defaultsTo(true)
			.labelled("Create list of reads without barcode")
			.describedAs("Create a list of sequences that do not contain a barcode.")
			.optional()
			.inGroup(ParameterGroup.OUTPUT_OPTIONS)
			.done();


	/**
	 * Hidden in the wizard and given no default value.
	 */
	public final StringKey auxiliaryValuesList = Keys.newStringKey(this, "aux-values")
			.withOptionKey("aux-values")
			.labelled("Encoding of auxiliary values")
			.describedAs("This is intended for use with source type " + BarcodeMappingSourceType.EMBEDDED)
			.optional()
			.inGroup(ParameterGroup.HIDDEN_IN_WIZARD)
			.done();


	/**
	 * Per the key descriptions below, EMBEDDED uses the tag values string, the two file types use
	 * barcodeTableFile and ELEMENT uses barcodeTableElement.
	 */
	public enum BarcodeMappingSourceType {
		EMBEDDED, FILE_WITHOUT_HEADER, FILE_WITH_HEADER, ELEMENT
	}

	/**
	 * Mandatory and defaulting to EMBEDDED, the only source type that validateInner checks
	 * further.
	 */
	public final EnumKey<BarcodeMappingSourceType> mappingSourceType = Keys.newEnumKey(this, "mapping-source-type", BarcodeMappingSourceType.class)
			.withOptionKey("mapping-source-type")
			.labelled("Mapping source type")
			.mandatory()
			.defaultsTo(BarcodeMappingSourceType.EMBEDDED)
			.inGroup(ParameterGroup.HIDDEN_IN_WIZARD)
			.workflowSettings(CLT_PARAMETER_WORKFLOW_SETTINGS)
			.done();
			
	
	/**
	 * Accepts zero or one file.
	 */
	public final FileKey barcodeTableFile = Keys.newFileKey(this, "barcode-table-file")
			.withOptionKey("barcode-table-file")
			.labelled("Barcode table file")
			.describedAs("Use this to specify barcodes when the source type is " + BarcodeMappingSourceType.FILE_WITHOUT_HEADER + " or " + BarcodeMappingSourceType.FILE_WITH_HEADER)
			.optional()
			.withMultiplicity(0,1)
			.inGroup(ParameterGroup.HIDDEN_IN_WIZARD)
			.workflowSettings(CLT_PARAMETER_WORKFLOW_SETTINGS)
			.done();
	
	/**
	 * Limited to GeneralClcTabular objects and has no option key of its own.
	 */
	public final ClcObjectKey barcodeTableElement = Keys.newClcObjectKey(this, "barcode-table-element")
			.labelled("Barcode table element")
			.describedAs("Use this to specify barcodes when the source type is " + BarcodeMappingSourceType.ELEMENT)
			.allowedTypes(GeneralClcTabular.class)
			.allowedTypesDescription("Barcode table")
			.withMultiplicity(0,1)
			.inGroup(ParameterGroup.HIDDEN_IN_WIZARD)
			.workflowSettings(CLT_PARAMETER_WORKFLOW_SETTINGS)
			.done();
	
	/**
	 * Multiplicity runs from zero to Integer.MAX_VALUE, so any number of column names can be
	 * given.
	 */
	public final StringKey barcodeColumns = Keys.newStringKey(this, "barcode-columns")
			.withOptionKey("barcode-columns")
			.labelled("Barcode columns")
			.describedAs("Use this to specify which columns constitute barcodes when the source type is " + BarcodeMappingSourceType.FILE_WITH_HEADER + " or " + BarcodeMappingSourceType.ELEMENT)
			.optional()
			.withMultiplicity(0,Integer.MAX_VALUE)
			.inGroup(ParameterGroup.HIDDEN_IN_WIZARD)
			.workflowSettings(CLT_PARAMETER_WORKFLOW_SETTINGS)
			.done();
	
	/**
	 * Accepts at most one column name.
	 */
	public final StringKey nameColumn = Keys.newStringKey(this, "name-column")
			.withOptionKey("name-column")
			.labelled("Name column")
			.describedAs("Use this to specify which columns constitute barcodes when the source type is " + BarcodeMappingSourceType.FILE_WITH_HEADER + " or " + BarcodeMappingSourceType.ELEMENT)
			.optional()
			.withMultiplicity(0,1)
			.inGroup(ParameterGroup.HIDDEN_IN_WIZARD)
			.workflowSettings(CLT_PARAMETER_WORKFLOW_SETTINGS)
			.done();


	
	

	/**
	 * Thread count key built by the shared available-threads helper for this interpreter.
	 */
	public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this); 

	/**
	 * Must stay below every key it lists: field initializers run in textual order, so a key
	 * declared later would still be null here. It holds all 14 keys, threadCount included.
	 */
	private final KeyContainer keyContainer = new KeyContainer(linkerList1, linkerList2, searchBothStrands, mismatchTolerantKey, linkerValues, createReport, saveUntaggedReads, auxiliaryValuesList, mappingSourceType, barcodeTableFile, barcodeTableElement, barcodeColumns, nameColumn, threadCount);
	/**
	 * The key fields, whose builders receive this, are initialized only after
	 * super(algoParameters) returns.
	 */
	public MultiPlexByTagInterpreter(AlgoParameters algoParameters) {
		super(algoParameters);
	}



	@Override
	public void setToDefault() {
		// Resets every key in the container, so a key left out of the container keeps its value.
		keyContainer.setToDefault();
	}

	/**
	 * Returns the key names held by the container, not the key objects.
	 */
	public Set<String> getKeys() {
		return keyContainer.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keyContainer.getKeys();
	}



	/**
	 * The two tag structure keys are left out of history; the set holds their key strings.
	 */
	public Collection<String> getHistoryKeysToIgnore() {
		return CreateSet.of(linkerList1.getKey(), linkerList2.getKey());
	}



	/**
	 * A fixed literal, so renaming the class does not change this key.
	 */
	public String getClassKey() {
		return "MultiPlexByTagInterpreter";
	}

	/**
	 * Starts from the entry built with referred objects, then adds the values of exactly three
	 * options: untagged reads, both strands and mismatch tolerance.
	 */
	public HistoryEntry createHistoryEntry(ClcObject obj, Algo algo, ApplicationContext applicationContext)
	{		
		HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(obj, algo);
		
		enrichHistoryEntryWithParameter(historyEntry, saveUntaggedReads.getKey(), applicationContext);
		enrichHistoryEntryWithParameter(historyEntry, searchBothStrands.getKey(), applicationContext);
		enrichHistoryEntryWithParameter(historyEntry, mismatchTolerantKey.getKey(), applicationContext);
		
		return historyEntry; 
	}



	@Override
	protected void validateInner(final ParameterValidationHandler validatorHandler, ApplicationContext applicationContext, Activity activity)
			throws InterruptedException
			{
		super.validateInner(validatorHandler, applicationContext, activity);


		// Only EMBEDDED is checked here; the file and element types pass this method with no
		// further check.
		BarcodeMappingSourceType b = mappingSourceType.get();

		if (BarcodeMappingSourceType.EMBEDDED == b)
		{
			String linkerv = linkerValues.get();
			if (MultiPlexingTagValuesModel.isDeserializeToEmpty(linkerv))
			{
				// Fires when the values string deserializes to empty, such as the serialized empty
				// value the key defaults to.
				validatorHandler.postMissingParameter(linkerValues) ;
			}
		}



			}
	
	

}
