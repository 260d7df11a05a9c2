/*
 * Declares objects that report persistence structures; EMPTY_LOCATIONS is a shared zero-length
 * array for implementations that have none.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;

public abstract interface PersistenceLocatable
{
  public static final PersistenceStructure[] EMPTY_LOCATIONS = new PersistenceStructure[0];

  public abstract PersistenceStructure[] retrievePersistenceLocations();
}
