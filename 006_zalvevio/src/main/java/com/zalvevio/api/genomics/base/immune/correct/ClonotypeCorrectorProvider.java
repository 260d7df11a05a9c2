/*
 * Creates a clonotype corrector by loading a fixed implementation class by name through the plugin
 * class loader and calling its no-argument constructor.
 */
package com.zalvevio.api.genomics.base.immune.correct;

import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

public class ClonotypeCorrectorProvider {
  
  public static ClonotypeCorrector getClonotypeCorrector() {
    String className = "com.zalvevio.genomics.base.immune.correct.ClonotypeCorrectorImpl";
    try {
      // Passing true initializes the class on load; each call builds a new instance, and any
      // reflective failure becomes an IllegalStateException.
      Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
      Constructor<?> constructor = clazz.getDeclaredConstructor();
      ClonotypeCorrector corrector = (ClonotypeCorrector)constructor.newInstance();
      return corrector;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Could not access clonotype merger", e);
    }
  }

}
