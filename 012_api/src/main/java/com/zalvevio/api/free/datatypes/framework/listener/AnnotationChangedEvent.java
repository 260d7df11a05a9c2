/*
 * Describes an annotation change on a ClcObject at one of three scopes: the whole object, one key,
 * or one key plus a sub-key. Missing levels are filled with private sentinel objects. The query
 * methods treat a sentinel as a wildcard, so a global event matches every key and sub-key, and
 * join merges only events with equal key and sub-key.
 */
package com.zalvevio.api.free.datatypes.framework.listener;

import com.zalvevio.api.free.datatypes.ClcObject;

public final class AnnotationChangedEvent extends AbstractFieldChangedEvent {

    /**
     * Sentinel object; because it is private, no caller can pass it as a real key, so it can mark
     * "every key".
     */
    private static final Object NO_KEY = new Object() {

        @Override
        public String toString() {
            return "NO_KEY";
        }
    };

    private static final Object NO_SUB_KEY = new Object() {

        @Override
        public String toString() {
            return "NO_SUB_KEY";
        }
    };

    /**
     * Never null, because the constructor rejects null; NO_KEY or NO_SUB_KEY here means the event
     * covers every key or sub-key.
     */
    private final Object key;
    private final Object subKey;

    /** Creates a global annotation event for the specified clc object */
    public AnnotationChangedEvent(ClcObject obj) {
        this(obj, NO_KEY, NO_SUB_KEY);
    }

    /** Creates an annotation event for a certain key, e.g. "Label" in the specified clc object. */
    public AnnotationChangedEvent(ClcObject obj, Object key) {
        this(obj, key, NO_SUB_KEY);
    }

    /** Creates an annotation event for a certain key and sub-key, e.g. "Veto","par1" in the specified clc object. */
    public AnnotationChangedEvent(ClcObject obj, Object key, Object subKey) {
        super(obj);
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }
        this.key = key;
        if (subKey == null) {
            throw new IllegalArgumentException("subKey cannot be null");
        }
        this.subKey = subKey;
    }

    public boolean isGlobalChange() {
        return isSubValueChange(NO_KEY, NO_SUB_KEY);
    }

    public boolean isKeyChange(Object key) {
        return isSubValueChange(key, NO_SUB_KEY);
    }

    public boolean isValueChange(Object key) {
        return isSubValueChange(key, subKey);
    }

    /**
     * Example: an event built with key "Label" and no sub-key matches ("Label", "x") because its
     * sub-key is the sentinel, but it does not match ("Veto", "x").
     */
    public boolean isSubValueChange(Object key, Object subKey) {
        return (this.key == NO_KEY || this.key.equals(key)) &&
                (this.subKey == NO_SUB_KEY || this.subKey.equals(subKey));
    }

    @Override
    public boolean join(ObjectEvent event) {
        if (!(event instanceof AnnotationChangedEvent)) {
            return false;
        }
        AnnotationChangedEvent e = (AnnotationChangedEvent) event;
        // The sentinels do not override equals, so two global events join, while a global event
        // and a keyed event do not.
        return e.key.equals(key) && e.subKey.equals(subKey);
    }

    @Override
    public String toString() {
        return "AnnotationChangedEvent[" + key + ", " + subKey + "]";
    }

}
