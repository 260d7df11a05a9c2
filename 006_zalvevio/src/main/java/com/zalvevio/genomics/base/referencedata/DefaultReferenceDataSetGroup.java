/*
 * Holds a captioned group of reference data sets and nested groups, plus a per-instance annotation
 * store that the annotation methods forward to. Group identity comes from an equality key built
 * from the caption alone, so two groups with equal captions have equal keys whatever their
 * contents.
 */
package com.zalvevio.genomics.base.referencedata;

import com.zalvevio.api.clc.referencedata.ReferenceDataSet;
import com.zalvevio.api.clc.referencedata.ReferenceDataSetGroup;
import com.zalvevio.api.clc.referencedata.annotate.AnnotatableReferenceDataSetGroup;

import java.util.Collection;
import java.util.Collections;

public class DefaultReferenceDataSetGroup implements AnnotatableReferenceDataSetGroup {

	private final String caption;
	private final Collection<? extends ReferenceDataSet> dataSets;
	private final Collection<? extends ReferenceDataSetGroup> subGroups;
	private final ReferenceDataSetGroup.GroupEqualityKey equalityKey = new DefaultReferenceDataSetGroupEqualityKey();
	private final AnnotationMap annotationMap = new AnnotationMap();

	public DefaultReferenceDataSetGroup(String caption, Collection<? extends ReferenceDataSet> dataSets, Collection<? extends ReferenceDataSetGroup> subGroups) {
		this.caption = caption;
		// The collections are kept as the references passed in, so later changes by the caller
		// show through the getters.
		this.dataSets = dataSets;
		this.subGroups = subGroups;
	}

	public DefaultReferenceDataSetGroup(String caption, Collection<? extends ReferenceDataSet> dataSets) {
		// Subgroups default to an empty immutable set.
		this(caption, dataSets, Collections.emptySet());
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public Collection<? extends ReferenceDataSet> getDataSets() {
		return dataSets;
	}

	@Override
	public Collection<? extends ReferenceDataSetGroup> getSubGroups() {
		return subGroups;
	}

	@Override
	public ReferenceDataSetGroup.GroupEqualityKey getEqualityKey() {
		return equalityKey;
	}

	/**
	 * Compares keys by their enclosing groups' captions. Subclasses share this inner class, so an
	 * ErrorReferenceDataSetGroup and a plain group both captioned "X" yield equal keys. The
	 * caption must be non-null for hashCode and equals.
	 */
	private class DefaultReferenceDataSetGroupEqualityKey implements ReferenceDataSetGroup.GroupEqualityKey {
		@Override
		public int hashCode() {
			return getCaption().hashCode();
		}

		/**
		 * Lets equals read another key's outer caption, which belongs to a different enclosing
		 * instance.
		 */
		private String getCaption() {
			return DefaultReferenceDataSetGroup.this.caption;
		}

		@Override
		public boolean equals(Object obj) {
			if(obj instanceof DefaultReferenceDataSetGroupEqualityKey) {
				DefaultReferenceDataSetGroupEqualityKey that = (DefaultReferenceDataSetGroupEqualityKey)obj;
				return DefaultReferenceDataSetGroup.this.caption.equals(that.getCaption());
			}
			return false;
		}
	}

	@Override
	public boolean hasAnnotation(String annotationName) {
		return annotationMap.hasAnnotation(annotationName);
	}

	@Override
	public Object getAnnotationValue(String annotationName) {
		return annotationMap.getAnnotationValue(annotationName);
	}

	public void putAnnotationValue(String annotationName, Object value) {
		annotationMap.putAnnotationValue(annotationName, value);
	}

	public void addAnnotation(String annotationName) {
		annotationMap.addAnnotation(annotationName);
	}

	@Override
	public String toString() {
		return getCaption();
	}

}
