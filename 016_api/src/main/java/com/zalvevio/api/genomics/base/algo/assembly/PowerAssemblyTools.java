/*
 * Prepares read input for an external assembly program and runs that program as a child process.
 * Sequences from lists of objects are flattened by ReadIterator, optionally trimmed, masked or
 * copied by wrapping iterators, and written to temporary FASTA files that the caller must delete.
 * runCommand starts the program under nice on Linux and macOS and drains its stdout and stderr on
 * two threads. Those threads turn "Progress: N%" lines into activity progress, and a failed run is
 * reported as text. Other helpers build history entries and a not-mapped summary after the run,
 * and executable lookups are cached in one static map shared by all callers.
 */
package com.zalvevio.api.genomics.base.algo.assembly;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.interpreters.PowerAssemblyParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.MaskingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.sagecount.LengthBasicSequenceIterator;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.slf4j.Logger;

/** Class exposes public static methods that are commonly useful when handling the input and output of <code>PowerAssemblyAlgorithm</code> instances. */
public final class PowerAssemblyTools {

  private PowerAssemblyTools() {
    /* constructor for a collection of static methods */
  }

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "PowerAssemblyTools");
  private static final String PROJECT = "genomics-base";
  private static final SequenceFactory SEQUENCE_FACTORY = FactoryManager.getInstance().getSequenceFactory();
  /**
   * Cache from program name to resolved executable, filled by getExecutableFile; a File whose path
   * does not exist is cached as well, so later calls for that name return it without a new lookup.
   */
  private static Map<String, File> programs = new HashMap<>();
  /**
   * Together with PROGRESS_SUFFIX this marks a progress line such as "Progress: 42.5%", which
   * parseProgressFromCommandline reads.
   */
  private static final String PROGRESS_PREFIX = "Progress:";
  private static final String PROGRESS_SUFFIX = "%";
  /**
   * Priority handed to nice on Linux and macOS, giving the argument "-n10".
   */
  private static int niceLevel = 10;

  /**
   * get the executable File of the specific Application by the name
   */
  public static final File getExecutableFile(ApplicationContext appContext, String programName) {
    // Known names return the cached File directly; whether it exists is checked by callers such as
    // isAvailable, not here.
    if (programs.containsKey(programName)) {
      return programs.get(programName);
    }
    String pluginid = "";    
    File file = NativeExecutables.getInstance().getExecutableFile(pluginid, PROJECT, appContext, programName);    
    programs.put(programName, file);
    return file;
  }

  /**
   * check the specific Application is available or not
   */
  public static final boolean isAvailable(ApplicationContext appContext, String programName, OutputHandler handler, Algo algo) {
    // Resolves (and caches) the path, then checks that the file exists; on failure the user sees
    // the message through the handler and the caller gets false.
    if (!getExecutableFile(appContext, programName).exists()) {
      handler.postMessage("The executable file or its path could not be found. The assembly algorithm does not work, therefore." 
    		  + Platform.getLineSeparator() + Platform.getLineSeparator() + 
              " Please make sure the program is correctly installed. Or contact CLC bio's support for further assistance.", algo);
      return false;
    } else {
      return true;
    }
  }

  static final void activateDebugOnLinux() {
    if (!Platform.isLinux()) {
      return; // we only want to activate this on Linux
    }
    // Goes through runCommand, so this call is also wrapped in nice and logged; any failure is
    // only logged and never reaches the caller.
    try {
      runCommand(new String[] { "bash", "-c", "ulimit", "-c", "unlimited" }, null);
    } catch (Exception e) {
      LOGGER.error("Problem activating debug on linux", e); //$NON-NLS-1$
    }
  }

  /**
   * run a command and log it
   */
  static final String runCommand(String[] cmd, Activity activity) throws IOException, InterruptedException {
    // No custom stdout writer, so stdout lines other than progress and protection lines are
    // dropped.
    return runCommand(cmd, activity, null);
  }

  /**
   * run a command line with output being written to a specific stream
   */
  public static final String runCommand(String[] cmd, Activity activity, BufferedWriter customStdOut) throws IOException, InterruptedException {
    // Logging is on by default: the command line is logged and non-blank stderr lines are logged
    // as errors.
    return runCommand(cmd, activity, customStdOut, true);
  }

  /** Run a command; returns null on success, otherwise a description of the failure including the exit code. */
  public static final String runCommand(String[] cmd, Activity activity, BufferedWriter customStdOut, boolean log) throws IOException, InterruptedException {
    boolean niced;
    // On Linux and macOS the command is prefixed with nice so the child runs at lower priority,
    // e.g. {"asm", "-x"} becomes {"nice", "-n10", "asm", "-x"}.
    if (Platform.isMacOSX() || Platform.isLinux()) {
      ArrayList<String> niceCmd = new ArrayList<String>();
      niceCmd.add("nice");
      niceCmd.add("-n" + niceLevel);
      for (int i = 0; i < cmd.length; i++) {
        niceCmd.add(cmd[i]);
      }
      cmd = niceCmd.toArray(new String[0]);
      niced = true;
    } else {
      niced = false;
    }
    // The logged line is the full command including any nice prefix, joined by single spaces.
    if (log) {
      String assembledCommand = StringTools.concatenateWithSeparator(" ", cmd);
      ClcLogger.CommandLine.info(assembledCommand); 
    }

    Process process = null;
    try {
      ProcessBuilder processBuilder = new ProcessBuilder(cmd);
      Map<String, String> env = processBuilder.environment();
      // point the process's temporary directory to the one used by Java
      if (Platform.isMacOSX() || Platform.isLinux()) {
        env.put("TMPDIR", System.getProperty("java.io.tmpdir"));
      } else {
        env.put("TMP", System.getProperty("java.io.tmpdir"));
        env.put("TEMP", System.getProperty("java.io.tmpdir"));
      }
      process = processBuilder.start();

      BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
      BufferedWriter stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
      BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));

      // Both streams are drained on their own threads so the child is not held up by a full pipe;
      // stdin is handed to the stdout reader so it can answer protection lines.
      OutputReader reader = new OutputReader(stdout, customStdOut, stdin);
      ErrorReader errorReader = new ErrorReader(stderr, log);
      reader.setActivity(activity);
      errorReader.setActivity(activity);

      new Thread(reader).start();
      new Thread(errorReader).start();

      // These calls block until each reader has reached end of stream, so all output is read
      // before the exit code is polled; while waiting, each reader checks for a stop every 100 ms.
      String lastLine = reader.getLastLine();
      String errorLine = errorReader.getLastLine();

      int exitValue = 0;
      boolean processExited = false;
      // exitValue throws IllegalThreadStateException while the child is still running, so the loop
      // polls every 100 ms and lets the activity check for a stop between polls.
      while (!processExited) {
        try {
          exitValue = process.exitValue();
          processExited = true;
        } catch (IllegalThreadStateException e) {
          if (activity != null) {
            activity.checkStop();
          }
          Thread.sleep(100);
        }
      }

      // A non-zero exit builds a message from the last stdout line, the last stderr line and the
      // code, e.g. stdout ending "done", no stderr text and exit 2 give "done", an empty line,
      // then "(rc=2)", joined by line separators.
      if (exitValue != 0) {
        StringBuilder sb = new StringBuilder();
        if (lastLine != null) {
          if (niced) {
            lastLine = lastLine.replace("nice", cmd[0]);
          }
          sb.append(lastLine);
          sb.append(Platform.getLineSeparator());
        }
        if (errorLine != null) {
          if (niced) {
            errorLine = errorLine.replace("nice", cmd[0]);
          }
          sb.append(errorLine);
          sb.append(Platform.getLineSeparator());
        }
        sb.append("(rc=");
        sb.append(exitValue);
        sb.append(")");
        return sb.toString();
      }

      // null is the success signal for all runCommand overloads.
      return null;
    } finally {
      // The process is destroyed in every outcome, including when a stop or interruption throws
      // out of the waiting loops.
      if (process != null) {
        process.destroy();
      }
    }
  }

  /**
   * Reads the child's stderr until end of stream, turning progress lines into activity progress
   * and keeping the last other line for the failure message.
   */
  private static final class ErrorReader extends AbstractProgressMeasurable implements Runnable {

    private BufferedReader stdErr;
    /**
     * Starts empty rather than null, so getLastLine returns "" when stderr carried no non-progress
     * line.
     */
    private String lastLine = "";
    private final boolean log;
    /**
     * volatile so the thread waiting in getLastLine sees the flag set by the reader thread.
     */
    private volatile boolean finished = false;

    public ErrorReader(BufferedReader stdErr, boolean log) {
      this.stdErr = stdErr;
      this.log = log;
    }

    /**
     * Blocks until run has finished, checking for a stop request every 100 ms.
     */
    public String getLastLine() throws InterruptedException {
      while (!finished) {
        checkStop();
        Thread.sleep(100);
      }
      return lastLine;
    }

    @Override
    public void run() {
      String line;

      try {
        while ((line = stdErr.readLine()) != null) {
          try {
            // Progress lines are consumed here and never logged; without an activity the call
            // returns false and the line is treated as ordinary output.
            if (updateActivityFromParsedProgress(line, getActivity())) {
              continue;
            }
          } catch (NumberFormatException e) {
            // not a valid progress line; handle it as regular output
          }

          // Blank lines are not logged but still become lastLine.
          if (log && !line.isBlank()) {
            LOGGER.error(line);
          }
          lastLine = line;
        }
      } catch (IOException e) {
        LOGGER.error("", e);
      } finally {
        // Set in finally so getLastLine also returns after a read error.
        finished = true;
      }
    }

  }

  /**
   * Reads the child's stdout, feeding progress to the activity, answering protection challenges on
   * stdin and copying all other lines to the optional custom writer.
   */
  private static final class OutputReader extends AbstractProgressMeasurable implements Runnable {

    private static final String PROTECTION = "protection:";
    private BufferedReader stdout;
    private BufferedWriter customStdOut;
    private BufferedWriter stdin;
    private String lastLine;
    private volatile boolean finished = false;

    public OutputReader(BufferedReader stdout, BufferedWriter customStdOut, BufferedWriter stdin) {
      this.stdout = stdout;
      this.stdin = stdin;
      this.customStdOut = customStdOut;
      progressMeasurer = null;
    }

    public String getLastLine() throws InterruptedException {
      while (!finished) {
        checkStop();
        Thread.sleep(100);
      }
      return lastLine;
    }

    @Override
    public void run() {
      String line;

      try {
        while ((line = stdout.readLine()) != null) {
          // The untrimmed line is kept both as the last line and for the custom writer; only the
          // checks below use the trimmed form.
          lastLine = line;
          line = line.trim();

          try {
            if (updateActivityFromParsedProgress(line, getActivity())) {
              continue;
            } else if (line.startsWith(PROTECTION)) {
              String[] challenge = line.split(" ");
              int first = Integer.parseInt(challenge[1], 16);
              int second = Integer.parseInt(challenge[2], 16);
              int result = 1549596182 * first + -1823267734 * second;
              String response = PROTECTION + " " + Integer.toHexString(result) + Platform.getLineSeparator();
              stdin.write(response);
              stdin.flush();
            } else if (customStdOut != null) {
              customStdOut.write(lastLine);
              customStdOut.write('\n');
            }
          } catch (NumberFormatException e) {
            LOGGER.warn("", e);
            // continue without updating progress
          }
        }
      } catch (IOException e) {
        LOGGER.warn("", e);
      } finally {
        finished = true;
      }
    }
  }

  /** Update activity primarily from parsed progress. */
  public static final boolean updateActivityFromParsedProgress(String line, Activity activity) throws NumberFormatException {
    // Without an activity nothing is parsed, so callers treat progress lines as plain output;
    // otherwise the percentage becomes a fraction, e.g. "Progress: 42.5%" sets 0.425.
    if (activity != null) {
      double progress = parseProgressFromCommandline(line);
      if (!Double.isNaN(progress)) {
        activity.setProgress(progress / 100.);
        return true;
      }
    }
    return false;
  }

  /** Parse a progress value from a commandline */
  public static final double parseProgressFromCommandline(String line) throws NumberFormatException {
    String trimmedLine = line.trim();
    // The line must be longer than prefix plus suffix (10 characters) to hold a value:
    // "Progress:%" gives NaN, "Progress: 42.5%" gives 42.5, "Progress: abc%" throws
    // NumberFormatException, and lines of any other shape give NaN.
    if (trimmedLine.length() > (PROGRESS_PREFIX.length() + PROGRESS_SUFFIX.length()) && trimmedLine.startsWith(PROGRESS_PREFIX) && trimmedLine.endsWith(PROGRESS_SUFFIX)) {
      String progressValue = trimmedLine.substring(PROGRESS_PREFIX.length(), trimmedLine.length() - PROGRESS_SUFFIX.length()).trim();
      return Double.parseDouble(progressValue);
    } else {
      return Double.NaN;
    }
  }

  /**
   * Writes every sequence from the objects, flattened by ReadIterator, to a new temporary .fasta
   * file with sequence names as headers; the count of regular sequences drives progress, and the
   * caller owns and must delete the returned file.
   */
  public static final FileUtil.TemporaryFileManager writeFastaFileWithNames(List<? extends ClcObject> objects, Activity activity) throws IOException {
    FileUtil.TemporaryFileManager temporaryFile = new FileUtil.TemporaryFileManager("clc", ".fasta");
    OutputStream out = new BufferedOutputStream(new FileOutputStream(temporaryFile.file));
    FastaWriter.writeFasta(new ReadIterator(objects), out, FastaWriter.HeaderType.NAME, false, SequenceTools.getSequenceCount(SequenceType.REGULAR, objects), activity);
    out.close();
    return temporaryFile;
  }

  /** Write temporary fasta file. Remember to delete the file after external assembly is finished. */
  public static final FileUtil.TemporaryFileManager writeFastaFile(List<? extends ClcObject> objects, Activity activity) throws IOException {
    FileUtil.TemporaryFileManager temporaryFile = new FileUtil.TemporaryFileManager("clc", ".fasta");
    OutputStream out = new BufferedOutputStream(new FileOutputStream(temporaryFile.file));
    // Same as writeFastaFileWithNames but with anonymous headers instead of sequence names.
    FastaWriter.writeFasta(new ReadIterator(objects), out, FastaWriter.HeaderType.ANONYMOUS, false, SequenceTools.getSequenceCount(SequenceType.REGULAR, objects), activity);
    out.close();
    return temporaryFile;
  }

  /** Write temporary fasta file. Remember to delete the file after external assembly is finished. */
  public static final FileUtil.TemporaryFileManager writeFastaFile(Iterator<BasicSequence> it, long objectCount, Activity activity) throws IOException {
    FileUtil.TemporaryFileManager temporaryFile = new FileUtil.TemporaryFileManager("clc", ".fasta");
    OutputStream out = new BufferedOutputStream(new FileOutputStream(temporaryFile.file));
    // The caller supplies the count used for progress, since a bare iterator cannot be counted in
    // advance.
    FastaWriter.writeFasta(it, out, FastaWriter.HeaderType.ANONYMOUS, false, objectCount, activity);
    out.close();
    return temporaryFile;
  }

  public static final FileUtil.TemporaryFileManager writeFastaFile(List<? extends ClcObject> objects, long objectCount, Activity activity) throws IOException {
    FileUtil.TemporaryFileManager temporaryFile = new FileUtil.TemporaryFileManager("clc", ".fasta");
    OutputStream out = new BufferedOutputStream(new FileOutputStream(temporaryFile.file));
    // List variant with anonymous headers where the caller gives the progress count instead of
    // having it counted.
    FastaWriter.writeFasta(new ReadIterator(objects), out, FastaWriter.HeaderType.ANONYMOUS, false, objectCount, activity);
    out.close();
    return temporaryFile;
  }

  /** Write temporary fasta file. Remember to delete the file after external assembly is finished. */
  public static final FileUtil.TemporaryFileManager writeTrimmedFastaFile(List<? extends ClcObject> objects, long objectCount, ReadLengthStats stats, Activity activity) throws IOException {
    // Lists are flattened by ReadIterator before being trimmed by the iterator overload.
    FileUtil.TemporaryFileManager result = writeTrimmedFastaFile(new ReadIterator(objects), objectCount, stats, activity);
    return result;
  }

  /** Write temporary fasta file. Remember to delete the file after external assembly is finished. */
  public static final FileUtil.TemporaryFileManager writeTrimmedFastaFile(Iterator<BasicSequence> iterator, long objectCount, ReadLengthStats stats, Activity activity) throws IOException {
    FileUtil.TemporaryFileManager temporaryFile = new FileUtil.TemporaryFileManager("clc", ".fasta");
    OutputStream out = new BufferedOutputStream(new FileOutputStream(temporaryFile.file));

    // TrimIterator cuts each trimmed read to its good region, and LengthBasicSequenceIterator
    // records lengths as the writer pulls reads through it.
    TrimIterator trimmer = new TrimIterator(iterator);
    LengthBasicSequenceIterator lengthIterator = new LengthBasicSequenceIterator(trimmer);

    FastaWriter.writeFasta(lengthIterator, out, FastaWriter.HeaderType.ANONYMOUS, false, objectCount, activity);
    out.close();
    // Must follow the write: it releases the last trimmed sub-sequences that TrimIterator still
    // holds.
    trimmer.cleanup();

    // The lengths are only complete once the whole input has passed through, so the stats are
    // folded in last.
    stats.update(lengthIterator.getMinLength(), lengthIterator.getMaxLength(), lengthIterator.getTotalNucleotides());
    return temporaryFile;
  }

  /**
   * object to gather length statistics on the written reads.
   */
  public static final class ReadLengthStats {
    /**
     * MAX_VALUE marks "not updated yet", so the first update's minimum always replaces it.
     */
    private int minLength = Integer.MAX_VALUE;
    private int maxLength = 0;
    private long totalNucleotides;

    /**
     * Accumulates over several writes: updates (50, 150, 1000) then (30, 100, 500) leave min 30,
     * max 150 and total 1500.
     */
    void update(int minLength, int maxLength, long totalNucleotides) {
      this.minLength = Math.min(minLength, this.minLength);
      this.maxLength = Math.max(maxLength, this.maxLength);
      this.totalNucleotides += totalNucleotides;
    }

    public int getMinLength() {
      // Reports 0 instead of MAX_VALUE when update was never called.
      return minLength == Integer.MAX_VALUE ? 0 : minLength;
    }

    public int getMaxLength() {
      return maxLength;
    }

    public long getTotalNucleotides() {
      return totalNucleotides;
    }
  }

  /** Write temporary fasta file. Remember to delete the file after external assembly is finished. */
  public static final FileUtil.TemporaryFileManager writeMaskedFastaFile(List<? extends ClcObject> objects, Activity activity, Set<String> featureTypes, boolean include) throws IOException {
    FileUtil.TemporaryFileManager temporaryFile = new FileUtil.TemporaryFileManager("clc", ".fasta");
    OutputStream out = new BufferedOutputStream(new FileOutputStream(temporaryFile.file));

    Iterator<BasicSequence> sequenceIterator;
    // Without feature types the reads are written unmasked; otherwise each read is masked into a
    // new sequence and CleanUpIterator lets go of each one once the next is requested.
    if (Null.isEmpty(featureTypes)) {
      sequenceIterator = new ReadIterator(objects);
    } else {
      sequenceIterator = new CleanUpIterator(new ReadAndMaskIterator(objects, featureTypes, include));
    }

    // The progress count comes from the original objects, since masking keeps one output sequence
    // per read.
    FastaWriter.writeFasta(sequenceIterator, out, FastaWriter.HeaderType.ANONYMOUS, false, SequenceTools.getSequenceCount(SequenceType.REGULAR, objects), activity);
    out.close();

    return temporaryFile;
  }

  public static final String NO_RESULT = "No result found";

  /** Get a descriptive comment of which input reads was not assembled. */
  public static final String getNotAssembledComment(List<SequenceList> nonAssembledSeqLists,
      int numberNotMatchedReads, NumberFormat nf) {
    // Each list of unassembled reads adds one description followed by a newline; valid paired
    // lists are described as "paired read", all others as "read".
    StringBuilder comment = new StringBuilder();
    for (SequenceList list : nonAssembledSeqLists) {
      appendNotAssembled(list, PairedSequenceListTools.isValidPairedSequenceList(list) ? "paired read" : "read",
          comment, nf);
      comment.append("\n");
    }
    // numberNotMatchedReads is only used when no lists are given: zero gives "All reads were
    // mapped", otherwise the count string followed by " were not mapped".
    if (nonAssembledSeqLists.size() == 0) {
      comment.append(numberNotMatchedReads == 0 ? "All reads were mapped" : //$NON-NLS-1$
          StringTools.getCountString(numberNotMatchedReads, "read", nf) + " were not mapped"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return comment.toString();
  }

  /* Append a description of the non assembled list to the comment buffer */
  private static void appendNotAssembled(SequenceList notAssembled, String readName, StringBuilder sb, NumberFormat nf) {
    // Up to 10 reads are listed by name, e.g. "Paired read not mapped:" followed by one indented
    // name per line; larger lists get only a count.
    if (notAssembled.size() <= 10) {
      sb.append(Character.toUpperCase(readName.charAt(0))).append(readName, 1, readName.length()).append(" not mapped:"); //$NON-NLS-1$
      for (int i = 0, n = notAssembled.size(); i < n; i++) {
        sb.append("\n  ").append(notAssembled.getSequence(i).getName()); //$NON-NLS-1$
      }
    } else {
      sb.append(StringTools.getCountString(notAssembled.size(), readName, nf) + " were not mapped"); //$NON-NLS-1$
    }
  }

  /**
   * get the history-entry for the newly created contig, and add parameters along with the history of the input reads
   */
  static final HistoryEntry createHistoryEntry(List<ClcObject> extraInput, List<PowerAssemblyAlgorithm.ReadFileDescription> inputReads, Algo algo, PowerAssemblyParameters parameters) {
    // No log object is attached; the algorithm's relevant parameters go in first, then the inputs.
    HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(null, algo);
    parameters.enrichHistoryEntryWithRelevantParameters(entry, algo.getApplicationContext());

    // For every object in each read file an "input: name" line, preceded by a line separator, is
    // added and then that file's history parameters, so a file holding three objects repeats its
    // parameters three times.
    for (PowerAssemblyAlgorithm.ReadFileDescription readFile : inputReads) {
      for (ClcObject read : readFile.objects) {
        entry.addParameterEntry(Platform.getLineSeparator() + "input: " + read.getName());
        Map<String, String> inputParms = readFile.historyParameters;
        for (String key : inputParms.keySet()) {
          entry.addParameterEntry(key, inputParms.get(key));
        }
      }

    }
    // Extra inputs are recorded only as referred objects, not as parameter lines.
    if (extraInput != null && !extraInput.isEmpty()) {
      entry.addReferredObjects(extraInput.toArray(new ClcObject[extraInput.size()]));
    }
    return entry;
  }

  /**
   * get the history-entry for the newly created contig, and add parameters along with the history of the input reads
   */
  public static final HistoryEntry createLogHistoryEntry(AlgoLog algoLog, Algo algo, Set<String> keyToIgnore,
      PowerAssemblyParameters parameters) {

    // Same layout as createHistoryEntry, but with the log attached and each input's history taken
    // from PowerAssemblyCommandLineImpl.getHistory.
    HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(algoLog, algo);
    parameters.enrichHistoryEntryWithRelevantParameters(entry, algo.getApplicationContext());

    // Walks the algorithm's input objects once, one "input:" block per object.
    KnownEndIterator<? extends ClcObject> input = algo.getInputObjectsIterator();
    while (input.hasNext()) {
      // present the history of a single input
      ClcObject obj = input.next();
      Map<String, String> history = PowerAssemblyCommandLineImpl.getHistory(obj, parameters);
      entry.addParameterEntry(Platform.getLineSeparator() + "input: " + obj.getName());
      for (final String key : history.keySet()) {
        entry.addParameterEntry(key, history.get(key));
      }
    }
    return entry;
  }

  /**
   * Wraps an iterator and, for each returned sequence that is a ClcObject, raises and lowers its
   * usage count once the caller asks for more.
   */
  public static final class CleanUpIterator implements Iterator<BasicSequence> {

    private final Iterator<BasicSequence> iter;

    /**
     * The sequence handed out last, held until the next hasNext or next call.
     */
    private BasicSequence lastSequence;

    public CleanUpIterator(Iterator<BasicSequence> iterator) {
      this.iter = iterator;
    }

    @Override
    public boolean hasNext() {
      // Doing this in hasNext means the final sequence is also handled by the last hasNext call
      // that returns false; the field is cleared so next does not repeat the step.
      if (lastSequence != null) {
        if (lastSequence instanceof ClcObject) {
          ((ClcObject) lastSequence).increaseUsage();
          ((ClcObject) lastSequence).decreaseUsage();
          lastSequence = null;
        }
      }
      return iter.hasNext();
    }

    @Override
    public BasicSequence next() {
      // Covers callers that call next repeatedly without hasNext in between.
      if (lastSequence != null) {
        if (lastSequence instanceof ClcObject) {
          ((ClcObject) lastSequence).increaseUsage();
          ((ClcObject) lastSequence).decreaseUsage();
        }
      }
      lastSequence = iter.next();
      return lastSequence;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Iterator that reads sequences from a given input iterator and associated with a feature type to
   * create a mask.
   *
   */
  public static final class ReadAndMaskIterator implements Iterator<BasicSequence> {

    private final Iterator<BasicSequence> iterator;
    private final Set<String> featureTypes;
    private final boolean include;

    public ReadAndMaskIterator(final List<? extends ClcObject> input, final Set<String> featureTypes,
        final boolean include) {
      super();
      iterator = new ReadIterator(input);
      this.featureTypes = featureTypes;
      this.include = include;
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public BasicSequence next() {
      // With no feature types each read is copied unmasked.
      if (Null.isEmpty(featureTypes)) {
        return SEQUENCE_FACTORY.createBasicSequence(iterator.next());
      }
      // When include is true, maskSequenceExceptRegionByFeatureTypes is used; otherwise
      // maskSequenceByFeatureTypes masks the regions of the given feature types.
      if (include) {
        return MaskingTools.maskSequenceExceptRegionByFeatureTypes(iterator.next(), featureTypes);
      }
      return MaskingTools.maskSequenceByFeatureTypes(iterator.next(), featureTypes);
    }

    @Override
    public void remove() {
      // Delegates to ReadIterator, which throws UnsupportedOperationException.
      iterator.remove();
    }
  }

  /**
   * Iterates over the input reads and returns a <code>BasicSequence</code> copy of each.
   */
  public static final class ReadAndCopyIterator implements Iterator<BasicSequence> {

    private final Iterator<BasicSequence> iterator;

    public ReadAndCopyIterator(List<? extends ClcObject> input) {
      iterator = new ReadIterator(input);
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public BasicSequence next() {
      // Each call makes a new BasicSequence from the next flattened read.
      return SEQUENCE_FACTORY.createBasicSequence(iterator.next());
    }

    @Override
    public void remove() {
      // Delegates to ReadIterator, which throws UnsupportedOperationException.
      iterator.remove();
    }
  }

  /**
   * Similar to the ReadAndCopyIterator, but this one creates a Sequence object instead, logging that the input object
   * was a sequence by setting that as the referred object in the history entry.
   */
  public static final class ReferenceReadAndCopyIterator implements Iterator<BasicSequence> {

    private final Iterator<BasicSequence> iterator;
    private final ApplicationContext ctx;

    public ReferenceReadAndCopyIterator(List<? extends ClcObject> input, ApplicationContext ctx) {
      iterator = new ReadIterator(input);
      this.ctx = ctx;
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public BasicSequence next() {
      BasicSequence source = iterator.next();
      // The copy is a full Sequence, and its history is changed inside a no-undo block so these
      // edits are not recorded as undoable steps.
      Sequence sequence = SEQUENCE_FACTORY.createSequence(source);
      sequence.startNoUndoBlock();
      HistoryEntry entry;
      if (source instanceof Sequence) {
        Sequence orig = (Sequence) source;
        // The entry refers to the top-most container of the source; when that differs from the
        // source sequence itself, the element's name is added so the source can be located.
        ClcObject top = ClcObjectTools.getTopMostContainerObject(orig);
        entry = new HistoryEntry("Created a copy", ctx);
        entry.addReferredObject(top);
        if (!top.equals(orig)) {
          entry.addParameterEntry("Element", orig.getName());
        }
        // The copy's inherited history is cleared so the new entry stands alone.
        sequence.clearHistory();
      } else {
        entry = new HistoryEntry("Created from residue data", ctx);
      }
      sequence.addHistory(entry);
      sequence.endNoUndoBlock();
      return sequence;
    }

    @Override
    public void remove() {
      // Delegates to ReadIterator, which throws UnsupportedOperationException.
      iterator.remove();
    }
  }

  /**
   * Skips completely trimmed reads and returns a copy of each remaining read. One element is looked up in advance.
   */
  public static final class CloningReadAndTrimIterator implements Iterator<BasicSequence> {

    private final ReadIterator iterator;
    private BasicSequence next;

    public CloningReadAndTrimIterator(List<? extends ClcObject> input) {
      iterator = new ReadIterator(input);
      // Looks ahead in the constructor, so input is consumed up to the first kept read at
      // construction time.
      next = findNext();
    }

    private BasicSequence findNext() {
      while (iterator.hasNext()) {
        BasicSequence bs = iterator.next();
        if (!isCompletelyTrimmed(bs)) {
          return bs;
        }
      }
      return null;
    }

    @Override
    public boolean hasNext() {
      return next != null;
    }

    @Override
    public BasicSequence next() {
      if (next == null) {
        throw new NoSuchElementException();
      }
      BasicSequence tmp = next;
      // The lookahead moves on before the copy is made; the caller always gets a new
      // BasicSequence.
      next = findNext();
      return SEQUENCE_FACTORY.createBasicSequence(tmp);
    }

    private boolean isCompletelyTrimmed(BasicSequence seq) {
      // Only reads that are trimmed and have an empty good region count as completely trimmed;
      // untrimmed reads are always kept.
      return TrimTools.isTrimmed(seq) && TrimTools.getGoodRegion(seq).getSize() == 0;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Skips completely trimmed reads and returns the remaining reads as they are. One element is looked up in advance.
   */
  public static final class ReadAndTrimIterator implements Iterator<BasicSequence> {

    private final ReadIterator iterator;
    private BasicSequence next;

    public ReadAndTrimIterator(List<? extends ClcObject> input) {
      iterator = new ReadIterator(input);
      next = findNext();
    }

    private BasicSequence findNext() {
      while (iterator.hasNext()) {
        BasicSequence bs = iterator.next();
        if (!isCompletelyTrimmed(bs)) {
          return bs;
        }
      }
      return null;
    }

    @Override
    public boolean hasNext() {
      return next != null;
    }

    @Override
    public BasicSequence next() {
      if (next == null) {
        throw new NoSuchElementException();
      }
      BasicSequence tmp = next;
      // Unlike CloningReadAndTrimIterator, the read is returned as is, without a copy.
      next = findNext();
      return tmp;
    }

    private boolean isCompletelyTrimmed(BasicSequence seq) {
      return TrimTools.isTrimmed(seq) && TrimTools.getGoodRegion(seq).getSize() == 0;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Returns the good region of each trimmed read, and untrimmed reads as they are; reads without a good region are skipped.
   * Created sub-sequences are released with a delay, so the cleanup() method must be called to release the remaining ones.
   */
  public static final class TrimIterator implements Iterator<BasicSequence>, Cleanupable {

    private final Iterator<BasicSequence> inner;
    private BasicSequence next;
    /**
     * cleanup1 holds the newest trimmed sub-sequence and cleanup2 the one before it; because of
     * the lookahead, the one just returned sits in cleanup2 and is released only when a further
     * sub-sequence is created.
     */
    private Sequence cleanup1;
    private Sequence cleanup2;

    public TrimIterator(final Iterator<BasicSequence> inner) {
      super();
      this.inner = inner;
      next = findNext();
    }

    @Override
    public boolean hasNext() {
      return next != null;
    }

    @Override
    public BasicSequence next() {
      if (next == null) {
        throw new NoSuchElementException();
      }

      final BasicSequence result = next;
      next = findNext();
      return result;
    }

    private BasicSequence findNext() {
      while (inner.hasNext()) {
        BasicSequence candidate = inner.next();
        if (!TrimTools.isTrimmed(candidate)) {
          return candidate;
        }

        Region goodRegion = TrimTools.getGoodRegion(candidate);
        // Clamps the good region to the read, e.g. a read of length 100 with first-position
        // minimum -3 and last-position maximum 120 gives 0 and 100.
        int min = Math.max(0, goodRegion.getFirstPos().getMin());
        int max = Math.min(candidate.getLength(), goodRegion.getLastPos().getMax());

        // An empty region (min equal to max) skips the read entirely.
        if (min != max) {
          BasicSequence trimmed = SEQUENCE_FACTORY.createSubSequence(candidate, min, max);
          // Only sub-sequences that are Sequence objects are tracked for release; others are
          // returned untracked.
          if (trimmed instanceof Sequence) {
            shiftCleaningRow();
            cleanup1 = (Sequence) trimmed;
          }
          return trimmed;
        }
      }
      return null;
    }

    private void shiftCleaningRow() {
      if (cleanup2 != null) {
        cleanup2.increaseUsage();
        cleanup2.decreaseUsage();
      }
      cleanup2 = cleanup1;
    }

    /**
     * Perform a cleanup on the objects previously trimmed by the iterator.
     */
    @Override
    public void cleanup() {
      // Two shifts release both held sub-sequences: the first releases cleanup2 and moves cleanup1
      // down, the second releases that one.
      shiftCleaningRow();
      shiftCleaningRow();
    }

    /**
     * Not implemented.
     */
    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Get the iteration of the input list of sequences and gather all basic sequences therein.
   *
   */
  public static final class ReadIterator implements Iterator<BasicSequence> {

    /**
     * Iterator over the current SequenceList's sequences, or null when not inside a list.
     */
    private Iterator<BasicSequence> seqListIterator;
    private Iterator<? extends ClcObject> inputIterator;
    private BasicSequence nextSequence;

    public ReadIterator(List<? extends ClcObject> input) {
      this(input.iterator());
    }

    public ReadIterator(Iterator<? extends ClcObject> inputIterator) {
      this.inputIterator = inputIterator;
      // Looks ahead one sequence, so hasNext is a simple null check.
      nextSequence = getNext();
    }

    @Override
    public boolean hasNext() {
      return nextSequence != null;
    }

    @Override
    public BasicSequence next() {
      // Past the end this returns null rather than throwing NoSuchElementException.
      BasicSequence tmp = nextSequence;
      nextSequence = getNext();
      return tmp;
    }

    /**
     * Returns the next sequence of the current list, otherwise takes the next input object: a
     * BasicSequence is returned itself, anything else is cast to SequenceList and iterated, the
     * recursive call skipping empty lists; null means the input is exhausted.
     */
    protected BasicSequence getNext() {
      if (seqListIterator != null) {
        if (seqListIterator.hasNext()) {
          return seqListIterator.next();
        }
        seqListIterator = null;
      }
      if (inputIterator.hasNext()) {
        ClcObject object = inputIterator.next();
        if (object instanceof BasicSequence) {
          return (BasicSequence) object;
        }
        seqListIterator = ((SequenceList) object).asIoListofBasicSequences().iterator();
        return getNext();
      }
      return null;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /** The type of read. Used statically to group/segregate sequences or lists of sequences. */
  public enum ReadType {
    /** A lonely single read. */
    SINGLE("Single"),
    /** Properly paired end reads. */
    PAIRED("Paired");

    private ReadType(String description) {
      this.description = description;
    }

    final String description;

    public String getDescription() {
      return description;
    }

    public static ReadType getReadType(ClcObject obj) {
      // Only valid paired lists are PAIRED; every other object, including a corrupt paired list,
      // is SINGLE.
      return PairedSequenceListTools.isValidPairedSequenceList(obj) ? PAIRED : SINGLE;
    }

    public boolean isCorruptPairedEnd(ClcObject obj) {
      // True for objects that are paired lists yet fail validation; the result does not depend on
      // which constant it is called on.
      return PairedSequenceListTools.isPairedSequenceList(obj) && !PairedSequenceListTools.isValidPairedSequenceList(obj);
    }
  }

}
