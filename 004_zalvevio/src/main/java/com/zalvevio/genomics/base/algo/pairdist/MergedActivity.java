/*
 * Combines several activities into one, so progress reported by a single task is written to every
 * one of them.
 */
package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.base.process.AbstractActivity;
import com.zalvevio.api.base.process.Activity;

import java.util.List;

public final class MergedActivity extends AbstractActivity {
	List<? extends Activity> activities;

	public MergedActivity(List<? extends Activity> activities) {
		// The guard is inline because the super call must come first; it avoids get(0) on an empty
		// list so the explicit check below can throw IllegalArgumentException instead.
		super(activities != null && activities.size() > 0 ? activities.get(0) : null);
		if (activities == null || activities.size() == 0)
			throw new IllegalArgumentException("At least one activity must be given");
		this.activities = activities;
	}

	protected Activity createChildActivity() {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized double getProgress() {
		// Reads only the first activity, since setProgress keeps all of them at the same value.
		return activities.get(0).getProgress();
	}

	@Override
	public synchronized void setProgress(double progress) {
		// Out-of-range values are treated as done: -0.2 and 1.5 both become 1.0.
		if (progress < 0 || progress > 1)
			progress = 1.0;
		for (Activity activity : activities) {
			activity.setProgress(progress);
		}
	}
}
