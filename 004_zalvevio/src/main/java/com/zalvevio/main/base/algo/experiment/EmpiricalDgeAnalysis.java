/*
 * Runs a count-based differential expression analysis on one experiment and writes result columns
 * back into that same experiment. calculate reads each sample's expression values into a count
 * matrix and per-sample totals, then rejects any sample whose total is not positive and finite. It
 * then computes normalization factors, scales the totals by them, estimates dispersions and adds
 * exact-test columns over the groups of the first factor. When the comparison mode is against a
 * reference, the tests compare each group with the named reference group. All changes to the
 * experiment happen inside an undo and event block that is opened and closed through the executor.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.main.base.experiment.EdgeRDispersionCalculator;
import com.zalvevio.main.base.experiment.EdgeRExactTest;
import com.zalvevio.main.base.experiment.NormalizationCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.ArrayUtils;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class EmpiricalDgeAnalysis extends Algo implements PermissionController{
	
	/**
	 * Returned by getClassKey as the identifier of this algorithm.
	 */
	public static final String EMPIRICAL_ANALYSIS_KEY="empirical_analysis_dge";
	
	public EmpiricalDgeAnalysis(ApplicationContext context){
		super(context);
		// The single channel serves as both input and output; calculate posts the modified
		// experiment back on it.
		addInputOutputChannel(EXPERIMENT_CHANNEL.createDefaultInputOutputChannel());
	}

		
	/**
	 * getInterpreter also calls this, so validation and interpretation read the parameters through
	 * the same wrapper.
	 */
	protected EdgeRParameters createParameters(AlgoParameters param) {
		return new EdgeRParameters(param);
	}

	
	@Override
	public void checkParametersAndInput(final Target<String> errors){
		super.checkParametersAndInput(errors);
		// Exactly one input object is allowed; the loop below then checks only that one object and
		// returns.
		if(this.getInputObjectsIteratorProvider().size()!=1){
			errors.put("Only one experiment can be used as input");
			return; 
		}
		for(ClcObject clc : this.getInputObjectsIteratorProvider()){
			if(!(clc instanceof Experiment)){
				errors.put("Only one experiment can be used as input");
				return; 
			}
			Experiment exp=(Experiment)clc;
			EdgeRParameters param = new EdgeRParameters(this.getParameters());

			// In reference mode the reference name must exactly match, with case, a group name in
			// the first factor. With groups "A" and "B" and reference "C", the error is reported
			// here rather than as an exception from findGroupIndex during calculate.
			if(((ComparisonMode)param.comparisons.get()).equals(ComparisonMode.AGAINSTREFERENCE)){
				String found=null;
				for(ExperimentalGroup group:exp.getFactors().get(0).getGroups()){
					if(group.getName().equals(param.exactTestReferenceName.get())){
						found=group.getName();
					}
				}
				if(found==null)errors.put(("Group with name "+param.exactTestReferenceName.get()+" does not exist"));
			}
			return;
		}
	}
	
	public final static double VERSION = 1.1;

	public static long serialVersionUID=2721676368942890L;
	
	@Override
	public void calculate(final OutputHandler handler, final CallableExecutor executor ) throws AlgoException, InterruptedException{

		final Activity activity = this.getActivity();
		final EdgeRParameters param = createParameters(this.getParameters());
		// Relies on validation having ensured the single input is an Experiment.
		final Experiment experiment = (Experiment) this.getInputObjectsIterator().next();
		final List<ExperimentalSample> samples=experiment.getSamples();
		final List<ExperimentalGroup> groups=experiment.getFactors().get(0).getGroups();
		final int sampleN=samples.size();
		// The first sample's probe ID column fixes the tag count; every sample's expression column
		// is read into an array of this length.
		final int tagN=samples.get(0).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength();
		final int groupN=groups.size();
		
		// Opens the undo and event block so the column changes below form one unit; the matching
		// close is the callable after the exact test.
		executor.execute( new Callable<Object>(){
			public Object call() throws Exception{
				experiment.startUndoAndEventBlock("Emipirical analysis of DGE");
				return null;
			}
		});
		
		final HistoryEntry	entry=AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(experiment,this);
		param.enrichHistoryEntry(entry);

		
		//Processing input data
		activity.checkStop();
		activity.setCurrentActivity("Pre-processing data...");
		// The child activity weights for the stages are 0.02, 0.28, 0.02, 0.58 and 0.09.
		final Activity act0 = activity.getChildActivity(0.02);
		final double[] totalCounts = new double[sampleN];
		final double[][] counts = new double[sampleN][tagN];
		collectExpressionValues(samples, sampleN, tagN, totalCounts, counts);
		for(int s=0; s<sampleN; s++){
			final double t=totalCounts[s];
			// A sample whose counts are all zero has a total of 0 and stops the run with a
			// warning. The later stages need positive library sizes.
			if(Double.isNaN(t) || Double.isInfinite(t) || t==0 || t<0){
				throw new AlgoWarningException("Total expression in sample '"+samples.get(s)+"' was illegal: "+Double.toString(t)+
						". The total expression must be positive and finite in every sample.");
			}
		}
		act0.setProgress(1.0);

		//Normalization
		activity.checkStop();
		activity.setCurrentActivity("Normalizing data...");
		final Activity act1 = activity.getChildActivity(0.28);

		final double[] normF = NormalizationCalculator.computeNormFactors(param, sampleN, tagN, samples, totalCounts, counts, handler, act1, this, executor);

		act1.setProgress(1.0);
		
		activity.checkStop();
		activity.setCurrentActivity("Equalizing library sizes...");
		final Activity act2 = activity.getChildActivity(0.02);

		// The geometric mean is taken from the raw totals before the next line scales them in
		// place. With totals 100 and 400, lib0 is 200; with factors 1.1 and 0.9, the effective
		// sizes become 110 and 360.
		final double lib0 = MathArrayTools.geometricMean(totalCounts);
		MathArrayTools.ebeMultiplyInPlace(totalCounts, normF);
		act2.setProgress(1.0);

		//Dispersion estimation		
		activity.checkStop();
		activity.setCurrentActivity("Estimating dispersions...");
		final Activity act3 = activity.getChildActivity(0.58);

		// Receives the effective library sizes, the unscaled counts, the factors themselves and
		// lib0.
		final double[] disps = EdgeRDispersionCalculator.estimateDispersions(experiment, param, samples, groups, sampleN, tagN, groupN, totalCounts, counts, normF,
				lib0, entry, act3, handler, this, executor);

		act3.setProgress(1.0);

		activity.checkStop();
		activity.setCurrentActivity("Exact test...");
		final Activity act5 = activity.getChildActivity(0.09);
		// Stays -1 unless the mode is against a reference.
		int compare2reference=-1;
		if(param.comparisons.get().equals(ComparisonMode.AGAINSTREFERENCE)){
			compare2reference=findGroupIndex(groups, param.exactTestReferenceName.get());
		}
		
		EdgeRExactTest.addExactTestColumns(experiment, param, samples, groups, compare2reference, totalCounts, counts, disps, act5, handler, this, executor);
		act5.setProgress(1.0);		
		
		// The history entry is added before the block is closed, so it belongs to the same undo
		// unit as the new columns.
		executor.execute( new Callable<Object>(){
			public Object call() throws Exception{
				experiment.addHistory(entry);
				experiment.endUndoAndEventBlock();
				return null;
			}
		});

		activity.setProgress(1.0);
		// The input experiment itself is the output; no new object is created.
		handler.postOutputObjects(Collections.singletonList(experiment), this);
		super.postToChannel(EXPERIMENT_CHANNEL, experiment);


	}

	// Populates totalCounts and counts used in main algorithm.  Those arrays are modified in place in main program. 
	private static void collectExpressionValues(List<ExperimentalSample> samples, final int sampleN, final int tagN, final double[] totalCounts, final double[][] counts) {
		for(int s=0; s<sampleN; s++){
			Double[] ns=new Double[tagN];
			samples.get(s).getSampleColumn(SampleColumnEnum.EXPR_VAL).toArray(ns);
			counts[s]=ArrayUtils.toPrimitive(ns);
			totalCounts[s]=ArrayTools.sum(counts[s]);
		}
	}



	@Override
	public Permissions getDeniedPermissions(ClcObject rootObject, Object reference) {
			// While the analysis runs, adding or removing columns and changing column data are
			// both denied.
			return Permissions.union(ExperimentalSample.ADD_REMOVE_COLUMNS_PERMISSION, ExperimentalSample.CHANGE_COLUMN_DATA_PERMISSION);
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject rootObject, Object reference) {
		return Permissions.NO_PERMISSIONS;
	}

	public String getReason() {
		return "Analyzing experiment with count-based statistics ";
	}

	@Override
	public Permissions getReservedPermissions(ClcObject rootObject, Object reference) {
		// Only adding and removing columns is reserved, because the exact test adds columns.
		return ExperimentalSample.ADD_REMOVE_COLUMNS_PERMISSION;
	}

	@Override
	public Permissions getWarnPermissions(ClcObject rootObject, Object context) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public String getName() {
		return "Empirical Analysis of DGE";
	}

	public static final ChannelDescription<Experiment> EXPERIMENT_CHANNEL = new ChannelDescription<Experiment>("Experiment", "Experiment", Experiment.class,"modifying-edger");

	@Override
	public String getClassKey() {
		return EMPIRICAL_ANALYSIS_KEY;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}
	/**
	 * Returns the position of the first group whose name equals the given name exactly. If no
	 * group matches it throws, which checkParametersAndInput checks for beforehand in reference
	 * mode.
	 */
	private static int findGroupIndex(List<ExperimentalGroup> groups, String name){

		int i =0;
		for(ExperimentalGroup g:groups){
			if(g.getName().equals(name))return i;
			i++;
		}
		throw new IllegalArgumentException("Group with name "+name+" does not exist.");
	}

	/**
	 * Returns, in ascending order, the indices in all whose sample is contained in gsamples.
	 * Matching uses equals through contains, and a sample that appears twice in all yields two
	 * indices.
	 */
	public static List<Integer> indexesOfSamplesIn(List<ExperimentalSample> all, List<ExperimentalSample> gsamples) {
		List<Integer> out = new ArrayList<Integer>();
		for (int i=0; i<all.size(); i++) {
			if (gsamples.contains(all.get(i))) out.add(i);
		}
		return out;
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
		return createParameters(params);
	}
	
}
