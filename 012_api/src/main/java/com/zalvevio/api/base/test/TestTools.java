package com.zalvevio.api.base.test;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Class containing static utility methods used with the API testing
 * framework in package com.zalvevio.api.base.test
 */
public final class TestTools {

    private TestTools() { }

    /**
     * Returns a Set<E> with the distinct elements of a Collection<E>.
     */
    public static <E> Set<E> removeDuplicates(Collection<E> c) {
        // Duplicates are decided by equals and hashCode of the elements. The order of the input is
        // not kept, and the input collection is left unchanged.
        return new HashSet<E>(c);
    }

    /**
     * Returns the first object in a collection with a specified name,
     * or null if no such object exists.
     * getName() is called on the objects in the collection to determine which
     * (if any) match. Objects with a getName() that returns null will never be
     * returned. If more than one ClcObject in the collection has the specified
     * name, only the first one is found.
     */
    public static ClcObject getByName(Collection<? extends ClcObject> c, String name) {
        // name must not be null, because it is the receiver of equals. Elements whose getName() is
        // null never match. An empty collection gives null.
        for(ClcObject o : c) {
            if(name.equals(o.getName())) return o;
        }
        return null;
    }

    /**
     * Finds objects in a collection which are instances of a specified class.
     * Objects of a subclass will also be returned. A reference to the same objects
     * are used in the resulting collection so changes will be reflected in the objects.
     * @return a new collection containing the matching instances in the original collection.
     */
    public static <T, E extends T> Collection<E> filterInstanceOf(Collection<T> c, Class<E> cls) {
        // Keeps the input order. Null elements are never included, because isInstance is false for
        // null. Returns an empty list when nothing matches.
        ArrayList<E> result = new ArrayList<E>();
        for(Object o : c) {
            if(cls.isInstance(o)) {
                result.add(cls.cast(o));
            }
        }
        return result;
    }

}
