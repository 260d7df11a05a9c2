/*
 * Models a linkage group identified by a string id, including a special "none" group that carries
 * a generated id in memory but is persisted with a null id. Saving goes through writeReplace into
 * a LinkageGroupImplValue, and loading goes through the resolvable, which builds an empty instance
 * and then fills it through restoreState. Equality and hash codes depend only on the id.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.variant;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.LinkageGroup;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.variant.LinkageGroupImplValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.concurrent.atomic.AtomicLong;

public class LinkageGroupImpl implements LinkageGroup, Replaceable {

    private static final AtomicLong ID_GENERATOR = new AtomicLong();

    /**
     * Each call takes the next counter value, so two none groups made here get different ids and
     * do not compare equal.
     */
    public static LinkageGroup createLinkageGroupNone() {
        LinkageGroupImpl linkageGroup = new LinkageGroupImpl();
        linkageGroup.id = getNextId();
        linkageGroup.isNone = true;
        return linkageGroup;
    }

    private String id;
    // isNone is not serialized with the object;
    // it is stored as a null id in the value object.
    private transient boolean isNone;
    
    @Override
    public String getId() {
        return id;
    }

    @Override
    public LinkageGroup createObject() {
        LinkageGroupImpl other = new LinkageGroupImpl();
        other.isNone = this.isNone;
        other.id = this.id;
        return other;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LinkageGroupImpl)) { return false; }
        LinkageGroupImpl other = (LinkageGroupImpl)obj;
        return getId().equals(other.getId());
    }

    @Override
    public int hashCode() {
        return 13 + getId().hashCode();
    }
    
    /**
     * Private constructor needed for resolving mechanism.
     * Initialization takes place in the restore-method
     */
    private LinkageGroupImpl () {
    }
    /**
     * Encodes the counter in base 36, e.g. 35 becomes "z" and 36 becomes "10".
     */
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
            return new LinkageGroupImpl();
        }        
    };
    @Override
    public Object writeReplace() throws ObjectStreamException {
        LinkageGroupImplValue v = new LinkageGroupImplValue();
        // The generated id of a none group is dropped here; the null id is what marks the group as
        // none on load.
        if (this.isNone) {
            v.id = null;
        }
        else {
            v.id = this.id;
        }
        return v;
    }
    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        LinkageGroupImplValue v = (LinkageGroupImplValue)state;
        // A null id is restored as a none group with a new generated id, so its id after loading
        // differs from the one it had before saving.
        if (v.id == null) {
            this.isNone = true;
            this.id = getNextId();
        }
        else {
            this.isNone = false;
            this.id = v.id;
        }
    }

    @Override
    public String toString() {
        return "LinkageGroup[id=" + id + "]";
    }
    

}
