/*
 * Imports Singular sequencer FASTQ files by specializing the shared FASTQ import algorithm with a
 * Singular parameter interpreter, identity strings and the SINGULAR read-group platform. Input
 * files are grouped by their Illumina-style names, using the paired-end and join-lanes flags read
 * from a freshly built interpreter. The static validator runs the same name parsing after base and
 * per-file checks, so a selection the import would reject is reported beforehand. It returns the
 * first error message, or null when every check passes.
 */
package com.zalvevio.genomics.base.algo.ngsimport.singular;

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

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class SingularNgsImportAlgo extends FastqNgsImportAlgo {
    public static final String ID = "ngs_import_singular";
    private static final double VERSION = 1.0;

    public static long algoVersionUID = 8715442504751739189L;

    public SingularNgsImportAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    protected NgsImportParamsReadOrientation getInterpreter(AlgoParameters parameters) {
        return new SingularNgsImportParameters(parameters);
    }

    @Override
    protected String getInterpretterClassKey() {
        return SingularNgsImportParameters.ID;
    }

    @Override
    public String getName() {
        return "Singular Sequencing Import";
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
        return ReadGroupPlatform.SINGULAR;
    }

    @Override
    public String getImporterTypeString() {
        return "Singular";
    }

    @Override
    protected <F> List<Pair<String, List<F>>> getFileGroups(List<F> files, Function<F, String> nameFunction, AlgoParameters inputAlgoParameters) throws AlgoWarningException {
        // Builds an interpreter over the parameters passed in rather than the algorithm's own, so
        // grouping follows the parameters being checked; the cast holds because getInterpreter
        // here returns a SingularNgsImportParameters.
        SingularNgsImportParameters params = (SingularNgsImportParameters) getInterpreter(inputAlgoParameters);
        boolean paired = params.pairedEndReads.get();
        boolean joinLanes = params.joinLanes.get();
        // Naming problems surface as AlgoWarningException from the shared name utility and
        // propagate to the caller unchanged.
        return IlluminaLikeFastqNameUtil.getFileGroupsByNames(files, paired, joinLanes, nameFunction);
    }

    /**
     * Checks run in a fixed order: base selection and pairing, per-file checks through the path
     * function, name parsing, then file contents only when areFilesAccessible is true. The first
     * non-null message is returned.
     */
    public static String validateInputFilesSelection(List<File> files, Function<File, String> getCloudOrLocalPath, boolean paired, boolean joinLanes, boolean areFilesAccessible) {
        String baseValidateMessage = FastqNgsImportValidateUtils.validateBase(files, paired);
        if (baseValidateMessage != null) {
            return baseValidateMessage;
        }

        String baseFileValidateMessage = FastqNgsImportValidateUtils.validateFiles(files, getCloudOrLocalPath);
        if (baseFileValidateMessage != null) {
            return baseFileValidateMessage;
        }

        //Parse the name of each file
        try {
            // The grouping result is discarded; only its exception matters here, and its message
            // becomes the returned validation error.
            IlluminaLikeFastqNameUtil.getFileGroupsByNames(files, paired, joinLanes, File::getName);
        } catch (AlgoWarningException e) {
            return e.getMessage();
        }
        if (areFilesAccessible) {
            String contentsValidateMessage = validateContentsOfFiles(files, getCloudOrLocalPath);
            if (contentsValidateMessage != null) {
                return contentsValidateMessage;
            }
        }

        return null;
    }
}
