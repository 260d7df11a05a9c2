package com.zalvevio.baseimplementation.license;

import com.xformation.lmx.LmxException;

import java.util.StringTokenizer;

/**
 * This helper class simplifies checking of your code whether custom licenses are installed.
 * <p>
 * Simply type
 * <pre>
 * import com.zalvevio.baseimplementation.license.LicenseUtils;
 * if(LicenseUtils.isCancerServerLicensed()) {
 *   ...
 * }
 * </pre>
 * in your class to have access to the functionality described below.
 */

public final class LicenseUtils {

  private LicenseUtils() {
    super();
  }

  /**
   * Checks whether the CancerServer client software is licensed
   *
   * @return true if the CancerServer client software is licensed
   */
  public static boolean isCancerServerLicensed() {
    boolean data = false;
    try {
      LmxCenter licenseManager = LmxCenter.getInstance();
      data =  licenseManager.checkFeature("cancerserver");
    } catch (Exception ex) {
      // a failed check counts as not licensed
    }
    return data;
  }

  /**
   * Drops every line that names the vendor web site and joins the rest with "\n", with no trailing
   * newline, e.g. "A\n<site line>\nB" gives "A\nB". A null error string gives "".
   */
  public static String getErrorText(LmxException e) {
    String originalError = e.getErrorStr();
    StringBuffer specificErrorText = new StringBuffer();
    if (originalError!=null) {
      // True until the first line is kept, so separators go only between kept lines.
      boolean removeUrl = true;
      StringTokenizer st = new StringTokenizer(originalError, "\n");
      while (st.hasMoreTokens()) {
        String subword = st.nextToken();
        if (subword.contains("www.x-formation.com")) {
          continue;
        }
        if (removeUrl) {
          removeUrl = false;
        } else {
          specificErrorText.append("\n");
        }
        specificErrorText.append(subword);
      }
    }
    return specificErrorText.toString();
  }

}
