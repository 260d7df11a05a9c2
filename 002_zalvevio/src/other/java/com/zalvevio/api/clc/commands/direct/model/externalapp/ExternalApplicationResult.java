/*
 * Carries what ExternalApplicationExecuter.executeExternalApplicationNonDistributed returns: the
 * CommandLineExecuterMasterOutput of the run and a list of AlgoOutputPosting log entries. The
 * no-argument constructor fills both with new empty objects, while the two-argument one stores
 * whatever is passed, nulls included. equals and hashCode compare both fields with null-safe
 * checks, and toString prints them.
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
		this(new CommandLineExecuterMasterOutput(), new ArrayList<AlgoOutputPosting>());
	}
	
	/**
	 * Keeps the references passed in; the list is not copied, so the caller and this object share
	 * it.
	 */
	public ExternalApplicationResult(
			CommandLineExecuterMasterOutput externalAppMasterOutput,
			List<AlgoOutputPosting> algoLogPostings)
	{
		super();
		this.externalAppMasterOutput = externalAppMasterOutput;
		this.algoLogPostings = algoLogPostings;
	}

	public CommandLineExecuterMasterOutput getExternalAppMasterOutput()
	{
		return externalAppMasterOutput;
	}

	public void setExternalAppMasterOutput(
			CommandLineExecuterMasterOutput externalAppMasterOutput)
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
		// algoLogPostings is hashed first, then the master output. With both null the result is
		// 31*(31*1+0)+0 = 961. With an empty postings list (hash 1) and a null output it is
		// 31*(31+1) = 992.
		result = prime * result
				+ ((algoLogPostings == null) ? 0 : algoLogPostings.hashCode());
		result = prime
				* result
				+ ((externalAppMasterOutput == null) ? 0
						: externalAppMasterOutput.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		ExternalApplicationResult other = (ExternalApplicationResult) obj;
		// Each field is null-checked before equals is called on it, so two results with null in
		// the same field still compare equal.
		if (algoLogPostings == null)
		{
			if (other.algoLogPostings != null) { return false; }
		}
		else if (!algoLogPostings.equals(other.algoLogPostings)) { return false; }
		if (externalAppMasterOutput == null)
		{
			if (other.externalAppMasterOutput != null) { return false; }
		}
		else if (!externalAppMasterOutput.equals(other.externalAppMasterOutput)) { return false; }
		return true;
	}

	@Override
	public String toString()
	{
		return "ExternalApplicationResult [externalAppMasterOutput="
				+ externalAppMasterOutput + ", algoLogPostings="
				+ algoLogPostings + "]";
	}
}
