/*
 * Lets CLC objects act as HashMap keys by wrapping each one in an ObjectKey on every get, put and
 * remove, so a lookup depends on the object's id and not on the instance.
 */
package com.zalvevio.api.clc.editors.sharedstate;

import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A map keyed by CLC objects, comparing them by their ids with the location prefix stripped.
 */
public class ByObjectMap<K extends ClcObject, V> {

    private final Map<ObjectKey, V> map = new HashMap<ObjectKey, V>();

    public V get(K object) {
        ObjectKey objectKey = new ObjectKey(object);
        return map.get(objectKey);
    }

    public void put(K object, V value) {
        ObjectKey objectKey = new ObjectKey(object);
        map.put(objectKey, value);
    }

    public void remove(K object) {
        ObjectKey objectKey = new ObjectKey(object);
        map.remove(objectKey);
    }

    public int size() {
        return map.size();
    }

    private static class ObjectKey {

        private final String id;
        private final String idWithoutLocation;

        public ObjectKey(ClcObject object) {
            this.id = object.getId();
            this.idWithoutLocation = PersistenceUtil.stripLocationPrepend(id);
        }

        @Override
        public int hashCode() {
            // Hashes only the stripped id, which any two equal keys share, so hashing stays
            // consistent with equals.
            return idWithoutLocation.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ObjectKey)) {
                return false;
            }
            ObjectKey that = (ObjectKey) obj;

            String thatIdWithoutLocation = that.idWithoutLocation;
            if (!idWithoutLocation.equals(thatIdWithoutLocation)) {
                return false;
            }
            // For temporary objects, the 'idWithoutLocation' is not real, but just a copy of 'id'
            boolean thisTransient = idWithoutLocation.equals(id);
            String thatId = that.id;
            boolean thatTransient = thatIdWithoutLocation.equals(thatId);
            // If stripping left either id unchanged, matching stripped ids are enough; otherwise
            // the full ids must also match. For example, a key whose id nothing was stripped from
            // matches a key whose stripped part equals that id. Two keys with the same stripped
            // part but different full ids do not match.
            if (thisTransient || thatTransient) {
                return true;
            } else {
                return id.equals(that.id);
            }
        }

        @Override
        public String toString() {
            return id;
        }
    }
}
