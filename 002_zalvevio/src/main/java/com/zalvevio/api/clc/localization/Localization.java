package com.zalvevio.api.clc.localization;

import com.zalvevio.api.base.logging.ClcLogger;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localization manager.
 *
 * <P>
 * External packages may not invoke any methods on this class
 * </p>
 *
 */
public class Localization implements ClcLocalizable {

   // Bundles reside here in packages
   private static final String BUNDLE_PREFIX = "localization/";
   /**
    * Appended to BUNDLE_PREFIX, giving the bundle base name "localization/algo".
    */
   private static final String ALGO_BUNDLE = "algo";

   // Value returned when a message is not available
   private static final String UNTRANSLATED= "MISSING";

   // Real bundle
   private final ResourceBundle bundle;

   /**
    * Get the template message for a given key.
    *
    * @param key a key for a message
    * @return the message, or MISSING if the message does not exist
    */
   public String getString(String key) {
      // A missing key yields "MISSING" and a warning in the log instead of an exception.
      String ret = UNTRANSLATED;
      try {
         ret = bundle.getString(key);
      } catch (MissingResourceException x) {
         ClcLogger.Core.warn("Missing translation for key " + key);
      }

      return ret;
   }

   /**
    * Get the template message for a given key.
    *
    * @param key a key for a message
    * @param def a default string to use if key cannot be found
    * @return the message, or def if the message does not exist
    */
   public String getString(String key, String def) {
      // A missing key silently yields def, which may be null; unlike the one-argument form,
      // nothing is logged.
      String ret = def;
      try {
         ret = bundle.getString(key);
      } catch (MissingResourceException x) {
         // fall back to the default
      }
      return ret;
   }


   /**
    * Get a localization instance for algorithms.
    *
    * @param locale the locale
    * @return the localization instance
    */
   public static Localization getAlgoInstance( ClcLocale locale ) {
      // A null locale fails here with a NullPointerException. Each call builds a new instance, and
      // bundle caching is left to ResourceBundle.
      return new Localization( ALGO_BUNDLE, locale.getLocale() );
   }


   /**
    * Prevent external instantiation
    */
   private Localization( String bundleName, Locale locale) {
      // ResourceBundle.getBundle throws MissingResourceException when no bundle exists for the
      // name, so construction itself can fail.
      bundle = ResourceBundle.getBundle(BUNDLE_PREFIX + bundleName, locale);
   }


}
