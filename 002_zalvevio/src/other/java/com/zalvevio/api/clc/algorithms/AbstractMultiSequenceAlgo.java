/*
 * A variant that collects all input objects into a DeepObjectList when the inputs are set, then
 * builds one child per element of that list. inputObjectsSet must run before getChildAlgoIterator,
 * because the iterator field is created there. Children are set up as in the parent class, with
 * one-element inputs and inherited parameters. The declared child count and
 * getTotalInputObjectsCount both come from the list's size.
 */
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

public abstract class AbstractMultiSequenceAlgo extends AbstractMultiObjectAlgo {

    private final DeepObjectList clcObjectList = new DeepObjectList(false);
    private Iterator<ClcObject> iter;

    public AbstractMultiSequenceAlgo(ApplicationContext context) {
        super(context);
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        // Default parameters come from a child algorithm, so parent and children share one
        // parameter type.
        return getAlgo().createNewDefaultParameterObject();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void inputObjectsSet() {
        // The parent's handling runs first, then the input iterator is drained into the list.
        super.inputObjectsSet();
        final Iterator<ClcObject> iterator = getInputObjectsIterator();
        while (iterator.hasNext()) {
            ClcObject llo = iterator.next();
            clcObjectList.addObject(llo);
        }
        // Casting through Iterator<?> lets the list's iterator be used as an Iterator<ClcObject>
        // without a compile-time check, hence the suppressed warning.
        iter = (Iterator<ClcObject>) (Iterator<?>) clcObjectList.iterator();
    }

    @Override
    public KnownEndIterator<Algo> getChildAlgoIterator(OutputHandler handler, CallableExecutor executor)
            throws AlgoException, InterruptedException {
        this.handler = handler;
        Iterator<Algo> childIterator = new Iterator<Algo>() {
            @Override
            public void remove() { /* do nothing */

            }

            @Override
            public boolean hasNext() {
                // iter is a field that is not recreated here, so a second call to
                // getChildAlgoIterator continues where the first stopped.
                return iter.hasNext();
            }

            @Override
            public Algo next() {
                if (iter.hasNext()) {
                    Algo algo = getAlgo();
                    final List<ClcObject> inputs = CreateList.of(iter.next());
                    if (algo.getParameters() == null) {
                        algo.setParameters(getParameters());
                    }
                    algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<ClcObject>(inputs.size()) {
                        @Override
                        protected Iterator<ClcObject> getNewIterator() {
                            return inputs.iterator();
                        }
                    });

                    return algo;
                }
                return null;
            }
        };
        // The child count is the list's size, not the count reported by the raw input iterator.
        return new KnownEndIterator<>(childIterator, clcObjectList.size());
    }

    public int getTotalInputObjectsCount() {
        return clcObjectList.size();
    }
}
