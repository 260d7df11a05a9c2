/*
 * Holds a cytoband's name, start, end and stain value. writeReplace copies the four fields into a
 * value object, and restoreState copies them back into an instance made by the no-argument
 * constructor. The static resolvable tells persistence which value class to expect and supplies
 * that blank instance.
 */
package com.zalvevio.datatypes.bioinformatics.cytoband;

import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.cytoband.CytobandImplValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class CytobandImpl implements Cytoband, Replaceable {

   private String name;
   private int start;
   private int end;
   private String gieStain;

   public CytobandImpl(String name, int start, int end, String gieStain) {
      this.name = name;
      this.start = start;
      this.end = end;
      this.gieStain = gieStain;
   }

   /**
    * Leaves every field unset; the resolvable uses it before restoreState fills the fields.
    */
   public CytobandImpl() {
      // empty constructor
   }

   public String getName() {
      return name;
   }

   @Override
   public int getStart() {
      return start;
   }

   @Override
   public int getEnd() {
      return end;
   }

   public String getGieStain() {
      return gieStain;
   }

   @Override
   public Cytoband copy() {
      // The copy shares the two strings, which is harmless because strings cannot be changed.
      return new CytobandImpl(name, start, end, gieStain);
   }

   public Object writeReplace() throws ObjectStreamException {
      CytobandImplValue value = new CytobandImplValue();
      value.name = name;
      value.start = start;
      value.end = end;
      value.gieStain = gieStain;
      return value;
   }

   @Override
   public void restoreState(Object value) throws ObjectStreamException {
      CytobandImplValue v = (CytobandImplValue)value;
      name = v.name;
      start = v.start;
      end = v.end;
      gieStain = v.gieStain;
   }

   /**
    * Maps the value class back to this type and provides the empty instance that restoreState
    * fills.
    */
   public static final Resolvable resolvable = new Resolvable() {

      @Override
      public Class<?> getValueObjectClass() {
         return CytobandImplValue.class;
      }

      @Override
      public Replaceable getReplaceable() {
         return new CytobandImpl();
      }
   };

}
