/*
 * Moves workflow metadata between a server algorithm command's parameters and metadata lookups, in
 * both directions. On the way out, populateWithMetadataSource stores constant metadata entries as
 * one string. populateWithMetadataLookup walks every input channel and each object that channel
 * references, loads the object, reads each column's value and serializes the resulting mapping
 * into the parameters. On the way back, toCurrentMetadataLookup parses the stored entries, and
 * toMetadataLookup deserializes the mapping and rebuilds a lookup through AlgoReconstructStrategy
 * and a ServerObjectLoader. Both directions name a channel by getChannelKey, so the keys written
 * into the mapping match the ones read back.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.control.ClcObjectLoader;
import com.zalvevio.api.clc.base.workflow.control.ClcObjectLoaderException;
import com.zalvevio.api.clc.base.workflow.metadata.ConstantCurrentMetadataLookup;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookup;
import com.zalvevio.api.clc.base.workflow.metadata.ExternallySetMetadataParameters;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMapping;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingFacade;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForColumnException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForObjectException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NullMetadataLookup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandWorkflowAlgoParameters;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class ServerCommandWorkflowAlgoParametersHelper {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, ServerCommandWorkflowAlgoParametersHelper.class);

    /**
     * Stores the source's constant entries as a single string, in the format that
     * toCurrentMetadataLookup later parses back.
     */
    public static void populateWithMetadataSource(
            final WorkflowResultConstantMetadataSource workflowResultConstantMetadataSource,
            final ServerCommandWorkflowAlgoParameters serverCommandWorkflowScriptParameters) {
        serverCommandWorkflowScriptParameters.setEmbeddedMetadataEntries(
                ExternallySetMetadataParameters.convertMetadataEntriesToString(
                        workflowResultConstantMetadataSource.getConstantMetadataEntries()));
    }

    public static void populateWithMetadataLookup(final MetadataLookup metadataLookup,
                                                  final ClcObjectLoader<ClcUrlParameter> loader,
                                                  final ServerCommandWorkflowAlgoParameters parameters) {
        final List<String> labels = metadataLookup.getColumnNames();
        try {
            // With no columns the method returns before touching the parameters, so no mapping is
            // embedded and toMetadataLookup will later fall back to the null lookup.
            if (labels.isEmpty()) {
                return;
            }
        } catch (NoMetadataForObjectException e) {
            throw passThrough(e);
        }
        final InputObjectMetadataMappingBuilder builder = InputObjectMetadataMappingFacade.newBuilder();
        // Each channel opens one element in the builder, keyed by its class key. Within that
        // element each object is keyed by its position in the channel's reference list, so the
        // third reference is stored under index 2.
        for (final ServerAlgoChannelInput input : (List<ServerAlgoChannelInput>) (List) parameters.getServerAlgoInputChannels()) {
            final InputObjectMetadataMappingBuilder.ForInputElementBuilder inputElementBuilder = builder
                    .beginForInputElement(getChannelKey(input));
            final List<ClcUrlParameter> channelInputObjects = input.getChannelInputObjectReferences();
            for (int i = 0; i < channelInputObjects.size(); i++) {
                final InputObjectMetadataMappingBuilder.ForInputObjectBuilder inputObjectBuilder
                        = inputElementBuilder.beginForInputObject(i);
                populateInputObjectMetadata(metadataLookup, loader, channelInputObjects.get(i), labels, inputObjectBuilder);
                // end() runs even when populateInputObjectMetadata returned early, so every
                // beginForInputObject is closed, including those for objects that failed to load
                // or look up.
                inputObjectBuilder.end();
            }
            inputElementBuilder.endForInputElement();
        }
        // The finished mapping is serialized to a string because the parameters only carry
        // strings; toMetadataLookup deserializes it with the same facade.
        final InputObjectMetadataMapping inputObjectMetadataMapping = builder.finish();
        parameters.setEmbeddedInputObjectMetadataMapping(
                InputObjectMetadataMappingFacade.getSerializer().serialize(inputObjectMetadataMapping));
    }

    private static String getChannelKey(final ServerAlgoChannelInput input) {
        return input.getClassKey();
    }

    /**
     * Loads one referenced object and copies its value for each column into the builder. A load
     * failure is logged at info level and leaves this object with no values rather than aborting
     * the whole mapping.
     */
    private static void populateInputObjectMetadata(final MetadataLookup metadataLookup,
                                                    final ClcObjectLoader<ClcUrlParameter> objectLoader,
                                                    final ClcUrlParameter clcUrlParameter,
                                                    final List<String> labels,
                                                    final InputObjectMetadataMappingBuilder.ForInputObjectBuilder inputObjectBuilder) {

        ClcObject object;
        try {
            object = objectLoader.getClcObject(clcUrlParameter);
        } catch (ClcObjectLoaderException e) {
            logger.info("Failed to load object from " + clcUrlParameter, e);
            return;
        }

        // The usage count is raised while the lookups run and lowered again on every exit after
        // this point: the normal loop end, a break, and the early return on a lookup error.
        object.increaseUsage();
        for (final String label : labels) {
            MetadataValue metadataValue;
            try {
                metadataValue = metadataLookup.getValueOrFail(object, label);
            } catch (NoMetadataForObjectException objectException) {
                // The object has no metadata at all, so no remaining column can succeed and the
                // loop stops.
                break;
            } catch (NoMetadataForColumnException columnException) {
                // Only this column is missing for the object; skip it and try the next label.
                continue;
            } catch (MetadataLookupException opException) {
                // Any other lookup failure abandons the object. Values already set for earlier
                // columns remain in the builder.
                logger.info("Failed to look up metadata for " + object + " (column " + label + ")", opException);
                object.decreaseUsage();
                return;
            }

            inputObjectBuilder.setMetadataValue(label, metadataValue);
        }
        object.decreaseUsage();
    }

    /**
     * Rebuilds a constant lookup from the string written by populateWithMetadataSource.
     */
    public static CurrentMetadataLookup toCurrentMetadataLookup(final ServerCommandWorkflowAlgoParameters parameters) {
        return ConstantCurrentMetadataLookup.of(
                ExternallySetMetadataParameters.convertStringToMetadataEntries(parameters.getEmbeddedMetadataEntries()));
    }

    public static MetadataLookup toMetadataLookup(final ServerCommandWorkflowAlgoParameters parameters,
                                                  final ApplicationContext applicationContext) {
        final String mappingStr = parameters.getEmbeddedInputObjectMetadataMapping();
        // A null or blank mapping, as left when populateWithMetadataLookup found no columns,
        // yields the null lookup instead of a deserialization attempt.
        if (StringUtils.isNotBlank(mappingStr)) {
            final InputObjectMetadataMapping mapping = InputObjectMetadataMappingFacade.getSerializer().deserialize(mappingStr);
            final List<ServerAlgoChannelInput> channels = parameters.getServerAlgoInputChannels();
            return DistributedJobsInputObjectMetadataHelper.reconstructMetadata(
                    mapping, new AlgoReconstructStrategy(channels), new ServerObjectLoader(applicationContext));
        }
        return NullMetadataLookup.NULL_INSTANCE;
    }

    private static NoMetadataForObjectException passThrough(NoMetadataForObjectException e) {
        return e;
    }

    /**
     * Gives reconstructMetadata the channels in the shape it expects. Each channel is named by
     * getChannelKey and lists its references in the same order, so the indices assigned during
     * building line up again.
     */
    private static class AlgoReconstructStrategy implements DistributedJobsInputObjectMetadataHelper.ReconstructStrategy<ServerAlgoChannelInput> {

        private final List<ServerAlgoChannelInput> inputs;

        public AlgoReconstructStrategy(List<ServerAlgoChannelInput> inputs) {
            this.inputs = inputs;
        }

        @Override
        public Collection<? extends ServerAlgoChannelInput> getInputSources() {
            return inputs;
        }

        @Override
        public String getInputSourceName(final ServerAlgoChannelInput inputSource) {
            return getChannelKey(inputSource);
        }

        @Override
        public List<ClcUrlParameter> getInputs(final ServerAlgoChannelInput inputSource) {
            return inputSource.getChannelInputObjectReferences();
        }
    }
}
