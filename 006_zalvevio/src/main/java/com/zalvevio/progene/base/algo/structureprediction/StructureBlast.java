/*
 * Runs a local blastp search of a protein sequence against the BLAST database at a fixed path,
 * using the parameters of StructureBlastParameters. Progress messages and statuses from BLAST are
 * forwarded to the caller's output handler, tagged with the calling algorithm. A missing database
 * path fails fast with a warning exception. Any failure during the run, including a fatal
 * exception recorded in the result, is wrapped in AlgoException.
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
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.Arrays;

public final class StructureBlast
{
	private String databasePath;

	public StructureBlast(final String databasePath)
	{
		this.databasePath = databasePath;
	}

	public BlastResult blast(final Sequence sequence, final ApplicationContext context, final Activity activity, final OutputHandler handler, final Algo algo) throws AlgoException
	{
		// Checked before the try block, so this warning reaches the caller as is instead of being
		// wrapped.
		if (databasePath == null)
		{
			throw new AlgoWarningException("No suitable PDB BLAST database found.");
		}
		final LocalBlastParameters lbp = new StructureBlastParameters();
		final LocalBlast blast = BlastFactory.getInstance().getLocalBlast(BlastProgram.blastp);

		blast.setParameters(lbp);
		blast.setQueryObjects(Arrays.asList(sequence));
		blast.setBlastDbPath(databasePath);

		// Adapts BLAST's single-argument callbacks to OutputHandler, which also takes the
		// algorithm.
		final BlastOutputHandler blastOutputHandler = new BlastOutputHandler()
		{

			@Override
			public void postMessage(final String msg)
			{
				handler.postMessage(msg, algo);
			}

			@Override
			public void postStatus(final String msg)
			{
				handler.postStatus(msg, algo);
			}
		};

		try
		{
			final BlastResult result = blast.blast(context, activity, blastOutputHandler);
			// A run can return a result that carries a fatal exception instead of throwing;
			// rethrowing it here lets the catch below wrap it.
			if(result.getFatalException() != null)
			{
				throw result.getFatalException();
			}
			return result;
		}
		catch(Exception e)
		{
			// Every exception from the run, an AlgoException included, ends up wrapped in a new
			// AlgoException.
			throw new AlgoException(e);
		}
	}
}
