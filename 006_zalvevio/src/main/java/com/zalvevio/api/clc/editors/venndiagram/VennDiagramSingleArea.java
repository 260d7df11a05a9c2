package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.base.util.Named;

import java.awt.Shape;
import java.math.BigInteger;

/**
 * An object which holds the shape for one of the areas in a {@link VennDiagram}
 * 
 * @param <T>
 *           the type of elements in data sets
 */
final class VennDiagramSingleArea<T extends Named> implements Comparable<VennDiagramSingleArea<T>> {

   /**
    * Identity rests on the selector alone: instances with equal selectors are equal, hash alike
    * and compare as 0, whatever their area.
    */
   private final VennDiagramArea<T> area;

   /**
    * A BigInteger with a "1" on the bit index which corresponds to that area. This can be used to identify which data sets this area belongs
    * in.
    */
   private final BigInteger dataSetSelector;

   /**
    * Create a new VennDiagramSingleArea
    * 
    * @param area
    *           the area
    * @param dataSetSelector
    *           a BigInteger with a "1" on the bit index which corresponds to that area
    */
   public VennDiagramSingleArea(VennDiagramArea<T> area, BigInteger dataSetSelector) {
      this.area = area;
      // The selector must not be null, because equals, hashCode and compareTo all dereference it.
      this.dataSetSelector = dataSetSelector;
   }

   public VennDiagramArea<T> getArea() {
      return area;
   }

   public Shape getShape() {
      return getArea().getShape();
   }

   /**
    * Returns true if this area and the other area have the same data set selector
    * 
    * @param other
    *           the other area
    * @return true if they are the same
    */
   public boolean sameArea(VennDiagramSingleArea<T> other) {
      // Gives the same result as equals.
      return dataSetSelector.equals(other.dataSetSelector);
   }

   @Override
   public int compareTo(VennDiagramSingleArea<T> otherVennDiagram) {
      // Orders areas by the numeric value of the selector, in line with equals, so sorted and
      // hashed collections treat the same instances as duplicates.
      return dataSetSelector.compareTo(otherVennDiagram.dataSetSelector);
   }

   @Override
   public boolean equals(Object otherObj) {
      if (this == otherObj) {
         return true;
      }
      if (!(otherObj instanceof VennDiagramSingleArea<?> otherVennDiagram)) {
         return false;
      }
      return dataSetSelector.equals(otherVennDiagram.dataSetSelector);
   }

   @Override
   public int hashCode() {
      return dataSetSelector.hashCode();
   }
}
