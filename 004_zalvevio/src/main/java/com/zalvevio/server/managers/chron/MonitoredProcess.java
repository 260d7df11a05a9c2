/*
 * Value object naming one watched process by process ID and schedule ID, plus flags for dedicated
 * logging and interval scheduling. Equality and hashing both cover all four fields null-safely, so
 * instances with matching values act as the same map key or set member.
 */
package com.zalvevio.server.managers.chron;

public class MonitoredProcess
{
	/**
	 * Fields are public and mutable; changing one while the object sits in a hash-based collection
	 * changes its hash and can make it unfindable.
	 */
	public String processId;
	public String scheduleId;
	public Boolean isProduceDedicatedLog;
	public Boolean isJobScheduleTypeInterval;
	
	public MonitoredProcess(String processId, String scheduleId, Boolean isProduceDedicatedLog, Boolean isJobScheduleTypeInterval)
	{
		this.processId = processId;
		this.scheduleId = scheduleId;
		this.isProduceDedicatedLog = isProduceDedicatedLog;
		this.isJobScheduleTypeInterval = isJobScheduleTypeInterval;
	}
	
	/**
	 * Defaults to empty IDs, no dedicated log and an interval schedule type.
	 */
	public MonitoredProcess()
	{
		this("", "", false, true);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Worked example for the default instance: 31*1+1231 (true) = 1262, then 31*1262+1237
		// (false) = 40359, then each empty string adds 0 after multiplying by 31, giving 38784999.
		result = prime * result + ((isJobScheduleTypeInterval == null) ? 0 : isJobScheduleTypeInterval.hashCode());
		result = prime * result + ((isProduceDedicatedLog == null) ? 0 : isProduceDedicatedLog.hashCode());
		result = prime * result + ((processId == null) ? 0 : processId.hashCode());
		result = prime * result + ((scheduleId == null) ? 0 : scheduleId.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MonitoredProcess other = (MonitoredProcess) obj;
		if (isJobScheduleTypeInterval == null)
		{
			if (other.isJobScheduleTypeInterval != null)
				return false;
		} else if (!isJobScheduleTypeInterval.equals(other.isJobScheduleTypeInterval))
			return false;
		if (isProduceDedicatedLog == null)
		{
			if (other.isProduceDedicatedLog != null)
				return false;
		} else if (!isProduceDedicatedLog.equals(other.isProduceDedicatedLog))
			return false;
		if (processId == null)
		{
			if (other.processId != null)
				return false;
		} else if (!processId.equals(other.processId))
			return false;
		if (scheduleId == null)
		{
			if (other.scheduleId != null)
				return false;
		} else if (!scheduleId.equals(other.scheduleId))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "MonitoredProcess [processId=" + processId + ", scheduleId=" + scheduleId + ", isProduceDedicatedLog=" + isProduceDedicatedLog + ", isJobScheduleTypeInterval=" + isJobScheduleTypeInterval
				+ "]";
	}
}
