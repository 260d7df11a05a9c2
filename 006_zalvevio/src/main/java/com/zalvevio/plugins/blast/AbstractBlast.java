/*
 * Runs BLAST over a set of query sequences in batches, passing each batch to the subclass's
 * blastInner and gathering all outputs into one BlastOutputList wrapped in a BlastResultImpl.
 * Queries come either from a plain sequence list or from ClcObjects collected into a
 * DeepObjectList, and the DeepObjectList wins whenever it is set. Subclasses supply the rejection
 * rule and the default batch limits, which callers can override. blast shares an AtomicInteger of
 * remaining queries with getBatch to drive the loop and the status messages. Most per-batch
 * failures are stored on the result as a fatal exception instead of being thrown.
 */
package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.algorithm.blast.Blast;
import com.zalvevio.api.base.algorithm.blast.BlastException;
import com.zalvevio.api.base.algorithm.blast.BlastOutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.base.algorithm.blast.BlastSettingsOverridable;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.HtmlTools;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

public abstract class AbstractBlast implements Blast, BlastSettingsOverridable {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "AbstractBlast");
  protected BlastResult blastResult;

  private List<? extends BasicSequence> querySeqs; // If used, querySequenceCount is set with it in setQuerySequences
  /**
   * Set by whichever query setter ran last. It gives blast its early exit, the starting value of
   * the remaining counter and the denominator of each progress fraction.
   */
  private int querySequenceCount;
  private final BlastProgram blastProgram;
  /**
   * When this is non-null, the query iterator uses it even if setQuerySequences is called
   * afterwards, although that call still overwrites the count.
   */
  private DeepObjectList dol;

  // Default values come from derived classes and can be overridden
  private int maxSeqsPerBatch = getMaxSeqsPerBatch();
  /**
   * Both field initializers run inside the base constructor, before any subclass field is
   * assigned. The two abstract getters must therefore not depend on subclass instance state.
   */
  private int maxResiduesPerBatch = getMaxResiduesPerBatch();

  /**
   * These substrings are searched for in a batch's error status, to add a hint about NCBI usage
   * limits.
   */
  private static final String CPU_USAGE_LIMIT_EXCEEDED_MSG1 = "CPU usage limit was exceeded";
  private static final String CPU_USAGE_LIMIT_EXCEEDED_MSG2 = "Process size limit exceeded";

  public AbstractBlast(BlastProgram blastProgram) {
    this.blastProgram = blastProgram;
  }

  // Throws IllegalStateException if no query has been set
  protected Iterator<? extends BasicSequence> getQuerySequenceIterator() {
    if (dol != null) {
      return Btools.getBasicSequenceIterator(dol);
    }
    if (querySeqs != null) {
      return querySeqs.iterator();
    }
    throw new IllegalStateException("No query set");
  }

  public void setQuerySequences(List<? extends BasicSequence> querySequences) {
    this.querySeqs = querySequences;
    // The count is taken from the list size at this call, so later changes to the list do not
    // update it.
    this.querySequenceCount = querySequences.size();
  }

  public void setQueryObjects(List<? extends ClcObject> querySequences) {
    // Each call replaces any earlier object list. Every object passes through
    // Btools.getRelevantObject before it is added.
    this.dol = new DeepObjectList(true);
    for (ClcObject next : querySequences) {
      next = Btools.getRelevantObject(next);
      dol.addObject(next);
    }
    this.querySequenceCount = dol.size();
  }

  public final String getProgramName() {
    return blastProgram.name();
  }

  // Collects the next batch, limited by residue and sequence count; rejected sequences are skipped
  private final List<BasicSequence> getBatch(Iterator<? extends BasicSequence> querySequenceIterator, Activity measurer, AtomicInteger remaining, BlastOutputHandler handler) {
    // The limits are read on each call, so overrides apply from the next batch. The batch closes
    // once residues reach maxResidues or sequences reach maxSequences, and the sequence that
    // crosses the limit stays in. For example, with maxResidues 1000 and lengths 400, 400, 400,
    // the batch holds three sequences and 1200 residues.
    int maxResidues = maxResiduesPerBatch;
    int maxSequences = maxSeqsPerBatch;
    int res = 0;
    int n = 0;
    List<BasicSequence> seqs = new ArrayList<>();
    while (querySequenceIterator.hasNext()) {
      BasicSequence sequence = querySequenceIterator.next();
      Pair<Boolean, String> shouldRejectSequence = shouldRejectSequence(sequence);
      // A rejected sequence is reported and taken off the remaining counter at once. It never
      // counts toward n or the residue total.
      if (shouldRejectSequence.left()) {
        handler.postStatus(shouldRejectSequence.right());
        remaining.decrementAndGet();
      } else {
        seqs.add(sequence);
        res += sequence.getLength();
        n++;
        if (res >= maxResidues || n >= maxSequences) {
          break;
        }
      }
    }
    // The count in the message is remaining minus this batch. With remaining 10 and n 3 it ends in
    // "7 remaining." An empty batch posts nothing.
    if (n > 0) {
      String msg = "Blasting " + n + StringTools.getCountedForm(n, " sequence") + ". " + (remaining.get() - n) + " remaining.";
      measurer.setCurrentActivity(msg);
      handler.postStatus(msg);
    }
    return seqs;
  }

  /**
   *
   * @param sequence
   * @return Pair.left is true if the sequence should be rejected, false otherwise. Pair.right is the cause (null if
   * left is false)
   */
  protected abstract Pair<Boolean, String> shouldRejectSequence(BasicSequence sequence);

  protected abstract int getMaxSeqsPerBatch();

  protected abstract int getMaxResiduesPerBatch();

  @Override
  public void overrideMaxSeqsPerBatch(int maxSeqsPerBatch) {
    this.maxSeqsPerBatch = maxSeqsPerBatch;
  }

  @Override
  public void overrideMaxResiduesPerBatch(int maxResiduesPerBatch) {
    this.maxResiduesPerBatch = maxResiduesPerBatch;
  }

  /**
   * Tuple
   */
  public static class Tuple2<T, U> {

    T elem1;
    U elem2;

    public Tuple2(T elem1, U elem2) {
      this.elem1 = elem1;
      this.elem2 = elem2;
    }

    public T getFirst() {
      return elem1;
    }

    public U getSecond() {
      return elem2;
    }
  }

  /**
   * Blasts all query sequences in batches.
   *
   * @return BlastResult object containing a BlastResult list and possibly an exception
   * @throws InterruptedException
   * @throws BlastException Execution threw an exception containing a message without an actual error message. Examples:
   * CPU usage limit was exceeded, Process size limit exceeded,...
   */
  public BlastResult blast(ApplicationContext applicationContext, Activity measurer, BlastOutputHandler handler) throws InterruptedException, BlastException, IOException {
    BlastOutputList blastOutputList = new BlastOutputList();
    // With zero queries, an empty result is returned before the iterator is requested, so no
    // IllegalStateException is raised when no query was ever set.
    if (querySequenceCount == 0) {
      return new BlastResultImpl(blastOutputList, null, 0);
    }

    Exception ex = null;
    try {
      Iterator<? extends BasicSequence> querySequenceIterator = getQuerySequenceIterator();
      AtomicInteger remaining = new AtomicInteger(querySequenceCount);
      List<BasicSequence> batch = null;
      // The first batch is collected before the loop, and each pass collects the next one at its
      // end.
      batch = getBatch(querySequenceIterator, measurer, remaining, handler);
      // The output list is still empty here. If exactly one query remains after the first batch is
      // gathered, progress is set to NaN.
      if (blastOutputList.size() == 0 && remaining.get() == 1) {
        measurer.setProgress(Double.NaN);
      }
      boolean hasResult = false;

      // The remaining counter falls through rejections in getBatch and by each batch's size, so
      // the loop ends once every query was either sent or rejected.
      while (remaining.get() > 0) {
        // Evaluated before blasting, so it is true when nothing follows the current batch.
        boolean lastBatch = !querySequenceIterator.hasNext();
        measurer.checkStop();
        int batchSize = batch.size();
        // For example, a batch of 5 out of 20 queries adds 0.25 to progress after the batch.
        double fraction = (double) batchSize / querySequenceCount;

        List<BlastOutput> blastQuerySubset = new ArrayList<>();
        try {
          Tuple2<String, List<BlastOutput>> tuple = blastInner(applicationContext, batch, measurer, handler);
          String errStatus = tuple.getFirst();

          // An error status only counts as a failure when this batch produced no outputs
          boolean hasResultThisBatch = false;
          if (tuple.getSecond().size() > 0) {
            hasResultThisBatch = true;
            hasResult = true;
          }

          // An empty status string means the batch reported no error.
          if (!errStatus.equals("")) {
            handler.postStatus("Message from NCBI BLAST: " + errStatus);
            if (errStatus.contains(CPU_USAGE_LIMIT_EXCEEDED_MSG1) || errStatus.contains(CPU_USAGE_LIMIT_EXCEEDED_MSG2)) {
              handler.postStatus("Your request has exceeded the NCBI-imposed limits on number, size and/or complexity of search queries. ");
              String link = "https://blast.ncbi.nlm.nih.gov/doc/blast-help/FAQ.html#faq";
              handler.postStatus("<html><nobr>Please consider the suggestions to limit your search at " + HtmlTools.getHyperlink(link, link) + "</nobr></html>");
            }
            if (!hasResultThisBatch) {
              // Thrown only when this is the last batch and no batch produced output. The catch
              // below then usually finds the list empty and rethrows it out of blast.
              if (lastBatch && !hasResult) {
                throw new BlastException(errStatus);
              }
              // Otherwise the failure is recorded as the result's fatal exception and the loop
              // goes on to the next batch.
              ex = new BlastException(errStatus);
              String failedSequences = batch.stream().map(s -> s.getName()).collect(Collectors.joining(", "));
              handler.postStatus("Blasting of the following sequences failed: " + failedSequences);
              handler.postStatus("Proceeding with remaining sequences");
            }
          }

          if (tuple.getSecond().size() > 0) {
            for (BlastOutput bo : tuple.getSecond()) {
              Object annotation = bo.getAnnotation("failure");
              if (annotation != null) {
                // A "failure" annotation may span several lines. Each line becomes its own
                // message, prefixed with the output's query definition.
                String[] split = annotation.toString().split("\n");
                for (String str : split) {
                  String message = bo.getQueryDef() + ": " + str;
                  handler.postMessage(message);
                }
              }
            }
          }

          // Outputs are kept even when the batch also returned an error status.
          blastQuerySubset.addAll(tuple.getSecond());
          blastOutputList.addBlastOutputs(blastQuerySubset);
        } catch (BlastException e) {
          BlastException blastexcep = e;
          LOGGER.error("", blastexcep);
          // This NCBI error is replaced by a fuller explanation about degenerate bases, both in
          // the message and in the exception.
          if (blastexcep.getMessage().contains("Protein FASTA provided for nucleotide")) {
            String extramsg = "Protein FASTA provided for nucleotide sequence - Degenerate bases (WSKYR) in the query exceed the threshold";
            handler.postMessage("Error from NCBI: " + extramsg);
            blastexcep = new BlastException("Error from NCBI: " + extramsg);
          }
          // A BlastException with nothing collected yet cleans up the list and propagates. Once
          // outputs exist, it is stored and the next batch is tried.
          if (blastOutputList.isEmpty()) {
            cleanupBlastoutputList(blastOutputList);
            throw blastexcep;
          }
          ex = blastexcep;
        } catch (JAXBException | ParserConfigurationException | SAXException be) {
          ex = be;
          break;
        } catch (InterruptedException ie) {
          throw ie;
        }
        // The batch size is subtracted even after a stored failure, which keeps the loop moving
        // toward zero.
        remaining.addAndGet(-batchSize);
        batch = getBatch(querySequenceIterator, measurer, remaining, handler);
        measurer.setProgress(measurer.getProgress() + fraction);
      }
    } catch (InterruptedException e) {
      cleanupBlastoutputList(blastOutputList);
      throw e;
    } catch (RuntimeException e) {
      ex = e;
    }
    BlastResultImpl res;
    // The result always carries the full query count, whether or not some batches failed.
    res = new BlastResultImpl(blastOutputList, null, this.querySequenceCount);
    if (ex != null) {
      res.setFatalException(ex);
    }
    return res;
  }

  /**
   * Called only on the paths where blast throws instead of returning the list.
   */
  protected void cleanupBlastoutputList(BlastOutputList blastOutputList) {
    // increase and decrease usage to trigger clean up
    blastOutputList.increaseUsage();
    blastOutputList.decreaseUsage();
  }

  // Tuple = error status and list
  protected abstract Tuple2<String, List<BlastOutput>> blastInner(ApplicationContext applicationContext, List<BasicSequence> batch, Activity measurer, BlastOutputHandler handler) throws IOException, InterruptedException, ParserConfigurationException, SAXException, BlastException, JAXBException;
}
