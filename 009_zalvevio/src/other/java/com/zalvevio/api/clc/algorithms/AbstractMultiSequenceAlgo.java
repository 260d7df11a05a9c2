/*
 * Adds each input object to a DeepObjectList built with the alwaysCopySequenceSources flag, then
 * creates one child algorithm per list entry. inputObjectsSet fills the list and stores a single
 * iterator over it, and getChildAlgoIterator draws children from that stored iterator. So it must
 * run after the inputs are set, and a second call only sees the entries the first left unread.
 * Default parameters come from the algorithm returned by getAlgo.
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

   final private DeepObjectList clcObjectList;
   private Iterator iter;

   public AbstractMultiSequenceAlgo(ApplicationContext context, boolean alwaysCopySequenceSources) {
       super(context);
       clcObjectList = new DeepObjectList(alwaysCopySequenceSources);
   }

   @Override
   public AlgoParameters createNewDefaultParameterObject() {
       return getAlgo().createNewDefaultParameterObject();
   }

   @Override
   protected void inputObjectsSet() {
       super.inputObjectsSet();

       Iterator inputObjectsIterator = getInputObjectsIterator();
       while(inputObjectsIterator.hasNext()) {
           clcObjectList.addObject(inputObjectsIterator.next());
       }
       // Taken only after every object is added; until inputObjectsSet runs, iter is null and
       // getChildAlgoIterator cannot be used.
       iter = clcObjectList.iterator();

  }

   @Override
    public KnownEndIterator<Algo> getChildAlgoIterator(final OutputHandler outputHandler, CallableExecutor fork) throws AlgoException, InterruptedException {
        this.handler = outputHandler;
        Iterator<Algo> iterator = new Iterator<Algo>(){
            public boolean hasNext() {
		return iter.hasNext();
            }
            public Algo next() {
                if (!iter.hasNext()){
                    return null;
                }
                Algo algo = getAlgo();
                final List inputList = CreateList.of(iter.next());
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

        // The count is the list size, matching the entries iter yields, not the number of original
        // input objects.
        return new KnownEndIterator<Algo>(iterator, clcObjectList.size());
    }

	/**
	 * Equals the number of children getChildAlgoIterator can produce.
	 */
	public int getTotalInputObjectsCount() {
		return clcObjectList.size();
	}

}
