/*
 * Activity used by the interval cache that passes every progress or status change up the parent
 * chain, so nested child activities report through their ancestors.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session.intervalcache;

import com.zalvevio.api.base.process.AbstractActivity;
import com.zalvevio.api.base.process.Activity;

class CacheActivity extends AbstractActivity 
{

	CacheActivity(Activity parent) {
		super(parent);
	}

	@Override
	public synchronized void setProgress(double progress) 
	{
		super.setProgress(progress);
		stateChanged();
	}

	@Override
	public void setCurrentActivity(String activity) 
	{
		super.setCurrentActivity(activity);
		stateChanged();
	}

	protected void stateChanged()
	{
		((CacheActivity)getParent()).stateChanged();
	}

	@Override
	protected Activity createChildActivity() 
	{
		// Children must be this type so their stateChanged calls reach this one.
		return new CacheActivity(this);
	}
}
