/*
 * Runs principal component analysis on a set of expression tracks and posts one PrincipalComponent
 * result. Validation rejects duplicate sample names and passes the de-duplicated inputs to a
 * shared validator. With two or more samples, calculate builds a feature-by-sample matrix, rejects
 * samples with no expression and non-finite normalized values, and normalizes variance. It then
 * runs a singular value decomposition and fills the result with eigenvalues, eigenvectors,
 * projections and scree data. With one sample or invalid data it posts an empty placeholder
 * instead, and both paths take their metadata snapshot through the optional lookup source set on
 * this algorithm.
 */
package com.zalvevio.plugins.rnaseq.algo.pca;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.math.matrix.SingularValueDecomposition;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.math.settheory.SetTheoryTools;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableAlgo;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableHelper;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.tools.MetadataSnapshotTools;
import com.zalvevio.api.clc.util.expression.ExpressionTagUtils;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.genomics.base.rnaseq.heatmap.GaussianNormalizationOfCountsData;
import com.zalvevio.api.genomics.base.rnaseq.heatmap.HeatMapExpressionTools;
import com.zalvevio.plugins.rnaseq.algo.ExpressionTrackValidatorTools;
import com.zalvevio.plugins.rnaseq.datatypes.pcadata.PrincipalComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;

/**
 * Algorithm for performing Principal Component Analysis on {@link ExpressionData}.
 *
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class PrincipalComponentAnalysisAlgo extends Algo implements DefaultPermissionController,
        MetadataLookupSettableAlgo {

    /**
     * Used only by hasSampleWithZeroExpressionValue, which logs one error per sample with no
     * expression.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, PrincipalComponentAnalysisAlgo.class);

    public static final String NAME = "PCA for RNA-Seq";
    public static final double VERSION = 1.4;
    public static long algoVersionUID = 4850L;

    public static final ChannelDescription<ExpressionData> INPUT = ChannelDescription
            .create("Expression Tracks", ExpressionData.class, "input_expressiontrack", Multiplicity.ONE);

    public static final ChannelDescription<PrincipalComponent> OUTPUT = ChannelDescription.create("PCA Plot",
            PrincipalComponent.class, "principal_component_analysis_results");
    /**
     * Stays null until setMetadataLookupSource is called; it is read each time
     * getMetadataFromInput builds a snapshot.
     */
    private MetadataLookupSource metadataLookupSource;

    /**
     * The constructor of the algorithm.
     *
     * @param cxt the application context
     */
    public PrincipalComponentAnalysisAlgo(ApplicationContext cxt) {
        super(cxt);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);

        // Holds only the first object for each name, so the shared validator below never sees a
        // duplicate twice.
        List<ClcObject> inputs = new ArrayList<>();

        // Check for duplicated sample names
        List<String> objectNames = new ArrayList<>();
        List<String> duplicatedObjectNames = new ArrayList<>();
        // Example: inputs named A, B, A give inputs [A, B] and duplicates [A]; three copies of A
        // would list A twice in the message.
        for (ClcObject obj : getInputObjectsIteratorProvider()) {
            if (objectNames.contains(obj.getName())) {
                duplicatedObjectNames.add(obj.getName());
            } else {
                inputs.add(obj);
                objectNames.add(obj.getName());
            }
        }
        if (duplicatedObjectNames.size() > 0) {
            StringBuilder sb = new StringBuilder();
            String str = ", ";
            for (String duplicatedSampleName : duplicatedObjectNames) {
                sb.append(duplicatedSampleName).append(str);
            }
            String s = sb.toString();
            // Trims the trailing separator, so "A, B, " becomes "A, B".
            if (s.endsWith(str)) {
                s = s.substring(0, s.length() - str.length());
            }

            problems.put("Duplicated sample names not allowed. Duplicated sample name(s): " + s + ".");
        }

        List<String> probs = new ArrayList<>();
        // Problems from the shared track validator are copied into the same target as the
        // duplicate-name problem.
        ExpressionTrackValidatorTools.verifyInput(inputs, probs, 1);
        for (String s : probs) {
            problems.put(s);
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // Created per run and disposed in the finally block whether the calculation finishes,
        // returns early or throws.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            // PCA needs at least two samples, and the eigenvalue step divides by n - 1; one or
            // zero inputs lead to an empty placeholder result.
            if (getInputObjectsIteratorProvider().size() > 1) {
                calculate(handler, tom);
            } else {
                handler.postMessage("Only one sample provided, cannot perform principal component analysis", this);
                LinkedHashSet<String> sampleNames = new LinkedHashSet<>();
                for (ClcObject obj : getInputObjectsIteratorProvider()) {
                    ExpressionData et = (ExpressionData) obj;
                    sampleNames.add(et.getName());
                }
                // The grouping has every sample name as domain with nothing assigned yet; it is
                // required to build even the empty result.
                PartialFunction<String, String> sampleGrouping = SetTheoryTools.createEmptyPartialFunction(sampleNames);
                post(OUTPUT, handler, getEmptyOutput(sampleGrouping));
            }
        } finally {
            tom.disposeAll();
        }
    }

    private void calculate(OutputHandler handler, TemporaryObjectManager tom) throws AlgoException, InterruptedException {
        // This activity gets half of the progress; the decomposition gets the other half.
        Activity child = progressMeasurer.getChildActivity(0.5);
        child.setProgress(0.2);
        child.checkStop();

        KnownEndIteratorProvider<? extends ClcObject> inputObjectsIteratorProvider = getInputObjectsIteratorProvider();

        List<Iterator<Tag>> tagIterators = new ArrayList<>();

        LinkedHashSet<String> sampleNames = new LinkedHashSet<>();
        // Feature names and count come from the first track only; the other tracks are read in
        // lockstep and must have the same tags in the same order.
        List<String> featureNames = null;
        int featureCount = 0;
        boolean featuresCounted = false;
        for (ClcObject obj : inputObjectsIteratorProvider) {
            ExpressionData et = (ExpressionData) obj;
            // Each track contributes its own fresh iterator, advanced one tag per row in the fill
            // loop.
            tagIterators.add(et.asTagProvider().getTagIterator());
            sampleNames.add(et.getName());

            if (!featuresCounted) {
                featureNames = extractFeatureNames(et);
                featureCount = featureNames.size();
                featuresCounted = true;
            }
        }

        PartialFunction<String, String> sampleGrouping = SetTheoryTools.createEmptyPartialFunction(sampleNames);

        child.setProgress(0.4);
        child.checkStop();

        // Rows are features and columns are samples while filling.
        double[][] entries = new double[featureCount][tagIterators.size()]; // I need the transpose of entries in GaussianNormalizationOfCountsData.normalizePopulationVariance
        int matrixX = 0;

        // just take the first element to figure out what "names of things can be" (genes, transcripts etc)
        ExpressionData firstTrack = (ExpressionData) IteratorTools.getFirst(ExpressionData.class, inputObjectsIteratorProvider.iterator());
        // The first track's view only picks the word used in the zero-expression messages.
        ExpressionView.View view = ExpressionView.View.valueOfName(firstTrack.getView());
        String nameOfThings = view.equals(ExpressionView.View.GENE_LEVEL) ? "genes" : (view.equals(ExpressionView.View.TRANCRIPT_LEVEL) ? "transcripts" : "features");

        // A separate iterator over the first track drives the rows; the first track's own entry in
        // tagIterators still fills column 0. The assert checks matching names only when assertions
        // are enabled, and a shorter track makes next() fail.
        Iterator<Tag> tagsFromFirst = firstTrack.asTagProvider().getTagIterator();
        while (tagsFromFirst.hasNext()) {
            Tag next = tagsFromFirst.next();
            String nextName = next.getName();
            for (int tagIteratorIndex = 0; tagIteratorIndex < tagIterators.size(); tagIteratorIndex++) {
                Tag tag = tagIterators.get(tagIteratorIndex).next();
                String name = tag.getName();
                assert name.equals(nextName);
                entries[matrixX][tagIteratorIndex] = ExpressionTagUtils.getExpression(tag);
            }
            matrixX++;
        }

        child.setProgress(0.6);
        child.checkStop();

        // Now rows are samples, as the zero-expression check and the log-CPM step expect.
        entries = MathArrayTools.transpose(entries);

        // check if samples don't have any genes expressed
        List<String> sampleNameList = new ArrayList<>(sampleNames);
        List<String> errorMessages = new ArrayList<>();
        // Example: if every value for sample S2 is 0, the message "No genes are expressed in
        // sample S2" is logged and posted, and an empty result is returned.
        if (hasSampleWithZeroExpressionValue(entries, sampleNameList, errorMessages, nameOfThings)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid data set. " + StringTools.getCountString(errorMessages.size(), "problem") + " detected:\n");
            for (String msg : errorMessages) {
                sb.append(msg);
                sb.append("\n");
                handler.postStatus(msg, this);
            }
            handler.postMessage(sb.toString(), this);
            post(OUTPUT, handler, getEmptyOutput(sampleGrouping));
            return;
        }

        // The returned array replaces entries; the samples-by-features layout is kept for the next
        // check.
        entries = HeatMapExpressionTools.logCpmNormalize(entries);

        // The normalization can produce NaN and Infinity; those must not be sent to the graphics.
        if (hasInvalidValues(entries)) {
            handler.postMessage("Invalid data set. See log for more information", this);
            post(OUTPUT, handler, getEmptyOutput(sampleGrouping));
            return;
        }

        // After variance normalization the array is transposed back, so each row is a feature and
        // each column a sample for the decomposition.
        entries = GaussianNormalizationOfCountsData.normalizePopulationVariance(entries);
        entries = MathArrayTools.transpose(entries);

        MetadataTable metadataTable = getMetadataFromInput();
        PrincipalComponent pca = new PrincipalComponent(sampleGrouping, metadataTable);
        tom.registerClcObject(pca);
        pca.startNoUndoBlock();
        pca.setName(getName());

        child.setProgress(0.8);
        child.checkStop();

        // n is the sample count, and m equals it because columns are samples; p is the feature
        // count.
        int n = tagIterators.size();
        int m = entries[0].length;
        int p = entries.length;
        // The matrix gets at least as many rows as columns. Example: 3 features and 5 samples give
        // a 5x5 matrix whose rows 3 and 4 stay zero from the padding loop.
        Matrix dataMatrix = new SimpleMatrix(Math.max(p, m), m);
        int w = 0;
        for (double[] data : entries) {
            dataMatrix.setRow(w++, data);
        }
        while (w < m) {
            dataMatrix.setRow(w++, new double[m]);
        }

        // The remaining half of the progress goes to the decomposition.
        SingularValueDecomposition svd = new SingularValueDecomposition(dataMatrix, progressMeasurer.getChildActivity(0.5));

        Matrix mV = svd.getV();
        double[] s = svd.getSingularValues();

        // The score of sample j on component i is s[i] times V[j][i]; each list entry holds one
        // component's scores for all n samples.
        List<double[]> projections = new ArrayList<>(n);
        for (int i = 0; i < s.length; i++) {
            double[] projectionsForPC = new double[n];
            for (int j = 0; j < n; j++) {
                projectionsForPC[j] = s[i] * mV.getEntry(j, i);
            }
            projections.add(projectionsForPC);
        }

        double[] eigenvalues = new double[s.length];
        for (int i = 0; i < s.length; i++) {
            // Squared singular value over n - 1 gives the variance along each component; example:
            // s = 4 with 5 samples gives 16 / 4 = 4.
            eigenvalues[i] = s[i] * s[i] / (n - 1);
        }

        pca.setFeatureNames(featureNames.toArray(String[]::new));
        pca.setEigenvalues(eigenvalues);
        // Columns of U hold feature loadings, matching the feature names set above.
        pca.setEigenvectors(svd.getU().getEntries());
        // The identity permutation keeps samples in input order in the projection plot.
        pca.setProjectionPlotPermutation(PermutationTools.getIdentityPermutation(n));
        pca.setProjectionScatterPlotData(projections);

        child.setProgress(1.0);
        child.checkStop();

        double norm = 0;
        // The sum of squared singular values is the total variance used to scale the scree values.
        for (int i = 0; i < s.length; i++) {
            norm += s[i] * s[i];
        }
        double[] screePlotXdata = new double[n];
        double[] screePlotYdata = new double[n];
        // Each scree point is a component's share of the total; example: s = [3, 1] gives norm 10
        // and y values 0.9 and 0.1 at x = 1 and 2.
        for (int i = 0; i < n; i++) {
            screePlotXdata[i] = (i + 1);
            screePlotYdata[i] = s[i] * s[i] / norm;
        }

        pca.setScreePlotXdata(screePlotXdata);
        pca.setScreePlotYdata(screePlotYdata);

        // History is attached before the no-undo block ends, together with the other changes.
        HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(pca, this);
        pca.addHistory(historyEntry);
        pca.endNoUndoBlock();
        // Deregistered before posting, so the finally block's disposeAll does not cover the posted
        // result.
        tom.deregisterClcObject(pca);

        post(OUTPUT, handler, pca);
    }

    /**
     * Builds the placeholder posted for a single sample or invalid data: all plot data is null,
     * the permutation is sized by the metadata row count, and the history comment is "No data". It
     * is never registered with the temporary object manager.
     */
    private PrincipalComponent getEmptyOutput(PartialFunction<String, String> sampleGrouping) {

        MetadataTable metadataTable = getMetadataFromInput();
        PrincipalComponent pca = new PrincipalComponent(sampleGrouping, metadataTable);
        pca.startNoUndoBlock();
        pca.setFeatureNames(null);
        pca.setEigenvalues(null);
        pca.setEigenvectors(null);
        pca.setScreePlotXdata(null);
        pca.setScreePlotYdata(null);
        pca.setProjectionScatterPlotData(null);
        pca.setProjectionPlotPermutation(PermutationTools.getIdentityPermutation(metadataTable.rowCount()));
        pca.setName(getName());
        HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(pca, this);
        historyEntry.setComment("No data");
        pca.addHistory(historyEntry);
        pca.endNoUndoBlock();

        return pca;
    }

    /**
     * Makes one full pass over a fresh tag iterator, so feature names keep the track's tag order.
     */
    private List<String> extractFeatureNames(ExpressionData et) {
        List<String> featureNames = new ArrayList<>();
        for (Iterator<Tag> iterator = et.asTagProvider().getTagIterator(); iterator.hasNext(); ) {
            Tag tag = iterator.next();
            featureNames.add(tag.getName());
        }
        return featureNames;
    }

    /**
     * Collects every input into a list and takes a metadata snapshot for them through the lookup
     * built from metadataLookupSource.
     */
    private MetadataTable getMetadataFromInput() {
        KnownEndIteratorProvider<? extends ClcObject> iteratorProvider = getInputObjectsIteratorProvider();
        List<ClcObject> objects = new ArrayList<>(iteratorProvider.size());
        for (ClcObject o : iteratorProvider) {
            objects.add(o);
        }
        MetadataLookup metadataLookup = MetadataLookupSettableHelper.getMetadataLookup(metadataLookupSource, getApplicationContext(), objects);
        return MetadataSnapshotTools.getMetadata(metadataLookup, objects);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return "principal_component_for_rna_seq";
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new PrincipalComponentAnalysisAlgoParameters(parameters);
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters result = super.createNewDefaultParameterObject();
        new PrincipalComponentAnalysisAlgoParameters(result).setToDefault();
        return result;
    }

    /**
     * Allow the user to choose on GUI layer, a MetadataSource to use instead of the one
     * from the input.
     *
     * @param metadataLookupSource
     */
    @Override
    public void setMetadataLookupSource(MetadataLookupSource metadataLookupSource) {
        this.metadataLookupSource = metadataLookupSource;
    }

    /**
     * Expects rows to be samples, with sampleNames in the same order. It checks every row rather
     * than stopping at the first bad one, adding one message per all-zero row. Example: rows [0,
     * 0] and [0, 5] give one message for the first sample and return true.
     */
    private static boolean hasSampleWithZeroExpressionValue(double[][] array, List<String> sampleNames, List<String> errorMessages, String nameOfThings) {
        boolean errorLogged = false;
        for (int i = 0; i < array.length; i++) {
            double[] expressionValuesForSample = array[i];
            boolean foundExpression = false;
            for (double expressionValueForGene : expressionValuesForSample) {
                if (expressionValueForGene != 0) {
                    foundExpression = true;
                    break;
                }
            }
            if (!foundExpression) {
                String message = "No " + nameOfThings + " are expressed in sample " + sampleNames.get(i);
                LOGGER.error(message);
                errorMessages.add(message);
                errorLogged = true;
            }
        }
        return errorLogged;
    }

    /**
     * Scans column by column, needs at least one row because it reads entries[0], and returns true
     * at the first NaN or infinite value.
     */
    private boolean hasInvalidValues(double[][] entries) {
        for (int j = 0; j < entries[0].length; j++) {
            for (int i = 0; i < entries.length; i++) {
                if (!Double.isFinite(entries[i][j])) {
                    return true;
                }
            }
        }
        return false;
    }
}
