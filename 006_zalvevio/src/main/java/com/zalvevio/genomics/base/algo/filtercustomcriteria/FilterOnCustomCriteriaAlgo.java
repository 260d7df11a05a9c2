/*
 * Filters a single input object by user-defined criteria evaluated row by row against its table
 * model, and posts a filtered copy with a history entry. The input can be a variant, feature,
 * expression or statistical comparison track, or any type registered in
 * SubsettableByTableRowsRegistry. calculate picks a handler by input type. Track inputs walk every
 * chromosome through handleTrack, and the builder's running processed count doubles as the table
 * row index, so table row k is read for the k-th item met in genome order. Each row yields a
 * BitSet of satisfied criteria, which passedTheFilter reduces under match-all or match-any.
 * Non-track entries then continue the same row count.
 */
package com.zalvevio.genomics.base.algo.filtercustomcriteria;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.base.util.table.RegionTableEntry;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.algo.filtercustomcriteria.SubsettableByTableRowsRegistry;
import com.zalvevio.api.clc.base.algo.filtercustomcriteria.SubsettableByTableRowsRegistry.SubsettableByTableRow;
import com.zalvevio.api.clc.base.workflow.migrate.WorkflowMigrateContext;
import com.zalvevio.api.clc.base.workflow.migrate.WorkflowMigrateContributor;
import com.zalvevio.api.clc.base.workflow.passthrough.PassThroughAlgoMarker;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackFactory;
import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;
import com.zalvevio.api.clc.migration.MigrationException;
import com.zalvevio.api.clc.util.filter.FilterCriteriaSetup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackBuilder.NonTrackExpressionBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.NonTrackExpressionEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonNonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.impl.factory.primitive.IntLists;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class FilterOnCustomCriteriaAlgo extends Algo implements PassThroughAlgoMarker, DefaultPermissionController {

	/**
	 * Parameter name used for every criterion line written into the output's history, and for the
	 * single fallback line when the criteria list is empty.
	 */
	public static final String CRITERIA_HISTORY_PARAMETER_NAME = "Criteria";

	public static final String NAME = "Filter on Custom Criteria";

	// ChannelDescription strings:
	private static final String INPUT_CHANNEL_CLASSKEY = "input";
	/**
	 * Class keys for the two channels; the workflow migration routine at the end of the class also
	 * writes them into old connections.
	 */
	private static final String OUTPUT_CHANNEL_CLASSKEY = "filtered";
	
	/**
	 * Command id this algorithm is registered under; the migration routine compares workflow
	 * elements against it.
	 */
	private static final String ALGO_CLASSKEY = "identify_candidate_variants_new";
	
	// ChannelDescriptions:
	public static final ChannelDescription<ClcObject> INPUT =
			ChannelDescription.create("Input", PassThroughAlgoMarker.CHANNEL_CLASS, INPUT_CHANNEL_CLASSKEY, Multiplicity.ONE);
	public static final ChannelDescription<ClcObject> OUTPUT_TRACK =
			ChannelDescription.create("Filtered", PassThroughAlgoMarker.CHANNEL_CLASS, OUTPUT_CHANNEL_CLASSKEY, Multiplicity.ONE);
	
	public static long algoVersionUID = 4066843L;

	//store all criteria that were actually found
	private final Set<String> foundCriteria = new HashSet<>();

	/**
	 * Locale.US makes '.' the decimal separator; isNumber turns commas into dots before parsing,
	 * so "1,5" and "1.5" both read as 1.5.
	 */
	private final NumberFormat doubleParsingFormat = NumberFormat.getInstance(Locale.US);

	/**
	 * Registers exactly one pass-through input channel and one output channel, both with
	 * multiplicity ONE.
	 */
	public FilterOnCustomCriteriaAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		addInputChannel(INPUT.createDefaultInputChannel());
		addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getClassKey() {
		return ALGO_CLASSKEY;
	}

	@Override
	public void checkParametersAndInput(Target<String> problems) {
		// This is reported as a problem, not thrown; the type check below still reads the first
		// input.
		if (getInputObjectsCount() != 1) {
			problems.put("A single input object is required, encountered " + getInputObjectsCount() + " inputs");
		}
		ClcObject input = getInputObjectsIterator().next();
		// An input passes if it is one of the four track types or if the registry has a
		// row-subsetting adapter for its exact class.
		if (!(input instanceof VariantTrack)
				&& !(input instanceof FeatureTrack)
				&& !(input instanceof ExpressionTrack)
				&& !(input instanceof StatisticalComparisonTrack)
				&& SubsettableByTableRowsRegistry.getSubsettableByTableRow(input.getClass()) == null) {
			problems.put("Unsupported input. Select Track, " + getAllowedTypesDescription() + ".");
		}
	}

	/**
	 * Builds a comma-separated list of the registry's user-facing type names, each name once, for
	 * error messages. With descriptions A, B, C it returns "A, B, or C". The "or " prefix is only
	 * added when the last registry entry's name was not already seen.
	 */
	public static String getAllowedTypesDescription() {
		StringJoiner sb = new StringJoiner(", ");
		// Several registered types may share one description; this set keeps the first occurrence
		// only.
		Set<String> alreadySeenTypeDescriptions = new HashSet<>();
		List<SubsettableByTableRow<? extends ClcObject>> subsettables = SubsettableByTableRowsRegistry.getSubsettables();
		for (int i = 0; i < subsettables.size(); i++) {
			SubsettableByTableRow<?> subsettable = subsettables.get(i);
			String typeDescription = subsettable.getUserFacingTypeDescription();
			//only add type name to string if has not seen it before
			//some of the input types may share a name
			if (alreadySeenTypeDescriptions.add(typeDescription)) {
				String extraText = "";
				// The index is checked against the full registry size, so the prefix depends on
				// the last registry entry, not on the last name actually added.
				if (i == subsettables.size() - 1) {
					extraText = "or ";
				}
				sb.add(extraText + typeDescription);
			}
		}
		return sb.toString();
	}

	@Override
	protected FilterOnCustomCriteriaParameter getInterpreter(AlgoParameters parameters) {
		return new FilterOnCustomCriteriaParameter(parameters);
	}

	@Override
	public double getVersion() {
		// Workflows saved with an older version of this command are rewritten by
		// getMigrationRoutine, whose cut-off is this same 1.5.
		return 1.5d;
	}

	@Override
	public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		// Owns the output builders registered by the handlers; disposeAll in the finally block
		// releases them on any exit path, including exceptions and interruption.
		TemporaryObjectManager tom = new TemporaryObjectManager();
		try {
			FilterOnCustomCriteriaParameter filterToolParameters = new FilterOnCustomCriteriaParameter(getParameters());

			FilterCriteriaSetup setup = filterToolParameters.criteriaKey.getSetup();
			// True means a row must satisfy every criterion; false means one satisfied criterion
			// is enough.
			boolean isMatchAll = setup.isMatchAll();
			List<? extends FilterCriteria> criteria  = setup.getCriterias();
			
			// Progress is split evenly: the first half covers initializing the table model, the
			// second half the row-by-row filtering. The subsettable path uses only the filtering
			// half.
			Activity tableModelActivity = getActivity().getChildActivity(0.5d);
			Activity filteringActivity = getActivity().getChildActivity(0.5d);

			ClcObject input = getInputObjectsIterator().next();
			// The registry is checked before the instanceof branches, so a registered type is
			// subset by table rows even if it is also one of the track types.
			SubsettableByTableRow<? extends ClcObject> subsettableByTableRow = SubsettableByTableRowsRegistry.getSubsettableByTableRow(input.getClass());
			if (subsettableByTableRow != null) {
				handleSubsettable(input, handler, isMatchAll, criteria, filteringActivity);
			}
			else if (input instanceof VariantTrack) {
				VariantTrack vt = (VariantTrack)input;
				handleVariantTrack(vt, handler, tom, isMatchAll, criteria, tableModelActivity, filteringActivity);
			}
			else if (input instanceof FeatureTrack) {
				FeatureTrack ft = (FeatureTrack)input;
				handleFeatureTrack(ft, handler, tom, isMatchAll, criteria, tableModelActivity, filteringActivity);
			}
			else if (input instanceof ExpressionTrack) {
				ExpressionTrack et = (ExpressionTrack)input;
				handleExpressionTrack(et, handler, tom, isMatchAll, criteria, tableModelActivity, filteringActivity);
			}
			else if (input instanceof StatisticalComparisonTrack) {
				StatisticalComparisonTrack stat = (StatisticalComparisonTrack)input;
				handleStatisticalComparisonTrack(stat, handler, tom, isMatchAll, criteria, tableModelActivity, filteringActivity);
			}
			else {
				// Only reached when checkParametersAndInput was bypassed or its problems were
				// ignored.
				throw new AlgoException("Please input a Track, "+getAllowedTypesDescription()+".");
			}
		}
		finally {
			tom.disposeAll();
		}
	}
	
	/**
	 * Warns, without stopping, about criteria whose field matches no column. Such a criterion can
	 * never set its bit, so under match-all no row passes. Example: criteria on "QUAL" and "Type"
	 * against columns {"Type"} post "QUAL".
	 */
	private void checkCanFilter(OutputHandler handler, List<? extends FilterCriteria> criteria, TypedClcTableModel inputTable) {
		// Collected into a set, so several criteria on the same missing field are reported once.
		Set<String> notFoundCriteriaFields = criteria.stream().map(c -> c.getField()).collect(Collectors.toSet());
		notFoundCriteriaFields.removeAll(inputTable.getColumnNames());
		if (!notFoundCriteriaFields.isEmpty()) {
			handler.postStatus("Could not find matching table columns for criteria: " + StringUtils.join(notFoundCriteriaFields, ","), this);
		}
	}

	/**
	 * Filters a feature track. The table model must be initialized before any row is read, and the
	 * counters are read before finish builds the output track. Cleanup of the table model and
	 * disposal of the builder happen even when filtering throws.
	 */
	private void handleFeatureTrack(FeatureTrack inputTrack, OutputHandler handler, TemporaryObjectManager tom, boolean isMatchAll, List<? extends FilterCriteria> criteria,
			Activity tableModelActivity, Activity filteringActivity) throws InterruptedException, AlgoException {
		FeatureHandler filteredTrackBuilder = new FeatureHandler(inputTrack);
		// Registered so the track builder is released even if this method fails before its own
		// finally block runs.
		tom.registerCleanupable(filteredTrackBuilder);
		FeatureTrackTableModel inputTable = inputTrack.getTableModel();
		try {
			inputTable.initialize(tableModelActivity);
			checkCanFilter(handler, criteria, inputTable);
			// Fills the builder per chromosome; after this the builder's processed count equals
			// the number of features, and its filtered count the number kept.
			handleTrack(inputTrack, inputTable, filteredTrackBuilder, isMatchAll, criteria, filteringActivity);
			int featuresProcessed = filteredTrackBuilder.getProcessed();
			int featuresFiltered = filteredTrackBuilder.getFiltered();

			FeatureTrack filteredTrack = filteredTrackBuilder.finish();
			handler.postMessage("Filtered features: " + featuresFiltered, this);
			// Records kept and removed counts plus the criteria on the output before it is posted.
			addHistory(inputTrack, featuresFiltered, filteredTrack, criteria, isMatchAll, featuresProcessed, "features");
			post(OUTPUT_TRACK, handler, filteredTrack);
		}
		finally {
			// The table model may hold resources of its own; it is released only when it
			// implements Cleanupable.
			if (inputTable instanceof Cleanupable) {
				Cleanupable cleanupable = (Cleanupable)inputTable;
				cleanupable.cleanup();
			}
			// Disposing twice is avoided by taking the builder back out of the manager here rather
			// than leaving it to disposeAll.
			tom.disposeCleanupable(filteredTrackBuilder);
		}
	}

	/**
	 * Same flow as handleFeatureTrack, but for variants, with history counted as "variants".
	 */
	private void handleVariantTrack(VariantTrack inputTrack, OutputHandler handler, TemporaryObjectManager tom, boolean isMatchAll, List<? extends FilterCriteria> criteria,
			Activity tableModelActivity, Activity filteringActivity) throws InterruptedException, AlgoException {
			VariantHandler filteredTrackBuilder = new VariantHandler(inputTrack);
			tom.registerCleanupable(filteredTrackBuilder);
			VariantTableModel inputTable = inputTrack.getTableModel();
			try {			
				inputTable.initialize(tableModelActivity);
				checkCanFilter(handler, criteria, inputTable);
				handleTrack(inputTrack, inputTable, filteredTrackBuilder, isMatchAll, criteria, filteringActivity);
				int variantsProcessed = filteredTrackBuilder.getProcessed();
				int variantsFiltered = filteredTrackBuilder.getFiltered();
				VariantTrack filteredTrack = filteredTrackBuilder.finish();
				handler.postMessage("Filtered variants: " + variantsFiltered, this);
				addHistory(inputTrack, variantsFiltered, filteredTrack, criteria, isMatchAll, variantsProcessed, "variants");
				post(OUTPUT_TRACK, handler, filteredTrack);
			}
			finally {
				if (inputTable instanceof Cleanupable) {
					Cleanupable cleanupable = (Cleanupable)inputTable;
					cleanupable.cleanup();
				}
				tom.disposeCleanupable(filteredTrackBuilder);
			}
	}

	/**
	 * Same flow as handleFeatureTrack, plus a second pass over the track's non-track expression
	 * entries. These continue the row numbering after the last genome-located feature, so they
	 * must run after handleTrack.
	 */
	private void handleExpressionTrack(ExpressionTrack inputTrack, OutputHandler handler, TemporaryObjectManager tom, boolean isMatchAll, List<? extends FilterCriteria> criteria,
			Activity tableModelActivity, Activity filteringActivity) throws InterruptedException, AlgoException {
		ExpressionHandler filteredTrackBuilder = new ExpressionHandler(inputTrack);
		tom.registerCleanupable(filteredTrackBuilder);
		ExpressionTrackTableModel inputTable = inputTrack.getTableModel();
		try {
			inputTable.initialize(tableModelActivity);
			checkCanFilter(handler, criteria, inputTable);
			handleTrack(inputTrack, inputTable, filteredTrackBuilder, isMatchAll, criteria, filteringActivity);
			handleNonTrackExpressions(inputTrack, inputTable, filteredTrackBuilder, isMatchAll, criteria);
			int featuresProcessed = filteredTrackBuilder.getProcessed();
			int featuresFiltered = filteredTrackBuilder.getFiltered();
			ExpressionTrack filteredTrack = filteredTrackBuilder.finish();
			handler.postMessage("Filtered features: " + featuresFiltered, this);
			addHistory(inputTrack, featuresFiltered, filteredTrack, criteria, isMatchAll, featuresProcessed, "features");
			post(OUTPUT_TRACK, handler, filteredTrack);
		}
		finally {
			if (inputTable instanceof Cleanupable) {
				Cleanupable cleanupable = (Cleanupable)inputTable;
				cleanupable.cleanup();
			}
			tom.disposeCleanupable(filteredTrackBuilder);
		}
	}
	
	/**
	 * Each non-track entry is matched to the table row at the builder's current processed count.
	 * Example: with 500 track features processed, the first non-track entry is checked against row
	 * 500, the next against row 501.
	 */
	private void handleNonTrackExpressions(ExpressionTrack expressionTrack, TypedClcTableModel inputTable, ExpressionHandler filteredTrackBuilder, boolean isMatchAll, List<? extends FilterCriteria> criteria) {
		for (NonTrackExpressionEntry nonTrackEntry : expressionTrack.getNonTrackExpressionEntries()) {
			// Read fresh on each pass because add and skip both advance it, which moves the next
			// entry to the next row.
			int processed = filteredTrackBuilder.getProcessed();
			BitSet bitSet = checkFilterCriterias(inputTable, criteria, inputTable.getColumnCount(), processed);
			if (passedTheFilter(criteria, isMatchAll, bitSet)) {
				filteredTrackBuilder.addNonTrackEntry(nonTrackEntry);
			}
			else {
				filteredTrackBuilder.skip();
			}
		}
	}

	/**
	 * Same flow as handleExpressionTrack, for statistical comparison tracks; their non-track items
	 * are filtered after the genome-located items so the row numbering lines up.
	 */
	private void handleStatisticalComparisonTrack(StatisticalComparisonTrack inputTrack, OutputHandler handler, TemporaryObjectManager tom, boolean isMatchAll, List<? extends FilterCriteria> criteria,
			Activity tableModelActivity, Activity filteringActivity) throws InterruptedException, AlgoException {
		StatisticalComparisonTrackHandler filteredTrackBuilder = new StatisticalComparisonTrackHandler(inputTrack);
		tom.registerCleanupable(filteredTrackBuilder);
		StatisticalComparisonTrackTableModel inputTable = inputTrack.getTableModel();
		try {
			inputTable.initialize(tableModelActivity);
			checkCanFilter(handler, criteria, inputTable);
			handleTrack(inputTrack, inputTable, filteredTrackBuilder, isMatchAll, criteria, filteringActivity);
			handleNonTrackStatisticalComparisons(inputTrack, inputTable, filteredTrackBuilder, isMatchAll, criteria);
			int featuresProcessed = filteredTrackBuilder.getProcessed();
			int featuresFiltered = filteredTrackBuilder.getFiltered();
			StatisticalComparisonTrack filteredTrack = filteredTrackBuilder.finish();
			handler.postMessage("Filtered features: " + featuresFiltered, this);
			addHistory(inputTrack, featuresFiltered, filteredTrack, criteria, isMatchAll, featuresProcessed, "features");
			post(OUTPUT_TRACK, handler, filteredTrack);
		}
		finally {
			if (inputTable instanceof Cleanupable) {
				Cleanupable cleanupable = (Cleanupable)inputTable;
				cleanupable.cleanup();
			}
			tom.disposeCleanupable(filteredTrackBuilder);
		}
	}
	
	/**
	 * Mirrors handleNonTrackExpressions: the builder's processed count is the row index, and each
	 * add or skip advances it by one.
	 */
	private void handleNonTrackStatisticalComparisons(StatisticalComparisonTrack inputTrack, StatisticalComparisonTrackTableModel inputTable, StatisticalComparisonTrackHandler filteredTrackBuilder, boolean isMatchAll, List<? extends FilterCriteria> criteria) {
		for (StatisticalComparisonNonTrackItem nonTrackEntry : inputTrack.getNonTrackItems()) {
			int processed = filteredTrackBuilder.getProcessed();
			BitSet bitSet = checkFilterCriterias(inputTable, criteria, inputTable.getColumnCount(), processed);
			if (passedTheFilter(criteria, isMatchAll, bitSet)) {
				filteredTrackBuilder.addNonTrackEntry(nonTrackEntry);
			}
			else {
				filteredTrackBuilder.skip();
			}
		}
	}

	/**
	 * Filters a registry-supported object. No temporary builder is created here; the adapter
	 * produces the subset in one call, and only the table model is cleaned up afterwards.
	 */
	private void handleSubsettable(ClcObject input, OutputHandler handler, boolean isMatchAll, List<? extends FilterCriteria> criteria,
			Activity filteringActivity) throws InterruptedException, AlgoException {
		SubsettableByTableRow subsettableByTableRow = SubsettableByTableRowsRegistry.getSubsettableByTableRow(input.getClass());
		// The adapter supplies the table model; unlike the track paths, no initialize call with a
		// progress activity is made here.
		TypedClcTableModel inputTable = subsettableByTableRow.getTableModel(input);
		try {
			checkCanFilter(handler, criteria, inputTable);
			Pair<ClcObject, Integer> filteredTableAndRowCount = handleSubsettableTable(input, inputTable, subsettableByTableRow, isMatchAll, criteria, filteringActivity);
			// Every table row is examined, so the row count is the processed total used for the
			// "Unfiltered" history figure.
			int featuresProcessed = inputTable.getRowCount();
			int featuresFiltered = filteredTableAndRowCount.right();
			ClcObject filteredTable = filteredTableAndRowCount.left();

			handler.postMessage("Filtered features: " + featuresFiltered, this);
			addHistory(input, featuresFiltered, filteredTable, criteria, isMatchAll, featuresProcessed, "features");
			post(OUTPUT_TRACK, handler, filteredTable);
		}
		finally {
			if (inputTable instanceof Cleanupable) {
				Cleanupable cleanupable = (Cleanupable)inputTable;
				cleanupable.cleanup();
			}
		}
	}

	/**
	 * Collects the indexes of all rows that pass, in ascending order, then asks the adapter to
	 * build the subset from them. Returns the subset and the kept-row count.
	 */
	private Pair<ClcObject, Integer> handleSubsettableTable(ClcObject table, TypedClcTableModel inputTable, SubsettableByTableRow subsettableByTableRow, boolean isMatchAll, List<? extends FilterCriteria> criteria,
			Activity filteringActivity) throws InterruptedException, AlgoWarningException {
		MutableIntList indexesToKeep = IntLists.mutable.empty();
		for (int i = 0; i < inputTable.getRowCount(); i++) {
			BitSet bitSet = checkFilterCriterias(inputTable, criteria, inputTable.getColumnCount(), i);
			if (passedTheFilter(criteria, isMatchAll, bitSet)) {
				indexesToKeep.add(i);
			}
			// (i & 8191) == 0 is true for rows 0, 8192, 16384 and so on, so progress updates and
			// stop checks run once per 8192 rows.
			if ((i & 8191) == 0) {
				filteringActivity.setProgress(i, inputTable.getRowCount());
				// checkStop lets a user cancellation end the loop here, before any output is
				// created.
				filteringActivity.checkStop();
			}
		}
		
		int[] indexesToKeepArray = indexesToKeep.toArray();
		ClcObject filteredTable = subsettableByTableRow.createSubsetFrom(table, indexesToKeepArray);
		// A null subset is turned into a warning-level exception rather than an output.
		if (filteredTable == null) {
			throw new AlgoWarningException(table.getName() + " is not of a type that can be filtered");
		}
		// The rename is wrapped in a no-undo block so it is not recorded as an undoable user edit.
		filteredTable.startNoUndoBlock();
		filteredTable.setName(outputName(table.getName()));
		filteredTable.endNoUndoBlock();
		return Pair.of(filteredTable, indexesToKeep.size());
	}

	/**
	 * Walks the genome chromosome by chromosome and passes each item to the builder as kept or
	 * skipped. The builder's processed count is the table row index, so every item must advance it
	 * exactly once, through add or skip. Each chromosome is bracketed by startChromosome and
	 * finishChromosome.
	 */
	private <I> void handleTrack(Track<I> inputTrack, TypedClcTableModel inputTable, MyTrackBuilder<I> filteredTrackBuilder, boolean isMatchAll, List<? extends FilterCriteria> criteria,
			Activity filteringActivity) throws InterruptedException {
		Genome genome = inputTrack.getGenome();
		// Used as the denominator for progress; genomeProcessed accumulates whole chromosome
		// lengths.
		long genomeSize = genome.getLength();
		long genomeProcessed = 0;

		for (Chromosome chromosome : genome) {
			// startChromosome must run before the first add, because the builders create or reset
			// their per-chromosome state there.
			Tracklet<I> inputTracklet = inputTrack.getTracklet(chromosome);
			filteredTrackBuilder.startChromosome(chromosome);

			TrackCursor<I> cursor = inputTracklet.getCursor();
			while (cursor.hasNext()) {
				TrackItem<I> next = cursor.next();
				I inputItem = next.get();
				// This is the row number in inputTable for the current item, not a position on the
				// chromosome.
				int processed = filteredTrackBuilder.getProcessed();

				// Throttles progress reporting to every 8192nd item, counted across the whole
				// genome rather than per chromosome.
				if ((processed & 8191) == 0) {
					// Progress is positional: chromosomes already finished plus this item's start,
					// over the genome length. Example: after a 1,000,000 bp chromosome, an item
					// starting at 250,000 in a 2,000,000 bp genome gives 0.625.
					filteringActivity.setProgress((double)(genomeProcessed + next.getStart()) / genomeSize);
					filteringActivity.checkStop();
				}

				BitSet bitSet = checkFilterCriterias(inputTable, criteria, inputTable.getColumnCount(), processed);
				if (passedTheFilter(criteria, isMatchAll, bitSet)) {
					filteredTrackBuilder.add(inputItem);
				}
				else {
					filteredTrackBuilder.skip();
				}
			}
			
			// Hands the chromosome's kept items to the output track builder; this runs even for a
			// chromosome with no items, so every chromosome gets a tracklet.
			filteredTrackBuilder.finishChromosome();
			
			// Adds the input tracklet's length, so progress after each chromosome reflects its
			// full extent regardless of where its last item started.
			genomeProcessed += inputTracklet.getLength();
			filteringActivity.setProgress((double)genomeProcessed / genomeSize);
			filteringActivity.checkStop();
		}

		filteringActivity.setProgress(1.0d);
	}

	
	/**
	 * Base for the output builders. It keeps two counters, and processed is what the filtering
	 * loops use as the next table row index. Subclasses overriding add(T) must call super.add so
	 * both counters advance together.
	 */
	private abstract static class MyTrackBuilder<T> {
		/**
		 * Number of items kept, that is, items that passed the criteria.
		 */
		private int filtered;
		/**
		 * Number of items seen so far, kept or skipped; also the row index of the next item.
		 */
		private int processed;

		int getFiltered() {
			return filtered;
		}

		int getProcessed() {
			return processed;
		}

		void add(T toAdd) {
			add();
		}

		/**
		 * Counts a kept entry without storing anything; non-track entries use this after writing
		 * themselves to the track builder directly.
		 */
		void add() {
			this.filtered++;
			this.processed++;
		}

		/**
		 * Advances only processed, so the next item reads the next table row while filtered stays
		 * unchanged.
		 */
		void skip() {
			processed++;
		}
		
		abstract void startChromosome(Chromosome chromosome);

		abstract void finishChromosome();

		abstract Track<T> finish();
	}

	/**
	 * Builds a filtered feature track, one tracklet builder per chromosome, and finishes the track
	 * with the input's feature types.
	 */
	private static class FeatureHandler extends MyTrackBuilder<Feature> implements Cleanupable {
		private final FeatureTrackBuilder filteredTrackBuilder;
		private final Set<String> featureTypes;
		private FeatureTrackletBuilder filteredTrackletBuilder;

		/**
		 * The output track gets the input's name tagged "filtered" and the same genome.
		 */
		FeatureHandler(FeatureTrack track) {
			this.filteredTrackBuilder = FactoryManager.getInstance().getTrackFactory().createFeatureTrackBuilder(outputName(track.getName()), track.getGenome());
			this.featureTypes = track.getFeatureTypes();
		}

		@Override
		public void add(Feature toAdd) {
			super.add(toAdd);
			// Adds a copy made by createObject rather than the cursor's own feature instance.
			Feature copy = toAdd.createObject();
			filteredTrackletBuilder.add(copy);
		}

		/**
		 * Passes the input's feature type set so the output track carries the same types.
		 */
		@Override
		public FeatureTrack finish() {
			return filteredTrackBuilder.finish(featureTypes);
		}

		@Override
		public void startChromosome(Chromosome chromosome) {
			filteredTrackletBuilder = FactoryManager.getInstance().getTrackFactory().createFeatureTrackletBuilder(chromosome);
		}

		/**
		 * Requires a prior startChromosome; the finished tracklet is appended to the output track
		 * builder.
		 */
		@Override
		public void finishChromosome() {
			filteredTrackBuilder.add(filteredTrackletBuilder.finish());
		}

		@Override
		public void cleanup() {
			filteredTrackBuilder.cleanup();
		}
	}
	
	/**
	 * Builds a filtered variant track in the same per-chromosome way as FeatureHandler, without a
	 * feature-type set.
	 */
	private static class VariantHandler extends MyTrackBuilder<Variant> implements Cleanupable {
		private final VariantTrackBuilder filteredTrackBuilder;

		private VariantTrackletBuilder filteredTrackletBuilder;

		VariantHandler(VariantTrack track) {
			this.filteredTrackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder(outputName(track.getName()), track.getGenome());
		}

		@Override
		public void add(Variant toAdd) {
			super.add(toAdd);
			// Adds a copy made by createObject rather than the cursor's own variant instance.
			Variant copy = toAdd.createObject();
			filteredTrackletBuilder.add(copy);
		}

		@Override
		public VariantTrack finish() {
			return filteredTrackBuilder.finish();
		}

		@Override
		public void startChromosome(Chromosome chromosome) {
			filteredTrackletBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(chromosome);
		}

		@Override
		public void finishChromosome() {
			filteredTrackBuilder.add(filteredTrackletBuilder.finish());
		}

		@Override
		public void cleanup() {
			filteredTrackBuilder.cleanup();
		}
	}
	
	/**
	 * Builds a filtered expression track. Kept features are buffered for the current chromosome
	 * and turned into one tracklet when the chromosome finishes; non-track entries go straight to
	 * the track builder.
	 */
	private static class ExpressionHandler extends MyTrackBuilder<Feature> implements Cleanupable {
		private final ExpressionTrackBuilder filteredTrackBuilder;
		/**
		 * Holds copies of the current chromosome's kept features; it is cleared after each
		 * tracklet is built.
		 */
		private Collection<Feature> filteredFeatures = new ArrayList<>();
		/**
		 * Only remembered here; finishChromosome uses it to build the tracklet.
		 */
		private Chromosome chromosome;

		ExpressionHandler(ExpressionTrack track) {
			this.filteredTrackBuilder = FactoryManager.getInstance().getTrackFactory().createExpressionTrackBuilder(outputName(track.getName()), track.getGenome(),
					ExpressionView.View.valueOfName(track.getView()));
		}

		@Override
		public void add(Feature toAdd) {
			super.add(toAdd);
			// Buffers a copy made by createObject; it becomes part of the tracklet in
			// finishChromosome.
			Feature copy = toAdd.createObject();
			filteredFeatures.add(copy);
		}
		
		/**
		 * Copies a non-track entry into the output through a begin, copy, end sequence on the
		 * builder, then counts it as kept.
		 */
		public void addNonTrackEntry(NonTrackExpressionEntry nonTrackEntry) {
			NonTrackExpressionBuilder nonTrackBuilder = filteredTrackBuilder.beginNonTrackExpression();
			nonTrackBuilder.copyFrom(nonTrackEntry);
			nonTrackBuilder.endNonTrackExpression();
			// Advances both counters so the next non-track entry reads the next table row.
			add();
		}

		@Override
		public ExpressionTrack finish() {
			return filteredTrackBuilder.finish();
		}

		@Override
		public void startChromosome(Chromosome chromosome) {
			this.chromosome = chromosome;
		}

		@Override
		public void finishChromosome() {
			ExpressionTracklet filteredTracklet = null;
			try {
				// The buffered features are passed as an iterator plus count, with NullActivity so
				// this step reports no progress of its own.
				filteredTracklet = FactoryManager.getInstance().getTrackFactory().createExpressionTracklet(chromosome, filteredFeatures.iterator(), filteredFeatures.size(), NullActivity.INSTANCE);
			}
			catch (InterruptedException e) {}
			filteredTrackBuilder.add(filteredTracklet);
			// Clearing here keeps one chromosome's features out of the next chromosome's tracklet.
			filteredFeatures.clear();
		}

		@Override
		public void cleanup() {
			filteredTrackBuilder.cleanup();
		}
	}
	
	/**
	 * Builds a filtered statistical comparison track the same way as ExpressionHandler, buffering
	 * kept items per chromosome.
	 */
	private static class StatisticalComparisonTrackHandler extends MyTrackBuilder<StatisticalComparisonTrackItem> implements Cleanupable {
		private final StatisticalComparisonTrackBuilder filteredTrackBuilder;
		private Collection<StatisticalComparisonTrackItem> filteredFeatures = new ArrayList<>();
		private Chromosome chromosome;

		StatisticalComparisonTrackHandler(StatisticalComparisonTrack track) {
			this.filteredTrackBuilder = StatisticalComparisonTrackFactory.INSTANCE.createStatisticalComparisonTrackBuilder(outputName(track.getName()), track.getGenome(),
					ExpressionView.View.valueOfName(track.getView()));
		}

		@Override
		public void add(StatisticalComparisonTrackItem toAdd) {
			super.add(toAdd);
			// Unlike the feature, variant and expression handlers, the item is buffered as given,
			// not copied.
			filteredFeatures.add(toAdd);
		}
		
		/**
		 * Writes a non-track item straight to the track builder, then counts it as kept so row
		 * numbering continues.
		 */
		public void addNonTrackEntry(StatisticalComparisonNonTrackItem nonTrackEntry) {
			filteredTrackBuilder.addNonTrackItem(nonTrackEntry);
			add();
		}

		@Override
		public StatisticalComparisonTrack finish() {
			// The output track is built through finishWithoutPvalueCorrection.
			return filteredTrackBuilder.finishWithoutPvalueCorrection();
		}

		@Override
		public void startChromosome(Chromosome chromosome) {
			this.chromosome = chromosome;
		}

		@Override
		public void finishChromosome() {
			StatisticalComparisonTracklet filteredTracklet = null;
			try {
				// Builds this chromosome's tracklet from the buffered items, then the buffer is
				// cleared below for the next chromosome.
				filteredTracklet = StatisticalComparisonTrackFactory.INSTANCE.createStatisticalComparisonTracklet(chromosome, filteredFeatures.iterator(), filteredFeatures.size(), NullActivity.INSTANCE);
			}
			catch (InterruptedException e) {}
			filteredTrackBuilder.add(filteredTracklet);
			filteredFeatures.clear();
		}

		@Override
		public void cleanup() {
			filteredTrackBuilder.cleanup();
		}
	}

	/**
	 * Tags the input name with "filtered" through AlgoOutputNamingTools; used for every output,
	 * whether track or subset.
	 */
	private static String outputName(String inputName) {
		return AlgoOutputNamingTools.createExtraTaggedName(inputName, "filtered");
	}

	/**
	 * Returns a BitSet where bit j is set when criteria.get(j) matches this row's value in the
	 * column named by its field. Criteria whose field names no column leave their bit clear. The
	 * loops run columns outer and criteria inner, so each column/criterion name match is
	 * evaluated.
	 */
	private BitSet checkFilterCriterias(TypedClcTableModel tableModel, List<? extends FilterCriteria> criteria, int columnCount, int row) {
		// The size is only an initial capacity; only bits for satisfied criteria are ever set.
		BitSet bitSet = new BitSet(criteria.size());

		// Loop through all columns
		for (int i = 0; i < columnCount; i++) {

			String columnName = tableModel.getColumnName(i); // Get column name

			// Loop through all criteria
			for (int j = 0; j < criteria.size(); j++) {

				FilterCriteria criterion = criteria.get(j);

				// Matching is exact, case-sensitive equality between the criterion field and the
				// column name.
				if (criterion.getField().equals(columnName)) {

					String string = criterion.getCriteria();
					FilterCriteriaOperator operator = criterion.getOperator();
					// The row index comes from the caller; for tracks it is the builder's
					// processed count.
					Object value = tableModel.getValueAt(row, i);

					// Measure whether this value is filtered by this criteria
					boolean matchesFilter = isValueFilteredByCriteria(string, operator, value);

					if (matchesFilter) {
						bitSet.set(j);
					}

					// Recorded for every criterion whose field matched a column, whether the value
					// passed or not; the set persists across all rows.
					foundCriteria.add(criterion.getField());

				}

			}

		}

		return bitSet;
	}

	/**
	 * Writes a history entry on the result. nr is the count kept and total the count examined, so
	 * "Filtered" is nr and "Unfiltered" is total minus nr. Example: 100 rows and 30 kept give
	 * Filtered 30 and Unfiltered 70. The input is added as a referred object.
	 */
	private void addHistory(ClcObject input, long nr, ClcObject result, List<? extends FilterCriteria> criteria, boolean isMatchAll, int total, String elementPlural) {
		// The whole history update sits in one no-undo block, so it is not recorded as an undoable
		// edit.
		result.startNoUndoBlock();
		HistoryEntry historyEntry = AlgoHistoryTools.createHistoryEntry(this);
		historyEntry.addParameterEntry("Filtered " + elementPlural, String.valueOf(nr));
		historyEntry.addParameterEntry("Unfiltered " + elementPlural, String.valueOf(total - nr));
		historyEntry.addParameterEntry("Match criteria", isMatchAll ? "'Match all'" : "'Match any'");
		// With no parsed criteria, the raw user string of the criteria parameter is recorded
		// instead, so the history still shows what was entered.
		if (criteria.isEmpty()) {
			FilterOnCustomCriteriaParameter params = new FilterOnCustomCriteriaParameter(getParameters());
			String value = params.criteriaKey.getUserString();
			historyEntry.addParameterEntry(CRITERIA_HISTORY_PARAMETER_NAME, value);
		} else {
			// One history line per criterion, all under the same parameter name.
			for (FilterCriteria criterion : criteria) {
				historyEntry.addParameterEntry(CRITERIA_HISTORY_PARAMETER_NAME, criterion.createHistoryString());
			}
		}
		historyEntry.addReferredObject(input);
		result.addHistory(historyEntry);
		result.endNoUndoBlock();
	}

	/**
	 * Reduces the per-row BitSet to keep or drop. Match-all keeps a row only if every criterion's
	 * bit is set; match-any keeps it if at least one is. With an empty criteria list, match-all
	 * keeps every row (0 equals 0) and match-any keeps none.
	 */
	private boolean passedTheFilter(List<? extends FilterCriteria> criteria, boolean isMatchAll, BitSet bitSet) {
		boolean filtered;
		if (isMatchAll) {
			filtered = bitSet.cardinality() == criteria.size(); // Count the number of bits that are set. If all are set, the value passed all criterias.
		} else { // If only one is needed to filter it out
			filtered = bitSet.cardinality() > 0;
		} 
		return filtered;
	}

	/**
	 * Evaluates one criterion against one cell. Branches are chosen by cell type: numbers compare
	 * numerically, region entries test overlap, filterable entries test their numeric values, and
	 * HTML strings are compared with tags stripped. Everything else falls back to a string
	 * comparison of toString.
	 */
	private boolean isValueFilteredByCriteria(String string, FilterCriteriaOperator operator, Object object) {

		// If the value is a number
		if (object instanceof Number) {

			// ... and if the criteria is a number
			Number number = isNumber(string);
			// If the criterion text does not parse as a number, a numeric cell is compared as
			// text.
			if (number == null) {
				return defaultStringCheck(string, operator, object);
			} 

			// NumberFormat.parse reads from the start of the text and may stop early, so a
			// criterion such as "5 kb" parses as 5.
			Number value = (Number) object;
			// The criterion is always compared as a double, whatever Number subtype the parser
			// returned.
			Number searchNumber = number.doubleValue();
			return operator.eval(value, searchNumber);
		}

		// Note: region entries are checked before filterable entries.
		else if (object instanceof RegionTableEntry && (operator == FilterCriteriaOperator.OVERLAPS || operator == FilterCriteriaOperator.OVERLAPSNOT)) {
			// Overlap needs an integer position; a non-integer criterion skips this branch and
			// ends in the string check at the bottom.
			try {
				int searchNumber = Integer.parseInt(string);
				return operator.eval((RegionTableEntry) object, searchNumber);
			}
			catch (NumberFormatException e) {}
		}

		else if (object instanceof FilterableTableEntry && operator.canEvalNumber()) {
			// This branch only applies for operators that can compare numbers. It keeps the cell
			// if any one of its filterDoubles values satisfies the operator. If none does, or the
			// criterion is not a number, the cell falls through to the string check at the bottom.
			try {
				Number searchNumber = Double.parseDouble(string);
				for (Number value : ((FilterableTableEntry) object).filterDoubles()) {
					if (operator.eval(value, searchNumber)) {
						return true;
					}
				}
			}
			catch (NumberFormatException e) {}
		}

		else if (object instanceof HtmlString) {
			// Strip html markup
			String value = ((HtmlString) object).getString().replaceAll("<.*?>", "");
			// The non-greedy pattern removes each tag separately, so "<b>12</b>" is compared as
			// "12"; a null criterion compares as the empty string.
			return operator.eval(value, string == null ? "" : string);
		}

		// Reached by plain cells and by the region and filterable branches when they return
		// nothing.
		return defaultStringCheck(string, operator, object);
	}

	/**
	 * Null cells and null criteria both become the empty string before the operator compares them
	 * as text.
	 */
	private boolean defaultStringCheck(String string, FilterCriteriaOperator operator, Object object) {
		return operator.eval(object == null ? "" : object.toString(), string == null ? "" : string);
	}

	/**
	 * Returns the parsed number, or null when the text does not start with a number in US format.
	 * Commas are first turned into dots and the text is upper-cased.
	 */
	private Number isNumber(String string) {
		try {
			return doubleParsingFormat.parse(string.replace(',', '.').toUpperCase());
		}
		catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Returns a contributor that rewrites workflow connections saved for this command before
	 * version 1.5. It points their input side at the pass-through channel class with the "input"
	 * key and multiplicity ONE, and their output side at the "filtered" key.
	 */
	public static WorkflowMigrateContributor getMigrationRoutine() {
		
		return new WorkflowMigrateContributor() {

			// Elements at this version or later are left alone; it matches getVersion.
			private static final double DO_NOT_MIGRATE_VERSION = 1.5d;
			
			@Override
			public void migrate(Workflow workflow, WorkflowMigrateContext ctx) throws MigrationException {
				// Each connection is checked at both ends, so a connection whose target and source
				// both qualify gets both its input and output side rewritten.
				for (WorkflowConnection connection : workflow.getWorkflowConnections()) {
					final WorkflowElement target = connection.getTarget();
					// The connection feeds this command, so its input side is rewritten.
					if (shouldMigrate(target)) {
						ctx.getModifier().modifyConnection(connection)
						.setInputType(PassThroughAlgoMarker.CHANNEL_CLASS)
						.setInputReferenceClassKey(INPUT_CHANNEL_CLASSKEY)
						.setInputMultiplicity(Multiplicity.ONE);
					}
					// The connection comes from this command, so its output side is rewritten.
					final WorkflowElement source = connection.getSource();
					if (shouldMigrate(source)) {
						ctx.getModifier().modifyConnection(connection)
						.setOutputType(PassThroughAlgoMarker.CHANNEL_CLASS)
						.setOutputReferenceClassKey(OUTPUT_CHANNEL_CLASSKEY);
					}
				}
			}

			private static boolean shouldMigrate(WorkflowElement element) {
				// Both conditions are required: the element must be this command, identified by
				// its class key, and have a saved version below 1.5.
				return ALGO_CLASSKEY.equals(element.getCommandId()) && element.getVersion() < DO_NOT_MIGRATE_VERSION;
			}

		};
		
	}

	
	
}
