package com.zalvevio.api.base.math.settheory;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.util.RelationImplValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of the Relation interface. 
 * Must not be instantiated directly, but through invocations of the 
 * SetTheoryTools factory methods.
 */
public final class RelationImpl<A, B> implements Relation<A, B>, Replaceable {
    /** The domain */
    private Set<A> as;
    /** The map from domain to image */
    private Map<A, Set<B>> a2bs;
    /** THe map from codomain to inverse image */
    private Map<B, Set<A>> b2as;
    /** Ths codomain */
    private Set<B> bs;


    //-----------------------------------------//
    //-- Factory methods that can be invoked
    //-- from SetTheoryTools
    //-----------------------------------------//

    RelationImpl(Set<A> as, Map<A, Set<B>> a2bs, Map<B, Set<A>> b2as, Set<B> bs) {
        // The arguments are wrapped, not copied, so later changes by the caller to these sets and
        // maps show through. Consistency between the map and the inverse map is not checked.
        this.as = Collections.unmodifiableSet(as);
        this.a2bs = Collections.unmodifiableMap(a2bs);
        this.b2as = Collections.unmodifiableMap(b2as);
        this.bs = Collections.unmodifiableSet(bs);
    }
    

    //-----------------------------------------//
    //-- Implementation of Relation
    //-----------------------------------------//    
    public Set<A> domain() {
        return as;
    }

    public Set<B> codomain() {
        return bs;
    }

    /**
     * Returns null for elements that are not keys of the map.
     */
    public Set<B> imageOf(A a) {
        return a2bs.get(a);
    }

    /**
     * Returns null for elements that are not keys of the inverse map.
     */
    public Set<A> inverseImageOf(B b) {
        return b2as.get(b);
    }

    public Map<A, Set<B>> map() {
        return a2bs;
    }

    public Map<B, Set<A>> inverseMap() {
        return b2as;
    }

    public boolean relates(A a, B b) {
        // The domain check keeps a2bs.get from being used for elements outside the domain. For a
        // domain element it relies on the map having that element as a key.
        return as.contains(a) && a2bs.get(a).contains(b);
    }

    
    //-----------------------------------------//
    //-- Support for serialization using Replaceable
    //-----------------------------------------//    

    /**
     *    Constructor for serialization.
     */
    public RelationImpl() {
    }


    /**
     *    Called to restore state. This method should not be called directly.
     *
     *   @param o the RelationImplValue holding the serialized fields
     */
    public void restoreState(Object o) throws ObjectStreamException {
        // A value of another type fails here with ClassCastException.
        RelationImplValue v = (RelationImplValue)o;
        as = v.as;
        a2bs = v.a2bs;
        b2as = v.b2as;
        bs = v.bs;
    }

    public Object writeReplace() throws ObjectStreamException {
        RelationImplValue v = new RelationImplValue();
        v.as = as;
        v.a2bs = a2bs;
        v.b2as = b2as;
        v.bs = bs;
        return v;
    }
}
