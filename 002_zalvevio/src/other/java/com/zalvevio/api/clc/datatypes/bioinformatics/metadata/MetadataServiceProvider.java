/*
 * Loads the plugin's metadata service implementation by class name once, when this class is
 * initialized, and shares it through instance(); callers then ask that object for command and
 * query services bound to an application context. If loading fails, the error is logged and
 * instance() returns null from then on. The class also gathers the replacers of the package's
 * value types into one list.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.data.Replacer;

import org.slf4j.Logger;

/** Implemented by the plugin, loaded reflectively by the API. */
public abstract class MetadataServiceProvider
{
  // *************************************************************************
  // CONSTANTS
  // *************************************************************************

  private static final String PROVIDER_IMPL = "com.zalvevio.datatypes.bioinformatics.metadata.MetadataServiceProviderImpl";
  /**
   * Must stay above SINGLETON_INSTANCE: static fields initialize in textual order, so
   * createSingleton would otherwise log through a still-null logger.
   */
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,MetadataServiceProvider.class);

  private static final MetadataServiceProvider SINGLETON_INSTANCE = createSingleton();

  private static MetadataServiceProvider createSingleton()
  {
    try
    {
      // Needs an accessible no-argument constructor, and the cast needs the loaded class to extend
      // this one.
      return (MetadataServiceProvider) Class.forName(PROVIDER_IMPL).newInstance();
    }
    catch(InstantiationException | IllegalAccessException | ClassNotFoundException e)
    {
      LOGGER.error("Error instantiating '" + PROVIDER_IMPL + "'", e);
    }
    // Reached only after a logged failure.
    return null;
  }

  // *************************************************************************
  // FACTORY METHODS
  // *************************************************************************

  /** Returns the plugin instance of {@code MetadataServiceProvider}. */
  public static MetadataServiceProvider instance()
  {
    return SINGLETON_INSTANCE;
  }

  // *************************************************************************
  // ABSTRACT INSTANCE METHODS
  // *************************************************************************

  /** Returns an implementation of a {@code MetadataCommandService}. */
  public abstract MetadataCommandService commandService(ApplicationContext appContext);

  /** Returns an implementation of a {@code MetadataQueryService}. */
  public abstract MetadataQueryService queryService(ApplicationContext appContext);

  // *************************************************************************
  // STATIC METHODS
  // *************************************************************************

  /** Returns the replacers for the types in this package. */
  public static Iterable<Replacer<?>> replacers()
  {
    // Both table reference replacers are listed, so either stored value form reads back, although
    // writeReplace there produces only the second.
    return CreateList.of(
        MetadataColumnType.REPLACER,
        MetadataColumn.REPLACER,
        MetadataRow.REPLACER,
        MetadataTableReference.REPLACER1,
        MetadataTableReference.REPLACER2,
        MetadataRowReference.REPLACER,
        MetadataColumnReference.REPLACER,
        MetadataRole.REPLACER,
        MetadataAssociation.REPLACER,
        MetadataAssociations.REPLACER
        );
  }
}
