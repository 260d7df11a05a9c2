/*
 * Runnable that submits query sequences to a shared completion service one at a time, pausing
 * between submissions, and then waits for a finished task. Each sequence is wrapped in a callable
 * from createCallableForSequence, which shares the no-hits list, the results list and the text
 * buffer with the owning algorithm. Failures are sorted on the way out: an interruption sets the
 * algorithm's immediateStop field, an out-of-memory cause is rethrown as an error, and any other
 * exception is added to exceptionsOccurred.
 */
package com.zalvevio.api.progene.algorithms.blast;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class ExternalBlastMultiThreadedAlgorithm$1
    implements Runnable {

    public void run() {
        int flag = LocalOnTheFlyNCBIBlastAlgorithm.flag;
        try {
                for(int i = 0; i < seqs.size(); i++) {
                   // Gives the algorithm a chance to halt the loop before each new request.
                   algorithm.checkStop();
                   final Sequence seq = (Sequence)seqs.get(i);
                   Callable c = createCallableForSequence(seqsNoHits, results, sb, seq);
                   completionService.submit(c);
                   Thread.currentThread();
                   // Spaces out requests by delayBetweenRequests milliseconds; an interruption
                   // during the pause reaches the outer catch and sets immediateStop.
                   Thread.sleep(delayBetweenRequests);

                   // With a nonzero shared flag only the first sequence is submitted; with zero
                   // the loop moves on to the next one.
                   if(flag != 0){
                	   return;
                   }
                   if(flag == 0){
                	   continue;
                   }
                   break;
                }

                try {
                	   // Blocks until one submitted task completes; get rethrows that task's
                	   // failure wrapped in an ExecutionException.
                	   Future f = completionService.take();
                       f.get();
                       return;
                }
                catch(ExecutionException ee) {
                	Exception exception;
                       ee.printStackTrace();
                       // An OutOfMemoryError cause is rethrown as an Error, which the catch for
                       // Exception below does not catch, so it leaves run.
                       boolean b1 = ee.getCause() instanceof OutOfMemoryError;
                       if(flag == 0) {
                          if(b1)
                        	 throw  new OutOfMemoryError(ee.getCause().getMessage());
                          b1 = ee.getCause() instanceof InterruptedException;
                       }
                       // An interrupted task becomes an InterruptedException again, so the outer
                       // handler stops the whole algorithm.
                       if(b1){
                    	   throw new InterruptedException(ee.getCause().getMessage());
                       }
                       exception = new Exception(ee.getCause());

                		throw exception;
                }
           }
          catch(InterruptedException e) {
              algorithm.immediateStop = true;
              return;
          }
		catch(Exception e) {
             // Other failures are collected rather than thrown, because run cannot throw checked
             // exceptions.
             exceptionsOccurred.add(e);
		}

    }

    private Callable createCallableForSequence(final List<Sequence> seqsNoHits, final LinkedList<BlastOutput> results, final StringBuffer sb, final Sequence seq) {
        return new ExternalBlastMultiThreadedAlgorithm$1$1(this, seq, sb, seqsNoHits, results);
    }

    final List seqs;

    final List seqsNoHits;

    final LinkedList results;

    final StringBuffer sb;

    final ExecutorCompletionService completionService;

    final int delayBetweenRequests;

    final ExternalBlastMultiThreadedAlgorithm algorithm;

    final List exceptionsOccurred;

    ExternalBlastMultiThreadedAlgorithm$1(ExternalBlastMultiThreadedAlgorithm external, List list, List list1, LinkedList linkedlist, StringBuffer stringbuffer, ExecutorCompletionService executorcompletionservice, int i, List list2) throws ParserConfigurationException, SAXException, InterruptedException, IOException {
    	algorithm = external;
        seqs = list;
        seqsNoHits = list1;
        results = linkedlist;
        sb = stringbuffer;
        completionService = executorcompletionservice;
        delayBetweenRequests = i;
        exceptionsOccurred = list2;
        super();
    }

}
