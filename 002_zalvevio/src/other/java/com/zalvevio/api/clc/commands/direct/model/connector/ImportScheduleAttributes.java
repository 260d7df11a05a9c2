/*
 * Bundles what defines a connector's scheduled import: the ClcUrlParameter destination, the
 * JobScheduleType and the connector id.
 * IConnectorAutoImportApi.connectorAutoImportScheduleAttributes takes one as its source and
 * returns one, and a ScheduleAttributesOperation chooses the action. Two instances are equal only
 * when id, destination and schedule type all match.
 */
package com.zalvevio.api.clc.commands.direct.model.connector;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.schedule.JobScheduleType;

public class ImportScheduleAttributes
{
	private ClcUrlParameter importDestination;
	private JobScheduleType importScheduleType;
	private String connectorId;

	/**
	 * Stores the arguments as given; null is accepted for any field, and equals and hashCode
	 * handle it.
	 */
	public ImportScheduleAttributes(ClcUrlParameter importDestination,
			JobScheduleType importScheduleType, String connectorId)
	{
		super();
		this.importDestination = importDestination;
		this.importScheduleType = importScheduleType;
		this.connectorId = connectorId;
	}
	
	/**
	 * Defaults to a fresh ClcUrlParameter, a fresh JobScheduleType and an empty connector id
	 * rather than nulls, so the getters return non-null values until a setter replaces them.
	 */
	public ImportScheduleAttributes() {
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
		// Fields are folded in the order connectorId, importDestination, importScheduleType.
		// Reordering them changes the hash values but not equality. With all three null the result
		// is 31*(31*(31+0)+0)+0 = 29791.
		result = prime * result + ((connectorId == null) ? 0 : connectorId.hashCode());
		result = prime * result + ((importDestination == null) ? 0 : importDestination.hashCode());
		result = prime * result + ((importScheduleType == null) ? 0 : importScheduleType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		// Each field is compared null-safely, so an instance with a null id equals another only if
		// that one's id is null too.
		ImportScheduleAttributes other = (ImportScheduleAttributes) obj;
		if (connectorId == null)
		{
			if (other.connectorId != null) { return false; }
		}
		else if (!connectorId.equals(other.connectorId)) { return false; }
		if (importDestination == null)
		{
			if (other.importDestination != null) { return false; }
		}
		else if (!importDestination.equals(other.importDestination)) { return false; }
		if (importScheduleType == null)
		{
			if (other.importScheduleType != null) { return false; }
		}
		else if (!importScheduleType.equals(other.importScheduleType)) { return false; }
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
