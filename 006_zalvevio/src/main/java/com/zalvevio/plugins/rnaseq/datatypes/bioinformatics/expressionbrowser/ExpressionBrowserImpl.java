/*
 * Holds an expression table over features and expression tracks, with per-feature location and
 * identifier data, per-comparison statistics columns, annotation columns and per-track counts,
 * RPKMs and sample metadata. The public constructor fills the fields from an
 * ExpressionBrowserBuilder. The no-arg constructor gives empty collections that createObjectInner
 * and restoreState then fill. Serialization goes through writeReplace, which transposes the
 * per-comparison and per-track arrays into feature-major tables on an ExpressionBrowserValue2, and
 * restoreState reverses that. CPMs are not stored: the first getCpm, hashCode or equals on a track
 * runs calculateCpms, which TMM-normalizes all tracks of the enclosing browser at once and stores
 * each track's result.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.math.stats.normalization.CpmCalculator;
import com.zalvevio.api.clc.math.stats.normalization.TmmNormalization;
import com.zalvevio.api.clc.util.model.BulkListSelectionModel;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowserBaseTableModel;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.rnaseq.ExpressionBrowserValue2;
import com.zalvevio.data.bioinformatics.rnaseq.ExpressionBrowserValueIF;
import com.zalvevio.data.framework.CLCObjectImplValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.Icon;

public final class ExpressionBrowserImpl extends AbstractClcObject implements ExpressionBrowser, Replaceable {

	/**
	 * Shared sentinel for a missing metadata value: isUnknown compares by identity, so only this
	 * instance counts as unknown, not another MetadataValueImpl that also has the name "Unknown".
	 */
	public static final MetadataValue UNKNOWN = new MetadataValueImpl("Unknown");

	private static final long serialVersionUID = 1L;

	private static final String CLASS_KEY = "expression_browser";

	/**
	 * names, chromosomes, regions and identifiers are parallel lists that share the feature index,
	 * and names.size() is the feature count used to size every per-feature array in this class.
	 */
	private final List<String> names;

	private final List<Chromosome> chromosomes;

	private final List<Region> regions;

	private final List<ClcKeyValue> identifiers;

	/**
	 * Each comparison holds one value per feature in each of its statistics arrays, indexed like
	 * names.
	 */
	private final List<StatisticalComparisonInfoImpl> statisticalComparisonInfos;

	private final Map<String, Class<?>> annotationNameToClass;

	/**
	 * Maps each annotation name to one value per feature; the no-arg constructor uses a
	 * LinkedHashMap, so key order, and with it the annotation index, follows insertion order.
	 */
	private final Map<String, List<Object>> annotationNameToValues;

	/**
	 * Built from the key order of annotationNameToValues on the first call to getAnnotationNames
	 * and reused afterwards; being transient, it is rebuilt after deserialization.
	 */
	private transient List<String> annotationNames; // = null lazily initialized

	/**
	 * May be null; names the annotation that getAnnotationNamesWithValuesAndNotUsedForMatching
	 * leaves out, and it is copied by clone and serialization.
	 */
	private String annotationNameUsedForMatching;

	private ExpressionView.View expressionView;

	private final List<ExpressionTrackInfoImpl> expressionTrackInfos;

	/**
	 * Transient view state, created on first request and neither serialized nor copied into
	 * clones.
	 */
	private transient BulkListSelectionModel selection;

	private transient ExpressionBrowserBaseTableModel baseTableModel;

	/**
	 * Every final field is taken from the builder after build() has run, so the builder is the
	 * only source of the feature, comparison, annotation and track data for this constructor.
	 */
	public ExpressionBrowserImpl(
			List<ExpressionData> expressionData,
			MetadataTable metadata,
			List<StatisticalComparison> statisticalComparisons,
			Tabular annotationTable,
			AlgoMessenger algoMessenger,
			Activity activity) throws AlgoWarningException, InterruptedException {
		// ExpressionTrackInfoImpl is a non-static inner class, so track objects need an enclosing
		// ExpressionBrowserImpl; the builder receives this instance, whose calculateCpms then
		// works over this browser's tracks.
		ExpressionBrowserBuilder builder = new ExpressionBrowserBuilder(
				this,
				expressionData,
				metadata,
				statisticalComparisons,
				annotationTable,
				algoMessenger,
				activity);

		builder.build();

		this.names = builder.getNames();
		this.chromosomes = builder.getChromosomes();
		this.regions = builder.getRegions();
		this.identifiers = builder.getIdentifiers();

		this.statisticalComparisonInfos = builder.getStatisticalComparisonInfos();
		this.annotationNameToValues = builder.getAnnotationNameToValues();
		this.annotationNameToClass = builder.getAnnotationNameToClass();
		this.annotationNameUsedForMatching = builder.getAnnotationNameUsedForMatching();
		this.expressionView = builder.getExpressionView();

		this.expressionTrackInfos = builder.getExpressionTrackInfos();
	}

	/**
	 * Starts with empty, mutable collections and the DEFAULT view, so createObjectInner and
	 * restoreState can fill them with addAll and put.
	 */
	ExpressionBrowserImpl() {
		this.names = new ArrayList<>();
		this.chromosomes = new ArrayList<>();
		this.regions = new ArrayList<>();
		this.identifiers = new ArrayList<>();

		this.statisticalComparisonInfos = new ArrayList<>();
		this.annotationNameToValues = new LinkedHashMap<>();
		this.annotationNameToClass = new LinkedHashMap<>();
		this.annotationNameUsedForMatching = null;
		this.expressionView = ExpressionView.View.DEFAULT;

		this.expressionTrackInfos = new ArrayList<>();
	}

	/**
	 * Computes CPMs for every track in one pass: TMM factors come from the track-by-feature count
	 * table together with the track names, and the adjusted CPM arrays come back in track order,
	 * so cpmValues.get(i) belongs to expressionTrackInfos.get(i).
	 */
	private void calculateCpms() {
		double[][] totalCountsForAllExpressionTracks = createTotalCountsTable();
		List<Double> factors = ArrayTools.toList(TmmNormalization.getFactors(
				totalCountsForAllExpressionTracks,
				expressionTrackInfos.stream()
						.map(ExpressionTrackInfo::getName)
						.collect(Collectors.toList())));
		List<double[]> cpmValues = CpmCalculator.getTmmAdjustedCpm(
				Arrays.asList(totalCountsForAllExpressionTracks), factors);
		for (int i = 0; i < expressionTrackInfos.size(); i++) {
			ExpressionTrackInfoImpl expressionTrackInfo = expressionTrackInfos.get(i);
			expressionTrackInfo.setCpms(cpmValues.get(i));
		}
	}

	/**
	 * Rows are tracks and columns are features; with 3 tracks and 1,000 features the result is a 3
	 * x 1,000 array of each track's total counts.
	 */
	private double[][] createTotalCountsTable() {
		double[][] totalCountsForAllExpressionTracks = new double[expressionTrackInfos.size()][];
		for (int i = 0; i < expressionTrackInfos.size(); i++) {
			ExpressionTrackInfoImpl expressionTrackInfo = expressionTrackInfos.get(i);
			totalCountsForAllExpressionTracks[i] = new double[names.size()];
			for (int j = 0; j < names.size(); j++) {
				totalCountsForAllExpressionTracks[i][j] = expressionTrackInfo.getTotalCount(j);
			}
		}
		return totalCountsForAllExpressionTracks;
	}

	@Override
	public int numberOfFeatures() {
		return names.size();
	}

	@Override
	public String getFeatureName(int featureIndex) {
		return names.get(featureIndex);
	}

	public List<String> getAllFeatureNames() {
		return Collections.unmodifiableList(names);
	}

	@Override
	public Chromosome getChromosome(int featureIndex) {
		return chromosomes.get(featureIndex);
	}

	@Override
	public Region getRegion(int featureIndex) {
		return regions.get(featureIndex);
	}

	@Override
	public ClcKeyValue getIdentifier(int featureIndex) {
		return identifiers.get(featureIndex);
	}

	public boolean hasStatisticalComparisons() {
		return !statisticalComparisonInfos.isEmpty();
	}

	@Override
	public int numberOfStatisticalComparisons() {
		return statisticalComparisonInfos.size();
	}

	@Override
	public List<String> getStatisticalComparisonNames() {
		return statisticalComparisonInfos.stream().map(e -> e.getName()).collect(Collectors.toList());
	}

	@Override
	public StatisticalComparisonInfo getStatisticalComparisonInfo(int index) {
		return statisticalComparisonInfos.get(index);
	}

	public List<StatisticalComparisonInfo> getStatisticalComparisonInfos() {
		return Collections.unmodifiableList(statisticalComparisonInfos);
	}

	public boolean hasAnnotations() {
		return !annotationNameToValues.isEmpty();
	}

	@Override
	public int numberOfAnnotations() {
		return annotationNameToValues.size();
	}

	/**
	 * Index follows the cached key order of getAnnotationNames.
	 */
	@Override
	public String getAnnotationName(int annotationIndex) {
		return getAnnotationNames().get(annotationIndex);
	}

	@Override
	public List<String> getAnnotationNames() {
		if (annotationNames == null) {
			annotationNames = new ArrayList<>(annotationNameToValues.keySet());
		}
		return annotationNames;
	}

	String getAnnotationNameUsedForMatching() {
		return annotationNameUsedForMatching;
	}

	/**
	 * Keeps annotations that are not the matching annotation and have at least one usable value;
	 * for example values [null, "", "x"] are kept, while [null, ""] are dropped.
	 */
	public List<String> getAnnotationNamesWithValuesAndNotUsedForMatching() {
		List<String> annotationNamesWithValues = new ArrayList<>();
		for (var annotationNameAndValues : annotationNameToValues.entrySet()) {
			String annotationName = annotationNameAndValues.getKey();
			List<Object> values = annotationNameAndValues.getValue();
			if ( !annotationName.equals(annotationNameUsedForMatching) && hasAnyNonNullOrEmptyValue(values) ) {
				annotationNamesWithValues.add(annotationName);
			}
		}
		return annotationNamesWithValues;
	}

	private boolean hasAnyNonNullOrEmptyValue(List<?> values) {
		// A non-null value that is not a String always counts as present; a String counts only if
		// Null.isEmpty reports it non-empty.
		return values.stream().anyMatch(v -> v != null && (!(v instanceof String) || !Null.isEmpty((String) v)) );
	}

	@Override
	public Class<?> getAnnotationColumnClass(int annotationColumnIndex) {
		// Resolves the column index to its name through the cached name order, then looks up the
		// stored class for that name.
		return annotationNameToClass.get(getAnnotationName(annotationColumnIndex));
	}

	@Override
	public Object getAnnotationValue(int featureIndex, String annotation) {
		// The annotation must be a key of annotationNameToValues; otherwise get returns null and
		// the chained get throws a NullPointerException.
		return annotationNameToValues.get(annotation).get(featureIndex);
	}

	@Override
	public int numberOfExpressionTracks() {
		return expressionTrackInfos.size();
	}

	public List<String> getExpressionTrackNames() {
		return expressionTrackInfos.stream().map(e -> e.getName()).collect(Collectors.toList());
	}

	@Override
	public ExpressionTrackInfo getExpressionTrackInfo(int index) {
		return expressionTrackInfos.get(index);
	}

	@Override
	public List<ExpressionTrackInfo> getExpressionTrackInfos() {
		return Collections.unmodifiableList(expressionTrackInfos);
	}

	public int getIndexOfExpressionTrack(ExpressionTrackInfo expressionTrack) {
		// indexOf uses the argument's equals, which for an ExpressionTrackInfoImpl compares
		// contents including CPMs, so this call can trigger CPM calculation; it returns -1 when no
		// track matches.
		return expressionTrackInfos.indexOf(expressionTrack);
	}

	@Override
	public ExpressionView.View getExpressionView() {
		return expressionView;
	}

	public boolean hasMetadata() {
		return !getAllMetadataGroups().isEmpty();
	}

	/**
	 * Metadata groups come from the first track alone, so they describe every track only if all
	 * tracks share the same groups; with no tracks the list is empty and hasMetadata returns
	 * false.
	 */
	public List<MetadataGroup> getAllMetadataGroups() {
		if (!expressionTrackInfos.isEmpty()) {
			return Collections.unmodifiableList(expressionTrackInfos.get(0).getMetadataGroups());
		}
		return Collections.emptyList();
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	@Override
	public String getTypeName() {
		return "Expression Browser";
	}

	@Override
	public String getSizeDescription() {
		// The annotation part counts at most one resource: 1 when any annotation column exists and
		// 0 otherwise, not the number of columns.
		return
				StringTools.getCountString(this.names.size(), "feature", "%,d") + ", " +
				StringTools.getCountString(this.expressionTrackInfos.size(), "expression track", "%,d") + ", " +
				StringTools.getCountString(this.statisticalComparisonInfos.size(), "statistical comparison", "%,d") + ", " +
				StringTools.getCountString(this.hasAnnotations() ? 1L : 0L, "annotation resource", "%,d");
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("clcobjects/expression_experiment_16_n_p.png");
	}

	@Override
	public ExpressionBrowserBaseTableModel getTableModel() {
		// Created on first call; after deserialization or cloning the transient field is null and
		// a new model is made here.
		if (this.baseTableModel == null) {
			this.baseTableModel = new ExpressionBrowserBaseTableModelImpl(this);
		}
		return this.baseTableModel;
	}

	public BulkListSelectionModel getSelectionModel() {
		if (selection == null) {
			selection = new BulkListSelectionModel();
		}
		return selection;
	}

	@Override
	protected boolean sameContentsAsInner(AbstractClcObject o) {
		ExpressionBrowserImpl other = (ExpressionBrowserImpl) o;
		// The cheap size checks come first and short-circuit the element-wise comparisons;
		// comparing expressionTrackInfos calls track equals, which computes CPMs on both browsers
		// if they have not been set yet.
		return
				this.names.size() == other.names.size() &&
				this.statisticalComparisonInfos.size() == other.statisticalComparisonInfos.size() &&
				this.annotationNameToValues.size() == other.annotationNameToValues.size() &&
				this.expressionTrackInfos.size() == other.expressionTrackInfos.size() &&
				names.equals(other.names) &&
				chromosomes.equals(other.chromosomes) &&
				regions.equals(other.regions) &&
				identifiers.equals(other.identifiers) &&
				expressionView.equals(other.expressionView) &&
				Null.equals(annotationNameUsedForMatching, other.annotationNameUsedForMatching) &&
				statisticalComparisonInfos.equals(other.statisticalComparisonInfos) &&
				annotationNameToValues.equals(other.annotationNameToValues) &&
				expressionTrackInfos.equals(other.expressionTrackInfos);
	}

	/**
	 * Gives the clone its own lists and per-annotation value lists, but the statistics and count
	 * arrays inside comparison and track infos are shared by reference with this object; the table
	 * and selection models are left for the clone to create lazily.
	 */
	protected ClcObject createObjectInner() {
		ExpressionBrowserImpl clone = new ExpressionBrowserImpl();
		super.copyFields(clone);
		//Do not care about base table model
		clone.names.addAll(names);
		clone.chromosomes.addAll(chromosomes);
		clone.regions.addAll(regions);
		clone.identifiers.addAll(identifiers);
		clone.expressionView = expressionView;
		clone.statisticalComparisonInfos.addAll(statisticalComparisonInfos.stream().map(s -> new StatisticalComparisonInfoImpl(s)).collect(Collectors.toList()));
		annotationNameToValues.keySet().forEach(a -> clone.annotationNameToValues.put(a, new ArrayList<>(annotationNameToValues.get(a))));
		clone.annotationNameUsedForMatching = annotationNameUsedForMatching;
		// clone.new binds each copied track to the clone, so a later CPM calculation on the clone
		// reads the clone's names and tracks rather than this object's.
		clone.expressionTrackInfos.addAll(expressionTrackInfos.stream().map(e -> clone.new ExpressionTrackInfoImpl(e)).collect(Collectors.toList()));
		return clone;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		ExpressionBrowserValue2 value = new ExpressionBrowserValue2();
		super.writeReplaceClcObject(value);
		// These four lists are assigned by reference, not copied.
		value.names = names;
		value.chromosomes = chromosomes;
		value.regions = regions;
		value.identifiers = identifiers;
		// The view is stored by its name and turned back into the enum by valueOfName in
		// restoreState.
		value.expressionView = expressionView.getName();
		value.annotationNameUsedForMapping = annotationNameUsedForMatching;

		value.statisticalComparisonNames = new ArrayList<>(statisticalComparisonInfos.size());
		value.statisticalComparisonFactors = new ArrayList<>(statisticalComparisonInfos.size());
		value.statisticalComparisonLeftFactorValues = new ArrayList<>(statisticalComparisonInfos.size());
		value.statisticalComparisonRightFactorValues = new ArrayList<>(statisticalComparisonInfos.size());
		value.maxGroupMeans = new double[names.size()][];
		value.foldChanges = new double[names.size()][];
		value.logFoldChanges = new double[names.size()][];
		value.pValues = new double[names.size()][];
		value.fdrPValues = new double[names.size()][];
		value.bonferroniPValues = new double[names.size()][];
		for (int j = 0; j < names.size(); j++) {
			value.maxGroupMeans[j] = new double[statisticalComparisonInfos.size()];
			value.foldChanges[j] = new double[statisticalComparisonInfos.size()];
			value.logFoldChanges[j] = new double[statisticalComparisonInfos.size()];
			value.pValues[j] = new double[statisticalComparisonInfos.size()];
			value.fdrPValues[j] = new double[statisticalComparisonInfos.size()];
			value.bonferroniPValues[j] = new double[statisticalComparisonInfos.size()];
		}
		for (int i = 0; i < statisticalComparisonInfos.size(); i++) {
			StatisticalComparisonInfoImpl statisticalComparisonInfo = statisticalComparisonInfos.get(i);
			value.statisticalComparisonNames.add(statisticalComparisonInfo.getName());
			value.statisticalComparisonFactors.add(statisticalComparisonInfo.getFactor());
			Pair<String, String> pairwiseFactorValues = statisticalComparisonInfo.getPairwiseFactorValues();
			// A comparison without a pairwise factor pair is written as two nulls, which
			// restoreState reads back as no pair because it checks the left value.
			if (pairwiseFactorValues != null) {
				value.statisticalComparisonLeftFactorValues.add(pairwiseFactorValues.left());
				value.statisticalComparisonRightFactorValues.add(pairwiseFactorValues.right());
			} else {
				value.statisticalComparisonLeftFactorValues.add(null);
				value.statisticalComparisonRightFactorValues.add(null);
			}
			for (int j = 0; j < names.size(); j++) {
				value.maxGroupMeans[j][i] = statisticalComparisonInfo.getMaxGroupMeans(j);
				value.foldChanges[j][i] = statisticalComparisonInfo.getFoldChange(j);
				value.logFoldChanges[j][i] = statisticalComparisonInfo.getLogFoldChange(j);
				value.pValues[j][i] = statisticalComparisonInfo.getPValue(j);
				value.fdrPValues[j][i] = statisticalComparisonInfo.getFdrPValue(j);
				value.bonferroniPValues[j][i] = statisticalComparisonInfo.getBonferroniPValue(j);
			}
		}

		// The order of this list defines column i in annotationValues and annotationTypes, and
		// restoreState uses the same index to rebuild the map.
		value.annotationNames = getAnnotationNames();
		value.annotationValues = new Object[names.size()][];
		value.annotationTypes = new Class[numberOfAnnotations()];
		for (int j = 0; j < names.size(); j++) {
			value.annotationValues[j] = new Object[numberOfAnnotations()];
		}
		for (var i = 0; i < numberOfAnnotations(); i++) {
			String annotationName = value.annotationNames.get(i);
			for (var j = 0; j < names.size(); j++) {
				value.annotationValues[j][i] = getAnnotationValue(j, annotationName);
			}
			value.annotationTypes[i] = annotationNameToClass.get(annotationName);
		}

		List<MetadataGroup> allMetadataGroups = getAllMetadataGroups();
		value.metadataGroups = allMetadataGroups.stream()
				.map( group -> group.getName() )
				.collect(Collectors.toList());

		value.expressionTrackNames = new ArrayList<>(expressionTrackInfos.size());
		value.totalCounts = new double[names.size()][];
		value.rpkms = new double[names.size()][];

		// Unlike the feature-major tables, metadataValues is group-major:
		// metadataValues[group][track].
		value.metadataValues = new String[allMetadataGroups.size()][];

		for (int j = 0; j < names.size(); j++) {
			value.totalCounts[j] = new double[expressionTrackInfos.size()];
			value.rpkms[j] = new double[expressionTrackInfos.size()];
		}
		for (int j = 0; j < allMetadataGroups.size(); j++) {
			value.metadataValues[j] = new String[expressionTrackInfos.size()];
		}

		for (int i = 0; i < expressionTrackInfos.size(); i++) {
			ExpressionTrackInfoImpl expressionTrackInfo = expressionTrackInfos.get(i);
			value.expressionTrackNames.add(expressionTrackInfo.getName());
			for (int j = 0; j < names.size(); j++) {
				value.totalCounts[j][i] = expressionTrackInfo.getTotalCount(j);
				value.rpkms[j][i] = expressionTrackInfo.getRpkm(j);
			}

			for (int j = 0; j < allMetadataGroups.size(); j++) {
				// Groups come from track 0 but are looked up in every track; this works across
				// tracks because MetadataGroupImpl equality and hash depend only on the name.
				MetadataValue value2 = expressionTrackInfo.getMetadataValueForGroup(allMetadataGroups.get(j));
				// The UNKNOWN sentinel is written as null and valueOf maps null back to UNKNOWN; a
				// separate value named "Unknown" is written as "Unknown" and restored as a known
				// value.
				value.metadataValues[j][i] = value2.isUnknown() ? null : value2.getName();
			}
		}

		return value;
	}

	@Override
	public void restoreState(Object object) throws ObjectStreamException {
		ExpressionBrowserValueIF value = (ExpressionBrowserValueIF) object;
		super.restoreStateClcObject((CLCObjectImplValue) object);

		names.addAll(value.getNames());
		chromosomes.addAll(value.getChromosomes());
		regions.addAll(value.getRegions());
		identifiers.addAll(value.getIdentifiers());

		expressionView = ExpressionView.View.valueOfName(value.getExpressionView());
		annotationNameUsedForMatching = value.getAnnotationNameUsedForMapping();

		// names is restored first because its size sizes every per-feature array built below.
		for (int i = 0; i < value.getStatisticalComparisonNames().size(); i++) {
			String name = value.getStatisticalComparisonNames().get(i);
			double[] maxGroupMeans = new double[names.size()];
			double[] foldChanges = new double[names.size()];
			double[] logFoldChanges = new double[names.size()];
			double[] pValues = new double[names.size()];
			double[] fdrPValues = new double[names.size()];
			double[] bonferroniPValues = new double[names.size()];
			for (int j = 0; j < names.size(); j++) {
				maxGroupMeans[j] = value.getMaxGroupMeans()[j][i];
				foldChanges[j] = value.getFoldChanges()[j][i];
				logFoldChanges[j] = value.getLogFoldChanges()[j][i];
				pValues[j] = value.getpValues()[j][i];
				fdrPValues[j] = value.getFdrPValues()[j][i];
				bonferroniPValues[j] = value.getBonferroniPValues()[j][i];
			}
			String factor;
			Pair<String, String> pairwiseFactorValues;
			// Factor data exists only on ExpressionBrowserValue2 objects whose factor list is
			// non-null; any other value gives a comparison with null factor and no pair.
			if (value instanceof ExpressionBrowserValue2 value2 && value2.statisticalComparisonFactors != null) {
				factor = value2.statisticalComparisonFactors.get(i);
				String leftFactorValue = value2.statisticalComparisonLeftFactorValues.get(i);
				String rightFactorValue = value2.statisticalComparisonRightFactorValues.get(i);
				// Only the left value decides whether a pair exists; the right value is taken as
				// stored, which may be null.
				if (leftFactorValue != null) {
					pairwiseFactorValues = Pair.of(leftFactorValue, rightFactorValue);
				} else {
					pairwiseFactorValues = null;
				}
			} else {
				factor = null;
				pairwiseFactorValues = null;
			}
			statisticalComparisonInfos.add(new StatisticalComparisonInfoImpl(
					name,
					factor,
					pairwiseFactorValues,
					maxGroupMeans,
					foldChanges,
					logFoldChanges,
					pValues,
					fdrPValues,
					bonferroniPValues));
		}

		for (int i = 0; i < value.getAnnotationNames().size(); i++) {
			String annotationName = value.getAnnotationNames().get(i);
			ArrayList<Object> values = new ArrayList<>(names.size());
			annotationNameToValues.put(annotationName, values);
			for (int j = 0; j < names.size(); j++) {
				Object annotationValue = value.getAnnotationValues()[j][i];
				values.add(annotationValue);
			}
			annotationNameToClass.put(annotationName, value.getAnnotationTypes()[i]);
		}

		for (int i = 0; i < value.getExpressionTrackNames().size(); i++) {
			String name = value.getExpressionTrackNames().get(i);
			double[] totalCounts = new double[names.size()];
			double[] rpkms = new double[names.size()];
			// The RPKM sum is recomputed from the restored RPKMs rather than read from the stream,
			// and the track uses it as the TPM denominator.
			double rpkmSum = 0.0;
			for (int j = 0; j < names.size(); j++) {
				totalCounts[j] = value.getTotalCounts()[j][i];
				double rpkm = value.getRpkms()[j][i];
				rpkms[j] = rpkm;
				rpkmSum += rpkm;
			}

			// Each track gets its own MetadataGroupImpl objects, but because groups compare by
			// name, lookups with another track's group objects still find the value.
			var metadataGroupToValue = new LinkedHashMap<MetadataGroup, MetadataValue>(value.getMetadataGroups().size());
			for (int j = 0; j < value.getMetadataGroups().size(); j++) {
				var metadataGroup = new MetadataGroupImpl(value.getMetadataGroups().get(j));
				var metadataValue = MetadataValueImpl.valueOf(value.getMetadataValues()[j][i]);
				metadataGroupToValue.put(metadataGroup, metadataValue);
			}

			expressionTrackInfos.add(new ExpressionTrackInfoImpl(name, totalCounts, rpkms, rpkmSum, metadataGroupToValue));
		}
	}

	/**
	 * Static holder for one statistical comparison: a name, an optional factor and factor pair,
	 * and six statistics arrays indexed by feature.
	 */
	static final class StatisticalComparisonInfoImpl implements StatisticalComparisonInfo {

		private final String name;

		private final String factor;

		private final Pair<String, String> pairwiseFactorValues;

		private final double[] maxGroupMeans;

		private final double[] foldChanges;

		private final double[] logFoldChanges;

		private final double[] pValues;

		private final double[] fdrPValues;

		private final double[] bonferroniPValues;

		/**
		 * Shallow copy: the pair and all arrays are shared with the source, which holds no setters
		 * that could change them.
		 */
		public StatisticalComparisonInfoImpl(StatisticalComparisonInfoImpl other) {
			this.name = other.name;
			this.factor = other.factor;
			this.pairwiseFactorValues = other.pairwiseFactorValues;
			this.maxGroupMeans = other.maxGroupMeans;
			this.foldChanges = other.foldChanges;
			this.logFoldChanges = other.logFoldChanges;
			this.pValues = other.pValues;
			this.fdrPValues = other.fdrPValues;
			this.bonferroniPValues = other.bonferroniPValues;
		}

		public StatisticalComparisonInfoImpl(
				String name,
				String factor,
				Pair<String, String> pairwiseFactorValues,
				double[] maxGroupMeans,
				double[] foldChanges,
				double[] logFoldChanges,
				double[] pValues,
				double[] fdrPValues,
				double[] bonferroniPValues) {

			// factor and pairwiseFactorValues are left out of the check because restoreState
			// passes null for both when the stored value carries no factor data.
			Null.check(name, maxGroupMeans, foldChanges, logFoldChanges, pValues, fdrPValues, bonferroniPValues);

			this.name = name;
			this.factor = factor;
			this.pairwiseFactorValues = pairwiseFactorValues;
			this.maxGroupMeans = maxGroupMeans;
			this.foldChanges = foldChanges;
			this.logFoldChanges = logFoldChanges;
			this.pValues = pValues;
			this.fdrPValues = fdrPValues;
			this.bonferroniPValues = bonferroniPValues;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getFactor() {
			return factor;
		}

		@Override
		public Pair<String, String> getPairwiseFactorValues() {
			return pairwiseFactorValues;
		}

		@Override
		public double getMaxGroupMeans(int featureIndex) {
			return maxGroupMeans[featureIndex];
		}

		@Override
		public double getLogFoldChange(int featureIndex) {
			return logFoldChanges[featureIndex];
		}

		@Override
		public double getFoldChange(int featureIndex) {
			return foldChanges[featureIndex];
		}

		@Override
		public double getPValue(int featureIndex) {
			return pValues[featureIndex];
		}

		@Override
		public double getFdrPValue(int featureIndex) {
			return fdrPValues[featureIndex];
		}

		@Override
		public double getBonferroniPValue(int featureIndex) {
			return bonferroniPValues[featureIndex];
		}

		@Override
		public int hashCode() {
			// Hashes the same fields that equals compares, using content-based array hashes so
			// equal comparisons hash alike.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((factor == null) ? 0 : factor.hashCode());
			result = prime * result + ((pairwiseFactorValues == null) ? 0 : pairwiseFactorValues.hashCode());
			result = prime * result + Arrays.hashCode(maxGroupMeans);
			result = prime * result + Arrays.hashCode(foldChanges);
			result = prime * result + Arrays.hashCode(logFoldChanges);
			result = prime * result + Arrays.hashCode(pValues);
			result = prime * result + Arrays.hashCode(fdrPValues);
			result = prime * result + Arrays.hashCode(bonferroniPValues);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			StatisticalComparisonInfoImpl other = (StatisticalComparisonInfoImpl) obj;
			if (!Null.equals(name, other.name))
				return false;
			if (!Objects.equals(factor, other.factor))
				return false;
			if (!Objects.equals(pairwiseFactorValues, other.pairwiseFactorValues))
				return false;
			if (!Arrays.equals(maxGroupMeans, other.maxGroupMeans))
				return false;
			if (!Arrays.equals(foldChanges, other.foldChanges))
				return false;
			if (!Arrays.equals(logFoldChanges, other.logFoldChanges))
				return false;
			if (!Arrays.equals(pValues, other.pValues))
				return false;
			if (!Arrays.equals(fdrPValues, other.fdrPValues))
				return false;
			if (!Arrays.equals(bonferroniPValues, other.bonferroniPValues))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return name;
		}

	}

	/**
	 * Inner rather than static so that getCpm can call the enclosing browser's calculateCpms,
	 * which fills the CPMs of every track of that browser, not only this one.
	 */
	final class ExpressionTrackInfoImpl implements ExpressionTrackInfo {

	    private static final double ONE_MILLION = 1.0e6;

	    private final String name;

		private final double[] totalCounts;

		private final double[] rpkms;

		/**
		 * Denominator for TPM: with RPKMs [2, 6] the sum is 8 and feature 1 has TPM 1e6 * 6 / 8 =
		 * 750,000; a sum of 0 gives NaN or infinity under double arithmetic.
		 */
		private final double rpkmSum;

		/** Mutable because the CPMs are calculated lazily and set afterwards */
		private double[] cpms;

		private final Map<MetadataGroup, MetadataValue> metadataGroupToValue;

		/**
		 * Arrays other than cpms are shared with the source; cpms is copied because setCpms can
		 * replace it, so a source with computed CPMs passes them on, while an empty source leaves
		 * the copy to calculate them itself.
		 */
		public ExpressionTrackInfoImpl(ExpressionTrackInfoImpl other) {
			this.cpms = new double[0];
			this.name = other.name;
			this.totalCounts = other.totalCounts;
			this.rpkms = other.rpkms;
			this.rpkmSum = other.rpkmSum;
			this.cpms = Arrays.copyOf(other.cpms, other.cpms.length);
			this.metadataGroupToValue = other.metadataGroupToValue;
		}

		/**
		 * cpms starts empty, which ensureCpmsCalculated treats as not yet calculated whenever
		 * there is at least one feature; with zero features both lengths are 0 and no calculation
		 * runs.
		 */
		public ExpressionTrackInfoImpl(String name, double[] totalCounts, double[] rpkms, double rpkmSum, Map<MetadataGroup, MetadataValue> metadataGroupToValue) {
			this.cpms = new double[0];

			Null.check(name, totalCounts, rpkms, metadataGroupToValue);

			// Both arrays are indexed by feature, so their lengths must match; the CPM check in
			// ensureCpmsCalculated also compares against rpkms.length.
			if (totalCounts.length != rpkms.length) {
				throw new IllegalArgumentException("There must be an equal number of total counts and RPKMs");
			}

			this.name = name;
			this.totalCounts = totalCounts;
			this.rpkms = rpkms;
			this.rpkmSum = rpkmSum;
			this.metadataGroupToValue = metadataGroupToValue;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public double getTotalCount(int featureIndex) {
			return totalCounts[featureIndex];
		}

		@Override
		public double getRpkm(int featureIndex) {
			return rpkms[featureIndex];
		}

		@Override
		public double getTpm(int featureIndex) {
			return ONE_MILLION * getRpkm(featureIndex) / rpkmSum;
		}

		@Override
		public double getCpm(int featureIndex) {
			ensureCpmsCalculated();
			return cpms[featureIndex];
		}

		/**
		 * Uses a cpms array shorter than the feature count as the marker for missing CPMs, and
		 * then recomputes CPMs for all tracks through the enclosing browser.
		 */
		private void ensureCpmsCalculated() {
			// Calculate the CPMs for all tracks if they have not been set yet
			if (cpms.length < rpkms.length) {
				calculateCpms();
			}
		}

		void setCpms(double[] cpms) {
			this.cpms = cpms;
		}

		public List<MetadataGroup> getMetadataGroups() {
			// Returns a fresh list, so callers cannot change the map's keys; its order is the
			// map's iteration order.
			return new ArrayList<>(metadataGroupToValue.keySet());
		}

		@Override
		public MetadataValue getMetadataValueForGroup(MetadataGroup metadataGroup) {
			return metadataGroupToValue.get(metadataGroup);
		}

		@Override
		public int hashCode() {
			// CPMs are computed before hashing so the hash matches equals, which also computes
			// CPMs on both sides before comparing them; without this, two equal tracks could hash
			// differently depending on whether CPMs had been set.
			ensureCpmsCalculated();
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + Arrays.hashCode(totalCounts);
			result = prime * result + Arrays.hashCode(rpkms);
			result = prime * result + Arrays.hashCode(cpms);
			result = prime * result + metadataGroupToValue.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ExpressionTrackInfoImpl other = (ExpressionTrackInfoImpl) obj;
			if (!Null.equals(name, other.name))
				return false;
			if (!Arrays.equals(totalCounts, other.totalCounts))
				return false;
			if (!Arrays.equals(rpkms, other.rpkms))
				return false;
			// Names, counts and RPKMs are compared first, so the CPM calculation runs only when
			// those already match.
			ensureCpmsCalculated();
			other.ensureCpmsCalculated();
			if (!Arrays.equals(cpms, other.cpms))
				return false;
			if (!Null.equals(metadataGroupToValue, other.metadataGroupToValue))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return name;
		}

	}

	/**
	 * A metadata group is identified by its name alone; equality and hash ignore everything else,
	 * which lets groups made separately for each track match each other.
	 */
	public static final class MetadataGroupImpl implements MetadataGroup {

		private static final long serialVersionUID = 1L;

		private final String name;

		public MetadataGroupImpl(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (getClass() != obj.getClass()) {
				return false;
			}
			MetadataGroupImpl other = (MetadataGroupImpl) obj;
			return Null.equals(name, other.name);
		}

		@Override
		public String toString() {
			return name;
		}

	}

	/**
	 * valueOf maps null to the UNKNOWN sentinel and wraps any other name in a new instance, so
	 * unknown values share one identity.
	 */
	static final class MetadataValueImpl implements MetadataValue {

		private final String name;

		public static MetadataValue valueOf(String name) {
			if (name == null) {
				return UNKNOWN;
			}
			return new MetadataValueImpl(name);
		}

		private MetadataValueImpl(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isUnknown() {
			// Identity test against the sentinel, so only UNKNOWN itself reports true.
			return this == UNKNOWN;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			// Including isUnknown keeps hash and equals apart for UNKNOWN and a regular value
			// named "Unknown", which share a name but differ in this flag.
			result = prime * result + Boolean.hashCode(isUnknown());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (getClass() != obj.getClass()) {
				return false;
			}
			MetadataValueImpl other = (MetadataValueImpl) obj;
			if (!Null.equals(name, other.name)) {
				return false;
			}
			if (!Null.equals(isUnknown(), other.isUnknown())) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return name;
		}

	}

}
