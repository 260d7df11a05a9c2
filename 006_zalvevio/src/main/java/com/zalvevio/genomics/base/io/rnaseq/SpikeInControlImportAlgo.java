/*
 * Runs the spike-in import as an algorithm that takes no input objects. It interprets the
 * parameters and picks either the two-file ERCC reader or the single tab-separated file reader. It
 * then wraps the resulting plasmids in a SpikeInControl, which is named, given a history entry and
 * posted to the output handler. File-opening and parsing errors, and invariant violations from the
 * SpikeInControl constructor, are all rethrown as AlgoWarningException.
 */
package com.zalvevio.genomics.base.io.rnaseq;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControlInvariantViolationException;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControlPlasmid;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Define and import spike-in control data.
 *
 *
 */
public final class SpikeInControlImportAlgo extends Algo implements NoInputAlgo {

    public static final String ALGO_NAME = "RNA Spike-ins";
    private final static double VERSION = 1.0;
    public static long algoVersionUID = 3578559985L;
    private final List<SpikeInControlPlasmid> plasmids = new ArrayList<SpikeInControlPlasmid>();
    private SpikeInControlImportAlgoParameters parameters;

    public SpikeInControlImportAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    protected SpikeInControlImportAlgoParameters getInterpreter(AlgoParameters parameters) {
        return new SpikeInControlImportAlgoParameters(parameters);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException,
    InterruptedException {
        // Parameters must be interpreted first, because getSpikeInReader and getFileName both read
        // the field set here.
        parameters = getInterpreter(getParameters());
        SpikeInControlFileReader reader = getSpikeInReader();
        plasmids.addAll(reader.getPlasmids());
        String name = getFileName();

        try {
            // The SpikeInControl constructor may throw SpikeInControlInvariantViolationException
            // for the given plasmids; the catch below reports it as a warning.
            SpikeInControl control = new SpikeInControl(plasmids);
            // Setting the name and adding the history entry happen between startNoUndoBlock and
            // endNoUndoBlock, before the control is handed to the output handler.
            control.startNoUndoBlock();
            control.setName(name);
            enrichWithHistory(control);
            control.endNoUndoBlock();
            handler.postOutputObjects(control, this);
        } catch (SpikeInControlInvariantViolationException e) {
            throw new AlgoWarningException(e);
        }
    }

    private void enrichWithHistory(SpikeInControl control) {
        HistoryEntry entry = AlgoHistoryTools.createEnrichedEntry(control, this);
        control.addHistory(entry);
    }

    private SpikeInControlFileReader getSpikeInReader() throws AlgoWarningException {
    	SpikeInControlImportAlgoParameters.SpikeInImportInputSettings importSettings = parameters.importSettings.get();
        // Only the ERCC setting selects the two-file reader; every other setting falls through to
        // the single tab-separated file reader.
        if (importSettings.equals(SpikeInControlImportAlgoParameters.SpikeInImportInputSettings.ERCC)) {
            return createErccReader();
        } else {
            return createCsvReader();
        }
    }

    private String getFileName() {
    	SpikeInControlImportAlgoParameters.SpikeInImportInputSettings importSettings = parameters.importSettings.get();
        if (importSettings.equals(SpikeInControlImportAlgoParameters.SpikeInImportInputSettings.ERCC)) {
            return "ERCC Spike-ins";
        }
        // For the tab-separated import, the control is named after the file, for example
        // "controls.tsv" gives "controls".
        File f = parameters.tsvFile.getFile();
        return FilenameUtils.removeExtension(f.getName());
    }

    private ErccSpikeInControlFileReader createErccReader() throws AlgoWarningException {
        File sequences = parameters.erccAnnotationFile.getFile();
        File concentrations = parameters.erccConcentrationFile.getFile();
        // Both readers are closed when this block is left; by then the ERCC reader has read both
        // files in its constructor. If opening the second file fails, its AlgoWarningException
        // passes through the catch unchanged, and the first reader is still closed.
        try (BufferedReader sequencesReader = openFileStream(sequences);
                BufferedReader concentrationsReader = openFileStream(concentrations)) {
            return new ErccSpikeInControlFileReader(sequencesReader, concentrationsReader);

        } catch (IOException | InvalidSpikeInFilesException e) {
            throw new AlgoWarningException(e);
        }   
        
    }

    private TsvSpikeInControlFileReader createCsvReader() throws AlgoWarningException {
        File csvFile = parameters.tsvFile.getFile();
        try (BufferedReader reader = openFileStream(csvFile)) {
            // The reader is closed when the try block exits, right after this constructor returns.
            return (new TsvSpikeInControlFileReader(reader));
        } catch (IOException | InvalidSpikeInFilesException e) {
            throw new AlgoWarningException(e);
        }
    }


    /**
     * Any IOException from FileUtil is reported as a missing-file warning that names the file and
     * carries the original exception.
     */
    private static BufferedReader openFileStream(File file) throws AlgoWarningException {
        try {
            return (FileUtil.getBufferedReader(file));
        } catch (IOException e) {
            throw new AlgoWarningException("File [" + file.getName() + "] not found."
                    + " Please check that the selected file is present and has not been moved, deleted or locked by another process.", e);
        }
    }

    @Override
    public String getClassKey() {
        return "spikein_control_import";
    }

    @Override
    public String getName() {
        return ALGO_NAME;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }
}
