/*
 * Creates a clonotype merger by loading a fixed implementation class by name through the plugin
 * class loader and calling its no-argument constructor.
 */
package com.zalvevio.api.genomics.base.immune.merge;

import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

public class ClonotypeMergerProvider {

  public static ClonotypeMerger getClonotypeMerger() {
    String className = "com.zalvevio.genomics.base.immune.merge.ClonotypeMergerImpl";
    try {
      // Each call loads and initializes the class if needed and builds a new merger instance; any
      // reflective failure is rethrown as IllegalStateException.
      Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
      Constructor<?> constructor = clazz.getDeclaredConstructor();
      ClonotypeMerger merger = (ClonotypeMerger)constructor.newInstance();
      return merger;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Could not access clonotype merger", e);
    }
  }
}
