/*
 * Produces a down-sampled copy of each FASTA read file it receives by running the external
 * clc_sample_reads executable once per file, using the fraction from SampleFastaParameters.
 * calculateInner pulls descriptions from the single input channel in order and posts one
 * description per input on the single output channel, so outputs line up one to one with inputs.
 * When the fraction is exactly 1.0, no process is run and the input file is passed through. Each
 * posted description is registered with the TemporaryObjectManager, which then owns any temporary
 * file behind it.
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FastaSamplerAlglet extends AbstractAlglet {
	public static final ChannelDescription<FastaReadFileDescription> fastaFilesChannel = new ChannelDescription<FastaReadFileDescription>("Fasta files", "Fasta files", FastaReadFileDescription.class, "fastafiles");
	public static final ChannelDescription<FastaReadFileDescription> sampledFastaChannel = new ChannelDescription<FastaReadFileDescription>("Sampled fasta files", "Sampled fasta files", FastaReadFileDescription.class, "sampled-fastafiles");

	private ApplicationContext applicationContext;

	public FastaSamplerAlglet(ApplicationContext context) {
		super(
				CreateList.of(fastaFilesChannel.createDefaultInputChannel()),
				CreateList.of(sampledFastaChannel.createDefaultOutputChannel())
		);
		applicationContext = context;
	}

	public InputChannel<FastaReadFileDescription> getFastaFilesInputChannel() {
		return getInputChannel(fastaFilesChannel);
	}

	public OutputChannel<FastaReadFileDescription> getSampledFastaOutputChannel() {
		return getOutputChannel(sampledFastaChannel);
	}

	public List<AlgoParametersInterpreter> getParameterInterpreters(AlgoParameters algoParameters) {
		return null;
	}

	protected void calculateInner(AlgoParameters algoParameters, TemporaryObjectManager temporaryObjectManager, ActivityProvider activityProvider) throws AlgoException, InterruptedException {
		Iterator<FastaReadFileDescription> fastaIterator = InputChannels.takeIterator(getFastaFilesInputChannel());
		OutputChannel<FastaReadFileDescription> sampledOut = getSampledFastaOutputChannel();

		SampleFastaParameters sFP = new SampleFastaParameters(algoParameters);
		double fraction = sFP.fraction.get();

		// The executable is looked up once here and reused for every file in the loop.
		String pathToProgram = getShortPath(CommandLineCall.getExecutableFile(applicationContext, "clc_sample_reads"));

		// startPosting is paired with endPosting in the finally block, so consumers see the stream
		// closed even when sampling throws.
		sampledOut.startPosting();
		try {
			while (fastaIterator.hasNext()) {
				final FastaReadFileDescription currentQualtrim = fastaIterator.next();
				Activity activity = activityProvider.getActivityFor(currentQualtrim);

				// This is an exact comparison. PairedDistanceAlglet passes numToSample/numReads,
				// which is exactly 1.0 when a file has at most 200000 reads (for example
				// 150000/150000), so such files skip the external call.
				if (fraction == 1.0) {
					activity.setProgress(1.0); // ensure the activity is done
					// The pass-through wrapper delegates to the input description but has an empty
					// cleanup, so disposing it never removes the caller's input file.
					FastaReadFileDescription descr = new FastaReadFileDescription() {
						@Override
						public void cleanup() {

						}

						@Override
						public long getReadCount() {
							return currentQualtrim.getReadCount();
						}

						@Override
						public File getFile() {
							return currentQualtrim.getFile();
						}

						@Override
						public PairedSequenceListTools.ReadOrientation getReadOrientation() {
							return currentQualtrim.getReadOrientation();
						}
					};
					temporaryObjectManager.registerCleanupable(descr);
					sampledOut.postOutputObject(descr);
					continue;
				}

				// temporary file for the sampled reads
				final FileUtil.TemporaryFileManager ptemp = new FileUtil.TemporaryFileManager("clc", ".fasta");
				// Registered right away so the temporary file is still cleaned up if the command
				// below fails or is stopped.
				temporaryObjectManager.registerCleanupable(ptemp);

				// exec the app
				String[] command = buildSamplingCommand(pathToProgram, currentQualtrim, ptemp, fraction);
				// Checks for a stop request before a new external process is started for this
				// file.
				activity.checkStop();
				String ret = CommandLineCall.runCommand(command, applicationContext, activity, null);
				// runCommand signals success with null; any other return is the error text and
				// aborts the whole loop.
				if (ret != null) {
					throw new AlgoException("Error during sampling fasta (" + ret + ")");
				}


				// The sampled description reports the input's read count and orientation but
				// points at the temporary file, and its cleanup deletes that file.
				FastaReadFileDescription qfd = new FastaReadFileDescription() {
					@Override
					public void cleanup() {
						ptemp.cleanup();
					}

					@Override
					public long getReadCount() {
						return currentQualtrim.getReadCount();
					}

					@Override
					public File getFile() {
						return ptemp.file;
					}

					@Override
					public PairedSequenceListTools.ReadOrientation getReadOrientation() {
						return currentQualtrim.getReadOrientation();
					}
				};
				// Ownership moves from ptemp to qfd: deregistering ptemp and registering qfd means
				// the temporary file is removed once, through qfd's cleanup.
				temporaryObjectManager.deregisterCleanupable(ptemp);
				temporaryObjectManager.registerCleanupable(qfd);

				sampledOut.postOutputObject(qfd);
			}
		} catch (IOException e) {
			throw new AlgoException("Failed to sample reads", e);
		} finally {
			sampledOut.endPosting();
		}
	}

	/**
	 * Builds the argument array in a fixed order: program path, -f with the fraction in
	 * Double.toString form (0.5 gives "0.5"), the flags -p and -r 1, -o with the output file, and
	 * the input file last.
	 */
	public String[] buildSamplingCommand(String programPath, FastaReadFileDescription currentQualtrim, FileUtil.TemporaryFileManager ptemp, double fraction) {
		List<String> command = new ArrayList<String>();
		command.add(programPath);
		command.add("-f");
		command.add(Double.toString(fraction));
		command.add("-p");
		command.add("-r");
		command.add("1");
		command.add("-o");
		command.add(getShortPath(ptemp.file));
		command.add(getShortPath(currentQualtrim.getFile()));
		return command.toArray(new String[command.size()]);

	}

	/**
	 * Used for the program, output and input paths, so all of them reach the command line in the
	 * same form from FileUtil.getShortPathName.
	 */
	private String getShortPath(File file) {
		return FileUtil.getShortPathName(file.getAbsolutePath());
	}
}
