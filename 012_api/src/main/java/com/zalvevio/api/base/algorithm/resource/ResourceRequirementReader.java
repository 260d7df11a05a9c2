/*
 * Reads the resource annotations on a class and builds a ResourceRequirement from them.
 * hasResourceAnnotations decides whether any annotation comes from this package. If so,
 * constructResourceRequirementFromClass applies Exclusive, Streaming, NonExclusive and then
 * IOBound, NetworkBound and MemoryBound in that order, so later annotations can override
 * exclusivity set by earlier ones. With no such annotation the class is treated as exclusive.
 */
package com.zalvevio.api.base.algorithm.resource;

import com.zalvevio.api.base.logging.ClcLogger;

import java.lang.annotation.Annotation;

import org.slf4j.Logger;

public final class ResourceRequirementReader {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ResourceRequirementReader.class);
    private Class<?> annotatedClass;

    public ResourceRequirementReader(Class<?> annotatedClass) {
            this.annotatedClass = annotatedClass;
    }

    public boolean hasResourceAnnotations() {
        Annotation[] annotations = annotatedClass.getAnnotations();
        for (Annotation a : annotations) {
            // Matched by name prefix, so any annotation type whose canonical name starts with this
            // string counts, including ones not handled below.
            if (a.annotationType().getCanonicalName().startsWith("com.zalvevio.api.base.algorithm.resource")) {
                return true;
            }
        }
        return false;
    }

    public ResourceRequirement constructResourceRequirementFromClass() {
        ResourceRequirementBuilder builder = new ResourceRequirementBuilder();

        if (hasResourceAnnotations()) {

            // Kept only so a warning can be logged when NonExclusive overrides Exclusive.
            boolean setExclusive = false;
            if (annotatedClass.getAnnotation(Exclusive.class) != null) {
                builder.setExclusive(true);
                setExclusive = true;
            }

            // If nothing below sets exclusivity, build() turns a streaming requirement into a
            // non-exclusive single-thread one.
            if (annotatedClass.getAnnotation(Streaming.class) != null) {
                builder.setStreamingStyle(true);
            }

            NonExclusive nonExclusive = annotatedClass.getAnnotation(NonExclusive.class);
            if (nonExclusive != null) {
                builder.setExclusive(false);
                int minThreads = nonExclusive.minThreads();
                int maxThreads = nonExclusive.maxThreads();

                // Example: @NonExclusive(minThreads = 4) leaves maxThreads at -2, which becomes 4
                // and leads to a fixed request of 4 threads.
                if (maxThreads == NonExclusive.MAX_SAME_AS_MIN) {
                    // this happens of -2 (MAX_SAME_AS_MIN) was used for maxThreads in the annotation
                    maxThreads = minThreads;
                }
                // MAX_NO_LIMIT (-1) is exempt: min 2 with max -1 becomes a range from 2 to -1,
                // while min 2 with max 1 is raised to 2 and becomes a fixed request.
                if (maxThreads < minThreads 
                        && maxThreads != NonExclusive.MAX_NO_LIMIT) {
                       
                    // We cannot take maxThreads < minThreads --> Issue warning, and fix up maxThreads
                    
                    LOGGER.warn("Maximum number of threads was set to " + maxThreads
                                    + " which is smaller than the minimal number of threads (" + minThreads
                                    + "). Setting the maximum number of threads to " + minThreads);
                    maxThreads = minThreads;
                }
                
                // Equal bounds use a fixed request instead of a range.
                if (minThreads ==  maxThreads) {
                    builder.setThreads(minThreads );
                } else {
                    builder.setThreads(minThreads, maxThreads);
                }
                
                if (setExclusive) {
                    LOGGER.warn("Algo " + annotatedClass.getName() + " is annotated as both exclusive and non-exclisive. " +
                            "The algo will be run as non-exclusive");
                }
            }

            //IO-bound, network-bound and memory-bound algorithms should not execute in parallel with other IO-bound, network-bound or memory-bound algorithms
            if (annotatedClass.getAnnotation(IOBound.class) != null) {
                // These checks run after NonExclusive, so any of IOBound, NetworkBound or
                // MemoryBound makes the requirement exclusive even when NonExclusive is present;
                // the thread request stays set, but getMinimumNumberOfThreads then reports -1.
                builder.setExclusive(true);
            }
            if (annotatedClass.getAnnotation(NetworkBound.class) != null) {
                builder.setExclusive(true);
            }
            if (annotatedClass.getAnnotation(MemoryBound.class) != null) {
                builder.setExclusive(true);
            }
        } else {
            //If there are no resource annotations, then the resources should not be shared with other algorithms but instead exclusively used
            builder.setExclusive(true);
        }

        // If only resource annotations not handled here are present, exclusivity stays unset and
        // build() throws IllegalArgumentException.
        ResourceRequirement resourceRequirement = builder.build();
        return resourceRequirement;
    }
}
