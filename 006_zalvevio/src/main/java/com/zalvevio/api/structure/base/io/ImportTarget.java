package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.structure.base.datatypes.Project;

/**
 * The classes that implement <code>ImportTarget</code> are used as recievers of imported information.
 * <p>
 * Objects supporting this method must be able to accept objects <code>Host</code> or <code>Project</code>,
 * rather than importing the <code>Host</code> or <code>Project</code> directly. Thereby the information
 * that can be imported by an <code>Importer</code> is not limited by the implementation of 
 * <code>Host</code> or <code>Project</code>.   
 * </p>
 *
 */
public interface ImportTarget {

  /**
   * Receives a whole imported Project instead of being the Project itself, so importers are not
   * limited by how Project is implemented.
   */
  public void importParts(Project project);

}
