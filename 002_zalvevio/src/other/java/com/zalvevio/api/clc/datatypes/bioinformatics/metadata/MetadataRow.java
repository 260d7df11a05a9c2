package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataRowValue;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Immutable class representing a row inside a {@code MetadataTable}. */
public final class MetadataRow implements Replaceable
{
  // *************************************************************************
  // CONSTANTS
  // *************************************************************************

  private static final MetadataRow EMPTY = new MetadataRow(new LinkedHashMap<>());

  /**
   * Empty rows read back map to the shared EMPTY instance. Other rows keep the deserialized map as
   * their backing map.
   */
  static final Replacer<?> REPLACER = new AbstractReplacer<MetadataRowValue>(MetadataRow.class, MetadataRowValue.class)
      {
        @Override
        public Replaceable getReplacementFor(MetadataRowValue value)
        {
          if(value.values.isEmpty())
          {
            return EMPTY;
          }
          return new MetadataRow(value.values);
        }
      };

  // *************************************************************************
  // FACTORY METHODS
  // *************************************************************************

  /** Returns an immutable empty row. */
  public static MetadataRow empty()
  {
    return EMPTY;
  }

  /** Returns an empty row builder. */
  public static Builder build()
  {
    return new Builder();
  }

  // *************************************************************************
  // FIELDS
  // *************************************************************************

  private final Map<String,Object> values;


  // *************************************************************************
  // CONSTRUCTOR
  // *************************************************************************

  private MetadataRow(Map<String, Object> values)
  {
    this.values = values;
  }

  // *************************************************************************
  // INSTANCE METHODS
  // *************************************************************************

  /** Returns whether this row has a value for the given column. */
  public boolean definedAt(MetadataColumn<?> column)
  {
    // Columns are matched by id, not by name. A column stored with a null value still counts as
    // defined.
    return values.containsKey(column.id());
  }

  /** Returns the value for the given column. */
  public <T> T valueAt(MetadataColumn<T> column)
  {
    String id = column.id();
    Object val = values.get(id);
    // This returns null both when the column is undefined and when it holds null; use definedAt to
    // tell them apart. A stored value of another type fails the cast with ClassCastException.
    return column.type().asClass().cast(val);
  }

  /** Returns the value for the given column converted to a string via the column type. */
  public String stringAt(MetadataColumn<?> column)
  {
    return column.type().asString(valueAt(column));
  }

  /** Returns this row as a map from column ids to values. */
  public Map<String,Object> asMap()
  {
    return new LinkedHashMap<>(this.values);
  }

  /** Returns a builder that is already initialized with this row. */
  public Builder rebuild()
  {
    return new Builder(new LinkedHashMap(this.values));
  }

  /** Returns a metadata row that is undefined at the given columns. */
  public MetadataRow undefinedAt(Collection<MetadataColumn<?>> columns)
  {
    Builder builder = rebuild();
    for(MetadataColumn<?> column : columns)
    {
      builder.remove(column);
    }

    MetadataRow row = builder.done();
    // Only removals happen above, so equal sizes mean nothing was removed and this row can be
    // returned unchanged.
    if(row.values.size() == this.values.size())
    {
      return this;
    }

    return row;
  }

  /** Returns a metadata row equal to this row with the specified columns valid at least with null. */
  public MetadataRow definedAt(Collection<MetadataColumn<?>> columns)
  {
    Builder builder = rebuild();

    for(MetadataColumn<?> column : columns)
    {
      if(!definedAt(column))
      {
        // Null goes through the column's accepts check, so a column type that rejects null throws
        // here.
        builder.put(column,null);
      }
    }

    MetadataRow row = builder.done();
    // Only absent columns are added, so equal sizes mean no column was added.
    if(row.values.size() == this.values.size())
    {
      return this;
    }

    return row;
  }

  /** Returns a disjoint union of this row and the given row. */
  public MetadataRow disjointUnion(MetadataRow row)
  {
    Objects.requireNonNull(row);
    // An empty side short-circuits and returns the other row itself.
    if(this.values.isEmpty())
    {
      return row;
    }
    if(row.values.isEmpty())
    {
      return this;
    }

    Map<String,Object> map = new LinkedHashMap<>(this.values);
    map.putAll(row.values);

    // Any shared id collapses in putAll. For example, rows of 2 and 3 entries with one id in
    // common give 4, not 5, and the call fails.
    if(map.size() != this.values.size()+row.values.size())
    {
      throw new IllegalArgumentException("Rows are not disjoint");
    }
    return new MetadataRow(map);
  }

  /** Return a row overwrite this one with defined values in the given row. */
  public MetadataRow overwritten(Collection<MetadataColumn<?>> columns, MetadataRow row)
  {
    Objects.requireNonNull(columns);
    Objects.requireNonNull(row);

    boolean changes = false;

    Builder b = rebuild();
    for(MetadataColumn<?> c : columns)
    {
      if(row.definedAt(c))
      {
        // Values pass through put again, so they are checked and coerced against the given
        // column's type.
        b.put(c,row.valueAt(c));
        changes = true;
      }
    }

    // This tracks only whether a value was put, not whether it differs. An identical overwrite
    // still yields a new instance.
    if(changes)
    {
      return b.done();
    }
    return this;
  }

  // *************************************************************************
  // INSTANCE METHODS - java.lang.Object
  // *************************************************************************

  /** Indicates whether some other object is "equal to" this {@code MetadataRow}. */
  @Override
  public boolean equals(Object other)
  {
    // Are they the same instance?
    if(other == this)
    {
      return true;
    }

    // Is the other an object of the same type?
    if(!(other instanceof MetadataRow))
    {
      return false;
    }

    // Are they equal?
    MetadataRow row = (MetadataRow)other;
    return this.values.equals(row.values);
  }

  /** Returns a hash code value for this {@code MetadataRow}. */
  @Override
  public int hashCode()
  {
    return values.hashCode();
  }

  /** Returns a string representation of this {@code MetadataRow}. */
  @Override
  public String toString()
  {
    return "MetadataRow"+values;
  }

  // *************************************************************************
  // INSTANCE METHODS - com.zalvevio.data.Replaceable
  // *************************************************************************

  /** {@inheritDoc} */
  @Override
  public void restoreState(Object o) throws ObjectStreamException
  {
    throw new UnsupportedOperationException();
  }

  /** Returns the serializable value object that replaces this row. */
  public Object writeReplace() throws ObjectStreamException
  {
    MetadataRowValue value = new MetadataRowValue();
    value.values = this.values;
    return value;
  }

  // *************************************************************************
  // STATIC CLASSES
  // *************************************************************************

  /** Builder for {@code MetadataRow}. */
  public static final class Builder
  {
    // *************************************************************************
    // FIELDS
    // *************************************************************************

    private final Map<String,Object> values;

    // *************************************************************************
    // CONSTRUCTOR
    // *************************************************************************

    Builder()
    {
      this(new LinkedHashMap<>());
    }

    Builder(Map<String, Object> values)
    {
      this.values = values;
    }

    // *************************************************************************
    // INSTANCE METHODS
    // *************************************************************************

    /** Puts a column value in this builder row, returns this builder. */
    public Builder put(MetadataColumn<?> column, Object value)
    {
      // The value is checked before coercion, so coerce only sees values the type accepts.
      if(!column.type().accepts(value))
      {
        throw new IllegalArgumentException(
            "Type mismatch. Column '"+column.name()+"' does not accept value '"+value+"'");
      }
      Object o = column.type().coerce(value);
      this.values.put(column.id(),o);
      return this;
    }

    /** Remove a column value in this builder row, returns this builder. */
    public Builder remove(MetadataColumn<?> column)
    {
      this.values.remove(column.id());
      return this;
    }

    /** Returns the built, immutable metadata row containing the values put to this builder. */
    public MetadataRow done()
    {
      if(values.isEmpty())
      {
        return MetadataRow.EMPTY;
      }

      MetadataRow row = new MetadataRow(new LinkedHashMap<>(values));
      // Clearing lets the same builder build the next row. The returned row holds its own copy.
      values.clear();
      return row;
    }
  }
}
