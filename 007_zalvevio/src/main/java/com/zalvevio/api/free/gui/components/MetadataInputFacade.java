package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.metadata.MetadataAssociatedObjects;
import com.zalvevio.api.free.gui.components.metadata.MetadataAssociatedObjectsCallback;
import com.zalvevio.api.free.gui.components.metadata.MetadataAssociatedObjectsCancelledException;

import java.util.List;

/**
 * A Facade for input with metadata.
 */
public interface MetadataInputFacade
{
  /**
   * Determines whether the specified selection contains
   * a filter stub.
   * 
   * @param current The current selection restrictions
   * @param selection The selection to be tested
   */
  public boolean isMetadataSelection(MultiSelectRestrictor current,
                                     ClcObject[] selection);
  
  /**
   * Appends a restrictor that allows the MetaDataStub
   * with the specified display name. This allows 
   * references to Metadata, such as "Report: Next Flu Sars" 
   * to be added to the input list.
   * 
   * @param current The restrictior to which to add the 
   * generated MetaDataStub restrictor
   * @param metaDataName the display (short display) name of
   * the metadata that is allowed.
   */
  public MultiSelectRestrictor allowMetadataRestrictor(MultiSelectRestrictor current,
                                                       String metaDataName);

  /**
   * Find all the objects associated with the specified metadata
   * 
   * @param selection The selection containing the metadata
   * @param current The current selection restricitions
   * @param callback The callback for checking the canelling status
   * 
   */
  public MetadataAssociatedObjects findObjectsFromMetadata(List<ClcObject> selection, 
                                                           MultiSelectRestrictor current,
                                                           MetadataAssociatedObjectsCallback callback) 
                                                               throws PersistenceException, 
                                                               MetadataAssociatedObjectsCancelledException;  
}
