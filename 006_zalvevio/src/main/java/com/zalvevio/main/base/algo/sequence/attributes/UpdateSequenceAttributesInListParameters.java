/*
 * Declares the settings for updating attributes on sequences in a list from a tabular file, from a
 * metadata table and from a taxonomy download, arranged into a top group with three child groups.
 * Feature flags read in the constructor decide which keys go into the key container, and
 * getKeyObjects, getKeys and setToDefault all delegate to that container. Whether the file source
 * is on is decided either by an explicit boolean key or, when that flag is off, simply by a file
 * having been chosen. Two key checkers enable or disable dependent keys and run validation, and
 * the standalone one also runs validateInterdependencies. The single overwrite key is mapped to
 * and from ExistingAttributeMode.
 */
package com.zalvevio.main.base.algo.sequence.attributes;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataTableObjectKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataTableObjectKeyBuilder;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyBuilder;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyStrategy;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceKnownAnnotationNames;
import com.zalvevio.api.clc.util.tabular.TabularFacadeManager;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class UpdateSequenceAttributesInListParameters extends AlgoParametersInterpreter {

  public static final String CLASS_KEY = "update_seq_attrs_in_list_parameters";

  /**
   * Only SKIP_IF_SET and OVERWRITE can be stored, as false or true of the overwriteExisting key;
   * APPEND has a description but setExistingAttributeMode rejects it.
   */
  public static enum ExistingAttributeMode implements Named, Described {
    SKIP_IF_SET("Keep existing information", //
        "If a new value is provided and there is no existing attribute, set the new value. If there is an existing "
            + "attribute do nothing."), //
    APPEND("Append to existing information", //
        "If a new value is provided for an existing attribute, append the new information. If the attribute does not "
            + "support multiple values then nothing is appended."), //
    OVERWRITE("Overwrite existing information", //
        "If a new value is provided for an existing attribute, replace any existing information with the new value.");

    private final String name;
    private final String description;

    private ExistingAttributeMode(String name, String description) {
      this.name = name;
      this.description = description;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getDescription() {
      return description;
    }
  }

  public final ParameterGroup topGroup = ParameterGroup.topLevel("top", "Settings");
  public final ParameterGroup tableInputGroup = ParameterGroup.childOf(topGroup, "Attribute information source");
  public final ParameterGroup metadataInputGroup = ParameterGroup.childOf(topGroup, "Metadata");
  public final ParameterGroup settingsGroup = ParameterGroup.childOf(topGroup, "Configure settings");

  /**
   * Defaults to true, but it is only added to the keys, and only read by isIncludeFromTable, when
   * the explicit include-from-file flag is on.
   */
  public final BooleanKey includeFromTable = Keys.newBooleanKey(this, "includeFromTable") //
      .withOptionKey("include-from-table") //
      .labelled("Add from file") //
      .mandatory() //
      .defaultsTo(Boolean.valueOf(true)) //
      .inGroup(tableInputGroup) //
      .done();

  /**
   * Optional at key level, with at most one file; validateKeys posts it as missing when the file
   * source is on. With the explicit flag off, a non-null value here is what turns the file source
   * on.
   */
  public final FileKey tableFile = Keys.newFileKey(this, "tableFile") //
      .withOptionKey("attribute-file") //
      .labelled("Attribute file") //
      .describedAs("A file with attributes per sequence") //
      .filter(TabularFacadeManager.getTabularFacade().getImportTabularFileFilter()) //
      .inGroup(tableInputGroup) //
      .workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT) //
      .optional() //
      .withMultiplicity(0, 1) //
      .done();

  private static final String INCLUDE_COLUMNS_LABEL = "Include columns";
  private static final String INCLUDE_COLUMNS_DESCRIPTION = "Specify which columns to include. Leave empty for all.";

  /**
   * Both column strategies are built on the tableFile key, with the match-column strategy wrapping
   * this one, so matchColumn and tableIncludeColumns share one column strategy.
   */
  private final TableFileColumnsDynamicTokenKeyStrategy tableFileColumnStrategy = new TableFileColumnsDynamicTokenKeyStrategy(tableFile);

  private final TableFileMatchColumnsDynamicTokenKeyStrategy tableFileMatchColumnStrategy = new TableFileMatchColumnsDynamicTokenKeyStrategy(tableFileColumnStrategy);

  /**
   * Defaults to "Name"; when the file source is on, a null value is posted as a missing parameter
   * by validateInterdependencies.
   */
  public final DynamicTokenKey matchColumn = new DynamicTokenKeyBuilder(this, "matchColumn") //
      .withOptionKey("match-column") //
      .labelled("Column to match on") //
      .strategy(tableFileMatchColumnStrategy) //
      .describedAs("Match the sequences on the given column") //
      .optional() //
      .defaultsTo("Name") //
      .inGroup(tableInputGroup) //
      .done();

  /**
   * An empty list means all columns; a non-empty list must contain the match column, so matching
   * on "Name" with only "Length" listed posts an invalid parameter.
   */
  public final DynamicTokenKey tableIncludeColumns = new DynamicTokenKeyBuilder(this, "tableIncludeColumns") //
      .withOptionKey("table-include-columns") //
      .labelled(INCLUDE_COLUMNS_LABEL) //
      .strategy(tableFileColumnStrategy) //
      .describedAs(INCLUDE_COLUMNS_DESCRIPTION) //
      .optional() //
      .withMultiplicity(0, Integer.MAX_VALUE) //
      .inGroup(tableInputGroup) //
      .done();

  /**
   * Defaults to false and is only added to the keys under the metadata flag, yet the key checker
   * reads it for the metadata keys whatever that flag is.
   */
  public final BooleanKey includeFromMetadata = Keys.newBooleanKey(this, "includeFromMetadata") //
      .withOptionKey("include-from-metadata") //
      .labelled("Add from metadata") //
      .mandatory() //
      .defaultsTo(Boolean.valueOf(false)) //
      .inGroup(metadataInputGroup) //
      .done();

  public final MetadataTableObjectKey metadataTable = new MetadataTableObjectKeyBuilder(this, "metadataTable") //
      .withOptionKey("metadata-table") //
      .labelled("Restrict to metadata table") //
      .optional() //
      .describedAs("Metadata for the sequence list(s)") //
      .withMultiplicity(0, 1) //
      .excludeFromWorkflowInput() //
      .inGroup(metadataInputGroup)
      .done();

  /**
   * Built on the metadataTable key, which supplies what metadataIncludeColumns is offered.
   */
  private final DynamicTokenKeyStrategy metadataColumnsStrategy = new MetadataColumnsDynamicTokenKeyStrategy(metadataTable);

  public final DynamicTokenKey metadataIncludeColumns = new DynamicTokenKeyBuilder(this, "metadataIncludeColumns") //
      .withOptionKey("metadata-include-columns") //
      .labelled("Include columns") //
      .strategy(metadataColumnsStrategy) //
      .describedAs(INCLUDE_COLUMNS_DESCRIPTION) //
      .optional() //
      .withMultiplicity(0, Integer.MAX_VALUE) //
      .inGroup(metadataInputGroup) //
      .done();

  /**
   * false maps to SKIP_IF_SET and true to OVERWRITE in getExistingAttributeMode.
   */
  public final BooleanKey overwriteExisting = Keys.newBooleanKey(this, "overwriteExisting") //
      .withOptionKey("overwrite-existing") //
      .labelled("Overwrite existing information") //
      .describedAs(ExistingAttributeMode.OVERWRITE.getDescription()) //
      .mandatory() //
      .defaultsTo(Boolean.valueOf(false)) //
      .inGroup(settingsGroup) //
      .done();

  public final BooleanKey includeTaxonomy = Keys.newBooleanKey(this, "includeTaxonomy") //
      .withOptionKey("include-taxonomy") //
      .labelled("Download taxonomy") //
      .describedAs("Download taxonomy information from the NCBI if a " + SequenceKnownAnnotationNames.TAXID + " "
          + "attribute is present for a sequence") //
      .mandatory() //
      .defaultsTo(Boolean.valueOf(false)) //
      .inGroup(settingsGroup) //
      .done();

  /**
   * Filled in the constructor; the order of addKeys calls there is the order keys are added.
   */
  private final KeyContainer keys = new KeyContainer();

  public UpdateSequenceAttributesInListParameters(AlgoParameters parameters) {
    super(parameters);

    // The flags are read once, here, so the set of registered keys is fixed for the life of this
    // object.
    if (UpdateSequenceAttributesInListFlags.isExplicitParameterForIncludeFromFile()) {
      keys.addKeys(includeFromTable);
    }
    keys.addKeys(tableFile, matchColumn, tableIncludeColumns);

    if (UpdateSequenceAttributesInListFlags.isSupportUpdateByMetadata()) {
      keys.addKeys(includeFromMetadata, metadataTable, metadataIncludeColumns);
    }

    keys.addKeys(overwriteExisting);
    keys.addKeys(includeTaxonomy);
  }

  public String getClassKey() {
    return CLASS_KEY;
  }

  @Override
  public Collection<Key<?>> getKeyObjects() {
    return keys.getKeys();
  }

  public Set<String> getKeys() {
    return keys.getKeySet();
  }

  @Override
  public void setToDefault() {
    keys.setToDefault();
  }

  @Override
  public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
    return new UpdateSequenceAttributesInListKeyChecker(applicationContext);
  }

  public KeyChecker createKeyCheckerForStandalone(ApplicationContext applicationContext) {
    return new UpdateSequenceAttributesInListStandaloneKeyChecker(applicationContext);
  }

  /**
   * True if extracting sequence information from the file input is enabled.
   */
  public boolean isIncludeFromTable() {
    // With the flag off there is no boolean key to read, so a null file means the file source is
    // off and any chosen file means it is on.
    if (UpdateSequenceAttributesInListFlags.isExplicitParameterForIncludeFromFile()) {
      return includeFromTable.get();
    } else {
      return tableFile.get() != null;
    }
  }

  @Override
  protected void validateKeys(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext) {
    super.validateKeys(validatorHandler, applicationContext);

    // With the explicit flag off, isIncludeFromTable is true only when a file is set, so this
    // check can only fire when the flag is on, includeFromTable is true and no file was chosen.
    boolean fromTableFile = isIncludeFromTable();
    if (fromTableFile && tableFile.get() == null) {
      validatorHandler.postMissingParameter(tableFile);
    }
  }

  public void validateInterdependencies(ParameterValidationHandler validatorHandler) {
    // Picks the key that governs the file source in the current flag setting, so the error below
    // points at the key the user actually sees.
    Key<?> tableKey = UpdateSequenceAttributesInListFlags.isExplicitParameterForIncludeFromFile() //
        ? includeFromTable //
        : tableFile;
    boolean fromTableFile = isIncludeFromTable();
    boolean fromTaxonomy = includeTaxonomy.get().booleanValue();

    // At least one source must be chosen; for example, file source off, metadata false and
    // taxonomy false posts one inconsistency naming all three keys.
    if (UpdateSequenceAttributesInListFlags.isSupportUpdateByMetadata()) {
      boolean fromMetadata = includeFromMetadata.get().booleanValue();
      if (!fromTableFile && !fromMetadata && !fromTaxonomy) {
        validatorHandler.postInconsistentParameters("It must be specified how to retrieve attributes (table and/or metadata and/or taxonomy)", tableKey, includeFromMetadata, includeTaxonomy);
      }
    } else {
      if (!fromTableFile && !fromTaxonomy) {
        validatorHandler.postInconsistentParameters("It must be specified how to retrieve attributes (table and/or taxonomy)", tableKey, includeTaxonomy);
      }
    }

    // Column checks run only when the file source is on; a null match column skips the
    // include-columns check.
    if (fromTableFile) {
      String matchColumnName = matchColumn.get();
      if (matchColumnName == null) {
        validatorHandler.postMissingParameter(matchColumn);
      } else {
        List<String> includeColumnNames = tableIncludeColumns.getAll();
        if (includeColumnNames.size() > 0 && !includeColumnNames.contains(matchColumnName)) {
          validatorHandler.postInvalidParameter("Columns must include column matched on: " + matchColumnName, tableIncludeColumns);
        }
      }
    }
  }

  /**
   * Never returns APPEND, since one boolean can hold only two modes.
   */
  public ExistingAttributeMode getExistingAttributeMode() {
    if (overwriteExisting.get().booleanValue()) {
      return ExistingAttributeMode.OVERWRITE;
    } else {
      return ExistingAttributeMode.SKIP_IF_SET;
    }
  }

  /**
   * Switching on a null mode throws NullPointerException; APPEND throws in both flag states, the
   * flag only changes the message.
   */
  public void setExistingAttributeMode(ExistingAttributeMode existingAttributeMode) {
    switch (existingAttributeMode) {
      case SKIP_IF_SET:
        overwriteExisting.put(false);
        break;
      case OVERWRITE:
        overwriteExisting.put(true);
        break;
      case APPEND:
        if (UpdateSequenceAttributesInListFlags.isSupportAppendAttributes()) {
          throw new UnsupportedOperationException("Reimplement handling of append in " + getClass().getName());
        } else {
          throw new UnsupportedOperationException("Append-mode is not supported");
        }
    }
  }

  /**
   * Built on the outer object's algorithm parameters; it hides dependent keys whose source is
   * switched off and hands validation to the outer validate.
   */
  private class UpdateSequenceAttributesInListKeyChecker extends CachingKeyChecker {

    private final ApplicationContext applicationContext;

    public UpdateSequenceAttributesInListKeyChecker(ApplicationContext applicationContext) {
      super(UpdateSequenceAttributesInListParameters.this.getAlgoParameters());
      this.applicationContext = applicationContext;
    }

    @Override
    public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {

      // With the explicit flag off, the file keys fall through to true here; the standalone
      // checker narrows that case.
      if (UpdateSequenceAttributesInListFlags.isExplicitParameterForIncludeFromFile() //
          && //
          (tableFile.equals(key) || matchColumn.equals(key) || tableIncludeColumns.equals(key))) {
        return isIncludeFromTable();
      } else if (metadataTable.equals(key) || metadataIncludeColumns.equals(key)) {
        return includeFromMetadata.get();
      }
      return true;
    }

    @Override
    public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
      UpdateSequenceAttributesInListParameters.this.validate(handler, applicationContext, activity);
    }

  }

  /**
   * Adds the flag-off case for the file keys and adds validateInterdependencies after the base
   * validation.
   */
  private class UpdateSequenceAttributesInListStandaloneKeyChecker extends UpdateSequenceAttributesInListKeyChecker {

    public UpdateSequenceAttributesInListStandaloneKeyChecker(ApplicationContext applicationContext) {
      super(applicationContext);
    }

    @Override
    public boolean isEnabled(Key<?> key, AlgoInputSelection algoInputSelection, Activity activity) throws InterruptedException {
      if (!super.isEnabled(key, algoInputSelection, activity)) {
        return false;
      }

      // tableFile is left enabled here, since choosing a file is what enables the match and
      // include column keys when the explicit flag is off.
      if (!UpdateSequenceAttributesInListFlags.isExplicitParameterForIncludeFromFile() //
          && //
          (matchColumn.equals(key) || tableIncludeColumns.equals(key))) {
        return isIncludeFromTable();
      }
      return true;
    }

    @Override
    public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
      // Base validation runs first, then the cross-key rules, so both sets of messages reach the
      // same handler.
      super.validate(keys, input, handler, activity);
      UpdateSequenceAttributesInListParameters.this.validateInterdependencies(handler);
    }
  }
}
