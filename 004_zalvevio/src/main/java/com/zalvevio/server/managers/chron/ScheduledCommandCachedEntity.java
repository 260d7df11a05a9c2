/*
 * Bundles a scheduled command reference with its sharing preferences so the pair travels together,
 * and defines equality and hashing over both fields, each compared null-safely.
 */
package com.zalvevio.server.managers.chron;

import com.zalvevio.client.thin.model.command.SharingPreferences;
import com.zalvevio.client.thin.model.schedule.ScheduledCommandReference;

/**
 * Scheduled command reference plus the sharing preferences of the reference.
 *
 */
public class ScheduledCommandCachedEntity
{
	/**
	 * Both fields can be replaced through setters; doing so while the entity is a key in a
	 * hash-based collection alters its hash and breaks lookup.
	 */
	private ScheduledCommandReference cachedRef;
	private SharingPreferences sharingPreferences;
	
	public ScheduledCommandCachedEntity(ScheduledCommandReference cachedRef, SharingPreferences sharingPreferences)
    {
	    super();
	    this.cachedRef = cachedRef;
	    this.sharingPreferences = sharingPreferences;
    }
	
	public ScheduledCommandReference getCachedRef()
    {
    	return cachedRef;
    }
	public void setCachedRef(ScheduledCommandReference cachedRef)
    {
    	this.cachedRef = cachedRef;
    }
	public SharingPreferences getSharingPreferences()
    {
    	return sharingPreferences;
    }
	public void setSharingPreferences(SharingPreferences sharingPreferences)
    {
    	this.sharingPreferences = sharingPreferences;
    }

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Combines the two field hashes with the usual 31 multiplier; a null field contributes 0,
		// so an entity with both fields null hashes to 31*(31*1+0)+0 = 961.
		result = prime * result + ((cachedRef == null) ? 0 : cachedRef.hashCode());
		result = prime * result + ((sharingPreferences == null) ? 0 : sharingPreferences.hashCode());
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
		ScheduledCommandCachedEntity other = (ScheduledCommandCachedEntity) obj;
		// Equal only when both references and both preferences match, with null matching only
		// null; a subclass instance is never equal because the runtime classes are compared first.
		if (cachedRef == null)
		{
			if (other.cachedRef != null)
				return false;
		} else if (!cachedRef.equals(other.cachedRef))
			return false;
		if (sharingPreferences == null)
		{
			if (other.sharingPreferences != null)
				return false;
		} else if (!sharingPreferences.equals(other.sharingPreferences))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "ScheduledCommandCachedEnity [cachedRef=" + cachedRef + ", sharingPreferences=" + sharingPreferences + "]";
	}
	
	


}
