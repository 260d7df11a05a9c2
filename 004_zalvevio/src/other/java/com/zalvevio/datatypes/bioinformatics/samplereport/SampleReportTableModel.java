/*
 * Holds a fixed, typed table for a sample report: a header text, column names, descriptions and
 * classes, a row-major grid of cells, and optional per-column secondary data flags. The full
 * constructor checks the grid against the column layout once, and the getters then index straight
 * into the stored arrays. writeReplace copies every field into a SampleReportTableModelValue, and
 * REPLACER rebuilds a model through the full constructor, so a restored table passes the same
 * checks.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.Arrays;

public class SampleReportTableModel
  implements TypedClcTableModel, Replaceable
{
  private String headerText;
  /**
   * Column count comes from the length of the column name array and row count from the outer
   * length of the grid; both are fixed at construction.
   */
  private int columnCount;
  private int rowCount;
  private String[] columnNames;
  private String[] columnDescription;
  private Class<?>[] columnClass;
  /**
   * Indexed as data[row][column]; the arrays are kept as given rather than copied, so changing
   * them after construction changes the model.
   */
  private Object[][] data;
  /**
   * One flag per column, or null when no column is flagged; containsSecondaryData treats null as
   * all false.
   */
  private boolean[] secondaryData;
  
  public SampleReportTableModel(Object[][] paramArrayOfObject, String paramString, Class<?>[] paramArrayOfClass, String[] paramArrayOfString1, String[] paramArrayOfString2, boolean[] paramArrayOfBoolean)
  {
    this.columnClass = paramArrayOfClass;
    this.headerText = paramString;
    this.columnCount = paramArrayOfString1.length;
    this.rowCount = paramArrayOfObject.length;
    this.columnNames = paramArrayOfString1;
    this.columnDescription = paramArrayOfString2;
    this.data = paramArrayOfObject;
    this.secondaryData = paramArrayOfBoolean;
    // A null flag array skips this check; a non-null one must have exactly one entry per column
    // name.
    if (paramArrayOfBoolean != null) {
      if (paramArrayOfBoolean.length != this.columnCount) {
        throw new IllegalArgumentException("Invalid data. SeconderyData don't have correct column count.");
      }
    }
    // With no rows the loop does nothing, so an empty grid is accepted with any column layout.
    for (int i = 0; i < this.rowCount; i++)
    {
      if (paramArrayOfObject[i].length != this.columnCount) {
        throw new IllegalArgumentException("Invalid data. Row don't have correct column count.");
      }
      for (int j = 0; j < this.columnCount; j++) {
        // Null cells are allowed in any column; a non-null cell must be an instance of its column
        // class or a subclass, so an Integer passes in a Number column but a String fails.
        if ((paramArrayOfObject[i][j] != null) && (!paramArrayOfClass[j].isAssignableFrom(paramArrayOfObject[i][j].getClass()))) {
          throw new IllegalArgumentException("Invalid data. DataClass do not match the model.");
        }
      }
    }
  }
  
  public SampleReportTableModel(Object[][] paramArrayOfObject, String paramString, Class<?>[] paramArrayOfClass, String[] paramArrayOfString1, String[] paramArrayOfString2)
  {
    this(paramArrayOfObject, paramString, paramArrayOfClass, paramArrayOfString1, paramArrayOfString2, null);
  }
  
  /**
   * Reuses the column names as the column descriptions and sets no secondary data flags.
   */
  public SampleReportTableModel(Object[][] paramArrayOfObject, String paramString, Class<?>[] paramArrayOfClass, String[] paramArrayOfString)
  {
    this(paramArrayOfObject, paramString, paramArrayOfClass, paramArrayOfString, paramArrayOfString, null);
  }
  
  /**
   * Reuses the column names as descriptions while keeping the given flags.
   */
  public SampleReportTableModel(Object[][] paramArrayOfObject, String paramString, Class<?>[] paramArrayOfClass, String[] paramArrayOfString, boolean[] paramArrayOfBoolean)
  {
    this(paramArrayOfObject, paramString, paramArrayOfClass, paramArrayOfString, paramArrayOfString, paramArrayOfBoolean);
  }
  
  public Object getValueAt(int paramInt1, int paramInt2)
  {
    return this.data[paramInt1][paramInt2];
  }
  
  public Class<?> getColumnClass(int paramInt)
  {
    return this.columnClass[paramInt];
  }
  
  public String getColumnName(int paramInt)
  {
    return this.columnNames[paramInt];
  }
  
  public int getRowCount()
  {
    return this.rowCount;
  }
  
  public int getColumnCount()
  {
    return this.columnCount;
  }
  
  public String getHeaderText()
  {
    return this.headerText;
  }
  
  public Object writeReplace()
    throws ObjectStreamException
  {
    SampleReportTableModelValue localSampleReportTableModelValue = new SampleReportTableModelValue();
    localSampleReportTableModelValue.columnNames = this.columnNames;
    localSampleReportTableModelValue.columnDescription = this.columnDescription;
    localSampleReportTableModelValue.headerText = this.headerText;
    localSampleReportTableModelValue.data = this.data;
    localSampleReportTableModelValue.columnClass = this.columnClass;
    localSampleReportTableModelValue.secondaryData = this.secondaryData;
    return localSampleReportTableModelValue;
  }
  
  private boolean sameDataAs(Object[][] paramArrayOfObject)
  {
    boolean bool = true;
    // Differing row counts fail before any row is read; rows are then compared with Arrays.equals,
    // which calls equals on each pair of cells and treats two nulls as equal.
    if (paramArrayOfObject.length != this.data.length) {
      return false;
    }
    for (int i = 0; i < this.data.length; i++) {
      if (!Arrays.equals(paramArrayOfObject[i], this.data[i])) {
        return false;
      }
    }
    return bool;
  }
  
  public void restoreState(Object paramObject)
    throws ObjectStreamException
  {
    throw new UnsupportedOperationException();
  }
  
  static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportTableModelValue>(SampleReportTableModel.class, SampleReportTableModelValue.class)
  {
    public Replaceable getReplacementFor(SampleReportTableModelValue paramAnonymousSampleReportTableModelValue)
    {
      return new SampleReportTableModel(paramAnonymousSampleReportTableModelValue.data, paramAnonymousSampleReportTableModelValue.headerText, paramAnonymousSampleReportTableModelValue.columnClass, paramAnonymousSampleReportTableModelValue.columnNames, paramAnonymousSampleReportTableModelValue.columnDescription, paramAnonymousSampleReportTableModelValue.secondaryData);
    }
  };
  
  public String getColumnDescription(int paramInt)
  {
    return this.columnDescription[paramInt];
  }
  
  public boolean containsSecondaryData(int paramInt)
  {
    if (this.secondaryData == null) {
      return false;
    }
    return this.secondaryData[paramInt];
  }
  
  public boolean equals(Object paramObject)
  {
    if (this == paramObject) {
      return true;
    }
    if (paramObject == null) {
      return false;
    }
    if (!(paramObject instanceof SampleReportTableModel)) {
      return false;
    }
    SampleReportTableModel localSampleReportTableModel = (SampleReportTableModel)paramObject;
    // Both models must either have or lack the flag array before the arrays themselves are
    // compared.
    boolean bool1 = localSampleReportTableModel.secondaryData == null;
    boolean bool2 = this.secondaryData == null;
    if (bool1 != bool2) {
      return false;
    }
    if ((localSampleReportTableModel.secondaryData != null) && (!Arrays.equals(localSampleReportTableModel.secondaryData, this.secondaryData))) {
      return false;
    }
    if (!sameDataAs(localSampleReportTableModel.data)) {
      return false;
    }
    // headerText is dereferenced here and in hashCode, so both need it to be non-null.
    if (!this.headerText.equals(localSampleReportTableModel.headerText)) {
      return false;
    }
    if (!Arrays.equals(localSampleReportTableModel.columnNames, this.columnNames)) {
      return false;
    }
    // The counts are not compared separately; they follow from the column names and grid compared
    // above.
    return Arrays.equals(localSampleReportTableModel.columnClass, this.columnClass);
  }
  
  public int hashCode()
  {
    int i = 17;
    i = 31 * i + this.headerText.hashCode();
    // The flags are mixed in only when present, matching equals, which treats two models without
    // flags as equal on that point.
    if (this.secondaryData != null) {
      i = 31 * i + Arrays.hashCode(this.secondaryData);
    }
    i = 31 * i + Arrays.hashCode(this.columnNames);
    i = 31 * i + Arrays.hashCode(this.columnClass);
    // Each row's Arrays.hashCode is folded in order, so grids equal under sameDataAs give equal
    // hashes.
    for (int j = 0; j < this.data.length; j++) {
      i = 31 * i + Arrays.hashCode(this.data[j]);
    }
    return i;
  }
}
