// Stand-in for the LM-X licence client's description of a held licence feature
// (com.xformation.lmx.LmxFeatureInfo). The stand-in client holds no licence, so it never makes one.
package com.xformation.lmx;

public interface LmxFeatureInfo {

    String getFeatureName();

    int getMajorVer();

    int getMinorVer();

    String getEndDate();

    String getPath();

    String getLicensee();

    String getComment();

    int getBorrowHours();

    int getAvailableLicCount();

    int getUsedLicCount();

    LicenseType getLicenseType();

    interface LicenseType {
        int getValue();
    }
}
