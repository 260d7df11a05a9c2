/*
 * Static helpers that mark features of a samples-by-features matrix as skipped by adding their
 * column indexes to a caller-owned set. The zero-expression and invalid-value passes edit the set
 * in place, and filterWithParameters applies the configured filter settings and then adds every
 * feature they did not keep. Each method reads values[0].length as the feature count, so the
 * matrix must have at least one sample row. A status message is posted only when something was
 * skipped, and addFilteredFeaturesToHistoryEntry writes the skipped names into a history comment.
 */
package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.math.basicstats.Distance;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class FilterUtils {

  private FilterUtils() {
  }

  /**
   * Mark features with zero expression across all samples as filtered.
   */
  static void filterNoExpression(double[][] values, Set<Integer> skippedFeatures, MessageHandler handler) {
    // Rows are samples and columns are features, so a feature is scanned down one column.
    final int featureCount = values[0].length;
    int zeroExpressionFeatures = 0;
    for (int feature = 0; feature < featureCount; ++feature) {
      boolean hasExpression = false;
      // Features that are already skipped are neither rescanned nor counted again.
      if (!skippedFeatures.contains(feature)) {
        for (int sample = 0; sample < values.length; ++sample) {
          if (values[sample][feature] != 0.0) {
            hasExpression = true;
            break;
          }
        }
        if (!hasExpression) {
          skippedFeatures.add(feature);
          ++zeroExpressionFeatures;
        }
      }
    }
    if (zeroExpressionFeatures != 0) {
      String feat = StringTools.getCountedForm(zeroExpressionFeatures, "feature");
      // The remaining count uses the whole set, so earlier skips are included; for example, with
      // 10 features, 2 already skipped and 1 new, it reports 7/10.
      final int remainingSize = featureCount - skippedFeatures.size();
      handler.postStatus("Skipped " + zeroExpressionFeatures + " " + feat + " with no expression. " + remainingSize + "/" + featureCount + " remaining.");
    }
  }

  /**
   * Mark features with NaN- and +-Infinity-values, and features with zero variance across all samples as filtered.
   */
  static void filterInvalidValues(double[][] values, Distance d, Set<Integer> skippedFeatures, MessageHandler messageHandler) {
    int filteredFeatures = 0;
    final int featureCount = values[0].length;
    for (int feature = 0; feature < featureCount; ++feature) {
      // This starts false when the Distance allows zero variance, so the constant-value test is
      // then turned off.
      boolean filterZeroVariance = !d.allowZeroVariance;
      for (int sample = 0; sample < values.length; ++sample) {
        // The value is compared with sample 0 before the finiteness check, so the running result
        // includes the sample where the loop breaks.
        filterZeroVariance = filterZeroVariance && values[sample][feature] == values[0][feature];
        if (!Double.isFinite(values[sample][feature])) {
          skippedFeatures.add(feature);
          ++filteredFeatures;
          break;
        }
      }
      if (filterZeroVariance) {
        skippedFeatures.add(feature);
        ++filteredFeatures;
      }
    }
    if (filteredFeatures != 0) {
      String feat = StringTools.getCountedForm(filteredFeatures, "feature");
      final int remainingSize = featureCount - skippedFeatures.size();

      messageHandler.postStatus("Skipped " + filteredFeatures
          + " " + feat + " with ill-defined expression (NaN or \u00b1 Infinity) or where all expressions were equal. "
          + remainingSize + "/" + featureCount + " remaining.");
    }
  }

  static List<Integer> filterWithParameters(FilterParameters filterParameters, TagProvider tp, double[][] originalValues, Set<Integer> ignoredFeatures,
      ApplicationContext context, MessageHandler statusHandler, Activity progressActivity) throws AlgoException {
    progressActivity.setCurrentActivity("Applying filters.");
    FilterSettings filterSettings = filterParameters.filtering.get();
    // indexes holds the features the settings kept; ignoredFeatures is passed in so the filter can
    // see the earlier skips.
    List<Integer> indexes = filterSettings.filter(filterParameters, context, tp, originalValues, ignoredFeatures);
    progressActivity.setProgress(0.9);

    // Too few features only posts a message; the method goes on and returns what is left.
    if (indexes.size() < 2) {
      statusHandler.postMessage("Filtering parameters too restrictive. " + (indexes.size() == 1 ? "1 feature" : indexes.size() + " features") + " remaining post-filtering.");
    }

    final int featureCount = originalValues[0].length;
    updateSkippedFeaturesFromIndexes(featureCount, ignoredFeatures, indexes, statusHandler);
    progressActivity.setProgress(1.0);
    progressActivity.setCurrentActivity("");
    // Returns a new list, so the caller's list is separate from the one the filter produced.
    return  new ArrayList<>(indexes);
  }

  /**
   * Update ignoredFeatures with any filtered out features.
   * @param indexes Not-filtered out features.
   */
  private static void updateSkippedFeaturesFromIndexes(int featureCount, Set<Integer> ignoredFeatures, List<Integer> indexes, MessageHandler handler) {
    final int initialSkippedFeatures = ignoredFeatures.size();
    // The complement is computed only when ignored plus kept features fall short of the total; for
    // example, 10 features with 2 ignored and 8 kept leaves the set unchanged.
    if (initialSkippedFeatures + indexes.size() < featureCount) {
      // The set gives constant-time lookups while scanning every index from 0 to featureCount.
      Set<Integer> setIndexes = new HashSet<>(indexes);
      ignoredFeatures.addAll(IntStream.range(0, featureCount).boxed().filter(i -> !setIndexes.contains(i)).collect(Collectors.toList()));
    }
    if (ignoredFeatures.size() != initialSkippedFeatures) {
      // This counts the growth of the set, so kept or already-ignored indexes are not counted.
      final int filteredFeatures = ignoredFeatures.size() - initialSkippedFeatures;
      String feat = StringTools.getCountedForm(filteredFeatures, "feature");
      final int remainingSize = featureCount - ignoredFeatures.size();

      handler.postStatus("Filtered " + filteredFeatures
          + " " + feat + ". "
          + remainingSize + "/" + featureCount + " remaining.");
    }
  }

  static void addFilteredFeaturesToHistoryEntry(Collection<String> skippedFeatures, HistoryEntry entry) {
    StringBuilder b = new StringBuilder();
    String singular = "The following feature has been filtered, either because it was ill-defined, or as a result of the enabled filtering";
    String plural = "The following features have been filtered, either because they were ill-defined, or as a result of the enabled filtering";
    // The singular text is used only for exactly one name, so an empty collection gets the plural
    // text.
    b.append(skippedFeatures.size() == 1 ? singular : plural);
    int limit = 20;
    // At most 20 names are listed; with 25 names, 20 are shown and then "And 5 more." is added.
    skippedFeatures.stream().limit(limit).forEach(s -> b.append("\n -" + s));
    if (skippedFeatures.size() > limit) {
      b.append("\nAnd " + (skippedFeatures.size() - limit) + " more.");
    }
    entry.setComment(b.toString());

  }
}
