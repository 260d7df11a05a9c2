package com.zalvevio.api.base.math.settheory;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Mapper;

import java.util.Map;
import java.util.Set;

/**
 * Static utility methods related to sets, functions and relations.
 */
public final class SetTheoryTools {

    /**
     * Holds only static factories, so it is never instantiated.
     */
    private SetTheoryTools() {
    }


    //-----------------------------------------//
    //-- Total functions
    //-----------------------------------------//    


    /**
     * Compute a representation of the total function that maps a to b, as defined by
     * the mapper. The domain of a is the set domain.
     *
     * The resulting function is 'defined everywhere' on the domain, and all other
     * functions on the domain must _coincide_ with the result.
     *
     * @param domain A set of domain elements
     * @param mapper An object that maps domain elements to the codomain
     * @param codomain A set that must contain all elements that occur in the image, and it must not contain any other items
     * @return A representation of a<->b for all a in domain, where b is uniquely determined by a
     * @throws IllegalArgumentException if codomain does not contain all elements in the image
     */       
    public static <A, B> TotalFunction<A, B> createTotalFunction(Set<A> domain, Mapper<A, B> mapper, Set<B> codomain) {
        // MappedCollections gathers the mapper results into a map. An image outside codomain makes
        // the PartialFunctionImpl constructor throw IllegalArgumentException.
        return new TotalFunctionImpl<A,B>(domain, mapper, codomain);
    }



    /**
     * Compute a representation of the total function that maps a to b, as defined by
     * the map. The domain of the function is the keys in the map.
     *
     * The resulting function is 'defined everywhere' on the domain, and all other
     * functions on the domain must _coincide_ with the result.
     *
     * @param map A map with some a as keys and some b as values.
     * @param codomain The codomain
     * @return The total function
     * @throws IllegalArgumentException if any b in the map is not contained in the codomain
     */        
    public static <A,B> TotalFunction<A, B> createTotalFunction(Map<A, B> map, Set<B> codomain) {
        // The domain is exactly the key set of map, so no key is dropped. A value outside codomain
        // throws IllegalArgumentException.
        return new TotalFunctionImpl<A,B>(map, codomain);
    }


    /**
     * Compute a representation of the total function that maps a to b, as defined by
     * the map. The domain of the function is the keys in the map.
     *
     * The resulting function is 'defined everywhere' on the domain, and all other 
     * functions on the domain must _coincide_ with the result.
     *
     * The domain is the set of keys in the map, and the codomain is the set of values in the map.
     *
     * @param map A map with some a as keys and some b as values.     
     * @return The total function
     */    
    public static <A,B> TotalFunction<A, B> createTotalFunction(Map<A, B> map) {
        // The codomain is built from the map's values, so the codomain check cannot fail. A value
        // that occurs several times appears once.
        return new TotalFunctionImpl<A,B>(map);
    }


    //-----------------------------------------//
    //-- Partial functions
    //-----------------------------------------//    


    /**
     * Compute a representation of a partial function that maps a to b, as defined by
     * the map. The domain of a is the set domain (which may be a proper superset of map.keys).
     *
     * The function is guaranteed to relate a and b if and only if the map contains the pair (a, b).
     *
     * @param domain The domain
     * @param map A map with some a as keys and some b as values.     
     * @param codomain The codomain
     * @return The partial function
     */           
    public static <A, B> PartialFunction<A, B> createPartialFunction(Set<A> domain, Map<A, B> map, Set<B> codomain) {
        // Keys of map outside domain are dropped, and domain elements without a non-null value
        // stay undefined. A value outside codomain throws IllegalArgumentException.
        return new PartialFunctionImpl<A,B>(domain, map, codomain);
    }




    /**
     * Creates a null-function. Simply a partial function that is not defined anywhere
     *
     * @param domain The A-domain
     * @return A canonical partial function defined on domain that is not defined anywhere.
     */
    public static <A, B> PartialFunction<A, B> createEmptyPartialFunction(Set<A> domain) {
        // With an empty map and an empty codomain, of returns null for every element, map() is
        // empty and inverseMap() has no keys.
        return new PartialFunctionImpl<A,B>(domain, CreateMap.<A,B>of(), CreateSet.<B>of());
    }
    


    //-----------------------------------------//
    //-- Relations
    //-----------------------------------------//    

    /**
     * Create a relation. No attempt is made to check that the map and the inverse map
     * are consistent.
     *
     * @param domain The domain
     * @param map The map, which maps elements in the domain to a set in the image.
     * @param inverseMap The map, which maps elements in the codomain to a set in the inverse image
     * @param codomain The codomain
     * @return A relation object
     */    
    public static <A, B> Relation<A, B> createRelation(Set<A> domain, Map<A, Set<B>> map, Map<B, Set<A>> inverseMap, Set<B> codomain) {
        // The four arguments are kept as unmodifiable views, not copies.
        return new RelationImpl<A,B>(domain, map, inverseMap, codomain);
    }


}
