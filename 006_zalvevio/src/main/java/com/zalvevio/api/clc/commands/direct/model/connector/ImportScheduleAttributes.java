/*
 * Bundles what is needed to schedule an import: a destination given as a ClcUrlParameter, a
 * JobScheduleType and a connector id string. The no-argument constructor fills all three fields
 * with newly built objects, so a default instance has no null fields. The full constructor and the
 * setters accept null. Equality and hash code cover all three fields, checked in the order
 * connector id, destination, schedule type.
 */
package com.zalvevio.api.clc.commands.direct.model.connector;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.schedule.JobScheduleType;

public class ImportScheduleAttributes
{
	
	
	private ClcUrlParameter importDestination;
	private JobScheduleType importScheduleType;
	private String connectorId;
	
	
	public ImportScheduleAttributes(ClcUrlParameter importDestination,
			JobScheduleType importScheduleType, String connectorId)
	{
		this.importDestination = importDestination;
		this.importScheduleType = importScheduleType;
		this.connectorId = connectorId;
	}
	
	public ImportScheduleAttributes()
	{
		// Uses the default constructors of ClcUrlParameter and JobScheduleType, so the defaults
		// depend on those types.
		this(new ClcUrlParameter(), new JobScheduleType(), "");
	}

	public ClcUrlParameter getImportDestination()
	{
		return importDestination;
	}


	public void setImportDestination(ClcUrlParameter importDestination)
	{
		this.importDestination = importDestination;
	}

	public JobScheduleType getImportScheduleType()
	{
		return importScheduleType;
	}


	public void setImportScheduleType(JobScheduleType importScheduleType)
	{
		this.importScheduleType = importScheduleType;
	}


	public String getConnectorId()
	{
		return connectorId;
	}


	public void setConnectorId(String connectorId)
	{
		this.connectorId = connectorId;
	}


	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// The connector id goes in first, then the destination, then the schedule type. With all
		// three null the result is 31 * (31 * (31 * 1 + 0) + 0) + 0 = 29791.
		result = prime * result
				+ ((connectorId == null) ? 0 : connectorId.hashCode());
		result = prime
				* result
				+ ((importDestination == null) ? 0 : importDestination
						.hashCode());
		result = prime
				* result
				+ ((importScheduleType == null) ? 0 : importScheduleType
						.hashCode());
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
		ImportScheduleAttributes other = (ImportScheduleAttributes) obj;
		// Stops at the first field that differs. A null field matches only null on the other side.
		if (connectorId == null)
		{
			if (other.connectorId != null)
				return false;
		} else if (!connectorId.equals(other.connectorId))
			return false;
		// How destinations and schedule types compare depends on how ClcUrlParameter and
		// JobScheduleType define equals.
		if (importDestination == null)
		{
			if (other.importDestination != null)
				return false;
		} else if (!importDestination.equals(other.importDestination))
			return false;
		if (importScheduleType == null)
		{
			if (other.importScheduleType != null)
				return false;
		} else if (!importScheduleType.equals(other.importScheduleType))
			return false;
		return true;
	}


	@Override
	public String toString()
	{
		return "ImportScheduleAttributes [importDestination="
				+ importDestination + ", importScheduleType="
				+ importScheduleType + ", connectorId=" + connectorId + "]";
	}
	
	
}
