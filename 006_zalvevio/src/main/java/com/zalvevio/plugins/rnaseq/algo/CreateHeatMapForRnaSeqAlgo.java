/*
 * Builds a clustered heat map from one or more expression samples. calculate reads each sample's
 * per-feature expression into a sample-by-feature matrix and converts it to z-scores. It then
 * drops features that have no expression, that give invalid z-scores or that fail the filter
 * settings, and keeps only the surviving z-score columns. createHeatMap clusters samples and
 * features with the chosen distance and linkage, and reorders the sample objects to match so
 * metadata lines up with the columns. addHistoryEntry names the result and records the skipped
 * features before it is posted, while input checks run separately in checkParametersAndInput.
 */
package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableAlgo;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableHelper;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.tools.MetadataSnapshotTools;
import com.zalvevio.api.clc.math.basicstats.Distance;
import com.zalvevio.api.clc.util.expression.ExpressionTagUtils;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.genomics.base.rnaseq.heatmap.HeatMapExpressionTools;
import com.zalvevio.api.main.base.data.experiment.Axis;
import com.zalvevio.api.main.base.data.experiment.Clustering;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.clustering.Linkage;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@Exclusive
public class CreateHeatMapForRnaSeqAlgo extends Algo implements DefaultPermissionController, MetadataLookupSettableAlgo {
    /**
     * The name, class key and version constants are what getName, getClassKey and getVersion
     * return.
     */
    public static final String NAME = "Create Heat Map for RNA-Seq";
    public static final String CLASSKEY = "create_heatmap_for_rnaseq";
    public static final double VERSION = 1.5;
    public static long algoVersionUID = -5655772326385793137L;

    /**
     * Accepts at least one expression data object; each one is later cast to TagProviderObject in
     * getInputAsSamples, so any input that is not one fails there with a ClassCastException.
     */
    public static final ChannelDescription<ExpressionData> INPUT = new ChannelDescription<>("Expression Data", "Input samples",
            ExpressionData.class, "input_samples", Multiplicity.AT_LEAST_ONE);
    public static final ChannelDescription<HeatMap> OUTPUT = new ChannelDescription<>("Heat Map", "Output heat map", HeatMap.class,
            "output_heat_map");

    /**
     * Set only through setMetadataLookupSource and read in getMetadata when the metadata table of
     * the finished heat map is built.
     */
    private MetadataLookupSource metadataLookupSource;

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException {
        progressMeasurer.setProgress(0.0);
        progressMeasurer.checkStop();

        setCurrentActivity("Starting");


        // Parameters are interpreted once here and passed down to filtering and clustering;
        // getClustering builds its own interpreter from the same stored parameters.
        CreateHeatMapForRnaSeqParameters parameters = (CreateHeatMapForRnaSeqParameters) getInterpreter(getParameters());

        List<TagProviderObject> input = getInputAsSamples();
        // Feature names come from the first sample only, and column j of every row below is
        // labelled with names.get(j), so all samples are taken to list their features in the same
        // order.
        List<String> names = input.get(0).asTagProvider().getNames();
        handler.postStatus("Started with " + names.size() + " features", this);

        // Rows are samples and columns are features, e.g. 3 samples of 20000 features give a 3 x
        // 20000 matrix.
        double[][] originalValues = getOriginalValues(input);
        progressMeasurer.checkStop();
        progressMeasurer.setProgress(0.05); // 5%

        // z-scores for clustering, one row per sample
        setCurrentActivity("Normalizing");

        // The raw matrix is kept alongside the z-scores because the no-expression check and the
        // parameter filters read originalValues while clustering uses zValues.
        double[][] zValues = HeatMapExpressionTools.normalize(originalValues);
        progressMeasurer.setProgress(0.10); // 10%

        OutputHandlerAsMessageHandler messageHandler = new OutputHandlerAsMessageHandler(handler, this);
        // Filled during filtering with the indices of dropped features; the LinkedHashSet holds
        // each index once, in the order it was first skipped, and skippedNames below keeps that
        // order.
        Set<Integer> skippedFeatures = new LinkedHashSet<>();

        // now perform the filtering (utilizing previously computed values when needed)
        List<Integer> keptFeatures = performFiltering(parameters, input, originalValues, zValues, messageHandler, skippedFeatures);

        // keep the subset of z-scores for selected features
        double[][] sampleValues = Arrays.stream(zValues)
                .map(zRow -> keptFeatures.stream()
                        .mapToDouble(j -> zRow[j])
                        .toArray())
                .toArray(double[][]::new);

        // Kept indices map to names in the same order used to pick columns from zValues, so
        // keptNames.get(k) labels column k of sampleValues; e.g. kept indices [0, 4] turn each
        // z-score row z into {z[0], z[4]} labelled with names 0 and 4.
        List<String> keptNames = keptFeatures.stream().map(i -> names.get(i)).collect(Collectors.toList());
        List<String> skippedNames = skippedFeatures.stream().map(i -> names.get(i)).collect(Collectors.toList());

        progressMeasurer.checkStop();
        setCurrentActivity("Clustering");

        messageHandler.postStatus("Selected " + StringTools.getCountString(keptFeatures.size(), "feature") + ".");

        // The history entry is added before posting, so the heat map carries it when it reaches
        // the output channel.
        HeatMap heatMap = createHeatMap(parameters, sampleValues, input, keptNames, messageHandler);
        addHistoryEntry(heatMap, skippedNames);
        post(OUTPUT, handler, heatMap);
    }

    /**
     * Two stages share skippedFeatures: first, features with no expression in originalValues and
     * those whose z-scores are invalid for the chosen distance are added to the set; then
     * filterWithParameters applies the filter settings and returns the indices to keep.
     */
    private List<Integer> performFiltering(CreateHeatMapForRnaSeqParameters parameters, List<TagProviderObject> input, double[][] originalValues, double[][] zValues, OutputHandlerAsMessageHandler messageHandler, Set<Integer> skippedFeatures) throws AlgoException {
        // skip features with no expression or with invalid z-scores before the parameter-based filtering
        FilterUtils.filterNoExpression(originalValues, skippedFeatures, messageHandler);
        // Which z-scores count as invalid depends on the chosen distance measure, so that is
        // passed along.
        FilterUtils.filterInvalidValues(zValues, parameters.distance.get(), skippedFeatures, messageHandler);

        progressMeasurer.setProgress(0.15);

        setCurrentActivity("Filtering");
        FilterParameters filterParameters = parameters.filterParameters;
        // The parameter-based filtering reports progress through a child activity weighted 0.1.
        Activity filterActivity = progressMeasurer.getChildActivity(0.1);
        TagProvider tagProvider = input.get(0).asTagProvider();
        List<Integer> keptFeatures = FilterUtils.filterWithParameters(filterParameters, tagProvider, originalValues, skippedFeatures, getApplicationContext(), messageHandler, filterActivity);

        progressMeasurer.setProgress(0.25);
        return keptFeatures;
    }

    /**
     * Each row holds one expression value per tag, in the order that sample's tag iterator returns
     * them; rows are sized per sample, so samples with differing tag counts give rows of differing
     * length.
     */
    private double[][] getOriginalValues(List<TagProviderObject> input) {
        double[][] result = new double[input.size()][];

        for (int i = 0; i < input.size(); i++) {
            TagProviderObject tagProviderObject = input.get(i);
            TagProvider tagProvider = tagProviderObject.asTagProvider();

            List<Double> values = new ArrayList<>();
            Iterator<Tag> tagIterator = tagProvider.getTagIterator();
            while (tagIterator.hasNext()) {
                Tag tag = tagIterator.next();
                double expression = ExpressionTagUtils.getExpression(tag);
                values.add(expression);
            }

            // Unboxes the collected values into a primitive row.
            double[] doubles = new double[values.size()];
            for (int j = 0; j < values.size(); j++) {
                doubles[j] = values.get(j);

            }
            result[i] = doubles;
        }

        return result;
    }

    private HeatMap createHeatMap(CreateHeatMapForRnaSeqParameters parameters, double[][] sampleValues, List<TagProviderObject> sampleObjects,
                                  List<String> featureNames, MessageHandler handler)
            throws InterruptedException, AlgoWarningException {
        // Clustering needs at least two samples and two features; with only one input sample, or
        // at most one kept feature, a message is posted and an empty heat map is returned, which
        // still gets a history entry and is posted.
        if (sampleObjects.size() <= 1) {
            handler.postMessage("There are " + sampleObjects.size() + " samples left to cluster. All other samples contain +/- Infinity or NaN values or have zero variance, and are therefore ignored from clustering.");
            return createEmptyHeatMap();
        } else if (featureNames.size() <= 1) {
            handler.postMessage("There are " + featureNames.size() + " features left to cluster. All other features contain +/- Infinity or NaN values or have zero variance, and are therefore ignored from clustering.");
            return createEmptyHeatMap();
        }

        // Sample names follow input order, matching the rows of sampleValues.
        List<String> sampleNames = sampleObjects.stream().map(ClcObject::getName).collect(Collectors.toList());

        // Clustering reports progress through a child activity weighted 0.6, the largest share
        // used in this class.
        Activity permuteActivity = progressMeasurer.getChildActivity(0.6);
        // The returned permutations carry the clustered order and tree for each axis; their rows
        // are features and their columns are samples, which is how they are handed to the builder
        // below.
        HeatMapExpressionTools.HeatMapPermutations permutations = HeatMapExpressionTools.permuteForHeatMap(sampleValues, sampleNames, featureNames, parameters.linkage.get(), parameters.distance.get(), permuteActivity);
        List<String> permutedFeatureNames = permutations.getRowNames();
        int[] featureTree = permutations.getRowTree();
        List<String> permutedSampleNames = permutations.getColumnNames();
        int[] sampleTree = permutations.getColumnTree();
        double[][] heatMapValues = permutations.getPerRowValues();
        Clustering clustering = getClustering();
        // Sample objects are reordered by the same column permutation, so the metadata table
        // follows the heat map's column order.
        List<TagProviderObject> permutedSampleObjects = permutations.getColumnsPermutation().getPermuted(sampleObjects);
        MetadataTable metadata = getMetadata(permutedSampleObjects);

        ExperimentFactory ef = ExperimentFactory.getInstance();
        HeatMap hp = ef.createHeatMapBuilder()
                .rowObjects(permutedFeatureNames)
                .rowTree(featureTree)
                .columnObjects(permutedSampleNames)
                .columnTree(sampleTree)
                .values(heatMapValues)
                .clustering(clustering)
                .metadataTable(metadata)
                .finish();

        return hp;
    }

    /**
     * The empty heat map sets no trees, clustering or metadata.
     */
    private HeatMap createEmptyHeatMap() {
        return ExperimentFactory.getInstance().createHeatMapBuilder()
                .rowObjects(Collections.emptyList())
                .columnObjects(Collections.emptyList())
                .values(new double[0][0])
                .finish();
    }

    protected String getValueProvidersName() {
        return "features";
    }

    /**
     * Presized from the known input count; each object is cast to TagProviderObject.
     */
    private final List<TagProviderObject> getInputAsSamples() {
        KnownEndIteratorProvider<? extends ClcObject> iteratorProvider = getInputObjectsIteratorProvider();
        List<TagProviderObject> objects = new ArrayList<>(iteratorProvider.size());
        for (ClcObject o : iteratorProvider) {
            objects.add((TagProviderObject) o);
        }
        return objects;
    }

    /**
     * Resolves a metadata lookup for the given samples from metadataLookupSource and the
     * application context, then takes a snapshot of it in the order of the list passed in.
     */
    private final MetadataTable getMetadata(List<TagProviderObject> input) {
        MetadataLookup metadataLookup = MetadataLookupSettableHelper.getMetadataLookup(metadataLookupSource, getApplicationContext(),
                input);
        return MetadataSnapshotTools.getMetadata(metadataLookup, input);
    }

    /**
     * Records how the heat map was clustered: both axes, normalized data, and the distance and
     * linkage read from a fresh interpreter over the stored parameters, which are the same values
     * createHeatMap used.
     */
    private final Clustering getClustering() {
        CreateHeatMapForRnaSeqParameters parameters = new CreateHeatMapForRnaSeqParameters(getParameters());
        return Clustering.of(getAxis(), SampleData.NORMALIZED, parameters.distance.get(), parameters.linkage.get());
    }

    /**
     * Collects the name of every feature in the track, chromosome by chromosome in the genome's
     * order and, within each one, in cursor order.
     */
    static final List<String> getNamesFromFeatureTrack(FeatureTrack ft) {
        List<String> names = new ArrayList<String>();
        for (Chromosome chr : ft.getGenome().getChromosomes()) {
            TrackCursor<Feature> t = ft.getTracklet(chr).getCursor();

            while (t.hasNext()) {
                names.add(t.next().get().getName());
            }

        }
        return names;
    }


    /**
     * The rename, the history entry and the dirty flag are set inside a no-undo block so they do
     * not become undoable steps; the skipped feature names are added to the enriched entry before
     * it is attached.
     */
    private final void addHistoryEntry(HeatMap heatMap, Collection<String> skippedFeatures) {
        heatMap.startNoUndoBlock();
        heatMap.setName("Heat Map for RNA-Seq");

        HistoryEntry entry = AlgoHistoryTools.createEnrichedEntry(heatMap, this);
        FilterUtils.addFilteredFeaturesToHistoryEntry(skippedFeatures, entry);
        heatMap.addHistory(entry);

        heatMap.setDirty(true);
        heatMap.endNoUndoBlock();
    }

    /**
     * Both rows and columns are clustered.
     */
    private final Axis getAxis() {
        return Axis.BOTH;
    }

    @Override
    protected final AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        // calculate and checkParametersAndInput both cast this result to
        // CreateHeatMapForRnaSeqParameters, so it must keep returning that type.
        return new CreateHeatMapForRnaSeqParameters(parameters);
    }

    /**
     * Registers one input channel built from INPUT and one output channel built from OUTPUT.
     */
    public CreateHeatMapForRnaSeqAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        // add input and output channels
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public final String getName() {
        return NAME;
    }

    @Override
    public final String getClassKey() {
        return CLASSKEY;
    }

    @Override
    public final double getVersion() {
        return VERSION;
    }

    /**
     * Runs the base checks, then gathers problems from the filter settings and from
     * ExpressionTrackValidatorTools into a local list and copies each one into problems; nothing
     * is thrown here.
     */
    @Override
    public final void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);

        setCurrentActivity("Validating input");
        List<String> probs = new ArrayList<>();

        List<ClcObject> inputs = new ArrayList<>();
        // The inputs are copied into a list because both validators below take a list.
        for (ClcObject obj : getInputObjectsIteratorProvider()) {
            inputs.add(obj);
        }

        CreateHeatMapForRnaSeqParameters p = (CreateHeatMapForRnaSeqParameters) getInterpreter(getParameters());

        FilterParameters.checkParametersAndInput(p.filterParameters, inputs, probs, getApplicationContext());
        ExpressionTrackValidatorTools.verifyInput(inputs, probs, 1);

        for (String s : probs) {
            problems.put(s);
        }

    }

    @Override
    public void setMetadataLookupSource(MetadataLookupSource metadataLookupSource) {
        this.metadataLookupSource = metadataLookupSource;
    }
}
