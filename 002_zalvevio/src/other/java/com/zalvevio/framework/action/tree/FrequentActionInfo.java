package com.zalvevio.framework.action.tree;

import java.io.Serializable;

/**
 * A POJO for keeping stored info on how many times an action has
 * been invoked.
 */
public class FrequentActionInfo implements Serializable {

	/**
	 *  standard serialization id
	 */
	private static final long serialVersionUID = -6119994288179441981L;

	/**
	 * Worked example: new FrequentActionInfo("k", 3) has weight 3.0 and position -1, so
	 * hasPreferredPosition() is false.
	 */
	public static final int UNOBFUSCATED = 0;

	/**
	 * A class key for the action.
	 */
	public String actionKey;
	
	/**
	 * The weighted invocation count.
	 */
	public double invocationWeight = 0;
	
	/**
	 * Preferred position for this entry, -1 if none is set.
	 */
	int preferredPosition = -1;
	
	/**
	 * No-argument form for bean-style creation; actionKey stays null and the weight stays 0.
	 */
	public FrequentActionInfo()
	{
		
	}
	
	/**
	 * The count is stored as the weight, and no preferred position is set.
	 */
	public FrequentActionInfo(String actionKey, double invocationCount)
	{
		this.actionKey = actionKey;
		this.invocationWeight = invocationCount;
	}
	
	
	public String getActionKey() {
		return actionKey;
	}

	public void setActionKey(String actionKey) {
		this.actionKey = actionKey;
	}

	public double getInvocationWeight() {
		return invocationWeight;
	}

	public void setInvocationWeight(double invocationCount) {
		this.invocationWeight = invocationCount;
	}


	public int getPreferredPosition()
{
		return preferredPosition;
}


	public void setPreferredPosition(int preferredPosition)
{
		this.preferredPosition = preferredPosition;
}


	/**
	 *  Clear the preferred position.
	 */
	public void clearPreferredPosition()
{
		this.preferredPosition = -1;
}
	/**
	 *  Check if this item has a preferred position.
	 *  
	 * @return true if set
	 */
	public boolean hasPreferredPosition()
{
		// Only -1 means unset, so any other value, including other negatives, counts as a
		// preferred position.
		return preferredPosition != -1;
}


	@Override
	public String toString()
{
		
		return "["+actionKey+", "+invocationWeight+", "+preferredPosition+"]";
}
	
	
	

}
