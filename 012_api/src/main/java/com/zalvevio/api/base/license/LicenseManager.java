package com.zalvevio.api.base.license;

import com.zalvevio.api.base.framework.FeatureSet;
import com.zalvevio.api.base.framework.ProgramFeature;

import java.util.Set;

/**
 * Interface for managing license functionality. A LicenseManager is a front-end
 * to manage the way an application checks out and releases features. It allows a
 * program to check whether it is allowed to perform operations on data, and
 * allows a program to checkin the requirements needed for performing such
 * operations.
 * 
 * The overall use of a LicenseManager instance is to give it feature requests
 * through {@link #checkoutFeature(String, int, int, int)} while performing the
 * program's operations. Use the {@link #checkinFeature(String, int)} method
 * before finishing. To check whether the license manager allows an operation,
 * use the {@link #checkFeature(String)} method.
 * 
 * Every feature is registered with a request string, which for now, consists of
 * a string representation of the BuiltinFeature enumeration. <b>Note:</b>
 * feature names are usually referred to as <i>request strings</i>, which is
 * what will be used in this documentation.
 * 
 * Major and minor versions are formatted by the BuiltinVersion enumeration.
 * This will be the version of the checkout. If a version is negative, it will
 * mean that the version is not checked. This way, it is easy to only check for
 * the major version, and not the minor version.
 */
public interface LicenseManager {
    /**
     * Enumeration for the possible status of a feature according to the license
     * manager. Given from {@link #checkFeatureStatus(String)}.
     */
    public static enum FeatureStatus {
        /** Feature is checked and is ok */
        OK,
        /** Feature is not currently checked out, but has been */
        EXPIRED,
        /** Feature has not been checked out */
        MISSING;
    }
    
    /**
     * Checks whether a request string can be executed performed on a specific
     * builtinAddon at the current date. If the feature does not exist, false is
     * returned. If the license feature is expired, false is returned. This can
     * be checked through the {@link FeatureStatus}.
     * 
     * If no license address is registered for the feature, the function returns
     * false.
     * 
     * If the feature is expired and the license manager is unable to renew the
     * feature, this function returns false.
     * 
     * @param featureRequestStr
     *            A String denoting the request string of the requested feature.
     * @return True if the feature is ok, otherwise false.
     * 
     * @see FeatureStatus
     */
    boolean checkFeature(final String featureRequestStr);
    
    /**
     * Returns a {@link FeatureStatus} according to the current status of the
     * feature.
     * 
     * @param featureRequestStr
     *            Identification of the requested feature
     * 
     * @return a status for the feature
     */
    public FeatureStatus checkFeatureStatus(final String featureRequestStr);
    
    /**
     * Checks out a feature to this instance of the license manager.
     * 
     * @param featureRequestStr
     *            A String denoting the desired request string of the license
     *            feature.
     * @param minMinorVersion
     *            An integer for the requested minor version number.
     * @param minMajorVersion
     *            An integer for the minimum allowed major version.
     * @param quantity
     *            An integer for the number of licenses to check out. Must be 0
     *            or greater.
     * 
     * @throws LicenseOperationException
     *             Core message: feature not found, or quantity too large
     *             License failure reason: INTERNAL_ERROR, NOT_FOUND,
     *             NONE_AVAILABLE, REJECTED.
     */
    void checkoutFeature(final String featureRequestStr, final int minMinorVersion, final int minMajorVersion, int quantity) throws LicenseOperationException;
    
    /**
     * Checks in a specific amount of licenses
     * 
     * @param featureRequestStr
     *            A String denoting the request string of the requested feature.
     * @param quantity
     *            An integer denoting the amount of the requested license feature
     *            to check in.
     * 
     * @throws LicenseOperationException
     *             Core message: feature not found License failure reason:
     *             NOT_FOUND, INTERNAL_ERROR.
     */
    void checkinFeature(final String featureRequestStr, final int quantity) throws LicenseOperationException;
    
    /**
     * Returns the total amount of licenses that are provided by this device.
     * Only licenses checked out from this machine and it's license server is
     * respected, not licenses that are pooled from other license servers to
     * this machine.
     * 
     * @param featureRequestStr
     *            Identification of the requested feature
     * @return the total amount of licenses for the feature
     * @throws LicenseOperationException
     *             Core message: feature not found License failure reason:
     *             NOT_FOUND, INTERNAL_ERROR.
     */
    int getTotalLicenses(final String featureRequestStr) throws LicenseOperationException;
    
    /**
     * Returns the total amount of used licenses on this device. Only licenses
     * checked out from this machine and its license server is respected, not
     * licenses that are pooled from other license servers to this machine.
     * 
     * @param featureRequestStr
     *            Identification of the requested feature
     * @return the total amount of used licenses for the feature
     * @throws LicenseOperationException
     *             Core message: feature not found License failure reason:
     *             NOT_FOUND, INTERNAL_ERROR.
     */
    int getUsedLicenses(final String featureRequestStr) throws LicenseOperationException;
    
    /**
     * Checks whether this manager is in limited mode
     */
    boolean isLimited();
    
    /**
     * Checks whether the license manager has permission to load a plugin,
     * specified by a class. If a direct 1:1 behavior with the framework is
     * desired (i.e. a 1:1 relation with BuiltinAddOns), you may check it
     * through the following functions:
     * {@link BuiltinAddOns#isPluginClass(Class)} and
     * {@link BuiltinAddOns#getAddOn(Class)}.
     * 
     * @param pluginClazz
     *            The class of the plugin to check
     * @return true if the license manager is OK with a plugin class, otherwise
     *         false
     */
    boolean checkPluginClass(Class<?> pluginClazz);
    
    /**
     * Checks whether this license manager is in evaluation mode
     * 
     * @return <code>true</code> if this {@link LicenseManager} allows plugin
     *         evaluation
     */
    boolean isEvaluation();
    
    /**
     * Returns a string representation of the path in which plugin licenses are
     * located. This is the directory where all requirements for plugin
     * licensing resides.
     * 
     * @return the plugin license directory
     */
    String getPluginLicenseDir();
    
    /**
     * Returns a String representation of this LicenseManager. That is, it gives
     * an overview over all licenses, management modules etc. respected by this
     * LicenseManager. This should be used by bug-reporting systems.
     * 
     * @return a {@link String} summary of the License Manager
     */
    public String generateLicenseProfile();
    
    /**
     * @return the feature set this license manager uses
     */
    public FeatureSet getFeatureSet();
    
    /**
     * Returns the current ProgramFeatures that this program holds. For the set
     * to be non-empty, checkouts must have been made through
     * {@link #checkoutFeature(String, int, int, int)}
     * @return a set of ProgramFeatures this program currently holds. If holdings
     * ProgramFeatures is not supported, an empty set is returned.
     */
    public Set<ProgramFeature> getCurrentProgramFeatures();
    
    /**
     * Renew a feature. Method for renewing license features. 
     * The method throws no exception. If there is no license feature by the string featureRequestStr, the method
     * does nothing at all.
     * @param featureRequestStr
     *     String denote the feature to renew.
     */
    public void renewFeature(final String featureRequestStr);
    
}
