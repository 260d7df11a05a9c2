/*
 * Holds an RNA-seq expression browser: per-feature names, chromosomes, regions and identifiers,
 * plus per-feature columns for statistical comparisons, annotations and expression tracks, all
 * addressed by one shared feature index. The public constructor hands extraction to
 * ExpressionBrowserBuilder and takes over the lists it produces. The package-private constructor
 * starts empty, and createObjectInner (when copying) or restoreState (when deserializing) fills
 * those collections in place. For serialization, writeReplace flattens everything into an
 * ExpressionBrowserValue2 whose arrays are indexed by feature first and by comparison, annotation
 * or track second, and restoreState transposes them back into per-column objects. Track CPMs are
 * never stored; the inner ExpressionTrackInfoImpl computes them lazily for all tracks at once
 * through the owner's calculateCpms, using TMM normalization.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.icon.IconLoader;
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
import java.util.stream.Collectors;

import javax.swing.Icon;

public final class ExpressionBrowserImpl extends AbstractClcObject implements ExpressionBrowser, Replaceable {

    /**
     * Sentinel for a missing metadata value. MetadataValueImpl.isUnknown tests identity against
     * it, so a separately created value that happens to be named "Unknown" is not unknown.
     * Serialization writes this sentinel as null, and null is read back as this same instance.
     */
    private final static ExpressionBrowser.MetadataValue UNKNOWN = new MetadataValueImpl("Unknown");
    private static final long serialVersionUID = 1L;

    /**
     * Feature names. The chromosome, region and identifier lists below, every per-feature array in
     * the comparison and track infos, and each annotation value list all use this same order, so
     * numberOfFeatures is simply names.size().
     */
    private final List<String> names;
    private final List<Chromosome> chromosomes;
    private final List<Region> regions;
    private final List<ClcKeyValue> identifiers;

    // Statistical comparison stuff, must be in a list with a very specific order, so that metadata and data fields get in sync.
    private final List<StatisticalComparisonInfoImpl> statisticalComparisonInfos;

    private final Map<String, Class<?>> annotationNameToClass; // Must be in specific ordering for easy restoreState
    /**
     * Annotation column values keyed by column name, each list holding one value per feature. The
     * LinkedHashMap keeps insertion order, which getAnnotationNames and the serialized arrays rely
     * on for column indices.
     */
    private final Map<String, List<Object>> annotationNameToValues;
    /**
     * Cached key list of annotationNameToValues, built on the first getAnnotationNames call and
     * not refreshed afterwards; transient, so a deserialized object rebuilds it.
     */
    private transient List<String> annotationNames;
    /**
     * Name of the annotation column used to match features; may be null, in which case
     * getAnnotationNamesWithValuesAndNotUsedForMatching excludes no column.
     */
    private String annotationNameUsedForMatching;

    private ExpressionView.View expressionView;

    // Expression track stuff, must be in a list with a very specific order, so that metadata and data fields get in sync.
    private final List<ExpressionTrackInfoImpl> expressionTrackInfos;

    // Transients
    private transient BulkListSelectionModel selection;
    /**
     * Created lazily by getTableModel; transient, so it is rebuilt on first use after
     * deserialization.
     */
    private transient ExpressionBrowserBaseTableModel baseTableModel;

    /**
     * The builder receives this instance and all inputs and does the whole extraction in
     * extract(); the constructor then adopts each resulting list. Any AlgoWarningException or
     * InterruptedException from the builder propagates, and no object is produced.
     */
    public ExpressionBrowserImpl(List<ExpressionData> expressionDatas, MetadataTable metadataTable, List<StatisticalComparison> statisticalComparisons, Tabular featureAnnotationTable, AlgoMessenger messenger, Activity activity) throws AlgoWarningException, InterruptedException {

        ExpressionBrowserBuilder builder = new ExpressionBrowserBuilder(this, expressionDatas, metadataTable, statisticalComparisons, featureAnnotationTable, messenger, activity);
        builder.extract();

        names = builder.getFeatureNames();

        chromosomes = builder.getChromosomes();
        regions = builder.getRegions();
        identifiers = builder.getIdentifiers();
        statisticalComparisonInfos = builder.getComparisonResults();
        annotationNameToValues = builder.getAnnotationValues();
        annotationNameToClass = builder.getAnnotationTypes();
        annotationNameUsedForMatching = builder.getMatchedColumnName();
        expressionView = builder.getView();
        expressionTrackInfos = builder.getRows();
    }

    /**
     * Starts with empty mutable collections and the DEFAULT view. createObjectInner and
     * restoreState fill these final collections in place rather than replacing them.
     */
    ExpressionBrowserImpl() {
        names = new ArrayList<>();
        chromosomes = new ArrayList<>();
        regions = new ArrayList<>();
        identifiers = new ArrayList<>();
        statisticalComparisonInfos = new ArrayList<>();
        annotationNameToValues = new LinkedHashMap<>();
        annotationNameToClass = new LinkedHashMap<>();
        annotationNameUsedForMatching = null;
        expressionView = ExpressionView.View.DEFAULT;
        expressionTrackInfos = new ArrayList<>();
    }

    /**
     * Computes CPMs for every track in one pass because the TMM factors depend on all tracks
     * together. The track-by-feature count table goes to TmmNormalization together with the track
     * names, and CpmCalculator applies the resulting factors. Row i of the result is handed to
     * track i, so the result order must follow expressionTrackInfos. It is reached only through
     * ExpressionTrackInfoImpl.ensureCpmsCalculated.
     */
    private void calculateCpms() {
        double[][] table = createTotalCountsTable();

        List<Double> factors = ArrayTools.toList(TmmNormalization.getFactors(table, expressionTrackInfos.stream().map(ExpressionTrackInfo::getName).collect(Collectors.toList())));
        List<double[]> calculatedCpms = CpmCalculator.getTmmAdjustedCpm(Arrays.asList(table), factors);

        for (int i = 0; i < expressionTrackInfos.size(); i++) {
            expressionTrackInfos.get(i).setCpms(calculatedCpms.get(i));
        }
    }

    /**
     * Builds one row per track and one column per feature from raw total counts. For example, 2
     * tracks and 3 features give a 2-by-3 table, where table[1][2] is the second track's count for
     * the third feature.
     */
    private double[][] createTotalCountsTable() {
        double[][] table = new double[expressionTrackInfos.size()][];

        for (int j = 0; j < expressionTrackInfos.size(); j++) {
            ExpressionTrackInfoImpl expressionTrackInfo = this.expressionTrackInfos.get(j);
            table[j] = new double[names.size()];
            for (int i = 0; i < names.size(); i++) {
                table[j][i] = expressionTrackInfo.getTotalCount(i);
            }
        }
        return table;
    }

    @Override
    public int numberOfFeatures() {
        return names.size();
    }

    @Override
    public String getFeatureName(int index) {
        return names.get(index);
    }

    public List<String> getAllFeatureNames() {
        // Read-only view of the live list, so later changes to names show through it.
        return Collections.unmodifiableList(names);
    }

    @Override
    public Chromosome getChromosome(int index) {
        return chromosomes.get(index);
    }

    @Override
    public Region getRegion(int index) {
        return regions.get(index);
    }

    @Override
    public ClcKeyValue getIdentifier(int index) {
        return identifiers.get(index);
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
        return statisticalComparisonInfos.stream().map(info -> info.getName()).collect(Collectors.toList());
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

    @Override
    public String getAnnotationName(int columnIndex) {
        return getAnnotationNames().get(columnIndex);
    }

    @Override
    public List<String> getAnnotationNames() {
        // Lazily built from the map's key set in insertion order, which fixes the column index
        // used by getAnnotationName and getAnnotationColumnClass.
        if (annotationNames == null) {
            annotationNames = new ArrayList<>(annotationNameToValues.keySet());
        }
        return annotationNames;
    }

    /**
     * Gets the columns that has values and are not used for matching.
     */
    public List<String> getAnnotationNamesWithValuesAndNotUsedForMatching() {
        List<String> annotationNames = new ArrayList<>();
        for (Map.Entry<String, List<Object>> entry : annotationNameToValues.entrySet()) {
            String annotationName = entry.getKey();
            List<Object> annotations = entry.getValue();
            // A column is kept only if it is not the matching column and at least one feature has
            // a usable value. When annotationNameUsedForMatching is null, equals is false for
            // every name, so only the value test applies.
            if (!annotationName.equals(annotationNameUsedForMatching) && hasAnyNonNullOrEmptyValue(annotations))
                annotationNames.add(annotationName);
        }
        return annotationNames;
    }

    /**
     * Returns true as soon as one element is non-null and, for strings, not empty according to
     * Null.isEmpty. For example [null, ""] gives false, while [null, 0] gives true because any
     * non-string object counts once present.
     */
    private boolean hasAnyNonNullOrEmptyValue(List<?> objects) {
        return objects.stream().anyMatch(object -> {
            if (object == null)
                return false;
            if (object instanceof String)
                return !Null.isEmpty((String) object);
            return true;
        });
    }

    @Override
    public Class<?> getAnnotationColumnClass(int columnIndex) {
        // Resolves the index to a name through the cached name list, then looks up that name's
        // class, so indices follow the map's insertion order.
        return annotationNameToClass.get(getAnnotationName(columnIndex));
    }

    @Override
    public Object getAnnotationValue(int rowIndex, String annotationName) {
        // An unknown annotation name makes the map lookup return null, so the following get throws
        // NullPointerException.
        return annotationNameToValues.get(annotationName).get(rowIndex);
    }

    @Override
    public int numberOfExpressionTracks() {
        return expressionTrackInfos.size();
    }

    public List<String> getExpressionTrackNames() {
        return expressionTrackInfos.stream().map(info -> info.getName()).collect(Collectors.toList());
    }

    @Override
    public ExpressionTrackInfo getExpressionTrackInfo(int trackIndex) {
        return expressionTrackInfos.get(trackIndex);
    }

    public List<ExpressionTrackInfo> getExpressionTrackInfos() {
        return Collections.unmodifiableList(expressionTrackInfos);
    }

    public int getIndexOfExpressionTrack(ExpressionTrackInfo info) {
        // indexOf compares with ExpressionTrackInfoImpl.equals, which can trigger the CPM
        // calculation for this browser.
        return this.expressionTrackInfos.indexOf(info);
    }

    public ExpressionView.View getExpressionView() {
        return expressionView;
    }

    //****************************************************************************************************
    // All bulk metadata stuff
    //****************************************************************************************************
    public boolean hasMetadata() {
        // Metadata groups come from the first track only, so the result is false whenever there
        // are no tracks.
        return !getAllMetadataGroups().isEmpty();
    }

    public List<MetadataGroup> getAllMetadataGroups() {
        if (!expressionTrackInfos.isEmpty()) {
            // The first track's map keys define the group list and its order; writeReplace then
            // looks up every track's value by this same list.
            return Collections.unmodifiableList(expressionTrackInfos.get(0).getMetadataGroups());
        }
        return Collections.emptyList();
    }

    @Override
    public String getClassKey() {
        return "expression_browser";
    }

    @Override
    public String getTypeName() {
        return "Expression Browser";
    }

    @Override
    public String getSizeDescription() {
        // Builds a comma-separated summary whose counts are formatted with "%,d", which groups
        // digits. Annotations are reported as one resource when any column exists and as zero
        // otherwise, however many columns there are.
        return StringTools.getCountString(names.size(), "feature", "%,d") + ", "
                + StringTools.getCountString(expressionTrackInfos.size(), "expression track", "%,d") + ", "
                + StringTools.getCountString(statisticalComparisonInfos.size(), "statistical comparison", "%,d") + ", "
                + StringTools.getCountString(hasAnnotations() ? 1L : 0L, "annotation resource", "%,d");
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("clcobjects/expression_experiment_16_n_p.png");
    }

    @Override
    public ExpressionBrowserBaseTableModel getTableModel() {
        if (baseTableModel == null)
            baseTableModel = new ExpressionBrowserTableModel(this);
        return baseTableModel;
    }

    public BulkListSelectionModel getSelectionModel() {
        // Lazily created on first request; transient, so each deserialized object starts with a
        // fresh selection model.
        if (selection == null)
            selection = new BulkListSelectionModel();
        return selection;
    }

    //****************************************************************************************************
    // Comparison and equals stuff
    //****************************************************************************************************
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject other) {
        // The cheap size comparisons come first, so objects of a different shape are rejected
        // before the full list and map equality checks run. Comparing expressionTrackInfos with
        // equals triggers the CPM calculation on both sides.
        ExpressionBrowserImpl castedOther = (ExpressionBrowserImpl) other;
        //Just check size for the big stuff.
        return names.size() == castedOther.names.size()
                && statisticalComparisonInfos.size() == castedOther.statisticalComparisonInfos.size()
                && annotationNameToValues.size() == castedOther.annotationNameToValues.size()
                && expressionTrackInfos.size() == castedOther.expressionTrackInfos.size()

                //Check all the be-hind-the-scenes stuff
                && names.equals(castedOther.names)
                && chromosomes.equals(castedOther.chromosomes)
                && regions.equals(castedOther.regions)
                && identifiers.equals(castedOther.identifiers)
                && expressionView.equals(castedOther.expressionView)
                && Null.equals(annotationNameUsedForMatching, castedOther.annotationNameUsedForMatching)

                //Just check top level of field sets, those that have their own equals and hashcode
                && statisticalComparisonInfos.equals(castedOther.statisticalComparisonInfos)
                && annotationNameToValues.equals(castedOther.annotationNameToValues)
                && expressionTrackInfos.equals(castedOther.expressionTrackInfos);
    }

    /**
     * Copies the lists into a fresh instance. The Chromosome, Region and identifier elements are
     * shared, and so are the per-feature arrays inside the comparison infos and the count and RPKM
     * arrays inside the track infos.
     */
    protected ClcObject createObjectInner() {
        ExpressionBrowserImpl createdObject = new ExpressionBrowserImpl();
        super.copyFields(createdObject);
        createdObject.names.addAll(names);
        createdObject.chromosomes.addAll(chromosomes);
        createdObject.regions.addAll(regions);
        createdObject.identifiers.addAll(identifiers);
        createdObject.expressionView = expressionView;

        createdObject.statisticalComparisonInfos.addAll(statisticalComparisonInfos.stream().map(info -> new StatisticalComparisonInfoImpl(info)).collect(Collectors.toList()));

        // Each annotation value list is copied, so the copy's lists are independent, but the value
        // objects inside them are shared.
        annotationNameToValues.keySet().forEach(key -> createdObject.annotationNameToValues.put(key, new ArrayList<>(annotationNameToValues.get(key))));
        createdObject.annotationNameUsedForMatching = annotationNameUsedForMatching;

        // Tracks are created through createdObject.new so they belong to the copy; their lazy CPM
        // calculation then runs over the copy's own tracks, and each one takes its own copy of any
        // CPMs already computed.
        createdObject.expressionTrackInfos.addAll(expressionTrackInfos.stream().map(info -> createdObject.new ExpressionTrackInfoImpl(info)).collect(Collectors.toList()));
        return createdObject;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        //Called when this object is serialized. The contents are stored as plain arrays in a value object,
        //indexed by feature and by comparison, annotation or expression track.
        ExpressionBrowserValue2 value = new ExpressionBrowserValue2();
        // The superclass helper writes the base object fields before the browser-specific ones.
        super.writeReplaceClcObject(value);
        value.names = names;
        value.chromosomes = chromosomes;
        value.regions = regions;
        value.identifiers = identifiers;
        // The view is stored by name and read back with View.valueOfName in restoreState.
        value.expressionView = expressionView.getName();
        value.annotationNameUsedForMapping = annotationNameUsedForMatching;

        //First statistical comparisons
        value.statisticalComparisonNames = new ArrayList<>(statisticalComparisonInfos.size());
        // The outer index is the feature and the inner index is the comparison, so
        // value.pValues[j][i] is the p-value of feature j in comparison i; restoreState reads the
        // arrays back in this same layout.
        value.maxGroupMeans = new double[names.size()][];
        value.foldChanges = new double[names.size()][];
        value.logFoldChanges = new double[names.size()][];
        value.pValues = new double[names.size()][];
        value.fdrPValues = new double[names.size()][];
        value.bonferroniPValues = new double[names.size()][];
        for (int i = 0; i < names.size(); i++) {
            value.maxGroupMeans[i] = new double[statisticalComparisonInfos.size()];
            value.foldChanges[i] = new double[statisticalComparisonInfos.size()];
            value.logFoldChanges[i] = new double[statisticalComparisonInfos.size()];
            value.pValues[i] = new double[statisticalComparisonInfos.size()];
            value.fdrPValues[i] = new double[statisticalComparisonInfos.size()];
            value.bonferroniPValues[i] = new double[statisticalComparisonInfos.size()];
        }
        // For example, with 3 features and 2 comparisons each array is 3-by-2, and iteration i
        // fills column i from comparison i's per-feature arrays.
        for (int i = 0; i < statisticalComparisonInfos.size(); i++) {
            StatisticalComparisonInfoImpl info = statisticalComparisonInfos.get(i);
            value.statisticalComparisonNames.add(info.getName());
            for (int j = 0; j < names.size(); j++) {
                value.maxGroupMeans[j][i] = info.getMaxGroupMeans(j);
                value.foldChanges[j][i] = info.getFoldChange(j);
                value.logFoldChanges[j][i] = info.getLogFoldChange(j);
                value.pValues[j][i] = info.getPValue(j);
                value.fdrPValues[j][i] = info.getFdrPValue(j);
                value.bonferroniPValues[j][i] = info.getBonferroniPValue(j);
            }
        }

        //Then annotations
        value.annotationNames = getAnnotationNames();
        value.annotationValues = new Object[names.size()][];
        value.annotationTypes = new Class<?>[numberOfAnnotations()];
        for (int i = 0; i < names.size(); i++) {
            value.annotationValues[i] = new Object[numberOfAnnotations()];
        }
        for (int i = 0; i < numberOfAnnotations(); i++) {
            String annotationName = value.annotationNames.get(i);
            for (int j = 0; j < names.size(); j++) {
                value.annotationValues[j][i] = getAnnotationValue(j, annotationName);
            }
            value.annotationTypes[i] = annotationNameToClass.get(annotationName);
        }

        //Then bulk metadata
        List<MetadataGroup> metadataGroups = getAllMetadataGroups();
        // Only group names are stored. restoreState recreates MetadataGroupImpl objects from them,
        // which works because groups compare by name alone.
        value.metadataGroups = metadataGroups.stream().map(metadataGroup -> metadataGroup.getName()).collect(Collectors.toList());

        //Then ExpressionTrackInfo
        value.expressionTrackNames = new ArrayList<>(expressionTrackInfos.size());
        value.totalCounts = new double[names.size()][];
        value.rpkms = new double[names.size()][];
        // Metadata values are laid out by group and then by track, unlike counts and RPKMs, which
        // are laid out by feature and then by track.
        value.metadataValues = new String[metadataGroups.size()][];
        for (int i = 0; i < names.size(); i++) {
            value.totalCounts[i] = new double[expressionTrackInfos.size()];
            value.rpkms[i] = new double[expressionTrackInfos.size()];
        }
        for (int i = 0; i < metadataGroups.size(); i++) {
            value.metadataValues[i] = new String[expressionTrackInfos.size()];
        }
        for (int i = 0; i < expressionTrackInfos.size(); i++) {
            ExpressionTrackInfoImpl info = expressionTrackInfos.get(i);
            value.expressionTrackNames.add(info.getName());
            for (int j = 0; j < names.size(); j++) {
                value.totalCounts[j][i] = info.getTotalCount(j);
                value.rpkms[j][i] = info.getRpkm(j);
            }
            for (int j = 0; j < metadataGroups.size(); j++) {
                MetadataValue value2 = info.getMetadataValueForGroup(metadataGroups.get(j));
                // The UNKNOWN sentinel is written as null so that restoreState can map it back
                // through fromNullableName.
                value.metadataValues[j][i] = value2.isUnknown() ? null : value2.getName();
            }
        }
        return value;
    }

    @Override
    public void restoreState(Object object) throws ObjectStreamException {
        ExpressionBrowserValueIF value = (ExpressionBrowserValueIF) object;
        // The same object is read both through the value interface and as the base value type that
        // carries the superclass fields.
        super.restoreStateClcObject((CLCObjectImplValue) object);
        //Get the base fields
        names.addAll(value.getNames());
        chromosomes.addAll(value.getChromosomes());
        regions.addAll(value.getRegions());
        identifiers.addAll(value.getIdentifiers());
        expressionView = ExpressionView.View.valueOfName(value.getExpressionView());
        annotationNameUsedForMatching = value.getAnnotationNameUsedForMapping();
        //First restore the comparisons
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
            statisticalComparisonInfos.add(new StatisticalComparisonInfoImpl(name, maxGroupMeans, foldChanges, logFoldChanges, pValues, fdrPValues, bonferroniPValues));
        }
        //Then annotations
        for (int i = 0; i < value.getAnnotationNames().size(); i++) {
            String name = value.getAnnotationNames().get(i);
            List<Object> annotationValues = new ArrayList<>(names.size());
            // Inserting into the LinkedHashMap in stored order keeps each annotation column at the
            // index it was written with.
            annotationNameToValues.put(name, annotationValues);
            for (int j = 0; j < names.size(); j++) {
                annotationValues.add(value.getAnnotationValues()[j][i]);
            }
            annotationNameToClass.put(name, value.getAnnotationTypes()[i]);
        }
        //Then ExpressionTrackInfo
        for (int i = 0; i < value.getExpressionTrackNames().size(); i++) {
            String name = value.getExpressionTrackNames().get(i);
            double[] totalCounts = new double[names.size()];
            double[] rpkms = new double[names.size()];
            // The RPKM total used for TPM is not stored; it is recomputed here from the restored
            // values.
            double rpkmSum = 0.0;
            for (int j = 0; j < names.size(); j++) {
                totalCounts[j] = value.getTotalCounts()[j][i];
                double rpkm = value.getRpkms()[j][i];
                rpkms[j] = rpkm;
                rpkmSum += rpkm;
            }
            Map<MetadataGroup, MetadataValue> valuesByGroup = new LinkedHashMap<>(value.getMetadataGroups().size());
            for (int j = 0; j < value.getMetadataGroups().size(); j++) {
                // Groups are recreated from their names, and a null value becomes the shared
                // UNKNOWN sentinel.
                valuesByGroup.put(new MetadataGroupImpl(value.getMetadataGroups().get(j)), MetadataValueImpl.fromNullableName(value.getMetadataValues()[j][i]));
            }
            // Tracks are created without CPMs; these are recomputed lazily on first use.
            expressionTrackInfos.add(new ExpressionTrackInfoImpl(name, totalCounts, rpkms, rpkmSum, valuesByGroup));
        }
    }

    /**
     * Holds one comparison's results as parallel arrays indexed by feature. It is static because
     * it needs nothing from the owning browser.
     */
    static final class StatisticalComparisonInfoImpl implements ExpressionBrowser.StatisticalComparisonInfo {

        private final String name;
        private final double[] maxGroupMeans;
        private final double[] foldChanges;
        private final double[] logFoldChanges;
        private final double[] pValues;
        private final double[] fdrPValues;
        private final double[] bonferroniPValues;

        /**
         * Shares the other instance's arrays instead of copying them, so both instances refer to
         * the same values.
         */
        public StatisticalComparisonInfoImpl(StatisticalComparisonInfoImpl other) {
            this.name = other.name;
            this.maxGroupMeans = other.maxGroupMeans;
            this.foldChanges = other.foldChanges;
            this.logFoldChanges = other.logFoldChanges;
            this.pValues = other.pValues;
            this.fdrPValues = other.fdrPValues;
            this.bonferroniPValues = other.bonferroniPValues;
        }

        public StatisticalComparisonInfoImpl(String name, double[] maxGroupMeans, double[] foldChanges, double[] logFoldChanges, double[] pValues, double[] fdrPValues, double[] bonferroniPValues) {
            Null.check(name, maxGroupMeans, foldChanges, logFoldChanges, pValues, fdrPValues, bonferroniPValues);
            this.name = name;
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
        public double getMaxGroupMeans(int index) {
            return maxGroupMeans[index];
        }

        @Override
        public double getLogFoldChange(int index) {
            return logFoldChanges[index];
        }

        @Override
        public double getFoldChange(int index) {
            return foldChanges[index];
        }

        @Override
        public double getPValue(int index) {
            return pValues[index];
        }

        @Override
        public double getFdrPValue(int index) {
            return fdrPValues[index];
        }

        @Override
        public double getBonferroniPValue(int index) {
            return bonferroniPValues[index];
        }

        /**
         * The hash combines the name with the array contents, matching equals, which compares the
         * arrays element by element through Arrays.equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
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
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            StatisticalComparisonInfoImpl other = (StatisticalComparisonInfoImpl) obj;
            if (!Null.equals(name, other.name)) {
                return false;
            }
            if (!Arrays.equals(maxGroupMeans, other.maxGroupMeans)) {
                return false;
            }
            if (!Arrays.equals(foldChanges, other.foldChanges)) {
                return false;
            }
            if (!Arrays.equals(logFoldChanges, other.logFoldChanges)) {
                return false;
            }
            if (!Arrays.equals(pValues, other.pValues)) {
                return false;
            }
            if (!Arrays.equals(fdrPValues, other.fdrPValues)) {
                return false;
            }
            if (!Arrays.equals(bonferroniPValues, other.bonferroniPValues)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Holds one expression track's per-feature counts and RPKMs plus its metadata by group. It is
     * an inner class because getCpm calls the enclosing browser's calculateCpms, which fills CPMs
     * for every track of that browser at once.
     */
    final class ExpressionTrackInfoImpl implements ExpressionBrowser.ExpressionTrackInfo {

        private final String name;
        private final double[] totalCounts;
        private final double[] rpkms;
        /**
         * Sum of the track's RPKMs, used as the denominator in getTpm.
         */
        private final double rpkmSum;
        /**
         * An empty array marks CPMs as not yet computed; ensureCpmsCalculated compares its length
         * with rpkms.length.
         */
        private double[] cpms = new double[]{};
        private final Map<MetadataGroup, MetadataValue> metadataByGroup;

        public ExpressionTrackInfoImpl(ExpressionTrackInfoImpl other) {
            this.name = other.name;
            this.totalCounts = other.totalCounts;
            this.rpkms = other.rpkms;
            this.rpkmSum = other.rpkmSum;
            // CPMs are copied, while the counts, the RPKMs and the metadata map are shared with
            // the other instance.
            this.cpms = Arrays.copyOf(other.cpms, other.cpms.length);
            this.metadataByGroup = other.metadataByGroup;
        }

        public ExpressionTrackInfoImpl(String name, double[] totalCounts, double[] rpkms, double rpkmSum, Map<MetadataGroup, MetadataValue> metadataByGroup) {
            Null.check(name, totalCounts, rpkms, metadataByGroup);
            // Both arrays are indexed by feature, and ensureCpmsCalculated compares the CPM count
            // with the RPKM count, so their lengths must agree.
            if (totalCounts.length != rpkms.length) {
                throw new IllegalArgumentException("There must be an equal number of total counts and RPKMs");
            }
            this.name = name;
            this.totalCounts = totalCounts;
            this.rpkms = rpkms;
            this.rpkmSum = rpkmSum;

            this.metadataByGroup = metadataByGroup;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public double getTotalCount(int index) {
            return totalCounts[index];
        }

        @Override
        public double getRpkm(int index) {
            return rpkms[index];
        }

        @Override
        public double getTpm(int index) {
            // TPM scales a feature's RPKM by the track's RPKM total: with rpkm 5 and rpkmSum 50
            // the result is 1e6 * 5 / 50 = 100,000. A zero rpkmSum yields infinity or NaN under
            // double arithmetic.
            return 1e6 * getRpkm(index) / rpkmSum;
        }

        @Override
        public double getCpm(int index) {
            ensureCpmsCalculated();
            return cpms[index];
        }

        // CPMs are computed lazily for all tracks at once, since TMM normalization needs every track
        private void ensureCpmsCalculated() {
            // With zero features both lengths are 0, so no calculation runs. Otherwise a single
            // call here fills the CPMs of every track in the enclosing browser.
            if (cpms.length < rpkms.length)
                calculateCpms();
        }

        /**
         * Called from calculateCpms; it replaces the array reference without copying.
         */
        void setCpms(double[] cpms) {
            this.cpms = cpms;
        }

        public List<MetadataGroup> getMetadataGroups() {
            // Returns a new list on each call, in the map's insertion order.
            return new ArrayList<>(metadataByGroup.keySet());
        }

        public MetadataValue getMetadataValueForGroup(MetadataGroup group) {
            // Returns null for a group this track has no entry for.
            return metadataByGroup.get(group);
        }

        @Override
        public int hashCode() {
            // CPMs are part of the hash, so hashing a track triggers the lazy CPM calculation for
            // its whole enclosing browser.
            ensureCpmsCalculated();
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + Arrays.hashCode(totalCounts);
            result = prime * result + Arrays.hashCode(rpkms);
            result = prime * result + Arrays.hashCode(cpms);
            result = prime * result + metadataByGroup.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ExpressionTrackInfoImpl other = (ExpressionTrackInfoImpl) obj;
            if (!Null.equals(name, other.name)) {
                return false;
            }
            if (!Arrays.equals(totalCounts, other.totalCounts)) {
                return false;
            }
            if (!Arrays.equals(rpkms, other.rpkms)) {
                return false;
            }
            //Just to be sure to check cpms
            ensureCpmsCalculated();
            // Each side is computed through its own enclosing browser before comparing; otherwise
            // an uncomputed empty array would differ from a computed one holding the same values.
            other.ensureCpmsCalculated();
            if (!Arrays.equals(cpms, other.cpms)) {
                return false;
            }
            // Map equality compares group-to-value entries and relies on the equals methods of
            // MetadataGroupImpl and MetadataValueImpl.
            if (!Null.equals(metadataByGroup, other.metadataByGroup)){
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Metadata group identified by its name alone. Equality and hash use only the name, which lets
     * restoreState rebuild groups from stored names that then serve as equal map keys.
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
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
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
     * Metadata value. Because the constructor is private, instances come only from
     * fromNullableName or the UNKNOWN constant.
     */
    static final class MetadataValueImpl implements MetadataValue {

        private final String name;

        /**
         * Maps null to the shared UNKNOWN instance and wraps any other name, including "Unknown",
         * in a new value that is not unknown.
         */
        public static MetadataValue fromNullableName(String name) {
            if (name == null)
                return UNKNOWN;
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
            // Identity check, so only the UNKNOWN constant reports true.
            return this == UNKNOWN;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            // isUnknown is included so that UNKNOWN and an ordinary value named "Unknown" hash and
            // compare differently; equal names alone are not enough.
            result = prime * result + Boolean.hashCode(isUnknown());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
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
