package com.zalvevio.api.free.datatypes.bioinformatics;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Annotations are kept in one flat array: the key of pair i is at 2i and its value at 2i+1.
 * annotationCount counts pairs, and the array may hold spare slots until it is trimmed.
 */
public abstract class AbstractAnnotatable implements Annotatable {
    /**
     * Shared empty array, recognised by identity (==) rather than by length.
     */
    protected static final Object[] NO_ANNOTATIONS = new Object[0];

    protected Object[] annotations = NO_ANNOTATIONS;
    protected int annotationCount;

    /**
     * Add a new annotation value for the annotation key. The method will
     * store arbitrary objects as annotations, but if a String output format,
     * such as GenBank, is selected, annotations are converted using their toString method.
     * The annotation value is converted into a unicode String using the toString method if
     * the annotation must be exported to a String format.
     *
     * @param key Annotation key
     * @param value Annotation value
     */
    @Override
    public void addAnnotation(Object key, Object value) {
        value = getShortValue(value);  // make string shorter if possible
        if (annotations == NO_ANNOTATIONS) {
            // The first add makes room for 10 pairs.
            annotations = new Object[20];
            annotations[0] = key;
            annotations[1] = value;
        } else {
            // The array grows only when it is completely full. For example, a length of 20 (10
            // pairs) becomes 42 (21 pairs).
            if (annotations.length == 2 * annotationCount) {
                Object[] newPackedAnnotations = new Object[2 * annotations.length + 2];
                System.arraycopy(annotations, 0, newPackedAnnotations, 0, annotations.length);
                annotations = newPackedAnnotations;
            }
            annotations[2 * annotationCount] = key;
            annotations[2 * annotationCount + 1] = value;
        }
        annotationCount++;
    }

    @Override
    public void addAnnotations(List<ClcKeyValue> keyValuePairs) {
        for (ClcKeyValue ckv : keyValuePairs) {
            addAnnotation(ckv.getKey(), ckv.getValue());
        }
    }

    /**
     * Sets the annotation key to value. The method will
     * store arbitrary objects as annotations, but if a String output format,
     * such as GenBank, is selected, annotations are converted using their toString method.
     * Any entries with the same key is overwritten
     *
     * @param key Annotation key
     * @param value Annotation value
     */
    @Override
    public void setAnnotation(Object key, Object value) {
        // Removing and then adding moves the key to the end and leaves exactly one value for it.
        removeAnnotation(key);
        addAnnotation(key, value);
    }

    @Override
    public void removeAnnotation(Object key) {
        // Compacts in place, keeping the order of the remaining pairs, then nulls the freed tail.
        // For example, keys A,B,A with A removed leaves B in slots 0-1 and nulls slots 2-5. Stored
        // keys must be non-null because equals is called on them.
        int deleted = 0;
        int target = 0;
        for (int i = 0; i < annotationCount; i++) {
            if (!annotations[2 * i].equals(key)) {
                annotations[target++] = annotations[2 * i];
                annotations[target++] = annotations[2 * i + 1];
            } else {
                deleted++;
            }
        }
        Arrays.fill(annotations, target, target + 2 * deleted, null);
        annotationCount -= deleted;
    }

    @Override
    public Object getFirstAnnotation(Object key) {
        // Reading trims first, so the array length equals 2 * annotationCount and loops may run to
        // length.
        Object[] readOnlyAnnotations = getAnnotationsForReading();
        for (int i = 0; i < readOnlyAnnotations.length; i += 2) {
            if (readOnlyAnnotations[i].equals(key)) {
                return readOnlyAnnotations[i + 1];
            }
        }
        return null;
    }

    /**
     * Returns all annotation values for the annotation key.
     * @param key Annotation key
     * @return An array of the annotation values, empty if the key is not present.
     */
    @Override
    public Object[] getAnnotation(Object key) {
        Object[] readOnlyAnnotations = getAnnotationsForReading();
        // The shared empty array is returned itself, not a new one.
        if (readOnlyAnnotations == NO_ANNOTATIONS) {
            return NO_ANNOTATIONS;
        }
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < readOnlyAnnotations.length; i += 2) {
            if (readOnlyAnnotations[i].equals(key)) {
                values.add(readOnlyAnnotations[i + 1]);
            }
        }
        return values.toArray();
    }

    @Override
    public NoRemovalIterator<ClcKeyValue> getAnnotationIterator() {
        return new NoRemovalIterator<ClcKeyValue>() {
            // Holds the trimmed array. A later add reallocates it, so this iterator does not see
            // the add, but a removal edits this array in place.
            private Object[] annotations = getAnnotationsForReading();
            private int index;

            @Override
            public boolean hasNext() {
                return index < annotations.length;
            }

            @Override
            public ClcKeyValue next() {
                if (index == annotations.length) {
                    throw new NoSuchElementException();
                }
                // Operands are evaluated left to right, so the key is read before the value.
                return new ClcKeyValue(annotations[index++], annotations[index++]);
            }
        };
    }

    private static <T> T getShortValue(T o) {
        if (o instanceof String) {
            // Copying trims the string's storage to its exact contents.
            return (T) new String((String) o); //Creating a new string limits string to exact size
        }
        return o;
    }

    /**
     * Use this method first to get reference to annotations before reading them
     *
     * @return Annotations
     */
    protected Object[] getAnnotationsForReading() {
        trimAnnotations();
        return annotations;
    }

    /**
     * After this, the length is exactly 2 * annotationCount. Zero pairs go back to the shared
     * empty array. The next add then has to grow the array again.
     */
    private void trimAnnotations() {
        if (2 * annotationCount < annotations.length) {
            if (annotationCount == 0) {
                annotations = NO_ANNOTATIONS;
            } else {
                annotations = ArrayTools.getSubArray(annotations, 0, 2 * annotationCount);
            }
        }
    }

    @Override
    public Set<Object> getAnnotationKeys() {
        // Insertion order is kept and repeated keys appear once.
        Set<Object> keys = new LinkedHashSet<>();
        Object[] readOnlyAnnotations = getAnnotationsForReading();
        if (readOnlyAnnotations == NO_ANNOTATIONS) {
            return keys;
        }
        for (int i = 0; i < annotationCount; i++) {
            keys.add(readOnlyAnnotations[2 * i]);
        }
        return keys;
    }
}
