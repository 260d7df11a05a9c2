/*
 * Parses BLAST XML output through SAX callbacks into BlastOutput objects, one per Iteration
 * element. startElement creates a model object for each container tag and pushes it on a shared
 * stack, characters gathers element text into a buffer, and endElement writes each leaf's text
 * into the object on top of the stack, clears the buffer and pops containers as they close. Header
 * values and the one Parameters object are kept in fields and copied into each output created
 * afterwards. Outputs that get a query sequence go to the output list, the rest to index/output
 * pairs, and HSP integrity failures are raised together when the root closes.
 */
package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastIteration;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastParameters;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastStatistics;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance handles one document: the stack, buffer, error text and output index are never
 * reset, so reusing an instance mixes state from earlier runs.
 */
public final class BlastOutputXmlParser extends DefaultHandler {
  /**
   * Header values from the BlastOutput_* leaves; they are copied into each BlastOutput when its
   * Iteration starts, so they must appear before the first Iteration to be carried over.
   */
  private String program = null;
  private String version = null;
  private String reference = null;
  private String db = null;
  /**
   * Set when Parameters starts; the same object is handed to every output created later, so all
   * outputs share one instance.
   */
  private BlastParameters parameters = null;
  /**
   * Outputs not given a query sequence, each with its zero-based position among all Iteration
   * elements.
   */
  private final List<Pair<Integer, BlastOutput>> outputPairs = new ArrayList<>();
  /**
   * Only the value "local" changes behaviour: it picks the history label and the flag passed to
   * the HSP integrity check.
   */
  private String searchType = null;
  /**
   * Open containers, innermost on top; an Iteration holds two entries, the BlastOutput below and
   * its BlastIteration above.
   */
  private final Stack<Object> nodeStack = new Stack<>();
  private final BlastOutputList outputList = new BlastOutputList();
  /**
   * Text gathered since the last reset; each leaf end tag consumes and clears it.
   */
  private String text = "";
  /**
   * Integrity-check messages, one per line, thrown together when BlastOutput ends.
   */
  private final StringBuffer errors = new StringBuffer();
  /**
   * Last seen Hit_num and Hit_id text, kept only to label integrity errors of the HSPs that
   * follow.
   */
  private String hitNum = "";
  private String hitId = "";
  private final ApplicationContext context;
  private final boolean useQuerySequences;
  /**
   * Advanced once per output that goes to the output list, so its order must match those outputs;
   * next() on an exhausted iterator throws NoSuchElementException.
   */
  private final Iterator<? extends BasicSequence> querySequences;
  /**
   * Counts every closed Iteration, including those placed in the output list, so pair indices
   * refer to document position.
   */
  private int outputIndex;

  public List<Pair<Integer, BlastOutput>> getOutputPairs() {
    // Returns the live list, not a copy; it fills up during parsing.
    return outputPairs;
  }

  /**
   * searchType decides the history label and the integrity mode; querySequences is consumed while
   * parsing, not here.
   */
  public BlastOutputXmlParser(ApplicationContext context, String searchType, boolean useQuerySequences, Iterator<? extends BasicSequence> querySequences) {
    this.searchType = searchType;
    this.context = context;
    this.useQuerySequences = useQuerySequences;
    this.querySequences = querySequences;
  }

  @Override
  public void characters(char[] arg0, int arg1, int arg2) throws SAXException {
    super.characters(arg0, arg1, arg2);
    // SAX may split one element's text over several calls, so chunks are appended; each chunk is
    // trimmed on its own, and whitespace-only runs between elements add nothing.
    text += StringTools.replaceBackSlashNs(new String(arg0, arg1, arg2)).trim();
  }

  @Override
  public void endElement(String arg0, String arg1, String arg2) throws org.xml.sax.SAXException {
    super.endElement(arg0, arg1, arg2);
    // Root end: all iterations have already been stored, so they stay in the lists even when the
    // collected errors are thrown here.
    if ("BlastOutput".equals(arg2)) {
      if (errors.length() > 0) {
        throw new IllegalStateException(errors.toString());
      }
      return;
    }
    if ("Parameters".equals(arg2)) {
      // Pops the BlastParameters pushed at its start tag; the object stays referenced by the
      // parameters field.
      nodeStack.pop();
      text = "";
    } else if ("Iteration".equals(arg2)) {
      // Pops the BlastIteration and then the BlastOutput, the reverse of the push order in
      // startElement.
      nodeStack.pop();
      BlastOutput blastOutput = (BlastOutput) nodeStack.pop();
      boolean hasHits = false;
      // With useQuerySequences every output counts as having hits; otherwise any iteration with a
      // non-empty hit array qualifies.
      if (useQuerySequences) {
        hasHits = true;
      } else {
        BlastIteration[] blastIterations = blastOutput.getIterations();
        for (int i = 0; i < blastIterations.length; i++) {
          BlastHit[] hits = blastIterations[i].getHits();
          if (hits != null && hits.length > 0) {
            hasHits = true;
            break;
          }
        }
      }
      // Example: iterations with hits, none, hits give list entries paired with the first and
      // second query sequences and one pair (1, output), since the sequence iterator advances only
      // on this branch.
      if (hasHits) {
        BasicSequence sequence = querySequences.next();
        // The output gets a sequence made by the sequence factory from the iterator element rather
        // than the element itself.
        blastOutput.setQuerySequence(FactoryManager.getInstance().getSequenceFactory().createSequence(sequence));
        outputList.addBlastOutputs(CreateList.of(blastOutput));
      } else {
        outputPairs.add(Pair.of(outputIndex, blastOutput));
      }
      // Incremented on both branches so the stored index is the Iteration's position in the
      // document.
      outputIndex++;
      text = "";
    } else if ("Hit".equals(arg2)) {
      // Pops the BlastHit; hitId and hitNum keep their values until the next Hit sets them.
      nodeStack.pop();
      text = "";

    } else if ("Hsp".equals(arg2)) {
      // The HSP is checked on close, after all its leaf fields have been set; the stack then has
      // its BlastHit on top.
      nodeStack.pop();
      BlastHit hit = (BlastHit) nodeStack.peek();
      // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before an element
      // can be removed.
      List<BlastHsp> hsps = new ArrayList<BlastHsp>(Arrays.asList(hit.getHsps()));
      // Checks the last HSP of the hit, with the flag true only for the "local" search type.
      if (!hsps.get(hsps.size() - 1).integrityOkay(searchType.equals("local"))) {
        // A failing HSP is recorded rather than thrown, so parsing goes on and all failures are
        // reported together at the root end.
        errors.append("Hit sequence = "
            + hitId
            + ", hit # = "
            + hitNum
            + ": "
            + hsps.get(hsps.size() - 1).getReasonWhyIntegrityCheckFailed()
            + Platform.getLineSeparator());
        // The failing HSP is dropped from the hit and the shortened list stored back.
        hsps.remove(hsps.get(hsps.size() - 1));
        hit.setHsps(hsps);
      }
      text = "";

    } else if ("Statistics".equals(arg2)) {
      // Pops the BlastStatistics, leaving the iteration or output it was attached to on top.
      nodeStack.pop();
      text = "";

    } else if ("BlastOutput_program".equals(arg2)) {
      // Header leaves only fill fields; outputs read them later when an Iteration starts.
      program = text;
      text = "";
    } else if ("BlastOutput_version".equals(arg2)) {
      version = text;
      text = "";
    } else if ("BlastOutput_reference".equals(arg2)) {
      reference = text;
      text = "";
    } else if ("BlastOutput_db".equals(arg2)) {
      db = text;
      text = "";
    } else if ("BlastOutput_query-ID".equals(arg2)) {
      // nothing here
    } else if ("BlastOutput_query-def".equals(arg2)) {
      // nothing here
    } else if ("BlastOutput_query-len".equals(arg2)) {
      // nothing here
    } else if ("BlastOutput_param".equals(arg2)) {
      // nothing here
    } else if ("BlastOutput_iterations".equals(arg2)) {
      // nothing here
    } else if ("BlastOutput_mbstat".equals(arg2)) {
      // nothing here

    } else if ("Iteration_iter-num".equals(arg2)) {

      ((BlastIteration) nodeStack.peek()).setIterNum(Integer.parseInt(text));
      // Each leaf below writes its text into the object on top of the stack and clears the buffer;
      // numeric leaves throw NumberFormatException on empty or malformed text, and a wrong object
      // on top gives a ClassCastException.
      text = "";
    } else if ("Iteration_query-ID".equals(arg2)) {
      ((BlastIteration) nodeStack.peek()).setQueryID(text);
      text = "";
    } else if ("Iteration_query-def".equals(arg2)) {
      ((BlastIteration) nodeStack.peek()).setQueryDef(text);
      text = "";
    } else if ("Iteration_query-len".equals(arg2)) {
      ((BlastIteration) nodeStack.peek()).setQueryLen(Integer.parseInt(text));
      text = "";
    } else if ("Iteration_hits".equals(arg2)) {
      // do nothing here
    } else if ("Iteration_stat".equals(arg2)) {
      // do nothing here
    } else if ("Iteration_message".equals(arg2)) {
      ((BlastIteration) nodeStack.peek()).setMessage(text);
      text = "";
    } else if ("Parameters_matrix".equals(arg2)) {
      ((BlastParameters) nodeStack.peek()).setMatrix(text);
      text = "";
    } else if ("Parameters_expect".equals(arg2)) {
      ((BlastParameters) nodeStack.peek()).setExpect(Double.parseDouble(text));
      text = "";
    } else if ("Parameters_include".equals(arg2)) {
      ((BlastParameters) nodeStack.peek()).setInclude(Double.parseDouble(text));
      text = "";
    } else if ("Parameters_sc-match".equals(arg2)) {
      ((BlastParameters) nodeStack.peek()).setScMatch(Integer.parseInt(text));
      text = "";
    } else if ("Parameters_sc-mismatch".equals(arg2)) {
      ((BlastParameters) nodeStack.peek()).setScMismatch(Integer.parseInt(text));
      text = "";
    } else if ("Parameters_gap-open".equals(arg2)) {
      ((BlastParameters) nodeStack.peek()).setGapOpen(Integer.parseInt(text));
      text = "";
    } else if ("Parameters_gap-extend".equals(arg2)) {
      ((BlastParameters) nodeStack.peek()).setGapExtend(Integer.parseInt(text));
      text = "";
    } else if ("Parameters_filter".equals(arg2)) {
      ((BlastParameters) nodeStack.peek()).setFilter(text);
      text = "";
    } else if ("Parameters_pattern".equals(arg2)) {
      ((BlastParameters) nodeStack.peek()).setPattern(text);
      text = "";
    } else if ("Parameters_entrez-query".equals(arg2)) {
      ((BlastParameters) nodeStack.peek()).setEntrezQuery(text);
      text = "";

    } else if ("Statistics_db-num".equals(arg2)) {
      ((BlastStatistics) nodeStack.peek()).setDbNum(Integer.parseInt(text));
      text = "";
    } else if ("Statistics_db-len".equals(arg2)) {
      ((BlastStatistics) nodeStack.peek()).setDbLen(Long.parseLong(text));
      // The database length was read as a long, so lengths beyond the int range are kept.
      text = "";
    } else if ("Statistics_hsp-len".equals(arg2)) {
      ((BlastStatistics) nodeStack.peek()).setHspLen(Integer.parseInt(text));
      text = "";
    } else if ("Statistics_eff-space".equals(arg2)) {
      ((BlastStatistics) nodeStack.peek()).setEffSpace(new Float(text).intValue());
      // Effective search space was read through Float and truncated by intValue: "123.9" becomes
      // 123, and a value such as 3.2e10 clamps to 2147483647.
      text = "";
    } else if ("Statistics_kappa".equals(arg2)) {
      ((BlastStatistics) nodeStack.peek()).setKappa(Double.parseDouble(text));
      text = "";
    } else if ("Statistics_lambda".equals(arg2)) {
      ((BlastStatistics) nodeStack.peek()).setLambda(Double.parseDouble(text));
      text = "";
    } else if ("Statistics_entropy".equals(arg2)) {
      ((BlastStatistics) nodeStack.peek()).setEntropy(Double.parseDouble(text));
      text = "";

    } else if ("Hit_num".equals(arg2)) {
      ((BlastHit) nodeStack.peek()).setNum(Integer.parseInt(text));
      // Stored as raw text, for the error message only.
      hitNum = text;
      text = "";
    } else if ("Hit_id".equals(arg2)) {
      ((BlastHit) nodeStack.peek()).setId(text);
      // The hit id labels any integrity error of this hit's HSPs.
      hitId = text;
      text = "";
    } else if ("Hit_def".equals(arg2)) {
      ((BlastHit) nodeStack.peek()).setDef(text);
      text = "";
    } else if ("Hit_accession".equals(arg2)) {
      ((BlastHit) nodeStack.peek()).setAccession(text);
      text = "";
    } else if ("Hit_len".equals(arg2)) {
      ((BlastHit) nodeStack.peek()).setLen(Integer.parseInt(text));
      text = "";
    } else if ("Hit_hsps".equals(arg2)) {
      // do nothing here

    } else if ("Hsp_num".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setNum(Integer.parseInt(text));
      text = "";
    } else if ("Hsp_bit-score".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setBitScore(Double.parseDouble(text));
      text = "";
    } else if ("Hsp_score".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setScore(Double.parseDouble(text));
      text = "";
    } else if ("Hsp_evalue".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setEvalue(Double.parseDouble(text));
      text = "";
    } else if ("Hsp_query-from".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setQueryFrom(Integer.parseInt(text));
      text = "";
    } else if ("Hsp_query-to".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setQueryTo(Integer.parseInt(text));
      text = "";
    } else if ("Hsp_hit-from".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setHitFrom(Integer.parseInt(text));
      text = "";
    } else if ("Hsp_hit-to".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setHitTo(Integer.parseInt(text));
      text = "";
    } else if ("Hsp_pattern-from".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setPatternFrom(Integer.parseInt(text));
      text = "";
    } else if ("Hsp_pattern-to".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setPatternTo(Integer.parseInt(text));
      text = "";
    } else if ("Hsp_query-frame".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setQueryFrame(Integer.parseInt(text));
      text = "";
    } else if ("Hsp_hit-frame".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setHitFrame(Integer.parseInt(text));
      text = "";
    } else if ("Hsp_identity".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setIdentity(Integer.parseInt(text));
      text = "";
    } else if ("Hsp_positive".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setPositive(Integer.parseInt(text));
      text = "";
    } else if ("Hsp_gaps".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setGaps(Integer.parseInt(text));
      text = "";
    } else if ("Hsp_align-len".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setAlignLen(Integer.parseInt(text));
      text = "";
    } else if ("Hsp_density".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setDensity(Integer.parseInt(text));
      text = "";
    } else if ("Hsp_qseq".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setQseq(text);
      text = "";
    } else if ("Hsp_hseq".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setHseq(text);
      text = "";
    } else if ("Hsp_midline".equals(arg2)) {
      ((BlastHsp) nodeStack.peek()).setMidline(text);
      text = "";

    } else {
      // Every expected tag has its own branch, so an element name not listed here stops parsing;
      // new elements must be added to both startElement and endElement.
      throw new SAXException("Not a known end-tag: " + arg2);
    }
  }

  @Override
  public void startElement(String arg0, String arg1, String arg2, Attributes arg3) throws org.xml.sax.SAXException {
    super.startElement(arg0, arg1, arg2, arg3);
    // The root needs no object; its outputs are created per Iteration.
    if ("BlastOutput".equals(arg2)) {
      // do nothing here
    } else if ("Parameters".equals(arg2)) {
      // Replaces any earlier parameters; only Iterations that start afterwards receive this
      // object.
      parameters = new BlastParameters();
      nodeStack.push(parameters);
      text = "";
    } else if ("Iteration".equals(arg2)) {
      HistoryEntry historyEntry;
      // Any search type other than "local", including null, gets the NCBI label.
      if ("local".equals(searchType)) {
        historyEntry = new HistoryEntry("Local Blast search", context);
      } else {
        historyEntry = new HistoryEntry("NCBI Blast search", context);
      }
      BlastOutput blastOutput = new BlastOutput(searchType);
      // The history entry is added between startNoUndoBlock and endNoUndoBlock calls.
      blastOutput.startNoUndoBlock();
      blastOutput.addHistory(historyEntry);
      blastOutput.endNoUndoBlock();
      // The output is pushed before its iteration so that a Statistics tag directly under the
      // output can still find it.
      nodeStack.push(blastOutput);

      // Header fields are copied now, so values that appear after this Iteration do not reach it.
      blastOutput.setProgram(program);
      blastOutput.setVersion(version);
      blastOutput.setReference(reference);
      blastOutput.setDb(db);
      blastOutput.setParam(parameters);

      // Each output holds exactly one iteration, created here and pushed on top.
      BlastIteration blastIteration = new BlastIteration();
      blastOutput.addIteration(blastIteration);
      nodeStack.push(blastIteration);

      text = "";

    } else if ("Hit".equals(arg2)) {
      // A Hit must be nested in an Iteration, since the top of the stack is cast to
      // BlastIteration.
      BlastHit hit = new BlastHit();
      ((BlastIteration) nodeStack.peek()).addHit(hit);
      nodeStack.push(hit);
      text = "";

    } else if ("Hsp".equals(arg2)) {
      // An Hsp must be nested in a Hit; the top of the stack is cast to BlastHit.
      BlastHsp hsp = new BlastHsp();
      ((BlastHit) nodeStack.peek()).addHsp(hsp);
      nodeStack.push(hsp);
      text = "";
    } else if ("Statistics".equals(arg2)) {
      BlastStatistics statistics = new BlastStatistics();
      // Statistics attach to the open iteration when one is on top; otherwise the top is assumed
      // to be a BlastOutput and they become its mbstat.
      if (nodeStack.peek() instanceof BlastIteration) {
        ((BlastIteration)nodeStack.peek()).setStat(statistics);
      } else {
        ((BlastOutput)nodeStack.peek()).setMbstat(statistics);        
      }
      // Pushed so the Statistics_* leaves can find it, and popped when Statistics ends.
      nodeStack.push(statistics);
      text = "";

    } else if ("BlastOutput_program".equals(arg2)) {
      // do nothing here
    } else if ("BlastOutput_version".equals(arg2)) {
      // do nothing here
    } else if ("BlastOutput_reference".equals(arg2)) {
      // do nothing here
    } else if ("BlastOutput_db".equals(arg2)) {
      // do nothing here
    } else if ("BlastOutput_query-ID".equals(arg2)) {
      // do nothing here
    } else if ("BlastOutput_query-def".equals(arg2)) {
      // do nothing here
    } else if ("BlastOutput_query-len".equals(arg2)) {
      // do nothing here
    } else if ("BlastOutput_param".equals(arg2)) {
      // do nothing here
    } else if ("BlastOutput_iterations".equals(arg2)) {
      // do nothing here
    } else if ("BlastOutput_mbstat".equals(arg2)) {
      // do nothing here

    } else if ("Iteration_iter-num".equals(arg2)) {
      // do nothing

    } else if ("Iteration_query-ID".equals(arg2)) {
      // do nothing

    } else if ("Iteration_query-def".equals(arg2)) {
      // do nothing
    } else if ("Iteration_query-len".equals(arg2)) {
      // do nothing
    } else if ("Iteration_hits".equals(arg2)) {
      // do nothing here
    } else if ("Iteration_stat".equals(arg2)) {
      // do nothing here
    } else if ("Iteration_message".equals(arg2)) {
      // do nothing here
    } else if ("Parameters_matrix".equals(arg2)) {
      // do nothing here
    } else if ("Parameters_expect".equals(arg2)) {
      // do nothing here
    } else if ("Parameters_include".equals(arg2)) {
      // do nothing here
    } else if ("Parameters_sc-match".equals(arg2)) {
      // do nothing here
    } else if ("Parameters_sc-mismatch".equals(arg2)) {
      // do nothing here
    } else if ("Parameters_gap-open".equals(arg2)) {
      // do nothing here
    } else if ("Parameters_gap-extend".equals(arg2)) {
      // do nothing here
    } else if ("Parameters_filter".equals(arg2)) {
      // do nothing here
    } else if ("Parameters_pattern".equals(arg2)) {
      // do nothing here
    } else if ("Parameters_entrez-query".equals(arg2)) {
      // do nothing here

    } else if ("Statistics_db-num".equals(arg2)) {
      // do nothing here
    } else if ("Statistics_db-len".equals(arg2)) {
      // do nothing here
    } else if ("Statistics_hsp-len".equals(arg2)) {
      // do nothing here
    } else if ("Statistics_eff-space".equals(arg2)) {
      // do nothing here
    } else if ("Statistics_kappa".equals(arg2)) {
      // do nothing here
    } else if ("Statistics_lambda".equals(arg2)) {
      // do nothing here
    } else if ("Statistics_entropy".equals(arg2)) {
      // do nothing here
    } else if ("Hit_num".equals(arg2)) {
      // do nothing here
    } else if ("Hit_id".equals(arg2)) {
      // do nothing here
    } else if ("Hit_def".equals(arg2)) {
      // do nothing here
    } else if ("Hit_accession".equals(arg2)) {
      // do nothing here
    } else if ("Hit_len".equals(arg2)) {
      // do nothing here
    } else if ("Hit_hsps".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_num".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_bit-score".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_score".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_evalue".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_query-from".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_query-to".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_hit-from".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_hit-to".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_pattern-from".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_pattern-to".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_query-frame".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_hit-frame".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_identity".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_positive".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_gaps".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_align-len".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_density".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_qseq".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_hseq".equals(arg2)) {
      // do nothing here
    } else if ("Hsp_midline".equals(arg2)) {
      // do nothing here

    } else {
      // Unknown start tags stop parsing, as unknown end tags do.
      throw new org.xml.sax.SAXException("Not a known start-tag: " + arg2);
    }
  }

  /**
   * The BLAST outputs collected by this parser
   *
   * @return BlastOutputList
   */
  public BlastOutputList getOutputList() {
    // Holds only outputs that were given a query sequence; the others are in getOutputPairs.
    return outputList;
  }

  /**
   * Resolves external entities from the classpath: a system id containing one of the three NCBI
   * file names, such as a URL ending in NCBI_BlastOutput.dtd, gets the matching resource.
   */
  @Override
  public InputSource resolveEntity(String arg0, String arg1) throws SAXException {
    ClassLoader cl = this.getClass().getClassLoader();
    // Matching is by substring anywhere in the system id, checked in this order.
    if (arg1.indexOf("NCBI_BlastOutput.dtd") != -1) {
      InputStream is = cl.getResourceAsStream("NCBI_BlastOutput.dtd"); // $NON-NLS-1$
      return new InputSource(is);
    } else if (arg1.indexOf("NCBI_Entity.mod") != -1) {
      InputStream is = cl.getResourceAsStream("NCBI_Entity.mod"); // $NON-NLS-1$
      return new InputSource(is);
    } else if (arg1.indexOf("NCBI_BlastOutput.mod") != -1) {
      InputStream is = cl.getResourceAsStream("NCBI_BlastOutput.mod"); // $NON-NLS-1$
      // Any other external entity resolves to empty input, so the parser does not fetch it.
      return new InputSource(is);
    }
    // other external entities are not fetched
    return new InputSource(new StringReader(""));
  }
}
