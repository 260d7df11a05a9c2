/*
 * Copies every sequence of the input lists into one new list while filling chosen attributes from
 * per-sequence column values. A values accessor built from the parameters, metadata lookup source
 * and taxonomy source supplies those values, and each column name is mapped to a property accessor
 * that can read or write the attribute. Each sequence is then annotated according to the
 * existing-attribute mode, and changed and invalid values are counted in shared stats. The
 * finished list is named after the first input with a tag, gets a history entry, and is posted on
 * the nucleotide or protein channel that matches its type.
 */
package com.zalvevio.main.base.algo.sequence.attributes;

import com.zalvevio.algorithms.sequencelist.common.SequenceListChannels;
import com.zalvevio.algorithms.sequencelist.common.SequenceListValidation;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.clc.algorithm.parameter.ProblemsTargetAsParameterValidationHandler;
import com.zalvevio.api.clc.base.taxonomy.TaxonomyFacadeManager;
import com.zalvevio.api.clc.base.taxonomy.TaxonomySource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableAlgo;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.main.base.algo.sequence.attributes.UpdateSequenceAttributesInListParameters.ExistingAttributeMode;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.SequencePropertyAccessor;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.SequencePropertyAccessors;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.SequencePropertyAccessorsContext;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.SequencePropertyAddOutcome;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.SequencePropertyGetter;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.SequencePropertySetter;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.SettableSingleSequenceTarget;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.ValidatingSequencePropertySetter;
import com.zalvevio.main.base.algo.sequence.common.CombinedSequenceListTools;
import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Main algorithm class for updating sequence attributes.
 */
@NonExclusive
public class UpdateSequenceAttributesInListAlgo extends Algo implements DefaultPermissionController, MetadataLookupSettableAlgo {
	
	public static long algoVersionUID = 5759182193906723041L;
	
	/** The algorithm class key. */
	public static final String CLASS_KEY = "update_seq_attrs_in_list";
	
	/** The algorithm name. */
	public static final String NAME = "Update Sequence Attributes in Lists";

	/** Current version of the algorithm. */
	public static final double VERSION = 1.0;
	
	/** Tag to be added to output objects. */
	public static final String TAG = "Updated Attributes";
	
	/** Channel for input to the algorithm. */
	public static final ChannelDescription<SequenceList> INPUT = SequenceListChannels.SEQUENCE_LIST;
	
	/** Channel for output of nucleotide sequences from the algorithm. */
	public static final ChannelDescription<NucleotideSequenceList> OUTPUT_NUCLEOTIDE = SequenceListChannels.NUCLEOTIDE_SEQUENCE_LIST;
	
	/** Channel for output of protein sequences from the algorithm. */
	public static final ChannelDescription<ProteinSequenceList> OUTPUT_PROTEIN = SequenceListChannels.PROTEIN_SEQUENCE_LIST;
	
	/** Relative progress of the part where we load values */
	private static final double LOAD_SEQUENCE_VALUES_RELATIVE_PROGRESS = 0.05;
	
	/** Relative progress of the part where we annotate sequences */
	private static final double ANNOTATE_SEQUENCES_RELATIVE_PROGRESS = 1.0-LOAD_SEQUENCE_VALUES_RELATIVE_PROGRESS;

	/**
	 * Taken from the taxonomy facade at construction; setTaxonomySource replaces it, and calculate
	 * hands whichever value is current to the values accessor builder.
	 */
	private TaxonomySource taxonomySource = TaxonomyFacadeManager.getTaxonomyFacade().getTaxonomySource();
	
	/**
	 * Stays null until setMetadataLookupSource is called; getSequenceValuesAccessor passes it to
	 * the builder as it is, null included.
	 */
	private MetadataLookupSource metadataLookupSource;
	
	/**
	 * Constructor.
	 */
	public UpdateSequenceAttributesInListAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		// One input channel and two output channels are registered, but calculate posts on only
		// one of the two outputs per run, chosen by the type of the produced list.
		addInputChannel(INPUT.createDefaultInputChannel());
		addOutputChannel(OUTPUT_NUCLEOTIDE.createDefaultOutputChannel());
		addOutputChannel(OUTPUT_PROTEIN.createDefaultOutputChannel());
	}
		
	@Override
	protected UpdateSequenceAttributesInListParameters getInterpreter(AlgoParameters parameters) {
		// A new interpreter is built on every call, so checkParametersAndInput and calculate each
		// read the parameters on their own.
		return new UpdateSequenceAttributesInListParameters(parameters);
	}

	@Override
	public void setMetadataLookupSource(MetadataLookupSource metadataLookupSource) {
		this.metadataLookupSource = metadataLookupSource;
	}
	
	/**
	 * Takes effect only if called before calculate, because the source is read when the values
	 * accessor is built.
	 */
	public void setTaxonomySource(TaxonomySource taxonomySource) {
		this.taxonomySource = taxonomySource;
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}
	
	@Override
	public void checkParametersAndInput(Target<String> problems) {
		super.checkParametersAndInput(problems);
		
		List<SequenceList> sequenceLists = getInputs(SequenceList.class);
		{
			// A null message means the inputs passed this check; any other value is reported as a
			// problem.
			String validateMessage = SequenceListValidation.validateOneSequenceListType(sequenceLists);
			if(validateMessage != null) {
				problems.put(validateMessage);
			}
		}
		
		UpdateSequenceAttributesInListParameters params = getInterpreter(getParameters());
		
		params.validateInterdependencies(new ProblemsTargetAsParameterValidationHandler(problems));
		
		boolean fromTableFile = params.isIncludeFromTable();
		// The match column is checked only when values come from a table and a match column is
		// set; a null column name skips the check.
		if(fromTableFile) {
			String matchColumnName = params.matchColumn.get();
			if(matchColumnName != null) {
				SequencePropertyAccessorsContext sequencePropertyAccessorsContext = new SequencePropertyAccessorsContext(sequenceLists);
				String matchValidationMessage = SequencePropertyAccessors.checkMatchable(matchColumnName, sequencePropertyAccessorsContext);
				if(matchValidationMessage != null) {
					problems.put(matchValidationMessage);
				}
			}
		}
	}
	
	@Override
	public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		Activity activity = getActivity();
		final UpdateSequenceAttributesInListParameters params = getInterpreter(getParameters());
		TemporaryObjectManager tom = new TemporaryObjectManager();
		
		// Loading values takes the first 0.05 of progress; the remaining 0.95 is split evenly
		// across input lists, so with four lists each one covers 0.2375.
		Activity loadSequenceValuesActivity = activity.getChildActivity(LOAD_SEQUENCE_VALUES_RELATIVE_PROGRESS);

		final ExistingAttributeMode existingAttributeMode = params.getExistingAttributeMode();
		
		final UpdateSequenceStats stats = new UpdateSequenceStats();
		
		List<SequenceList> sequenceLists = getInputSequenceLists();
		final SequencePropertyAccessorsContext sequencePropertyAccessorsContext = new SequencePropertyAccessorsContext(sequenceLists);
		
		// The values accessor is closed by try-with-resources, and the finally block disposes the
		// temporary objects even when annotation throws.
		try(SequenceValuesAccessor sequenceValuesAccessor = getSequenceValuesAccessor(params, stats, sequencePropertyAccessorsContext, loadSequenceValuesActivity) ) {
			List<String> columnNames = sequenceValuesAccessor.getColumnNames();
			// Kept parallel to columnNames: index i of both lists refers to the same column, and
			// annotateSequence relies on this to pair them.
			final List<SequencePropertyAccessor> sequencePropertyAccessors = new ArrayList<>(columnNames.size());
			for(String columnName: columnNames) {
				SequencePropertyAccessor sequencePropertyAccessor = SequencePropertyAccessors.getSequencePropertyAccessor(columnName, sequencePropertyAccessorsContext);
				sequencePropertyAccessors.add(sequencePropertyAccessor);

				handler.postStatus(columnName + " will be mapped to: " + sequencePropertyAccessor.getDescription(columnName), this);
				// Accessors that cannot set values stay in the list so the indexes stay aligned;
				// annotateSequence skips them.
				if(!(sequencePropertyAccessor instanceof SequencePropertySetter)) {
					handler.postStatus("Values for " + columnName + " will not be set", this);
				}
			}
		
			SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
			// Registered so the builder is disposed if anything fails before finish; it is
			// deregistered right after finish so the output list is not disposed.
			tom.registerCleanupable(builder);
			
			MessageHandler messageHandler = new OutputHandlerAsMessageHandler(handler, this);
			CombinedSequenceListTools.inheritReadGroup(
					sequenceLists,
					builder,
					messageHandler);
			
			Activity annotateSequencesActivity = activity.getChildActivity(ANNOTATE_SEQUENCES_RELATIVE_PROGRESS);
	
			// Lists are handled in input order, so the output holds all sequences of the first
			// list, then all of the second, and so on.
			for(int i=0;i<sequenceLists.size();i++) {
				SequenceList sequenceList = sequenceLists.get(i);
				annotateSequencesActivity.setCurrentActivity("Annotating sequences in "+sequenceList.getName());
				Activity annotateThisSequenceListActivity = annotateSequencesActivity.getChildActivity(1.0/sequenceLists.size());
				annotateSequences(sequenceList, sequenceValuesAccessor, sequencePropertyAccessors, existingAttributeMode, stats, builder, annotateThisSequenceListActivity);
				annotateThisSequenceListActivity.setProgress(1.0);
				// Checking for a stop request between lists lets a cancel take effect without
				// waiting for the whole run.
				annotateSequencesActivity.checkStop();
			}
			
			// Stats are posted after every list has been annotated, so the totals cover all
			// inputs.
			stats.postStatus(messageHandler);

			SequenceList outputSequenceList = builder.finish();
			tom.deregisterCleanupable(builder);
			
			// Paired-end settings, name and history are applied inside one no-undo block on the
			// new list.
			outputSequenceList.startNoUndoBlock();
			CombinedSequenceListTools.inheritPairedEndSettings(
					sequenceLists,
					outputSequenceList,
					messageHandler);
			// The output name comes from the first input list only, whatever the number of inputs.
			SequenceList firstSequenceList = sequenceLists.get(0);
			
			String inputName = firstSequenceList.getName();
			final String outputName = AlgoOutputNamingTools.createTaggedName(inputName , TAG);

			outputSequenceList.setName(outputName);

			HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(this);
			outputSequenceList.addHistory(historyEntry);
			
			outputSequenceList.endNoUndoBlock();
			
			// A list that is neither nucleotide nor protein ends in an
			// UnsupportedOperationException rather than being posted.
			if(outputSequenceList instanceof NucleotideSequenceList) {
				post(OUTPUT_NUCLEOTIDE, handler, (NucleotideSequenceList) outputSequenceList);
			}
			else if(outputSequenceList instanceof ProteinSequenceList) {
				post(OUTPUT_PROTEIN, handler, (ProteinSequenceList) outputSequenceList);
			}
			else {
				throw new UnsupportedOperationException("Unexpected sequence list produced " + outputSequenceList);
			}
		}
		finally {
			tom.disposeAll();
		}
	}

	private List<SequenceList> getInputSequenceLists() {
		return getInputs(SequenceList.class);
	}
	
	private SequenceValuesAccessor getSequenceValuesAccessor(UpdateSequenceAttributesInListParameters params, UpdateSequenceStats stats, SequencePropertyAccessorsContext sequencePropertyAccessorsContext, Activity activity) throws AlgoWarningException, InterruptedException {
		// A builder failure is rethrown as an AlgoWarningException that keeps the message and the
		// cause.
		try {
			return SequenceValuesAccessorBuilder.begin()
			.params(params)
			.metadataLookupSource(metadataLookupSource)
			.taxonomySource(taxonomySource)
			.stats(stats)
			.sequencePropertyAccessorsContext(sequencePropertyAccessorsContext)
			.applicationContext(getApplicationContext())
			.activity(activity)
			.finish();
		}
		catch(SequenceValuesAccessorBuilderException e) {
			throw new AlgoWarningException(e.getMessage(), e);
		}
	}

	/**
	 * Wraps each sequence in a source and a settable target, and adds the target's result sequence
	 * to the builder whether or not any value changed, so every input sequence appears in the
	 * output.
	 */
	private void annotateSequences(SequenceList inputSequenceList, SequenceValuesAccessor sequenceValuesAccessor, List<SequencePropertyAccessor> sequencePropertyAccessors, ExistingAttributeMode existingAttributeMode, UpdateSequenceStats stats, SequenceListBuilder builder, Activity activity) throws InterruptedException {
		int size = inputSequenceList.size();
		
		AnnotateSequenceCallback annotateSequenceCallback = new StatsAsAnnotateSequenceCallback(stats);
		
		for(int sequenceIndex=0;sequenceIndex<size;sequenceIndex++) {
			final SingleSequenceSource sss = SingleSequenceSource.of(inputSequenceList, sequenceIndex);
			final SettableSingleSequenceTarget ssst = new SettableSingleSequenceTarget(sss);
			
			annotateSequence(sss, ssst, sequenceValuesAccessor, sequencePropertyAccessors, existingAttributeMode, annotateSequenceCallback);
			// Counted for every sequence, including ones where no attribute changed.
			stats.onSequence();
			
			BasicSequence sequenceToAdd = ssst.getResultSequence();
			builder.addSequence(sequenceToAdd);
			
			// Progress is reported only at indices 0, 65535, 131070 and so on; a list of 100000
			// sequences reports at 0 and 65535, and checkStop runs at those same points.
			if(sequenceIndex % 65535 == 0) {
				activity.setProgress(sequenceIndex, size);
				activity.checkStop();
			}
		}
	}

	/**
	 * For each column whose accessor is a setter and whose value is present for this sequence, the
	 * value is validated if the setter supports that, then applied according to the mode; columns
	 * without a value are left untouched and not counted.
	 */
	private void annotateSequence(SingleSequenceSource sss, final SettableSingleSequenceTarget ssst, SequenceValuesAccessor sequenceValuesAccessor, List<SequencePropertyAccessor> sequencePropertyAccessors, ExistingAttributeMode existingAttributeMode, AnnotateSequenceCallback callback) {
		List<String> columnNames = sequenceValuesAccessor.getColumnNames();
		for(int columnIndex=0;columnIndex<sequencePropertyAccessors.size();columnIndex++) {
			SequencePropertyAccessor accessor = sequencePropertyAccessors.get(columnIndex);
			if(accessor instanceof SequencePropertySetter) {
				String columnName = columnNames.get(columnIndex);
				if(sequenceValuesAccessor.hasValue(sss, columnName)) {
					String columnValue = sequenceValuesAccessor.getStringValue(sss, columnName);
					
					SequencePropertySetter setter = (SequencePropertySetter) accessor;
					
					if(setter instanceof ValidatingSequencePropertySetter validatingSetter) {
						String validationMessage = validatingSetter.validateValue(columnName, columnValue);
						// An invalid value is counted and skipped for this column only; the
						// remaining columns of the sequence are still processed.
						if(validationMessage != null) {
							callback.onInvalidValue(columnName);
							continue;
						}
					}
					
					switch(existingAttributeMode) {
					// A blank existing value counts as unset. When the setter cannot read, the
					// flag decides, and since it returns true hasValue is false and the value is
					// always written.
					case SKIP_IF_SET: {
						boolean hasValue;
						
						if(setter instanceof SequencePropertyGetter) {
							String existingValue = ((SequencePropertyGetter)setter).getValue(sss, columnName);
							hasValue = StringUtils.isNotBlank(existingValue);
						}
						else {
							hasValue = !UpdateSequenceAttributesInListFlags.isTreatSetterWithoutGetterAsUnset();
						}
						if(!hasValue) {
							// A change is counted only when setValue reports that it set the
							// value.
							boolean valueSet = setter.setValue(ssst, columnName, columnValue);
							if(valueSet) {
								callback.onChangedValue(columnName);
							}
						}
						}
						break;
					case OVERWRITE: {
						// Writes whatever value is already there; a change is counted only when
						// setValue reports success.
						boolean valueSet = setter.setValue(ssst, columnName, columnValue);
						if(valueSet) {
							callback.onChangedValue(columnName);
						}
						}
						break;
					case APPEND: {
						// Only the ADDED and SET outcomes count as a change; any other outcome is
						// ignored.
						SequencePropertyAddOutcome addOutcome = setter.addValue(ssst, columnName, columnValue);
						switch(addOutcome) {
						case ADDED:
						case SET:
							callback.onChangedValue(columnName);
							break;
						default:
						}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Lets annotateSequence report per-column events without depending on the stats type directly.
	 */
	private interface AnnotateSequenceCallback {
		void onInvalidValue(String columnName);
		void onChangedValue(String columnName);
	}
	
	/**
	 * Forwards each callback event to the matching counter on the shared stats.
	 */
	private static class StatsAsAnnotateSequenceCallback implements AnnotateSequenceCallback {
		private final UpdateSequenceStats stats;
		
		public StatsAsAnnotateSequenceCallback(UpdateSequenceStats stats) {
			this.stats = stats;
		}
		
		@Override
		public void onInvalidValue(String columnName) {
			stats.onInvalidValue(columnName);
		}
		
		@Override
		public void onChangedValue(String columnName) {
			stats.onChangedValue(columnName);
		}
	}
	
}
