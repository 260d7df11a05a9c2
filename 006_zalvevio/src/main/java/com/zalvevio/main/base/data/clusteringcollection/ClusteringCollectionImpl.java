/*
 * Models a clustering result as seven lazily loaded lists of data records, plus captions and a
 * global value range. The public constructor creates empty lazy references through initNew and
 * fills them, while ClusteringCollectionReplacer rebuilds them from stored ids when an instance is
 * deserialized. On first use, accessors wrap the feature, group and value-domain records in small
 * objects that remember their position in their list. A cluster is found by binary search over
 * summary records ordered by group index and then cluster index. The position found selects the
 * matching summary, features, aggregated-values and values record for that cluster.
 */
package com.zalvevio.main.base.data.clusteringcollection;

import com.zalvevio.api.base.util.ListTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoListLazyReference;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.main.base.data.clusteringcollection.Cluster;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusterValueDomainItem;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringCollection;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringFeature;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringGroup;
import com.zalvevio.api.main.base.data.clusteringcollection.table.ClustersTableModel;
import com.zalvevio.api.main.base.data.clusteringcollection.table.ValuesForClusterTableModel;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.main.base.data.clusteringcollection.table.ClustersTableModelImpl;
import com.zalvevio.main.base.data.clusteringcollection.table.ValuesForClusterTableModelImpl;
import com.zalvevio.plugins.rnaseq.datatypes.clusteringcollection.ClusteringCollectionImplValue;

import java.io.ObjectStreamException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * The lazy references are assigned once, either in initNew or by the replacer, and are not
 * reassigned afterwards. The transient fields are caches built from them on demand.
 */
public class ClusteringCollectionImpl extends AbstractClcObject
		implements ClusteringCollection, Replaceable, LazyReferenceUser {
	private static final long serialVersionUID = 1L;
	/**
	 * Returned unchanged by getClassKey.
	 */
	public static final String CLASS_KEY = "com.zalvevio.main.base.data.clusteringcollection.ClusteringCollectionImpl";

	/**
	 * A single shared replacer; getReplacementFor turns a ClusteringCollectionImplValue back into
	 * a collection whose lazy references point at the stored lists.
	 */
	public static final Replacer<ClusteringCollectionImplValue> REPLACER = new ClusteringCollectionReplacer();
	/**
	 * Fills the inverse index tables in the group and cluster wrappers; any slot left at -1 marks
	 * an index with no local position, and lookups throw on it.
	 */
	private static final int UNSET = -1;

	// effectively immutable
	private LazyReference<IoList<ClusteringFeatureData>> featureDatasLazyRef;
	/**
	 * Group records hold a cluster count and the global indices of the value domain items that
	 * apply to the group.
	 */
	private LazyReference<IoList<ClusteringGroupData>> clusteringGroupDatasLazyRef;
	private LazyReference<IoList<ClusterValueDomainItemData>> valueDomainItemDatasLazyRef;
	/**
	 * Ordered by clustering group index and then cluster index; getAbsoluteClusterIndex
	 * binary-searches this order.
	 */
	private LazyReference<IoList<ClusterSummaryData>> clusterSummaryDatasLazyRef;

	/**
	 * These three per-cluster lists are read at the same absolute cluster index as the summary
	 * list, so their order must match it entry for entry.
	 */
	private LazyReference<IoList<ClusterFeaturesData>> clusterFeatureDatasLazyRef;
	private LazyReference<IoList<ClusterAggregatedValuesData>> clusterAggregatedValuesDatasLazyRef;
	private LazyReference<IoList<ClusterValuesData>> clusterValuesDatasLazyRef;
    private final String featuresCaption;
	private final String clusteringGroupProperty;
	private final String valueDomainsGroupProperty;
	private final String seriesValueCaption;
	/**
	 * Compared exactly in sameContentsAsInner and passed unchanged through writeReplace and the
	 * replacer.
	 */
	private final double globalMinY;
	private final double globalMaxY;

	/**
	 * Transient, so they are null again after deserialization and get rebuilt on the next getter
	 * call.
	 */
	private transient List<ClusteringFeatureImpl> features;
	private transient List<ClusteringGroupImpl> clusteringGroups;
	private transient List<ClusterValueDomainItemImpl> valueDomainItems;
	private transient ClustersTableModel clustersTableModel;

	/**
	 * Plain ArrayList copies of the checked-out lists, made on first access and then reused.
	 */
	private transient List<ClusterSummaryData> clusterSummaryDatas;
	private transient List<ClusterFeaturesData> clusterFeatureDatas;
	private transient List<ClusterAggregatedValuesData> clusterAggregatedValuesDatas;

	public ClusteringCollectionImpl(
			List<ClusteringFeatureData> featureDatas,
			List<ClusteringGroupData> clusteringGroupDatas,
			List<ClusterValueDomainItemData> valueDomainItemDatas,
			List<ClusterSummaryData> clusterSummaryDatas,
			List<ClusterFeaturesData> clusterFeatureDatas,
			List<ClusterAggregatedValuesData> clusterAggregatedValuesDatas,
			List<ClusterValuesData> clusterValuesDatas,
			String featuresCaption,
			String clusteringGroupProperty,
			String valueDomainsGroupProperty,
			String seriesValueCaption, double globalMinY,
			double globalMaxY) {
		// The private constructor sets only the scalar fields; the lazy references stay null until
		// initNew runs.
		this(featuresCaption,
				clusteringGroupProperty, valueDomainsGroupProperty, seriesValueCaption, globalMinY, globalMaxY);
		// Must come before the addAll calls, which would otherwise dereference null references.
		initNew();
		addAll(featureDatasLazyRef, featureDatas);
		addAll(clusteringGroupDatasLazyRef, clusteringGroupDatas);
		addAll(valueDomainItemDatasLazyRef, valueDomainItemDatas);
		addAll(clusterSummaryDatasLazyRef, clusterSummaryDatas);
		addAll(clusterFeatureDatasLazyRef, clusterFeatureDatas);
		addAll(clusterAggregatedValuesDatasLazyRef, clusterAggregatedValuesDatas);
		addAll(clusterValuesDatasLazyRef, clusterValuesDatas);
	}

	/**
	 * Creates empty list references registered with this object as user, with no ids given, in
	 * contrast to the replacer, which passes stored ids.
	 */
	private void initNew() {
		featureDatasLazyRef = DefaultIoListLazyReference.begin(ClusteringFeatureData.class)
				.user(this)
				.finish();
		clusteringGroupDatasLazyRef = DefaultIoListLazyReference.begin(ClusteringGroupData.class)
				.user(this)
				.finish();
		valueDomainItemDatasLazyRef = DefaultIoListLazyReference.begin(ClusterValueDomainItemData.class)
				.user(this)
				.finish();
		clusterSummaryDatasLazyRef = DefaultIoListLazyReference.begin(ClusterSummaryData.class)
				.user(this)
				.finish();
		clusterFeatureDatasLazyRef = DefaultIoListLazyReference.begin(ClusterFeaturesData.class)
				.user(this)
				.finish();
		clusterAggregatedValuesDatasLazyRef = DefaultIoListLazyReference.begin(ClusterAggregatedValuesData.class)
				.user(this)
				.finish();
		clusterValuesDatasLazyRef = DefaultIoListLazyReference.begin(ClusterValuesData.class)
				.user(this)
				.finish();
	}

	/**
	 * Leaves every lazy reference unset, so each caller must assign all seven before the object is
	 * used.
	 */
	private ClusteringCollectionImpl(
			String featuresCaption,
			String clusteringGroupProperty,
			String valueDomainsGroupProperty,
			String seriesValueCaption,
			double globalMinY,
			double globalMaxY) {
		this.featuresCaption = featuresCaption;
		this.clusteringGroupProperty = clusteringGroupProperty;
		this.valueDomainsGroupProperty = valueDomainsGroupProperty;
		this.seriesValueCaption = seriesValueCaption;
		this.globalMinY = globalMinY;
		this.globalMaxY = globalMaxY;
	}

	/**
	 * Checks the list out, appends every element of source in order, and checks the same list back
	 * into the reference.
	 */
	private static <T> void addAll(LazyReference<IoList<T>> target, List<T> source) {
		IoList<T> checkOut = target.checkOut();
		checkOut.addAll(source);
		target.checkIn(checkOut);
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	@Override
	public String getTypeName() {
		return "Clustering Collection";
	}

	/**
	 * The unsynchronized null check skips the lock once the list exists; initFeatures repeats the
	 * check under the lock.
	 */
	@Override
	public List<ClusteringFeatureImpl> getFeatures() {
		if (features == null) {
			initFeatures();
		}
		return features;
	}

	/**
	 * The second null check stops two threads that both saw null from building the list twice.
	 * Each wrapper stores its position i, which later indexes the inverse tables in ClusterImpl.
	 */
	private synchronized void initFeatures() {
		if (features == null) {
			IoList<ClusteringFeatureData> featureDatas = featureDatasLazyRef.checkOut();
			List<ClusteringFeatureImpl> result = new ArrayList<>(featureDatas.size());
			for (int i = 0; i < featureDatas.size(); i++) {
				result.add(new ClusteringFeatureImpl(featureDatas.get(i), i));
			}
			features = result;
		}
	}

	@Override
	public String getFeaturesCaption() {
		return featuresCaption;
	}

	@Override
	public List<ClusteringGroupImpl> getClusteringGroups() {
		if (clusteringGroups == null) {
			initClusteringGroups();
		}
		return clusteringGroups;
	}

	/**
	 * Loads and wraps the group records if this is the first call.
	 */
	private int getClusteringGroupCount() {
		return getClusteringGroups().size();
	}

	/**
	 * Same double-checked build as initFeatures; the stored index is what getAbsoluteClusterIndex
	 * and ClusterLookupKey use.
	 */
	private synchronized void initClusteringGroups() {
		if (clusteringGroups == null) {
			IoList<ClusteringGroupData> clusteringGroupDatas = clusteringGroupDatasLazyRef.checkOut();
			List<ClusteringGroupImpl> result = new ArrayList<>(clusteringGroupDatas.size());
			for (int i = 0; i < clusteringGroupDatas.size(); i++) {
				result.add(new ClusteringGroupImpl(clusteringGroupDatas.get(i), i));
			}
			clusteringGroups = result;
		}
	}

	public String getClusteringGroupProperty() {
		return clusteringGroupProperty;
	}

	/**
	 * Wrappers are shared by all groups; a group refers to them by global index through
	 * getValueDomainItemsInGroup.
	 */
	public List<ClusterValueDomainItemImpl> getValueDomainItems() {
		if (valueDomainItems == null) {
			initValueDomainItems();
		}
		return valueDomainItems;
	}

	/**
	 * The position i becomes the global value domain item index that getLocalValueDomainItemIndex
	 * later maps to a group-local index.
	 */
	private synchronized void initValueDomainItems() {
		if (valueDomainItems == null) {
			IoList<ClusterValueDomainItemData> valueDomainItemDatas = valueDomainItemDatasLazyRef.checkOut();
			List<ClusterValueDomainItemImpl> result = new ArrayList<>(valueDomainItemDatas.size());
			for (int i = 0; i < valueDomainItemDatas.size(); i++) {
				result.add(new ClusterValueDomainItemImpl(valueDomainItemDatas.get(i), i));
			}
			valueDomainItems = result;
		}
	}

	@Override
	public String getValuesDomainGroupProperty() {
		return valueDomainsGroupProperty;
	}

	@Override
	public String getValuesCaption() {
		return seriesValueCaption;
	}

	@Override
	public double getGlobalMinValue() {
		return globalMinY;
	}

	@Override
	public double getGlobalMaxValue() {
		return globalMaxY;
	}
	
	/**
	 * Copies the checked-out list once; later calls return the cached copy without touching the
	 * lazy reference.
	 */
	public List<ClusterSummaryData> getClusterSummaryDatas() {
		if (clusterSummaryDatas == null) {
			clusterSummaryDatas = new ArrayList<>(clusterSummaryDatasLazyRef.checkOut());
		}
		return clusterSummaryDatas;
	}

	/**
	 * Read only by ClusterImpl.getFeaturesData, at the absolute cluster index.
	 */
	private List<ClusterFeaturesData> getClusterFeatureDatas() {
		if (clusterFeatureDatas == null) {
			clusterFeatureDatas = new ArrayList<>(clusterFeatureDatasLazyRef.checkOut());
		}
		return clusterFeatureDatas;
	}

	/**
	 * Read only by ClusterImpl.getAggregatedValuesData, at the absolute cluster index.
	 */
	private List<ClusterAggregatedValuesData> getClusterAggregatedValuesDatas() {
		if (clusterAggregatedValuesDatas == null) {
			clusterAggregatedValuesDatas = new ArrayList<>(clusterAggregatedValuesDatasLazyRef.checkOut());
		}
		return clusterAggregatedValuesDatas;
	}
	
	/**
	 * Turns a group-relative cluster index into a position in the summary list. Example: group 0
	 * has 3 clusters and group 1 has 2, so the summaries are keyed (0,0),(0,1),(0,2),(1,0),(1,1);
	 * cluster 1 of group 1 searches for (1,1) and gets 4.
	 */
	public int getAbsoluteClusterIndex(int clusterIndex, ClusteringGroup group) throws IllegalArgumentException {
		// The cast requires a group created by this class; any other ClusteringGroup
		// implementation throws ClassCastException.
		int clusteringGroupIndex = ((ClusteringGroupImpl)group).getClusteringGroupIndex();
		int clusteringGroupCount = getClusteringGroupCount();
		// Only the upper bound of the group index is checked here.
		if (clusteringGroupIndex >= clusteringGroupCount) {
			throw new IllegalArgumentException("Unvalid clustering group index " + clusteringGroupIndex
					+ " - must be at most " + (clusteringGroupCount - 1));
		}
		ClusteringGroupImpl clusteringGroup = getClusteringGroups().get(clusteringGroupIndex);
		int clusterCount = clusteringGroup.getClusterCount();
		if (clusterIndex < 0 || clusterCount <= clusterIndex) {
			throw new IllegalArgumentException("The cluster index is out of bounds: " + clusterIndex
					+ " - must be between 0 and " + (clusterCount - 1));
		}
		
		ClusterLookupKey lookFor = new ClusterLookupKey(clusteringGroupIndex, clusterIndex);
		List<ClusterSummaryData> csds = getClusterSummaryDatas();
		// Projects each summary record onto the same (group, cluster) key shape as the search key,
		// so the comparator can order both.
		Mapper<ClusterSummaryData, ClusterLookupKey> valueMapper = (summaryData) -> {
			return new ClusterLookupKey(summaryData.getClusteringGroupIndex(), summaryData.getClusterIndex());
		};
		// Binary search gives correct results only if the summaries are ordered the same way
		// ClusterLookupKeyComparator orders keys.
		ClusteringCollectionBuilderImpl.assertSeriesDatasSortedByClusteringGroupThenCluster();
		int result = ListTools.binarySearch(csds, lookFor, valueMapper, ClusterLookupKeyComparator.INSTANCE);
		// A negative result means no summary carries this key, even though the index was within
		// the group's cluster count.
		if (result < 0) {
			throw new IllegalArgumentException(
					"Had no information for cluster " + clusterIndex + " in group " + group.getName());
		}
		return result;
	}

	/**
	 * Built once with this collection and then reused; the field is transient, so it is rebuilt
	 * after deserialization.
	 */
	public ClustersTableModel getClustersTableModel() {
		if (clustersTableModel == null) {
			clustersTableModel = new ClustersTableModelImpl(this);
		}
		return clustersTableModel;
	}
	
	/**
	 * Compares scalar fields first, then each of the seven lists in order, stopping at the first
	 * difference; this checks out every list on both objects.
	 */
	@Override
	protected boolean sameContentsAsInner(AbstractClcObject o) {
		if (!super.sameContentsAsInner(o)) {
			return false;
		}
		ClusteringCollectionImpl that = (ClusteringCollectionImpl)o;
		if (!Objects.equals(this.featuresCaption, that.featuresCaption)) {
			return false;
		}
		if (!Objects.equals(this.clusteringGroupProperty, that.clusteringGroupProperty)) {
			return false;
		}
		if (!Objects.equals(this.valueDomainsGroupProperty, that.valueDomainsGroupProperty)) {
			return false;
		}
		if (!Objects.equals(this.seriesValueCaption, that.seriesValueCaption)) {
			return false;
		}
		// The range values are compared exactly, with no tolerance.
		if (this.globalMinY != that.globalMinY) {
			return false;
		}
		if (this.globalMaxY != that.globalMaxY) {
			return false;
		}
		if (!sameListContents(featureDatasLazyRef, that.featureDatasLazyRef, (lhs, rhs) -> lhs.sameContentsAs(rhs))) {
			return false;
		}
		if (!sameListContents(clusteringGroupDatasLazyRef, that.clusteringGroupDatasLazyRef, (lhs, rhs) -> lhs.sameContentsAs(rhs))) {
			return false;
		}
		if (!sameListContents(valueDomainItemDatasLazyRef, that.valueDomainItemDatasLazyRef, (lhs, rhs) -> lhs.sameContentsAs(rhs))) {
			return false;
		}
		if (!sameListContents(clusterSummaryDatasLazyRef, that.clusterSummaryDatasLazyRef, (lhs, rhs) -> lhs.sameContentsAs(rhs))) {
			return false;
		}
		if (!sameListContents(clusterFeatureDatasLazyRef, that.clusterFeatureDatasLazyRef, (lhs, rhs) -> lhs.sameContentsAs(rhs))) {
			return false;
		}
		if (!sameListContents(clusterAggregatedValuesDatasLazyRef, that.clusterAggregatedValuesDatasLazyRef, (lhs, rhs) -> lhs.sameContentsAs(rhs))) {
			return false;
		}
		if (!sameListContents(clusterValuesDatasLazyRef, that.clusterValuesDatasLazyRef, (lhs, rhs) -> lhs.sameContentsAs(rhs))) {
			return false;
		}
		return true;
	}
	
	/**
	 * Lists are equal only when their sizes match and each pair at the same position passes the
	 * tester, so the same records in a different order compare unequal.
	 */
	private static <T> boolean sameListContents(LazyReference<IoList<T>> lhsListLazyRef, LazyReference<IoList<T>> rhsListLazyRef, SameContentsTester<T> tester) {
		List<T> lhsList = lhsListLazyRef.checkOut();
		List<T> rhsList = rhsListLazyRef.checkOut();
		if (lhsList.size() != rhsList.size()) {
			return false;
		}
		for (int i = 0; i < lhsList.size(); i++) {
			T lhs = lhsList.get(i);
			T rhs = rhsList.get(i);
			if (!tester.sameContents(lhs, rhs)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Lets sameListContents take a lambda that calls each record type's own sameContentsAs.
	 */
	private interface SameContentsTester<T> {
		boolean sameContents(T lhs, T rhs);
	}
	
	/**
	 * Serialization hook: instead of this object, a value holding the scalar fields and only the
	 * unique id and id of each lazy list is written, so the record lists themselves are not part
	 * of the stream.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		ClusteringCollectionImplValue value = new ClusteringCollectionImplValue();
		// Base-class state goes into the value first; the replacer restores it with
		// restoreStateClcObject before rebuilding the lazy references.
		super.writeReplaceClcObject(value);
		value.featuresCaption = featuresCaption;
		value.clusteringGroupProperty = clusteringGroupProperty;
		value.valuesDomainGroupProperty = valueDomainsGroupProperty;
		value.seriesValueCaption = seriesValueCaption;
		value.globalMinY = globalMinY;
		value.globalMaxY = globalMaxY;
		
		value.featureDatasUniqueId = featureDatasLazyRef.getUniqueId();
		value.featureDatasId = featureDatasLazyRef.getId();
		value.clusteringGroupDatasUniqueId = clusteringGroupDatasLazyRef.getUniqueId();
		value.clusteringGroupDatasId = clusteringGroupDatasLazyRef.getId();
		value.valueDomainItemDatasUniqueId = valueDomainItemDatasLazyRef.getUniqueId();
		value.valueDomainItemDatasId = valueDomainItemDatasLazyRef.getId();
		value.clusterSummaryDatasUniqueId = clusterSummaryDatasLazyRef.getUniqueId();
		value.clusterSummaryDatasId = clusterSummaryDatasLazyRef.getId();
		value.clusterFeatureDatasUniqueId = clusterFeatureDatasLazyRef.getUniqueId();
		value.clusterFeatureDatasId = clusterFeatureDatasLazyRef.getId();
		value.clusterAggregatedValuesDatasUniqueId = clusterAggregatedValuesDatasLazyRef.getUniqueId();
		value.clusterAggregatedValuesDatasId = clusterAggregatedValuesDatasLazyRef.getId();
		value.clusterValuesDatasUniqueId = clusterValuesDatasLazyRef.getUniqueId();
		value.clusterValuesDatasId = clusterValuesDatasLazyRef.getId();
		return value;
	}

	/**
	 * Copies the collection by passing each checked-out list to the public constructor, which
	 * gives the clone its own fresh references and appends the same record objects to them.
	 */
	protected ClcObject createObjectInner() {
		ClusteringCollectionImpl clone = new ClusteringCollectionImpl(
				featureDatasLazyRef.checkOut(),
				clusteringGroupDatasLazyRef.checkOut(),
				valueDomainItemDatasLazyRef.checkOut(),
				clusterSummaryDatasLazyRef.checkOut(),
				clusterFeatureDatasLazyRef.checkOut(),
				clusterAggregatedValuesDatasLazyRef.checkOut(),
				clusterValuesDatasLazyRef.checkOut(),
				featuresCaption,
				clusteringGroupProperty,
				valueDomainsGroupProperty,
				seriesValueCaption,
				globalMinY,
				globalMaxY);
		clone.startNoUndoBlock();
		super.copyFields(clone);
		clone.endNoUndoBlock();
		return clone;
	}
	
	/**
	 * Always throws; deserialization has to go through REPLACER, which builds the object instead
	 * of restoring it in place.
	 */
	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		throw new UnsupportedOperationException("Expected replacer");
	}
	
	/**
	 * Display names are 1-based, so cluster index 0 is named "Cluster 1" and index 4 "Cluster 5".
	 */
	public static String getClusterName(int clusterIndex) {
		return "Cluster " + (clusterIndex + 1);
	}

	/**
	 * Hands the lazy references to callers that work through LazyReferenceUser.
	 */
	@Override
	public List<LazyReference<?>> getLazyChildren() {
		return Arrays.asList(
			featureDatasLazyRef,
			clusteringGroupDatasLazyRef,
			valueDomainItemDatasLazyRef,
			clusterSummaryDatasLazyRef,
			clusterFeatureDatasLazyRef,
			clusterAggregatedValuesDatasLazyRef,
			clusterAggregatedValuesDatasLazyRef,
			clusterValuesDatasLazyRef);
	}

	/**
	 * Pairs a feature record with its position in the features list; ClusterImpl uses that
	 * position to look up the feature's column in a cluster's value matrix.
	 */
	private static class ClusteringFeatureImpl implements ClusteringFeature {

		private final ClusteringFeatureData featureData;
		private final int featureIndex;

		public ClusteringFeatureImpl(ClusteringFeatureData featureData, int featureIndex) {
			this.featureData = featureData;
			this.featureIndex = featureIndex;
		}

		@Override
		public String getName() {
			return featureData.getName();
		}
		
		public int getFeatureIndex() {
			return featureIndex;
		}

		@Override
		public String toString() {
			return getName();
		}
	}

	/**
	 * Not static, so it can reach the enclosing collection's value domain items and
	 * getAbsoluteClusterIndex. It does not override equals, so groups compare by identity, and the
	 * cached group list makes repeated lookups return the same instances.
	 */
	private class ClusteringGroupImpl implements ClusteringGroup {

		private final ClusteringGroupData groupData;
		private final int clusteringGroupIndex;
		/**
		 * Both caches are filled on first use without synchronization.
		 */
		private List<? extends ClusterValueDomainItem> valueDomainItemsInGroup;
		private int[] valueDomainItemIndexToLocalIndex;

		public ClusteringGroupImpl(ClusteringGroupData groupData,
				int clusteringGroupIndex) {
			this.groupData = groupData;
			this.clusteringGroupIndex = clusteringGroupIndex;
		}

		@Override
		public String getName() {
			return groupData.getName();
		}

		@Override
		public int getClusterCount() {
			return groupData.getClusterCount();
		}

		/**
		 * Resolves the group's global item indices to the shared wrappers, keeping the order in
		 * the group data; that order defines the local indices used for value rows.
		 */
		@Override
		public List<? extends ClusterValueDomainItem> getValueDomainItemsInGroup() {
			if (valueDomainItemsInGroup == null) {
				int[] valueDomainItemIndices = groupData.getValueDomainItemIndices();
				List<ClusterValueDomainItem> result = new ArrayList<>(valueDomainItemIndices.length);
				for (int valueDomainItemIndex : valueDomainItemIndices) {
						result.add(getValueDomainItems().get(valueDomainItemIndex));
				}
				valueDomainItemsInGroup = result;
			}
			return valueDomainItemsInGroup;
		}

		/**
		 * Creates a new wrapper on each call; two wrappers for the same group and index still
		 * compare equal through ClusterImpl.equals.
		 */
		@Override
		public Cluster getCluster(int clusterIndex) throws IllegalArgumentException {
			int absoluteClusterIndex = getAbsoluteClusterIndex(clusterIndex, this);
			return new ClusterImpl(clusterIndex, this, absoluteClusterIndex);
		}
		
		/**
		 * Builds, once, an inverse of the group's item index array. Example: 6 items in total and
		 * group indices [4, 1] give the table [-1, 1, -1, -1, 0, -1]. Item 4 maps to local 0, and
		 * item 2 throws with the names of items 4 and 1.
		 */
		public int getLocalValueDomainItemIndex(int valueDomainItemIndex) {
			if (valueDomainItemIndexToLocalIndex == null) {
				int[] result = new int[getValueDomainItems().size()];
				Arrays.fill(result, UNSET);
				int[] valueDomainItemIndices = groupData.getValueDomainItemIndices();
				for (int i = 0; i < valueDomainItemIndices.length; i++) {
					result[valueDomainItemIndices[i]] = i;
				}
				valueDomainItemIndexToLocalIndex = result;
			}
			// An index outside 0 to the item count minus one fails here with
			// ArrayIndexOutOfBoundsException before the UNSET check.
			int localIndex = valueDomainItemIndexToLocalIndex[valueDomainItemIndex];
			if (localIndex == UNSET) {
				StringBuilder sb = new StringBuilder();
				sb.append("Invalid domain item this clustering group: ")
						.append(getValueDomainItems().get(valueDomainItemIndex).getName())
						.append("; valid values are ");
				int[] valueDomainItemIndices = groupData.getValueDomainItemIndices();
				Collection<String> validNames = new ArrayList<>(valueDomainItemIndices.length);
				for (int validDomainItemIndex : valueDomainItemIndices) {
					validNames.add(getValueDomainItems().get(validDomainItemIndex).getName());
				}
				sb.append(StringUtils.join(validNames, ", "));
				String msg = sb.toString();
				throw new IllegalArgumentException(msg);
			}
			return localIndex;
		}
		
		public int getClusteringGroupIndex() {
			return clusteringGroupIndex;
		}
		
		

		@Override
		public String toString() {
			return getName();
		}

	}

	/**
	 * Pairs a value domain record with its global position, which groups map to their own local
	 * positions.
	 */
	private static class ClusterValueDomainItemImpl implements ClusterValueDomainItem {

		private final ClusterValueDomainItemData valueDomainItemData;
		private final int valueDomainItemIndex;

		public ClusterValueDomainItemImpl(
				ClusterValueDomainItemData valueDomainItemData,
				int valueDomainItemIndex) {
			this.valueDomainItemData = valueDomainItemData;
			this.valueDomainItemIndex = valueDomainItemIndex;
		}

		@Override
		public String getName() {
			return valueDomainItemData.getName();
		}

		public int getValueDomainItemIndex() {
			return valueDomainItemIndex;
		}

		@Override
		public String toString() {
			return getName();
		}

	}

	/**
	 * Not static, so it reads the enclosing collection's lists. Per-cluster records are cached in
	 * plain fields, except the value matrix, which is held through a SoftReference.
	 */
	private class ClusterImpl implements Cluster {

		private final int clusterIndex;
		private final ClusteringGroupImpl clusteringGroup;
		private final int absoluteClusterIndex;
		private ClusterSummaryData summaryData;
		private ClusterFeaturesData featuresData;
		private ClusterAggregatedValuesData aggregatedValuesData;
		private SoftReference<ClusterValuesData> valuesDataReference;
		private List<ClusteringFeatureImpl> featuresInSeries;
		private int[] featureIndexToLocalFeatureIndex;
		private String longName;

		public ClusterImpl(int clusterIndex,
				ClusteringGroupImpl clusteringGroup,
				int absoluteClusterIndex) {
			this.clusterIndex = clusterIndex;
			this.clusteringGroup = clusteringGroup;
			this.absoluteClusterIndex = absoluteClusterIndex;
		}

		@Override
		public int getClusterIndex() {
			return clusterIndex;
		}

		@Override
		public ClusteringGroup getClusteringGroup() {
			return clusteringGroup;
		}

		/**
		 * Reads the summary list at the absolute index found by getAbsoluteClusterIndex; the other
		 * per-cluster getters use the same index.
		 */
		private ClusterSummaryData getSummaryData() {
			if (summaryData == null) {
				summaryData = getClusterSummaryDatas().get(absoluteClusterIndex);
			}
			return summaryData;
		}

		private ClusterFeaturesData getFeaturesData() {
			if (featuresData == null) {
				featuresData = getClusterFeatureDatas().get(absoluteClusterIndex);
			}
			return featuresData;
		}

		private ClusterAggregatedValuesData getAggregatedValuesData() {
			if (aggregatedValuesData == null) {
				aggregatedValuesData = getClusterAggregatedValuesDatas().get(absoluteClusterIndex);
			}
			return aggregatedValuesData;
		}

		/**
		 * The garbage collector may clear the soft reference; when the matrix is gone, it is read
		 * again from the lazy list and a new soft reference replaces the old one.
		 */
		private ClusterValuesData getValuesData() {
			if (valuesDataReference != null) {
				ClusterValuesData clusterValuesData = valuesDataReference.get();
				if (clusterValuesData != null) {
					return clusterValuesData;
				}
			}
			ClusterValuesData valuesData = clusterValuesDatasLazyRef.checkOut().get(absoluteClusterIndex);
			valuesDataReference = new SoftReference<>(valuesData);
			return valuesData;
		}

		/**
		 * Maps this cluster's global feature indices to the shared feature wrappers, in the order
		 * stored in its features record; that order defines the local feature indices.
		 */
		@Override
		public List<ClusteringFeatureImpl> getFeaturesInCluster() {
			if (featuresInSeries == null) {
				int[] featureIndices = getFeaturesData().getFeatureIndices();
				List<ClusteringFeatureImpl> result = new ArrayList<>(featureIndices.length);
				for (int featureIndex : featureIndices) {
					ClusteringFeatureImpl feature = getFeatures().get(featureIndex);
					result.add(feature);
				}
				featuresInSeries = result;
			}
			return featuresInSeries;
		}

		/**
		 * The count comes from the summary record, not from the length of the feature index array.
		 */
		@Override
		public int getFeatureInClusterCount() {
			return getSummaryData().getFeatureCount();
		}

		@Override
		public String getName() {
			return getClusterName(clusterIndex);
		}

		/**
		 * Adds the group name only when there is more than one group. Example: "Group A: Cluster 2
		 * (n=15)", or just "Cluster 2 (n=15)" with a single group.
		 */
		@Override
		public String getLongName() {
			if (longName == null) {
				StringBuilder sb = new StringBuilder();
				if (getClusteringGroups().size() > 1) {
					sb.append(getClusteringGroup().getName()).append(": ");
				}
				sb.append(getName());
				sb.append(" (n=").append(getFeatureInClusterCount()).append(")");
				longName = sb.toString();
			}
			return longName;
		}

		/**
		 * Inverse of the cluster's feature index array, sized to all features. Example: 5 features
		 * and cluster indices [3, 0] give [1, -1, -1, 0, -1].
		 */
		private int[] getFeatureIndexToLocalFeatureIndex() {
			if (featureIndexToLocalFeatureIndex == null) {
				int[] result = new int[getFeatures().size()];
				Arrays.fill(result, UNSET);
				int[] featureIndices = getFeaturesData().getFeatureIndices();
				for (int i = 0; i < featureIndices.length; i++) {
					result[featureIndices[i]] = i;
				}
				featureIndexToLocalFeatureIndex = result;
			}
			return featureIndexToLocalFeatureIndex;
		}

		/**
		 * Converts both arguments to local indices and reads the matrix as [local domain
		 * item][local feature]. Example: with the tables above, item 4 and feature 3 read
		 * values[0][0].
		 */
		@Override
		public double getValue(
				ClusterValueDomainItem domainItem,
				ClusteringFeature feature) {
			// Both casts require wrappers created by this class.
			int domainItemIndex = ((ClusterValueDomainItemImpl)domainItem).getValueDomainItemIndex();
			int localDomainItemIndex = clusteringGroup.getLocalValueDomainItemIndex(domainItemIndex);
			int featureIndex = ((ClusteringFeatureImpl)feature).getFeatureIndex();
			int localFeatureIndex = getLocalFeatureIndex(featureIndex);
			double[][] array = getValuesData().getValues();
			return array[localDomainItemIndex][localFeatureIndex];
		}

		/**
		 * The averages array is indexed by the group-local domain item index, the same row index
		 * getValue uses.
		 */
		@Override
		public double getAverageValue(ClusterValueDomainItem domainItem) {
			int domainItemIndex = ((ClusterValueDomainItemImpl)domainItem).getValueDomainItemIndex();
			int localDomainItemIndex = clusteringGroup.getLocalValueDomainItemIndex(domainItemIndex);
			double[] averageValues = getAggregatedValuesData().getAverageValues();
			return averageValues[localDomainItemIndex];
		}

		/**
		 * Creates a new table model on each call.
		 */
		public ValuesForClusterTableModel getValuesTable() {
			return new ValuesForClusterTableModelImpl(ClusteringCollectionImpl.this, this);
		}
		
		/**
		 * Throws if the feature does not belong to this cluster, listing the global feature
		 * indices that do.
		 */
		private int getLocalFeatureIndex(int featureIndex) {
			int localFeatureIndex = getFeatureIndexToLocalFeatureIndex()[featureIndex];
			if (localFeatureIndex == UNSET) {
				throw new IllegalArgumentException("Unexpected feature index " + featureIndex + " for series; supported are " + Arrays.toString(getFeaturesData().getFeatureIndices()));
			}
			return localFeatureIndex;
		}

		/**
		 * Hash and equality use only the group and the group-relative cluster index; the absolute
		 * index and the caches are left out.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(
					clusteringGroup,
					clusterIndex);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ClusterImpl) {
				ClusterImpl that = (ClusterImpl)obj;
				return this.clusteringGroup.equals(that.clusteringGroup)
						&& this.clusterIndex == that.clusterIndex;
			}
			return false;
		}

		@Override
		public String toString() {
			return getName();
		}

	}

	/**
	 * Registered as REPLACER for the ClusteringCollectionImpl and ClusteringCollectionImplValue
	 * pair.
	 */
	private static class ClusteringCollectionReplacer
	extends AbstractReplacer<ClusteringCollectionImplValue> {

		public ClusteringCollectionReplacer() {
			super(ClusteringCollectionImpl.class,
					ClusteringCollectionImplValue.class);
		}

		/**
		 * Uses the private constructor for the scalar fields, restores the base state, then
		 * recreates each lazy reference with the stored unique id and id, so lists are read only
		 * when first checked out.
		 */
		@Override
		public Replaceable getReplacementFor(ClusteringCollectionImplValue value) {
			ClusteringCollectionImpl object = new ClusteringCollectionImpl(
					value.featuresCaption,
					value.clusteringGroupProperty,
					value.valuesDomainGroupProperty,
					value.seriesValueCaption,
					value.globalMinY,
					value.globalMaxY);
			object.restoreStateClcObject(value);
			object.featureDatasLazyRef =
					DefaultIoListLazyReference.begin(ClusteringFeatureData.class)
							.user(object)
							.uniqueId(value.featureDatasUniqueId)
							.id(value.featureDatasId)
							.finish();
			object.clusteringGroupDatasLazyRef =
					DefaultIoListLazyReference.begin(ClusteringGroupData.class)
							.user(object)
							.uniqueId(value.clusteringGroupDatasUniqueId)
							.id(value.clusteringGroupDatasId)
							.finish();
			object.valueDomainItemDatasLazyRef =
					DefaultIoListLazyReference.begin(ClusterValueDomainItemData.class)
							.user(object)
							.uniqueId(value.valueDomainItemDatasUniqueId)
							.id(value.valueDomainItemDatasId)
							.finish();
			object.clusterSummaryDatasLazyRef =
					DefaultIoListLazyReference.begin(ClusterSummaryData.class)
							.user(object)
							.uniqueId(value.clusterSummaryDatasUniqueId)
							.id(value.clusterSummaryDatasId)
							.finish();
			object.clusterFeatureDatasLazyRef =
					DefaultIoListLazyReference.begin(ClusterFeaturesData.class)
							.user(object)
							.uniqueId(value.clusterFeatureDatasUniqueId)
							.id(value.clusterFeatureDatasId)
							.finish();
			object.clusterAggregatedValuesDatasLazyRef =
					DefaultIoListLazyReference.begin(ClusterAggregatedValuesData.class)
							.user(object)
							.uniqueId(value.clusterAggregatedValuesDatasUniqueId)
							.id(value.clusterAggregatedValuesDatasId)
							.finish();
			object.clusterValuesDatasLazyRef =
					DefaultIoListLazyReference.begin(ClusterValuesData.class)
							.user(object)
							.uniqueId(value.clusterValuesDatasUniqueId)
							.id(value.clusterValuesDatasId)
							.finish();
			return object;
		}
	}

	
	/**
	 * Search key matched against each summary record's (group index, cluster index) pair.
	 */
	private static class ClusterLookupKey {
		private final int clusteringGroupIndex;
		private final int clusterIndex;
	
		public ClusterLookupKey(int clusteringGroupIndex, int clusterIndex) {
			this.clusteringGroupIndex = clusteringGroupIndex;
			this.clusterIndex = clusterIndex;
		}
	}
	
	/**
	 * Orders keys by clustering group index and then by cluster index, which must match the order
	 * of the summary list for the binary search to find entries.
	 */
	private static class ClusterLookupKeyComparator implements Comparator<ClusterLookupKey> {
		
		public static final Comparator<ClusterLookupKey> INSTANCE = new ClusterLookupKeyComparator();

		@Override
		public int compare(ClusterLookupKey o1, ClusterLookupKey o2) {
			int byClusteringGroupIndex = Integer.compare(o1.clusteringGroupIndex, o2.clusteringGroupIndex);
			if (byClusteringGroupIndex != 0) {
				return byClusteringGroupIndex;
			}
			return Integer.compare(o1.clusterIndex, o2.clusterIndex);
		}
	}
}
