package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A data table. */
public final class MetadataTable
{
  // *************************************************************************
  // FACTORY METHODS
  // *************************************************************************

  /** Returns a builder to build the table. */
  public static Builder build(String name, List<? extends MetadataColumn<?>> columns)
  {
    return new Builder(name, columns);
  }

  // *************************************************************************
  // FIELDS
  // *************************************************************************

  private final String name;
  /**
   * columns and rows are kept as received. The builder hands over its own lists and blocks further
   * changes once done.
   */
  private final List<MetadataColumn<?>> columns;
  private final Map<String, MetadataColumn<?>> columnMap;
  private final List<MetadataRow> rows;

  // *************************************************************************
  // CONSTRUCTOR
  // *************************************************************************

  private MetadataTable(String name, List<MetadataColumn<?>> columns, List<MetadataRow> rows)
  {
    this.name = Objects.requireNonNull(name);
    this.columns = Objects.requireNonNull(columns);
    // Columns are indexed by id. If two columns share an id, the later one wins here while both
    // stay in columns.
    this.columnMap = new HashMap<>();

    for(MetadataColumn<?> col : columns)
    {
      columnMap.put(col.id(), col);
    }

    this.rows = Objects.requireNonNull(rows);
  }

  // *************************************************************************
  // INSTANCE METHODS
  // *************************************************************************

  /** Returns the name of the table. */
  public String name()
  {
    return this.name;
  }

  /** Returns the rows in the table. */
  public List<MetadataRow> rows()
  {
    // This is a read-only view, not a copy.
    return Collections.unmodifiableList(this.rows);
  }

  /** Returns the number of rows in the table. */
  public int rowCount()
  {
    return rows.size();
  }

  /** Returns the columns in the table. */
  public List<MetadataColumn<?>> columns()
  {
    return Collections.unmodifiableList(this.columns);
  }

  /** Returns the key column of the table. */
  public MetadataColumn<?> keyColumn()
  {
    // This returns the first KEY column in column order, or null when the table has none.
    for(MetadataColumn<?> c : columns)
    {
      if (c.constraint() == MetadataColumnConstraint.KEY)
      {
        return c;
      }
    }
    return null;
  }

  /** Returns the column with the given id, or null if there is none. */
  @SuppressWarnings("unchecked")
  public <T> MetadataColumn<T> column(String columnId)
  {
    Objects.requireNonNull(columnId);
    return (MetadataColumn<T>)this.columnMap.get(columnId);
  }

  // *************************************************************************
  // INSTANCE METHODS - java.lang.Object
  // *************************************************************************

  /** Returns a string representation of the table. */
  @Override
  public String toString()
  {
    return "MetadataTable[" + this.name + ", " + this.columns + ", " + this.rows.size() + "]";
  }

  /** Checks whether two tables are equal, with respect to the columns, rows and their order. */
  @Override
  public boolean equals(Object o)
  {
    if(o == this)
    {
      return true;
    }
    else if(!(o instanceof MetadataTable))
    {
      return false;
    }
    else
    {
      MetadataTable other = (MetadataTable) o;
      // Row order matters: the same rows in a different order make the tables unequal.
      return this.name.equals(other.name)
          && this.columns.equals(other.columns)
          && this.rows.equals(other.rows);
    }
  }

  /** Returns the hash code for this table. */
  @Override
  public int hashCode()
  {
    return Objects.hash(this.name, this.columns, this.rows);
  }

  // *************************************************************************
  // STATIC CLASSES
  // *************************************************************************

  /** Builder class for {@code MetadataTable}. */
  public static final class Builder
  {
    // *************************************************************************
    // FIELDS
    // *************************************************************************

    private final String name;
    private final List<MetadataColumn<?>> columns;
    private final List<MetadataRow> rows;
    private final MetadataRow.Builder rowBuilder;
    private boolean done;

    // *************************************************************************
    // CONSTRUCTOR
    // *************************************************************************

    Builder(String name, List<? extends MetadataColumn<?>> columns)
    {
      this.name = Objects.requireNonNull(name);
      // The list is copied so later changes to the caller's list do not affect the table.
      this.columns = new ArrayList<>(columns);
      this.rows = new ArrayList<>();
      this.rowBuilder = MetadataRow.build();
    }

    // *************************************************************************
    // INSTANCE METHODS
    // *************************************************************************

    /** Adds a row to the table. Only the row's values for the table's columns are taken over. */
    public Builder add(MetadataRow row)
    {
      checkDone();
      Objects.requireNonNull(row);

      // Values for ids outside the table's columns are dropped. Each kept value is checked and
      // coerced by the table's column type, which may throw IllegalArgumentException.
      for(MetadataColumn<?> c : columns)
      {
        if(row.definedAt(c))
        {
          rowBuilder.put(c, row.valueAt(c));
        }
      }

      // The shared rowBuilder is cleared by done(), so values never leak into the next row. A row
      // with no matching columns becomes the empty row.
      rows.add(rowBuilder.done());

      return this;
    }


    /** Returns the metadata table built by this builder. */
    public MetadataTable done()
    {
      checkDone();
      // This blocks later add calls, because the table uses this builder's rows list directly.
      done = true;
      return new MetadataTable(name, columns, rows);
    }

    // *************************************************************************
    // PRIVATE METHODS
    // *************************************************************************

    private void checkDone()
    {
      if(done)
      {
        throw new IllegalStateException("Building is already complete");
      }
    }

  }
}
