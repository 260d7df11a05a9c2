package com.zalvevio.progene.base.workflow.metadata.importer;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.base.workflow.channel.DynamicChannelRuntimeAlgo;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadata;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadataException;
import com.zalvevio.api.clc.base.workflow.metadata.importer.NoRowForObjectException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Import metadata algorithm using Runtime group and distribute channels.
 */
@NonExclusive
public class ImportMetadataGroupingRuntimeAlgo extends AbstractImportMetadataAlgo
  implements HideAlgoFromCommandLineTools, DefaultPermissionController, DynamicChannelRuntimeAlgo {
  /** Unique id to ensure backward compatibility for serialization. */
  public static long algoVersionUID = 49325853974L;
  
  /** Algo class key. */
  public static final String CLASS_KEY = "wf_import_metadata_grouping_runtime";
  
  /** Name suffix. */
  public static final String NAME_SUFFIX = " Distribute";
  /** Name. */
  public static final String NAME = "Import Metadata" + NAME_SUFFIX;
  /** Version. */
  public static final double VERSION = 1.0;
  
  /**
   * Sole constructor.
   * 
   * @param context the application context
   */
  public ImportMetadataGroupingRuntimeAlgo(final ApplicationContext context) {
    super(context);
  }

  @Override
  protected ImportMetadataGroupingRuntimeParameters getInterpreter(final AlgoParameters p) {
    return new ImportMetadataGroupingRuntimeParameters(p);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public double getVersion() {
    return VERSION;
  }

  @Override
  public String getClassKey() {
    return CLASS_KEY;
  }
  
  @Override
  protected void parametersSet() {
    super.parametersSet();
    
    final ImportMetadataGroupingRuntimeParameters p = getInterpreter(getParameters());
    
    // Prepare the output channels (statically)
    final List<String> channelClassKeys = p.channelClassKeys.getAll();
    // Channels are built here, from the parameters alone, before any input is read. There is one
    // channel per class key, in the order of the keys.
    buildOutputChannels(channelClassKeys);
  }

  @Override
  public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor)
      throws AlgoException, InterruptedException {
    final ImportMetadataGroupingRuntimeParameters p = getInterpreter(getParameters());
    
    // Create the metadata object.
    final ImportableMetadata importableMetadata;
    try {
      importableMetadata = p.getImportableMetadata();
    } catch (final ImportableMetadataException e) {
      throw new AlgoException(e.getMessage(), e);
    }
    
    // Column order sets the order of each object's value list. It must match the order used for
    // the expected value lists, because lists compare element by element.
    final List<String> metadataColumns = p.metadataColumns.getAll();
    final List<List<String>> metadataValues = p.getMetadataValues();
    
    final KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();
    
    final Collection<ClcObject> missingRowsForObjects = new ArrayList<>();
    final Collection<ClcObject> failedToGetColumnForObjects = new ArrayList<>();
    final Map<ClcObject, List<String>> unexpectedValues = new LinkedHashMap<>();
    
    // Read the metadata for all objects.
    final MapOfLists<List<String>, ClcObject> valueToObjects = MapOfLists.createEmpty();
    final Activity activity = getActivity();
    // tryReadCount counts every object, including skipped ones, and drives progress. readCount
    // counts only objects whose values were all read, whether expected or not.
    int tryReadCount = 0;
    int readCount = 0;
    while (iterator.hasNext()) {
      // Run.
      final ClcObject object = iterator.next();
      activity.setCurrentActivity("Reading metadata for " + object.getName() + "...");
      // Progress is set before the increment, so the first object shows 0 of N.
      activity.setProgress(tryReadCount, iterator.getElementCount());
      tryReadCount++;
      
      final ImportableMetadata.Row row;
      try {
        row = importableMetadata.getRow(object);
      } catch (final NoRowForObjectException e) {
        missingRowsForObjects.add(object);
        // An object with no row is skipped here. It is reported only after posting, together with
        // the other failures.
        continue;
      }
      
      final List<String> values = new ArrayList<>(metadataColumns.size());
      try {
        for (final String metadataColumn : metadataColumns) {
          final String value = row.getValue(metadataColumn);
          values.add(value);
        }
      } catch (final ImportableMetadataException e) {
        failedToGetColumnForObjects.add(object);
        // If one column fails, the whole object is dropped, including any values already read for
        // it.
        continue;
      }
      // This is an exact list match, so ["A", "B"] does not match ["B", "A"]. The lookup is linear
      // in the number of expected value lists.
      if (metadataValues.contains(values)) {
        // Matching objects are grouped under their value list. Each group keeps the order in which
        // the objects were read.
        valueToObjects.add(values, object);
      } else {
        unexpectedValues.put(object, values);
      }
      
      // Done. 
      activity.setCurrentActivity("Read metadata for " + object.getName());
      activity.checkStop();
      readCount++;
    }
    
    // The count includes objects with unexpected values, because those were read successfully.
    handler.postStatus("Read metadata for " + readCount + " objects", this);
    
    // Post the objects to appropriate channels.
    final List<String> channelClassKeys = p.channelClassKeys.getAll();
    // Expected value lists are paired with channel keys by index, so the two lists must have the
    // same length. This is only checked after all input has been read.
    if (metadataValues.size() != channelClassKeys.size()) {
      throw new AlgoException(
          "Possible metadata values must match the number of channels, got "
          + metadataValues.size() + " vs " + channelClassKeys.size());
    }
    final Collection<String> missingChannelClassKeys = new ArrayList<>();
    for (int i = 0; i < metadataValues.size(); i++) {
      final List<String> values = metadataValues.get(i);
      // This may be null. But so be it: it will be added to missing.
      final String channelClassKey = channelClassKeys.get(i);
      final OutputChannel<ClcObject> channel = findOutputChannel(channelClassKey);
      if (channel == null) {
        missingChannelClassKeys.add(channelClassKey);
        continue;
      }
      activity.setCurrentActivity("Posting objects with " + values);
      final List<ClcObject> objects = valueToObjects.get(values);
      postToChannel(channel, objects);
    }
    
    // All failure checks run after posting, so objects may already have been sent to channels when
    // an exception is thrown. Only the first failing check throws, in this order: missing rows,
    // column lookups, unexpected values, missing channels.
    final int objectCount = iterator.getElementCount();
    failIfMissing(missingRowsForObjects, objectCount);
    failIfCouldNotLookUpColumn(failedToGetColumnForObjects, objectCount);
    failIfUnexpectedValues(unexpectedValues, metadataValues);
    failIfMissingChannels(missingChannelClassKeys);
  }

  /**
   * Throws AlgoException if the selected columns could not be looked up for some objects.
   * @param failedToGetColumnForObjects Objects for which the column lookup failed.
   * @param objectCount The number of objects to consider.
   * @throws AlgoException thrown if appropriate.
   */
  private void failIfCouldNotLookUpColumn(final Collection<ClcObject> failedToGetColumnForObjects,
      final int objectCount) throws AlgoException {
    if (failedToGetColumnForObjects.size() > 0) {
      final String msg;
      // When every object failed, the list of objects is left out. Naming all of them would add
      // nothing.
      if (failedToGetColumnForObjects.size() == objectCount) {
        msg = "Failed to look up metadata for the selected column(s) for any of the objects";
      } else {
        msg = "Failed to look up metadata for the selected column(s) for " //$NON-NLS-1$
          + failedToGetColumnForObjects.size()
          + " of " + objectCount + " objects (" //$NON-NLS-1$ //$NON-NLS-2$
          + enumerateObjects(failedToGetColumnForObjects) + ")"; //$NON-NLS-1$
      }
      throw new AlgoException(msg);
    }
  }

  /**
   * Throws AlgoException if there were unexpected values.
   * @param unexpectedValues Objects with unexpected values.
   * @param metadataValues Expected values.
   * @throws AlgoException exception if needed.
   */
  private void failIfUnexpectedValues(final Map<ClcObject, List<String>> unexpectedValues, final List<List<String>> metadataValues) throws AlgoException {
    // The message shows examples of the offending objects with their values, followed by every
    // expected value list.
    if (unexpectedValues.size() > 0) {
      final StringBuilder sb = new StringBuilder();
      sb.append("Got unexpected values for ").append(unexpectedValues.size()).append(" objects "); //$NON-NLS-1$
      final String unexpectedExamples = enumerateExamples(unexpectedValues.entrySet(),
          entry -> entry.getKey().getName() + ": " + formatNestedValues(entry.getValue()));
      sb.append("(").append(unexpectedExamples).append("); "); //$NON-NLS-1$
      sb.append("expected ").append(enumerateListsOfNestedValuesStrings(metadataValues)); //$NON-NLS-1$
      final String msg = sb.toString();
      throw new AlgoException(msg);
    }
  }

  /**
   * Takes a collection of lists of strings and returns a string representing expected values as best we can.
   * @param collectionOfStrings The expected values.
   * @return Formatted expected values.
   */
  private static String enumerateListsOfNestedValuesStrings(final Collection<List<String>> collectionOfStrings) {
    return enumerateExamples(collectionOfStrings, ImportMetadataGroupingRuntimeAlgo::formatNestedValues);
  }

  /**
   * Formats a List of strings in a way that is used in errorprint
   * @param listOfStrings The expected/actual value.
   * @return Formatted value.
   */
  private static String formatNestedValues(final List<String> listOfStrings) {
    // A single-column value prints bare, as A rather than [A]. Multi-column values print as [A,
    // B].
    if (listOfStrings.size() == 1) {
      return listOfStrings.get(0);
    } else {
      return listOfStrings.toString();
    }
  }

  /**
   * Throws AlgoException if missing channel class keys.
   * @param missingChannelClassKeys
   * @throws AlgoException thrown if appropriate.
   */
  private void failIfMissingChannels(final Collection<String> missingChannelClassKeys) throws AlgoException {
    if (missingChannelClassKeys.size()> 0) {
      throw new AlgoException("Failed to find channels for "
          + missingChannelClassKeys);
    }
  }

  /**
   * Builds output channels with the given class keys.
   * @param channelClassKeys The class keys (may be null elements).
   */
  private void buildOutputChannels(final List<String> channelClassKeys) {
    for (final String channelClassKey : channelClassKeys) {
      // This may be null. But so be it: the name will be "empty"
      final String name = channelClassKey;
      final ChannelDescription<ClcObject> description = ChannelDescription.create(name, OUTPUT_CHANNEL_CLASS, channelClassKey);
      final OutputChannel<ClcObject> channel = description.createDefaultOutputChannel();
      addOutputChannel(channel);
    }
  }

}
