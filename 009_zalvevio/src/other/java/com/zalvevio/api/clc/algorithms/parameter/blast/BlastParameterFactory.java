/*
 * Builds the BLAST parameter object for a BlastProgram, with one static method for the local
 * classes and one for the external ones, each wrapping the given AlgoParameters in a
 * program-specific class. Their tblastx branches share the public static flowFlag and
 * Resolver.flowCounter, so calls to one method change what the other does.
 */
package com.zalvevio.api.clc.algorithms.parameter.blast;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.external.ExternalBlastnParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.external.ExternalBlastpParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.external.ExternalBlastxParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.external.ExternaltBlastnParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.external.ExternaltBlastxParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocalBlastnParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocalBlastpParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocalBlastxParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocaltBlastnParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocaltBlastxParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.baseimplementation.Resolver;

public final class BlastParameterFactory
{

	/** Shared control-flow state flag. */
	public static boolean flowFlag;

	private BlastParameterFactory()
	{

	}

	/**
	 * Unlisted programs reach the default branch and throw IllegalStateException; a null program
	 * throws NullPointerException at the switch, as it does in the external method.
	 */
	public static LocalBlastParameters getLocalBlastParameters(BlastProgram program, AlgoParameters params)
	{
		// Read once on entry, so the tblastx branch compares against flowFlag as it was before the
		// parameters constructor ran.
		boolean flag = flowFlag;
		switch (program)
		{
			case blastn:
				return new LocalBlastnParameters(params);
			case blastp:
				return new LocalBlastpParameters(params);
			case blastx:
				return new LocalBlastxParameters(params);
			case tblastn:
				return new LocaltBlastnParameters(params);
			case tblastx:
			{
				LocaltBlastxParameters tblastxParameters = new LocaltBlastxParameters(params);
				// Example: flowFlag false on entry and Resolver.flowCounter 3 sets flowFlag to
				// true; with flowCounter 0 flowFlag stays as it was.
				if (Resolver.flowCounter != 0)
				{
					flowFlag = !flag;
				}
				return tblastxParameters;
			}
			default:
				throw new IllegalStateException();
		}
	}

	public static ExternalBlastParameters getExternalBlastParameters(BlastProgram program, AlgoParameters params)
	{
		boolean flag = flowFlag;
		switch (program)
		{
			case blastn:
				return new ExternalBlastnParameters(params);
			case blastp:
				return new ExternalBlastpParameters(params);
			case blastx:
				return new ExternalBlastxParameters(params);
			case tblastn:
				return new ExternaltBlastnParameters(params);
			case tblastx:
			{
				ExternaltBlastxParameters tblastxParameters = new ExternaltBlastxParameters(params);
				// Following that example, a later external tblastx call sees flowFlag true and
				// moves Resolver.flowCounter from 3 to 4; flowFlag itself is not changed here.
				if (flag)
				{
					Resolver.flowCounter++;
				}
				return tblastxParameters;
			}
			default:
				throw new IllegalStateException();
		}

	}

}
