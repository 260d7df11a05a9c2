/*
 * Wraps a list of ConnectorImportResult values and is the return type of
 * IConnectorAutoImportApi.connectorAutoImport. Equality, hashing and toString all delegate to that
 * list, and the list is held by reference, not copied.
 */
package com.zalvevio.api.clc.commands.direct.model.connector;

import java.util.ArrayList;
import java.util.List;

public class ConnectorImportResults
{

	private List<ConnectorImportResult> importResults;

	public ConnectorImportResults(List<ConnectorImportResult> importResults)
	{
		super();
		this.importResults = importResults;
	}
	
	
	public ConnectorImportResults()
	{
		// Starts with an empty ArrayList so results can be appended through getImportResults().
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
		// A null list hashes as 31*1+0 = 31; otherwise the hash is 31 plus the list's own hash.
		result = prime * result + ((importResults == null) ? 0 : importResults.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		ConnectorImportResults other = (ConnectorImportResults) obj;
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
		return "ConnectorImportResults [importResults=" + importResults + "]";
	}
}
