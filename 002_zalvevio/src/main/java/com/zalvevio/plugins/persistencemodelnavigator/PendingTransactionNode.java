/*
 * A tree node that also carries a persistence transaction, the activity running it and the key it
 * is cached under. All three are fixed at construction. Only the pending flag, false at first, can
 * change, through setPending.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.workbench.WorkbenchManager;

class PendingTransactionNode extends PersistenceNode
{
	private final String key;
	private final PersistenceTransaction transaction;
	private final Activity activity;
	
	/**
	 * Set and read only through setPending and isPending; nothing in this class changes it on its
	 * own.
	 */
	private boolean pending;
	
	PendingTransactionNode( final WorkbenchManager manager, final PersistenceNode parent, 
			final PersistenceStructure structure, final PersistenceTreeModel treeModel, 
			final PersistenceModelNavigator navigator, final String key, final PersistenceTransaction transaction, 
			final Activity activity )
	{
		super( manager, parent, 
				structure, treeModel, navigator );
		this.key = key;
		this.transaction = transaction;
		this.activity = activity;
		
		pending = false;
	}
	
	public PersistenceTransaction getTransaction()
	{
		return transaction;
	}
	
	public String getCacheKey()
	{
		return key;
	}
	
	public Activity getActivity()
	{
		return activity;
	}
	
	public void setPending( final boolean v )
	{
		pending = v;
	}
	
	public boolean isPending() 
	{
		return pending;
	}
}
