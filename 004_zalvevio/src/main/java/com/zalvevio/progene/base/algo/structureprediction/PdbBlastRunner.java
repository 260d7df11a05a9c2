/*
 * Runs a local blastp search of one protein sequence against a configured structure BLAST database
 * and returns its result. The constructor stores the database path, and each runBlast call builds
 * a fresh BLAST run with default structure search parameters. Progress messages and status from
 * BLAST go through an adapter to the caller's output handler, tagged with the calling algorithm.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastFactory;
import com.zalvevio.api.base.algorithm.blast.BlastOutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.base.algorithm.blast.LocalBlast;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.Arrays;

public final class PdbBlastRunner {

	private String blastDbPath;

	public PdbBlastRunner(String blastDbPath) {
		this.blastDbPath = blastDbPath;
	}

	/**
	 * A null database path fails fast with a warning before any BLAST setup.
	 */
	public BlastResult runBlast(Sequence qrySequence, final ApplicationContext context, final Activity activity, final OutputHandler handler, final Algo algo)
			throws AlgoException {
		// Blast available protein structures
		if (blastDbPath == null)
			throw new AlgoWarningException("No suitable PDB BLAST database found.");

		PdbBlastParameters blastParameters = new PdbBlastParameters();

		LocalBlast localBlast = BlastFactory.getInstance().getLocalBlast(BlastProgram.blastp);
		localBlast.setParameters(blastParameters);
		localBlast.setQueryObjects(Arrays.asList(qrySequence));
		localBlast.setBlastDbPath(blastDbPath);

		// Adapts BLAST's callbacks to the two-argument OutputHandler methods by passing the
		// algorithm captured from the arguments.
		BlastOutputHandler messageHandler = new BlastOutputHandler() {
			@Override
			public void postMessage(String msg) {
				handler.postMessage(msg, algo);
			}


			@Override
			public void postStatus(String s) {
				handler.postStatus(s, algo);
			}
		};
		try {
			BlastResult blastOutput = localBlast.blast(context, activity, messageHandler);
			// A result carrying a fatal exception is rethrown here, so it too ends up wrapped in
			// an AlgoException below instead of being returned.
			if (blastOutput.getFatalException() != null)
				throw blastOutput.getFatalException();

			return blastOutput;
		} catch (Exception e) {
			throw new AlgoException(e);
		}
	}
}
