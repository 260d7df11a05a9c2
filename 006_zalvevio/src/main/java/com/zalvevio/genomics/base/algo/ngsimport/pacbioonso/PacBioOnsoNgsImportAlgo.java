/*
 * Imports PacBio Onso FASTQ files by specializing the generic FASTQ import. It supplies the Onso
 * parameter interpreter, read-group platform and display names, and groups input files by their
 * Illumina-style file names. getFileGroups reads the paired-end and join-lanes flags from a fresh
 * interpreter and passes them to the naming utility, which can reject a selection with an
 * AlgoWarningException. validateInputFilesSelection runs the same grouping as one step in a chain
 * of checks and returns the first error message it finds, or null when every check passes.
 */
package com.zalvevio.genomics.base.algo.ngsimport.pacbioonso;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsReadOrientation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.genomics.base.algo.ngsimport.FastqNgsImportAlgo;
import com.zalvevio.genomics.base.algo.ngsimport.FastqNgsImportValidateUtils;
import com.zalvevio.genomics.base.algo.ngsimport.IlluminaLikeFastqNameUtil;

import java.io.File;
import java.util.List;
import java.util.function.Function;

/**
 * Algorithm for importing PacBio Onso FASTQ data.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class PacBioOnsoNgsImportAlgo extends FastqNgsImportAlgo {

    public static final String ID = "ngs_import_pacbio_onso";
    private static final double VERSION = 1.0;

    public static long algoVersionUID = 8651548369538299794L;

    public PacBioOnsoNgsImportAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    protected NgsImportParamsReadOrientation getInterpreter(AlgoParameters parameters) {
        // A new interpreter is built on every call. getFileGroups relies on this concrete type
        // when it casts the result.
        return new PacBioOnsoNgsImportParameters(parameters);
    }

    @Override
    protected String getInterpretterClassKey() {
        // Must stay equal to PacBioOnsoNgsImportParameters.ID so that the stored parameters are
        // matched to the interpreter built by getInterpreter.
        return PacBioOnsoNgsImportParameters.ID;
    }

    @Override
    public String getName() {
        return "PacBio Onso Sequencing Import";
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public ReadGroupPlatform getReadGroupPlatform() {
        return ReadGroupPlatform.PACBIO_ONSO;
    }

    @Override
    public String getImporterTypeString() {
        return "PacBio Onso";
    }

    @Override
    protected <F> List<Pair<String, List<F>>> getFileGroups(List<F> files, Function<F, String> fileToFileName,
            AlgoParameters inputAlgoParameters) throws AlgoWarningException {
        // The cast always succeeds because getInterpreter in this class returns a
        // PacBioOnsoNgsImportParameters.
        PacBioOnsoNgsImportParameters params = (PacBioOnsoNgsImportParameters) getInterpreter(inputAlgoParameters);
        boolean pairedReads = params.pairedEndReads.get();
        boolean joinLanes = params.joinLanes.get();

        // Grouping is by file name only. joinLanes lets files of one sample from different lanes
        // fall into a single group, and pairedReads makes the utility pair mate files.
        return IlluminaLikeFastqNameUtil.getFileGroupsByNames(files, pairedReads, joinLanes, fileToFileName);
    }

    /**
     * Validate selection of files
     *
     * @param files Input files
     * @param getFilePath Function to get file path.
     * @param paired Whether the import is paired
     * @param joinLanesOfSample Whether to join the lanes of a sample
     * @param checkFileContents Whether the file contents should be checked.
     * @return Error message
     */
    public static String validateInputFilesSelection(List<File> files, Function<File, String> getFilePath, boolean paired, boolean joinLanesOfSample, boolean checkFileContents) {

        // The checks run from cheapest to most costly: basic selection rules, then per-file checks
        // through getFilePath, then name grouping, and finally the optional content scan. Each
        // check returns early on its first message.
        String basicValidateMessage = FastqNgsImportValidateUtils.validateBase(files, paired);
        if (basicValidateMessage != null) {
            return basicValidateMessage;
        }

        String fileValidateMessage = FastqNgsImportValidateUtils.validateFiles(files, getFilePath);
        if (fileValidateMessage != null) {
            return fileValidateMessage;
        }

        try {
            // The groups are discarded. The call only tests whether the names can be grouped under
            // these flags, and its warning message becomes the returned error.
            IlluminaLikeFastqNameUtil.getFileGroupsByNames(files, paired, joinLanesOfSample, File::getName);
        } catch (AlgoWarningException aw) {
            return aw.getMessage();
        }

        // The content check runs last, and only when checkFileContents is set.
        if (checkFileContents) {
            String contentsValidateMessage = validateContentsOfFiles(files, getFilePath);
            if (contentsValidateMessage != null) {
                return contentsValidateMessage;
            }
        }

        // Null means the selection is acceptable.
        return null;
    }
}
