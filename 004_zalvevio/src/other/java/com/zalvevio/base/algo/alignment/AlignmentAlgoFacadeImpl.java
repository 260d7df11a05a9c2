/*
 * Implements the alignment facade on top of CreateAlignment. The validate methods run its checks
 * into a list target and report the messages. The align overloads build an AlignmentParameters
 * object, run the algorithm through a SimpleAlgoExecuter and return its first output alignment.
 * Each shorter align overload ends in the list-based one, which turns the first exception the
 * executer recorded back into a thrown one.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.AlignmentAlgoFacade;
import com.zalvevio.api.base.algo.alignment.AlignmentParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.HistoryEntryEnricher;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPointTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class AlignmentAlgoFacadeImpl extends AlignmentAlgoFacade {

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "AlignmentAlgoFacadeImpl");
	
	public final static int UNOBFUSCATED = 0;	
		
	/**
	 * Casts every chosen object and the selected one to SequenceSource, so any other object type
	 * fails with a ClassCastException. Returns the first validation message, or null when the full
	 * list passes.
	 */
	public String validateAddingInput(ClcObject[] chosenObjects, ClcObject selectedOpject) {
		List<SequenceSource> sequenceList = toSequenceList(chosenObjects);
		sequenceList.add((SequenceSource)selectedOpject);
		ListTarget target = Targets.listTarget();
		CreateAlignment.validateSequences(sequenceList, target);
		if(target.getList().isEmpty())
			return null;
		return (String) target.getList().get(0);
	}
	
	/**
	 * Returns true when checkSequenceCount records no message; the objects are cast to
	 * SequenceSource first.
	 */
	public boolean validateCompleteInput(ClcObject[] sequencesToAlign) {
		ListTarget target = Targets.listTarget();
		CreateAlignment.checkSequenceCount(toSequenceList(sequencesToAlign), target);
		return target.getList().isEmpty();
	}

	private List<SequenceSource> toSequenceList(ClcObject[] chosenObjects) {
		List<SequenceSource> sequenceList = new ArrayList<SequenceSource>();
		for (ClcObject object : chosenObjects) {
			sequenceList.add((SequenceSource)object);
		}
		return sequenceList;
	}
	
	/**
	 * Returns a new CreateAlignment bound to the given context without running it; the second form
	 * also passes the history entry enricher.
	 */
	public Algo createAlignmentAlgo(ApplicationContext applicationContext) {
		return new CreateAlignment(applicationContext);
	}
	
	public Algo createAlignmentAlgo(ApplicationContext applicationContext, HistoryEntryEnricher historyEntryEnricher) {
		return new CreateAlignment(applicationContext, historyEntryEnricher);
	}
	
	/**
	 * Check if the sequences contains fix-points 
	 * 
	 * @param sequences multiple sequence
	 * @return true if sequences contains fix-points 
	 */
	public boolean containsFixpoints(ClcObject[] sequences) {
		return FixPointTools.hasFixpointsInTwoSequencesArray(sequences);
	}

	/**
	 * Aligns a list of sequences with default alignment parameters
	 * @param sequencesToAlign some sequences to align
	 * @return an alignment
	 * @throws AlgoException if something goes wrong
	 * @throws InterruptedException if something wrong
	 */	
	public Alignment align(SequenceSource... sequencesToAlign) throws AlgoException, InterruptedException {
		// This CreateAlignment only supplies the default parameters; a separate instance runs in
		// the list-based overload.
		CreateAlignment algo = new CreateAlignment(null);
		AlgoParameters parameters = algo.createNewDefaultParameterObject();
		AlignmentParameters interpreter = new AlignmentParameters(parameters);
		return align(Arrays.asList(sequencesToAlign), interpreter, NullActivity.INSTANCE);
	}	


	/**
	 * @param alignmentMode global, local or glocal
	 * @param openCost open cast of full align aligner
	 * @param extenCost extent cast of full aligner
	 * @throws com.zalvevio.api.base.algorithm.AlgoException
	 * @throws InterruptedException
	 */
	public Alignment align(AlignmentParameters.AlignmentMode alignmentMode, AlignmentParameters.EndGapCost endGapCost, double openCost, double extenCost, boolean allowFixedPoints, SequenceSource... sequencesToAlign) throws AlgoException, InterruptedException {
		// Delegates to the overload below with NullActivity.INSTANCE as the activity.
		return align(alignmentMode, endGapCost, openCost, extenCost, allowFixedPoints, NullActivity.INSTANCE, sequencesToAlign);
	}

	/**
	 * @param alignmentMode global, local or glocal
	 * @param openCost open cast of full align aligner
	 * @param extenCost extent cast of full aligner
	 * @param activity to report alignment progress and cancel alignment
	 * @throws AlgoException
	 * @throws InterruptedException
	 */
	public Alignment align(AlignmentParameters.AlignmentMode alignmentMode, AlignmentParameters.EndGapCost endGapCost, double openCost, double extenCost, boolean allowFixedPoints, Activity activity, SequenceSource... sequencesToAlign) throws AlgoException, InterruptedException {
		CreateAlignment algo = new CreateAlignment(null);
		AlgoParameters parameters = new AlgoParameters();
		// Parameters start from defaults, and then the given mode, end-gap cost, gap scores and
		// fix-point flag override them; redoAlignments is always set to true.
		AlignmentParameters interpreter = (AlignmentParameters)algo.getInterpreter(parameters);
		interpreter.setToDefault();
		interpreter.redoAlignments.put(true);
		interpreter.alignmentMode.put(alignmentMode);
		interpreter.endGapCost.put(endGapCost);
		interpreter.gapOpenCost.put(openCost);
		interpreter.gapExtensionCost.put(extenCost);
		interpreter.useFixPoints.put(allowFixedPoints);
		return align(Arrays.asList(sequencesToAlign), interpreter, activity);
	}

	public Alignment align(List<SequenceSource> sequencesToAlign, AlignmentParameters alignmentParameters, Activity activity) throws AlgoException, InterruptedException {
		CreateAlignment algo = new CreateAlignment(null);
		// The executer can record failures instead of throwing them, so its exception list is
		// checked after execute returns.
		SimpleAlgoExecuter executer = new SimpleAlgoExecuter();
		try {
			executer.execute(algo, alignmentParameters.getAlgoParameters(), sequencesToAlign, activity);
		} catch(AlgoException ex) {
			throw ex;
		}
		// When no exception was recorded, the first output object is taken as the alignment.
		if (executer.getExceptions().isEmpty()) {
			return (Alignment)executer.getOutputObjects().get(0);
		}
		// Only the first recorded exception is used. AlgoException, InterruptedException and
		// unchecked exceptions are rethrown as they are, and any other checked exception is logged
		// and replaced by an AssertionError that carries its message.
		Exception ex = executer.getExceptions().get(0);
		if (ex instanceof AlgoException)
			throw (AlgoException)executer.getExceptions().get(0);
		if (ex instanceof InterruptedException)
			throw (InterruptedException)executer.getExceptions().get(0);
		if (ex instanceof RuntimeException)
			throw (RuntimeException)ex;
		
		logger.error("", ex);
		throw new AssertionError("Unexpected exception: " + ex.getMessage());
	}
	
}
