/*
 * Records metadata values for a standalone algorithm run as an encoded string on the process
 * output kept by a CLCServerProcessHolder, and reads such a string back from a command output to
 * pass each entry to any MetadataValueReceiver. The private receiver keeps every value set so far
 * in insertion order. After each set it re-encodes the whole map and writes it onto a
 * ServerCommandWorkflowAlgoOutput. On first use it replaces a plain algo output with a copied
 * workflow output. The two public methods are the writing and reading halves of this round trip.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.clc.base.workflow.metadata.DefaultMetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.metadata.ExternallySetMetadataParameters;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValueReceiver;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValueReceiverException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clientserver.services.serialization.BeanPropertyCopier;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandWorkflowAlgoOutput;
import com.zalvevio.server.model.CLCServerProcessHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandaloneAlgoMetadataReceiverHelper {

  /**
   * Use this method when this algorithm is run as part of a standalone analysis, i.e. not a workflow controlling a sub workflow.
   * This method constructs a target that writes back to the ServerCommandWorkflowAlgoOutput in the CLCServerProcessHolder.
   */
  public static MetadataValueReceiver getReceiverWritingToOutput(CLCServerProcessHolder response) {
    // Each call makes a receiver with its own empty map, so two receivers on one holder are not
    // merged: each write replaces the entries string with that receiver's values only.
    return new AddToProcessOutputMetadataValueReceiver(response);
  }

  /**
   * Use this method to transfer metadata from any standalone algorithm contributing metadata to the given receiver.
   */
  public static void transferContributedMetadata(ServerCommandOutput commandOutput, MetadataValueReceiver receiver) {
    // Other output types have no embedded entries string, so nothing reaches the receiver.
    if (!(commandOutput instanceof ServerCommandWorkflowAlgoOutput)) {
      return;
    }
    ServerCommandWorkflowAlgoOutput output = (ServerCommandWorkflowAlgoOutput) commandOutput;
    final Collection<? extends MetadataColumnAndValue> metadata = ExternallySetMetadataParameters.convertStringToMetadataEntries(output.getEmbeddedMetadataEntries());
    if (metadata.isEmpty()) {
      return;
    }
    // Entries are passed in decoded order; a receiver that keeps a map ends up with the last value
    // for a repeated column name.
    for (MetadataColumnAndValue columnAndValue : metadata) {
      receiver.setMetadataValue(columnAndValue.getColumnName(), columnAndValue.getColumnValue());
    }
  }

  private static class AddToProcessOutputMetadataValueReceiver implements MetadataValueReceiver {
    private final CLCServerProcessHolder holder;
    /**
     * Insertion-ordered, so columns keep the order they were first set in; setting a column again
     * replaces its value but not its position.
     */
    private final Map<String, MetadataValue> values = new LinkedHashMap<String, MetadataValue>();

    public AddToProcessOutputMetadataValueReceiver(CLCServerProcessHolder holder) {
      this.holder = holder;
    }

    @Override
    public synchronized void setMetadataValue(String columnName, MetadataValue value) throws MetadataValueReceiverException {
      values.put(columnName, value);
      // The whole map is re-encoded on every call, e.g. after setting A and then B the stored
      // string holds both A and B, not only B.
      updateOutput();
    }

    private void updateOutput() {
      final Collection<MetadataColumnAndValue> metadata = new ArrayList<MetadataColumnAndValue>(values.size());
      for (Map.Entry<String, MetadataValue> entry : values.entrySet()) {
        String key = entry.getKey();
        MetadataValue value = entry.getValue();
        metadata.add(new DefaultMetadataColumnAndValue(key, value));
      }
      final String string = ExternallySetMetadataParameters.convertMetadataEntriesToString(metadata);
      getOrCreateWorkflowOutput().setEmbeddedMetadataEntries(string);
    }

    private synchronized ServerCommandWorkflowAlgoOutput getOrCreateWorkflowOutput() {
      // The holder's output must be a ServerCommandAlgoOutput, or this cast throws
      // ClassCastException.
      ServerCommandAlgoOutput processOutput = (ServerCommandAlgoOutput) holder.getProcessOutput();
      if (processOutput instanceof ServerCommandWorkflowAlgoOutput) {
        return (ServerCommandWorkflowAlgoOutput) processOutput;
      }
      ServerCommandWorkflowAlgoOutput workflowOutput = new ServerCommandWorkflowAlgoOutput();
      // Copies the existing output's bean properties into the new workflow output, then installs
      // it in the holder, so later calls take the early return above.
      BeanPropertyCopier.beanCopy(processOutput, workflowOutput);
      holder.setProcessOutput(workflowOutput);
      return workflowOutput;
    }
  }
}
