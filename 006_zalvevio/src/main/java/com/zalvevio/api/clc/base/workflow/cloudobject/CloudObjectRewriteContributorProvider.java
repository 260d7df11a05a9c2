/*
 * Supplies the cloud object rewrite contributor by loading a fixed implementation class
 * reflectively through the plugin class loader. When that class or its no-argument constructor
 * cannot be found or invoked, it returns the shared no-op contributor instead.
 */
package com.zalvevio.api.clc.base.workflow.cloudobject;

import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

public class CloudObjectRewriteContributorProvider
{
  public static CloudObjectRewriteContributor newContributor()
  {
    final String className = "com.zalvevio.progene.base.workflow.cloudobject.CloudObjectRewriteContributorImpl";
    try
    {
      final Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
      final Constructor<?> constructor = clazz.getDeclaredConstructor();
      // Needed when the implementation's no-argument constructor is not public; without it
      // newInstance would fail with an access error.
      constructor.setAccessible(true);
      final CloudObjectRewriteContributor contributor = (CloudObjectRewriteContributor) constructor.newInstance();
      return contributor;
    }
    catch (ReflectiveOperationException e)
    {
      // Any reflective failure, such as class not found, no no-argument constructor or a
      // constructor that throws, ends here, so callers always get a usable contributor.
      return NullCloudObjectRewriteContributor.NULL_INSTANCE;
    }
  }
}
