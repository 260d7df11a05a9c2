/*
 * Pairs a list of ClcUrlParameter import results with a list of ThinException errors, so one
 * result can carry successes and failures together. ConnectorImportResults collects these in its
 * own list. Equality, hashing and toString all use both lists.
 */
package com.zalvevio.api.clc.commands.direct.model.connector;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.util.ArrayList;
import java.util.List;

public class ConnectorImportResult
{
	private List<ClcUrlParameter> importResults;
	private List<ThinException> importExceptions;

	/**
	 * Stores the given lists by reference without copying, so later changes the caller makes to
	 * them show through the getters.
	 */
	public ConnectorImportResult(
			List<ClcUrlParameter> importResults, 
			List<ThinException> importExceptions)
	{
		super();
		this.importResults = importResults;
		this.importExceptions = importExceptions;
	}
	
	public ConnectorImportResult()
	{
		// Starts with two empty mutable ArrayLists, so callers can add entries through
		// getImportResults() and getImportExceptions() directly.
		this(new ArrayList<ClcUrlParameter>(), new ArrayList<ThinException>());
	}
	
	public List<ClcUrlParameter> getImportResults()
	{
		return importResults;
	}

	public void setImportResults(List<ClcUrlParameter> importResults)
	{
		this.importResults = importResults;
	}

	public List<ThinException> getImportExceptions()
	{
		return importExceptions;
	}

	public void setImportExceptions(List<ThinException> importExceptions)
	{
		this.importExceptions = importExceptions;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null list counts as 0; with both lists null the hash is 31*(31*1+0)+0 = 961.
		result = prime * result + ((importExceptions == null) ? 0 : importExceptions.hashCode());
		result = prime * result + ((importResults == null) ? 0 : importResults.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		// Requires the exact same class, so a subclass instance never equals a plain
		// ConnectorImportResult.
		if (getClass() != obj.getClass()) { return false; }
		ConnectorImportResult other = (ConnectorImportResult) obj;
		if (importExceptions == null)
		{
			if (other.importExceptions != null) { return false; }
		}
		else if (!importExceptions.equals(other.importExceptions)) { return false; }
		if (importResults == null)
		{
			if (other.importResults != null) { return false; }
		}
		else if (!importResults.equals(other.importResults)) { return false; }
		return true;
	}

	@Override
	public String toString()
	{
		return "ConnectorImportResult [importResults=" + importResults
				+ ", importExceptions=" + importExceptions + "]";
	}
}
