/*
 * Pairs a report item type with an arbitrary data object, giving typed data whose equality depends
 * on both. Public construction passes both parts through Null.check; deserialization takes the
 * pair straight from a SampleReportTypedDataValue through the private constructor, which REPLACER
 * calls, and writeReplace produces that value again.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.SampleReportTypedDataValue;

import java.io.ObjectStreamException;

public final class SampleReportTypedDataImpl
  implements SampleReportTypedData, Replaceable
{
  private final SampleReportItemType sampleReportItemType;
  private final Object data;
  
  public SampleReportTypedDataImpl(SampleReportItemType paramSampleReportItemType, Object paramObject)
  {
    Null.check(new Object[] { paramSampleReportItemType, paramObject });
    this.sampleReportItemType = paramSampleReportItemType;
    this.data = paramObject;
  }
  
  /**
   * Called only by REPLACER; the stored type is cast back to SampleReportItemType, so a value
   * holding any other type fails with ClassCastException.
   */
  private SampleReportTypedDataImpl(SampleReportTypedDataValue paramSampleReportTypedDataValue)
  {
    this.sampleReportItemType = ((SampleReportItemType)paramSampleReportTypedDataValue.sampleReportType);
    this.data = paramSampleReportTypedDataValue.data;
  }
  
  public SampleReportItemType getReportType()
  {
    return this.sampleReportItemType;
  }
  
  public <T> T getData(Class<T> paramClass)
  {
    // The cast to T is unchecked at runtime, so a type mismatch only shows up as a
    // ClassCastException where the caller uses the result.
    return (T)this.data;
  }
  
  public Class<?> getDataType()
  {
    // Reports the runtime class of the stored object, for example Integer when a boxed int was
    // stored.
    return this.data.getClass();
  }
  
  public int hashCode()
  {
    int i = 1;
    // Data hash first, then type hash: 31 * (31 + data.hashCode()) + type.hashCode().
    i = 31 * i + this.data.hashCode();
    i = 31 * i + this.sampleReportItemType.hashCode();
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
    SampleReportTypedDataImpl localSampleReportTypedDataImpl = (SampleReportTypedDataImpl)paramObject;
    if (!this.data.equals(localSampleReportTypedDataImpl.data)) {
      return false;
    }
    if (!this.sampleReportItemType.equals(localSampleReportTypedDataImpl.sampleReportItemType)) {
      return false;
    }
    return true;
  }
  
  public Object writeReplace()
    throws ObjectStreamException
  {
    SampleReportTypedDataValue localSampleReportTypedDataValue = new SampleReportTypedDataValue();
    localSampleReportTypedDataValue.sampleReportType = this.sampleReportItemType;
    localSampleReportTypedDataValue.data = this.data;
    return localSampleReportTypedDataValue;
  }
  
  public void restoreState(Object paramObject)
    throws ObjectStreamException
  {
    // Instances are not refilled in place; a serialized value becomes a new object via REPLACER.
    throw new UnsupportedOperationException();
  }
  
  static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportTypedDataValue>(SampleReportTypedDataImpl.class, SampleReportTypedDataValue.class)
  {
    public Replaceable getReplacementFor(SampleReportTypedDataValue paramAnonymousSampleReportTypedDataValue)
    {
      return new SampleReportTypedDataImpl(paramAnonymousSampleReportTypedDataValue);
    }
  };
}
