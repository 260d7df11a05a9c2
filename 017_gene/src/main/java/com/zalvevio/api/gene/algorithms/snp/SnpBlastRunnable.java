/*
 * Submits one BLAST step per sequence to a shared ExecutorCompletionService, pausing between
 * submissions. Every task hands the shared buffers and lists on to the algorithm's callNextStep. A
 * task that fails with anything other than an interrupt adds a BlastAlgorithmException to results
 * instead of failing, so one bad sequence does not end the run. After submitting, the runnable
 * waits for one completed task and rethrows that task's failure cause. An interrupt sets the
 * algorithm's immediateStop flag; any other exception is appended to exceptionsOccurred.
 */
package com.zalvevio.api.gene.algorithms.snp;

import java.util.List;

class SnpBlastRunnable implements Runnable
{
	final List seqs;
	final java.lang.StringBuffer emptyResultsString;
	final List seqsNoHits;
	final java.util.LinkedList results;
	final java.lang.StringBuffer emptyFeaturesString;
	final java.util.concurrent.ExecutorCompletionService completionService;
	final int delayBetweenRequests;
	final SnpBlastMultiThreadedAlgorithm algorithm;
	final List exceptionsOccurred;

	SnpBlastRunnable(SnpBlastMultiThreadedAlgorithm algorithm,
					 List seqs,
					 java.lang.StringBuffer emptyResultsString,
					 List seqsNoHits,
					 java.util.LinkedList results,
					 java.lang.StringBuffer emptyFeaturesString,
					 java.util.concurrent.ExecutorCompletionService completionService,
					 int delayBetweenRequests,
					 List exceptionsOccurred)
	{
		this.algorithm = algorithm;
		this.seqs = seqs;
		this.emptyResultsString = emptyResultsString;
		this.seqsNoHits = seqsNoHits;
		this.results = results;
		this.emptyFeaturesString = emptyFeaturesString;
		this.completionService = completionService;
		this.delayBetweenRequests = delayBetweenRequests;
		this.exceptionsOccurred = exceptionsOccurred;
	}
	public void run()
	{
		try
		{
			for (int i = 0; i < seqs.size(); i++) {
				this.algorithm.checkStop();
				// Held in a final local so the anonymous Callable captures this iteration's
				// sequence.
				final	com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence currentSeq = (com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence)seqs.get(i);
				completionService.submit(new java.util.concurrent.Callable()
				{
					public Object call() throws InterruptedException
					{
						try
						{
							algorithm.callNextStep(currentSeq, emptyResultsString, seqsNoHits, results, emptyFeaturesString);
						}
						catch (Exception e)
						{
							if (e instanceof InterruptedException)
							{
								throw ((InterruptedException)e);
							}
							else
							{
								results.add(new com.zalvevio.api.progene.algorithms.blast.BlastAlgorithmException(currentSeq, e));
							}
						}
						return null;
					}
				});
				// sleep is static, so this pauses the current thread for delayBetweenRequests
				// milliseconds before the next submission.
				Thread.currentThread().sleep(delayBetweenRequests); // wait between submitted requests
			}
			// take blocks until one submitted task has finished; only that single future is
			// checked here.
			final java.util.concurrent.Future fut = completionService.take();
			try {
				fut.get();
			} catch (java.util.concurrent.ExecutionException e)
			{
				// OutOfMemoryError and InterruptedException causes are rethrown as their own
				// types. The error then escapes the catch for Exception, and the interrupt reaches
				// the handler that sets immediateStop.
				if (e.getCause() instanceof OutOfMemoryError)
				{
					throw new OutOfMemoryError(e.getCause().getMessage());
				} else if(e.getCause() instanceof InterruptedException) {
					throw new InterruptedException(e.getCause().getMessage());	
				} else {
					throw new java.lang.Exception(e.getCause());
				}
			}		
		}

		catch (InterruptedException e)
		{
			algorithm.immediateStop = true;
		}
		catch (Exception e)
		{
			exceptionsOccurred.add(e);
		}
	}
}
