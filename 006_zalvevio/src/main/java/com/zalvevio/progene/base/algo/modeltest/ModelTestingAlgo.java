/*
 * Picks a nucleotide substitution model for one alignment. It builds a Jukes-Cantor corrected
 * distance matrix with entries capped at MAX_DISTANCE, then builds a neighbour-joining or UPGMA
 * start tree from it. On that tree it fits 20 model variants concurrently: five base models, each
 * with and without rate variation (+G) and topology variation (+T). TestStatistics gathers each
 * variant's log-likelihood and parameter count, keyed by names such as "HKY + G + T". The enabled
 * hLRT, BIC, AIC and AICc sections then read those values and add tables to a single report, which
 * is posted to the handler and the output channel.
 */
package com.zalvevio.progene.base.algo.modeltest;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.base.algo.tree.MlPhylFacade;
import com.zalvevio.api.clc.base.algo.tree.MlPhylParameters;
import com.zalvevio.api.clc.base.algo.tree.PhylTreeToolsFacade;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.JukesCantorMethods;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.awt.Font;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

/**
 * Algorithm that reads exactly one nucleotide alignment and produces one model-testing report; the
 * checks in checkParametersAndInput must pass before calculate can rely on its single input.
 */
@Exclusive
public class ModelTestingAlgo
extends Algo{

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ModelTestingAlgo");

	private static final String ID = "model_testing";
	private static final double VERSION = 1.0;

	public static long algoVersionUID = -7864857143509748446L;

	/**
	 * Cap applied to every corrected distance before tree building, so very large distances become
	 * 10.
	 */
	private static final double MAX_DISTANCE = 10;

	public static final ChannelDescription<Alignment> INPUT = new ChannelDescription<Alignment>("Nucleotide alignment", "Nucleotide alignment", Alignment.class, "input-model-testing");
	public static final ChannelDescription<Report> OUTPUT = new ChannelDescription<Report>("Report", "Report", Report.class, "output-model-testing");


	private static final String JC = "JC";
	private static final String K80 = "K80";
	private static final String HKY = "HKY";
	private static final String GTR = "GTR";
	private static final String F81 = "F81";

	/**
	 * Registers one alignment input channel and one report output channel from the shared channel
	 * descriptions.
	 */
	public ModelTestingAlgo(ApplicationContext app){
		super(app);

		addInputChannel(INPUT.createDefaultInputChannel());
		addOutputChannel(OUTPUT.createDefaultOutputChannel());
	}

	public boolean isSuspendable(){
		return true;
	}

	/**
	 * Copies the sequence references into an array sized by the sequence count, keeping the
	 * alignment's order, so tree building and model fitting see the same row order.
	 */
	private Sequence[] extractSequences(Alignment alignment){
		Sequence[] result = new Sequence[alignment.getSequenceCount()];
		for (int i = 0; i < result.length; i++) {
			result[i] = alignment.getSequence(i);
		}
		return(result);
	}

	/**
	 * MODELS, MODEL_ENUMS and BASE_FREEDOM are parallel arrays indexed by model number 0..4 (JC,
	 * K80, HKY, GTR, F81); dohLRT hard-codes these indices, so reordering any array changes which
	 * models its tests compare.
	 */
	private final static String[] MODELS = new String[]{JC, K80, HKY, GTR, F81};
	private final static MlPhylParameters.SubstitutionModelEnum[] MODEL_ENUMS = new MlPhylParameters.SubstitutionModelEnum[]{MlPhylParameters.SubstitutionModelEnum.JC, MlPhylParameters.SubstitutionModelEnum.K80, MlPhylParameters.SubstitutionModelEnum.HKY, MlPhylParameters.SubstitutionModelEnum.GTR, MlPhylParameters.SubstitutionModelEnum.F81};
	/**
	 * Base parameter count per model before the rate, topology and tree-size terms are added in
	 * TestStatistics.
	 */
	private final static int[] BASE_FREEDOM = new int[]{0,1,4,8,3};
	/**
	 * Suffixes appended to a model name; the resulting strings are the keys of every
	 * TestStatistics map, so they must match between where results are stored and where they are
	 * read.
	 */
	private final static String RATE_VAR = "G";
	private final static String TOPO_VAR = "T";

	/**
	 * Runs all model fits in its constructor and then serves as a read-only lookup of
	 * log-likelihood, parameter count and rate-variation flag by model name.
	 */
	private static class TestStatistics{

		HashMap<String, Double> testResults;
		HashMap<String, Integer> freedom;
		HashMap<String, Boolean> varRates;

		/**
		 * Alignment length, used as n in the AICc and BIC formulas.
		 */
		int sites;

		/**
		 * Blocks until every fit has finished, and throws AlgoException with the first stored
		 * exception of the earliest failing task in creation order.
		 */
		public TestStatistics(Alignment alignment, Sequence[] sequences, PhyloTree topology, Activity activity)
		throws InterruptedException, AlgoException{
			testResults = new HashMap<String, Double>();
			freedom = new HashMap<String, Integer>();
			varRates = new HashMap<String, Boolean>();

			sites = alignment.getLength();
			try{
				long memUsageEstimate = MlPhylFacade.getInstance().estimateMemoryUsageForMlPhyl(alignment);

				Runtime r = Runtime.getRuntime();

				// add free memory to the difference between max memory and total:
				long remainingMemory = r.maxMemory() - (r.totalMemory() - r.freeMemory());
				// only allow half the remaining memory to be used, since the runs are multi-threaded and might need some slack.

				long maxConcurrent = remainingMemory / (2L * memUsageEstimate);
				// Thread count is the smaller of the processor count and the number of fits that
				// fit into half the free heap, but at least 1; e.g. 4 GB remaining and a 500 MB
				// estimate give 4 concurrent runs, reduced further on a 2-core machine.
				int maxThreads = Math.min(Platform.getMaxProcessorCount(), (int)maxConcurrent);
				maxThreads = Math.max(maxThreads, 1);

				// Each constructor call creates its own pool; it is shut down below once all tasks
				// are submitted.
				ExecutorService executor = Executors.newFixedThreadPool(maxThreads);

				// One count per task (4 × 5 = 20); await below returns only when the latch reaches
				// zero, so it must match the number of TestModel instances created.
				CountDownLatch latch = new CountDownLatch(4 * MODELS.length);

				List<TestModel> allModels = new ArrayList<TestModel>();

				// Builds all 20 tasks before any is submitted, so allModels keeps a fixed order
				// for the exception check and result collection.
				for(int varTopo =0;varTopo <=1;varTopo++){
					for(int varRate = 0; varRate<=1; varRate++){
						for(int model = 0; model < MODELS.length; model++){
							String modelName = getModelName(model, varTopo, varRate);
							// Parameter count adds the base count, one for +G, one for +T, and a
							// term from the tree's node count; with 7 nodes, HKY gets
							// 4+0+0+(7-3)=8 and HKY + G + T gets 4+1+1+(7-2)=11.
							freedom.put(modelName, BASE_FREEDOM[model] + varRate + varTopo + (varTopo==1? (topology.getNodeCount() - 2) :
								(topology.getNodeCount() - topology.getNodeCount()/2)));
							varRates.put(modelName, varRate==1);

							// Each task reports into 1/20 of this activity, so the shares add up
							// to the whole.
							Activity oneModelActivity = activity.getChildActivity(1.0/(4*MODELS.length));
							// Per-task settings object; modelString carries the map key under
							// which the task's lnL is stored below.
							SubstitutionModel m = new SubstitutionModel(new AlgoParameters());
							m.model.put(model);
							m.varRate.put(varRate==1);
							m.varTopo.put(varTopo==1);
							m.modelName.put(MODEL_ENUMS[model]);
							m.modelString.put(modelName);
							TestModel alg = new TestModel(topology, alignment, sequences, oneModelActivity, m, latch);
							allModels.add(alg);
						}
					}
				}

				// Submission order follows allModels; the pool size set above limits how many run
				// at once.
				for(TestModel m: allModels){
					executor.submit(m);
				}

				// shutdown stops new submissions but does not wait; the latch wait that follows is
				// what blocks until the tasks are done.
				executor.shutdown();
				latch.await();

				List<TestResult> allResults = new ArrayList<TestResult>();

				// Failures are checked before any result is used, so a partial result set is never
				// stored.
				for(TestModel m: allModels){
					if(!m.exceptions.isEmpty()){
						activity.setProgress(1.0);
						throw new AlgoException(m.exceptions.get(0));
					}

					allResults.add(m.result);
				}

				// Stores each lnL under its model-name key; names come from getModelName, so they
				// match the keys used in freedom and varRates.
				for(TestResult testResult: allResults){
					String model = testResult.model.modelString.get();
					testResults.put(model, testResult.lnL);
				}



			}catch(CloneNotSupportedException e){
				// A CloneNotSupportedException ends the constructor early with testResults empty,
				// so getLogLikelihood then returns -1 for every name.
				LOGGER.error("", e);
				activity.setProgress(1.0);
				return;
			}
			activity.setProgress(1.0);

		}
		/**
		 * Unboxes directly, so a name not created in the constructor raises NullPointerException.
		 */
		public int getFreedom(String model){
			return freedom.get(model);
		}
		public boolean getVarRate(String model){
			return varRates.get(model);
		}

		/**
		 * Appends rate then topology suffixes, e.g. model 2 with both flags set gives "HKY + G +
		 * T"; callers rebuild keys with this same method.
		 */
		private String getModelName(int model, int varTopo, int varRate) {
			String modelName = MODELS[model];
			if(varRate==1){
				modelName += " + " + RATE_VAR;
			}
			if(varTopo==1){
				modelName += " + " + TOPO_VAR;
			}
			return modelName;
		}

		/**
		 * Returns -1 when no likelihood is stored for the name instead of failing.
		 */
		public double getLogLikelihood(String modelName) {
			return testResults.get(modelName)==null?-1:testResults.get(modelName);
		}
	}


	/**
	 * Clamps in place every entry above max to max, e.g. 15.2 becomes 10; NaN entries fail the
	 * comparison and stay unchanged.
	 */
	private void setMatrixMax(Matrix dist, double max){
		for (int k = 0; k < dist.numRows(); k++) {
			for (int j = 0; j < dist.numColumns(); j++) {
				double d = dist.getEntry(k,j);
				if(d>max){
					dist.setEntry(k,j,max);
				}
			}
		}
	}

	/**
	 * Takes a single alignment as input, builds a start tree (neighbor joining
	 * or UPGMA) from it and runs the model tests on that tree.
	 */
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
	throws AlgoException, InterruptedException {
		Activity activity = progressMeasurer;
		// Only the first input object is read; checkParametersAndInput requires exactly one.
		Alignment alignment = (Alignment) getInputObjectsIterator().next();
		Sequence[] sequences = extractSequences(alignment);
		PhyloTree phyTree = null;
		ModelTestingParameters p = new ModelTestingParameters(getParameters());

		// Progress is split as 5% for building the start tree and 92% for the model fits, and the
		// remainder is filled when the report is done.
		Activity loadInput = activity.getChildActivity(0.05);

		MlPhylParameters.StartTreeEnum treeAlgorithm = p.startTreeAlgo.get();
		// Distances are capped before either tree builder sees them.
		Matrix distance = JukesCantorMethods.correctedDistanceMatrix(alignment);
		setMatrixMax(distance, MAX_DISTANCE);

		// Any start-tree choice other than neighbour joining falls through to UPGMA.
		if (treeAlgorithm == MlPhylParameters.StartTreeEnum.NEIGHBOR_JOINING) {
			phyTree = PhylTreeToolsFacade.getInstance().getNeighbourJoinTree(sequences, distance);
		} else {
			phyTree = PhylTreeToolsFacade.getInstance().getUPGMATree(sequences, distance);
		}

		loadInput.setProgress(1.0);

		Activity runTests = activity.getChildActivity(0.92);
		// The constructor runs all 20 fits and returns only after they finish or one throws.
		TestStatistics results = new TestStatistics(alignment, sequences, phyTree, runTests);

		List<ReportElement> reportElms = new LinkedList<ReportElement>();
		ReportCompositeElement header = new ReportCompositeElement();
		header.setCaption("Models Tested");
		header.addReportElement(new ReportTextElement("The models tested are JC=Jukes-Cantor, F81=Felsenstein 81, K80=Kimura 80, HKY=Hasegawa-Kishino-Yano, GTR=General Time Reversible, +"+RATE_VAR+" in the model name denotes rate variation (4 categories), +"+TOPO_VAR+" in the model name denotes topology variation."));
		reportElms.add(header);

		// Report sections appear in this order: header, hLRT, BIC, then AIC and AICc.
		if(p.dohLRT.get()){
			dohLRT(results, p.hLRTConfidence.get(), reportElms);
		}
		if(p.doBIC.get()){
			doBIC(results, reportElms);
		}

		// Called unconditionally; doAIC skips each variant whose flag is off, so with both off it
		// adds nothing.
		doAIC(results, reportElms, p.doAIC.get(), p.doAICc.get());
		Report r = new SimpleReport(reportElms, "report_model_test");
		r.setName(alignment.getName() + " model test report");
		r.addHistory(getHistoryEntry(alignment));
		List<ClcObject> out = new LinkedList<ClcObject>();
		out.add(r);
		activity.setProgress(1.0);
		// The same report goes to the handler as a list and to the OUTPUT channel.
		handler.postOutputObjects(out, this);
		postToChannel(OUTPUT, r);

	}
	/**
	 * Rebuilds the parameter interpreter and records the start-tree method and each test flag; the
	 * confidence level appears only when hLRT ran.
	 */
	public HistoryEntry getHistoryEntry(Alignment a){
		ModelTestingParameters p = new ModelTestingParameters(getParameters());
		HistoryEntry entry = new HistoryEntry("Model Testing", getApplicationContext());
		entry.addParameterEntry("Base tree construction method", ((MlPhylParameters.StartTreeEnum)p.startTreeAlgo.get()).description);
		entry.addParameterEntry("Ran hierarchical likelihood ratio test (hLRT)", (boolean) p.dohLRT.get()?"yes":"no");
		if((boolean) p.dohLRT.get()){
			entry.addParameterEntry("hLRT confidence level", ""+p.hLRTConfidence.get());
		}
		entry.addParameterEntry("Ran Bayseian information criterion test", (boolean) p.doBIC.get()?"yes":"no");
		entry.addParameterEntry("Ran Akaike minimum theoretical information criterion test", (boolean) p.doAIC.get()?"yes":"no");
		entry.addParameterEntry("Ran corrected Akaike minimum theoretical information criterion test", (boolean) p.doAICc.get()?"yes":"no");
		entry.addReferredObject(a);
		return entry;
	}

	/**
	 * Infinite and NaN values bypass NumberFormat and print via "%f"; others use the
	 * default-locale format with grouping and exactly the given digits, e.g. 12345.6789 with 2
	 * digits gives "12,345.68" in an English locale.
	 */
	private String writeDouble(Double source, int digits){
		if(Double.isInfinite(source.doubleValue()) || Double.isNaN(source.doubleValue())){
			return String.format("%f", source);
		}
		final NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(true);
		nf.setMinimumFractionDigits(digits);
		nf.setMaximumFractionDigits(digits);
		return(nf.format(source));
	}

	/**
	 * One AIC or AICc row; only the +T variants are scored, giving 10 rows per table.
	 */
	private class AICResult implements Comparable<AICResult>{
		String name;
		double lnL;
		int k;
		double aic;
		int n;

		double delta = 0;
		double weight = 0;
		double cumWeights = 0;
		public AICResult(TestStatistics res, int model, int varRate, boolean doAICc){
			// Topology variation is fixed to 1 here, so only names ending in " + T" are looked up.
			name = res.getModelName(model, 1, varRate);
			lnL = res.getLogLikelihood(name);
			k = res.getFreedom(name);
			n = res.sites;
			// AIC = -2lnL + 2k; e.g. lnL = -1000 and k = 11 give 2022.
			aic = -2 * lnL + 2 * k;
			if(doAICc){
				// For AICc with n = 500 and k = 11 the correction is 2·11·12/488 ≈ 0.541, giving
				// about 2022.541; when n ≤ k + 1 the value becomes infinity so the model sorts
				// last.
				if(n-k-1<=0){
					aic=Double.POSITIVE_INFINITY; // the AICc correction is undefined when n <= k + 1
				}else{
					aic += (2 * k * (k + 1)) / (double) (n - k - 1);
				}
			}
		}
		/**
		 * Orders ascending by criterion value, so the best model sorts first.
		 */
		public int compareTo(AICResult r){
			return aic<r.aic?-1:aic>r.aic?1:0;
		}
		/**
		 * equals and hashCode keep identity semantics; rows are never merged even when their
		 * values are equal.
		 */
		public boolean equals(Object obj){
			return super.equals(obj);
		}
		public int hashCode(){
			return super.hashCode();
		}
		/**
		 * Fills an 8-column row in table order; n/K is alignment length divided by parameter
		 * count.
		 */
		public void output(String[] row){
			row[0] = name;
			row[1] = writeDouble(lnL, 4);
			row[2] = ""+k;
			row[3] = writeDouble((double)n/(double)k, 2);
			row[4] = writeDouble(aic, 4);
			row[5] = writeDouble(delta, 4);
			row[6] = writeDouble(weight, 4);
			row[7] = writeDouble(cumWeights, 4);
		}
	}

	/**
	 * Runs the plain AIC pass (aicc = 0) and the corrected pass (aicc = 1) independently, each
	 * producing its own table when its flag is set.
	 */
	private void doAIC(TestStatistics res, List<ReportElement> out, boolean doAIC, boolean doAICc){
		for(int aicc = 0; aicc<=1; aicc++){
			if((aicc==0 && !doAIC) || (aicc==1 && !doAICc)){
				continue;
			}
			ArrayList<AICResult> results = new ArrayList<AICResult>();
			for(int i = 0; i<MODELS.length; i++){
				for(int j = 0; j<2; j++){
					results.add(new AICResult(res, i, j, aicc==1));
				}
			}
			// Sorting must precede the delta loop, because delta is measured from element 0.
			Collections.sort(results);
			double expSum = 0;
			AICResult best = results.get(0);
			// First pass sets each delta against the best model and sums exp(-delta/2); the second
			// pass needs the finished sum.
			for(int i = 0; i<results.size(); i++){
				AICResult cur = results.get(i);
				cur.delta = cur.aic - best.aic;
				expSum += Math.exp(-cur.delta/2.0);
			}
			for(int i = 0; i<results.size(); i++){
				AICResult cur = results.get(i);
				// Weight is exp(-delta/2) divided by the sum, forced to 0 above delta 200; deltas
				// 0, 2, 10 give weights 0.7275, 0.2676, 0.0049 and cumulative weights 0.7275,
				// 0.9951, 1.0000.
				cur.weight = cur.delta>200?0:Math.exp(-cur.delta/2.0)/expSum;
				cur.cumWeights = cur.weight + (i==0?0:results.get(i-1).cumWeights);
			}
			String testName = (aicc==0?"AIC":"AICc");


			// Column order must match the indices written by AICResult.output.
			String[] columnNames = {"Model name", "ln(L)", "K", "n/K", testName, "\u0394", "Weight", "Cum. Weight"};
			String[][] table = new String[results.size()][8];
			for(int i = 0; i<results.size(); i++){
				AICResult r = results.get(i);
				r.output(table[i]);
			}
			ClcReportTableModel tblModel = new ClcReportTableModel(columnNames, table);
			ReportTableElement elm = new ReportTableElement(tblModel);
			ReportCompositeElement cmp = new ReportCompositeElement();
			cmp.setCaption(testName + " Model Testing Results");
			cmp.addReportElement(new ReportTextElement("Result of the "+testName+" test, where models are sorted in increasing order of "+testName+" value. The model with lowest "+testName+" value is the best-fit model. The columns represent the following values: Model name=model tested, ln(L)=loglikelihood of the best tree found, K=number of parameters, "+"n/K=ratio between length of alignment, n, and number of parameters. For n/k < 40, the AICc results are preferred over the AIC results, "+
					testName+"=the Akaike "+(aicc==0?"":"corrected ")+"information criterion, computed using the formula "+testName+"=-2ln(L)+2K"+(aicc==0?"":"+2K(K-1)/(n-K-1)")+", \u0394=difference between this model's "+testName+
					" value and the "+testName+" value of the best model, Weight=Akaike weights, computed as exp(-\u0394/2)/SUM_i(exp(-\u0394_i/2)) where SUM_i is the sum over all the models, Cum. Weight=sum of Akaike weights for all rows up to the current."));

			cmp.addReportElement(elm);
			out.add(cmp);
		}
	}
	/**
	 * One BIC row, scored only for +T variants like AICResult, with a 7-column layout without n/K.
	 */
	private class BICResult implements Comparable<BICResult>{
		String name;
		double lnL;
		int k;
		double bic;
		int n;
		double delta = 0;
		double weight = 0;
		double cumWeights = 0;
		public BICResult(TestStatistics res, int model, int varRate){
			name = res.getModelName(model, 1, varRate);
			lnL = res.getLogLikelihood(name);
			k = res.getFreedom(name);
			n = res.sites;
			// BIC = -2lnL + k·ln(n); e.g. lnL = -1000, k = 11, n = 500 give 2000 + 11·6.2146 ≈
			// 2068.36.
			bic = -2 * lnL + k * Math.log(n);
		}
		public int compareTo(BICResult r){
			return bic<r.bic?-1:bic>r.bic?1:0;
		}
		public boolean equals(Object obj){
			return super.equals(obj);
		}
		public int hashCode(){
			return super.hashCode();
		}
		public void output(String[] row){
			row[0] = name;
			row[1] = writeDouble(lnL, 4);
			row[2] = ""+k;
			row[3] = writeDouble(bic, 4);
			row[4] = writeDouble(delta, 4);
			row[5] = writeDouble(weight, 4);
			row[6] = writeDouble(cumWeights, 4);
		}
	}

	/**
	 * Same sort, delta and weight steps as doAIC, with BIC values and a single table.
	 */
	private void doBIC(TestStatistics res, List<ReportElement> out){
		ArrayList<BICResult> results = new ArrayList<BICResult>();
		for(int model = 0; model<MODELS.length; model++){
			for(int varRate = 0; varRate<=1; varRate++){
				results.add(new BICResult(res, model, varRate));
			}
		}
		Collections.sort(results);
		double expSum = 0;
		BICResult best = results.get(0);
		for(int i = 0; i<results.size(); i++){
			BICResult cur = results.get(i);
			cur.delta = cur.bic - best.bic;
			expSum += Math.exp(-cur.delta/2.0);
		}
		for(int i = 0; i<results.size(); i++){
			BICResult cur = results.get(i);
			cur.weight = cur.delta>200?0:Math.exp(-cur.delta/2.0)/expSum;
			cur.cumWeights = cur.weight + (i==0?0:results.get(i-1).cumWeights);
		}
		String testName = "BIC";


		String[] columnNames = {"Model name", "ln(L)", "K", testName, "\u0394", "Weight", "Cum. Weight"};
		String[][] table = new String[results.size()][7];
		for(int i = 0; i<results.size(); i++){
			BICResult r = results.get(i);
			r.output(table[i]);
		}
		ClcReportTableModel tblModel = new ClcReportTableModel(columnNames, table);
		ReportTableElement elm = new ReportTableElement(tblModel);
		ReportCompositeElement cmp = new ReportCompositeElement();
		cmp.setCaption(testName + " Model Testing Results");
		cmp.addReportElement(new ReportTextElement("Result of the "+testName+" test, where models are sorted in increasing order of "+testName+" value. The model with the lowest "+testName+" value is the best-fit model. The columns represent the following values: Model name=model tested, ln(L)=loglikelihood of the best tree found, K=number of parameters,  "+
				testName+"=the Bayesian information criterion, computed using the formula "+testName+"=-2ln(L)+Kln(n), \u0394=difference between this model's "+testName+" value and the "+testName+" value of the best model, Weight=Bayesian weights, computed as exp(-\u0394/2)/SUM_i(exp(-\u0394_i/2)) where SUM_i is the sum over all the models, Cum. Weight=sum of Bayesian weights for all rows up to the current."));

		cmp.addReportElement(elm);
		out.add(cmp);
	}
	/**
	 * Node of a binary decision tree of likelihood-ratio tests; a leaf holds only a final model in
	 * h0, and an inner node compares h0 with h1 and picks the child to follow.
	 */
	private class TestNodeHLRT{
		double lnH0;
		double lnH1 = 0;
		TestNodeHLRT acH0;
		TestNodeHLRT rejH0;
		TestNodeHLRT descendTo;
		int k;
		double p = 0;
		double delta = 0;
		double conf;
		boolean isLeaf;
		String h0;
		String h1 = "";
		boolean h0varRate = false;
		boolean h1varRate = false;
		int depth;

		/**
		 * Leaf constructor: model1 = -1 skips the h1 lookup, and the null children make the node a
		 * leaf.
		 */
		public TestNodeHLRT(TestStatistics res, int model0, int topoVar0, int rateVar0, int depth){
			this(res, model0, topoVar0, rateVar0, -1,0,0,null, null, 0, depth);
		}
		/**
		 * Inner-node constructor with topology variation fixed to 0 for both hypotheses, so hLRT
		 * compares fixed-topology models only.
		 */
		public TestNodeHLRT(TestStatistics res, int model0, int rateVar0, int model1, int rateVar1, TestNodeHLRT acceptH0, TestNodeHLRT rejectH0, double conf, int depth){
			this(res, model0, 0,rateVar0, model1, 0, rateVar1, acceptH0, rejectH0, conf, depth);
		}
		/**
		 * Depth is the test's position along the path from the root (root = 1) and also selects
		 * the output row.
		 */
		public TestNodeHLRT(TestStatistics res, int model0, int topoVar0, int rateVar0, int model1, int topoVar1, int rateVar1, TestNodeHLRT acceptH0, TestNodeHLRT rejectH0, double conf, int depth){
			this.depth = depth;
			h0 = res.getModelName(model0, topoVar0, rateVar0);
			lnH0 = res.getLogLikelihood(h0);
			if(model1 >= 0){
				h1 = res.getModelName(model1, topoVar1, rateVar1);
				lnH1 = res.getLogLikelihood(h1);
			}
			this.conf = conf;
			isLeaf = acceptH0 == null;
			descendTo = null;
			acH0 = acceptH0;
			rejH0 = rejectH0;
			k = -1;
			if(!isLeaf){
				// delta = 2(lnH1 - lnH0) and k is the difference in parameter counts; e.g. lnL
				// values -1010 and -1000 give delta 20.
				delta = 2*(res.getLogLikelihood(h1) - res.getLogLikelihood(h0));
				k = res.getFreedom(h1) - res.getFreedom(h0);
				h0varRate = res.getVarRate(h0);
				h1varRate = res.getVarRate(h1);
				if(h0varRate == h1varRate){
					// Plain chi-squared with k degrees of freedom when both or neither model has
					// +G; otherwise the average of the k and k-1 values.
					p = ProbabilityDistributions.pValueChiSquare(delta, k);
				}else{
					// 50:50 mix of chi-squared distributions when only one model has rate variation
					p = (ProbabilityDistributions.pValueChiSquare(delta, k) + ProbabilityDistributions.pValueChiSquare(delta, k-1))/2.0;
				}


				// A p-value at or below conf rejects h0 and moves to the rejection child;
				// otherwise the acceptance child is followed.
				if(p <= conf){
					descendTo = rejH0;
				}else{
					descendTo = acH0;
				}
			}
		}

		/**
		 * Writes nothing for leaves or when no table is given, which lets the first trace pass
		 * only find the end node.
		 */
		public void output(String[][] out){
			if(isLeaf || out == null){
				return;
			}
			// Row index depth-1 relies on the depths along any path being 1, 2, 3, … with no gaps.
			String[] row = out[depth-1];
			row[0] = ""+depth;
			row[1] = h0;
			row[2] = writeDouble(lnH0, 4);
			row[3] = h1;
			row[4] = writeDouble(lnH1, 4);
			row[5] = writeDouble(delta, 4);
			if(h0varRate == h1varRate){
			row[6] = "\u03c7-squared" + " with "+k+" degree(s) of freedom";
			}else{
				row[6] = "50:50 mix of \u03c7-squared" + " with "+k+" degree(s) of freedom and \u03c7-squared with " + (k-1) + " degree(s) of freedom";
			}
			// p-values are shown clamped to the 0.0001–0.9999 display range with a < or > prefix.
			row[7] = p < 0.0001? "<"+writeDouble(0.0001, 4): p > 0.9999? ">"+writeDouble(0.9999,4) : writeDouble(p, 4);
			if(p <= conf){
				row[8] = "Rejected null hypothesis since p-value is not above "+writeDouble(conf, 4);
			}else{
				row[8] = "Accepted null hypothesis since p-value larger than "+writeDouble(conf, 4);
			}
		}
	}
	/**
	 * Builds the fixed tree of tests (JC vs F81 at the root; then JC vs K80 or F81 vs HKY; then
	 * HKY vs GTR; then +G tests) and follows one path through it.
	 */
	private void dohLRT(TestStatistics res, double conf, List<ReportElement> out){
		ReportCompositeElement cmp = new ReportCompositeElement();
		cmp.setCaption("hLRT Model Testing Results");
		cmp.addReportElement(new ReportTextElement("Result of the hierarchical likelihood ratio test (hLRT) using the fixed topology given as input. The intention is that the best-fit model should be used to compute the final phylogenetic tree, but where topology variation is allowed. The rows of the table show the tests performed, ordered in increasing order of test number. " +
				"The columns of the table represent the following: Null hypothesis=the current best-fit model, Null hypothesis ln(L)=loglikelihood of the best tree using the null hypothesis model, Alternative hypothesis=the new model that is compared to the null hypothesis model, Alternative hypothesis ln(L)=loglikelihood of the best tree using the alternative hypothesis model, \u0394=difference in loglikelihood between alternative hypothesis and null hypothesis, Distribution=the distribution to test \u0394 against, p-value=the p-value of \u0394 when testing against the distribution in Distribution, Outcome=outcome of the test."));

		// Leaves for HKY and GTR sit at depth 5 because their path has one more test (HKY vs GTR);
		// the others end at depth 4.
		TestNodeHLRT[][] leaves = new TestNodeHLRT[MODELS.length][2];
		for(int i = 0; i<MODELS.length; i++){
			for(int j = 0; j<2; j++){
				leaves[i][j] = new TestNodeHLRT(res, i, 0, j, (i==2 || i==3? 5:4));
			}
		}

		// Each rates node tests model i without +G against model i with +G, one level above its
		// leaves.
		TestNodeHLRT[] rates = new TestNodeHLRT[MODELS.length];
		for(int i = 0; i<MODELS.length; i++){
			rates[i] = new TestNodeHLRT(res, i,0, i, 1, leaves[i][0], leaves[i][1], conf, leaves[i][0].depth-1);
		}
		// Depths follow from the children: jCvsK80 = 2, hKYvsGTR = 3, f81vsHKY = 2, root jCvsF81 =
		// 1.
		TestNodeHLRT jCvsK80 = new TestNodeHLRT(res, 0,0,1,0,rates[0],rates[1],conf, rates[0].depth-1);
		TestNodeHLRT hKYvsGTR = new TestNodeHLRT(res, 2,0,3,0,rates[2],rates[3],conf, rates[2].depth-1);
		TestNodeHLRT f81vsHKY = new TestNodeHLRT(res, 4,0,2,0,rates[4],hKYvsGTR,conf, rates[4].depth-1);
		TestNodeHLRT jCvsF81  = new TestNodeHLRT(res, 0,0,4,0,jCvsK80, f81vsHKY,conf, jCvsK80.depth-1);


		String[] columnNames = {"Test number", "Null hypothesis", "Null hypothesis ln(L)", "Alternative hypothesis", "Alternative hypothesis ln(L)", "\u0394", "Distribution", "p-value", "Outcome"};
		// The first pass only locates the end leaf so the table can be sized; the second pass
		// fills the rows along the same path.
		TestNodeHLRT endAt = hLRTTrace(jCvsF81);
		// Row count equals the number of tests on the path: 3 when ending at JC, K80 or F81, and 4
		// when ending at HKY or GTR.
		String[][] outs = new String[endAt.depth-1][columnNames.length];
		hLRTTrace(jCvsF81,outs);
		ClcReportTableModel model = new ClcReportTableModel(columnNames, outs);
		ReportTableElement tbl = new ReportTableElement(model);

		cmp.addReportElement(tbl);

		// The recommended model is the leaf's fixed-topology name with " + T" appended.
		cmp.addReportElement(new ReportStringElement("Model recommended by the hLRT: "+endAt.h0+" + "+TOPO_VAR+".", new Font("Helvetica", Font.PLAIN, 14)));
		out.add(cmp);
	}

	/**
	 * Trace without a table; used only to find the end leaf.
	 */
	private TestNodeHLRT hLRTTrace(TestNodeHLRT node){
		return hLRTTrace(node, null);
	}

	/**
	 * Follows descendTo from node to a leaf, letting each inner node write its row first.
	 */
	private TestNodeHLRT hLRTTrace(TestNodeHLRT node, String[][] out){
		node.output(out);
		if(node.isLeaf){
			return node;
		}
		return hLRTTrace(node.descendTo, out);
	}

	/**
	 * Reports problems instead of throwing; a wrong input count returns at once, and the later
	 * checks run only with exactly one input.
	 */
	public void checkParametersAndInput(Target<String> problems){
		super.checkParametersAndInput(problems);
		if(getInputObjectsCount() != 1){
			problems.put("Select precisely one input alignment.");
			return;
		}
		Iterator iterator = getInputObjectsIteratorProvider().iterator();
		while(iterator.hasNext()){
			ClcObject o = (ClcObject)iterator.next();
			if(!(o instanceof Alignment)){
				problems.put("Input object "+o.getName()+" was of an unexpected type");
			}

		}
		ModelTestingParameters p = new ModelTestingParameters(getParameters());

		// The range 0.0001–0.9999 is checked only when hLRT is enabled.
		if((boolean)p.dohLRT.get()){
			double conf = p.hLRTConfidence.get();
			if(conf<0.0001){
				problems.put("The confidence level for hLRT must be at least "+writeDouble(0.0001, 4));
			}
			if(conf>0.9999){
				problems.put("The confidence level for hLRT must be no more than "+writeDouble(0.9999, 4));
			}
		}

		// At least one of the four tests must be enabled, or the report would contain only the
		// header.
		if(!(p.dohLRT.get()||p.doAIC.get()||p.doAICc.get()||p.doBIC.get())){
			problems.put("You must select at least one of hLRT, BIC, AIC and AICc");
		}

	}
	public String getName(){
		return "Model Testing";
	}

	/**
	 * Same interpreter type that calculate, getHistoryEntry and checkParametersAndInput build from
	 * getParameters().
	 */
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters){
		return new ModelTestingParameters(parameters);
	}

	public String getClassKey(){
		return ID;
	}

	public double getVersion(){
		return VERSION;
	}
}
