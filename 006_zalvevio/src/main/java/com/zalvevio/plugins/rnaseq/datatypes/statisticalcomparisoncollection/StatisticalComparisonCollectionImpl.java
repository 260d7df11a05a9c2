/*
 * Holds several statistical comparisons side by side over one shared list of rows, storing six
 * numeric value columns per comparison, such as fold change and p-values. The constructor reads
 * the row names from one reference comparison, and for track input also its chromosomes and
 * regions. It then walks every comparison's tags in step with those names and rejects any
 * comparison whose tags differ in count, order or name. Rows are addressed by index throughout:
 * names, chromosomes, regions, common columns and value arrays are parallel, and RowIdImpl handles
 * wrap an index. writeReplace turns the value maps into string-keyed maps via PERSISTED_NAME_MAP,
 * and restoreState turns them back.
 */
package com.zalvevio.plugins.rnaseq.datatypes.statisticalcomparisoncollection;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.iterator.MovableDoubleIterator;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.util.model.BulkListSelectionModel;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonNonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.experiment.AbstractColumn;
import com.zalvevio.api.main.base.data.experiment.AbstractDoubleColumn;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.IncompatibleStatisticalComparisonException;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollection;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollectionRowId;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;

/**
 * Java serialization goes through writeReplace, which substitutes a value object, and
 * restoreState, which refills an instance from it, so these fields are not written directly.
 */
public class StatisticalComparisonCollectionImpl extends AbstractClcObject implements StatisticalComparisonCollection, Replaceable
{
    
    private static final long serialVersionUID = 1L;

    private static final String CLASS_KEY = "statistical_comparison_collection";
    
    /**
     * Row names in row order; its size is the row count, and every other per-row list and array is
     * indexed the same way.
     */
    private final List<String> names = CreateList.of();
    
    /**
     * Extra per-row columns keyed by column name, each list parallel to names; in this class only
     * the copy constructor, restoreState and updateSubCollection fill it.
     */
    private final Map<String, List<Serializable>> commonColumns = CreateMap.of();
    
    /**
     * Filled only from track-based input, one entry per track item, so both lists stay empty for
     * tag-provider input; RowIdImpl and updateSubCollection treat an empty list as absent.
     */
    private final List<Region> regions = CreateList.of();
    private final List<Chromosome> chromosomes = CreateList.of();

    /**
     * Comparison name to value property to an array holding one double per row; missing values are
     * stored as NaN.
     */
    private final Map<String, Map<TagPropertyEnum<Double>, double[]>> data = CreateMap.of();

    /**
     * Filled lazily by getRowId so each index yields one shared RowIdImpl; being transient, it
     * starts empty after deserialization.
     */
    private final transient Map<Integer, RowIdImpl> rowIdCache = new HashMap<>();

    /**
     * Set when any input comparison is a Track; persisted, and reported by trackBased().
     */
    private boolean trackBased = false;

    /**
     * Name of the expression view, taken from the reference comparison and converted to an enum by
     * getView.
     */
    private String expressionView="Default";

    /**
     * Created on first use by getSelectionModel and not persisted.
     */
    private transient BulkListSelectionModel selection;

    /**
     * The six value properties, iterated in PERSISTED_NAME_MAP insertion order because they are
     * held in a LinkedHashSet.
     */
    private static final Set<TagPropertyEnum<Double>> VALUE_COLUMNS;
    
    // !!!!!!!!!!!!!!!!!!!
    // if the number of entries in this map changes, the persisted file will be out of date
    // once a record has been written persistently, you can't change it
    // !!!!!!!!!!!!!!!!!!!
    private static final Map<String, TagPropertyEnum<Double>> PERSISTED_NAME_MAP = new LinkedHashMap<>();
    /**
     * Filling the map and deriving VALUE_COLUMNS in one static block keeps the persisted string
     * keys and the in-memory property set identical.
     */
    static
    {
        PERSISTED_NAME_MAP.put("MAX_GROUP_MEANS", IntensityTagPropertyEnum.MAX_GROUP_MEANS);
        PERSISTED_NAME_MAP.put("LOG2_FOLD_CHANGE", EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE);
        PERSISTED_NAME_MAP.put("FOLD_CHANGE", EffectSizeTagPropertyEnum.FOLD_CHANGE);
        PERSISTED_NAME_MAP.put("P_VALUE", PValueTagPropertyEnum.P_VALUE);
        PERSISTED_NAME_MAP.put("FDR_CORRECTED", PValueTagPropertyEnum.FDR_CORRECTED);
        PERSISTED_NAME_MAP.put("BONFERRONI_CORRECTED", PValueTagPropertyEnum.BONFERRONI_CORRECTED);
        VALUE_COLUMNS = new LinkedHashSet<>(PERSISTED_NAME_MAP.values());
    }

    /**
     * Display names of the value properties, in the same order; exposed read-only by
     * getValueColumnNames.
     */
    private static final Set<String> VALUE_COLUMNS_NAMES = VALUE_COLUMNS.stream().map(Named::getName).collect(Collectors.toCollection(LinkedHashSet::new));

    /**
     *
     * Constructs an empty statistical comparison collection object used as a base for creating derived objects,
     * e.g. selection objects
     *
     */
    protected StatisticalComparisonCollectionImpl() {

    }

    /**
     *
     * Constructs a new Venn Diagram object containing the supplied statistical comparisons.
     * Throws {@link IncompatibleStatisticalComparisonException} if the {@code comparisonObjects}
     * are not identical row-wise (based on name).
     *
     * @param comparisonObjects the statistical comparison objects to create the Venn Diagram object from.
     * @param activity the activity to report progress to
     *
     * @throws com.zalvevio.api.main.base.data.statisticalcomparisoncollection.IncompatibleStatisticalComparisonException
     *
     */
    public StatisticalComparisonCollectionImpl(
            final Set<StatisticalComparison> comparisonObjects,
            final Activity activity)
    throws IncompatibleStatisticalComparisonException, InterruptedException {

        // With no input the object stays empty: no names, no data, trackBased false and the
        // default view.
        if (comparisonObjects.isEmpty()) {
            return;
        }

        // Picks the reference comparison: the first Track met, or, if none is a Track, the last
        // one the loop visits. Its rows define the rows of the whole collection.
        StatisticalComparison sca = null;

        for (StatisticalComparison sc : comparisonObjects) {
            sca = sc;
            if (sc instanceof Track) {
                trackBased = true;
                break;
            }
        }

        expressionView = sca.getView();
        final StatisticalComparison statisticalComparison = sca;

        // Progress is split evenly between reading the reference rows and reading each comparison;
        // with three comparisons, each of the four steps gets 1/(3+1) = 0.25.
        double fraction = 1.0 / (comparisonObjects.size() + 1.0);
        initNamesRegionAndChromosomeColumns(statisticalComparison, activity.getChildActivity(fraction));

        Set<String> comparisonNamesSet = CreateSet.of();

        for (StatisticalComparison sc : comparisonObjects) {

            activity.checkStop();

            String comparisonName = sc.getName();

            // Comparison names become the keys of data, so a repeated name would overwrite an
            // earlier comparison; it raises an exception instead.
            if (!comparisonNamesSet.add(comparisonName)) {
                throw new IncompatibleStatisticalComparisonException("'" + comparisonName + "' not a unique name");
            }

            Iterator<Tag> tagItr = sc.asTagProvider().getTagIterator();

            // One array per value property, sized to the reference row count before any tag is
            // read.
            Map<TagPropertyEnum<Double>, double[]> dataColumns = CreateMap.of();
            for (TagPropertyEnum<Double> tp : VALUE_COLUMNS) {
                dataColumns.put(tp, new double[names.size()]);
            }

            Activity act = activity.getChildActivity(fraction);
            act.setCurrentActivity("processing " + sc.getName());

            // Tags must match the reference names one for one, in the same order. Running out of
            // tags early, a name mismatch at index i, or leftover tags all raise the same
            // exception.
            for (int i = 0; i < names.size(); ++i) {

                if (!tagItr.hasNext()) {
                    throw new IncompatibleStatisticalComparisonException("'" + comparisonName + "' incompatible with '" + statisticalComparison.getName() + "'");
                }

                Tag t = tagItr.next();

                if (!t.getName().equals(names.get(i))) {
                    throw new IncompatibleStatisticalComparisonException("'" + comparisonName + "' incompatible with '" + statisticalComparison.getName() + "'");
                }

                for (TagPropertyEnum<Double> tp : VALUE_COLUMNS) {
                    // A tag that lacks a property yields NaN for that cell.
                    dataColumns.get(tp)[i] = t.getValue(tp,Double.NaN);
                }

                act.checkStop();
                // Progress is reported at rows 0, 500, 1000 and so on, while the stop check runs
                // on every row.
                if (i % 500 == 0) {
                    act.setProgress(i, names.size());
                }

            }

            if (tagItr.hasNext()) {
                throw new IncompatibleStatisticalComparisonException("'" + comparisonName + "' incompatible with '" + statisticalComparison.getName() + "'");
            }

            // Stored only after the whole comparison has passed the checks above.
            data.put(comparisonName, dataColumns);
            act.setProgress(1.0);
        
        }
        
    }

    @Override
    public String getTypeName() {
        // Fixed type name shown for this kind of object.
        return "Venn Diagram";
    }

    @Override
    public Icon getIcon() {
        // The icon comes from the source returned by getSource, so an overriding getSource changes
        // it as well.
        return getSource().icon;
    }

    /**
     * Fills names, and for tracks also chromosomes and regions, from the reference comparison; the
     * finally block marks the activity complete even when reading is interrupted or fails.
     */
    private void initNamesRegionAndChromosomeColumns(StatisticalComparison sc, Activity activity) throws InterruptedException {

        try {
            // For a track, rows are read chromosome by chromosome in genome order; each item adds
            // its name, chromosome and region at the same index.
            if (sc instanceof StatisticalComparisonTrack statisticalComparisonTrack) {
                double progress = 0;
                for (Chromosome c : statisticalComparisonTrack.getGenome()) {
                    activity.checkStop();
                    TrackCursor<StatisticalComparisonTrackItem> cursor = statisticalComparisonTrack.getTracklet(c).getCursor();
                    while (cursor.hasNext()) {
                        StatisticalComparisonTrackItem item = cursor.next().get();
                        names.add(item.getName());
                        chromosomes.add(c);
                        regions.add(item.getRegion());
                    }
                    // Progress is the cumulative share of genome length covered so far; a
                    // chromosome of length 50 in a genome of length 200 adds 0.25.
                    progress += (((double) c.getLength()) / ((double) statisticalComparisonTrack.getGenome().getLength()));
                    activity.setProgress(progress);
                }

                // Non-track items are appended after all track items and add a name only, with no
                // chromosome or region entry.
                List<? extends StatisticalComparisonNonTrackItem> nonTrackItems = statisticalComparisonTrack.getNonTrackItems();
                if (nonTrackItems.size() > 0) {
                    for (StatisticalComparisonNonTrackItem nonTrackItem : nonTrackItems) {
                        names.add(nonTrackItem.getName());
                    }
                }

            } else {
                // Non-track input supplies names only, so chromosomes and regions remain empty.
                names.addAll(sc.asTagProvider().getNames());
            }
        }
        finally {
            activity.setProgress(1.0);
        }

    }

    /**
     * Used by {@link #createObjectInner()}.
     *
     * @param other the StatisticalComparisonCollectionImpl that is copied field-wise.
     *
     */
    protected StatisticalComparisonCollectionImpl(final StatisticalComparisonCollectionImpl other) {

        // Base object fields are copied first, then the collection's own fields.
        other.copyFields(this);

        this.trackBased = other.trackBased;

        this.names.addAll(other.names);
        // Each common column list is copied into a new list so the two objects can change
        // independently; the element objects themselves are shared.
        other.commonColumns.forEach((key, value) -> this.commonColumns.put(key, new ArrayList<>(value)));
        this.regions.addAll(other.regions);
        this.chromosomes.addAll(other.chromosomes);
        this.expressionView=other.expressionView;
        // The copy always gets its own selection model, seeded with the source's selection when
        // the source has one.
        this.selection = new BulkListSelectionModel();

        if (other.selection != null) {
            this.selection.setSelection(other.selection.getSelection());
        }

        for (Map.Entry<Integer, RowIdImpl> rowIdCacheElement : other.rowIdCache.entrySet()) {
            this.rowIdCache.put(rowIdCacheElement.getKey(), rowIdCacheElement.getValue());
        }

        // Value arrays are copied with Arrays.copyOf, so changing the copy's numbers leaves the
        // source untouched.
        for (Map.Entry<String, Map<TagPropertyEnum<Double>, double[]>> otherNameMap : other.data.entrySet()) {

            Map<TagPropertyEnum<Double>, double[]> cloneValueMap = CreateMap.of();

            String name = otherNameMap.getKey();
            Map<TagPropertyEnum<Double>, double[]> otherValueMap = otherNameMap.getValue();

            for (Map.Entry<TagPropertyEnum<Double>, double[]> kv : otherValueMap.entrySet()) {

                TagPropertyEnum<Double> k = kv.getKey();
                double[] v = kv.getValue();

                cloneValueMap.put(k, Arrays.copyOf(v, v.length));

            }

            this.data.put(name,cloneValueMap);

        }

    }


    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    /**
     * Java serialization writes the returned value object in place of this instance; getSource
     * selects which of the two value classes is used.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {

        switch(getSource())
        {
        case RNASeq:
            // The lists and the common column map are handed over by reference, while
            // writeReplaceData builds new string-keyed maps around the existing arrays.
            StatisticalComparisonCollectionObjectValue v = new StatisticalComparisonCollectionObjectValue();
            super.writeReplaceClcObject(v);
            v.names = this.names;
            writeReplaceData(v);
            v.regions = this.regions;
            v.chromosomes = this.chromosomes;
            v.commonColumns = this.commonColumns;
            v.expressionView = this.expressionView;
            v.trackBased = this.trackBased;
            return v;
        case MGMAbundance:
            com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue ov = new com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue();
            super.writeReplaceClcObject(ov);
            ov.names = this.names;
            writeReplaceData(ov);
            ov.regions = this.regions;
            ov.chromosomes = this.chromosomes;
            ov.commonColumns = this.commonColumns;
            ov.expressionView = this.expressionView;
            ov.trackBased = this.trackBased;
            return ov;
        default:
            return null;
        }
    }

    /**
     * Replaces each comparison's property keys with their PERSISTED_NAME_MAP strings, e.g. the
     * LOG2_FOLD_CHANGE property is stored under "LOG2_FOLD_CHANGE". A property absent from a
     * comparison's map is written with a null array, which restoreStateData rejects.
     */
    private void writeReplaceData(StatisticalComparisonCollectionObjectValue v) {

        v.data = CreateMap.of();
        for (Map.Entry<String, Map<TagPropertyEnum<Double>, double[]>> titleMap : data.entrySet()) {
            Map<String, double[]> stringMap = CreateMap.of();
            String title = titleMap.getKey();
            Map<TagPropertyEnum<Double>, double[]> map = titleMap.getValue();
            for (Map.Entry<String, TagPropertyEnum<Double>> nameProperty : PERSISTED_NAME_MAP.entrySet()) {
                double[] dataValue = map.get(nameProperty.getValue());
                stringMap.put(nameProperty.getKey(), dataValue);
            }
            v.data.put(title, stringMap);
        }

    }

    /**
     * Same conversion as the method above, for the other value class, which has its own data
     * field.
     */
    private void writeReplaceData(com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue v) {

        v.data = CreateMap.of();
        for (Map.Entry<String, Map<TagPropertyEnum<Double>, double[]>> titleMap : data.entrySet()) {
            Map<String, double[]> stringMap = CreateMap.of();
            String title = titleMap.getKey();
            Map<TagPropertyEnum<Double>, double[]> map = titleMap.getValue();
            for (Map.Entry<String, TagPropertyEnum<Double>> nameProperty : PERSISTED_NAME_MAP.entrySet()) {
                double[] dataValue = map.get(nameProperty.getValue());
                stringMap.put(nameProperty.getKey(), dataValue);
            }
            v.data.put(title, stringMap);
        }

    }

    /**
     * Expects one of the two value classes written by writeReplace; any other object fails the
     * cast in the second branch with a ClassCastException.
     */
    @Override
    public void restoreState(Object object) throws ObjectStreamException {

        if (object instanceof StatisticalComparisonCollectionObjectValue v) {
            // addAll and putAll append to what is already there, so the instance is expected to be
            // empty before it is restored.
            this.names.addAll(v.names);
            this.commonColumns.putAll(v.commonColumns);
            restoreStateData(v);
            this.regions.addAll(v.regions);
            this.chromosomes.addAll(v.chromosomes);
            this.expressionView = v.expressionView;
            this.trackBased = v.trackBased;
            super.restoreStateClcObject(v);
        }
        else {
            com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue ov = (com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue) object;
            this.names.addAll(ov.names);
            this.commonColumns.putAll(ov.commonColumns);
            restoreStateData(ov);
            this.regions.addAll(ov.regions);
            this.chromosomes.addAll(ov.chromosomes);
            this.expressionView = ov.expressionView;
            this.trackBased = ov.trackBased;
            super.restoreStateClcObject(ov);
        }

    }

    /**
     * Turns persisted string keys back into value properties; an unknown key or a null array
     * throws PersistenceExceptionUnchecked and stops the restore.
     */
    protected void restoreStateData(StatisticalComparisonCollectionObjectValue v) {

        for (Map.Entry<String, Map<String, double[]>> titleMap : v.data.entrySet()) {
            Map<TagPropertyEnum<Double>, double[]> tagPropertyMap = CreateMap.of();
            Map<String, double[]> map = titleMap.getValue();
            String title = titleMap.getKey();
            for (Map.Entry<String, double[]> kv : map.entrySet()) {
                String k = kv.getKey();
                double[] value = kv.getValue();
                TagPropertyEnum<Double> tagProperty = PERSISTED_NAME_MAP.get(k);
                if (tagProperty == null) {
                    throw new PersistenceExceptionUnchecked("Name '" + k + "' not recognised as a valid property");
                }
                if (value == null) {
                    throw new PersistenceExceptionUnchecked("Value for name '" + k + "' is null");
                }
                tagPropertyMap.put(tagProperty, value);
            }
            this.data.put(title, tagPropertyMap);

        }

    }

    /**
     * Same conversion for the other value class.
     */
    private void restoreStateData(com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue v) {

        for (Map.Entry<String, Map<String, double[]>> titleMap : v.data.entrySet()) {
            Map<TagPropertyEnum<Double>, double[]> tagPropertyMap = CreateMap.of();
            Map<String, double[]> map = titleMap.getValue();
            String title = titleMap.getKey();
            for (Map.Entry<String, double[]> kv : map.entrySet()) {
                String k = kv.getKey();
                double[] value = kv.getValue();
                TagPropertyEnum<Double> tagProperty = PERSISTED_NAME_MAP.get(k);
                if (tagProperty == null) {
                    throw new PersistenceExceptionUnchecked("Name '" + k + "' not recognised as a valid property");
                }
                if (value == null) {
                    throw new PersistenceExceptionUnchecked("Value for name '" + k + "' is null");
                }
                tagPropertyMap.put(tagProperty, value);
            }
            this.data.put(title, tagPropertyMap);

        }

    }

    /**
     * Copies go through the copy constructor, so they get independent value arrays and their own
     * selection.
     */
    protected ClcObject createObjectInner() {
        return new StatisticalComparisonCollectionImpl(this);
    }

    /**
     * Compares the row count, the common column count and keys, the comparison count, the exact
     * row names, and whether regions and chromosomes are both present or both absent. Each XOR is
     * true only when one side is empty and the other is not. Numeric values and comparison names
     * are not compared.
     */
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o) {

        StatisticalComparisonCollectionImpl other = (StatisticalComparisonCollectionImpl) o;

        return     this.names.size() == other.names.size()
                && this.commonColumns.size() == other.commonColumns.size()
                && this.data.size() == other.data.size()
                && !(this.regions.isEmpty() ^ other.regions.isEmpty())
                && !(this.chromosomes.isEmpty() ^ other.chromosomes.isEmpty())
                && this.names.equals(other.names)
                && this.commonColumns.keySet().equals(other.commonColumns.keySet());

    }

    /**
     * For each named comparison, returns the rows whose absolute fold change is at least
     * foldChangeThreshold and whose p-value is at most pValueThreshold. Example: fold change -2.5
     * against threshold 2 and p-value 0.01 against threshold 0.05 is kept. A NaN in either value
     * never passes, because every comparison with NaN is false.
     */
    public Map<String, Set<StatisticalComparisonCollectionRowId>> filterRows(final Collection<String> statisticalComparisons, 
                                                                             final EffectSizeTagPropertyEnum foldChangeType,
                                                                             final double foldChangeThreshold,
                                                                             final PValueTagPropertyEnum pValueType,
                                                                             final double pValueThreshold) {

        // XXX: Add progress indicator?

        Map<String, Set<StatisticalComparisonCollectionRowId>> subsets = CreateMap.of();

        for (String name : statisticalComparisons) {

            // Precondition: the name is a comparison in this collection and both chosen properties
            // have arrays.
            Map<TagPropertyEnum<Double>, double[]> values = this.data.get(name);
            double[] foldChangeValues = values.get(foldChangeType);
            double[] pValues = values.get(pValueType);

            Set<StatisticalComparisonCollectionRowId> genes = new HashSet<>();

            for (int i=0;i<this.names.size();++i) {

                if (Math.abs(foldChangeValues[i]) >= foldChangeThreshold && pValues[i] <= pValueThreshold) {
                    // getRowId returns cached handles, so a row shows up as the same object in
                    // every subset.
                    genes.add(getRowId(i));
                }

            }

            subsets.put(name, genes);

        }

        return subsets;

    }

    @Override
    public List<String> getStatisticalComparisonNames() {
        // A new list, so callers may change it; its order follows the iteration order of data's
        // keys.
        return new ArrayList<>(this.data.keySet());
    }

    /**
     * Each set bit becomes a row handle, in ascending index order.
     */
    public List<StatisticalComparisonCollectionRowId> getRowIds(BitSet mask) {
        return mask.stream().mapToObj(this::getRowId).collect(Collectors.toList());
    }

    /**
     * Creates the handle on first request and reuses it after that; an index equal to or above the
     * row count makes the RowIdImpl constructor throw.
     */
    public final StatisticalComparisonCollectionRowId getRowId(int i) {
        if (!this.rowIdCache.containsKey(i)) {
            this.rowIdCache.put(i, new RowIdImpl(i));
        }
        return this.rowIdCache.get(i);
    }
    
    /**
     * Handle for one row index, bound to the collection that created it; its name, chromosome and
     * region are read from that collection's lists.
     */
    public final class RowIdImpl implements StatisticalComparisonCollectionRowId {

        private final int rowIndex;
        
        public RowIdImpl(int index) {

            if (index >= names.size()) {
                throw new ArrayIndexOutOfBoundsException(index);
            }
            
            rowIndex = index;

        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Mixes in the owning collection's hash, so the same index in different collections
            // generally hashes differently.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + rowIndex;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof RowIdImpl))
                return false;
            RowIdImpl other = (RowIdImpl) obj;
            // Two handles are equal only when their owning collections are equal and they point at
            // the same row.
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (this.rowIndex != other.rowIndex)
                return false;
            return true;
        }

        public String toString() {
            // Prints null for chromosome and region when the collection has none.
            return "Row " + this.rowIndex + " [" + getName() + ", " + getChromosome() + ", " + getRegion() + "]"; 
        }
        
        public final String getName() {
            return names.get(this.rowIndex);
        }
        
        private final Chromosome getChromosome() {
            // An empty list means the input was not a track, so null is returned instead of
            // indexing into it.
            return chromosomes.isEmpty() ? null : chromosomes.get(this.rowIndex);
        }

        private final Region getRegion() {
            return regions.isEmpty() ? null : regions.get(this.rowIndex);
        }

        private StatisticalComparisonCollectionImpl getOuterType() {
            return StatisticalComparisonCollectionImpl.this;
        }

        @Override
        public int getIndex() {
            return rowIndex;
        }
        
    }

    /**
     * Builds a new table model around this collection on each call.
     */
    @Override
    public ClcTableModel getTableModel() {
        return new StatisticalComparisonCollectionBaseTableModelImpl(this);
    }

    /**
     * Created lazily, so both deserialized and newly built objects get a model on first use.
     */
    public BulkListSelectionModel getSelectionModel() {
        if (selection == null) {
            selection = new BulkListSelectionModel();
        }
        return selection;
    }

    /**
     * Turns row handles into one bit per index and replaces the whole selection; only each
     * handle's index is used.
     */
    public void setSelection(Collection<StatisticalComparisonCollectionRowId> rows) {

        BitSet selection = new BitSet();

        for (StatisticalComparisonCollectionRowId row : rows) {
            selection.set(row.getIndex());
        }

        getSelectionModel().setSelection(selection);

    }
    
    
    /**
     * Wraps a list as a Column whose iterator reads the live list, so later changes to the list
     * show through. next past the end throws from List.get.
     */
    private static final <T> Column<T> getColumn(final List<T> data) {
        return new AbstractColumn<T>(data.size()) {
            @Override
            public MovableObjectIterator<T> getMovableObjectIterator() {
                return new MovableObjectIterator<>() {
                    int currentPos = 0;
                    @Override
                    public void moveTo(int position) {
                        this.currentPos = position;
                    }
                    @Override
                    public int getPosition() {
                        return this.currentPos;
                    }
                    @Override
                    public boolean hasNext() {
                        return this.currentPos < data.size();
                    }
                    @Override
                    public T next() {
                        return data.get(this.currentPos++);
                    }
                };
            }
        };
    }
    
    @Override
    public Column<String> getRowNames() {
        return getColumn(this.names);
    }
    
    @Override
    public Column<Chromosome> getChromosomes() {
        return getColumn(this.chromosomes);
    }

    @Override
    public Column<Region> getRegions() {
        return getColumn(this.regions);
    }

    /**
     * Builds fresh Column wrappers over the stored lists on each call.
     */
    @Override
    public Map<String, Column<?>> getCommonColumns() {
        Map<String, Column<?>> cols = CreateMap.of();
        commonColumns.forEach((k, v) -> cols.put(k, getColumn(v)));
        return cols;
    }

    private static final DoubleColumn getDoubleColumn(final double[] dataColumn) {
        return new AbstractDoubleColumn(dataColumn.length) {
            @Override
            public MovableDoubleIterator getMovableDoubleIterator() {
                return new MovableDoubleIterator() {
                    int currentPos = 0;

                    @Override
                    public double next() {
                        return dataColumn[this.currentPos++];
                    }

                    @Override
                    public boolean hasNext() {
                        return this.currentPos < dataColumn.length;
                    }

                    @Override
                    public void moveTo(int position) {
                        this.currentPos = position;
                    }

                    @Override
                    public int getPosition() {
                        return this.currentPos;
                    }

                };
            }

            @Override
            public double[] toDoubleArray() {
                return dataColumn;
            }

        };
    }

    /**
     * Shallow copy: the map is new, but the arrays are the collection's own. An unknown name gives
     * an empty map.
     */
    Map<TagPropertyEnum<Double>, double[]> getData(String comparisonName) {
        Map<TagPropertyEnum<Double>, double[]> map = CreateMap.of();
        if (data.containsKey(comparisonName)) {
            map.putAll(data.get(comparisonName));
        }
        return map;
    }

    /**
     * One Column per comparison and property, wrapping the stored arrays without copying them.
     */
    @Override
    public Map<String, Map<TagPropertyEnum<Double>, Column<Double>>> getDataColumns() {

        // XXX: These columns could be cached instead of being created on each call -- would be nice if they shared the same array though.
        Map<String, Map<TagPropertyEnum<Double>, Column<Double>>> columns = CreateMap.of();
        data.forEach((compName,compData)->{
            Map<TagPropertyEnum<Double>, Column<Double>> innerMap = CreateMap.of();
            compData.forEach((tp,d)->{
                innerMap.put(tp, StatisticalComparisonCollectionImpl.getDoubleColumn(d));
            });
            columns.put(compName, innerMap);
        });
        return columns;
    }

    @Override
    public boolean trackBased() {
        return trackBased;
    }

    /**
     * Read-only view of the live names list.
     */
    public List<String> getTagNames() {
        return Collections.unmodifiableList(names);
    }

    /**
     * Converts the stored view name with valueOfName on every call.
     */
    public ExpressionView.View getView() {
        return ExpressionView.View.valueOfName(expressionView);
    }

    /**
     * Creates a new {@link StatisticalComparisonCollection} based on the supplied selection.
     */
    public StatisticalComparisonCollection createFromRows(int[] rows) {

        // Starts from the empty protected constructor and fills every field from the chosen rows.
        StatisticalComparisonCollectionImpl subCollection = new StatisticalComparisonCollectionImpl();
        updateSubCollection(rows, subCollection);
        return subCollection;

    }

    
    /**
     * Copies rows in the order given: rows {4, 1} make sub-row 0 the source row 4 and sub-row 1
     * the source row 1. Every index must be below the row count.
     */
    protected void updateSubCollection(int[] rows, StatisticalComparisonCollectionImpl subCollection) {

        subCollection.trackBased = this.trackBased;
        subCollection.expressionView = this.expressionView;

        subCollection.names.addAll(Arrays.stream(rows).mapToObj(i -> this.names.get(i)).collect(Collectors.toList()));

        // Chromosomes and regions are copied only when present, so for non-track data the
        // sub-collection's lists stay empty too.
        if (this.chromosomes.size() != 0) {
            subCollection.chromosomes.addAll(Arrays.stream(rows).mapToObj(i -> this.chromosomes.get(i)).collect(Collectors.toList()));
        }

        if (this.regions.size() != 0) {
            subCollection.regions.addAll(Arrays.stream(rows).mapToObj(i -> this.regions.get(i)).collect(Collectors.toList()));
        }

        for (Map.Entry<String, List<Serializable>> e : this.commonColumns.entrySet()) {
            String key = e.getKey();
            List<Serializable> val = e.getValue();
            subCollection.commonColumns.put(key, Arrays.stream(rows).mapToObj(i -> val.get(i)).collect(Collectors.toList()));
        }

        for (Map.Entry<String, Map<TagPropertyEnum<Double>, double[]>> e : this.data.entrySet()) {

            String key = e.getKey();
            Map<TagPropertyEnum<Double>, double[]> val = e.getValue();
            Map<TagPropertyEnum<Double>, double[]> subDataColumn = CreateMap.of();
            
            for (Map.Entry<TagPropertyEnum<Double>, double[]> dataColumn : val.entrySet()) {
                
                TagPropertyEnum<Double> colName = dataColumn.getKey();
                double[] colVals = dataColumn.getValue();
                
                // Each value array is rebuilt from the selected indexes, so the sub-collection
                // owns new arrays.
                subDataColumn.put(colName, Arrays.stream(rows).mapToDouble(i -> colVals[i]).toArray());

            }
            
            subCollection.data.put(key, subDataColumn);
            
        }

        subCollection.startNoUndoBlock();
        subCollection.setName(this.getName() + " selection");
        subCollection.endNoUndoBlock();

    }
    

    @Override
    public Set<String> getNamesOfCommonColumns() {
        // Read-only view that reflects later changes to commonColumns.
        return Collections.unmodifiableSet(this.commonColumns.keySet());
    }

    public Set<String> getValueColumnNames() {
        return Collections.unmodifiableSet(VALUE_COLUMNS_NAMES);
    }

    @Override
    public Set<TagPropertyEnum<Double>> getValueTagProperties() {
        // Returns the static set itself, shared by all instances, in persisted-key order.
        return VALUE_COLUMNS;
    }

    public StatisticalComparisonCollection.StatisticalComparisonSource getSource() {
        // This class always reports RNASeq; writeReplace and getIcon depend on this value.
        return StatisticalComparisonCollection.StatisticalComparisonSource.RNASeq;
    }
}
