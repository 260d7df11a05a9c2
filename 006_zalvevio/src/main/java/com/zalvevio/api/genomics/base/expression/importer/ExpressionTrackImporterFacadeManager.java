/*
 * Gives one shared ExpressionTrackImporterFacade. The static block creates it once, when the class
 * is initialized, by loading the implementation through the plugin class loader. A reflection
 * failure is kept rather than thrown, and getInstance reports it on each call.
 */
package com.zalvevio.api.genomics.base.expression.importer;

import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

public class ExpressionTrackImporterFacadeManager {
  private static ExpressionTrackImporterFacade instance;
  private static ReflectiveOperationException exception;

  static {
    String className =
        "com.zalvevio.genomics.base.algo.expression.ExpressionTrackImporterFacadeImpl";
    try {
      Class<?> clazz =
          Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
      Constructor<?> constructor = clazz.getDeclaredConstructor();
      // Makes the constructor callable even when it is not public.
      constructor.setAccessible(true);
      instance = (ExpressionTrackImporterFacade) constructor.newInstance();
    } catch (ReflectiveOperationException e) {
      // Only ReflectiveOperationException is kept here, so the field stays null on success; a
      // ClassCastException from the cast above would instead fail class initialization.
      exception = e;
    }
  }

  /**
   * Gets the {@link ExpressionTrackImporterFacade}.
   *
   * @return the value
   * @throws IllegalStateException if the facade could not be instantiated
   */
  public static ExpressionTrackImporterFacade getInstance() {
    // After a failed load, instance stays null, and every call throws again with the same stored
    // cause instead of returning null.
    if (exception != null) {
      throw new IllegalStateException("Failed to instantiate facade", exception);
    }
    return instance;
  }
}
