package com.zalvevio.api.base.math.settheory;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.util.PartialFunctionImplValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of the PartialFunction interface. 
 * Must not be instantiated directly, but through invocations of the
 * SetTheoryTools factory methods.
 */
public class PartialFunctionImpl<A, B> implements PartialFunction<A, B>, Replaceable {
    /** The domain */
    private Set<A> as;
    /** The map from domain to codomain */
    private Map<A, B> a2b;
    /** The map from domain to the singleton codomain */
    private transient Map<A, Set<B>> a2bs;
    /** The map from codomain to domain */
    private Map<B, Set<A>> b2as;
    /** The codomain */
    private Set<B> bs;


    //-----------------------------------------//
    //-- Factory methods that can be invoked
    //-- from SetTheoryTools
    //-----------------------------------------//

    PartialFunctionImpl(Set<A> domain, Map<A, B> map, Set<B> codomain) {
        //- Create immutable copies of domain and codomain
        as = Collections.unmodifiableSet(new LinkedHashSet<A>(domain));
        // Both sets are copied before wrapping, so later changes to the caller's domain or
        // codomain do not show through. The copies keep the caller's iteration order.
        bs = Collections.unmodifiableSet(new LinkedHashSet<B>(codomain));

        //- Create the map to store the mapping in
        a2b = new LinkedHashMap<A, B>(map.size());

        // - Create the derived inverse map
        Map<B, Set<A>> b2as = new LinkedHashMap<B, Set<A>>(bs.size());
        //- Initialize it correctly, so we can rely on the contract that it contains
        //- ALL codomain elements as keys. If a codomain element is not in the image,
        //- it will simply map to the empty set
        for (B b : bs) {
            // Every codomain element gets a set here, so b2as.get(b) below never returns null for
            // a value that passed the codomain check.
            b2as.put(b, new LinkedHashSet<A>(1));
        }

        //- Now for each domain element, decide if it is valid
        //- and if so, add it
        for (A a : this.as) {
            // Only domain elements are looked up. Map keys outside the domain are dropped, and a
            // null value leaves that element undefined.
            B b = map.get(a);
            if (b != null) {
                //- The next line checks the validity of a <-> b
                if (!codomain.contains(b)) {
                    // Fails the whole construction, so no partly built function is returned.
                    throw new IllegalArgumentException("Domain element " + a + " mapped to " + b + " which is outside codomain");
                }
                a2b.put(a, b);
                b2as.get(b).add(a);
            }
        }

        //- Make the maps immutable 
        a2b = Collections.unmodifiableMap(a2b);
        // The local b2as shadows the field, so the field is assigned only here, after the inverse
        // map is filled.
        this.b2as = Collections.unmodifiableMap(b2as);
    }


    //-----------------------------------------//
    //-- Implementation of PartialFunction
    //-----------------------------------------//    

    public Set<A> domain() {
        return as;
    }

    public Set<B> codomain() {
        return bs;
    }

    /**
     * Returns null both where the function is undefined and for an element outside the domain.
     */
    public B of(A a) {
        return a2b.get(a);
    }

    public Set<B> imageOf(A a) {
        B b = a2b.get(a);
        if (b == null) {
            return Collections.emptySet();
        }
        return Collections.singleton(b);
    }

    /**
     * A null b always gives false, because stored images are never null.
     */
    public boolean relates(A a, B b) {
        B image = a2b.get(a);
        return image != null && image.equals(b);
    }

    /**
     * Returns null for b outside the codomain. A codomain element outside the image gives an empty
     * set.
     */
    public Set<A> inverseImageOf(B b) {
        return b2as.get(b);
    }

    /**
     * Built lazily and cached. Since a2bs is transient, it is null after deserialization and is
     * rebuilt here on first call. Example: a2b {x=1} gives {x=[1]}.
     */
    public Map<A, Set<B>> map() {
        if (a2bs == null) {
            a2bs = new LinkedHashMap<A, Set<B>>(a2b.size());
            for (Map.Entry<A, B> entry : a2b.entrySet()) {
                a2bs.put(entry.getKey(), Collections.singleton(entry.getValue()));
            }
        }
        return a2bs;
    }

    public Map<B, Set<A>> inverseMap() {
        return b2as;
    }


    //-----------------------------------------//
    //-- Support for serialization using Replaceable
    //-----------------------------------------//    

    /**
     *    Constructor for serialization.
     */
    public PartialFunctionImpl() {
    }

    /**
     *   Called by subclass restoreState() implementations to restore state
     *   from a PartialFunctionImplValue instance.
     *
     *   The suggested implentation is:
     *   <code>
     *   public void restoreState(Object o) throws ObjectStreamException {
     *        PartialFunctionImplValue v = (PartialFunctionImplValue)o;
     *        super.restoreStatePartialFunctionImpl(v);
     *        restoreStateXXX(v);
     *   }
     *   </code>
     *
     *   @param v the value holding the serialized fields
     */
    protected final void restoreStatePartialFunctionImpl(PartialFunctionImplValue v) {
        as = v.as;
        a2b = v.a2b;
        b2as = v.b2as;
        bs = v.bs;
    }

    /**
     *   Called by subclass writeReplace implementations to support serialization using Replaceable.
     *   @param v the value to fill with the fields
     */
    protected final void writeReplacePartialFunctionImpl(PartialFunctionImplValue v) {
        v.as = as;
        v.a2b = a2b;
        v.b2as = b2as;
        v.bs = bs;
    }

    public void restoreState(Object o) throws ObjectStreamException {
        // Only the four fields are restored; the cached a2bs stays null until map() is called.
        PartialFunctionImplValue v = (PartialFunctionImplValue) o;
        restoreStatePartialFunctionImpl(v);
    }

    public Object writeReplace() throws ObjectStreamException {
        // This value object is written out in place of this instance, and restoreState receives it
        // when the object is read back.
        PartialFunctionImplValue v = new PartialFunctionImplValue();
        writeReplacePartialFunctionImpl(v);
        return v;
    }
}
