/*
 * Wraps one text string as an immutable report text value with value-based equality, and lets it
 * take part in serialization: writeReplace swaps the object for a SampleReportTextValue holding
 * the text, and REPLACER turns such a value back into a new instance.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportText;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.SampleReportTextValue;

import java.io.ObjectStreamException;

final class SampleReportTextImpl
  implements SampleReportText, Replaceable
{
  /**
   * Set once in the constructor; equality, hashing and serialization all read only this field.
   */
  private final String text;
  
  SampleReportTextImpl(String paramString)
  {
    Null.check(paramString);
    this.text = paramString;
  }
  
  public String getText()
  {
    return this.text;
  }
  
  public String toString()
  {
    return "SampleReportTextImpl[" + this.text + "]";
  }
  
  public int hashCode()
  {
    int i = 1;
    // With text "a", whose String hash is 97, the result is 31 * 1 + 97 = 128; a null text would
    // contribute 0.
    i = 31 * i + (this.text == null ? 0 : this.text.hashCode());
    return i;
  }
  
  public boolean equals(Object paramObject)
  {
    if (this == paramObject) {
      return true;
    }
    if (paramObject == null) {
      return false;
    }
    if (getClass() != paramObject.getClass()) {
      return false;
    }
    SampleReportTextImpl localSampleReportTextImpl = (SampleReportTextImpl)paramObject;
    if (this.text == null)
    {
      if (localSampleReportTextImpl.text != null) {
        return false;
      }
    }
    else if (!this.text.equals(localSampleReportTextImpl.text)) {
      return false;
    }
    return true;
  }
  
  public Object writeReplace()
    throws ObjectStreamException
  {
    SampleReportTextValue localSampleReportTextValue = new SampleReportTextValue();
    localSampleReportTextValue.text = this.text;
    return localSampleReportTextValue;
  }
  
  public void restoreState(Object paramObject)
    throws ObjectStreamException
  {
    // Instances are never refilled in place; a serialized value comes back through REPLACER, which
    // builds a fresh object.
    throw new UnsupportedOperationException();
  }
  
  static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportTextValue>(SampleReportTextImpl.class, SampleReportTextValue.class)
  {
    public Replaceable getReplacementFor(SampleReportTextValue paramAnonymousSampleReportTextValue)
    {
      return new SampleReportTextImpl(paramAnonymousSampleReportTextValue.text);
    }
  };
}
