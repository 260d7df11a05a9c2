/*
 * Defines the parameters for k-medoids clustering of RNA-seq expression: cluster count, a metadata
 * table, repeat and grouping columns, group order and the filter settings. The keys are declared
 * as fields in nested groups and gathered into one container, which drives defaults and key
 * listing. The key checker merges the filtering checker with the superclass checker: filtering can
 * disable a key, and validation runs the filter checks, then the cross-key and metadata checks,
 * and then the superclass checks.
 */
package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataColumnSelectionKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataColumnSelectionKeyBuilder;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataColumnValueKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataColumnValueKeyBuilder;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataTableObjectKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataTableObjectKeyBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

public class KMedoidsForRnaSeqParameters extends AlgoParametersInterpreter {

  /**
   * A top-level clustering step with four child groups, plus a separate top-level filtering step.
   */
  public final ParameterGroup step = ParameterGroup.topLevel("distance", "Set clustering");
  public final ParameterGroup clustersGroup = ParameterGroup.childOf(step, "Clusters");
  public final ParameterGroup metadataSettings = ParameterGroup.childOf(step, "Metadata");
  public final ParameterGroup repeatClustering = ParameterGroup.childOf(step, "Repeat clustering");
  public final ParameterGroup sampleGrouping = ParameterGroup.childOf(step, "Sample grouping");
  public final ParameterGroup filterStep = ParameterGroup.topLevel("filtering", "Set filtering");
  /**
   * Filled in the constructor; field initializers run first, so every key below exists by then.
   */
  private final KeyContainer keys;
  /**
   * The minimum of 2 stops a run from asking for a single cluster.
   */
  public final IntegerKey clusterCount = Keys.newIntegerKey(this, "clusters").inGroup(clustersGroup).labelled("Number of clusters")
      .defaultsTo(5).describedAs("Number of clusters").minMax(2, Integer.MAX_VALUE).done();
  /**
   * Excluded from workflow input; metadataTsvKey offers the table as hidden TSV text instead.
   */
  public final MetadataTableObjectKey metadataKey = new MetadataTableObjectKeyBuilder(this, "metadata-table")
      .labelled("Metadata table").withOptionKey("metadata-table").mandatory()
      .describedAs("Metadata table defining factors and groups for the samples").defaultsToNull()
      .withMultiplicity(0, 1).excludeFromWorkflowInput().inGroup(metadataSettings).done();
  public final FilterParameters filterParameters = new FilterParameters(this, filterStep);
  public final StringKey metadataTsvKey = Keys.newStringKey(this, "metadata-table-tsv").labelled("Metadata table encoded as a tsv")
      .describedAs("Metadata table encoded as a tsv with the first column being the name of the associated input object.")
      .withOptionKey("metadata-table-tsv").defaultsToNull().withMultiplicity(0, 1).inGroup(ParameterGroup.HIDDEN_IN_WIZARD)
      .workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT).done();
  /**
   * Built against metadataKey, so its column choices come from the selected table.
   */
  public final MetadataColumnSelectionKey repeatCategoryKey = new MetadataColumnSelectionKeyBuilder(this.getAlgoParameters(), "repeat-category", metadataKey)
      .withOptionKey("repeat-for").mandatory().labelled("Perform a separate clustering for each")
      .describedAs("If set, the input expression tracks are grouped by this category. " +
          "The analysis is then repeated for each group. An example use case is for case vs control time-series data. " +
          "Here one would perform a separate clustering for case and control.")
      .defaultsToNull().withMultiplicity(0, 1).inGroup(repeatClustering).done();
  public final MetadataColumnSelectionKey categoryKey = new MetadataColumnSelectionKeyBuilder(this.getAlgoParameters(), "category", metadataKey)
      .withOptionKey("group-by").mandatory().labelled("Group samples by")
      .describedAs("Clustering will be performed on the average expression across samples in each group. " +
          "The output will have these groups on the x-axis.")
      .defaultsToNull().withMultiplicity(0, 1).inGroup(sampleGrouping).done();
  /**
   * Built against categoryKey and optional; any number of values may be given to set the x-axis
   * order.
   */
  public final MetadataColumnValueKey groups = new MetadataColumnValueKeyBuilder(this.getAlgoParameters(), "ordering", categoryKey)
      .withOptionKey("order-by-group").labelled("Order groups").withMultiplicity(0, Integer.MAX_VALUE)
      .describedAs("Allows fine control of the order in which groups are shown. " +
          "The groups specified here will be shown first on the x-axis. " +
          "This can be useful for ordering time series data, for example.").inGroup(sampleGrouping).optional().done();

  public KMedoidsForRnaSeqParameters(AlgoParameters parameters) {
    super(parameters);

    keys = new KeyContainer(clusterCount, metadataKey, metadataTsvKey, repeatCategoryKey, categoryKey, groups);
    // Adds the filter keys to the same container, so setToDefault and the key getters include
    // them.
    filterParameters.addTo(keys);
  }

  @Override
  public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
    return new CachingKeyChecker(super.getAlgoParameters()) {
      // A qualified super call is needed because plain super inside the anonymous class would name
      // CachingKeyChecker.
      private final KeyChecker superKeyChecker = KMedoidsForRnaSeqParameters.super.createKeyChecker(applicationContext);
      private final KeyChecker filteringKeyChecker = filterParameters.createKeyChecker(KMedoidsForRnaSeqParameters.this.getAlgoParameters(), applicationContext);
      @Override
      public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
        // A key that the filtering checker disables stays disabled whatever the superclass checker
        // says.
        if (!filteringKeyChecker.isEnabled(key, input, activity)) {
          return false;
        }
        return superKeyChecker.isEnabled(key, input, activity);
      }

      @Override
      public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler,
                           Activity activity) throws InterruptedException {
        filteringKeyChecker.validate(keys, input, handler, activity);

        // The null check lets the repeat column stay unset; choosing the same column for both is
        // reported against both keys.
        if (repeatCategoryKey.get() != null && repeatCategoryKey.get().equals(categoryKey.get())) {
          handler.postInconsistentParameters("\"" + repeatCategoryKey.getShortDescription() + "\" and \"" + categoryKey.getShortDescription() +
                  "\" must be different." , repeatCategoryKey, categoryKey);
        }
        for (Key<?> k : keys) {
          String key = k.getUniqueKey();
          if (key.equals(metadataKey.getUniqueKey())) {
            // Associations are checked only when the metadata key is being validated and the input
            // objects are known.
            if (input.isInputKnown()) {
              ClcObject[] allInput = input.getAllInput();
              Optional<String> missingMetadataMessage = validateMetadataAssociations(allInput, metadataKey, applicationContext);
              // Only the first input without an association is reported.
              missingMetadataMessage.ifPresent(s -> handler.postInvalidParameter(s, k));
            }
          }
        }
        superKeyChecker.validate(keys, input, handler, activity);
      }
    };
  }

  static Optional<String> validateMetadataAssociations(ClcObject[] allInput, MetadataTableObjectKey metadataKey, ApplicationContext applicationContext) {
    // No table selected gives an empty result, so a missing table is not flagged here.
    MetadataTableObject metadataTableObject = metadataKey.getMetadataTableObject(applicationContext);
    if (metadataTableObject == null) {
      return Optional.empty();
    }
    MetadataBridge metadataBridge = MetadataBridge.instance();
    MetadataTableReference tableReference = metadataBridge.tableReferenceFrom(metadataTableObject);
    for (ClcObject object : allInput) {
      boolean foundAssociation = false;
      MetadataAssociations associations = metadataBridge.associationsFor(object);
      // An object passes if any of its associations points to the selected table; for inputs A and
      // B where only A is linked, the message names B.
      for (MetadataAssociation association : associations) {
        MetadataTableReference curTableReference = association.tableReference();
        if (curTableReference.equals(tableReference)) {
           foundAssociation = true;
           break;
        }
      }
      if (!foundAssociation) {
        return Optional.of(metadataTableObject.getName() + " does not have an association for " + object.getName());
      }
    }
    return Optional.empty();
  }

  @Override
  public void setToDefault() {
    // Resets every key in the container, including the filter keys added in the constructor.
    keys.setToDefault();
  }

  public Set<String> getKeys() {
    return keys.getKeySet();
  }

  @Override
  public Collection<Key<?>> getKeyObjects() {
    return keys.getKeys();
  }

  public String getClassKey() {
    // A fixed literal rather than the class name taken by reflection, so renaming the class does
    // not change it.
    return "KMedoidsForRnaSeqParameters";
  }
}
