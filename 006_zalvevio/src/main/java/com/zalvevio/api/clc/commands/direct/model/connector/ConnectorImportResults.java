/*
 * Collects several ConnectorImportResult values in one list, for example one per import run.
 * Equality compares the lists element by element, so it depends on ConnectorImportResult.equals,
 * which checks both of its lists.
 */
package com.zalvevio.api.clc.commands.direct.model.connector;

import java.util.ArrayList;
import java.util.List;

public class ConnectorImportResults
{
	
	private List<ConnectorImportResult> importResults;
	
	public ConnectorImportResults(List<ConnectorImportResult> importResults)
	{
		this.importResults = importResults;
	}
	
	
	public ConnectorImportResults()
	{
		// A default instance holds its own empty list, not null.
		this(new ArrayList<ConnectorImportResult>());
	}


	public List<ConnectorImportResult> getImportResults()
	{
		return importResults;
	}


	public void setImportResults(List<ConnectorImportResult> importResults)
	{
		this.importResults = importResults;
	}


	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null list hashes to 31; otherwise the result is 31 plus the list's hash.
		result = prime * result
				+ ((importResults == null) ? 0 : importResults.hashCode());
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
		ConnectorImportResults other = (ConnectorImportResults) obj;
		if (importResults == null)
		{
			if (other.importResults != null)
				return false;
		} else if (!importResults.equals(other.importResults))
			return false;
		return true;
	}


	@Override
	public String toString()
	{
		return "ConnectorImportResults [importResults=" + importResults + "]";
	}
 
	
	
	
	
}
