/*
 * Writes every sequence from the input channel into one temporary FASTA file with anonymous
 * headers, then posts a description of that file as a singleton on the output channel. The alglet
 * takes no parameters. Cleanup of the file moves from the temporary file manager to the posted
 * description, so the file lasts past this step until the description is cleaned up.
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

class FastaDumperAlgletImpl extends AbstractAlglet implements FastaDumperAlglet {

	private static final String SEQUENCES = "sequences";
	private static final String FASTA = "fasta";

	FastaDumperAlgletImpl() {
		super(
				CreateList.of(
						InputChannels.createDefaultChannel("Sequences", "Sequences", SymbolSource.class, SEQUENCES)
				),
				CreateList.of(
						OutputChannels.createDefaultChannel("FASTA", "FASTA file description", FastaFileDescription.class, FASTA)
				)
		);
	}

	public List<AlgoParametersInterpreter> getParameterInterpreters(AlgoParameters parameters) {
		return Collections.emptyList();
	}

	public InputChannel<SymbolSource> getSequencesInputChannel() {
		return getInputChannel(SymbolSource.class, SEQUENCES);
	}

	public OutputChannel<FastaFileDescription> getFastaOutputChannel() {
		return getOutputChannel(FastaFileDescription.class, FASTA);
	}

	@Override
	protected void calculateInner(AlgoParameters parameters, TemporaryObjectManager tom, ActivityProvider activityProvider) throws AlgoException, InterruptedException {
		try {
			// The temporary file is registered with tom right away, so an exception or
			// interruption before posting still leads to its cleanup.
			final FileUtil.TemporaryFileManager tfm = new FileUtil.TemporaryFileManager("clc", ".fasta");
			tom.registerCleanupable(tfm);
			OutputStream outputStream = new FileOutputStream(tfm.file);
			// Each sequence has its own activity, which is checked for stop after its write and
			// then set to done.
			for (Iterator<SymbolSource> it = InputChannels.takeIterator(getSequencesInputChannel()); it.hasNext();) {
				SymbolSource seq = it.next();
				Activity activity = activityProvider.getActivityFor(seq);
				FastaWriter.writeFasta(seq, outputStream, FastaWriter.HeaderType.ANONYMOUS, false);
				activity.checkStop();
				activity.setProgress(1.0);
			}
			// The stream is closed before the description is posted, so whoever reads the file
			// gets all of it.
			outputStream.close();
			FastaFileDescription ffd =  new FastaFileDescription() {

				public void cleanup() {
					tfm.cleanup();
				}

				public File getFile() {
					return tfm.file;
				}
			};
			// Registering the description before deregistering the file manager means the file
			// always has a registered cleanup; the description's cleanup delegates to the same
			// file manager.
			tom.registerCleanupable(ffd);
			tom.deregisterCleanupable(tfm);
			OutputChannels.postSingleton(getFastaOutputChannel(), ffd);
		}
		catch (IOException e) { throw new AlgoException(e); }
	}

}
