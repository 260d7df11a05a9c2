package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.license.LicensablePlugin;

import java.util.Set;

public abstract class LicenseEventHandler{
	public static int ACTION_CONTINUE = 1;
	public static int ACTION_ABORT = 2;
	public static int ACTION_RETRY = 3;

	protected LicenseManager2 manager;

	public LicenseEventHandler(LicenseManager2 manager){
		this.manager = manager;
	}
	public abstract int handleApplicationFeatureException(String productName, int edition, int category, Exception e);
	public abstract int handlePluginFeatureException(LicensablePlugin plugin, Exception e);
	public abstract void handleLicenseServerConnectionLost();
	public abstract void handleServerCheckoutBegin();
	public abstract void handleServerCheckoutDone();
	public abstract int handleExpiredFeatures(Set expiredFeatures);
}
