/*
 * Holds a named group of reference data sets and optional subgroups, together with a mutable set
 * of annotations that sits on top of the read-only group interface. The caption drives both
 * toString and the group's equality key, so two groups with equal captions produce equal keys
 * whatever their contents. Annotations are read through hasAnnotation and getAnnotationValue and
 * written through setAnnotation and removeAnnotation, all delegating to one PropertyMap owned by
 * the instance.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.clc.referencedata.ReferenceDataSet;
import com.zalvevio.api.clc.referencedata.ReferenceDataSetGroup;
import com.zalvevio.api.clc.referencedata.annotate.AnnotatableReferenceDataSetGroup;

import java.util.Collection;
import java.util.Collections;

/** Class for a group of reference data sets, with optional annotations
 *
 */
public class AnnotatedDataSetGroup implements AnnotatableReferenceDataSetGroup {
    private final String caption;
    private final Collection<? extends ReferenceDataSet> dataSets;
    private final Collection<? extends ReferenceDataSetGroup> subGroups;
    private final GroupEqualityKey equalityKey;
    private final PropertyMap annotations;

    /**
     * Stores the given collections by direct assignment, so later changes the caller makes to them
     * show through getDataSets and getSubGroups.
     */
    public AnnotatedDataSetGroup(String caption, Collection<? extends ReferenceDataSet> dataSets, Collection<? extends ReferenceDataSetGroup> subGroups) {
        this.caption = caption;
        this.dataSets = dataSets;
        this.subGroups = subGroups;
        equalityKey = new EqualityKeyImpl();
        annotations = new PropertyMap();
    }

    public AnnotatedDataSetGroup(String caption, Collection<? extends ReferenceDataSet> dataSets) {
        // Passes an empty set of subgroups, so groups built this way return an empty collection
        // rather than null from getSubGroups.
        this(caption, dataSets, Collections.<ReferenceDataSetGroup>emptySet());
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
    public GroupEqualityKey getEqualityKey() {
        return equalityKey;
    }

    @Override
    public boolean hasAnnotation(String key) {
        return annotations.hasProperty(key);
    }

    @Override
    public Object getAnnotationValue(String key) {
        return annotations.getProperty(key);
    }

    public void setAnnotation(String key, Object value) {
        annotations.setProperty(key, value);
    }

    public void removeAnnotation(String key) {
        annotations.setFlag(key);
    }

    @Override
    public String toString() {
        return getCaption();
    }

    /**
     * Compares only the captions of the outer groups: equals accepts any other EqualityKeyImpl,
     * including one from a subclass such as ErrorDataSetGroup, and hashCode hashes the same
     * caption so the two agree; a null caption makes both throw NullPointerException.
     */
    private class EqualityKeyImpl implements GroupEqualityKey {
        @Override
        public int hashCode() {
            return caption.hashCode();
        }

        private String getGroupCaption() {
            return caption;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof EqualityKeyImpl) {
                EqualityKeyImpl other = (EqualityKeyImpl)o;
                return caption.equals(other.getGroupCaption());
            }
            return false;
        }
    }
}
