/*
 * Declares operations for objects carrying key/value annotations: a lookup by key can return an
 * array of values or only the first one, and the annotations can be iterated or listed by key.
 */
package com.zalvevio.api.free.datatypes.bioinformatics;

import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.List;
import java.util.Set;

public interface Annotatable {

    void addAnnotation(Object key, Object value);

    void addAnnotations(List<ClcKeyValue> annotationList);

    void setAnnotation(Object key, Object value);

    void removeAnnotation(Object key);

    Object getFirstAnnotation(Object key);

    Object[] getAnnotation(Object key);

    NoRemovalIterator<ClcKeyValue> getAnnotationIterator();

    Set<Object> getAnnotationKeys();
}
