package com.zalvevio.api.free.actions.framework;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.license.LicenseManager;
import com.zalvevio.api.base.license.LicenseOperationException;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Handles license checking for plugin as well as forwarding the information
 * needed for check-in and -out.
 */
public final class PluginLicenseController {

	/**
	 * Descriptor in question
	 */
	private InstallableDescriptor descriptor;

	/**
	 * Reference to preferred license mgr impl
	 */
	private LicenseManager licenseManager;

	/**
	 * Our known plugins
	 */
	private static List<InstallableDescriptor> descriptors;

	/**
	 * Create a new controller for the given action
	 * 
	 * @param clcAction the action whose commercial plugin is looked up
	 */
	public PluginLicenseController(ClcAction clcAction) {
		WorkbenchManager wbManager = WorkbenchManager.getSharedInstance();
		PluginManager pMgr = wbManager.getPluginManager();
		licenseManager = wbManager.getLicenseManager();
		// Without a plugin manager the descriptor stays null and every license call takes its
		// no-descriptor path.
		if (Null.notNull(pMgr)) {
			List<InstallableDescriptor> descs = getDescriptors();
			descriptor = null;
			for (InstallableDescriptor desc : descs) {
				Collection<Class<ClcPlugin>> registeredPlugins = pMgr.getRegisteredPlugins(desc.getId());
				// Matches the action's exact runtime class; the first matching descriptor wins.
				if (registeredPlugins.contains(clcAction.getClass())) {
					descriptor = desc;
					break;
				}
			}
		}
	}

	/**
	 * Create a new controller for the given descriptor
	 * 
	 * @param desc the plugin descriptor
	 */
	public PluginLicenseController(InstallableDescriptor desc) {
		WorkbenchManager wbManager = WorkbenchManager.getSharedInstance();
		licenseManager = wbManager.getLicenseManager();
		descriptor = desc;
	}

	/**
	 * Obtain the descriptors of our commercial plugins
	 * 
	 * @return the list of descriptors
	 */
	private static List<InstallableDescriptor> getDescriptors() {
		// Built on first use and then shared by every controller, so commercial plugins added
		// afterwards are not in the list.
		if (descriptors == null) {
			PluginManager manager = WorkbenchManager.getSharedInstance().getPluginManager();
			// Dynamic plugins come before installed ones, so a class registered under both
			// resolves to the dynamic descriptor.
			descriptors = Stream.concat(manager.getDynamicPlugins().stream(), manager.getInstalledPlugins().stream())
					.filter(p -> p.isCommercial()).collect(Collectors.toList());
		}
		return descriptors;
	}

	/**
	 * Check status of our associated feature if any
	 * 
	 * @return the feature status, MISSING if there is no valid descriptor
	 */
	public LicenseManager.FeatureStatus checkStatus() {
		if (!hasValidDescriptor()) {
			return LicenseManager.FeatureStatus.MISSING;
		}
		return licenseManager.checkFeatureStatus(descriptor.getLicenseFeatureName());

	}

	/**
	 * Request renewal of our feature
	 */
	public void renewLicense() {
		if (!hasValidDescriptor()) {
			throw new IllegalStateException("No valid plugin descriptor found");
		}
		licenseManager.renewFeature(descriptor.getLicenseFeatureName());
	}

	/**
	 * Get the max number of licenses associated with the task.
	 * 
	 * @return the total number of licenses
	 * @throws Exception
	 */
	public int getLicenseCount() throws Exception {
		if (!hasValidDescriptor()) {
			throw new IllegalStateException("No valid plugin descriptor found.");
		}
		return licenseManager.getTotalLicenses(descriptor.getLicenseFeatureName());
	}

	/**
	 * Get the number of licenses currently in use for the task.
	 * 
	 * @return the number of used licenses
	 * @throws LicenseOperationException
	 */
	public int getUsedLicenseCount() throws LicenseOperationException {
		if (!hasValidDescriptor()) {
			throw new IllegalStateException("No valid plugin descriptor found.");
		}
		return licenseManager.getUsedLicenses(descriptor.getLicenseFeatureName());
	}

	/**
	 * Checkin our license
	 * 
	 * @throws LicenseOperationException
	 */
	public void checkIn() throws LicenseOperationException {
		// Without a descriptor, check-in silently does nothing (checkOut throws instead), so
		// callers may call it unconditionally.
		if (!hasValidDescriptor()) {
			return;
		}
		// Always returns exactly one license, matching the single license taken by checkOut.
		licenseManager.checkinFeature(descriptor.getLicenseFeatureName(), 1);
	}

	/**
	 * Checkout the license
	 * 
	 * @throws LicenseOperationException
	 */
	public void checkOut() throws LicenseOperationException {
		if (!hasValidDescriptor()) {
			throw new IllegalArgumentException("checkout cannot be called with argument: null");
		}
		// Checkout asks for one license at the descriptor's major and minor version.
		licenseManager.checkoutFeature(descriptor.getLicenseFeatureName(), descriptor.getMajorVersion(), descriptor.getMinorVersion(), 1);
	}

	/**
	 * Obtain our license name
	 * 
	 * @return the license feature name
	 */
	public String getLicenseName() {
		// Empty string rather than null when there is no valid descriptor.
		if (!hasValidDescriptor()) {
			return "";
		}
		return descriptor.getLicenseFeatureName();
	}

	/**
	 * Obtain the plugin name of the controller
	 * 
	 * @return the plugin name
	 */
	public String getPluginName() {
		if (!hasValidDescriptor()) {
			return "";
		}
		return descriptor.getName();
	}

	/**
	 * Obtain the associated descriptor
	 * 
	 * @return the descriptor, or null if there is no valid one
	 */
	public InstallableDescriptor getDescriptor() {
		return hasValidDescriptor() ? descriptor : null;
	}

	/**
	 * Check if we are dealing with a plugin
	 * 
	 * @return true if a descriptor is associated
	 */
	public boolean isPlugin() {
		// Unlike hasValidDescriptor, this is true even when the descriptor names no license
		// feature.
		return descriptor != null;
	}

	/**
	 * A descriptor counts only if it names a license feature; every license operation is guarded
	 * by this.
	 */
	private boolean hasValidDescriptor() {
		return (null != descriptor) && (null != descriptor.getLicenseFeatureName());
	}
}
