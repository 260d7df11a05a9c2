/*
 * Input channel for export algos that accepts only the types its exporter can export and reads its
 * data from exactly one provider. setProvider must run once with a non-null provider before
 * hasNext, next or done, which delegate to it.
 */
package com.zalvevio.base.algo.export;

import com.zalvevio.api.base.algorithm.AbstractChannel;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputDataProvider;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.clc.algorithms.RestrictiveChannel;

/**
 * An Export algo channel that has the additional restrictions of having a
 * restricted set of types ( {@link #handlesTypes(java.lang.Class[])}).
 */
public class ExportRestrictiveInputChannel<T> extends AbstractChannel<T> implements RestrictiveChannel<T>, InputChannel<T>
{
  private final ExportPlugin exporter;
  private InputDataProvider<? extends T> dataProvider;

  protected ExportRestrictiveInputChannel(ExportPlugin exporter, String name, String description, Class<T> type, String classKey, Multiplicity multiplicity)
  {
    super(name, description, type, classKey, multiplicity);
    this.exporter = exporter;
  }

  @Override
  public String toString()
  {
    return "ExportRestrictiveInputChannel[" + super.toString() + "]";
  }

  public final void setProvider(InputDataProvider<? extends T> provider)
  {
    if (provider == null)
    {
      // Null is rejected at once, so the delegating methods never see an unset provider after a
      // successful call.
      throw new IllegalStateException("provider cannot be null");
    }

    if (this.dataProvider != null)
    {
      // A second provider is refused so the channel never silently switches its data source.
      throw new IllegalStateException("Input already set on channel " + this);
    }

    this.dataProvider = provider;
  }

  public boolean hasProvider()
  {
    return this.dataProvider != null;
  }

  public boolean hasNext()
  {
    return this.dataProvider.hasNext();
  }

  public T next()
  {
    return this.dataProvider.next();
  }

  public void done()
  {
    this.dataProvider.done();
  }

  public boolean handlesTypes(Class<?>[] types)
  {
    // Type acceptance is delegated wholly to the exporter's canExport, not checked against the
    // channel's declared type.
    return exporter.canExport(types);
  }

  /**
   * Static factory that infers T from the class argument.
   */
  public static <T> ExportRestrictiveInputChannel<T> createExportRestrictiveInputChannel(ExportPlugin exporter, String name, String description, Class<T> type, String classKey, Multiplicity multiplicity)
  {
    return new ExportRestrictiveInputChannel<T>(exporter, name, description, type, classKey, multiplicity);
  }
}
