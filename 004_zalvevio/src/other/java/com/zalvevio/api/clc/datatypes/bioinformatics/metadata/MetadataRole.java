/*
 * Wraps a required role string. Equality, hashing and asString all use that string. valueOf
 * creates a new instance on every call, so roles must be compared with equals rather than ==.
 * Serialization writes a MetadataRoleValue holding the string, and REPLACER builds a fresh role
 * from it.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataRoleValue;

import java.io.ObjectStreamException;
import java.util.Objects;

public final class MetadataRole implements Replaceable {
    
    private final String role;

    /**
     * A null role throws NullPointerException from the constructor's requireNonNull.
     */
    public static MetadataRole valueOf( String role ){
        return new MetadataRole(role);
    }
    
    private MetadataRole(String role) {
        this.role = Objects.requireNonNull(role);
    }
    
    public String asString(){
        return role;
    }
    
    @Override
    public boolean equals( Object obj ){
        if( obj == this )
            return true;
        
        // The instanceof check also rejects null. Because the class is final, no subclass can make
        // this comparison asymmetric.
        if( !(obj instanceof MetadataRole) )
            return false;
        
        MetadataRole other = (MetadataRole) obj;
        return this.role.equals( other.role );
    }
    
    @Override
    public int hashCode(){
        return role.hashCode();
    }
    
    @Override
    public String toString(){
        // Meant for display only; asString returns the bare role text.
        return "MetadataRole["+role+"]";
    }
    
    @Override
    public void restoreState( Object serializedState ) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Object writeReplace() throws ObjectStreamException {
        MetadataRoleValue value = new MetadataRoleValue();
        value.role = role;
        return value;
    }
    
    /**
     * Unlike MetadataColumnType there is no shared constant to return, so each replacement is a
     * new instance that still equals the original by its role string.
     */
    static final Replacer<?> REPLACER = new AbstractReplacer<MetadataRoleValue>( MetadataRole.class, MetadataRoleValue.class ) {

        @Override
        public Replaceable getReplacementFor( MetadataRoleValue replacing ) {
            return new MetadataRole( (String) replacing.role );
        }
        
    };
    
}
