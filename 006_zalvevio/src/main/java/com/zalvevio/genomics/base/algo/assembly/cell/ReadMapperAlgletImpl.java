/*
 * Runs the external read-mapper command once for each incoming ReadMapperCall against a single
 * reference FASTA, posting one CAS file description per successful run. Calls are taken one at a
 * time between startPosting and endPosting, and each gets a fresh temporary .cas file as its
 * output. Temporary objects are registered with the TemporaryObjectManager while in use. On
 * success, ownership of the .cas file passes to the posted description.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.algorithm.AbstractAlglet;
import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasFileDescription;
import com.zalvevio.api.genomics.base.algo.assembly.cell.FastaFileDescription;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperAlglet;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCall;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of {@link ReadMapperAlglet}
 */
class ReadMapperAlgletImpl extends AbstractAlglet implements ReadMapperAlglet {

    /**
     * Channel keys shared by the constructor and the getters; each pair must match.
     */
    private static final String RUN_DESCRIPTIONS = "run descriptions";
    private static final String REFERENCE = "reference";
    private static final String CAS_FILES = "cas files";

    ReadMapperAlgletImpl() {
        super(CreateList.of(InputChannels.createDefaultChannel("Run descriptions", "Descriptions of runs of the read mapper", ReadMapperCall.class, RUN_DESCRIPTIONS),
                InputChannels.createDefaultChannel("Reference sequence FASTA dump", "Reference sequence FASTA dump", FastaFileDescription.class, REFERENCE)),
                CreateList.of(OutputChannels.createDefaultChannel("CAS file", "A .cas file", CasFileDescription.class, CAS_FILES)));
    }

    public List<AlgoParametersInterpreter> getParameterInterpreters(AlgoParameters parameters) {
        return Collections.emptyList();
    }

    public InputChannel<FastaFileDescription> getReferenceInputChannel() {
        return getInputChannel(FastaFileDescription.class, REFERENCE);
    }

    public InputChannel<ReadMapperCall> getReadMapperCallsInputChannel() {
        return getInputChannel(ReadMapperCall.class, RUN_DESCRIPTIONS);
    }

    public OutputChannel<CasFileDescription> getCasFilesOutputChannel() {
        return getOutputChannel(CasFileDescription.class, CAS_FILES);
    }

    @Override
    protected void calculateInner(AlgoParameters parameters, TemporaryObjectManager tom, ActivityProvider activityProvider) throws AlgoException, InterruptedException {
        // The reference is taken once and reused for every call.
        FastaFileDescription reference = InputChannels.takeSingleton(getReferenceInputChannel());
        InputChannel<ReadMapperCall> calls = getReadMapperCallsInputChannel();
        OutputChannel<CasFileDescription> output = getCasFilesOutputChannel();
        output.startPosting();
        try {
            for (Iterator<ReadMapperCall> it = InputChannels.takeIterator(calls); it.hasNext(); ) {
                final ReadMapperCall call = it.next();
                // The call is registered before it runs and disposed right after the command
                // returns, before the result is checked.
                tom.registerCleanupable(call);
                final FileUtil.TemporaryFileManager cas = new FileUtil.TemporaryFileManager("clc", ".cas");
                tom.registerCleanupable(cas);
                final String[] cmd = call.getCommand(reference.getFile(), cas.file);
                // runCommand's returned last line is treated as an error message, so any non-null
                // value fails the run.
                String lastLine = CommandLineCall.runCommand(cmd, activityProvider.getActivityFor(call));
                tom.disposeCleanupable(call);
                // An empty .cas file also counts as failure; without a returned line the message
                // then ends with no detail.
                if (lastLine != null || cas.file.length() == 0L) {
                    throw new AlgoException("Error during read mapping." + Platform.getLineSeparator()
                            + "Please check all data and retry. " + (lastLine != null ? lastLine : ""));
                }
                final CasFileDescription cfd = new CasFileDescription() {
                    @Override
                    public void cleanup() {
                        cas.cleanup();
                    }

                    @Override
                    public File getCasFile() {
                        return cas.file;
                    }
                };
                // Registering the description before deregistering the raw file means the .cas
                // file always has a registered owner.
                tom.registerCleanupable(cfd); // cfd now takes care of deleting the cas file
                tom.deregisterCleanupable(cas); // Avoid double deletion
                output.postOutputObject(cfd);
            }
            output.endPosting();
        } catch (IOException e) {
            throw new AlgoException(e);
        }
    }
}
