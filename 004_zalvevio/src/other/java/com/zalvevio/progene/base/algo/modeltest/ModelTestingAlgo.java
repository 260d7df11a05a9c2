/*
 * Ranks five nucleotide substitution models for one input alignment and posts the result as a
 * single report. calculate builds a Jukes-Cantor distance matrix and a start tree from it.
 * ModelTestScores then fits all 20 variants in parallel and stores the log-likelihood and
 * parameter count of each, keyed by model name. The variants are each model with or without gamma
 * rate variation (" + G") and with or without topology variation (" + T"). The hLRT, BIC, AIC and
 * AICc report builders only read those stored scores. The hLRT walks a fixed decision tree over
 * the fixed-topology variants, while the BIC and AIC tables rank only the ten " + T" variants.
 */
package com.zalvevio.progene.base.algo.modeltest;

import com.zalvevio.api.base.algo.tree.MlPhylFacade;
import com.zalvevio.api.base.algo.tree.MlPhylParameters;
import com.zalvevio.api.base.algo.tree.PhylTreeToolsFacade;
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

@Exclusive
public class ModelTestingAlgo extends Algo {

    private final static Logger LOG = ClcLogger.getLogger(ClcLogger.Core, "ModelTestingAlgo");

    public static long serialVersionUID = -7864857143509748446L;

    /**
     * The input channel accepts Alignment objects and the output channel carries the one Report
     * that calculate builds.
     */
    public final static ChannelDescription<Alignment> NUCLEOTIDE_ALIGNMENT_CHANNEL = new ChannelDescription<Alignment>("Nucleotide alignment", "Nucleotide alignment", Alignment.class, "input-model-testing");
    public final static ChannelDescription<Report> REPORT_CHANNEL = new ChannelDescription<Report>("Report", "Report", Report.class, "output-model-testing");

    /**
     * The constructor of the algorithm.
     *
     * @param applicationContext The application context is  used by the Algo to access the settings of the application
     */
    public ModelTestingAlgo(ApplicationContext applicationContext) {
        super(applicationContext);

        // One input and one output channel are registered here; calculate reads only the first
        // input object and posts its report on REPORT_CHANNEL.
        addInputChannel(NUCLEOTIDE_ALIGNMENT_CHANNEL.createDefaultInputChannel());
        addOutputChannel(REPORT_CHANNEL.createDefaultOutputChannel());
    }

    /**
     * @return True if the algorithm can be suspended
     */
    public boolean isSuspendable() {
        return true;
    }

    /**
     * Copies the alignment's sequences into an array in alignment order, which is the form the
     * tree builders and the model tasks take.
     */
    private Sequence[] getSequences(Alignment alignment) {
        Sequence[] seqs = new Sequence[alignment.getSequenceCount()];
        for (int i = 0; i < seqs.length; i++) {
            seqs[i] = alignment.getSequence(i);
        }
        return seqs;
    }

    /**
     * MODEL_NAMES, MODEL_ENUMS and MODEL_PARAMETER_COUNTS are parallel arrays indexed by model
     * index (0=JC, 1=K80, 2=HKY, 3=GTR, 4=F81). addHlrtReport hard-codes these indices, so
     * reordering any array changes which models the hLRT compares.
     */
    private final static String[] MODEL_NAMES = new String[] { "JC",
                                                               "K80",
                                                               "HKY",
                                                               "GTR",
                                                               "F81" };
    private final static MlPhylParameters.SubstitutionModelEnum[] MODEL_ENUMS = new MlPhylParameters.SubstitutionModelEnum[] { MlPhylParameters.SubstitutionModelEnum.JC,
                                                                                                                                MlPhylParameters.SubstitutionModelEnum.K80,
                                                                                                                                MlPhylParameters.SubstitutionModelEnum.HKY,
                                                                                                                                MlPhylParameters.SubstitutionModelEnum.GTR,
                                                                                                                                MlPhylParameters.SubstitutionModelEnum.F81 };
    /**
     * Free substitution parameters per model. In the hLRT the differences between these counts
     * become the degrees of freedom, e.g. F81 against HKY gives 4 - 3 = 1.
     */
    private final static int[] MODEL_PARAMETER_COUNTS = new int[] { 0,
                                                                    1,
                                                                    4,
                                                                    8,
                                                                    3 };
    /**
     * Runs one maximum-likelihood fit per model variant during construction and keeps the results
     * for the report builders. The object is fully populated when the constructor returns
     * normally.
     */
    private static class ModelTestScores {

        /**
         * All three maps use names built by modelName, such as "HKY + G + T". paramCounts and
         * rateVaried are filled before any task runs, and logLikelihoods only after every task has
         * finished.
         */
        HashMap<String, Double> logLikelihoods = new HashMap<String, Double>();
        HashMap<String, Integer> paramCounts = new HashMap<String, Integer>();
        HashMap<String, Boolean> rateVaried = new HashMap<String, Boolean>();
        /**
         * Alignment length, used as the sample size n in the BIC and AICc formulas.
         */
        int sequenceLength;

        public ModelTestScores(Alignment alignment, Sequence[] sequences, PhyloTree startTree, Activity activity) throws InterruptedException, AlgoException {

            sequenceLength = alignment.getLength();

            try {
                // Per-fit memory estimate, used only to bound how many fits may run at the same
                // time.
                long mem = MlPhylFacade.getInstance().estimateMemoryUsageForMlPhyl(alignment);

                Runtime rt = Runtime.getRuntime();
                // Heap still obtainable: the maximum heap minus what is currently in use (total
                // allocated minus free).
                long memAvail = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());

                // First see how many threads we can support by memory
                long coresByMemory = memAvail / (2 * mem);

                // Limit thread count to 1 - maxCores
                int coresToUse = Math.min(Platform.getMaxProcessorCount(), (int) coresByMemory);
                // Keeps at least one thread when the memory estimate exceeds what is available.
                // For example, 8 GB available and a 1 GB estimate allow 8 / (2 * 1) = 4 threads,
                // further capped by the processor count.
                coresToUse = Math.max(coresToUse, 1);
                // Setup the executor service
                ExecutorService execService = Executors.newFixedThreadPool(coresToUse);

                // Start the tasks
                CountDownLatch barrier = new CountDownLatch(4 * MODEL_NAMES.length);
                List<ModelTestTask> tasks = new ArrayList<ModelTestTask>();
                // The three nested loops create 2 * 2 * 5 = 20 tasks, which matches the latch
                // count of 4 * MODEL_NAMES.length. Adding a loop dimension without updating that
                // count would make await return early or never.
                for (int topo = 0; topo <= 1; topo++) {
                    boolean[] topoBoolean = new boolean[]{false,true};
                    for (int varRate = 0; varRate <= 1; varRate++) {
                        for (int modelIndex = 0; modelIndex < MODEL_NAMES.length; modelIndex++) {

                            String name = modelName(modelIndex, topo, varRate);
                            int freeParamCount = MODEL_PARAMETER_COUNTS[modelIndex];
                            // K = free parameters + 1 for gamma + 1 for topology + a tree term.
                            // The tree term is nodeCount - 2 when topology varies and nodeCount -
                            // nodeCount / 2 (integer division) when it is fixed. With 9 nodes,
                            // "HKY + G + T" gets 4 + 1 + 1 + 7 = 13 and plain "HKY" gets 4 + 0 + 0
                            // + 5 = 9.
                            paramCounts.put(name, freeParamCount + varRate + topo + (topoBoolean[topo] ? startTree.getNodeCount() - 2 : startTree.getNodeCount() - startTree.getNodeCount() / 2));


                            // The hLRT reads this to decide whether a test compares a model
                            // against its own " + G" form, which switches it to the mixed
                            // chi-square distribution.
                            rateVaried.put(name, varRate == 1);


                            // Each fit owns an equal 1/20 share of this stage's progress.
                            Activity childAct = activity.getChildActivity(1.0 / (4.0 * MODEL_NAMES.length));
                            // Packs the model index, gamma flag, topology flag, model enum and
                            // report name into the parameter object that the task fits; the name
                            // is later used to key the result.
                            SubstitutionModel subst = new SubstitutionModel(new AlgoParameters());
                            subst.model.put(modelIndex);
                            subst.varRate.put(varRate == 1);
                            subst.varTopo.put(topoBoolean[topo]);
                            subst.modelName.put(MODEL_ENUMS[modelIndex]);
                            subst.modelString.put(name);
                            // All tasks share one start tree, alignment, sequence array and the
                            // latch.
                            ModelTestTask task = new ModelTestTask(startTree,
                                                                   alignment,
                                                                   sequences,
                                                                   childAct,
                                                                   subst,
                                                                   barrier);
                            tasks.add(task);
                        }
                    }
                }

                // Run tasks
                for (ModelTestTask task : tasks) {
                    // Tasks are queued in list order; the pool runs at most coresToUse of them at
                    // once, and shutdown below only stops further submissions while the queued
                    // ones still run.
                    execService.submit(task);
                }

                // Shutdown the executor when all tasks complete.
                execService.shutdown();

                // Wait for all tasks to finish.
                barrier.await();

                // await returns only once the latch has reached zero. Each task's errors and
                // result are read only after that point.
                List<ModelTestResult> results = new ArrayList<ModelTestResult>();
                for (ModelTestTask task : tasks) {
                    // If any of the tasks were unable to calculate we must
                    // abort, reporting the first error to the user.
                    if (!task.errors.isEmpty()) {
                        // Progress is completed before the failure is raised, and the message of
                        // the first failing task in list order is the one reported.
                        activity.setProgress(1.0);
                        throw new AlgoException(task.errors.get(0));
                    }
                    results.add(task.result);
                }

                // Stores each log-likelihood under the name carried by the task's own
                // SubstitutionModel, so the order of results does not matter.
                for (ModelTestResult result : results) {
                    String name = result.model.modelString.get();

                    logLikelihoods.put(name, result.logLikelihood);
                }
            } catch (CloneNotSupportedException ex) {
                // On this path the constructor returns without storing any likelihood, so
                // getLogLikelihood yields -1 for every model.
                LOG.error("", ex);
                activity.setProgress(1.0);
                return;
            }
            activity.setProgress(1.0);
        }

        /**
         * Unboxes the stored count, so the name must be one of the 20 registered by the
         * constructor.
         */
        public int getParamCount(String name) {
            return paramCounts.get(name);
        }

        public boolean isRateVaried(String name) {
            return rateVaried.get(name);
        }

        /**
         * Note the argument order: model index, then topology flag, then gamma flag. modelName(2,
         * 1, 1) gives "HKY + G + T" and modelName(4, 0, 1) gives "F81 + G".
         */
        private String modelName(int nuc, int topo, int gamma) {
            String s = MODEL_NAMES[nuc];
            if (gamma == 1) {
                s += " + G";
            }
            if (topo == 1) {
                s += " + T";
            }
            return s;
        }

        /**
         * Returns -1 for a name with no stored likelihood, for example after the
         * CloneNotSupportedException path.
         */
        public double getLogLikelihood(String name) {
            return logLikelihoods.get(name) == null ? -1 : logLikelihoods.get(name);
        }
    }

    /**
     * Replaces every entry greater than maxValue with maxValue, in place. An infinite entry is
     * capped as well, because infinity compares greater; NaN entries are left as they are.
     */
    private void capMatrixEntries(Matrix matrix, double maxValue) {
        for (int r = 0; r < matrix.numRows(); r++) {
            for (int c = 0; c < matrix.numColumns(); c++) {
                if (matrix.getEntry(r, c) > maxValue) {
                    matrix.setEntry(r, c, maxValue);
                }
            }
        }
    }

    /**
     * Performs the model testing on the single input alignment and posts the resulting report.
     *
     * @param outputHandler
     * @param executor
     * @throws com.zalvevio.api.base.algorithm.AlgoException
     * @throws InterruptedException
     */
    public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
        // Progress is split 5% for the start tree, 92% for the model fits and the remainder when
        // the report is done.
        Activity activity = progressMeasurer;

        Iterator it = getInputObjectsIterator();

        // Only the first input is used; checkParametersAndInput requires exactly one Alignment.
        Alignment alignment = (Alignment) it.next();

        Sequence[] sequences = getSequences(alignment);

        AlgoException error = null;

        ModelTestingParameters params;
        params = new ModelTestingParameters(getParameters());
        Activity act = activity.getChildActivity(0.05);
        MlPhylParameters.StartTreeEnum startMethod = params.startTreeAlgo.get();
        // Corrected Jukes-Cantor distances can become very large or infinite for highly divergent
        // sequences, so they are capped at 10 before tree building.
        Matrix distMat = JukesCantorMethods.correctedDistanceMatrix(alignment);
        capMatrixEntries(distMat, 10);
        // Neighbour joining is used when selected, and UPGMA for any other start tree setting.
        PhyloTree startTree =
          (startMethod == MlPhylParameters.StartTreeEnum.NEIGHBOR_JOINING) ?
          PhylTreeToolsFacade.getInstance().getNeighbourJoinTree(sequences, distMat) :
          PhylTreeToolsFacade.getInstance().getUPGMATree(sequences, distMat);
        act.setProgress(1.0);

        act = activity.getChildActivity(0.92);

        // Blocks until all 20 fits finish, or throws AlgoException carrying the first task's
        // error.
        ModelTestScores scores = new ModelTestScores(alignment, sequences, startTree, act);


        // Report sections appear in this order: the model description, then hLRT, BIC, AIC and
        // AICc, each included only if selected.
        List<ReportElement> reportElements = new LinkedList<ReportElement>();

        ReportCompositeElement modelsCompositeElement = new ReportCompositeElement();
        modelsCompositeElement.setCaption("Models Tested");
        modelsCompositeElement.addReportElement(new ReportTextElement("The models tested are JC=Jukes-Cantor, F81=Felsenstein 81, K80=Kimura 80, HKY=Hasegawa-Kishino-Yano, GTR=General Time Reversible," +
                                                                      " +G in the model name denotes rate variation (4 categories)," +
                                                                      " +T in the model name denotes topology variation."));
        reportElements.add(modelsCompositeElement);
        if (params.dohLRT.get()) {
            addHlrtReport(scores, params.hLRTConfidence.get(), reportElements);
        }

        if (params.doBIC.get()) {
            addBicReport(scores, reportElements);
        }

        // Both AIC flags are passed through, and addAicReports skips whichever test is switched
        // off.
        addAicReports(scores, reportElements, params.doAIC.get(), params.doAICc.get());

        Report report = new SimpleReport(reportElements, "report_model_test");
        report.setName(alignment.getName() + " model test report");

        // The history records the parameters used and refers back to the input alignment.
        HistoryEntry historyEntry = createHistoryEntry(alignment);
        report.addHistory(historyEntry);

        List<Report> outputReports = new LinkedList<Report>();
        outputReports.add(report);

        activity.setProgress(1.0);

        // The same report is handed to the output handler and also posted on REPORT_CHANNEL.
        outputHandler.postOutputObjects(outputReports, this);
        postToChannel(REPORT_CHANNEL, report);
    }

    /**
     * Reads the parameters again from getParameters, so it reflects the current settings. The
     * confidence level is recorded only when hLRT was run.
     */
    public HistoryEntry createHistoryEntry(Alignment alignment) {
        ModelTestingParameters modelTestingParameters = new ModelTestingParameters(getParameters());
        HistoryEntry history = new HistoryEntry("Model Testing", getApplicationContext());
        history.addParameterEntry("Base tree construction method", modelTestingParameters.startTreeAlgo.get().description);
        history.addParameterEntry("Ran hierarchical likelihood ratio test (hLRT)", modelTestingParameters.dohLRT.get() ? "yes" : "no");
        if (modelTestingParameters.dohLRT.get()) {
            history.addParameterEntry("hLRT confidence level", "" + modelTestingParameters.hLRTConfidence.get());
        }
        history.addParameterEntry("Ran Bayseian information criterion test", modelTestingParameters.doBIC.get() ? "yes" : "no");
        history.addParameterEntry("Ran Akaike minimum theoretical information criterion test", modelTestingParameters.doAIC.get() ? "yes" : "no");
        history.addParameterEntry("Ran corrected Akaike minimum theoretical information criterion test", modelTestingParameters.doAICc.get() ? "yes" : "no");
        history.addReferredObject(alignment);
        return history;
    }

    /**
     * Infinite and NaN values bypass NumberFormat and are printed with %f. Other values get locale
     * grouping and exactly the requested number of decimals, e.g. 12345.6789 with 2 digits becomes
     * "12,345.68" in an English locale.
     */
    private String formatNumber(Double num, int digits) {
        if (Double.isInfinite(num) || Double.isNaN(num)) {
            return String.format("%f", num);
        }
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(true);
        nf.setMinimumFractionDigits(digits);
        nf.setMaximumFractionDigits(digits);
        return nf.format(num);
    }

    /**
     * One row of an AIC or AICc table. The score is computed in the constructor, while delta,
     * weight and cumulativeWeight stay 0 until addAicReports fills them after sorting.
     */
    private class AicEntry implements Comparable<AicEntry> {

        String modelName;
        double logLikelihood;
        int paramCount;
        double aic;
        int sampleSize;
        double delta = 0;
        double weight = 0;
        double cumulativeWeight = 0;

        public AicEntry(ModelTestScores scores, int nuc, int varRate, boolean aicc) {
            // Topology flag 1 is fixed here, so only the ten " + T" variants are ranked, with and
            // without " + G".
            modelName = scores.modelName(nuc, 1, varRate);
            logLikelihood = scores.getLogLikelihood(modelName);
            paramCount = scores.getParamCount(modelName);
            sampleSize = scores.sequenceLength;

            // AIC = -2 ln(L) + 2K. With ln(L) = -1000 and K = 13 this is 2026. The AICc term 2K(K
            // + 1) / (n - K - 1) adds 364 / 86 = 4.2326 when n = 100, giving 2030.2326.
            aic = -2 * logLikelihood + 2 * paramCount;
            if (aicc) {
                // When n <= K + 1 the correction's denominator would be zero or negative, so the
                // model is scored infinite and sorts last. With K = 13 this happens for n <= 14.
                if (sampleSize - paramCount - 1 <= 0) {
                    aic = Double.POSITIVE_INFINITY;
                } else {
                    aic += ((double)(2 * paramCount * (paramCount + 1)) / (sampleSize - paramCount - 1));
                }
            }
        }

        /**
         * Orders entries by ascending score; an entry whose score is NaN compares as equal to
         * every other entry.
         */
        public int compareTo(AicEntry o) {
            return (aic < o.aic) ? -1 : (aic > o.aic) ? 1 : 0;
        }

        /**
         * Equality stays identity-based, matching Object, even though compareTo orders entries by
         * score.
         */
        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        /**
         * Row columns follow the header built in addAicReports. n/K is computed in floating point,
         * so K = 0 would print as Infinity through formatNumber.
         */
        public void fillRow(String[] row) {
            row[0] = modelName;
            row[1] = formatNumber(logLikelihood, 4);
            row[2] = "" + paramCount;
            row[3] = formatNumber((double) sampleSize / paramCount, 2);
            row[4] = formatNumber(aic, 4);
            row[5] = formatNumber(delta, 4);
            row[6] = formatNumber(weight, 4);
            row[7] = formatNumber(cumulativeWeight, 4);
        }
    }

    /**
     * Builds at most two tables, AIC first and then AICc, each from its own freshly scored and
     * sorted list of ten entries.
     */
    private void addAicReports(ModelTestScores scores, List<ReportElement> reportElements, boolean doAIC, boolean doAICc) {

        for (int aicc = 0; aicc <= 1; aicc++) {
            if ((aicc == 0 && !doAIC) || (aicc == 1 && !doAICc)) {
                continue;
            }

            ArrayList<AicEntry> aicEntries = new ArrayList();

            for (int nuc = 0; nuc < MODEL_NAMES.length; nuc++) {
                for (int varRate = 0; varRate < 2; varRate++) {
                    aicEntries.add(new AicEntry(scores, nuc, varRate, aicc == 1));
                }
            }
            // After sorting, index 0 holds the minimum score, which the deltas and weights are
            // measured from.
            Collections.sort(aicEntries);

            // Sums exp(-delta / 2) over all entries as the weight denominator. For deltas 0 and 2
            // the sum is 1 + 0.3679 = 1.3679, giving weights 0.7311 and 0.2689.
            double maxScores = 0;
            AicEntry aicMinEntry = aicEntries.get(0);
            for (int i=0; i<aicEntries.size(); i++) {
                AicEntry entry = aicEntries.get(i);
                entry.delta = entry.aic - aicMinEntry.aic;
                maxScores += Math.exp(-entry.delta / 2);
            }

            for (int i=0; i<aicEntries.size(); i++) {
                AicEntry entry = aicEntries.get(i);
                // A delta above 200 contributes less than exp(-100), so its weight is shown as
                // exactly 0.
                entry.weight = (entry.delta > 200.0) ? 0 : Math.exp(-entry.delta / 2) / maxScores;
                // Cumulative weight is a running sum in sorted order, so the last row reaches
                // about 1.
                entry.cumulativeWeight = entry.weight + ((i == 0) ? 0 : aicEntries.get(i - 1).cumulativeWeight);
            }

            String aicString = aicc == 0 ? "AIC" : "AICc";
            String[] col = new String[]{ "Model name",
                                         "ln(L)",
                                         "K",
                                         "n/K",
                                         aicString,
                                         "\u0394",
                                         "Weight",
                                         "Cum. Weight" };

            // Eight columns per row, filled by AicEntry.fillRow in the same order as the header
            // above.
            String[][] scoreTable = new String[aicEntries.size()][8];
            for (int i=0; i<aicEntries.size(); i++) {
                aicEntries.get(i).fillRow(scoreTable[i]);
            }

            ClcReportTableModel tableModel = new ClcReportTableModel(col, scoreTable);

            ReportTableElement tableElement = new ReportTableElement(tableModel);

            ReportCompositeElement compositeElement = new ReportCompositeElement();
            compositeElement.setCaption(aicString + " Model Testing Results");
            compositeElement.addReportElement(new ReportTextElement("Result of the " + aicString + " test, where models are sorted in increasing order of " + aicString + " value. The model with lowest " + aicString + " value is the best-fit model." +
                                                                    " The columns represent the following values: Model name=model tested," +
                                                                    " ln(L)=loglikelihood of the best tree found," +
                                                                    " K=number of parameters," +
                                                                    " n/K=ratio between length of alignment, n, and number of parameters. For n/k < 40, the AICc results are preferred over the AIC results," +
                                                                    " " + aicString + "=the Akaike " + (aicc == 0 ? "" : "corrected ") + "information criterion, computed using the formula " + aicString + "=-2ln(L)+2K" + (aicc == 0 ? "" : "+2K(K-1)/(n-K-1)") + ", " +
                                                                    "\u0394=difference between this model's " + aicString + " value and the " + aicString + " value of the best model," +
                                                                    " Weight=Akaike weights, computed as exp(-\u0394/2)/SUM_i(exp(-\u0394_i/2)) where SUM_i is the sum over all the models," +
                                                                    " Cum. Weight=sum of Akaike weights for all rows up to the current."));
            compositeElement.addReportElement(tableElement);
            reportElements.add(compositeElement);
        }
    }

    /**
     * One row of the BIC table, built like AicEntry but scored with a penalty that grows with
     * ln(n).
     */
    private class BicEntry implements Comparable<BicEntry> {

        String modelName;
        double logLikelihood;
        int paramCount;
        double bic;
        int sampleSize;
        double delta = 0;
        double weight = 0;
        double cumulativeWeight = 0;

        public BicEntry(ModelTestScores scores, int nuc, int varRate) {
            modelName = scores.modelName(nuc, 1, varRate);
            logLikelihood = scores.getLogLikelihood(modelName);
            paramCount = scores.getParamCount(modelName);
            sampleSize = scores.sequenceLength;

            // BIC = -2 ln(L) + K ln(n). With ln(L) = -1000, K = 13 and n = 100 this is 2000 + 13 *
            // 4.6052 = 2059.8672.
            bic = -2 * logLikelihood + paramCount * Math.log(sampleSize);
        }

        public int compareTo(BicEntry o) {
            return (bic < o.bic) ? -1 : (bic > o.bic) ? 1 : 0;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        public void fillRow(String[] row) {
            row[0] = modelName;
            row[1] = formatNumber(logLikelihood, 4);
            row[2] = "" + paramCount;
            row[3] = formatNumber(bic, 4);
            row[4] = formatNumber(delta, 4);
            row[5] = formatNumber(weight, 4);
            row[6] = formatNumber(cumulativeWeight, 4);
        }
    }

    /**
     * Scores, sorts and weights the ten " + T" variants the same way as addAicReports, then adds
     * one seven-column table.
     */
    private void addBicReport(ModelTestScores scores, List<ReportElement> reportElements) {

        ArrayList<BicEntry> bicEntries = new ArrayList();

        for (int nuc = 0; nuc < MODEL_NAMES.length; nuc++) {
            for (int varRate = 0; varRate <= 1; varRate++) {
                bicEntries.add(new BicEntry(scores, nuc, varRate));
            }
        }
        Collections.sort(bicEntries);

        double maxScores = 0;
        BicEntry bicMinEntry = bicEntries.get(0);
        for (int i=0; i<bicEntries.size(); i++) {
            BicEntry entry = bicEntries.get(i);
            entry.delta = entry.bic - bicMinEntry.bic;
            maxScores += Math.exp(-entry.delta / 2);
        }

        for (int i=0; i<bicEntries.size(); i++) {
            BicEntry entry = bicEntries.get(i);
            // Weights use exp(-delta / 2) normalised over all entries, with deltas above 200 shown
            // as 0, as in the AIC tables.
            entry.weight = (entry.delta > 200) ? 0 : Math.exp(-entry.delta / 2) / maxScores;
            entry.cumulativeWeight = entry.weight + ((i == 0) ? 0 : bicEntries.get(i - 1).cumulativeWeight);
        }

        String bicString = "BIC";
        String[] col = new String[]{ "Model name",
                                     "ln(L)",
                                     "K",
                                     bicString,
                                     "\u0394",
                                     "Weight",
                                     "Cum. Weight" };

        String[][] scoreTable = new String[bicEntries.size()][7];
        for (int i = 0; i < bicEntries.size(); i++) {
            bicEntries.get(i).fillRow(scoreTable[i]);
        }

        ClcReportTableModel tableModel = new ClcReportTableModel(col, scoreTable);

        ReportTableElement tableElement = new ReportTableElement(tableModel);

        ReportCompositeElement compositeElement = new ReportCompositeElement();
        compositeElement.setCaption(bicString + " Model Testing Results");
        compositeElement.addReportElement(new ReportTextElement("Result of the " + bicString + " test, where models are sorted in increasing order of " + bicString + " value. The model with the lowest " + bicString + " value is the best-fit model." +
                                                                " The columns represent the following values: Model name=model tested," +
                                                                " ln(L)=loglikelihood of the best tree found," +
                                                                " K=number of parameters, " +
                                                                " " + bicString + "=the Bayesian information criterion, computed using the formula " + bicString + "=-2ln(L)+Kln(n), " +
                                                                "\u0394=difference between this model's " + bicString + " value and the " + bicString + " value of the best model," +
                                                                " Weight=Bayesian weights, computed as exp(-\u0394/2)/SUM_i(exp(-\u0394_i/2)) where SUM_i is the sum over all the models," +
                                                                " Cum. Weight=sum of Bayesian weights for all rows up to the current."));
        compositeElement.addReportElement(tableElement);
        reportElements.add(compositeElement);

    }

    /**
     * One node of the hLRT decision tree. A terminal node names a candidate model. A non-terminal
     * node tests a null model against an alternative and points to the left child when the null is
     * kept and to the right child when it is rejected.
     */
    private class HlrtTest {

        double logLikelihood;
        double altLogLikelihood = 0;
        HlrtTest nullParent;
        HlrtTest fallbackNode;
        HlrtTest selectedNode;
        int degreesOfFreedom;
        double pValue = 0;
        double deltaLogLikelihood = 0;
        double alpha;
        boolean terminal;
        String modelName;
        String altModelName = "";
        boolean nullRateVaried = false;
        boolean altRateVaried = false;
        int testNumber;

        /**
         * Terminal node constructor. With no alternative (-1) and no children, only modelName,
         * logLikelihood and testNumber are meaningful.
         */
        public HlrtTest(ModelTestScores scores, int nuc, int topo, int varRate, int testNumber) {
            this(scores, nuc, topo, varRate, -1, 0, 0, null, null, 0, testNumber);
        }

        /**
         * Test node constructor where both models use the fixed topology; only the model index and
         * gamma flag vary.
         */
        public HlrtTest(ModelTestScores scores, int nucOld, int varOld, int nucNew, int varRateAlt, HlrtTest leftChild, HlrtTest rightChild, double alpha2, int testNumber) {
            this(scores, nucOld, 0, varOld, nucNew, 0, varRateAlt, leftChild, rightChild, alpha2, testNumber);
        }

        /**
         * Positional arguments reach modelName as (model, topology, gamma). As called from the two
         * shorter constructors, the topology flag is always 0 and the last flag chooses " + G".
         */
        public HlrtTest(ModelTestScores scores, int nucOld, int varOld, int topoOld, int nucNew, int varNew, int topoNew, HlrtTest leftChild, HlrtTest rightChild, double alpha2, int testNumber) {
            this.testNumber = testNumber;

            modelName = scores.modelName(nucOld, varOld, topoOld);
            logLikelihood = scores.getLogLikelihood(modelName);

            if (nucNew >= 0) {
                altModelName = scores.modelName(nucNew, varNew, topoNew);
                altLogLikelihood = scores.getLogLikelihood(altModelName);
            }

            alpha = alpha2;
            // A node is terminal exactly when it has no left child; terminal nodes get no p-value
            // and no selected child.
            terminal = leftChild == null;
            selectedNode = null;
            nullParent = leftChild;
            fallbackNode = rightChild;

            degreesOfFreedom = -1;
            if (!terminal) {
                // Delta is twice the log-likelihood gain of the alternative over the null. The
                // degrees of freedom are the difference in parameter counts; the tree term cancels
                // because both models share the topology setting, e.g. JC against F81 gives 3 - 0
                // = 3.
                deltaLogLikelihood = 2 * (scores.getLogLikelihood(altModelName) - scores.getLogLikelihood(modelName));
                degreesOfFreedom = scores.getParamCount(altModelName) - scores.getParamCount(modelName);
                nullRateVaried = scores.isRateVaried(modelName);
                altRateVaried = scores.isRateVaried(altModelName);
                // When the two models differ only by " + G" (1 degree of freedom), the p-value is
                // the average of chi-square p-values with df and df - 1, the 50:50 mixture named
                // in the table.
                if (nullRateVaried == altRateVaried) {
                    pValue = ChiSquareFunctions.chiSquarePValue(deltaLogLikelihood, degreesOfFreedom);
                } else {
                    pValue = ChiSquareFunctions.chiSquarePValue(deltaLogLikelihood, degreesOfFreedom);
                    pValue += ChiSquareFunctions.chiSquarePValue(deltaLogLikelihood, degreesOfFreedom - 1);
                    pValue /= 2;
                }

                // A p-value at or below alpha rejects the null and moves to the right child;
                // otherwise the walk stays with the null via the left child.
                if (pValue <= alpha2) {
                    selectedNode = rightChild;
                } else {
                    selectedNode = nullParent;
                }
            }
        }

        /**
         * Terminal nodes and a null table are skipped, which is how findRecommended walks the tree
         * without writing any rows.
         */
        public void fillTableRow(String[][] scoreTable) {
            if (terminal || scoreTable == null) {
                return;
            }

            // Test numbers start at 1, so test k is written to row k - 1.
            String[] row = scoreTable[testNumber - 1];
            row[0] = "" + testNumber;
            row[1] = modelName;
            row[2] = formatNumber(logLikelihood, 4);
            row[3] = altModelName;
            row[4] = formatNumber(altLogLikelihood, 4);
            row[5] = formatNumber(deltaLogLikelihood, 4);
            if (nullRateVaried == altRateVaried) {
                row[6] = "\u03c7-squared" + " with " + degreesOfFreedom + " degree(s) of freedom";
            } else {
                row[6] = "50:50 mix of \u03c7-squared with " + degreesOfFreedom + " degree(s) of freedom and " + "\u03c7-squared" + " with " + (degreesOfFreedom - 1) + " degree(s) of freedom";
            }
            // Displayed p-values are clamped to the range 0.0001 to 0.9999, while the outcome text
            // below still compares the unclamped value with alpha.
            row[7] = (pValue < 0.0001 ? "<" + formatNumber(0.0001, 4) : (pValue > 0.9999) ? ">" + formatNumber(0.9999, 4) : formatNumber(pValue, 4));
            if (pValue <= alpha) {
                row[8] = "Rejected null hypothesis since p-value is not above " + formatNumber(alpha, 4);
            } else {
                row[8] = "Accepted null hypothesis since p-value larger than " + formatNumber(alpha, 4);
            }
        }
    }

    /**
     * Builds the hLRT decision tree bottom-up, walks it once to size the table and again to fill
     * it, then names the terminal model as the recommendation.
     */
    private void addHlrtReport(ModelTestScores scores, double alpha, List<ReportElement> reportElements) {
        ReportCompositeElement compositeElement = new ReportCompositeElement();
        compositeElement.setCaption("hLRT Model Testing Results");
        compositeElement.addReportElement(new ReportTextElement("Result of the hierarchical likelihood ratio test (hLRT) using the fixed topology given as input." +
                                                                " The intention is that the best-fit model should be used to compute the final phylogenetic tree, but where topology variation is allowed." +
                                                                " The rows of the table show the tests performed, ordered in increasing order of test number." +
                                                                " The columns of the table represent the following:" +
                                                                " Null hypothesis=the current best-fit model," +
                                                                " Null hypothesis ln(L)=loglikelihood of the best tree using the null hypothesis model," +
                                                                " Alternative hypothesis=the new model that is compared to the null hypothesis model," +
                                                                " Alternative hypothesis ln(L)=loglikelihood of the best tree using the alternative hypothesis model," +
                                                                " \u0394=difference in loglikelihood between alternative hypothesis and null hypothesis," +
                                                                " Distribution=the distribution to test \u0394 against," +
                                                                " p-value=the p-value of \u0394 when testing against the distribution in Distribution," +
                                                                " Outcome=outcome of the test."));


        // Terminal nodes for each model with and without " + G", at fixed topology. HKY and GTR
        // are numbered 5 because their path needs one more test; the others are numbered 4.
        HlrtTest[][] models = new HlrtTest[MODEL_NAMES.length][2];

        for (int nuc = 0; nuc < MODEL_NAMES.length; nuc++) {
            for (int varRate = 0; varRate < 2; varRate++) {
                models[nuc][varRate] = new HlrtTest(scores, nuc, 0, varRate, (nuc == 2 || nuc == 3) ? 5 : 4);
            }
        }

        // +G tests
        HlrtTest[] models_g = new HlrtTest[MODEL_NAMES.length];
        // Next come the gamma tests (model against model + G) and the four tests built below. Test
        // 1 compares JC with F81; keeping JC leads to JC against K80, while rejecting it leads to
        // F81 against HKY. Rejecting F81 there leads to HKY against GTR, and each path then ends
        // in a gamma test. Test numbers are one less than those of the left child, so every path
        // is numbered 1, 2, 3 (and 4) with no gaps.
        for (int nuc = 0; nuc < MODEL_NAMES.length; nuc++) {
            models_g[nuc] = new HlrtTest(scores, nuc, 0, nuc, 1, models[nuc][0], models[nuc][1], alpha, models[nuc][0].testNumber - 1);
        }

        // JC or K80
        HlrtTest models_jcVsK80 = new HlrtTest(scores, 0, 0, 1, 0, models_g[0], models_g[1], alpha, models_g[0].testNumber - 1);

        // HKY or GTR
        HlrtTest models_f81VsHKY = new HlrtTest(scores, 2, 0, 3, 0, models_g[2], models_g[3], alpha, models_g[2].testNumber - 1);

        // F81 or HKY
        HlrtTest models_3ParVsGTR = new HlrtTest(scores, 4, 0, 2, 0, models_g[4], models_f81VsHKY, alpha, models_g[4].testNumber - 1);

        // JC or F81
        HlrtTest models_best2VsBest1 = new HlrtTest(scores, 0, 0, 4, 0, models_jcVsK80, models_3ParVsGTR, alpha, models_jcVsK80.testNumber - 1);

        // The column order here matches the indices written by HlrtTest.fillTableRow.
        String[] col = new String[]{ "Test number",
                                     "Null hypothesis",
                                     "Null hypothesis ln(L)",
                                     "Alternative hypothesis",
                                     "Alternative hypothesis ln(L)",
                                     "\u0394",
                                     "Distribution",
                                     "p-value",
                                     "Outcome" };

        // Example with alpha 0.05: test 1 gives p = 0.001, so JC is rejected and the walk goes to
        // F81 against HKY. Test 2 gives p = 0.3, so F81 is kept and the walk goes to F81 against
        // F81 + G. Test 3 gives p = 0.01, which ends at "F81 + G", numbered 4.
        HlrtTest recomMod = findRecommended(models_best2VsBest1);
        // The terminal's number minus one is the number of tests on the path, so the table has
        // exactly one row per test performed.
        String[][] scoreTable = new String[recomMod.testNumber - 1][col.length];
        fillAndFindRecommended(models_best2VsBest1, scoreTable);

        ClcReportTableModel tableModel = new ClcReportTableModel(col, scoreTable);

        ReportTableElement tableElement = new ReportTableElement(tableModel);
        compositeElement.addReportElement(tableElement);


        // The recommendation is reported with " + T" appended, pointing to the topology-varying
        // form for the final tree.
        ReportStringElement re = new ReportStringElement("Model recommended by the hLRT: " + recomMod.modelName + " + T.", new Font("Helvetica", Font.PLAIN, 14));
        compositeElement.addReportElement(re);


        reportElements.add(compositeElement);
    }

    /**
     * Walks the same path as the filling pass, but without writing rows, so the table size is
     * known first.
     */
    private HlrtTest findRecommended(HlrtTest end) {
        return fillAndFindRecommended(end, null);
    }

    /**
     * Writes this node's row if it is a test, then follows selectedNode recursively until a
     * terminal node is reached, and returns that node.
     */
    private HlrtTest fillAndFindRecommended(HlrtTest node, String[][] scoreTable) {
        node.fillTableRow(scoreTable);
        if (node.terminal) {
            return node;
        }
        return fillAndFindRecommended(node.selectedNode, scoreTable);
    }


    /**
     * The checkParameters method is used to inform the user if some critical parameters cannot be handles and therefore
     * have to be tuned before continuing.
     *
     * @param errors A Target for holding error message during the parameter checking
     */
    public void checkParametersAndInput(Target<String> errors) {
        // The base checks run first; errors here are collected in the target rather than thrown.
        super.checkParametersAndInput(errors); //Standard Algo check of parameters and input

        // Any count other than one stops further checks, since the remaining checks read the
        // single input and the parameters.
        if (getInputObjectsCount() != 1) {
            errors.put("Select precisely one input alignment.");
            return;
        }

        // Check that all inputs are Alignment objects
        for (ClcObject input : getInputObjectsIteratorProvider()) {
            // Every input that is not an Alignment is reported, each with its own message.
            if (!(input instanceof Alignment)) {
                errors.put("Input object " + input.getName() + " was of an unexpected type");
            }
        }

        ModelTestingParameters params = new ModelTestingParameters(getParameters());
        if (params.dohLRT.get()) {
            // The confidence level is bounded to the range 0.0001 to 0.9999, which matches the
            // range the hLRT table displays for p-values.
            double confidence = params.hLRTConfidence.get();
            if (confidence < 0.0001) {
                errors.put("The confidence level for hLRT must be at least " + formatNumber(0.0001, 4));
            }
            if (confidence > 0.9999) {
                errors.put("The confidence level for hLRT must be no more than " + formatNumber(0.9999, 4));
            }
        }

        // Without any selected test the report would contain only the model description.
        if (!params.dohLRT.get() && !params.doAIC.get() && !params.doAICc.get() && !params.doBIC.get()) {
            errors.put("You must select at least one of hLRT, BIC, AIC and AICc");
        }

    }

    /**
     * Return a short index name of the algorithm.
     *
     * @return the algorithm name
     */
    public String getName() {
        return "Model Testing";
    }

    /**
     * Wraps the raw parameters in ModelTestingParameters, the same view calculate and
     * createHistoryEntry construct.
     */
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new ModelTestingParameters(parameters);
    }

    public String getClassKey() {
        return "model_testing";
    }

    public double getVersion() {
        return 1.0;
    }
}
