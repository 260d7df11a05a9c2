package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.DependentObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.feature.FeaturesBlockValue;
import com.zalvevio.datatypes.bioinformatics.sequence.symbols.PopupMenuStyler;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Group of features
 *
 * @deprecated FeatureBlock is deprecated.
 */
@Deprecated
public final class FeatureBlock extends DependentObject implements PopupMenuStyler, Replaceable {

	/**
	 * Maps each feature to 2 * start + 1, which is always odd. findStartPos searches with even
	 * keys, so lookups never match exactly. For example, starts 3 and 5 map to 7 and 11.
	 */
	private static final Mapper<Feature, Integer> START_POS_MAPPER = new Mapper<Feature, Integer>() {
		public Integer getMappingOf(final Feature f) {
			// The features list must stay sorted by first-position minimum, because binarySearch
			// over these mapped values relies on that order.
			return 2 * f.getRegion().getFirstPos().getMin() + 1;
		}
	};

	/**
	 * Per-feature term used by estimatedSize; see there for a worked number.
	 */
	private static final int ESTIMATED_SIZE_OF_ONE_FEATURE = 200;

	private static final long serialVersionUID = 1;

	/**
	 * Get the number of features in this block
	 *
	 * @return the number of features in this block
	 */
	public int getFeatureCount()
	{
		return this.features.size();
	}

	private int index, maxLength;

	private List<Feature> features = Collections.<Feature>emptyList();

	private FeatureBlock(final String aId, int aMaxLength, int adex) {
		this(aId);
		maxLength = aMaxLength;
		index = adex;
		features = Collections.emptyList();
		setDirty(true);
	}

	private void addFeature(final Feature f) {

		// This compares by identity against the shared immutable empty list. That list cannot be
		// added to, so the first insertion swaps in a mutable list.
		if (features == Collections.<Feature>emptyList()) {
			features = new ArrayList<Feature>(1);
		}

		final int startPos = f.getRegion().getFirstPos().getMin();

		// The insertion point lands before any existing features with the same start. With starts
		// 3,5,5 (mapped 7,11,11), adding start 5 searches for 10 and gets index 1.
		final int index = findStartPos(startPos);
		
		addToStartPosList(f, index);
		
		setDirty(true);
	}

	private int findStartPos(final int startPos) {
		// Mapped values are odd, so the even key is never found and the insertion point is returned
		final int key = 2 * startPos;
		final List<Integer> startPositions = MappedCollections.oneWayMappedList(features, START_POS_MAPPER);
		// Key 2 * startPos falls between start - 1 (mapped 2s - 1) and start (mapped 2s + 1). The
		// negative result therefore decodes to the first feature whose start is >= startPos.
		int index = Collections.binarySearch(startPositions, key);
		if (index < 0) {
			index = -(index + 1);
		}
		return index;
	}
		
	private void addToStartPosList(final Feature f, final int index) {

		features.add(index, f);
	}

	/**
	 * Get all the features in this block
	 *
	 * @return an unmodifiable List of features in this block
	 */
	public List<Feature> getAllFeatures() {
		return Collections.unmodifiableList(features);
	}

	protected void clearCache() {
	}

	public Object createObject(final String aId) throws PersistenceException {

		final FeatureBlock created = new FeatureBlock(aId, maxLength, index);
		// Each feature is re-added through addFeature, which places it in sorted position. An
		// empty source keeps the shared empty list, so the loop adds nothing.
		created.features = features.isEmpty() ? Collections.<Feature>emptyList() : new ArrayList<Feature>(features.size());
		for (final Feature feature : features) {
			created.addFeature(feature);
		}
		return created;
	}

	public Class<?> getValueClass() {
		return FeaturesBlockValue.class;
	}

	public int[] getIndices() {
		return new int[]{index};
	}

	@Override
	public int estimatedSize() {
		// For example, 3 features give 10 + 3 * 200 = 610.
		return 10 + getFeatureCount() * ESTIMATED_SIZE_OF_ONE_FEATURE;
	}

	/**
	 * Creates a new empty instance, with the specified id.
	 *
	 * @param id the id of the new object.
	 *
	 * @deprecated This constructor exists for implementation purposes and is
	 *             not meant for general use. There is normally no reason to call
	 *             it directly. It doesn't do any error-checking and might lead
	 *             to illegal instances.
	 */
	@Deprecated
	public FeatureBlock(final String id) {
		super(id);
	}

	@Deprecated
	public Object writeReplace() throws ObjectStreamException {
		// Serialization writes this FeaturesBlockValue in place of the block. restoreState reads
		// the same fields back.
		final FeaturesBlockValue v = new FeaturesBlockValue();
		v.id = id;
		v.index = index;
		v.maxLength = maxLength;
		// The serialized value gets its own list instead of this block's list.
		v.features = features.isEmpty() ? new ArrayList<Feature>(0) : new ArrayList<Feature>(features);

		return v;
	}

	@Deprecated
	public void restoreState(final Object stateObject) {
		final FeaturesBlockValue v = (FeaturesBlockValue) stateObject;
		this.id = v.id;
		this.index = v.index;
		this.maxLength = v.maxLength;
		// The list is taken from the value object as is, with no re-sorting.
		this.features = v.features;
	}
}
