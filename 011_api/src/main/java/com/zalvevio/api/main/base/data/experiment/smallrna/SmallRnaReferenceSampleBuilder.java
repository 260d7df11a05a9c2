/*
 * Declares a builder that fills a merged small RNA sample with rows of id, reference group and
 * cluster. ReferenceGroup is a counting group with only name and resource. ReferenceCount lists
 * eleven tallies, each bound to the sample column that shows it: exact, unique and plain counts
 * for mature and mature-star matches, two for other matches, and a total.
 */
package com.zalvevio.api.main.base.data.experiment.smallrna;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.main.base.data.experiment.ClcObjectExperimentalSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

public interface SmallRnaReferenceSampleBuilder extends ClcObjectExperimentalSampleBuilder<AssemblySequenceCluster, SmallRnaReferenceSample>
{
  public static final class ReferenceGroup extends Group<ReferenceCount>
  {
    private static final long serialVersionUID = 1L;

    public ReferenceGroup(String name, String resource)
    {
      super(ReferenceCount.class, name, resource);
    }

    @Override
    public Group<ReferenceCount> createUnused()
    {
      // There is only name and resource to carry over; the copy's tallies start at zero.
      return new ReferenceGroup(name, resource);
    }
  }

  /**
   * As with every Group, tallies are stored by ordinal, so this declaration order fixes each
   * count's slot in the array.
   */
  public enum ReferenceCount
  {
    EXACT_MATURE(SampleColumnEnum.SMALL_RNA_REFERENCE_EXACT_MATURE),
    MATURE(SampleColumnEnum.SMALL_RNA_REFERENCE_MATURE),
    UNIQUE_EXACT_MATURE(SampleColumnEnum.SMALL_RNA_REFERENCE_UNIQUE_EXACT_MATURE),
    UNIQUE_MATURE(SampleColumnEnum.SMALL_RNA_REFERENCE_UNIQUE_MATURE),
    EXACT_MATURE_STAR(SampleColumnEnum.SMALL_RNA_REFERENCE_EXACT_MATURE_STAR),
    MATURE_STAR(SampleColumnEnum.SMALL_RNA_REFERENCE_MATURE_STAR),
    UNIQUE_EXACT_MATURE_STAR(SampleColumnEnum.SMALL_RNA_REFERENCE_UNIQUE_EXACT_MATURE_STAR),
    UNIQUE_MATURE_STAR(SampleColumnEnum.SMALL_RNA_REFERENCE_UNIQUE_MATURE_STAR),
    EXACT_OTHER(SampleColumnEnum.SMALL_RNA_REFERENCE_EXACT_OTHER),
    OTHER(SampleColumnEnum.SMALL_RNA_REFERENCE_OTHER),
    /**
     * TOTAL is a tally slot like the rest; nothing shown here derives it from the other counts.
     */
    TOTAL(SampleColumnEnum.SMALL_RNA_REFERENCE_TOTAL);

    public final SampleColumnEnum<Integer> columnEnum;

    ReferenceCount(SampleColumnEnum<Integer> columnEnum)
    {
      this.columnEnum = columnEnum;
    }
  }

  public static final ReferenceCount DEFAULT_EXPR_VALUE = ReferenceCount.MATURE;

  public void addRow(String id, ReferenceGroup group, AssemblySequenceCluster cluster);
}
