/*
 * Produces a sampled copy of each FASTA read file from the input channel and posts a description
 * of it to the output channel. A fraction of exactly 1.0 passes each file through unchanged. Any
 * other fraction runs the external sampling executable, which writes into a temporary file. Each
 * temporary file is first owned by the temporary object manager. Ownership then passes to the
 * posted description, whose cleanup deletes the file. Posting is bracketed by startPosting and
 * endPosting, and the finally block closes it even when sampling fails.
 */
package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.base.algorithm.AbstractAlglet;
import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.genomics.base.pairdist.FastaReadFileDescription;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SampleFastaAlglet extends AbstractAlglet {

    /**
     * The input and output channels both carry FastaReadFileDescription, so a sampled file can
     * stand in wherever an input file is expected.
     */
    public static final ChannelDescription<FastaReadFileDescription> FASTAFILES_INPUT_CHANNEL = new ChannelDescription(
            "Fasta files", "Fasta files", FastaReadFileDescription.class, "fastafiles");
    public static final ChannelDescription<FastaReadFileDescription> SAMPLED_FASTAFILES_OUTPUT_CHANNEL = new ChannelDescription(
            "Sampled fasta files", "Sampled fasta files", FastaReadFileDescription.class, "sampled-fastafiles");
    /**
     * Used both to locate the sampling executable and to run it.
     */
    private ApplicationContext context;
    

    public SampleFastaAlglet(ApplicationContext context) {
        super(CreateList.of(FASTAFILES_INPUT_CHANNEL.createDefaultInputChannel()),
                CreateList.of(SAMPLED_FASTAFILES_OUTPUT_CHANNEL.createDefaultOutputChannel()));
        this.context = context;
    }
    
    public InputChannel<FastaReadFileDescription> getFastaFilesInputChannel() {
        return this.getInputChannel(FASTAFILES_INPUT_CHANNEL);
    }

    public OutputChannel<FastaReadFileDescription> getSampledFastaFilesOutputChannel() {
        return this.getOutputChannel(SAMPLED_FASTAFILES_OUTPUT_CHANNEL);
    }

    public List<AlgoParametersInterpreter> getParameterInterpreters(AlgoParameters parameters) {
        return null;
    }

    /**
     * Reads the parameters and resolves the executable once, then handles each input file in turn,
     * posting exactly one description per input file.
     */
    protected void calculateInner(AlgoParameters parameters, TemporaryObjectManager tom, ActivityProvider activityProvider) throws AlgoException, InterruptedException {
        Iterator<FastaReadFileDescription> inputIt = InputChannels.takeIterator(this.getFastaFilesInputChannel());
        OutputChannel<FastaReadFileDescription> outputChannel = this.getSampledFastaFilesOutputChannel();
        SampleFastaParameters sampleInterpreter = new SampleFastaParameters(parameters);
        // The parameter key bounds this between 0 and 1, with a default of 0.1.
        final double fraction = sampleInterpreter.fraction.get();
        final File execFile = CommandLineCall.getExecutableFile(this.context, "clc_sample_reads");
        final String execPath = getPath(execFile);
        // Opened before the loop; the finally block below pairs it with endPosting on every exit
        // path.
        outputChannel.startPosting();
        try {
            while (inputIt.hasNext()) {
                final FastaReadFileDescription nextFastaFile = inputIt.next();

                // This per-file activity receives the progress value and is passed to the external
                // command run.
                Activity sampleActivity = activityProvider.getActivityFor(nextFastaFile);
                
                // Sampling everything: pass the input file through unchanged
                if (fraction == 1.0) {
                    sampleActivity.setProgress(1.0);
                    // This wrapper delegates everything to the input file; its empty cleanup means
                    // registering it never deletes the caller's file.
                    final FastaReadFileDescription dummyResult = new FastaReadFileDescription() {

                        @Override
                        public void cleanup() {
                            
                        }

                        @Override
                        public long getReadCount() {
                            return nextFastaFile.getReadCount();
                        }

                        @Override
                        public File getFile() {
                            return nextFastaFile.getFile();
                        }

                        @Override
                        public PairedSequenceListTools.ReadOrientation getReadOrientation() {
                            return nextFastaFile.getReadOrientation();
                        }
                        
                    };
                    tom.registerCleanupable(dummyResult);
                    outputChannel.postOutputObject(dummyResult);
                    continue;
                }
                
                final FileUtil.TemporaryFileManager sampleFile = new FileUtil.TemporaryFileManager("clc", ".fasta");
                
                // Registered before the command runs, so the temporary file is still released by
                // the manager if the command fails or throws.
                tom.registerCleanupable(sampleFile);
                
                final String[] cmdArray = buildCmd(execPath, nextFastaFile, sampleFile, fraction);
                sampleActivity.checkStop();
                // A non-null last line is treated as error output from the tool, and a null result
                // as success.
                final String lastLine = CommandLineCall.runCommand(cmdArray, context, sampleActivity, (BufferedWriter)null);                
                
                if (lastLine != null) {
                    throw new AlgoException("Error during sampling fasta (" + lastLine + ")");
                }
                
                // The returned file is the sampled one, while read count and orientation are taken
                // from the input description.
                FastaReadFileDescription fastaDesc = new FastaReadFileDescription() {

                    @Override
                    public void cleanup() {
                        sampleFile.cleanup();
                    }

                    @Override
                    public long getReadCount() {
                        return nextFastaFile.getReadCount();
                    }

                    @Override
                    public File getFile() {
                        return sampleFile.file;
                    }

                    @Override
                    public PairedSequenceListTools.ReadOrientation getReadOrientation() {
                        return nextFastaFile.getReadOrientation();
                    }
                };
                
                // Hands ownership from the bare temporary file to the wrapper, so the file is
                // cleaned up once, through the wrapper's cleanup.
                tom.deregisterCleanupable(sampleFile);
                tom.registerCleanupable(fastaDesc);
                outputChannel.postOutputObject(fastaDesc);
            }
            
            
        } catch (IOException e) {
            // I/O failures become AlgoException; endPosting still runs in the finally block.
            throw new AlgoException("Failed to sample reads", e);
        } finally {
            outputChannel.endPosting();
        }
    }

    /**
     * Builds the argument array with the output path before the input path; for a fraction of 0.25
     * it gives exec, -f, 0.25, -p, -r, 1, -o, output path, input path.
     */
    public String[] buildCmd(String execPath, FastaReadFileDescription fastaFile, final FileUtil.TemporaryFileManager sampleFile, double fraction) {
        
        List<String> cmdLine = new ArrayList<>();
        
        cmdLine.add(execPath);
        cmdLine.add("-f");
        cmdLine.add(Double.toString(fraction));
        cmdLine.add("-p");
        cmdLine.add("-r");
        cmdLine.add("1");
        cmdLine.add("-o");
        cmdLine.add(getPath(sampleFile.file));
        cmdLine.add(getPath(fastaFile.getFile()));
        
        String[] cmdArray = cmdLine.toArray(new String[cmdLine.size()]);
       
        return cmdArray;
    }

    /**
     * Absolute paths are passed through FileUtil.getShortPathName before they go on the command
     * line.
     */
    private String getPath(File file) {
        return FileUtil.getShortPathName(file.getAbsolutePath());
    }
}
