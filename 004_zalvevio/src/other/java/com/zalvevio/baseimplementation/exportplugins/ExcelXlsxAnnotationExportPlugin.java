package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.tabular.feature.SequenceAccessibleFeatureTableModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;

/**
 * Exports annotation on a list of sequences as a xlsx file
 */
public class ExcelXlsxAnnotationExportPlugin extends ExcelExportPlugin.ExcelXlsxExportPlugin {

  /**
   * canExport
   * @param classes The classes
   * @return True if the specified classes can be exported
   */
  @Override
  public boolean canExport(Class<?>[] classes) {
    // A null or empty array is refused, so at least one class is needed.
    if (Null.isEmpty(classes)) {
      return false;
    }
    // Every class must be a BasicSequenceAccessible, so one other class rejects the whole
    // selection.
    for (Class clazz : classes) {
      if (!BasicSequenceAccessible.class.isAssignableFrom(clazz)) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected ClcFileFilter createFileFilter() {
    return new ClcFileFilter(new String[]{"xlsx"}, "Annotation Excel 2010 (.xlsx)");
  }

  /**
   * The key is final, so subclasses cannot give this exporter a different key.
   */
  @Override
  public final String getClassKey() {
    return "annotation_excel_exporter_2010";
  }

  /**
   * getName
   * @return Returns the name this class and should be used
   * in any graphical interface.
   */
  @Override
  public String getName() {
    return "Annotation Excel 2010";
  }

  /**
   * getDescription
   * @return Returns the description of this ExportPlugin.
   */
  @Override
  public String getDescription() {
    return "Export annotations on sequences in Excel format";
  }

  @Override
  protected boolean isTabularClass(Class<?> clazz) {
    return BasicSequenceAccessible.class.isAssignableFrom(clazz);
  }

  @Override
  protected boolean isTabular(ClcObject object) {
    return object instanceof BasicSequenceAccessible;
  }

  @Override
  public ChannelDescription<BasicSequenceAccessible> canExport() {
    return new ChannelDescription<BasicSequenceAccessible>("Basic Sequences", "Basic Sequences", BasicSequenceAccessible.class, "input-elements");
  }

  /**
   * The cast holds for objects that pass isTabular. Any other ClcObject would throw
   * ClassCastException here.
   */
  @Override
  protected ClcTableModel getTableModel2(ClcObject object) {
    return new SequenceAccessibleFeatureTableModel(getApplicationContext(), (BasicSequenceAccessible) object);
  }
}
