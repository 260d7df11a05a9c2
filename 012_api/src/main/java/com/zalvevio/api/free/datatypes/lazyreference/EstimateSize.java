/*
 * Gives a rough byte estimate for an object by testing its kind in a fixed order. Self-estimating
 * objects come first, then boxed primitives and strings. Object arrays and collections are sampled
 * by their first element, containers are summed recursively over their contents, and primitive
 * arrays are sized by element type. Anything else falls back to a flat single-object size.
 */
package com.zalvevio.api.free.datatypes.lazyreference;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable.SizeUnit;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;

public final class EstimateSize {

    private static final int BASE_SIZE = 64;

    private EstimateSize() {
    }

    /**
     * The order of checks matters: SizeEstimateable is tested before any array, collection or
     * container case, so an object that estimates itself is never walked.
     * LazyReferenceClcObjectContainer is tested before the general container case, so only its
     * eager contents are summed.
     */
    @SuppressWarnings("unchecked")
    public static int of(Object obj) {
        if (obj == null) {
            return 0;
        }

        if (obj instanceof Boolean) {
            return 0;
        }

        if (obj instanceof SizeEstimateable) {
            return ((SizeEstimateable) obj).getEstimatedSizeInBytes();
        }

        if (obj instanceof java.lang.Long || obj instanceof java.lang.Double) {
            return 24;
        }

        if (obj instanceof java.lang.Number || obj instanceof java.lang.Character) {
            return 20;
        }

        if (obj instanceof String) {
            // A fixed 64-byte base, plus one reference, plus the string length scaled by the CHARS
            // unit.
            return 64 + SizeUnit.REFERENCES.toBytes(1) + SizeUnit.CHARS.toBytes(((String) obj).length());
        }

        if (obj instanceof Object[]) {

            Object[] objects = (Object[]) obj;
            int items = objects.length;

            // the first element's estimate is used for all elements
            int chosenSize = SizeUnit.OBJECTS.toBytes(1);
            if (items > 0) {
                Object o = objects[0];
                if (o instanceof SizeEstimateable) {
                    chosenSize = ((SizeEstimateable) o).getEstimatedSizeInBytes();
                }
            }
            // If the array has 3 elements and the first estimates 100 bytes, the result is
            // REFERENCES.toBytes(3) + 300. The later elements are never inspected.
            return SizeUnit.REFERENCES.toBytes(items) + items * chosenSize;
        }

        if (obj instanceof Collection) {
            Collection<Object> col = (Collection<Object>) obj;
            int items = col.size();

            int chosenSize = SizeUnit.OBJECTS.toBytes(1);
            if (items > 0) {
                // Lists are read by index. Other collections take the iterator's first element, so
                // which element is sampled depends on that collection's order.
                Object first = (obj instanceof List) ? ((List<Object>) obj).get(0) : ((Collection<Object>) obj).iterator().next();

                if (first instanceof SizeEstimateable) {
                    chosenSize = ((SizeEstimateable) first).getEstimatedSizeInBytes();
                }
            }
            return SizeUnit.REFERENCES.toBytes(items) + items * chosenSize;
        }

        if (obj instanceof LazyReferenceClcObjectContainer) {
            LazyReferenceClcObjectContainer container = (LazyReferenceClcObjectContainer) obj;
            int res = SizeUnit.CLC_OBJECTS.toBytes(1);
            Collection<ClcObject> contents = container.getEagerContainedObjects();
            for (ClcObject clcObject : contents) {
                res += of(clcObject);
            }
            return res;
        }

        if (obj instanceof ClcObjectContainer) {
            // Requires the container to also be a ClcObject. The result is one CLC_OBJECTS unit
            // plus the recursive estimate of every contained object.
            ClcObject container = (ClcObject) obj;
            int res = SizeUnit.CLC_OBJECTS.toBytes(1);
            Collection<ClcObject> contents = container.getContainedObjects();
            for (ClcObject clcObject : contents) {
                res += of(clcObject);
            }
            return res;
        }

        // The SizeUnit matching the primitive component type is applied to the array length.
        if (obj.getClass().isArray() && obj.getClass().getComponentType().isPrimitive()) {

            return SizeUnit.getFromClass(obj.getClass().getComponentType()).toBytes(Array.getLength(obj));
        }

        return SizeUnit.OBJECTS.toBytes(1);
    }
}
