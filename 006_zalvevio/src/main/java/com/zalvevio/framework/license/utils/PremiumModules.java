package com.zalvevio.framework.license.utils;

/**
 * This class can be used to identify the premium modules feature as well as return the user-facing name.
 */
public class PremiumModules {

   private static final String PREMIUM_MODULES_FEATURE_NAME = "CLC_GENOMICS_PREMIUM_MODULES";

   private static final String PREMIUM_MODULES_NAME = "CLC Genomics Premium Modules";

   /**
    * Exact, case-sensitive match. A null featureName returns false, because equals is called on
    * the constant.
    */
   public static boolean isApremiumModulesFeature(String featureName) {
      return PremiumModules.PREMIUM_MODULES_FEATURE_NAME.equals(featureName);
   }

   public static String getPremiumModulesProductName(){
      return PREMIUM_MODULES_NAME;
   }

}
