/*
 * Clusters the features of one or more expression inputs with K-medoids and posts the result as a
 * ClusteringCollection. calculate first splits the inputs into conditions (one group of all
 * inputs, or one group per metadata value of the repeat category), then filters features once over
 * all inputs, recording the removed indices. Then, for each condition, it normalizes that
 * condition's samples, averages them per sample group, clusters the kept features and adds one
 * clustering group to a shared builder. Feature and sample-group references are cached in maps
 * shared by all conditions, so each name is registered with the builder once. Filtering takes 1/(1
 * + conditions) of the progress and each condition an equal share of the rest.
 */
package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableAlgo;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableHelper;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForColumnException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForObjectException;
import com.zalvevio.api.clc.math.basicstats.Distance;
import com.zalvevio.api.clc.util.expression.ExpressionTagUtils;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.genomics.base.rnaseq.heatmap.HeatMapExpressionTools;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringCollection;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringCollectionBuilder;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringCollectionBuilder.ClusterBuilder;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringCollectionBuilder.ClusterValueDomainItemReference;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringCollectionBuilder.ClusteringFeatureReference;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringCollectionBuilder.ClusteringGroupBuilder;
import com.zalvevio.api.main.base.data.experiment.clustering.Cluster;
import com.zalvevio.api.main.base.data.experiment.clustering.ClusterElement;
import com.zalvevio.api.main.base.data.experiment.clustering.KMedoidsClustering;
import com.zalvevio.genomics.base.algo.rnaseq.rna.TsvMetadataLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A non-exclusive algorithm with one input channel and one output channel. Metadata for grouping
 * comes either from a TSV key in the parameters or from the lookup source injected through
 * setMetadataLookupSource.
 */
@NonExclusive
public class KMedoidsForRnaSeqAlgo extends Algo implements DefaultPermissionController, MetadataLookupSettableAlgo {

	public static final String NAME = "Create K-medoids Clustering for RNA-Seq";

	/**
	 * Progress weights that are divided by a local total before use. In filterFeatures the total
	 * is 0.05 + 0.15 + 0.2 = 0.4, so extraction gets 0.125, normalization 0.375 and filtering 0.5.
	 * In clusterPerCondition the total is 0.05 + 0.15 + 0.8 = 1.0, so the weights are used as they
	 * are.
	 */
	private static final double NORMALIZE_EXPRESSION_VALUES_FRACTION = 0.15;
	private static final double EXTRACT_EXPRESSION_VALUES_FRACTION = 0.05;
	private static final double CLUSTER_FRACTION = 0.8;
	private static final double FILTER_BY_PARAMETERS_FRACTION = 0.2;

	public static final double VERSION = 1.0;
	public static long algoVersionUID = -3416316915798575504L;

	/**
	 * Accepts at least one expression data object; each is later read as a TagProviderObject.
	 */
	public static final ChannelDescription<ExpressionData> INPUT = new ChannelDescription<>(
			"Expression Data", "Input samples", ExpressionData.class,
			"input_samples", Multiplicity.AT_LEAST_ONE);
	public static final ChannelDescription<ClusteringCollection> OUTPUT = new ChannelDescription<>(
			"Clustering", "Output clustering", ClusteringCollection.class,
			"output_clustering");
	public static final String TAG = "K-means medoids";
	/**
	 * Set as the clustering group property when no repeat category key is chosen.
	 */
	public static final String CLUSTERING_GROUP_PROPERTY_WHEN_NO_REPEAT = "No repeats";
	/**
	 * Name of the single condition that holds every input when there is no repeat category.
	 */
	public static final String CLUSTERING_GROUP_NAME_WHEN_NO_REPEAT = "Clusters";
	/**
	 * Set as the values domain group property when no category key is chosen, in which case each
	 * sample forms its own column.
	 */
	public static final String VALUES_DOMAIN_CAPTION_WHEN_NO_GROUPING = "Samples";
	/**
	 * Features caption used when the first expression view reports "Default", or when no input is
	 * an ExpressionView.
	 */
	public static final String FEATURE_TYPE_OTHER = "Features";

	/**
	 * Null until set; getMetadataLookup hands it to the helper only when no TSV metadata key is
	 * given.
	 */
	private MetadataLookupSource metadataLookupSource;

	/**
	 * Registers exactly one input channel and one output channel, matching INPUT and OUTPUT.
	 */
	public KMedoidsForRnaSeqAlgo(final ApplicationContext applicationContext) {
		super(applicationContext);

		addInputChannel(INPUT.createDefaultInputChannel());
		addOutputChannel(OUTPUT.createDefaultOutputChannel());
	}

	@Override
	public final String getName() {
		return NAME;
	}

	@Override
	public final String getClassKey() {
		return "create_kmedoids_for_rnaseq";
	}

	@Override
	public final double getVersion() {
		return VERSION;
	}

	@Override
	protected final KMedoidsForRnaSeqParameters getInterpreter(final AlgoParameters parameters) {
		return new KMedoidsForRnaSeqParameters(parameters);
	}

	@Override
	public void setMetadataLookupSource(final MetadataLookupSource metadataLookupSource) {
		this.metadataLookupSource = metadataLookupSource;
	}

	/**
	 * Validates the filter parameters and the inputs, and checks metadata only when a category or
	 * repeat key is set. Messages are gathered locally and then copied into the caller's target.
	 */
	@Override
	public final void checkParametersAndInput(final Target<String> problems) {
		super.checkParametersAndInput(problems);
		setCurrentActivity("Validating input");
		List<String> probs = new ArrayList<>();
		List<ClcObject> inputs = new ArrayList<>();
		for (ClcObject obj : getInputObjectsIteratorProvider()) {
			inputs.add(obj);
		}
		KMedoidsForRnaSeqParameters p = getInterpreter(
				getParameters());
		FilterParameters.checkParametersAndInput(p.filterParameters, inputs, probs, getApplicationContext());
		ExpressionTrackValidatorTools.verifyInput(inputs, probs, 1);
		// Metadata associations are validated only when at least one grouping key is set, because
		// ungrouped runs never query metadata.
		if (!p.categoryKey.getAll().isEmpty() || !p.repeatCategoryKey.getAll().isEmpty()) {
			final Optional<String> missingMetadataMessage = KMedoidsForRnaSeqParameters.validateMetadataAssociations(inputs.toArray(ClcObject[]::new),
					p.metadataKey, getApplicationContext());
			missingMetadataMessage.ifPresent(s -> probs.add(s));
		}

		for (String s : probs) {
			problems.put(s);
		}
	}

	/**
	 * The builder is registered with the temporary object manager as soon as it exists, so the
	 * finally block disposes of it if any step throws. It is deregistered only after finish()
	 * succeeds, so the finished clustering is not disposed before it is posted.
	 */
	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		progressMeasurer.setProgress(0.0);
		progressMeasurer.checkStop();
		setCurrentActivity("Starting");
		KMedoidsForRnaSeqParameters parameters = this.getInterpreter(getParameters());
		final List<FactorGroupStructure.Group> conditions = getInputsPerCondition(parameters);
		final TemporaryObjectManager tom = new TemporaryObjectManager();
		try {
			ClusteringCollectionBuilder builder = ClusteringCollection.begin();
			tom.registerCleanupable(builder); // Register immediately so the builder is cleaned up if something goes wrong

			builder.featuresCaption(getFeaturesCaption());
			builder.seriesValueCaption("Standard deviation of expression from mean");

			// A null repeat key means a single condition; the property then falls back to the "No
			// repeats" constant.
			String clusteringGroupProperty = parameters.repeatCategoryKey.get();
			if (clusteringGroupProperty != null) {
				builder.clusteringGroupProperty(clusteringGroupProperty);
			} else {
				builder.clusteringGroupProperty(CLUSTERING_GROUP_PROPERTY_WHEN_NO_REPEAT);
			}
			String sampleGroupProperty = parameters.categoryKey.get();
			if (sampleGroupProperty != null) {
				builder.valuesDomainGroupProperty(sampleGroupProperty);
			} else {
				builder.valuesDomainGroupProperty(VALUES_DOMAIN_CAPTION_WHEN_NO_GROUPING);
			}
			MessageHandler messageHandler = new OutputHandlerAsMessageHandler(handler, this);
			// Out-parameter that the filters fill with the indices of removed features. It is
			// sorted before mapping so the history lists names in feature order.
			Set<Integer> skippedFeatures = new HashSet<>();
			// Names are read from the first input only, so the feature indices used below are
			// treated as positions shared by every input.
			List<String> names = getFeatureNames();
			messageHandler.postStatus("Started with " + names.size() + " features");
			// With 3 conditions, filtering gets 1 / 4 = 0.25 of the progress and clustering gets
			// 0.75, which clusterPerCondition splits into 0.25 per condition.
			double filterFeaturesFraction = 1.0 / (1.0 + conditions.size());
			Activity activityFilterFeatures = progressMeasurer.getChildActivity(filterFeaturesFraction);
			List<Integer> keptFeatures = filterFeatures(skippedFeatures, messageHandler, activityFilterFeatures);
			messageHandler.postStatus("Selected " + StringTools.getCountString(keptFeatures.size(), "feature") + ".");
			List<String> keptNames = keptFeatures
					.stream()
					.map(i -> names.get(i))
					.collect(Collectors.toList());
			List<String> skippedNames = skippedFeatures
					.stream()
					.sorted()
					.map(i -> names.get(i))
					.collect(Collectors.toList());
			// Only the kept features are clustered; their names are passed in the same order so
			// that cluster ids match the rows of the gene data.
			clusterPerCondition(parameters, conditions, builder, messageHandler, keptFeatures, keptNames, progressMeasurer.getChildActivity(1.0 - filterFeaturesFraction));
			ClusteringCollection clustering = builder.finish();
			tom.deregisterCleanupable(builder);
			clustering.startNoUndoBlock();
			String name;
			if (clusteringGroupProperty != null) {
				name = "K-medoids for each " + clusteringGroupProperty;
			} else {
				name = "K-medoids";
			}
			clustering.setName(name);
			HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(this);
			FilterUtils.addFilteredFeaturesToHistoryEntry(skippedNames, historyEntry);
			clustering.addHistory(historyEntry);
			clustering.endNoUndoBlock();
			post(OUTPUT, handler, clustering);
		} finally {
			tom.disposeAll();
		}
	}

	/**
	 * Without a repeat key, returns one "Clusters" group holding every input. Otherwise it takes
	 * the groups of the chosen factor from metadata and keeps, in each group, only the samples
	 * whose object is one of this run's inputs.
	 */
	private List<FactorGroupStructure.Group> getInputsPerCondition(final KMedoidsForRnaSeqParameters parameters) throws AlgoException {
		List<TagProviderObject> allInputs = getInputs(TagProviderObject.class);
		List<TagProvider> tagProviders = allInputs.stream().map(TagProviderObject::asTagProvider).collect(Collectors.toList());

		List<FactorGroupStructure.Group> conditions = new ArrayList<>();
		if (parameters.repeatCategoryKey.get() == null) {
			FactorGroupStructure.Group condition = new FactorGroupStructure.Group(CLUSTERING_GROUP_NAME_WHEN_NO_REPEAT, tagProviders);
			conditions.add(condition);
		} else {
			// Metadata can describe objects that are not inputs, which is why each group's samples
			// are checked against allInputs.
			final MetadataLookup metadataLookup = getMetadataLookup(parameters);
			List<String> userChosenFactors = List.of(parameters.repeatCategoryKey.get());
			final List<FactorGroupStructure.Group> availableGroups = getAvailableGroups(tagProviders, metadataLookup, userChosenFactors);
			for (FactorGroupStructure.Group group : availableGroups) {
				List<TagProvider> foundSamples = new ArrayList<>();
				for (TagProvider tp : group.getSamples()) {
					TagProviderObject tagProviderObject = tp.getObject();
					if (allInputs.contains(tagProviderObject)) {
						foundSamples.add(tp);
					}
				}
				conditions.add(new FactorGroupStructure.Group(group.getName(), foundSamples));
			}
		}
		return conditions;
	}

	/**
	 * Only the first ExpressionView among the inputs decides the caption; any later views are not
	 * consulted.
	 */
	private String getFeaturesCaption() {
		KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();
		while (iterator.hasNext()) {
			ClcObject object = iterator.next();
			if (object instanceof ExpressionView) {
				ExpressionView view = (ExpressionView)object;
				String viewString = view.getView();
				if ("Default".equals(viewString)) {
					return FEATURE_TYPE_OTHER;
				} else {
					return viewString;
				}
			}
		}
		return FEATURE_TYPE_OTHER;
	}

	private List<String> getFeatureNames() {
		List<String> names = getInputs(TagProviderObject.class).iterator().next().asTagProvider().getNames();
		return names;
	}

	/**
	 * Extracts raw values for all inputs, normalizes them and runs the filters, reporting progress
	 * in the 0.125 / 0.375 / 0.5 split. Returns the kept feature indices and adds the removed ones
	 * to skippedFeatures.
	 */
	private List<Integer> filterFeatures(final Set<Integer> skippedFeatures,
										 final MessageHandler handler,
										 final Activity activity) throws
			InterruptedException,
											 AlgoException
	{
		List<TagProvider> input = getAllInputs();
		TagProvider anyInput = input.get(0);
		// One row per input and one column per feature, in tag iterator order; anyInput (the first
		// input) is used for the parameter-based filters.
		double[][] originalValues = getOriginalValues(input);
		activity.checkStop();

		double total = EXTRACT_EXPRESSION_VALUES_FRACTION + NORMALIZE_EXPRESSION_VALUES_FRACTION + FILTER_BY_PARAMETERS_FRACTION;
		activity.getChildActivity(EXTRACT_EXPRESSION_VALUES_FRACTION / total).setProgress(1.0);

		setCurrentActivity("Normalizing");
		// Later code indexes the normalized matrix as [sample][feature], the same layout as the
		// raw values.
		double[][] normalized = HeatMapExpressionTools.normalize(originalValues);
		activity.getChildActivity(NORMALIZE_EXPRESSION_VALUES_FRACTION / total).setProgress(1.0);

		final FilterParameters filterParameters = getInterpreter(getParameters()).filterParameters;
		final List<Integer> keptFeatures = performFiltering(filterParameters, anyInput, originalValues, normalized, handler, skippedFeatures, activity.getChildActivity(FILTER_BY_PARAMETERS_FRACTION / total));
		return keptFeatures;
	}

	private List<TagProvider> getAllInputs() {
		List<TagProviderObject> allInputs = getInputs(TagProviderObject.class);
		List<TagProvider> tagProviders = allInputs.stream().map(TagProviderObject::asTagProvider).collect(Collectors.toList());
		return tagProviders;
	}

	/**
	 * The filters run in a fixed order: no expression on the raw values, then invalid values on
	 * the normalized values under Euclidean distance, then the user's parameter filters. Each step
	 * adds to the same skippedFeatures set, and only the last step returns the kept list.
	 */
	private List<Integer> performFiltering(final FilterParameters filterParameters,
										   final TagProvider anyInput,
										   final double[][] originalValues,
										   final double[][] logCpm,
										   final MessageHandler messageHandler,
										   Set<Integer> skippedFeatures,
										   final Activity activity) throws
			AlgoException {
		setCurrentActivity("Filtering");
		FilterUtils.filterNoExpression(originalValues, skippedFeatures, messageHandler);
		FilterUtils.filterInvalidValues(logCpm, Distance.EUCLIDIAN, skippedFeatures, messageHandler);
		// The first two filters are counted as 30% of this activity and the parameter filters as
		// the remaining 70%.
		double filterInvalidValuesFraction = 0.3;
		activity.getChildActivity(filterInvalidValuesFraction).setProgress(1.0);
		List<Integer> keptFeatures = FilterUtils.filterWithParameters(filterParameters, anyInput, originalValues, skippedFeatures, getApplicationContext(), messageHandler, activity.getChildActivity(1.0 - filterInvalidValuesFraction));
        return keptFeatures;
	}

	/**
	 * Clusters each condition separately into one clustering group of the shared builder. The two
	 * reference maps live across the whole loop so that features and sample groups appearing in
	 * several conditions are created only once.
	 */
	private void clusterPerCondition(final KMedoidsForRnaSeqParameters parameters,
									 final List<FactorGroupStructure.Group> conditions,
									 final ClusteringCollectionBuilder builder,
									 final MessageHandler messageHandler,
									 final List<Integer> keptFeatures,
									 final List<String> keptNames,
									 final Activity activity) throws
			InterruptedException,
									 AlgoException {
		Map<String, ClusteringFeatureReference> featureNameToReference = new HashMap<>();
		Map<String, ClusterValueDomainItemReference> groupNameToReference = new HashMap<>();

		// This total is 1.0, so extraction, normalization and clustering take 5%, 15% and 80% of
		// each condition's share.
		double total = EXTRACT_EXPRESSION_VALUES_FRACTION + NORMALIZE_EXPRESSION_VALUES_FRACTION + CLUSTER_FRACTION;

		int conditionsCount = conditions.size();
		for (FactorGroupStructure.Group condition : conditions) {
			Activity conditionActivity = activity.getChildActivity(1.0 / conditionsCount);

			// Extract expression values
			List<TagProvider> input = condition.getSamples();
			// Values are extracted and normalized again from this condition's samples only, so the
			// normalization sees no samples from other conditions.
			double[][] originalValues = getOriginalValues(input);
			conditionActivity.checkStop();
			conditionActivity.getChildActivity(EXTRACT_EXPRESSION_VALUES_FRACTION / total).setProgress(1.0);

			setCurrentActivity("Normalizing");
			double[][] normalized = HeatMapExpressionTools.normalize(originalValues);
			conditionActivity.getChildActivity(NORMALIZE_EXPRESSION_VALUES_FRACTION / total).setProgress(1.0);

			// Do clustering
			MapOfLists<String, Integer> groupToSampleIndices = getGroupedSampleIndices(condition.getSamples(), parameters);
			// Produces one row per kept feature and one column per sample group, so K-medoids
			// compares features by their group means.
			double[][] geneData = getGeneData(normalized, keptFeatures, groupToSampleIndices);
			conditionActivity.checkStop();

			setCurrentActivity("Clustering");
			// The requested count is capped at the number of kept features: asking for 10 clusters
			// with 6 kept features gives 6 and posts a message. A cap down to 1 or 0 posts no
			// message.
			int clusterNumber = parameters.clusterCount.get();
			clusterNumber = Math.min(clusterNumber, keptFeatures.size());
			if (clusterNumber > 1) {
				if (clusterNumber != parameters.clusterCount.get()) {
					messageHandler.postMessage("Reducing number of clusters to: " + clusterNumber);
				}
			}
			KMedoidsClustering kmedoids = new KMedoidsClustering(geneData, Distance.EUCLIDIAN);
			Activity clusteringActivity = conditionActivity.getChildActivity(CLUSTER_FRACTION / total);
			MovableObjectIterator<String> idIterator = IteratorTools.<String>getArrayIterator(keptNames
					.toArray(String[]::new));
			final List<Cluster> bestClusters = kmedoids.performKMedoids(idIterator, clusterNumber, clusteringActivity);

			// Add to builder
			List<String> groupNamesList = new ArrayList<>(groupToSampleIndices.asMap().keySet());
			List<ClusterValueDomainItemReference> sampleGroupReferencesForThisClustering = new ArrayList<>(groupNamesList.size());
			for (int i = 0; i < groupNamesList.size(); i++) {
				final String groupName = groupNamesList.get(i);
				// A sample group already registered by an earlier condition reuses its reference,
				// so the value domain holds each group name once.
				ClusterValueDomainItemReference sampleGroupReference = groupNameToReference.get(groupName);
				if (sampleGroupReference == null) {
					sampleGroupReference = builder.beginValueDomainItem().name(groupName).finishValueDomainItem();
					groupNameToReference.put(groupName, sampleGroupReference);
				}
				sampleGroupReferencesForThisClustering.add(sampleGroupReference);

			}
			addToBuilder(builder, featureNameToReference, groupNameToReference, sampleGroupReferencesForThisClustering, bestClusters, groupNamesList, condition.getName());
		}
	}

	/**
	 * Adds one clustering group named after the condition, then one cluster per K-medoids cluster.
	 * Each cluster first gets its feature references, registering unseen feature names globally,
	 * and then one value per (sample group, feature) taken from the element's measure array.
	 */
	private void addToBuilder(final ClusteringCollectionBuilder builder,
							  final Map<String, ClusteringFeatureReference> featureNameToReference,
							  final Map<String, ClusterValueDomainItemReference> groupNameToReference,
							  final List<ClusterValueDomainItemReference> sampleGroupReferencesForThisClustering,
							  final List<Cluster> bestClusters,
							  final List<String> groupNamesList,
							  final String conditionName)
	{
		ClusteringGroupBuilder clusteringGroupBuilder = builder.beginClusteringGroup().name(conditionName).valueDomainItems(sampleGroupReferencesForThisClustering);
		for (int clusterIndex = 0; clusterIndex < bestClusters.size(); clusterIndex++) {
			Cluster cluster = bestClusters.get(clusterIndex);
			List<ClusterElement> allElements = cluster.getAllElements();
			// All feature references are set on the cluster before any value is added, so each
			// value refers to a feature already listed in that cluster.
			ClusterBuilder clusterBuilder = clusteringGroupBuilder.beginCluster();
			List<ClusteringFeatureReference> featureReferencesForThis = new ArrayList<>(allElements.size());
			for (ClusterElement clusterElement : allElements) {
				String featureName = clusterElement.getId();
				ClusteringFeatureReference featureReference = featureNameToReference.get(featureName);
				if (featureReference == null) {
					featureReference = builder.beginFeature().name(featureName).finishFeature();
					featureNameToReference.put(featureName, featureReference);
				}
				featureReferencesForThis.add(featureReference);
			}
			clusterBuilder.features(featureReferencesForThis);
			for (ClusterElement clusterElement : allElements) {
				String featureName = clusterElement.getId();
				ClusteringFeatureReference featureReference = featureNameToReference.get(featureName);
				double[] yData = clusterElement.getArrayMeasure();
				for (int i = 0; i < groupNamesList.size(); i++) {
					String groupName = groupNamesList.get(i);
					ClusterValueDomainItemReference sampleGroupReference = groupNameToReference.get(groupName);
					// yData[i] is the mean of sample group i, in groupNamesList order. The
					// reference lookup cannot miss, because clusterPerCondition registered every
					// one of these names before calling.
					clusterBuilder.value(sampleGroupReference, featureReference, yData[i]);
				}
			}
			clusterBuilder.finishCluster();
		}
		clusteringGroupBuilder.finishGroup();
	}

	/**
	 * Builds a factor structure restricted to the single chosen factor and returns the groups of
	 * its first factor. Missing metadata for an object or a column is rethrown as an
	 * AlgoWarningException.
	 */
	private List<FactorGroupStructure.Group> getAvailableGroups(final List<TagProvider> tagProviders,
																final MetadataLookup metadataLookup,
																final List<String> userChosenFactors) throws AlgoWarningException {
		final List<FactorGroupStructure.Group> availableGroups;
		try {
			FactorGroupStructure factorGroupStructure = FactorGroupStructure.createFromTagProviders(tagProviders, metadataLookup, userChosenFactors);
			List<FactorGroupStructure.Factor> factors = factorGroupStructure.getFactors();
			FactorGroupStructure.Factor factor = factors.get(0);
			availableGroups = factor.getGroups();
		} catch (NoMetadataForObjectException | NoMetadataForColumnException noMetadata) {
			throw new AlgoWarningException(noMetadata);
		}
		return availableGroups;
	}

	/**
	 * Maps each sample-group name to the sample indices in tagProviders. Without a category key,
	 * each sample is a group named after its object. With a key, groups named in the groups
	 * parameter are added first, in that order, then the remaining metadata groups, then any
	 * samples no group claimed, each under its own name.
	 */
	private MapOfLists<String, Integer> getGroupedSampleIndices(final List<TagProvider> tagProviders,
																final KMedoidsForRnaSeqParameters parameters) throws AlgoException {
		MapOfLists<String, Integer> sampleGrouping = MapOfLists.createEmpty();
		// Example without a category key: samples A, B and C become groups A→[0], B→[1] and C→[2],
		// so each sample is its own column.
		if (parameters.categoryKey.get() == null) {
			int index = 0;
			for (TagProvider tp : tagProviders) {
				sampleGrouping.add(tp.getObject().getName(), index);
				index++;
			}
			return sampleGrouping;
		}
		List<TagProviderObject> objects = new ArrayList<>(tagProviders.size());
		for (TagProvider tp : tagProviders) {
			objects.add(tp.getObject());
		}
		// If the lookup is null, no metadata groups are added and every sample falls through to
		// its own group in the final loop.
		MetadataLookup metadataLookup = getMetadataLookup(parameters);
		Set<Integer> remainingSamples = new HashSet<>();
		for (int i = 0; i < objects.size(); i++) {
			remainingSamples.add(i);
		}
		if (metadataLookup != null) {
			final List<String> userChosenFactors = List.of(parameters.categoryKey.get());
			final List<FactorGroupStructure.Group> availableGroups = getAvailableGroups(tagProviders, metadataLookup, userChosenFactors);
			Set<FactorGroupStructure.Group> stillToBeProcessedGroups = new LinkedHashSet<>(availableGroups);
			// Example: groups ctrl = {A, C} and treat = {B} with the parameter ["treat"] gives
			// treat→[1] first, then ctrl→[0, 2]. Parameter names that match no group are ignored.
			for (String s : parameters.groups.getAll()) {
				for (FactorGroupStructure.Group group : availableGroups) {
					if (group.getName().equals(s)) {
						addToGrouping(sampleGrouping, objects, remainingSamples, group);
						stillToBeProcessedGroups.remove(group);
					}
				}
			}

			for (FactorGroupStructure.Group group : stillToBeProcessedGroups) {
				addToGrouping(sampleGrouping, objects, remainingSamples, group);
			}
		}
		// Samples that belong to no metadata group are still clustered, each as a group named
		// after its object.
		for (int i : remainingSamples) {
			String name = objects.get(i).getName();
			sampleGrouping.add(name, i);
		}
		return sampleGrouping;
	}

	/**
	 * Adds the indices of the group's samples that belong to this condition and removes them from
	 * remainingSamples. If a removal fails, that sample was already placed by another group, and a
	 * warning exception is thrown.
	 */
	private void addToGrouping(final MapOfLists<String, Integer> sampleGrouping,
							   final List<TagProviderObject> objects,
							   final Set<Integer> remainingSamples,
							   final FactorGroupStructure.Group group) throws AlgoWarningException {
		for (TagProvider tp : group.getSamples()) {
			TagProviderObject tagProviderObject = tp.getObject();
			// Samples in the group that are not among this condition's objects are skipped rather
			// than reported.
			if (objects.contains(tagProviderObject)) {
				int objectIndex = objects.indexOf(tagProviderObject);
				sampleGrouping.add(group.getName(), objectIndex);
				if (!remainingSamples.remove(objectIndex)) {
					throw new AlgoWarningException(objects.get(objectIndex).getName() + " is associated with two metadata groups.");
				}
			}
		}
	}

	/**
	 * For each kept feature, in list order, averages the normalized values of each group's
	 * samples. Example: a feature with values 1.0 and 3.0 in the two samples of a group gets 2.0
	 * in that group's column.
	 */
	private double[][] getGeneData(
			final double[][] logCpm,
			final List<Integer> indexes,
			final MapOfLists<String, Integer> groupToSampleIndices) {
		final int groupCount = groupToSampleIndices.asMap().size();
		final int featureCount = indexes.size();
		final double[][] geneData = new double[featureCount][groupCount];
		int outputFeatureIndex = 0;
		for (final int feature : indexes) {
			int groupIndex = 0;
			// Group columns follow the map's iteration order, which addToBuilder assumes matches
			// its asMap().keySet() order.
			for (final Map.Entry<String, List<Integer>> nextGroup : groupToSampleIndices) {
				double average = 0.0;
				int groupSize = 0;
				for (int i : nextGroup.getValue()) {
					average += logCpm[i][feature];
					groupSize += 1;
				}
				average /= (double) groupSize;
				geneData[outputFeatureIndex][groupIndex] = average;
				groupIndex += 1;
			}
			outputFeatureIndex += 1;
		}
		return geneData;
	}

	/**
	 * Builds one row per input holding the expression of every tag in iterator order. Row lengths
	 * follow each input's tag count and are not checked against each other.
	 */
	private double[][] getOriginalValues(List<TagProvider> input) {
		double[][] result = new double[input.size()][];
		for (int i = 0; i < input.size(); i++) {
			TagProvider tagProvider = input.get(i);
			List<Double> values = new ArrayList<>();
			Iterator<Tag> tagIterator = tagProvider.getTagIterator();
			while (tagIterator.hasNext()) {
				Tag tag = tagIterator.next();
				double expression = ExpressionTagUtils.getExpression(tag);
				values.add(expression);
			}
			double[] doubles = new double[values.size()];
			for (int j = 0; j < values.size(); j++) {
				doubles[j] = values.get(j);
			}
			result[i] = doubles;
		}
		return result;
	}

	/**
	 * A TSV metadata key takes precedence; otherwise the lookup comes from the injected source,
	 * using the metadata key parameter.
	 */
	private MetadataLookup getMetadataLookup(KMedoidsForRnaSeqParameters parameters) throws AlgoException {
		ApplicationContext ac = getApplicationContext();
		if (parameters.metadataTsvKey.get() != null) {
			return new TsvMetadataLookup(parameters.metadataTsvKey.get());
		}
		return MetadataLookupSettableHelper.getMetadataLookup(metadataLookupSource, parameters.metadataKey, ac);
	}

}
