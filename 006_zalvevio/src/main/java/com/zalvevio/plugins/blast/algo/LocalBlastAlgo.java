/*
 * Runs a local BLAST search with the same flow as the external one, but against a local target.
 * calculate gathers the inputs as queries and validates the chosen program's parameters, stopping
 * with an AlgoException that lists the problems. It then picks the target: a stored database path,
 * a single BlastDb given as subject, or the subject objects themselves. checkInputParameters must
 * pass first; it requires either a database location and name or a non-empty subject list, never
 * both. The run, failure reporting and finishing then mirror ExternalBlastAlgo, ending in
 * BlastAlgoTools.finishLocalBlastResult.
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
import com.zalvevio.api.base.algorithm.blast.LocalBlast;
import com.zalvevio.api.base.algorithm.blast.parameters.LocalBlastProgramAlgoParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.clc.algorithms.blast3.LocalBlastWithDB;
import com.zalvevio.api.clc.algorithms.parameter.blast.BlastParameterFactory;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastDb;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.plugins.blast.parameters.BlastParameterValidator;

import java.util.ArrayList;
import java.util.List;

@Exclusive
public final class LocalBlastAlgo extends Algo
{
	private final static String ID = "blast";
	private static final double VERSION = 1.2;
	public static long algoVersionUID = 0;

	public LocalBlastAlgo(ApplicationContext applicationContext)
	{
		super(applicationContext);
	}

	@Override
	public void calculate(final OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException
	{
		KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();

		// Presized from the iterator's element count; every input becomes a query.
		List<ClcObject> queryObjects = new ArrayList<>(inputObjectsIterator.getElementCount());
		while (inputObjectsIterator.hasNext())
			queryObjects.add(inputObjectsIterator.next());

		final LocalBlastProgramAlgoParameters localBlastAlgoParameters = new LocalBlastProgramAlgoParameters(getParameters(), getApplicationContext());
		BlastProgram blastProgram = localBlastAlgoParameters.getBlastProgram();

		LocalBlastParameters localBlastParameters = BlastParameterFactory.getLocalBlastParameters(blastProgram, getParameters());

		// Validation runs before any BLAST object is made, so invalid settings fail without
		// starting a search.
		List<String> problems = BlastParameterValidator.validate(localBlastParameters, blastProgram);
		if (!problems.isEmpty())
		{
			String asString = StringTools.asString(problems, 5, 10);
			throw new AlgoException(asString);
		}


		LocalBlast blast = BlastFactory.getInstance().getLocalBlast(blastProgram);

		blast.setParameters(localBlastParameters);
		blast.setQueryObjects(queryObjects);

		List<ClcObject> subject = localBlastAlgoParameters.getSubject();
		// subject must be non-null here, since isEmpty is called on it inside the check.
		checkInputParameters(localBlastAlgoParameters, subject);

		String blastDbPath = localBlastAlgoParameters.getBlastDbPathNoExtension();
		// A stored database path is used as the target when present; otherwise the subject objects
		// are.
		if (blastDbPath == null)
		{
			// The cast requires the LocalBlast from BlastFactory to be a LocalBlastWithDB; any
			// other type would throw ClassCastException.
			if (subject.size() == 1 && subject.get(0) instanceof BlastDb)
			{
				// A single BLAST database as subject is searched directly
				((LocalBlastWithDB)blast).setSubjectDatabase((BlastDb)subject.get(0));
			}
			else
				blast.setSubjectObjects(subject);
		}
		else
			blast.setBlastDbPath(blastDbPath);

		if (subject != null && subject.size() > 0)
		{
			// Writes the name into the shared parameter object through a fresh interpreter, after
			// the check, so checkInputParameters did not see this value.
			LocalBlastProgramAlgoParameters algoParameters = new LocalBlastProgramAlgoParameters(getParameters(), getApplicationContext());
			algoParameters.setBlastDbName("Created on the fly");
		}

		try
		{

			BlastOutputHandler blastOutputHandler = new BlastOutputHandler()
			{

				@Override
				public void postMessage(String msg)
				{
					handler.postMessage(msg, LocalBlastAlgo.this);
				}

				@Override
				public void postStatus(String msg)
				{
					handler.postStatus(msg, LocalBlastAlgo.this);
				}
			};

			BlastResult blastResult = blast.blast(getApplicationContext(), getActivity(), blastOutputHandler);
			String reasonForPrematureStop = blastResult.getReasonForPrematureStop();

			Exception fatalException = blastResult.getFatalException();
			boolean failed = false;

			if (fatalException != null)
				failed = true;

			// Same failure handling as ExternalBlastAlgo: the reason is wrapped at 80 columns and
			// each line is posted as status.
			if (reasonForPrematureStop != null)
			{
				failed = true;

				ArrayList<String> desc = ExternalBlastAlgo.lineSplit(reasonForPrematureStop, 80, 0, false);
				String seeLog = "";
				if (desc.size() > 0)
					seeLog = "See log for details!";

				handler.postMessage("BLAST Failed. " + seeLog, this);
				for (String line : desc)
				{
					handler.postStatus(line, this);
				}
			}

			// Called before a fatal exception is rethrown, so the result is finished even then,
			// flagged as failed.
			BlastAlgoTools.finishLocalBlastResult(handler, blastResult, this, failed);

			if (fatalException != null)
				throw fatalException;
		}
		catch (AlgoException ae)
		{
			// AlgoException and InterruptedException pass through unchanged, including a fatal
			// exception of those types; anything else is wrapped.
			throw ae;
		}
		catch (InterruptedException ie)
		{
			throw ie;
		}
		catch (Exception e)
		{
			throw new AlgoException(e);
		}
	}

	/**
	 * An empty subject needs a non-null location and a non-empty name, so a location with a blank
	 * name fails. A non-empty subject needs no location and a blank name. Both errors use the same
	 * message.
	 */
	private void checkInputParameters(LocalBlastProgramAlgoParameters localBlastAlgoParameters, List<ClcObject> subject) throws AlgoException
	{
		String message = "Either (dbpath and dbname) or subject must be specified - not both";

		ClcFileUrl blastDbLocation = localBlastAlgoParameters.getBlastDbLocation();
		String blastDbName = localBlastAlgoParameters.getBlastDbName();

		if (subject.isEmpty())
		{
			if (blastDbLocation == null || StringTools.isEmptyOrNull(blastDbName))
				throw new AlgoException(message);
		}
		else
		{
			if (blastDbLocation != null || StringTools.isNotEmpty(blastDbName))
				throw new AlgoException(message);
		}
	}

	@Override
	public String getName()
	{
		return "BLAST";
	}

	@Override
	public AlgoParameters createNewDefaultParameterObject()
	{
		AlgoParameters algoParameters = super.createNewDefaultParameterObject();

		// Defaults for the program choice and then for each BlastProgram's own local parameter
		// set.
		new LocalBlastProgramAlgoParameters(algoParameters, getApplicationContext()).setToDefault();

		BlastProgram[] values = BlastProgram.values();
		for (int i = 0; i < values.length; i++)
		{
			BlastProgram bp = values[i];
			BlastParameterFactory.getLocalBlastParameters(bp, algoParameters).setToDefault();
		}
		return algoParameters;
	}


	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters)
	{
		return new LocalBlastProgramAlgoParameters(parameters, getApplicationContext());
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
