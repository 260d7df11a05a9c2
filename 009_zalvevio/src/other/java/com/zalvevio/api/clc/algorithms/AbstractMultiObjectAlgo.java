/*
 * Runs one child algorithm per input object. getChildAlgoIterator walks the inputs lazily, and for
 * each one it takes an algorithm from the subclass's getAlgo, gives it this compound's parameters
 * if it has none, and gives it a one-element input list. Every child posts to the output handler
 * saved by getChildAlgoIterator, so getChildOutputHandler returns null before that call. Children
 * run one after another, and finishing a child does nothing.
 */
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

public abstract class AbstractMultiObjectAlgo extends CompoundAlgo {
    protected OutputHandler handler;
    private String name;

    public AbstractMultiObjectAlgo(ApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // The name comes from the first getAlgo result and is cached, so later calls do not ask
        // getAlgo again.
        if (name == null) {
            name = getAlgo().getName();
        }
        return name;
    }

    protected abstract Algo getAlgo();

    public KnownEndIterator<Algo> getChildAlgoIterator(final OutputHandler outputHandler, CallableExecutor fork) throws AlgoException, InterruptedException {
        this.handler = outputHandler;


        final KnownEndIterator<ClcObject> inputObjectsIterator = getInputObjectsIterator();

        Iterator<Algo> iter = new Iterator<Algo>(){
            public boolean hasNext() {
		return inputObjectsIterator.hasNext();
            }
            public Algo next() {
                // Returns null instead of throwing once the inputs are used up.
                if (!inputObjectsIterator.hasNext()){
                    return null;
                }
                Algo algo = getAlgo();
                final List<ClcObject> inputList = CreateList.of(inputObjectsIterator.next());
                // Parameters already set on a child are kept, and only a child without any gets
                // this algorithm's parameters.
                if (algo.getParameters() == null) {
			algo.setParameters(getParameters());
                }
                algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<ClcObject>(inputList.size()){
                        protected Iterator<ClcObject> getNewIterator() {
                        return inputList.iterator();
                    }

                });
		return algo;
            }

            public void remove() {
              // No need to remove
            }
          
        };

        // The count comes from the input iterator, so three input objects give an iterator that
        // reports three children.
        return new KnownEndIterator<Algo>(iter, inputObjectsIterator.getElementCount());
    }

    public OutputHandler getChildOutputHandler(Algo child) {
         return handler;
    }

    public boolean areChildrenParallelizable() {
        return false;
    }

    public void childDone(Algo child, CallableExecutor fork) throws AlgoException, InterruptedException {}

}
