/*
 * Imports immune reference segments as an algorithm that takes no input objects and has one output
 * channel per receptor type. Before a run, alignParametersToChannelUse records which receptor
 * types have a used output channel, and only those types are read and output. calculate parses the
 * file with an ImmuneFastaReader and takes one nucleotide sequence list per requested type. It
 * validates every list, and only then names each list, adds its history and posts it on the
 * matching channel. Parse and I/O failures become warnings, and lists not yet posted are disposed
 * when the run ends.
 */
package com.zalvevio.genomics.base.algo.immune.reference.importer;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireComputer;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireComputerProvider;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireReferenceValidateInput;
import com.zalvevio.api.genomics.base.immune.references.ReceptorType;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Imports V, D, J and C gene segments (reference segments) from a file into
 * nucleotide sequence lists, one per requested receptor type.
 */
@NonExclusive
public class ImportImmuneReferenceAlgo extends Algo implements NoInputAlgo, DefaultPermissionController {

	public static long algoVersionUID = -4803540672044702467L;

	public static final String ID = "import_immune_reference";
	public static final String NAME = "Import Immune Reference Segments";
	public static final String DESCRIPTION = "Import V, D, J and C gene segments for Immune Repertoire Analysis";
	public static final double VERSION = 1.0d;
	
	public static final ChannelDescription<NucleotideSequenceList> REFERNCE_SEGMENTS_TCR = 
					ChannelDescription.create("TCR reference segments", NucleotideSequenceList.class, "output_tcr_reference_segments");
	public static final ChannelDescription<NucleotideSequenceList> REFERNCE_SEGMENTS_BCR = 
					ChannelDescription.create("BCR reference segments", NucleotideSequenceList.class, "output_bcr_reference_segments");
	
	/**
	 * Maps each receptor type to its output channel, so channel use decides the output types and
	 * each list is posted on the channel of its own type.
	 */
	private static final Map<ReceptorType, ChannelDescription<NucleotideSequenceList>> REFERNCE_SEGMENTS = new EnumMap<>(Map.of(
					ReceptorType.TCR, ImportImmuneReferenceAlgo.REFERNCE_SEGMENTS_TCR,
					ReceptorType.BCR, ImportImmuneReferenceAlgo.REFERNCE_SEGMENTS_BCR));
	
	private static final String TAG = "reference segments";
	
	public ImportImmuneReferenceAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		// Both channels exist on every instance; which of them are used is decided per run.
		addOutputChannel(REFERNCE_SEGMENTS_TCR.createDefaultOutputChannel());
		addOutputChannel(REFERNCE_SEGMENTS_BCR.createDefaultOutputChannel());
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public String getClassKey() {
		return ID;
	}
	
	@Override
	public double getVersion() {
		return VERSION;
	}
	
	@Override
	protected ImportImmuneReferenceParameters getInterpreter(AlgoParameters argument) {
		return new ImportImmuneReferenceParameters(argument);
	}
	
	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
		super.alignParametersToChannelUse(usedChannels, alignmentProblems);
		ImportImmuneReferenceParameters params = getInterpreter(getParameters());
		Set<ReceptorType> outputTypes = new HashSet<>();
		for (ReceptorType type : ReceptorType.values()) {
			// A type is requested only when its channel is used, so with only the BCR channel in
			// use no TCR list is requested from the reader.
			if (usedChannels.contains(REFERNCE_SEGMENTS.get(type))) {
				outputTypes.add(type);
			}
		}
		params.setOutputTypes(outputTypes);
	}
	
	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		ImportImmuneReferenceParameters param = getInterpreter(getParameters());
		final File file = param.file.getFile();
		final String name = NgsImportHelper.getObjectName(file);
		
		//not null only for IMGT
		final String species = param.fileFormat.get() == ImportImmuneReferenceParameters.FileFormat.IMGT ? (String) param.species.get() : null;
		
		// Lists registered here are disposed in the finally block unless they were deregistered
		// first.
		final TemporaryObjectManager tom = new TemporaryObjectManager();
		// The reader is closed by try-with-resources once outputs are posted or an exception
		// leaves the block.
		try(ImmuneFastaReader reader = ImmuneFastaReader.ImmuneFastaReaderFactory.get(param, false)) {
			reader.parse(progressMeasurer);
			Map<ReceptorType, NucleotideSequenceList> sequenceLists = new EnumMap<>(ReceptorType.class);
			// Every requested list is validated before any is posted, so one invalid type prevents
			// all outputs.
			for (ReceptorType type : param.getOutputTypes()) {
				NucleotideSequenceList sequenceList = reader.getSequenceList(type);
				sequenceLists.put(type, sequenceList);
				// Registered before validation so that a list rejected by
				// validateReferenceSegments is disposed in the finally block.
				tom.registerClcObject(sequenceList);				
				validateReferenceSegments(type, species, sequenceList);
			}
			for (Map.Entry<ReceptorType, NucleotideSequenceList> entry : sequenceLists.entrySet()) {
				ReceptorType type = entry.getKey();
				NucleotideSequenceList sequenceList = entry.getValue();
				// Deregistered just before posting so that disposeAll does not dispose an output
				// that has been posted.
				tom.deregisterClcObject(sequenceList);				
				processAndAddOutputs(reader, type, sequenceList, name, species, handler);
			}
		} catch (IOException | ParseException| ImmuneFastaReader.ImmuneParseException e) {
			// Turns parse and I/O failures, including the empty-list error from
			// validateReferenceSegments, into a warning with the same message.
			throw new AlgoWarningException(e.getMessage(), e);
		} finally {
			// Also runs on success, but then every list has been deregistered, so nothing posted
			// is disposed.
			tom.disposeAll();
		}
	}
	
	private static void validateReferenceSegments(ReceptorType type, String species, NucleotideSequenceList sequenceList) throws AlgoWarningException {
		// an empty list is an error; otherwise the segments are checked by the immune repertoire computer
		if (sequenceList.size() == 0) {
			throw new ImmuneFastaReader.ImmuneParseException(
							"No V and J reference sequences have been found for " + type.name() + (species != null ? " and species " + species : "") + ".");
		}
		
		ListTarget<String> problems = new ListTarget<>();
		ImmuneRepertoireComputer computer = ImmuneRepertoireComputerProvider.getImmuneRepertoireComputer();
		ImmuneRepertoireReferenceValidateInput validateInput = 
						ImmuneRepertoireReferenceValidateInput.begin().referenceSegments(sequenceList).errorsTarget(problems).finish();
		// Problems found by the computer are collected in the list target rather than thrown.
		computer.validateReferences(validateInput);
		
		if (!problems.isEmpty()) {
			// All problems are joined with commas into a single warning, so every issue is
			// reported at once.
			String errMsg = String.join(", ", problems.getList());
			throw new AlgoWarningException("Reference segments are not validating: " + errMsg);
		}
	}
	
	
	/**
	 * Gives one list its output name and history, then posts it on the channel of its receptor
	 * type.
	 */
	private void processAndAddOutputs(ImmuneFastaReader reader, ReceptorType type,
					NucleotideSequenceList sequenceList, String name, String species, OutputHandler handler) throws InterruptedException, AlgoException {
		setNameAndHistory(name, species, type.name(), TAG, sequenceList);
		post(REFERNCE_SEGMENTS.get(type), handler, sequenceList);
	}
	
	private void setNameAndHistory(String name, String species, String type, String tag, ClcObject object) {
		// The rename and the history entry are made inside a no-undo block that is closed at the
		// end.
		object.startNoUndoBlock();
		// The name is built in three steps: the file-derived name retagged with the receptor type,
		// then the species tag when present, then the reference segments tag.
		String outputName = AlgoOutputNamingTools.createRetaggedName(name, type);
		if (species  != null) {
			outputName = AlgoOutputNamingTools.createExtraTaggedName(outputName, species);
		}
		outputName = AlgoOutputNamingTools.createExtraTaggedName(outputName, tag);
		object.setName(outputName);
		// The history entry is created after the rename, so it is built from the object under its
		// output name.
		HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(object, this);
		object.addHistory(historyEntry);
		object.endNoUndoBlock();
	}
}
