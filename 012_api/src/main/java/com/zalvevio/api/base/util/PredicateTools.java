/*
 * Two shared stateless predicates that test an object for being null or non-null, so the same
 * instances can serve every caller.
 */
package com.zalvevio.api.base.util;

import com.zalvevio.api.base.math.misc.Predicate;

public class PredicateTools {
    public static final Predicate<Object> NULL = new Predicate<Object>() {
        public boolean isSatisfiedBy(Object t) {
            return t == null;
        }
    };

    public static final Predicate<Object> NOT_NULL = new Predicate<Object>() {
        public boolean isSatisfiedBy(Object t) {
            return t != null;
        }
    };

}
