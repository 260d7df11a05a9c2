/*
 * Splits one parent Activity into child activities, each weighted by a file's share of the total
 * size measured once from the source by FileUtil.size. The other methods pass straight through to
 * the parent. With NullActivity.INSTANCE the sizing is skipped and the same instance is handed out
 * for every file.
 */
package com.zalvevio.api.base.util;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;

import java.io.File;

public final class FileActivityManager {
	private final Activity activity;
	private final long totalSize;
	
	public static FileActivityManager newInstance(File source, Activity activity) {
		if(activity == NullActivity.INSTANCE) {
			return new FileActivityManager(activity, 0);
		}
		return new FileActivityManager(activity, FileUtil.size(source));
	}
	
	private FileActivityManager(Activity activity, long totalSize) {
		this.activity = activity;
		this.totalSize = totalSize;
	}
	
	public Activity getActivityFor(File file) {
		if(activity == NullActivity.INSTANCE) {
			return activity;
		}
		else {
			// The weight is the file's fraction of the total; for example, a 250-byte file in a
			// 1000-byte source gets a child worth 0.25.
			return activity.getChildActivity((double)file.length() / totalSize);
		}
	}
	
	public void setCurrentActivity(String currentActivity) {
		activity.setCurrentActivity(currentActivity);
	}
	
	public boolean shouldStop() {
		return activity.shouldStop();
	}
	
	public void checkStop() throws InterruptedException {
		activity.checkStop();
	}
	
	public double getProgress() {
		return activity.getProgress();
	}
	
	public boolean isSuspended() {
		return activity.isSuspended();
	}
}
