/*
 * Holds one cytoband: a name, a start and end position, and a stain label, all set by the
 * constructor and only read through the getters. For serialization, writeReplace swaps the object
 * for a CytobandImplValue holding the same four fields. restoreState copies them back into an
 * instance. The static resolvable links the two by naming the value class and giving the blank
 * instance to fill.
 */
package com.zalvevio.datatypes.bioinformatics.cytoband;

import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.cytoband.CytobandImplValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class CytobandImpl implements Cytoband, Replaceable
{
  private String name;
  private int start, end;
  private String gieStain;

  public CytobandImpl(String name, int start, int end, String gieStain)
  {
    this.name = name;
    this.start = start;
    this.end = end;
    this.gieStain = gieStain;
  }

  /**
   * Leaves every field null or zero; resolvable hands out such instances, and restoreState then
   * fills them.
   */
  public CytobandImpl()
  {
  }

  public static final Resolvable resolvable = new Resolvable()
  {
    @Override
    public Class<?> getValueObjectClass()
    {
      return CytobandImplValue.class;
    }

    @Override
    public Replaceable getReplaceable()
    {
      return new CytobandImpl();
    }
  };

  public String getName()
  {
    return name;
  }

  @Override
  public int getStart()
  {
    return start;
  }

  @Override
  public int getEnd()
  {
    return end;
  }

  public String getGieStain()
  {
    return gieStain;
  }

  @Override
  public Cytoband copy()
  {
    // Builds a new instance from the same four values, so later changes to either object do not
    // affect the other.
    return new CytobandImpl(name, start, end, gieStain);
  }

  @Override
  public Object writeReplace() throws ObjectStreamException
  {
    CytobandImplValue cytobandValue = new CytobandImplValue();
    cytobandValue.name = name;
    cytobandValue.start = start;
    cytobandValue.end = end;
    cytobandValue.gieStain = gieStain;
    return cytobandValue;
  }

  @Override
  public void restoreState(Object value) throws ObjectStreamException
  {
    // The cast throws ClassCastException when given anything other than a CytobandImplValue.
    CytobandImplValue cytobandValue = (CytobandImplValue) value;
    name = cytobandValue.name;
    start = cytobandValue.start;
    end = cytobandValue.end;
    gieStain = cytobandValue.gieStain;
  }

}
