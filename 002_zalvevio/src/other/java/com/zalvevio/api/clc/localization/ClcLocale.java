package com.zalvevio.api.clc.localization;

import java.util.Locale;

/**
 * Localization support for the API.
 * <p>
 * To use a ClcLocale to get localized content, use:
 *     <UL>
 *       <pre>
 *         import com.zalvevio.api.clc.localization.ClcLocale;
 *
 *         ClcLocale clcl = new ClcLocale("en")
 *         ... the rest of your code ...
 *       </pre>
 *     </UL>
 *
 * </p>
 *
 */
public final class ClcLocale {

   /**
    * Default locale for biomedical applications.
    */
   public static final ClcLocale BIOMEDICAL = new ClcLocale( "biomedical" );

   /**
    * Default locale for cancer-related applications
    */
   public static final ClcLocale CANCER = new ClcLocale( "cancer" );

   /**
    * Default locale for genomics
    */
   public static final ClcLocale GENOMICS = new ClcLocale( "genomics" );

   /**
    * Default locale for drug discovery
    */
   public static final ClcLocale DRUG = new ClcLocale( "drug" );

   /**
    * Default locale for general locale-dependent operations.
    */
   public static final ClcLocale DEFAULT = new ClcLocale();


   // The private, real, locale object
   private final Locale locale;


   /**
    * Language and country go straight into a java.util.Locale; no check is made on either code.
    */
   public ClcLocale(String language, String country) {
      locale = new Locale(language, country);
   }


   public ClcLocale(String language ) {
      locale = new Locale(language );
   }


   /**
    * Get a language-neutral {@code ClcLocale}
    */
   public ClcLocale() {
      // Locale.ROOT has no language or country, so bundle lookup starts from the base bundle.
      locale = Locale.ROOT;
   }


// ============= ALL METHODS BELOW ARE MEANT TO BE FOR INTERNAL USE ONLY ==============

   final Locale getLocale() {
           // Package-private, so only the localization package can reach the wrapped Locale.
           return locale;
   }
}
