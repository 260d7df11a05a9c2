/*
 * Runs a BLAST search through an external BLAST service. calculate reads the chosen program from
 * the parameters and gets the matching ExternalBlast from BlastFactory. It hands that object the
 * program's own parameter set and every input object as a query, then runs it while relaying its
 * messages and status to the OutputHandler. A premature-stop reason is wrapped with lineSplit and
 * posted line by line, and BlastAlgoTools then finishes the result with a failed flag. lineSplit
 * and getSpaceString are static helpers that LocalBlastAlgo also uses for the same failure
 * message.
 */
package com.zalvevio.plugins.blast.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastFactory;
import com.zalvevio.api.base.algorithm.blast.BlastOutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.base.algorithm.blast.ExternalBlast;
import com.zalvevio.api.base.algorithm.blast.parameters.ExternalBlastProgramAlgoParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalBlastParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.parameter.blast.BlastParameterFactory;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.List;

@NonExclusive(minThreads = 1, maxThreads = 1)
public final class ExternalBlastAlgo extends Algo
{
	private final static String ID = "blast_ncbi";
	private static final double VERSION = 1.1;
	public static long algoVersionUID = 0;

	public ExternalBlastAlgo(ApplicationContext applicationContext)
	{
		super(applicationContext);
	}

	@Override
	public void calculate(final OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException
	{
		try
		{
			final ExternalBlastProgramAlgoParameters externalBlastAlgoParameters = new ExternalBlastProgramAlgoParameters(getParameters());
			BlastProgram blastProgram = externalBlastAlgoParameters.getBlastProgram();
			final ExternalBlast blast = BlastFactory.getInstance().getExternalBlast(blastProgram);
			ExternalBlastParameters externalBlastParameters = BlastParameterFactory.getExternalBlastParameters(blastProgram, getParameters());
			blast.setParameters(externalBlastParameters);

			// All inputs are read into a list before the search, so the queries reach the BLAST
			// object in a single call.
			KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();

			List<ClcObject> queryObjects = new ArrayList<>();
			while (inputObjectsIterator.hasNext())
			{
				ClcObject next = inputObjectsIterator.next();
				queryObjects.add(next);
			}
			blast.setQueryObjects(queryObjects);

			try
			{
				// Adapter that forwards BLAST progress text to the algorithm's handler, tagged
				// with this algo as the source.
				BlastOutputHandler blastOutputHandler = new BlastOutputHandler()
				{
					@Override
					public void postMessage(String msg)
					{
						handler.postMessage(msg, ExternalBlastAlgo.this);
					}

					@Override
					public void postStatus(String msg)
					{
						handler.postStatus(msg, ExternalBlastAlgo.this);
					}
				};
				BlastResult blastResult = blast.blast(getApplicationContext(), getActivity(), blastOutputHandler);
				String reasonForPrematureStop = blastResult.getReasonForPrematureStop();
				// A fatal exception or a premature-stop reason marks the run as failed; either one
				// alone is enough.
				boolean failed = false;

				Exception fatalException = blastResult.getFatalException();
				if (fatalException != null)
					failed = true;

				if (reasonForPrematureStop != null)
				{
					failed = true;

					// Wrapped to 80 columns with no indent; only when this yields lines is the log
					// hint added to the message.
					ArrayList<String> desc = lineSplit(reasonForPrematureStop, 80, 0, false);
					String seeLog = "";
					if (desc.size() > 0)
						seeLog = "See log for details!";

					handler.postMessage("BLAST Failed. " + seeLog, this);
					for (String line : desc)
					{
						handler.postStatus(line, this);
					}
				}

				// Runs before the fatal exception is rethrown, so the result is finished with
				// failed set to true even when the run ends in an exception.
				BlastAlgoTools.finishExternalBlastResult(handler, blastResult, this, failed);

				// A rethrown InterruptedException or AlgoException passes through unchanged; any
				// other exception is wrapped in an AlgoException by the outer catch.
				if (fatalException != null)
					throw fatalException;
			}
			catch (InterruptedException ie)
			{
				throw ie;
			}
		}
		catch (InterruptedException ie)
		{
			throw ie;
		}
		catch (AlgoException ae)
		{
			throw ae;
		}
		catch (Exception e)
		{
			throw new AlgoException(e);
		}

	}

	/**
	 * Builds a string of len spaces one at a time; a zero or negative len gives an empty string.
	 */
	public static String getSpaceString(int len)
	{
		String res = "";
		while (res.length() < len)
			res += " ";
		return res;
	}

	/**
	 * Platform line separator, appended to every line lineSplit returns and subtracted from the
	 * usable width.
	 */
	static String nl = Platform.getLineSeparator();

	// Wraps the line into pieces that fit in len characters, breaking at spaces where possible
	public static ArrayList<String> lineSplit(String line, int len, int spacing, boolean doPrepend)
	{
		String space = getSpaceString(spacing);

		ArrayList<String> res = new ArrayList<>();
		String prepend = "";

		if (line.length() > len)
		{
			// The width shrinks by the length of prepend, indent and separator; with spacing 0 and
			// a one-character separator, 80 becomes 79.
			len = len - new String(prepend + space + nl).length();
			while (line.length() > 0)
			{
				// lastI is the cut just after the last space in the first len characters; a cut at
				// or before position 5 is ignored and the piece is cut hard at len. Example with
				// len 79: a 100-character line whose last space in that range is at index 60 gives
				// a 61-character piece, then the 39-character rest as a second piece.
				int lastI = 5;
				if (line.length() > len)
					lastI = line.substring(0, len).lastIndexOf(" ") + 1;
				String tmp;
				// A rest exactly len long keeps lastI at 5 and falls to the hard cut, which then
				// takes the whole rest.
				if (line.length() < len)
					tmp = line;
				else if (lastI > 5)
					tmp = line.substring(0, lastI);
				else
				{
					tmp = line.substring(0, Math.min(len, line.length()));
				}
				line = line.substring(tmp.length());
				res.add(prepend + space + tmp + nl);
				// With doPrepend, every piece after the first gets two extra spaces of indent.
				if (doPrepend)
					prepend = "  ";
			}
		}
		else
			res.add(space + line + nl);
		return res;
	}

	@Override
	public String getName()
	{
		return "BLAST at NCBI";
	}

	@Override
	public AlgoParameters createNewDefaultParameterObject()
	{
		AlgoParameters algoParameters = super.createNewDefaultParameterObject();

		// Sets the program-choice defaults, then the defaults of each BlastProgram's own parameter
		// set, so one parameter object holds settings for all programs.
		new ExternalBlastProgramAlgoParameters(algoParameters).setToDefault();

		BlastProgram[] values = BlastProgram.values();
		for (int i = 0; i < values.length; i++)
		{
			BlastProgram bp = values[i];
			BlastParameterFactory.getExternalBlastParameters(bp, algoParameters).setToDefault();
		}
		return algoParameters;
	}


	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters)
	{
		return new ExternalBlastProgramAlgoParameters(parameters);
	}

	@Override
	public String getClassKey()
	{
		return ID;
	}

	@Override
	public double getVersion()
	{
		return VERSION;
	}

}
