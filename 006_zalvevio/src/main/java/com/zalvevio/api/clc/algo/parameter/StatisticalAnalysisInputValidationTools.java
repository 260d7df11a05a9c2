/*
 * Checks the metadata settings of an RNA-seq statistical analysis and appends messages to
 * caller-supplied problem and warning lists. Both entry points require exactly one reference
 * factor and treat the reference factor plus the confounders as the chosen factors. They check
 * that each chosen factor has defined levels, enough levels and replicates, and that the control
 * group exists. One path reads values straight from a metadata table when the inputs are not
 * known. The other reads each input sample's values, builds a FactorGroupStructure and then a
 * design matrix. When that matrix is singular, it uses a QR decomposition of a
 * one-column-per-group matrix to describe which factor groups depend on each other. Most checks
 * return at the first problem.
 */
package com.zalvevio.api.clc.algo.parameter;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.MapOfSets;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Factor;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Group;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.GlmComparisons;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForColumnException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForObjectException;
import com.zalvevio.api.clc.math.stats.glm.DesignMatrix;
import com.zalvevio.api.clc.math.stats.glm.StatisticalAnalysisGlmTools;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

import static com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataTableUtils.assertNullsAreTranslatedToBlank;
import static java.lang.Math.abs;
import static org.apache.commons.lang3.StringUtils.isBlank;

public class StatisticalAnalysisInputValidationTools {

  /**
   * Threshold below which an entry of the QR factor R is treated as zero.
   */
  private static final double EPSILON = 1.0E-10;
  private static final String ONE_REFERENCE_FACTOR_MESSAGE = "Exactly one reference factor must be specified.";

  /**
   * Every row of the metadata table counts as a sample here, so the table's row count is the
   * sample count passed to the replicate check.
   */
  static void metadataValidateWhenInputIsNotAvailable(final StatisticalAnalysisForRnaSeqParameters p, final MetadataTable metadataTable, final List<String> problems, final List<String> warnings) {
    final List<String> referenceFactors = p.referenceFactor.getAll();
    final List<String> confoundingFactors = p.confounders.getAll();
    final String controlGroupName = p.controlGroup.get();

    if (referenceFactors == null || referenceFactors.size() != 1) {
      problems.add(ONE_REFERENCE_FACTOR_MESSAGE);
      return;
    }

    final List<String> userChosenFactors = new ArrayList<>(referenceFactors);
    // The reference factor is always at index 0 of userChosenFactors, so index 1 holds the first
    // confounder, which validateNoReplicates names in its message.
    userChosenFactors.addAll(confoundingFactors);

    final List<MetadataRow> rows = metadataTable.rows();
    final int rowCount = rows.size();
    final MapOfSets<String, String> factorsToGroups = MapOfSets.createEmpty();

    // Only columns named by a chosen factor are scanned, and each distinct cell value becomes one
    // level of that factor. A null cell ends validation with one problem.
    for (MetadataColumn<?> column : metadataTable.columns()) {
      final String factorName = column.name();
      if (userChosenFactors.contains(factorName)) {
        for (int rowId = 0; rowId < rowCount; rowId++) {
          final MetadataRow metadataRow = rows.get(rowId);
          String groupName = metadataRow.stringAt(column);
          if (groupName == null) {
            problems.add("Factor " + factorName + " had an undefined value");
            return;
          }
          else {
            factorsToGroups.add(factorName, groupName);
          }
        }
      }
    }

    for (String f : userChosenFactors) {
      final int levels = factorsToGroups.get(f).size();
      final boolean isAnova = p.comparisons.get().equals(GlmComparisons.ANOVALIKE);
      validateNoReplicates(rowCount, referenceFactors, problems, warnings, userChosenFactors, f, levels, isAnova);
    }

    boolean foundControlGroup = false;
    final String referenceFactor = referenceFactors.get(0);
    Set<String> groupsForReference = factorsToGroups.get(referenceFactor);

    // The control group must match a level of the reference factor exactly.
    for (String group : groupsForReference) {
      if (group.equals(controlGroupName)) {
        foundControlGroup = true;
      }
    }
    // A missing control group is a problem only when comparing against a reference. In other
    // comparison modes, a missing control group is accepted.
    if (!foundControlGroup && p.isCompareAgainstReference()) {
      problems.add(getMissingReferenceGroupMessage(controlGroupName, groupsForReference));
    }
  }

  private static String getMissingReferenceGroupMessage(String controlGroupName, Collection<String> actualGroupNames) {
    return "The specified reference group: " + controlGroupName + " could not be found in the data; had " + actualGroupNames;
  }

  public static void metadataValidateWhenInputIsAvailable(final List<TagProvider> inputObjects,
                                                          final List<String> referenceFactors,
                                                          final List<String> confounders,
                                                          final GlmComparisons comparisons,
                                                          final String controlGroupName,
                                                          final MetadataLookup metadataLookup,
                                                          final List<String> problems,
                                                          final List<String> warnings) {
    if (referenceFactors == null || referenceFactors.size() != 1) {
      problems.add(ONE_REFERENCE_FACTOR_MESSAGE);
      return;
    }
    final List<String> userChosenFactors = new ArrayList<>(referenceFactors);
    userChosenFactors.addAll(confounders);

    // First pass: every input must have a non-blank value for every chosen factor column. A failed
    // lookup, a null value or a blank string each add one problem and end validation.
    final Collection<String> columnNames = metadataLookup.getColumnNames();
    for (String columnName : columnNames) {
      if (userChosenFactors.contains(columnName)) {
        final String factorName = columnName;
        for (TagProvider provider : inputObjects) {
          final TagProviderObject object = provider.getObject();
          MetadataValue metadataValue;
          try {
            metadataValue = metadataLookup.getValueOrFail(object, columnName);
          }
          catch (NoMetadataForObjectException | NoMetadataForColumnException e) {
            problems.add(e.getMessage());
            return;
          }

          if (metadataValue == null) {
            problems.add("Sample " + object.getName() + " has an undefined level for factor " + factorName);
            return;
          }
          final String groupName = metadataValue.getStringValue();

          assertNullsAreTranslatedToBlank();

          // isBlank catches both empty and whitespace-only strings, and the assertion above is
          // expected to have turned nulls into blanks.
          if (isBlank(groupName)) {
            problems.add("Sample " + object.getName() + " has an undefined level for factor " + factorName);
            return;
          }
        }
      }
    }

    // The structure is built only after every sample is known to have a defined level for each
    // chosen factor.
    FactorGroupStructure factorGroupStructure = FactorGroupStructure.createFromTagProviders(inputObjects, metadataLookup, userChosenFactors);

    for (Factor f : factorGroupStructure.getFactors()) {
      final int levels = f.getGroups().size();
      final boolean isAnova = comparisons.equals(GlmComparisons.ANOVALIKE);
      // The number of input samples is the sample count used to judge replicates.
      validateNoReplicates(inputObjects.size(), referenceFactors, problems, warnings, userChosenFactors, f.getName(), levels, isAnova);
    }
    Map<Factor, Group> referenceGroups = new HashMap<>();
    final String referenceFactor = referenceFactors.get(0);
    for (Factor factor : factorGroupStructure.getFactors()) {
      List<Group> groups = factor.getGroups();
      // In AGAINSTREFERENCE mode, the reference factor's baseline is the named control group.
      // Every other factor, and every factor in other modes, uses its first group as the baseline.
      if (comparisons.equals(GlmComparisons.AGAINSTREFERENCE) && referenceFactor.equals(factor.getName())) {
        boolean foundReferenceGroup = false;
        for (Group group : groups) {
          if (group.getName().equals(controlGroupName)) {
            referenceGroups.put(factor, group);
            foundReferenceGroup = true;
            break;
          }
        }
        if (!foundReferenceGroup) {
          Collection<String> foundGroups = new ArrayList<>(groups.size());
          for (Group group : groups) {
            foundGroups.add(group.getName());
          }
          problems.add(getMissingReferenceGroupMessage(controlGroupName, foundGroups));
          return;
        }
      }
      else {
        referenceGroups.put(factor, groups.get(0));
      }
    }

    // The reference factor must also appear in the built structure, because the singularity
    // diagnosis is given this factor.
    Factor chosenFactor = null;
    final List<Factor> factors = factorGroupStructure.getFactors();
    for (Factor factor : factors) {
      if (referenceFactor.equals(factor.getName())) {
        chosenFactor = factor;
        break;
      }
    }
    if (chosenFactor == null) {
      Collection<String> foundFactors = new ArrayList<>(factors.size());
      for (Factor factor : factors) {
        foundFactors.add(factor.getName());
      }
      problems.add("The chosen factor with name: " + referenceFactor + " could not be found; found " + foundFactors);
      return;
    }
    // A singular design matrix means some factor groups cannot be estimated apart. Only then is
    // the costlier diagnosis run, and its text is added as a problem.
    DesignMatrix matrix = StatisticalAnalysisGlmTools.createDesignMatrix(inputObjects, factors, referenceGroups);
    if (!matrix.isNonSingular()) {
      String cause = attemptToIdentifySingularityCause(inputObjects, factors, chosenFactor);
      if (!cause.isEmpty()) {
        problems.add(cause);
      }
    }
  }

  /**
   * For example, with 4 samples, a lone reference factor with 4 levels gives only a warning. If a
   * confounder is also chosen, it becomes a problem naming that confounder. A non-reference factor
   * with 4 or more levels is always a problem. Fewer than two levels returns early. Otherwise the
   * ANOVA warning can still be added after a replicate message.
   */
  private static void validateNoReplicates(int inputCount,
                                           List<String> referenceFactors,
                                           List<String> problems,
                                           List<String> warnings,
                                           List<String> userChosenFactors,
                                           String f,
                                           int levels,
                                           boolean isAnova) {
    if (levels < 2) {
      problems.add("Every factor must have at least two levels. "
                   + "The factor: '" + f + "' has " + (levels == 1 ? "only one level." : "no levels."));
      return;
    }
    if (levels >= inputCount) {
      if (referenceFactors.contains(f)) {
        if (userChosenFactors.size() == 1) {
          warnings.add("No replicates exist for the reference factor " + f + ". P-values will be unreliable.");
        }
        else {
          problems.add(String.format(
              "The control factor '%s' cannot be used as there are no replicates for the reference factor '%s'.",
              userChosenFactors.get(1),
              referenceFactors.get(0)));
        }
      }
      else {
        problems.add("The factor " + f + " has as many levels as samples. "
                     + "Remove this factor, or merge its groups into fewer groups.");
      }
    }

    // A reference factor with exactly 2 levels still passes, but in ANOVA-like mode this warning
    // is added.
    if (referenceFactors.contains(f) && levels < 3 && isAnova) {
      warnings.add("The ANOVA test is not recommended, as the reference factor " + f + " has fewer than 3 levels.");
    }
  }

  /**
   * Every group gets a column, so each factor's columns sum to a column of ones. In the R factor
   * of a QR decomposition, a near-zero diagonal entry marks a column that is numerically a
   * combination of earlier columns. The non-zero entries above it show which earlier columns take
   * part. Those pairs become the sentences of the returned message. The message always ends with a
   * sentence on which factors to remove, and the chosen factor is never listed there.
   */
  public static String attemptToIdentifySingularityCause(final List<TagProvider> inputObjects,
                                                         final List<Factor> factors,
                                                         Factor chosenFactor) {
    StringBuilder cause = new StringBuilder();
    final ExpandedDesignMatrix dataHolder = createExpandedDesignMatrix(inputObjects, factors);
    final double[][] designMatrix = dataHolder.matrix;
    RealMatrix matrix = new Array2DRowRealMatrix(designMatrix);
    QRDecomposition decomposition = new QRDecomposition(matrix);
    final double[][] r = decomposition.getR().getData();
    Set<Factor> badFactors = new HashSet<>();
    // R has one row per sample, so only as many columns as there are samples are examined.
    for (int col = 0; col < dataHolder.columnMap.size() && col <= r.length -1; col++) {
      double absValue = abs(r[col][col]);
      if (absValue < EPSILON) {
        final Pair<Factor, Group> firstFactorGroup = dataHolder.columnMap.get(col);
        List<Group> groups = firstFactorGroup.left().getGroups();
        final Group g = groups.get(groups.size() - 1);
        // A factor's last group equals the ones column minus its other groups, which earlier
        // factors already span. Its dependence is therefore expected and skipped.
        if (!firstFactorGroup.right().equals(g)) {
          final String firstFactorGroupName = firstFactorGroup.left().getName() + "=" + firstFactorGroup.right().getName();
          if (firstFactorGroup.left() != chosenFactor) {
            badFactors.add(firstFactorGroup.left());
          }
          MapOfLists<Factor, Group> dependence = MapOfLists.createEmpty();
          // Non-zero entries in this column of R mark the earlier columns that this column
          // combines with.
          for (int row = 0; row < r.length; row++) {
            double absValue2 = abs(r[row][col]);
            if (absValue2 > EPSILON) {
              final Pair<Factor, Group> secondFactorGroup = dataHolder.columnMap.get(row);
              final Factor secondFactor = secondFactorGroup.left();
              final Group secondGroup = secondFactorGroup.right();
              if (!secondFactor.equals(firstFactorGroup.left())) { // dependent within factor is normal
                dependence.add(secondFactor, secondGroup);
              }
            }
          }

          Set<Factor> toRemove = new HashSet<>();
          for (Map.Entry<Factor, List<Group>> d : dependence.asMap().entrySet()) {
            final Factor secondFactor = d.getKey();
            final List<Group> groupList = d.getValue();
            // Together, all the groups of a factor form the ones column, so they show no specific
            // dependence. That factor is therefore dropped from the report.
            if (groupList.size() == secondFactor.getGroups().size()) {
              toRemove.add(secondFactor); // every group of this factor is involved
            }
          }

          for (Factor f : toRemove) {
            dependence.remove(f);
          }
          int total = calculateTotalSize(dependence.asMap());
          for (Map.Entry<Factor, List<Group>> d : dependence.asMap().entrySet()) {
            final Factor secondFactor = d.getKey();
            final List<Group> groupList = d.getValue();
            int cnt = 0;
            for (Group secondGroup : groupList) {
              if (secondFactor != chosenFactor) {
                badFactors.add(secondFactor);
              }
              // With one dependent factor, each group gets its own sentence. With several, the
              // first group opens a list such as "A=x, B=y, ". The next group replaces the
              // trailing comma and closes it, giving "A=x, B=y and B=z are not independent. ".
              if (dependence.asMap().size() == 1) {
                cause.append(firstFactorGroupName + " and " + secondFactor.getName() +
                             "=" + secondGroup.getName() + " are not independent. ");
              } else {
                if (cnt == 0) {
                  cause.append(firstFactorGroupName + ", " + secondFactor.getName() +
                               "=" + secondGroup.getName() + ", ");
                } else if (cnt == total) {
                  cause.append(secondFactor.getName() + "=" + secondGroup.getName() + ", ");
                } else {
                  cause.deleteCharAt(cause.length() - 2); // remove preceding comma
                  cause.append("and " + secondFactor.getName() +
                               "=" + secondGroup.getName() + " are not independent. ");
                }
                cnt++;
              }
            }
          }
        }
      }
    }
    // Each factor name is followed by ", ", so the sentence reads, for example, "remove the
    // factor: B, or merge dependent groups."
    StringBuilder s = new StringBuilder();
    for (Factor f : badFactors) {
      s.append(f.getName() + ", ");
    }
    cause.append("To solve this problem, remove "+ (badFactors.size() == 1 ? "the factor: " : "some of the factors: ") + s.toString() + "or merge dependent groups.");
    return cause.toString();
  }

  /**
   * Total number of groups across all factors still listed in the dependence map.
   */
  private static int calculateTotalSize(Map<Factor, List<Group>> dependence) {
    int total = 0;
    for (Map.Entry<Factor, List<Group>> d : dependence.entrySet()) {
      final List<Group> groupList = d.getValue();
      total += groupList.size();
    }
    return total;
  }

  /**
   * Rows follow the order of tagProviders, and columns follow factor order then group order. For
   * factors A(a1,a2) and B(b1,b2,b3), this gives 5 columns mapped 0→A=a1 through 4→B=b3. A cell
   * holds 1 when that sample belongs to that group. Each group sample is located with indexOf, so
   * it must be one of the tagProviders.
   */
  private static ExpandedDesignMatrix createExpandedDesignMatrix(List<TagProvider> tagProviders, List<Factor> factors)
  {
    int cols = 0;
    for (Factor f : factors) {
      cols += f.getGroups().size();
    }
    final double[][] result = new double[tagProviders.size()][cols];

    // Starts at -1 because it is incremented before each use, so the first column is 0.
    int columnNumber = -1;
    Map<Integer, Pair<Factor, Group>> columnMap = new HashMap<>();
    for (int factorNo = 0; factorNo < factors.size(); factorNo++ ) {
      final Factor factor = factors.get(factorNo);
      final List<Group> groups = factor.getGroups();
      for (int groupNo = 0; groupNo < groups.size(); groupNo++) {
        columnNumber++;
        final Group group = groups.get(groupNo);
        columnMap.put(columnNumber, Pair.of(factor, group));
        for (TagProvider sample : group.getSamples()) {
          int sampleIndx = tagProviders.indexOf(sample);
          result[sampleIndx][columnNumber] = 1;
        }
      }
    }

    return new ExpandedDesignMatrix(result, columnMap);
  }

  /**
   * Pairs the 0/1 matrix with a map from column index to its factor and group. The map is wrapped
   * read-only, but the array is stored as given.
   */
  private static final class ExpandedDesignMatrix {
    final double[][] matrix;
    final Map<Integer, Pair<Factor, Group>> columnMap;

    ExpandedDesignMatrix(double[][] matrix, Map<Integer, Pair<Factor, Group>> columnMap) {
      this.matrix = matrix;
      this.columnMap = Collections.unmodifiableMap(columnMap);
    }
  }

}
