/*
 * Shows a list of Polygon3 triangles as a surface under the given display name at alpha 0.7;
 * getArea sums their areas.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.math.Polygon3;

import java.util.List;

public class PolygonObject3D extends MolecularSurface {

  public PolygonObject3D(String name, List<Polygon3> polygons) {
    super("", polygons);
    this.displayName = name;
    this.alpha = 0.7f;
  }


  public double getArea() {
    double sum = 0;
    for (Polygon3 p : polygons)
      sum += p.getArea();
    return sum;
  }
}
