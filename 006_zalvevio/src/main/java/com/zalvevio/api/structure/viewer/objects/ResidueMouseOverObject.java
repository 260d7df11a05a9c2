/*
 * Holds one residue's hover sphere: a center and radius from its backbone atoms, its index in
 * chain order, and a focusable target that is set only when the residue has a backbone atom.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Focusable;
import com.zalvevio.api.structure.base.math.Vector3;

class ResidueMouseOverObject {
  private final Vector3 center;
  
  private final double radius;
  private final int residueIndex;
  private Focusable focusable;
  
  public ResidueMouseOverObject(Vector3 center, double radius, int residueIndex) {
    this.center =center;
    this.radius =radius;
    this.residueIndex =residueIndex;    
  }
  
  public Focusable getFocusable() {
    return focusable;
  }
  public void setFocusable(Focusable focusable) {
    this.focusable = focusable;
  }

  Vector3 getCenter() {
    return center;
  }

  double getRadius() {
    return radius;
  }

  int getResidueIndex() {
    return residueIndex;
  }

}
