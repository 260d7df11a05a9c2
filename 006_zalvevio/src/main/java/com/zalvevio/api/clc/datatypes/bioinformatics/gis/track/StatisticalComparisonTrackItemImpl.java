/*
 * Holds one statistical comparison result for a genomic region: a name, a region, raw and
 * corrected p-values, fold changes, the maximum of the group means, and key/value annotations
 * inherited from AbstractAnnotatable. Instances are filled from another item, from a builder, or
 * by the REPLACER through restoreState. writeReplace and restoreState move the same eight fields
 * plus the annotation array to and from a StatisticalComparisonTrackItemImplValue. equals and
 * hashCode use only the scalar fields, name and region. sameContentsAs also compares the database
 * identifiers found in the annotations.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.AbstractAnnotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.experiment.StatisticalComparisonTrackItemImplValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.EnumMap;

/**
 * Represents a statistical comparison between groups.
 */
public final class StatisticalComparisonTrackItemImpl extends AbstractAnnotatable
		implements Replaceable, StatisticalComparisonTrackItem {

	/**
	 * Stored as given; getRegion hands out a copy built from its intervals, while equals, hashCode
	 * and writeReplace use this field directly.
	 */
	private Region						region;
	private double						maxGroupMeans;
	private double						log2FoldChange;
	private double						foldChange;
	private double						pValue;
	private double						fdrCorrectedPValue;
	private double						bonferroniCorrectedPValue;
	private String						name;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public double getMaxGroupMeans() {
		return maxGroupMeans;
	}

	@Override
	public double getLog2FoldChange() {
		return log2FoldChange;
	}

	@Override
	public double getFoldChange() {
		return foldChange;
	}

	@Override
	public double getPValue() {
		return pValue;
	}

	@Override
	public double getFDRCorrectedPValue() {
		return fdrCorrectedPValue;
	}

	@Override
	public double getBonferroniCorrectedPValue() {
		return bonferroniCorrectedPValue;
	}

	@Override
	public Tag asTag() {
		// Tag conversion is left to StatisticalComparisonTagFactory, which receives this item.
		return StatisticalComparisonTagFactory.toTag(this);
	}

	/**
	 * Used only by REPLACER, which fills every field afterwards through restoreState.
	 */
	private StatisticalComparisonTrackItemImpl() {
		// for replacer
	}

	public StatisticalComparisonTrackItemImpl(StatisticalComparisonTrackItem other) {

		region = other.getRegion();
		maxGroupMeans = other.getMaxGroupMeans();
		log2FoldChange = other.getLog2FoldChange();
		foldChange = other.getFoldChange();
		pValue = other.getPValue();
		fdrCorrectedPValue = other.getFDRCorrectedPValue();
		bonferroniCorrectedPValue = other.getBonferroniCorrectedPValue();
		name = other.getName();

		// For an item of this class the annotation array is copied slot for slot and its count
		// taken as is. The elements themselves are shared, not cloned.
		if (other instanceof StatisticalComparisonTrackItemImpl) {
			StatisticalComparisonTrackItemImpl sctii = (StatisticalComparisonTrackItemImpl) other;
			Object[] otherAnnotations = sctii.annotations;
			annotations = Arrays.copyOf(otherAnnotations, otherAnnotations.length);
			annotationCount = sctii.annotationCount;
		} else {
			// Any other implementation exposes annotations only through its iterator, so they are
			// re-added one key/value pair at a time.
			NoRemovalIterator<ClcKeyValue> itr = other.getAnnotationIterator();
			while (itr.hasNext()) {
				ClcKeyValue kv = itr.next();
				addAnnotation(kv.getKey(), kv.getValue());
			}
		}
	}

	public StatisticalComparisonTrackItemImpl(StatisticalComparisonTrackItemBuilderImpl item) {
		this.name = item.getName();
		this.region = item.getRegion();
		this.pValue = item.getpValue();
		this.bonferroniCorrectedPValue = item.getBonferroniCorrectedPValue();
		this.fdrCorrectedPValue = item.getFdrCorrectedPValue();
		this.foldChange = item.getFoldChange();
		this.log2FoldChange = item.getLog2FoldChange();
		this.maxGroupMeans = item.getMaxGroupMeans();
		// Builder annotations are added after the scalar fields.
		addAnnotations(item.getAnnotations());

	}

	@Override
	public Region getRegion() {
		// A new Region is built on each call, so callers cannot change this item's region through
		// the returned object.
		Region r = new Region(region.getIntervalIterator());
		return r;
	}

	/**
	 * Rebuilds an item from its persisted value through the private constructor and restoreState.
	 * The checked ObjectStreamException is rethrown unchecked, because getReplacementFor declares
	 * no checked exception.
	 */
	public static final Replacer<?>		REPLACER				= new AbstractReplacer<StatisticalComparisonTrackItemImplValue>(
			StatisticalComparisonTrackItemImpl.class, StatisticalComparisonTrackItemImplValue.class) {

		@Override
		public Replaceable getReplacementFor(StatisticalComparisonTrackItemImplValue value) {
			StatisticalComparisonTrackItemImpl replacement = new StatisticalComparisonTrackItemImpl();
			try {
				replacement.restoreState(value);
				return replacement;
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
		}
	};

	@Override
	public Object writeReplace() throws ObjectStreamException {
		StatisticalComparisonTrackItemImplValue value = new StatisticalComparisonTrackItemImplValue();
		value.name = name;
		value.region = region;
		value.pValue = pValue;
		value.bonferroniCorrectedPValue = bonferroniCorrectedPValue;
		value.fdrCorrectedPValue = fdrCorrectedPValue;
		value.foldChange = foldChange;
		value.log2FoldChange = log2FoldChange;
		value.maxGroupMeans = maxGroupMeans;
		final Object[] readOnlyAnnotations = getAnnotationsForReading();
		// The shared empty-annotation array is persisted as null; restoreState turns null back
		// into NO_ANNOTATIONS.
		value.annotations = readOnlyAnnotations == NO_ANNOTATIONS ? null : readOnlyAnnotations;
		return value;
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		StatisticalComparisonTrackItemImplValue value = (StatisticalComparisonTrackItemImplValue) state;
		name = value.name;
		region = (Region) value.region;
		pValue = value.pValue;
		bonferroniCorrectedPValue = value.bonferroniCorrectedPValue;
		fdrCorrectedPValue = value.fdrCorrectedPValue;
		foldChange = value.foldChange;
		log2FoldChange = value.log2FoldChange;
		maxGroupMeans = value.maxGroupMeans;
		annotations = value.annotations == null ? NO_ANNOTATIONS : value.annotations;
		// Each annotation takes two array slots, so a 6-slot array restores an annotationCount of
		// 3.
		annotationCount = annotations.length / 2;

	}

	/**
	 * Hashes the same seven values that equals compares, so equal items get equal hashes. Each
	 * double is folded from 64 bits to 32 by XOR-ing its high and low halves.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(bonferroniCorrectedPValue);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(fdrCorrectedPValue);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(foldChange);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(log2FoldChange);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(maxGroupMeans);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		temp = Double.doubleToLongBits(pValue);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((region == null) ? 0 : region.hashCode());
		return result;
	}

	/**
	 * Compares doubles by bit pattern, so NaN equals NaN but 0.0 differs from -0.0. Annotations
	 * are not compared; use sameContentsAs for that.
	 */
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
		StatisticalComparisonTrackItemImpl other = (StatisticalComparisonTrackItemImpl) obj;
		if (Double.doubleToLongBits(bonferroniCorrectedPValue) != Double
				.doubleToLongBits(other.bonferroniCorrectedPValue)) {
			return false;
		}
		if (Double.doubleToLongBits(fdrCorrectedPValue) != Double.doubleToLongBits(other.fdrCorrectedPValue)) {
			return false;
		}
		if (Double.doubleToLongBits(foldChange) != Double.doubleToLongBits(other.foldChange)) {
			return false;
		}
		if (Double.doubleToLongBits(log2FoldChange) != Double.doubleToLongBits(other.log2FoldChange)) {
			return false;
		}
		if (Double.doubleToLongBits(maxGroupMeans) != Double.doubleToLongBits(other.maxGroupMeans)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (Double.doubleToLongBits(pValue) != Double.doubleToLongBits(other.pValue)) {
			return false;
		}
		if (region == null) {
			if (other.region != null) {
				return false;
			}
		} else if (!region.equals(other.region)) {
			return false;
		}
		return true;
	}

	/**
	 * Bit comparison also separates the two zeros: 0.0 == -0.0 is true, but isSame(0.0, -0.0) is
	 * false.
	 */
	private static boolean isSame(double d1, double d2) {
		// Make sure that NaN equals NaN. Normal comparison would fail.
		return Double.doubleToLongBits(d1) == Double.doubleToLongBits(d2);
	}

	/**
	 * Works only through the StatisticalComparisonTrackItem interface, so items of any
	 * implementation can be compared. Regions are compared through getRegion copies. Among the
	 * annotations, only the database identifiers are checked; other annotations may differ and the
	 * method still returns true.
	 */
	public boolean sameContentsAs(StatisticalComparisonTrackItem other) {
		if (other == this) {
			return true;
		}
		if (!other.getName().equals(getName()) || !other.getRegion().equals(getRegion())
				|| !isSame(other.getPValue(), getPValue())
				|| !isSame(other.getBonferroniCorrectedPValue(), getBonferroniCorrectedPValue())
				|| !isSame(other.getFDRCorrectedPValue(), getFDRCorrectedPValue())
				|| !isSame(other.getFoldChange(), getFoldChange())
				|| !isSame(other.getLog2FoldChange(), getLog2FoldChange())
				|| !isSame(other.getMaxGroupMeans(), getMaxGroupMeans())) {
			return false;
		}

		EnumMap<DatabaseIdentifierTagPropertyEnum, String> dbIdMapThis = DatabaseIdentifierTagPropertyTools
				.getDatabaseIdentifiers(getAnnotationIterator());
		EnumMap<DatabaseIdentifierTagPropertyEnum, String> dbIdMapOther = DatabaseIdentifierTagPropertyTools
				.getDatabaseIdentifiers(other.getAnnotationIterator());
		// A differing number of identifiers fails fast; the loop then checks every enum constant,
		// treating two missing values as equal.
		if (dbIdMapThis.size() != dbIdMapOther.size()) {
			return false;
		}
		for (DatabaseIdentifierTagPropertyEnum property : DatabaseIdentifierTagPropertyEnum.values()) {
			String valueThis = dbIdMapThis.get(property);
			String valueOther = dbIdMapOther.get(property);
			boolean same = (valueThis == null && valueOther == null)
					|| (valueThis != null && valueOther != null && valueThis.equals(valueOther));
			if (!same) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getValuesString(String separator) {
		return "Name: " + name + separator + PValueTagPropertyEnum.P_VALUE.getName() + ": " + pValue + separator
				+ PValueTagPropertyEnum.BONFERRONI_CORRECTED.getName() + ": " + bonferroniCorrectedPValue + separator
				+ PValueTagPropertyEnum.FDR_CORRECTED.getName() + ": " + fdrCorrectedPValue + separator
				+ EffectSizeTagPropertyEnum.FOLD_CHANGE.getName() + ": " + foldChange + separator
				+ EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE.getName() + ": " + log2FoldChange + separator
				+ IntensityTagPropertyEnum.MAX_GROUP_MEANS.getName() + ": " + maxGroupMeans;
	}

}
