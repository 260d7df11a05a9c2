/*
 * Imports spike-in control plasmids from either a pair of ERCC files or one tab-separated table,
 * and posts them as a single named SpikeInControl. calculate first builds the parameter
 * interpreter, which the private helpers then read. It picks a reader by import type, copies its
 * plasmids into the shared list and derives the name. Construction, naming and history are wrapped
 * in a no-undo block. File-open and parse failures, and invariant violations raised by
 * SpikeInControl, all surface as AlgoWarningException.
 */
package com.zalvevio.genomics.base.io.rnaseq;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControlInvariantViolationException;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControlPlasmid;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Algorithm to import spike-in data.
 */
public final class SpikeInControlImportAlgo extends Algo implements NoInputAlgo {

  public final static String displayName = "RNA Spike-ins";
  public static long buildId = 3578559985L;
  /**
   * Filled in calculate from the chosen reader and handed whole to the SpikeInControl constructor.
   */
  private final List<SpikeInControlPlasmid> plasmids = new ArrayList<SpikeInControlPlasmid>();
  /**
   * Set at the start of calculate; readSpikeIns, getSpikeInName and the read helpers dereference
   * it, so they must run only after that assignment.
   */
  private SpikeInControlImportAlgoParameters parameters;

  public SpikeInControlImportAlgo(ApplicationContext applicationContext) {
    super(applicationContext);
  }

  protected SpikeInControlImportAlgoParameters createParameters(AlgoParameters algoParameters) {
    return new SpikeInControlImportAlgoParameters(algoParameters);
  }

  @Override
  public void calculate(OutputHandler outputHandler, CallableExecutor executor)
      throws AlgoException, InterruptedException {

    parameters = createParameters(this.getParameters());

    SpikeInFileReader inReader = readSpikeIns();
    plasmids.addAll(inReader.getSpikeInPlasmids());
    String name = getSpikeInName();

    try {
      // The constructor may throw SpikeInControlInvariantViolationException, which the catch below
      // turns into a warning instead of a hard failure.
      final SpikeInControl spikeIns = new SpikeInControl(plasmids);
      // Naming and the history entry happen between startNoUndoBlock and endNoUndoBlock, before
      // the object is posted.
      spikeIns.startNoUndoBlock();
      spikeIns.setName(name);
      addHistoryEntry(spikeIns);
      spikeIns.endNoUndoBlock();
      outputHandler.postOutputObjects(spikeIns, this);
    } catch (SpikeInControlInvariantViolationException invariantProblem) {
      throw new AlgoWarningException(invariantProblem);
    }

  }

  private void addHistoryEntry(SpikeInControl spikeIns) {
    spikeIns.addHistory(AlgoHistoryTools.createEnrichedEntry(spikeIns, this));
  }

  /**
   * Any import type other than ERCC goes to the TSV reader; with the two enum values that means
   * TSV.
   */
  private SpikeInFileReader readSpikeIns() throws AlgoWarningException {
    SpikeInControlImportAlgoParameters.ImportType importType = parameters.importSettings.get();
    if (importType.equals(SpikeInControlImportAlgoParameters.ImportType.ERCC)) {
      return readErccData();
    } else {
      return readTsvData();
    }
  }

  /**
   * ERCC imports get a fixed name; otherwise the name is the TSV file name minus its extension,
   * e.g. mixes.tsv becomes mixes. The TSV branch relies on validation having posted a
   * missing-parameter error when no file is set.
   */
  private String getSpikeInName() {
    if (parameters.importSettings.get().equals(SpikeInControlImportAlgoParameters.ImportType.ERCC)) {
      return "ERCC Spike-ins";
    } else {
      return FilenameUtils.removeExtension(parameters.tsvFile.getFile().getName());
    }
  }

  private PairedSpikeInReader readErccData() throws AlgoWarningException {
    File annotationFile = parameters.erccAnnotationFile.getFile();
    File concentrationsFile = parameters.erccConcentrationFile.getFile();

    // Both readers are resources and are closed when this method returns, after the
    // PairedSpikeInReader constructor has run. An AlgoWarningException from openReader is not in
    // the catch list and passes through unchanged.
    try (BufferedReader concentrationsReader = openReader(annotationFile);
        BufferedReader sequencesReader = openReader(concentrationsFile);) {

      return new PairedSpikeInReader(concentrationsReader, sequencesReader);
    } catch (IOException | SpikeInFormatException exception) {
      throw new AlgoWarningException(exception);
    }
  }

  private SpikeInTableReader readTsvData() throws AlgoWarningException {
    File tsvFile = parameters.tsvFile.getFile();

    // The reader is closed once the SpikeInTableReader constructor returns or throws.
    try (BufferedReader fileReader = openReader(tsvFile)) {
      return new SpikeInTableReader(fileReader);
    } catch (IOException | SpikeInFormatException exception) {
      throw new AlgoWarningException(exception);
    }
  }

  /**
   * Only IOException is translated, into a warning that names the file but not its directory.
   */
  private static BufferedReader openReader(File fileName) throws AlgoWarningException {
    try {
      return FileUtil.getBufferedReader(fileName);
    } catch (IOException ioError) {
      throw new AlgoWarningException(
          "File [" + fileName.getName() + "] not found. " + "Please check that the selected file is"
              + " present and has not been moved, deleted or locked by another process.",
          ioError);
    }
  }

  @Override
  public String getClassKey() {
    return "spikein_control_import";
  }

  @Override
  public String getName() {
    return "RNA Spike-ins";
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

  /**
   * Returns a fresh interpreter over the given parameters, the same type calculate builds.
   */
  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
    return createParameters(parameters);
  }
}
