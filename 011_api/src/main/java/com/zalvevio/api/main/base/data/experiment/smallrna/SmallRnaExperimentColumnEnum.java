/*
 * Defines typed experiment columns for small RNA data, each linked to the per-sample column it
 * mirrors. Three fixed read-only lists choose which columns apply to unannotated, annotated and
 * grouped experiments. Length is the only unannotated column. The annotated list adds name,
 * resource, match type and mismatches. The grouped list holds only name and resource.
 */
package com.zalvevio.api.main.base.data.experiment.smallrna;

import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SmallRnaExperimentColumnEnum<T> extends CustomColumnEnum<T>
{
  /**
   * Each constant pairs an id, display name and description with the sample column it mirrors and
   * the Java class of its values.
   */
  public static final SmallRnaExperimentColumnEnum<Integer> SMALL_RNA_LENGTH =
    new SmallRnaExperimentColumnEnum<Integer>("small_rna_length", "Length", "Length",
                                              SampleColumnEnum.SMALL_RNA_LENGTH, Integer.class);

  public static final SmallRnaExperimentColumnEnum<String> SMALL_RNA_NAME =
    new SmallRnaExperimentColumnEnum<String>("small_rna_name", "Name", "Name",
                                             SampleColumnEnum.SMALL_RNA_NAME, String.class);

  public static final SmallRnaExperimentColumnEnum<String> SMALL_RNA_RESOURCE =
    new SmallRnaExperimentColumnEnum<String>("small_rna_resource", "Resource", "MiRBase species or other resource name",
                                             SampleColumnEnum.SMALL_RNA_RESOURCE, String.class);

  public static final SmallRnaExperimentColumnEnum<String> SMALL_RNA_MATCH_TYPE =
    new SmallRnaExperimentColumnEnum<String>("small_rna_match_type", "Match type", "Match type",
                                             SampleColumnEnum.SMALL_RNA_MATCH_TYPE, String.class);

  public static final SmallRnaExperimentColumnEnum<Integer> SMALL_RNA_MISMATCHES =
    new SmallRnaExperimentColumnEnum<Integer>("small_rna_mismatches", "Mismatches", "Mismatches",
                                              SampleColumnEnum.SMALL_RNA_MISMATCHES, Integer.class);

  /**
   * The per-sample column this experiment column mirrors; its value type matches this column's
   * type parameter.
   */
  public final SampleColumnEnum<T> sampleEnum;

  protected SmallRnaExperimentColumnEnum(String id, String name, String description,
                                         SampleColumnEnum<T> sampleEnum, Class<T> type)
  {
    super(id, name, description, type);
    this.sampleEnum = sampleEnum;
  }

  /**
   * Static fields initialize in text order, so these list fields must stay below the column
   * constants. If they were placed above, the lists would be filled while the constants are still
   * null.
   */
  public static final List<SmallRnaExperimentColumnEnum<?>> UNANNOTATED_VALUES = createUnannotatedValues();

  private static List<SmallRnaExperimentColumnEnum<?>> createUnannotatedValues()
  {
    List<SmallRnaExperimentColumnEnum<?>> result = new ArrayList<SmallRnaExperimentColumnEnum<?>>();
    result.add(SMALL_RNA_LENGTH);
    // Wrapping the list as unmodifiable stops callers from adding or removing columns from this
    // shared list.
    return Collections.unmodifiableList(result);
  }

  public static final List<SmallRnaExperimentColumnEnum<?>> ANNOTATED_VALUES = createAnnotatedValues();

  private static List<SmallRnaExperimentColumnEnum<?>> createAnnotatedValues()
  {
    List<SmallRnaExperimentColumnEnum<?>> result = new ArrayList<SmallRnaExperimentColumnEnum<?>>();
    result.add(SMALL_RNA_LENGTH);
    result.add(SMALL_RNA_NAME);
    result.add(SMALL_RNA_RESOURCE);
    result.add(SMALL_RNA_MATCH_TYPE);
    result.add(SMALL_RNA_MISMATCHES);
    return Collections.unmodifiableList(result);
  }

  public static final List<SmallRnaExperimentColumnEnum<?>> GROUPED_VALUES = createGroupedValues();

  private static List<SmallRnaExperimentColumnEnum<?>> createGroupedValues()
  {
    List<SmallRnaExperimentColumnEnum<?>> result = new ArrayList<SmallRnaExperimentColumnEnum<?>>();
    result.add(SMALL_RNA_NAME);
    result.add(SMALL_RNA_RESOURCE);
    return Collections.unmodifiableList(result);
  }
}
