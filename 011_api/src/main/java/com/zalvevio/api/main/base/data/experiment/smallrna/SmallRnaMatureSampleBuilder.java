/*
 * Declares a builder that fills a mature small RNA sample with rows, each made of an id, a group
 * and a cluster. MatureGroup extends the counting group with a type and an optional accession.
 * MatureCount names the four tallies each group keeps, and each tally is tied to the sample column
 * that shows it. MATURE is the default expression value.
 */
package com.zalvevio.api.main.base.data.experiment.smallrna;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.main.base.data.experiment.ClcObjectExperimentalSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.util.Optional;

public interface SmallRnaMatureSampleBuilder extends ClcObjectExperimentalSampleBuilder<AssemblySequenceCluster, SmallRnaMatureSample>
{
  public static final class MatureGroup extends Group<MatureCount>
  {
    private static final long serialVersionUID = 1L;

    private final String      type;
    private final String      accession;

    public MatureGroup(String name, String resource, String type)
    {
      super(MatureCount.class, name, resource);
      // With no accession the field holds null, and getAccession turns that back into an empty
      // Optional.
      this.accession = null;
      this.type = type;
    }

    public MatureGroup(String name, String resource, String type, Optional<String> accession)
    {
      super(MatureCount.class, name, resource);
      this.accession = accession.orElse(null);
      this.type = type;
    }

    @Override
    public Group<MatureCount> createUnused()
    {
      // Rewraps the stored accession with ofNullable, so a missing accession stays missing in the
      // copy, along with name, resource and type.
      return new MatureGroup(name, resource, type, Optional.ofNullable(accession));
    }

    public String getType()
    {
      return type;
    }

    public Optional<String> getAccession()
    {
      return Optional.ofNullable(accession);
    }
  }

  /**
   * Order matters here. Group sizes and indexes its serializable tally array by these ordinals, so
   * reordering or inserting constants shifts which slot each count uses.
   */
  public enum MatureCount
  {
    EXACT_MATURE(SampleColumnEnum.SMALL_RNA_MATURE_EXACT),
    MATURE(SampleColumnEnum.SMALL_RNA_MATURE),
    UNIQUE_EXACT_MATURE(SampleColumnEnum.SMALL_RNA_MATURE_UNIQUE_EXACT),
    UNIQUE_MATURE(SampleColumnEnum.SMALL_RNA_MATURE_UNIQUE);

    public final SampleColumnEnum<Integer> columnEnum;

    MatureCount(SampleColumnEnum<Integer> columnEnum)
    {
      this.columnEnum = columnEnum;
    }
  }

  public static final MatureCount DEFAULT_EXPR_VALUE = MatureCount.MATURE;

  public void addRow(String id, MatureGroup group, AssemblySequenceCluster cluster);
}
