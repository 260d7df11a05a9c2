/*
 * Wraps one list of CltResultDataOperationsHistory entries so that a history result can be passed
 * around, compared and printed as a single value. The no-argument constructor hands a new empty
 * ArrayList to the list constructor, so a default instance starts with an empty list rather than
 * null. The list constructor and the setter can still store null. Equality and hash code depend
 * only on that list, so wrappers holding equal elements in the same order are equal.
 */
package com.zalvevio.api.clc.commands.direct.model.cltapi.dataoperations;

import java.util.ArrayList;
import java.util.List;

public class CltResultDataOperationsHistories
{
	
	
	private List<CltResultDataOperationsHistory> cltResultDataOperationsHistories;
	
	public CltResultDataOperationsHistories(List<CltResultDataOperationsHistory> cltResultDataOperationsHistories)
	{
		this.cltResultDataOperationsHistories = cltResultDataOperationsHistories;
	}

	public CltResultDataOperationsHistories()
	{
		// Each default instance gets its own list, so filling one instance never changes another.
		this(new ArrayList<CltResultDataOperationsHistory>());
	}

	/**
	 * Returns the stored list itself, so a caller that adds to it changes this object's contents
	 * and hash code.
	 */
	public List<CltResultDataOperationsHistory> getCltResultDataOperationsHistories()
	{
		return cltResultDataOperationsHistories;
	}

	public void setCltResultDataOperationsHistories(
			List<CltResultDataOperationsHistory> cltResultDataOperationsHistories)
	{
		this.cltResultDataOperationsHistories = cltResultDataOperationsHistories;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null list gives 31 * 1 + 0 = 31; otherwise the result is 31 plus the list's own hash.
		result = prime
				* result
				+ ((cltResultDataOperationsHistories == null) ? 0
						: cltResultDataOperationsHistories.hashCode());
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
		CltResultDataOperationsHistories other = (CltResultDataOperationsHistories) obj;
		if (cltResultDataOperationsHistories == null)
		{
			if (other.cltResultDataOperationsHistories != null)
				return false;
		} else if (!cltResultDataOperationsHistories
				.equals(other.cltResultDataOperationsHistories))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "CltResultDataOperationsHistories [cltResultDataOperationsHistories="
				+ cltResultDataOperationsHistories + "]";
	}
	
	

	
	
}
