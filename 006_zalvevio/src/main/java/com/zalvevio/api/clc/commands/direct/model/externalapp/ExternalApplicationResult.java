/*
 * Carries the outcome of running an external application: the command-line master output together
 * with the AlgoOutputPosting log entries collected for it. The no-argument constructor builds a
 * new CommandLineExecuterMasterOutput and an empty list, so neither field starts null. The other
 * constructor and the setters store whatever they receive, null included. Equality and hash code
 * cover both fields.
 */
package com.zalvevio.api.clc.commands.direct.model.externalapp;

import com.zalvevio.client.thin.model.command.algo.AlgoOutputPosting;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterOutput;

import java.util.ArrayList;
import java.util.List;

public class ExternalApplicationResult
{
	private CommandLineExecuterMasterOutput externalAppMasterOutput;
	private List<AlgoOutputPosting> algoLogPostings;

	public ExternalApplicationResult()
	{
		// Each default instance owns a fresh output object and list, so postings added to one
		// instance are not seen by another.
		this(new CommandLineExecuterMasterOutput(), new ArrayList<AlgoOutputPosting>());
	}

	public ExternalApplicationResult(CommandLineExecuterMasterOutput externalAppMasterOutput,
			List<AlgoOutputPosting> algoLogPostings)
	{
		this.externalAppMasterOutput = externalAppMasterOutput;
		this.algoLogPostings = algoLogPostings;
	}

	public CommandLineExecuterMasterOutput getExternalAppMasterOutput()
	{
		return externalAppMasterOutput;
	}

	public void setExternalAppMasterOutput(CommandLineExecuterMasterOutput externalAppMasterOutput)
	{
		this.externalAppMasterOutput = externalAppMasterOutput;
	}

	public List<AlgoOutputPosting> getAlgoLogPostings()
	{
		return algoLogPostings;
	}

	public void setAlgoLogPostings(List<AlgoOutputPosting> algoLogPostings)
	{
		this.algoLogPostings = algoLogPostings;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// The postings are mixed in before the master output, the reverse of the field order. With
		// both null the hash is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((algoLogPostings == null) ? 0 : algoLogPostings.hashCode());
		result = prime * result + ((externalAppMasterOutput == null) ? 0 : externalAppMasterOutput.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExternalApplicationResult other = (ExternalApplicationResult) obj;
		// Compares the postings lists first and returns false on the first mismatch. A null field
		// matches only null.
		if (algoLogPostings == null)
		{
			if (other.algoLogPostings != null)
				return false;
		} else if (!algoLogPostings.equals(other.algoLogPostings))
			return false;
		if (externalAppMasterOutput == null)
		{
			if (other.externalAppMasterOutput != null)
				return false;
		} else if (!externalAppMasterOutput.equals(other.externalAppMasterOutput))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "ExternalApplicationResult [externalAppMasterOutput=" + externalAppMasterOutput + ", algoLogPostings="
				+ algoLogPostings + "]";
	}

}
