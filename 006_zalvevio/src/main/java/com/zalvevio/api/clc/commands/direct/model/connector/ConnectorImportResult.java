/*
 * Pairs the parameters that an import produced with the ThinExceptions raised during that import,
 * so one value carries both successes and failures. The no-argument constructor starts both lists
 * empty and non-null. Either list can later be set to null through the two-argument constructor or
 * a setter. Equality requires both lists to match, and the hash mixes both.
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

	public ConnectorImportResult(List<ClcUrlParameter> importResults,
			List<ThinException> importExceptions)
	{
		this.importResults = importResults;
		this.importExceptions = importExceptions;
	}
	
	public ConnectorImportResult()
	{
		// Both lists are new per instance, so callers can append results and exceptions without
		// sharing state.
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
		// Exceptions are mixed in first and results second. With both fields null the result is 31
		// * (31 * 1 + 0) + 0 = 961.
		result = prime
				* result
				+ ((importExceptions == null) ? 0 : importExceptions.hashCode());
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
		ConnectorImportResult other = (ConnectorImportResult) obj;
		// Compares the exception lists before the result lists. A null field is equal only to a
		// null field on the other object.
		if (importExceptions == null)
		{
			if (other.importExceptions != null)
				return false;
		} else if (!importExceptions.equals(other.importExceptions))
			return false;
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
		return "ConnectorImportResult [importResults=" + importResults
				+ ", importExceptions=" + importExceptions + "]";
	}
	
	
	
	
	
}
