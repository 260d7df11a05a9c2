/*
 * Runs a BLAST search over a set of query sequences in batches and gathers every batch's outputs
 * into one BlastOutputList. A caller first sets the queries, either as sequences or as objects
 * that are resolved into a DeepObjectList, then calls blast. createQueryIterator turns whichever
 * was set into one iterator, which nextBatch drains under count and length limits. Each batch goes
 * to the subclass's executeBatch, while blast posts status and messages through the handler,
 * advances the Activity's progress, and decides from the kind of failure whether to retry, skip,
 * stop with partial results or rethrow.
 */
package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.algorithm.blast.Blast;
import com.zalvevio.api.base.algorithm.blast.BlastException;
import com.zalvevio.api.base.algorithm.blast.BlastOutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.DeepObjectList;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

public abstract class AbstractBlast implements Blast {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, AbstractBlast.class.getSimpleName());

    protected BlastResult result;
    private List<? extends BasicSequence> querySequences;
    /**
     * Query count from the last setter that ran; blast uses it as the progress total and returns
     * an empty result at once when it is 0, which is also its value when no setter ran.
     */
    private int querySize;
    private final BlastProgram program;
    private DeepObjectList queryObjects;

    public AbstractBlast(BlastProgram program) {
        this.program = program;
    }

    /**
     * Objects from setQueryObjects take precedence over a plain sequence list; with neither set
     * this throws.
     */
    protected Iterator<? extends BasicSequence> createQueryIterator() {
        if (queryObjects != null) {
            return BlastCommandRunner.sequenceIterator(queryObjects);
        }

        if (querySequences != null) {
            return querySequences.iterator();
        }

        throw new IllegalStateException("No query set");
    }

    public void setQuerySequences(List<? extends BasicSequence> sequences) {
        this.querySequences = sequences;
        querySize = sequences.size();
    }

    public void setQueryObjects(List<? extends ClcObject> objects) {
        queryObjects = new DeepObjectList(true);
        // Each object goes through BlastCommandRunner.resolveObject before it is added, so the
        // list holds resolved objects in input order.
        for (ClcObject obj : objects) {
            ClcObject cobj = BlastCommandRunner.resolveObject(obj);
            queryObjects.addObject(cobj);
        }
        querySize = queryObjects.size();
    }

    public final String getProgramName() {
        return program.name();
    }

    /**
     * Both limits are initialised by calling the abstract defaults while AbstractBlast is being
     * constructed, before any subclass field initialiser runs, so an override that reads subclass
     * fields sees their default values.
     */
    private int maxSequencesPerBatch = defaultMaxSequences();

    private int maxLengthPerBatch = defaultMaxLength();

    /**
     * Takes queries from the shared iterator until it ends or the batch reaches either limit; the
     * check comes after adding, so a batch holds at least one sequence when any remain and can
     * pass the length limit. With a limit of 1000 and lengths 600 then 500, both are taken for
     * 1100. The status reports the batch size and totalActiveQueryCount minus it, so a batch of 3
     * out of 10 reports 7 remaining.
     */
    private List<BasicSequence> nextBatch(Iterator<? extends BasicSequence> queries, Activity a, int totalActiveQueryCount, BlastOutputHandler handler) {
        int maxLength = maxLengthPerBatch;
        int maxSequences = this.maxSequencesPerBatch;
        int totalLength = 0;
        int sequenceCount = 0;
        List<BasicSequence> nextBatch = new ArrayList<>();
        while (queries.hasNext()) {
            BasicSequence sequence = queries.next();
            nextBatch.add(sequence);
            totalLength += sequence.getLength();
            sequenceCount++;
            if (totalLength >= maxLength || sequenceCount >= maxSequences) {
                break;
            }
        }
        if (sequenceCount > 0) {
            String status = "Blasting " + sequenceCount + StringTools.getCountedForm(sequenceCount, " sequence") + ".";
            status += " " + (totalActiveQueryCount - sequenceCount) + " remaining.";
            a.setCurrentActivity(status);
            handler.postStatus(status);
        }
        return nextBatch;
    }

    protected abstract int defaultMaxSequences();

    protected abstract int defaultMaxLength();

    public void setMaxSequencesPerBatch(int maxSequencesPerBatch) {
        this.maxSequencesPerBatch = maxSequencesPerBatch;
    }

    public void setMaxLengthPerBatch(int maxLengthPerBatch) {
        this.maxLengthPerBatch = maxLengthPerBatch;
    }
    
    /**
     * Holder for the two parts executeBatch returns: the message text first and the batch outputs
     * second.
     */
    public static class Pair2<T,U> {

		public Pair2(T first, U second) {
			this.first = first;
			this.second = second;
		}
    	T first;
    	U second;
    	
    	public T getFirst(){
    		return first;
    	}
    	
    	public U getSecond(){
    		return second;
    	}
    	
    }

    /**
     * The batch is fetched before the first pass and again at the end of each pass, so a continue
     * retries the very same batch; querysize counts the queries not yet handled.
     */
    public BlastResult blast(ApplicationContext context, Activity a, BlastOutputHandler handler) throws InterruptedException, BlastException, IOException {
        BlastOutputList result = new BlastOutputList();

        if (this.querySize == 0) {
            return new BlastResultImpl(result, null, 0);
        }

        Exception noncritical_exception = null;
        try {
            Iterator<? extends BasicSequence> queries = createQueryIterator();
            int querysize = this.querySize;

            int consecutivefails = 0;
            List<BasicSequence> sequencelist = null;
            sequencelist = nextBatch(queries, a, querysize, handler);
            // result is still empty here, so this only tests for a single query, whose progress is
            // set to NaN instead of being stepped.
            if (result.size() == 0 && querysize == 1) {
                a.setProgress(Double.NaN);
            }

            while (querysize > 0) {
                // checkStop sits outside the inner try, so an InterruptedException from it reaches
                // the outer catch and is recorded as the fatal exception on the returned result.
                a.checkStop();
                int fetchedsequences = sequencelist.size();
                // Share of the job this batch stands for; 10 queries and a batch of 4 give a step
                // of 0.4.
                double progressStep = fetchedsequences / (double) this.querySize;

                List<BlastOutput> newOutputs = new ArrayList<BlastOutput>();
                String errorMessageFromNCBI = "";
                try {
                	//Blast App notice or error messages.
                	Pair2<String, List<BlastOutput>> outputList = executeBatch(context, sequencelist, a, handler); 
                    // An empty string means no message; the value must not be null because equals
                    // is called on it.
                    errorMessageFromNCBI = outputList.getFirst();
                    if (errorMessageFromNCBI.equals("")) {
                    } else {
                        handler.postMessage("Message from NCBI: " + errorMessageFromNCBI);
                        if (errorMessageFromNCBI.contains("CPU usage limit was exceeded")) {
                            handler.postMessage("Your request has exceeded the NCBI-imposed limits on number, size and/or " +
                                    "complexity of search queries. ");
                            handler.postMessage("Please consider their suggestions at <a href=\"https://blast.ncbi.nlm.nih.gov/Blast.cgi?CMD=Web&PAGE_TYPE=BlastDocs&DOC_TYPE=FAQ#sigxcpu\">klik</a>");
                            // Caught by the BlastException handler below, which rethrows it; the
                            // outer catch rethrows it as well after its libbz check.
                            throw new BlastException(errorMessageFromNCBI);
                        }
                    }
                    
                    // If there are query specific warnings, let the user know what the warnings are.
                    if(outputList.getSecond().size() > 0) {
                    	for(BlastOutput output : outputList.getSecond()) {
                    		// Find warnings using failure-annotation
                    		Object failureAnnotation = output.getAnnotation("failure");
                    		if(failureAnnotation != null) {
                    			// Report each line of the failure annotation separately
                    			String[] rows = failureAnnotation.toString().split("\n");
                    			for(String row : rows) {
                    				handler.postMessage(output.getQueryDef() + ": " + row);
                    			}
                    		}
                    	}
                    }

                    newOutputs.addAll(outputList.getSecond());

                    result.addBlastOutputs(newOutputs);
                    // A successful batch resets the streak, so only consecutive failures count.
                    consecutivefails = 0;
                } catch (BlastException ex) {
                    logger.error("", ex);
                    // A BlastException is never retried: a CPU limit is rethrown, a protein FASTA
                    // error returns the results so far with a fixed message, any other error is
                    // rethrown while nothing has been collected, and otherwise the results so far
                    // come back with that error's message.
                    if (ex.getMessage().contains("CPU usage limit was exceeded")) {
                        throw ex;
                    }
                    if (ex.getMessage().contains("Protein FASTA provided for nucleotide")) {
                        handler.postMessage("Error from NCBI: Protein FASTA provided for nucleotide sequence - Degenerate bases (WSKYR) in the query exceed the threshold");
                        ex = new BlastException("Error from NCBI: Protein FASTA provided for nucleotide sequence - Degenerate bases (WSKYR) in the query exceed the threshold");
                    } else if (result.isEmpty()) {
                        throw ex;
                    }
                    String message = ex.getMessage();
                    return new BlastResultImpl(result, message, this.querySize);
                } catch (InterruptedException ex) {
                    // Interruption from executeBatch ends the loop; results so far are returned
                    // with no fatal exception set.
                    break;
                } catch (Exception ex) {
                    logger.error("", ex);
                    // Other failures retry the same batch while the streak is below 5. At 5 the
                    // batch is given up, counted as done and its sequence names posted. From then
                    // on each further failing batch is skipped without retry, and the eighth
                    // consecutive failure ends the run with a message.
                    consecutivefails++;
                    String last = "";
                    String msg;
                    if (consecutivefails < 5) {
                        msg = "Will retry";
                    } else {
                        msg = "Aborting!";
                    }
                    handler.postMessage("BLAST gave an error (" + msg + "): " + ex.getMessage());
                    if (consecutivefails < 5) {
                        continue;
                    }
                }
                // Reached after a success or a given-up batch, never after a retry.
                querysize -= fetchedsequences;

                if (consecutivefails > 7) {
                    return new BlastResultImpl(result, "Too many failures: Last " + consecutivefails + " BLAST batches has failed.", this.querySize);
                }
                //After five or more consecutive failures, list the sequences of the failed BLAST batch.
                if (consecutivefails >= 5) {
                    handler.postStatus("Blast BATCH with following sequences failed:");
                    for (BasicSequence seq : sequencelist) {
                        handler.postStatus(seq.getName());
                    }
                }
                sequencelist = nextBatch(queries, a, querysize, handler);
                // Progress advances for skipped batches as well as successful ones.
                a.setProgress(a.getProgress() + progressStep);
            }
        } catch (BlastException e) {
        	//Do not loose results if bzip2 is missing
            if (e.getMessage().contains("libbz")) {
                return new BlastResultImpl(result, "BLAST does not have the required library libbz2.so.", this.querySize);
            } else {
                if (e.getMessage().contains("CPU usage limit was exceeded")) {
                    throw e;
                }
                noncritical_exception = e;
            }
        } catch (InterruptedException | RuntimeException e) {
            // Interruption and runtime errors are attached to the result instead of being thrown,
            // keeping the outputs collected so far.
            noncritical_exception = e;
        }

        BlastResultImpl tobereturned;
        tobereturned = new BlastResultImpl(result, null, this.querySize);
        if (noncritical_exception != null) {
            tobereturned.setFatalException(noncritical_exception);
        }
        return tobereturned;
    }

    /**
     * Raises and then lowers the list's usage count, leaving it where it started.
     */
    protected void cycleUsageCount(BlastOutputList result) {
        result.increaseUsage();
        result.decreaseUsage();
    }
    
    /**
     * Returns the message text, empty when there is none, with the batch outputs. A BlastException
     * or InterruptedException thrown here gets the handling in blast; any other exception counts
     * towards the retry streak.
     */
    protected abstract Pair2<String, List<BlastOutput>> executeBatch(final ApplicationContext context, final List<BasicSequence> seqs, final Activity a, final BlastOutputHandler handler)
            throws IOException, InterruptedException, ParserConfigurationException, SAXException, BlastException, JAXBException;

}
