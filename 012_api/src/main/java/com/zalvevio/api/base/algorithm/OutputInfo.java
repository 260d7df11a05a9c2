/*
 * Immutable, serializable description of where posted output goes: an optional group name, an
 * optional destination path and two flags. The public constructors always leave both flags false,
 * so the Builder is the only way to set them. equals and hashCode cover all four fields, so two
 * instances built from the same values compare equal.
 */
package com.zalvevio.api.base.algorithm;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

public final class OutputInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Built with no group name, an empty destination and both flags false.
   */
  public static final OutputInfo DEFAULT_INSTANCE = OutputInfo.begin().finish();

  public static final boolean DEFAULT_FORWARDED = false;
  public static final boolean DEFAULT_ONLY_MOVE_INTERMEDIATE = false;

  private final String groupName;
  /**
   * Never null: the public constructors wrap the path with Optional.ofNullable, and the Builder
   * defaults to Optional.empty().
   */
  private final Optional<Path> destination;
  private final boolean forwarded;
  private final boolean onlyMoveIntermediate;

  private OutputInfo(String groupName, Optional<Path> destination, boolean objectForwarded, boolean onlyMoveIntermediate) {
    this.groupName = groupName;
    this.destination = destination;
    this.forwarded = objectForwarded;
    this.onlyMoveIntermediate = onlyMoveIntermediate;
  }

  public OutputInfo(String groupName) {
    // Checks for null only after delegating: a null group name throws IllegalArgumentException
    // here, while the Path and two-argument constructors accept null.
    this(groupName, null);
    if (groupName == null) {
      throw new IllegalArgumentException("groupName cannot be null");
    }
  }

  public OutputInfo(Path destination) {
    this(null, destination);
  }

  public OutputInfo(String groupName, Path destination) {
    // A null destination becomes an empty Optional.
    this(groupName, Optional.ofNullable(destination), DEFAULT_FORWARDED, DEFAULT_ONLY_MOVE_INTERMEDIATE);
  }

  public String getGroupName() {
    return groupName;
  }

  public Optional<Path> getDestination() {
    return destination;
  }

  public boolean isForwarded() {
    return forwarded;
  }

  public boolean isOnlyMoveIntermediate() {
    return onlyMoveIntermediate;
  }

  @Override
  public int hashCode() {
    return Objects.hash(groupName, destination, forwarded, onlyMoveIntermediate);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    OutputInfo other = (OutputInfo) obj;

    return Objects.equals(groupName, other.groupName)
        && Objects.equals(destination, other.destination)
        && Objects.equals(forwarded, other.forwarded)
        && Objects.equals(onlyMoveIntermediate, other.onlyMoveIntermediate);
  }

  @Override
  public String toString() {
    return "OutputInfo [groupName=" + groupName + ", destination=" + destination + ", forwarded=" + forwarded + ", onlyMoveTransientOnForward=" + onlyMoveIntermediate + "]";
  }

  public static Builder begin() {
    return new Builder();
  }

  public static class Builder {
    private String groupName;
    /**
     * Fields left unset give a null group name, an empty destination and false flags.
     */
    private Optional<Path> destination = Optional.empty();
    private boolean objectForwarded = DEFAULT_FORWARDED;
    private boolean onlyMoveIntermediate = DEFAULT_ONLY_MOVE_INTERMEDIATE;

    public Builder groupName(String groupName) {
      this.groupName = groupName;
      return this;
    }

    public Builder destination(Path destination) {
      // Optional.of throws NullPointerException on null, so leave out this call instead of passing
      // null.
      this.destination = Optional.of(destination);
      return this;
    }

    public Builder objectForwarded() {
      this.objectForwarded = true;
      return this;
    }

    public Builder onlyMoveIntermediate() {
      this.onlyMoveIntermediate = true;
      return this;
    }

    /**
     * Shortcut that sets both flags to true.
     */
    public Builder objectForwardedOnlyMoveIntermediate() {
      objectForwarded();
      onlyMoveIntermediate();
      return this;
    }

    public OutputInfo finish() {
      return new OutputInfo(groupName, destination, objectForwarded, onlyMoveIntermediate);
    }

  }

}
