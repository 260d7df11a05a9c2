package com.zalvevio.api.free.datatypes.lazyreference;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Implemented by objects that can report an approximate memory footprint.
 */
public interface SizeEstimateable {

    /**
     * If this element returns small numbers (e.g. smaller than the cache size
     * used by the actual element that was truncated) this element may become
     * the one causing problems.
     *
     * @return an estimated size of how much memory it takes to store this
     * object in terms of bytes or maybe just in terms of a linear relation with
     * the memory used by this object.
     */
    int getEstimatedSizeInBytes();

    /**
     * Helper for creating the sizes. Each unit has a number of bytes per
     * element. Nobody is able to say how many bytes a Java object takes up
     * exactly since that depends on the choice of VM and various other
     * parameters, so some values are chosen to be roughly correct.
     *
     */
    final class SizeUnit {

        private static final int SIZE_OF_REFERENCE = 8;
        private static final int SIZE_OF_OBJECT = 200;
        private static final int SIZE_OF_CLC_OBJECT = 800;
        /**
         * Must be declared before the unit constants. Static initialisation runs top to bottom,
         * and each constructor call puts into this map.
         */
        private static final Map<Class<?>, SizeUnit> CLASS_MAP = new HashMap<>();
        public static final SizeUnit BOOLEAN = new SizeUnit("booleans", boolean.class, 1);
        public static final SizeUnit BYTES = new SizeUnit("bytes", byte.class, 1);
        public static final SizeUnit SHORTS = new SizeUnit("shorts", short.class, 2);
        public static final SizeUnit CHARS = new SizeUnit("chars", char.class, 2);
        public static final SizeUnit INTS = new SizeUnit("ints", int.class, 4);
        public static final SizeUnit LONGS = new SizeUnit("longs", long.class, 8);
        public static final SizeUnit FLOATS = new SizeUnit("floats", float.class, 4);
        public static final SizeUnit DOUBLES = new SizeUnit("doubles", double.class, 8);
        /**
         * Has no class, so it is never registered and getFromClass never returns it.
         */
        public static final SizeUnit REFERENCES = new SizeUnit("references", null, SIZE_OF_REFERENCE);
        public static final SizeUnit OBJECTS = new SizeUnit("Objects", Object.class, SIZE_OF_OBJECT);
        public static final SizeUnit CLC_OBJECTS = new SizeUnit("ClcObjects", ClcObject.class, SIZE_OF_CLC_OBJECT);
        private final String name;
        private final int bytesPerUnit;

        /**
         * Lookup uses the exact class. Boxed types and subclasses of ClcObject fall back to
         * OBJECTS, while int.class maps to INTS.
         */
        public static SizeUnit getFromClass(Class<?> clazz) {
            SizeUnit result = CLASS_MAP.get(clazz);
            if (result == null) {
                return OBJECTS;
            }
            return result;
        }

        private SizeUnit(String name, Class<?> clazz, int bytesPerUnit) {
            this.name = name;
            this.bytesPerUnit = bytesPerUnit;
            if (clazz != null) {
                CLASS_MAP.put(clazz, this);
            }
        }

        /**
         * For example, INTS.toBytes(1000) = 4000. The product is an int, so count must stay below
         * Integer.MAX_VALUE / bytesPerUnit (about 268 million for LONGS).
         */
        public int toBytes(int count) {
            return bytesPerUnit * count;
        }

        @Override
        public String toString() {
            return name;
        }

    }
}
