/*
 * Records one merge of a clonotype into an absorbent: the absorbent, the reasons for the merge and
 * an optional update of the absorbent's segment ids. Updates can be combined with ofUnion, which
 * merges per-type segment id lists and rejects conflicting ones.
 */
package com.zalvevio.api.genomics.base.immune.merge;

import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ClonotypeAbsorbment<C extends MergeableClonotype> {

  private final C absorbent;
  private final Collection<? extends ClonotypeMergeReason> reasons;
  private final UpdateAbsorbentClonotype updateAbsorbentClonotype;
  
  public ClonotypeAbsorbment(C absorbent,
                       Collection<? extends ClonotypeMergeReason> reasons,
                       UpdateAbsorbentClonotype updateAbsorbmentClonotype) {
    this.absorbent = absorbent;
    this.reasons = reasons;
    this.updateAbsorbentClonotype = updateAbsorbmentClonotype;
  }

  public C getAbsorbent() {
    return absorbent;
  }

  public Collection<? extends ClonotypeMergeReason> getReasons() {
    return reasons;
  }

  public UpdateAbsorbentClonotype getUpdateAbsorbentClonotype() {
    return updateAbsorbentClonotype;
  }

  public static interface UpdateAbsorbentClonotype {
    /**
     * Shared marker for "change nothing"; ofUnion checks it by identity, so it must be reused
     * rather than recreated.
     */
    public static final UpdateAbsorbentClonotype NO_UPDATE = new NoUpdateAbsorbentClonotype();

    /**
     * A null result means this update leaves that segment type unchanged.
     */
    public List<? extends SegmentId> getUpdatedSegmentId(SegmentType type);
    
    /**
     * Combines two updates type by type. Equal lists, including both null, are kept; a null on one
     * side takes the other side's list; two different non-null lists throw
     * IllegalArgumentException. Example: V [a] with V null gives V [a], while V [a] with V [b]
     * throws.
     */
    public default UpdateAbsorbentClonotype ofUnion(UpdateAbsorbentClonotype otherUpdate) {
      // The shortcuts return the non-empty side directly, so combining with NO_UPDATE never builds
      // a new union object.
      if (otherUpdate == NO_UPDATE) return this;
      if (this == NO_UPDATE) return otherUpdate;
      Map<SegmentType, List<? extends SegmentId>> updatedIds = new HashMap<>();
      for (SegmentType type : SegmentType.values()) {
        List<? extends SegmentId> updatedSegmentId = this.getUpdatedSegmentId(type);
        List<? extends SegmentId> otherUpdatedSegmentId = otherUpdate.getUpdatedSegmentId(type);
        if (Objects.equals(updatedSegmentId, otherUpdatedSegmentId)) {
          updatedIds.put(type, updatedSegmentId);
        } else if (updatedSegmentId == null) {
          updatedIds.put(type, otherUpdatedSegmentId);
        } else if (otherUpdatedSegmentId != null) {
          throw new IllegalArgumentException("Other updater has conflicting segment ids: " + updatedSegmentId + " vs " + otherUpdatedSegmentId);
        } else {
          updatedIds.put(type, updatedSegmentId);
        }
      }
      // The resulting map holds an entry for every segment type, possibly with a null value, and
      // keeps both inputs for toString.
      return new UnionUpdateAbsorbentClonotype(this, otherUpdate, updatedIds);
    }
  }
  
  private static class NoUpdateAbsorbentClonotype implements UpdateAbsorbentClonotype {
    
    @Override
    public List<? extends SegmentId> getUpdatedSegmentId(SegmentType type) {
      // Returns null for every type, which callers read as no change.
      return null;
    }
    
  }
  
  private static class UnionUpdateAbsorbentClonotype implements UpdateAbsorbentClonotype {
    
    private final UpdateAbsorbentClonotype lhs;
    private final UpdateAbsorbentClonotype rhs;
    private final Map<SegmentType, List<? extends SegmentId>> updatedIds;
    
    public UnionUpdateAbsorbentClonotype(UpdateAbsorbentClonotype lhs, UpdateAbsorbentClonotype rhs, Map<SegmentType, List<? extends SegmentId>> updatedIds) {
      this.lhs = lhs;
      this.rhs = rhs;
      this.updatedIds = updatedIds;
    }
    
    @Override
    public List<? extends SegmentId> getUpdatedSegmentId(SegmentType type) {
      return updatedIds.get(type);
    }
    
    @Override
    public String toString() {
      return "Union of (" + lhs + ") and (" + rhs + "): " + updatedIds;
    }
  }
}
