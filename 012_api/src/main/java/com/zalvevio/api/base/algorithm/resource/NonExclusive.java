package com.zalvevio.api.base.algorithm.resource;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for an algorithm to declare that they can execute using minThreads - maxThreads threads.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Inherited
public @interface NonExclusive {

    /**
     * Minimum number of threads this algorithem need to execute. I.e.
     * when using manual resource scheduling, the user cannot select fewer threads.
     * 
     * Default is 1.
     */
    public int minThreads() default 1;
    
    
    
    // useful immutable values
    public static final int MAX_SAME_AS_MIN=-2;
    /**
     * Both sentinels are negative so they cannot clash with a real thread count.
     * ResourceRequirementReader replaces MAX_SAME_AS_MIN with minThreads. It keeps MAX_NO_LIMIT as
     * -1 in a range request, for example minThreads 2 gives the range (2, -1).
     */
    public static final int MAX_NO_LIMIT=-1;
    
    
    /**
     * The maximum number for threads this algorithm can utilize. 
     * 
     * Giving more that this number of threads to execute the algo will not have a 
     * positive effect. 
     * 
     * The special value MAX_NO_LIMIT (-1) means that a thread
     * is allocated, but a thread is not allocation for each concurrent
     * subtask.
     * 
     * The special value MAX_SAME_AS_MIN (-2) means that the
     * number of threads given by minThreads() is used for maxThreads().
     * In other words, if -2 is used, the annotation only speicfies the number of threads.
     * 
     * Default is -2.
     */
    public int maxThreads() default MAX_SAME_AS_MIN;
}
