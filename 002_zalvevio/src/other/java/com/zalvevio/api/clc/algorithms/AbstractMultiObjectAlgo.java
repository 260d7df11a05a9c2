/*
 * A compound algorithm that runs a child algorithm, supplied by a subclass, once per input object
 * and one after another. All children write to the output handler given to the parent. Children
 * are built lazily as the returned iterator advances. Each child gets a one-element input and, if
 * it has no parameters of its own, the parent's parameters. The name is taken from one child
 * algorithm obtained on the first call to getName.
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
  private String name;
  protected OutputHandler handler;

  public AbstractMultiObjectAlgo(ApplicationContext context)
  {
      super(context);
  }

  @Override
  public String getName() {
    if (name == null) {
      // The name is cached, so getAlgo is called for naming only once.
      name = getAlgo().getName();
    }
    return name;
  }

  /**
   * Called once for each child built, plus once for the name.
   */
  protected abstract Algo getAlgo();

  @Override
  public KnownEndIterator<Algo> getChildAlgoIterator(OutputHandler handler, CallableExecutor executor)
      throws AlgoException, InterruptedException {
    // Stored so getChildOutputHandler can give the same handler to every child; it is set before
    // any child is built.
    this.handler = handler;
    final KnownEndIterator<ClcObject> iter = getInputObjectsIterator();
    Iterator<Algo> childIterator = new Iterator<Algo>() {
      @Override
      public void remove() { /* do nothing */
      }

      @Override
      public boolean hasNext() {
        return iter.hasNext();
      }

      @Override
      public Algo next() {
        // Returns null, rather than throwing, once the input is exhausted.
        if (iter.hasNext()) {
          Algo algo = getAlgo();
          ClcObject llo = iter.next();
          final List<ClcObject> inputs = CreateList.of(llo);
          if (algo.getParameters() == null) {
            algo.setParameters(getParameters());
          }
          // The provider returns a new iterator over the one-element list on every request, so the
          // child can read its input more than once.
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
    // The element count comes from the input iterator, so the total number of children is known in
    // advance.
    return new KnownEndIterator<>(childIterator, iter.getElementCount());
  }

  @Override
  public OutputHandler getChildOutputHandler(Algo algo) {
    return handler;
  }

  @Override
  public boolean areChildrenParallelizable() {
    // Children are run one at a time rather than in parallel.
    return false;
  }

  @Override
  public void childDone(Algo child, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
  }
}
