/*
 * Holds one list of CltResultDataOperationsListFile entries as the result of a file-listing
 * operation. The no-argument constructor delegates to the list constructor with a new empty
 * ArrayList, so a default result has an empty list rather than null. The list constructor and the
 * setter store whatever list they receive, including null. Equality, hash code and toString all
 * look only at that list.
 */
package com.zalvevio.api.clc.commands.direct.model.cltapi.dataoperations;

import java.util.ArrayList;
import java.util.List;

public class CltResultDataOperationsListFiles
{
	
	private List<CltResultDataOperationsListFile> cltResultDataOperationsListFile;

	public CltResultDataOperationsListFiles()
	{
		this(new ArrayList<CltResultDataOperationsListFile>());
	}

	public CltResultDataOperationsListFiles(List<CltResultDataOperationsListFile> cltResultDataOperationsListFile)
	{
		this.cltResultDataOperationsListFile = cltResultDataOperationsListFile;
	}
	

	/**
	 * The returned list is the live field, so callers that modify it change this object's equality
	 * and hash.
	 */
	public List<CltResultDataOperationsListFile> getCltResultDataOperationsListFile()
	{
		return cltResultDataOperationsListFile;
	}

	public void setCltResultDataOperationsListFile(
			List<CltResultDataOperationsListFile> cltResultDataOperationsListFile)
	{
		this.cltResultDataOperationsListFile = cltResultDataOperationsListFile;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// For a null list the hash is 31; otherwise it is 31 plus the list's hash.
		result = prime
				* result
				+ ((cltResultDataOperationsListFile == null) ? 0
						: cltResultDataOperationsListFile.hashCode());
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
		CltResultDataOperationsListFiles other = (CltResultDataOperationsListFiles) obj;
		if (cltResultDataOperationsListFile == null)
		{
			if (other.cltResultDataOperationsListFile != null)
				return false;
		} else if (!cltResultDataOperationsListFile
				.equals(other.cltResultDataOperationsListFile))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "CltResultDataOperationsListFiles [cltResultDataOperationsListFile="
				+ cltResultDataOperationsListFile + "]";
	}
	
	

}
