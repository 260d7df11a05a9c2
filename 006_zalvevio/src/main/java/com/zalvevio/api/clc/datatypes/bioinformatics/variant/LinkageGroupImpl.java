/*
 * Represents a linkage group identified by a string id, plus a "none" kind whose id is generated
 * within the running process. Ids come from a static counter written in base 36. Serialization
 * goes through LinkageGroupImplValue: writeReplace stores the id, or null for a none group, and
 * restoreState turns a null id back into a none group with a fresh generated id. Equality and
 * hashing use only the id.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.variant;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.LinkageGroup;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.variant.LinkageGroupImplValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation of LinkageGroup object.
 */
public class LinkageGroupImpl implements LinkageGroup, Replaceable {

    /**
     * Shared by every instance; getAndIncrement yields the value before incrementing, so the first
     * id is "0", the eleventh "a" and the thirty-seventh "10".
     */
    private static final AtomicLong ID_GENERATOR = new AtomicLong();

    private String id;
    /**
     * Transient, so it is not kept by default serialization; writeReplace carries it instead, as a
     * null id.
     */
    private transient boolean isNone;

    public static LinkageGroup createLinkageGroupNone() {
        LinkageGroupImpl linkageGroup = new LinkageGroupImpl();
        linkageGroup.id = getNextId();
        linkageGroup.isNone = true;
        return linkageGroup;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public LinkageGroup createObject() {
        LinkageGroupImpl linkageGroup = new LinkageGroupImpl();
        linkageGroup.isNone = this.isNone;
        linkageGroup.id = this.id;
        return linkageGroup;
    }

    @Override
    public boolean equals(Object o) {
        // Only another LinkageGroupImpl can be equal, and only by id.
        if (!(o instanceof LinkageGroupImpl other)) {
            return false;
        }
        return this.getId().equals(other.getId());
    }

    @Override
    public int hashCode() {
        int result = 13;
        result += getId().hashCode();
        return result;
    }

    private LinkageGroupImpl() {
    }

    private static String getNextId() {
        return Long.toString(ID_GENERATOR.getAndIncrement(), 36);
    }

    public static final Resolvable resolvable = new Resolvable() {
        @Override
        public Class<?> getValueObjectClass() {
            return LinkageGroupImplValue.class;
        }

        @Override
        public Replaceable getReplaceable() {
            // Returns an empty instance with a null id; restoreState must run before the id is
            // used.
            return new LinkageGroupImpl();
        }
    };

    @Override public Object writeReplace() throws ObjectStreamException {
        LinkageGroupImplValue value = new LinkageGroupImplValue();
        // A none group's process-local id is not persisted; a fresh one is generated when it is
        // read back.
        if (isNone) {
            value.id = null;
        } else {
            value.id = this.id;
        }
        return value;
    }

    @Override public void restoreState(Object o) throws ObjectStreamException {
        LinkageGroupImplValue value = (LinkageGroupImplValue) o;
        if (value.id == null) {
            this.isNone = true;
            this.id = getNextId();
        } else {
            this.isNone = false;
            this.id = value.id;
        }
    }

    @Override
    public String toString() {
        return "LinkageGroup[id=" + id + "]";
    }
}
