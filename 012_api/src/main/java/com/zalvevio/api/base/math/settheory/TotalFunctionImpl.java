package com.zalvevio.api.base.math.settheory;

import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.data.util.TotalFunctionImplValue;

import java.io.ObjectStreamException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of a total function. 
 * Must not be instantiated directly. Invoke the factory methods in SetTheoryTools
 */
public class TotalFunctionImpl<A, B> extends PartialFunctionImpl<A, B> implements TotalFunction<A, B> {
    
    //-- For end-user construction uses the functions in the SetTheoryTools class,
    //-- or in worst case its qualified name.
    TotalFunctionImpl(Set<A> domain, Mapper<A, B> mapFunction, Set<B> codomain) {
        // The map handed to the superclass pairs each domain element with its mapper result. The
        // superclass then applies the usual codomain check.
        super(domain, MappedCollections.createMap(domain, mapFunction), codomain);
    }

    //-- For end-user construction uses the functions in the SetTheoryTools class,
    //-- or in worst case its qualified name.
    TotalFunctionImpl(Map<A, B> map, Set<B> codomain) {
        // The key set serves as the domain, so every key with a non-null value becomes defined.
        super(map.keySet(), map, codomain);
    }

    //-- For end-user construction uses the functions in the SetTheoryTools class,
    //-- or in worst case its qualified name.
    TotalFunctionImpl(Map<A, B> map) {
        // Deriving the codomain from the values means every value lies inside it. The values keep
        // their first-occurrence order.
        super(map.keySet(), map, new LinkedHashSet<B>(map.values()));
    }


    //---------------------------------------//
    //-- Serialization
    //---------------------------------------//    

    /** 
     * Constructor for serialization
     */
    public TotalFunctionImpl() {
    }

        public void restoreState(Object o) throws ObjectStreamException {
        // Expects the TotalFunctionImplValue written by writeReplace below; any other value fails
        // with ClassCastException.
        TotalFunctionImplValue v = (TotalFunctionImplValue)o;
        super.restoreStatePartialFunctionImpl(v);
    }


    public Object writeReplace() throws ObjectStreamException {
        // This subclass value type matches the cast in restoreState above.
        TotalFunctionImplValue v = new TotalFunctionImplValue();
        super.writeReplacePartialFunctionImpl(v);
        return v;
    }    
}
