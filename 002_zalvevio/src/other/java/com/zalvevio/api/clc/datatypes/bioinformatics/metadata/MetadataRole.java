package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataRoleValue;

import java.io.ObjectStreamException;
import java.util.Objects;

/** Immutable class describing the role of an object with respect to a {@code MetadataTable}. */
public final class MetadataRole implements Replaceable
{
  // *************************************************************************
  // CONSTANTS
  // *************************************************************************

  static final Replacer<?> REPLACER = new AbstractReplacer<MetadataRoleValue>(MetadataRole.class, MetadataRoleValue.class)
      {
        @Override
        public Replaceable getReplacementFor(MetadataRoleValue value)
        {
          // A role read back from its value object must carry a String. A null role fails the
          // constructor's null check.
          return new MetadataRole((String)value.role);
        }
      };

  // *************************************************************************
  // FACTORY METHODS
  // *************************************************************************

  /** Returns an instance of {@code MetadataRole} for the given name of the role. */
  public static MetadataRole valueOf(String name)
  {
    // This always creates a new instance, so roles must be compared with equals, never with ==.
    return new MetadataRole(name);
  }

  // *************************************************************************
  // FIELDS
  // *************************************************************************

  /** The name of the role. */
  private final String role;

  // *************************************************************************
  // CONSTRUCTOR
  // *************************************************************************

  private MetadataRole(String name)
  {
    // Null names are rejected here, so equals and hashCode can use role without null checks.
    this.role = Objects.requireNonNull(name);
  }

  // *************************************************************************
  // INSTANCE METHODS
  // *************************************************************************

  /** Returns the name of the role. */
  public String asString()
  {
    return role;
  }

  // *************************************************************************
  // INSTANCE METHODS - java.lang.Object
  // *************************************************************************

  /** Indicates whether some other object is "equal to" this {@code MetadataRole}. */
  @Override
  public boolean equals(Object other)
  {
    // Are they the same instance?
    if(other == this)
    {
      return true;
    }

    // Is the other an object of the same type?
    if(!(other instanceof MetadataRole))
    {
      return false;
    }

    // Are they equal?
    MetadataRole role = (MetadataRole)other;
    return this.role.equals(role.role);
  }

  /** Returns a hash code value for this {@code MetadataRole}. */
  @Override
  public int hashCode()
  {
    return role.hashCode();
  }

  /** Returns a string representation of this {@code MetadataRole}. */
  @Override
  public String toString()
  {
    return "MetadataRole[" + role + "]";
  }

  // *************************************************************************
  // INSTANCE METHODS - com.zalvevio.data.Replaceable
  // *************************************************************************

  /** {@inheritDoc} */
  @Override
  public void restoreState(Object o) throws ObjectStreamException
  {
    // Instances are rebuilt by REPLACER from the value object, never restored in place.
    throw new UnsupportedOperationException();
  }

  /** Returns the serializable value object that replaces this role. */
  public Object writeReplace() throws ObjectStreamException
  {
    // This must stay symmetric with REPLACER. The role name is the only state carried across.
    MetadataRoleValue value = new MetadataRoleValue();
    value.role = this.role;
    return value;
  }

}
