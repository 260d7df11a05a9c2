/*
 * Writes every incoming sequence into one temporary FASTA file with anonymous headers, then posts
 * a single description of that file. The temporary file is registered with the object manager as
 * soon as it is created. Ownership of its cleanup moves to the posted description only after the
 * file is fully written and closed, so a failure midway leaves the file to be cleaned up by the
 * manager.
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
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.genomics.base.algo.assembly.cell.FastaDumperAlglet;
import com.zalvevio.api.genomics.base.algo.assembly.cell.FastaFileDescription;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class FastaDumperImpl extends AbstractAlglet implements FastaDumperAlglet {

    FastaDumperImpl() {
        super(CreateList.of(
                InputChannels.createDefaultChannel("Sequences", "Sequences", SymbolSource.class, "sequences")
        ), CreateList.of(
                OutputChannels.createDefaultChannel("FASTA", "FASTA file description", FastaFileDescription.class, "fasta")
        ));
    }

    public List<AlgoParametersInterpreter> getParameterInterpreters(AlgoParameters parameters) {
        return Collections.emptyList();
    }

    public InputChannel<SymbolSource> getSequencesInputChannel() {
        return getInputChannel(SymbolSource.class, "sequences");
    }

    public OutputChannel<FastaFileDescription> getFastaOutputChannel() {
        return getOutputChannel(FastaFileDescription.class, "fasta");
    }

    @Override
    protected void calculateInner(AlgoParameters params, TemporaryObjectManager objectManager, ActivityProvider activityProvider) throws AlgoException, InterruptedException {
        try {
            // The temporary file is named with prefix "clc" and suffix ".fasta". Registering it at
            // once means the file is covered by cleanup if writing fails.
            final FileUtil.TemporaryFileManager temporaryFileManager = new FileUtil.TemporaryFileManager("clc", ".fasta");
            objectManager.registerCleanupable(temporaryFileManager);
            OutputStream out = new FileOutputStream(temporaryFileManager.file);
            Iterator<SymbolSource> sequences = InputChannels.takeIterator(getSequencesInputChannel());
            while (sequences.hasNext()) {
                SymbolSource sequence = sequences.next();
                // Each sequence gets its own activity. After the sequence is written, the code
                // checks for a stop request and reports that sequence as done with progress 1.
                Activity activity = activityProvider.getActivityFor(sequence);
                FastaWriter.writeFasta(sequence, out, FastaWriter.HeaderType.ANONYMOUS, false);
                activity.checkStop();
                activity.setProgress(1);
            }
            out.close();
            // The description exposes the temporary file and deletes it through the same manager
            // when it is cleaned up.
            FastaFileDescription answer = new FastaFileDescription() {
                public void cleanup() {
                    temporaryFileManager.cleanup();
                }

                public File getFile() {
                    return temporaryFileManager.file;
                }
            };
            // The description is registered before the manager is deregistered, so the file is
            // never left without a registered cleanup. From here on it lives until the description
            // is cleaned up.
            objectManager.registerCleanupable(answer);
            objectManager.deregisterCleanupable(temporaryFileManager);
            OutputChannels.postSingleton(getFastaOutputChannel(), answer);
        } catch (IOException e) {
            throw new AlgoException(e);
        }
    }
}
