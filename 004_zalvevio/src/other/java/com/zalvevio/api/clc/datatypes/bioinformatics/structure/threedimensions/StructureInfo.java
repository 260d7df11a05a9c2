/*
 * Carries a structure identifier on top of the common AbstractClcObject state. It is serialized
 * through a macromolecule StructureInfoValue, and restoreState reads either that type or the
 * StructureInfoValue class from the structure package.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.StructureInfoValue;

import java.io.ObjectStreamException;

/**
 * <p>Some general information around a structure. </p>
 */
public class StructureInfo extends AbstractClcObject implements Replaceable {

  private static final long serialVersionUID = 1;

  private String structureId;

  /**
   * Set only by restoreState in this class; no setter exists here.
   */
  public String getStructureId() {
    return structureId;
  }

  public String getClassKey() {
    return "com.zalvevio.api.free.datatypes.bioinformatics.structure.structure_info";
  }

  public Object writeReplace() throws ObjectStreamException {
    StructureInfoValue v = new StructureInfoValue();
    super.writeReplaceClcObject(v);
    v.structureId = structureId;
    return v;
  }

  public void restoreState(Object o) throws ObjectStreamException {

    // A macromolecule value restores both the base object state and the identifier.
    if (o instanceof StructureInfoValue) {
      StructureInfoValue v = (StructureInfoValue)o;
      super.restoreStateClcObject(v);
      this.structureId = v.structureId;
    } else {
      // Any other object must be the structure-package value; only its entityId is read, as the
      // identifier, and the base object state is not restored.
      com.zalvevio.data.bioinformatics.structure.StructureInfoValue value =
          (com.zalvevio.data.bioinformatics.structure.StructureInfoValue)o;
      this.structureId = value.entityId; // The entity Id was saved as structure Id.
    }
  }
}
