/*
 * Supports housekeeping gene normalization for RNA statistical analysis. One method builds a
 * GeNorm normalization strategy from the housekeeping genes and selection mode in the parameters.
 * The other checks those genes against the input expression data and puts at most one problem
 * message into the target, since each failing check ends the validation.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algo.parameter.StatisticalAnalysisForRnaParameters;
import com.zalvevio.api.clc.math.stats.glm.StatisticalAnalysisGlmTools;
import com.zalvevio.api.clc.math.stats.glm.TagSpecificInfoContainer;
import com.zalvevio.api.clc.math.stats.normalization.NormalizationStrategy;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.base.algo.rnaseq.GeNormNormalizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

final class HousekeepingGenesHelper {

  private HousekeepingGenesHelper(){

  }

  static NormalizationStrategy getHousekeepingNormalization(
      Consumer<String> statusLogger,
      StatisticalAnalysisForRnaParameters parameters) {
    // Copying the parameter names into a set drops duplicates before they reach the normalizer.
    Set<String> housekeepingGenes = CreateSet.of();
    housekeepingGenes.addAll(parameters.getHouseKeepingGenes());

    StatisticalAnalysisForRnaParameters.HouseKeepingGenesSelection houseKeepingGenesSelection = parameters.houseKeepingGenesSelection.get();
    NormalizationStrategy normalizer =
        new GeNormNormalizer(housekeepingGenes, houseKeepingGenesSelection, statusLogger);
    return normalizer;
  }

  static void checkHousekeepingGenes(Target<String> problems, StatisticalAnalysisForRnaParameters parameters, List<ClcObject> list) {
    // There is nothing to check when housekeeping normalization is off.
    if(!parameters.isUsingHousekeepingGenes()) {
      return;
    }
    if(list.isEmpty()) {
      problems.put("No input received");
      return;
    }
    Set<String> housekeepingGenes = CreateSet.from(parameters.getHouseKeepingGenes());

    List<TagProvider> tagProviders = new ArrayList<>();
    for(ClcObject obj : list) {
      // Every input object is cast to ExpressionData, so any other type makes the cast throw
      // ClassCastException.
      tagProviders.add(((ExpressionData) obj).asTagProvider());
    }

    // Gene names come from the first input only, and the other inputs are not checked for names.
    List<String> names = tagProviders.get(0).getNames();
    // Lowercasing both sides makes this lookup case-insensitive, so a selected "Abc" matches a row
    // named "ABC". Unmatched genes are reported in their selected spelling.
    List<String> lowercaseNames = names.stream().map(x -> x.toLowerCase()).collect(Collectors.toList());
    Set<String> notFound = new HashSet<>();
    for(String hkg : housekeepingGenes) {
      String s = hkg.toLowerCase();
      if(!lowercaseNames.contains(s)) {
        notFound.add(hkg);
      }
    }
    if(!notFound.isEmpty()) {
      problems.put(String.format("Unrecognized housekeeping %s: %s",
          StringTools.getCountedForm(notFound.size(), "gene"), String.join(", ", notFound)));
      return;
    }
    List<TagSpecificInfoContainer> tagSpecificInfoContainer = StatisticalAnalysisGlmTools.createGeneResults(tagProviders);
    // Counts the housekeeping genes whose per-gene result across all inputs is not filtered out. A
    // count of zero means these genes cannot be used for normalization.
    long count = tagSpecificInfoContainer.stream().filter(x -> housekeepingGenes.contains(x.getName()) && !x.isFilteredOut()).count();
    if(count == 0){
      problems.put("None of the selected housekeeping genes are expressed, normalization using these housekeeping genes is not possible.");
    }
  }
}
