/*
 * Wraps a non-null role string as a value object that is compared and hashed by that string alone,
 * so two instances with the same text are equal. Both valueOf and REPLACER build new instances
 * through the private constructor, which throws NullPointerException on null. For serialization,
 * writeReplace emits a MetadataRoleValue holding the string, and REPLACER turns such a value back
 * into a role; restoreState is not supported.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataRoleValue;

import java.io.ObjectStreamException;
import java.util.Objects;

/**
 * Metadata column roles can be added to allow special handling of columns in results where particular column are known to exist. 
 */
public final class MetadataRole implements Replaceable {
    
    /**
     * Creates a new instance on every call instead of reusing one, so roles must be compared with
     * equals rather than ==.
     */
    public static MetadataRole valueOf(String role) {
        return new MetadataRole(role);
    }
    
    private final String role;
    
    private MetadataRole(String role) {
        this.role = Objects.requireNonNull(role);
    }
    
    public String asString() {
        return role;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MetadataRole)) {
            return false;
        }

        MetadataRole other = (MetadataRole) obj;
        return this.role.equals(other.role);
    }

    @Override
    public int hashCode() {
        return role.hashCode();
    }

    @Override
    public String toString() {
        return "MetadataRole[" + role + "]";
    }
    
    @Override
    public void restoreState(Object newData) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        MetadataRoleValue dto = new MetadataRoleValue();
        dto.role = role;
        return dto;
    }

    static final Replacer<?> REPLACER = new AbstractReplacer<MetadataRoleValue>(MetadataRole.class, MetadataRoleValue.class) {

        @Override
        public Replaceable getReplacementFor(MetadataRoleValue val) {
            return new MetadataRole((String) val.role);
        }
    };
}
