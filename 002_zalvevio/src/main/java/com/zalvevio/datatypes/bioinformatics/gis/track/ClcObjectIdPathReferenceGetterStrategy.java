package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ReferenceGetterStrategy;
import com.zalvevio.data.bioinformatics.gis.track.AbstractClcObjectReferenceGetterStrategyValue;

import java.util.Arrays;

/**
 * Strategies that treat a {@link ClcObject} as reference and getting the actual
 * object via the ClcObject's id-path.
 *
 */
abstract class ClcObjectIdPathReferenceGetterStrategy implements
    ReferenceGetterStrategy {
  
  /**
   * Idpath for clcobject to 'reference'.
   */
  private String[] idPath;
  
  /**
   * @param obj
   *          Reference to the object where to get its idPath
   */
  protected ClcObjectIdPathReferenceGetterStrategy(final ClcObject obj) {
    // Only the id path is kept. fetchObject resolves it again on each call.
    idPath = ClcObjectTools.getArrayIdPath(obj);
  }

  /**
   * Leaves idPath null until restoreIdPath sets it. Arrays.equals and Arrays.hashCode accept null.
   */
  ClcObjectIdPathReferenceGetterStrategy() {
  }

  /**
   * Two idpath reference strategies are equal if the have the same id-path.
   */
  public final boolean equals(final Object object) {
    if (object == this) {
      return true;
    }

    // Any subclass counts, so two strategies of different kinds with the same path are equal.
    if (!(object instanceof ClcObjectIdPathReferenceGetterStrategy)) {
      return false;
    }

    final ClcObjectIdPathReferenceGetterStrategy idPathRefStrat = 
      (ClcObjectIdPathReferenceGetterStrategy) object;
    
    return Arrays.equals(idPath, idPathRefStrat.idPath);
  }
  
  public final int hashCode() {
    return Arrays.hashCode(idPath);
  }


  protected final ClcObject fetchObject() throws PersistenceException {
    return ClcObjectTools.fetchDeep(idPath);
  }

  protected final void saveIdPath(AbstractClcObjectReferenceGetterStrategyValue value) {
    // The array is shared with the value object, not copied.
    value.idPath = idPath;
  }

  protected final void restoreIdPath(AbstractClcObjectReferenceGetterStrategyValue value) {
    idPath = value.idPath;
  }

    
}
