/*
 * Supplies one process-wide TagCounter factory whose implementation is loaded by class name at
 * runtime and built once, during class initialization. getInstance returns that object. Its
 * createTagCounter overloads build counters from a sequence list, a sequence iterator with a total
 * tag length, a file given as File or String, or ready arrays of tags, counts and input indices.
 */
package com.zalvevio.api.genomics.base.algo.tagcount;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.io.File;
import java.util.Iterator;

public abstract class TagCountFacade {
    private final static TagCountFacade INSTANCE = createInstance();

    private static TagCountFacade createInstance() {
        try {
            // Uses the context class loader of whichever thread first initializes this class, and
            // the true argument also initializes the loaded class.
            final Class<?> clazz = Class.forName( "com.zalvevio.genomics.base.algo.tagcount.TagCountFacadeImpl", true, Thread.currentThread().getContextClassLoader() );
            // The loaded class needs a no-argument constructor; a missing class or a missing
            // constructor ends in the catch below.
            Object instance = clazz.getDeclaredConstructor().newInstance();
            return ( TagCountFacade )instance;
        } catch( ReflectiveOperationException e ) {
            ClcLogger.Core.error( "Problem instantiating 'com.zalvevio.genomics.base.algo.tagcount.TagCountFacadeImpl'", e );
        }
        // After a logged failure the instance stays null, so getInstance returns null instead of
        // throwing.
        return null;
    }

    public static TagCountFacade getInstance() {
        return INSTANCE;
    }

    public TagCountFacade() {
    }

    public abstract TagCounter createTagCounter( ApplicationContext ctx, AlgoParameters algoParameters, SequenceList sequenceList, Activity activity ) throws InterruptedException, AlgoException;

    public abstract TagCounter createTagCounter( ApplicationContext ctx, AlgoParameters algoParameters, Iterator<BasicSequence> sequenceIterator, long totalTagLength, Activity activity ) throws InterruptedException, AlgoException;

    public abstract TagCounter createTagCounter( ApplicationContext ctx, AlgoParameters algoParameters, File file );

    public abstract TagCounter createTagCounter( File file );

    public abstract TagCounter createTagCounter( String file );

    public abstract TagCounter createTagCounter( String[] tags, int[] tagCounts, int[][] inputIndices );
}
