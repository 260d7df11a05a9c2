/*
 * Does the same as the plain metadata contributor, reporting the first input's name in upper case
 * under the key "Uppercase", and also posts one new object on its output channel. The metadata
 * receiver comes from a source injected through setMetadataValueReceiverSource, which must happen
 * before calculate. Without it, calculate aborts before setting any value or posting anything.
 */
package com.zalvevio.progene.base.workflow.developer;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataContributorAlgo;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValueReceiver;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValueReceiverSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.ArrayList;
import java.util.Collection;

public class DummyProducingMetadataContributor extends Algo implements MetadataContributorAlgo {

    /* ------------- Class fields  ------------- */
    /**
     * The class key.
     */
    public static final String CLASS_KEY = "workflow_dev_prod_metadata_contrib";

    /**
     * The algo name.
     */
    public static final String NAME = "Dummy producing metadata contributor";

    /**
     * The algo version.
     */
    public static final double VERSION = 1.0;

    /**
     * Channel for objects to receive metadata data for.
     */
    public static final ChannelDescription<SequenceList> INPUTS_CHANNEL =
            ChannelDescription.create("Inputs",
                    SequenceList.class,
                    "inputs",
                    Multiplicity.AT_LEAST_ONE
            );

    /**
     * The output channel.
     */
    public static final ChannelDescription<SequenceList> OUTPUTS_CHANNEL =
            ChannelDescription.create("Outputs",
                    SequenceList.class,
                    "outputs",
                    Multiplicity.AT_LEAST_ONE
            );

    /* ------------- Instance fields  ------------- */
    private MetadataValueReceiverSource metadataValueReceiverSource;

    /* ------------- Constructors  ------------- */
    /**
     * Create an instance of this class.
     *
     * @param context application context
     */
    public DummyProducingMetadataContributor(ApplicationContext context) {
        super(context);
        addInputChannel(INPUTS_CHANNEL.createDefaultInputChannel());
        // Besides the input channel, this variant declares an output channel so that later
        // workflow steps receive an object.
        addOutputChannel(OUTPUTS_CHANNEL.createDefaultOutputChannel());
    }

    /* ------------- Methods  ------------- */
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public void calculate(OutputHandler outputs, CallableExecutor controller)
            throws AlgoException, InterruptedException {
        // If no source was set, the run throws AlgoWarningException, and nothing is posted on the
        // output channel.
        if (metadataValueReceiverSource == null) {
            throw new AlgoWarningException("No metadata value receiver has been set");
        }

        MetadataValueReceiver metadataValueReceiver
                = metadataValueReceiverSource.getMetadataValueReceiver();
        KnownEndIterator inputsIterator = getInputObjectsIterator();
        // This collection holds at most one object, because only the first input is handled.
        Collection clcObjects = new ArrayList<>();
        // Only the first input counts. Its metadata value is set before its output object is
        // created. For example, inputs "reads_a" and "reads_b" give the value "READS_A" and a
        // single posted object.
        if (inputsIterator.hasNext()) {
            ClcObject input = (ClcObject) inputsIterator.next();
            metadataValueReceiver.setMetadataValue("Uppercase",
                    MetadataValue.stringValue(input.getName().toUpperCase()));
            // The input channel carries sequence lists, so the object created from the input is
            // cast back to SequenceList. It is a fresh object, not the input.
            clcObjects.add((SequenceList) input.createObject());
        }
        // This is posted even when no input arrived. In that case an empty collection goes out and
        // no metadata value is set.
        post(OUTPUTS_CHANNEL, outputs, clcObjects);
    }

    @Override
    public void setMetadataValueReceiverSource(
            MetadataValueReceiverSource metadataValueReceiverSource) {
        // The source is stored for calculate, which fetches the receiver from it at run time.
        this.metadataValueReceiverSource = metadataValueReceiverSource;
    }
}
