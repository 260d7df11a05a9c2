package com.zalvevio.api.clc.algorithms;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.CompoundAlgo;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Iterator;
import java.util.List;

/**
 * Base class for algorithms that compute each of the input objects
 * while reusing an existing algorithm for the actual computations.
 * <p/>
 * The actual algorithm to use must be returned by an implementation of the
 * method {@link #getAlgo()}.
 * <p/>
 * The {@link AlgoParameters} are the same as the one that this algorithm uses.
 * The input objects are sent to the child algorithm one at a time.
 *
 */

public abstract class AbstractMultiObjectAlgo extends CompoundAlgo {

    private String name;
    protected OutputHandler handler;

    public AbstractMultiObjectAlgo(ApplicationContext context) {
        super(context);
    }

    public String getName() {
        // Cached from the first getAlgo() call. Later calls never ask the child algorithm for its
        // name again.
        if (name == null) {
            name = getAlgo().getName();
        }
        return name;
    }

    public KnownEndIterator<Algo> getChildAlgoIterator(final OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException {
        // Kept so that getChildOutputHandler gives every child this same handler.
        this.handler = handler;
        final KnownEndIterator<? extends ClcObject> iter = getInputObjectsIterator();
        // Each next() calls getAlgo() again and gives the result exactly one input object. If
        // getAlgo returns the same instance each time, that instance is reconfigured for every
        // object.
        Iterator<Algo> algoIterator = new Iterator<Algo>() {
            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public Algo next() {
                if (iter.hasNext()) {
                    Algo algo = getAlgo();
                    final List<ClcObject> objects = CreateList.of(iter.next());
                    // A child that already has parameters keeps them. Only a child without
                    // parameters gets this algorithm's parameters.
                    if (algo.getParameters() == null) {
                        algo.setParameters(getParameters());
                    }
                    algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<ClcObject>(objects.size()) {
                        protected Iterator<ClcObject> getNewIterator() {
                            return objects.iterator();
                        }
                    });
                    return algo;
                } else {
                    // Returns null when exhausted instead of throwing NoSuchElementException.
                    return null;
                }
            }

            @Override
            public void remove() { }
        };
        // The count equals the input element count, one child per input object.
        return new KnownEndIterator<Algo>(algoIterator, iter.getElementCount());
    }

    /**
     * The algorithm that "does the work".
     * @return the algorithm that is bound to do the work.
     */
    protected abstract Algo getAlgo();


    public OutputHandler getChildOutputHandler(Algo child) {
        return this.handler;
    }


    /**
     *
     * @return false
     */
    public boolean areChildrenParallelizable() {
        // Children run one after another.
        return false;
    }


    /**
     * Does nothing.
     */
    public void childDone(Algo child, CallableExecutor executor) throws AlgoException, InterruptedException { }
}
