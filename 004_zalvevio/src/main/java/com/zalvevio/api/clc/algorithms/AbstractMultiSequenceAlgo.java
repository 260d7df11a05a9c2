package com.zalvevio.api.clc.algorithms;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Iterator;
import java.util.List;

/**
 * Base class for algorithms that compute each of the input sequence objects
 * while reusing an existing algorithm for the actual computations.
 * <p/>
 * The actual algorithm to use must be returned by an implementation of the
 * method {@link #getAlgo()}.
 * <p/>
 * The {@link AlgoParameters} are the same as the one that this algorithm uses.
 * The input objects are sent to the child algorithm one at a time.
 *
 */

public abstract class AbstractMultiSequenceAlgo extends AbstractMultiObjectAlgo {
    
    /**
     * Holds every input object, added when the input is set. The children are drawn from this
     * list, not from the raw input iterator.
     */
    private final DeepObjectList clcObjectList = new DeepObjectList(false);
    private Iterator<ClcObject> iter;

    public AbstractMultiSequenceAlgo(ApplicationContext context) {
        super(context);
    }

    public AlgoParameters createNewDefaultParameterObject() {
        // Defaults come from the child algorithm, because children receive this algorithm's
        // parameters.
        return getAlgo().createNewDefaultParameterObject();
    }

    @Override
    protected void inputObjectsSet() {
        super.inputObjectsSet();
        Iterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
        // Input objects are appended without clearing the list first, so each call adds the
        // current inputs again.
        while(inputObjectsIterator.hasNext()){
            clcObjectList.addObject(inputObjectsIterator.next());
        }
        // The cast goes through the raw type because the list's iterator is not typed as
        // Iterator<ClcObject>.
        iter = (Iterator<ClcObject>) (Iterator) clcObjectList.iterator();
    }

    @Override
    public KnownEndIterator<Algo> getChildAlgoIterator(final OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException {
        this.handler = handler;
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
                    return null;
                }
            }
 
            @Override
            public void remove() { }
        };
        // The count is the list's size, which may differ from the number of raw input objects.
        return new KnownEndIterator<Algo>(algoIterator, clcObjectList.size());
    }

    /**
     * Counts the objects held in the list, not the raw inputs.
     */
    public int getTotalInputObjectsCount() {
        return this.clcObjectList.size();
    }
}
