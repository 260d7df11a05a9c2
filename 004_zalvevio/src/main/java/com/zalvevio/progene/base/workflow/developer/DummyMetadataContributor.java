/*
 * Reads the first object on the input channel and reports its name in upper case as a string
 * metadata value under the key "Uppercase". The value goes to a receiver obtained from a source
 * that must be injected through setMetadataValueReceiverSource before calculate runs. Without that
 * source, calculate stops with a warning exception. The algorithm declares no output channel and
 * posts no objects, so its only effect is the metadata value.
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

public class DummyMetadataContributor extends Algo
        implements MetadataContributorAlgo {

    /* ------------- Class fields  ------------- */
    /**
     * The class key.
     */
    public static final String CLASS_KEY = "workflow_developer_metadata_contrib";

    /**
     * The algo name.
     */
    public static final String NAME = "Dummy metadata contributor";

    /**
     * The algo version.
     */
    public static final double VERSION = 1.0;

    /**
     * Channel for objects to receive metadata data for.
     */
    public static final ChannelDescription<SequenceList> INPUTS_CHANNEL
            = ChannelDescription.create(
                    "Inputs", SequenceList.class, "inputs", Multiplicity.AT_LEAST_ONE);

    /* ------------- Instance fields  ------------- */
    private MetadataValueReceiverSource metadataValueReceiverSource;

    /* ------------- Constructors  ------------- */
    /**
     * Create an instance of this class.
     *
     * @param context application context
     */
    public DummyMetadataContributor(ApplicationContext context) {
        super(context);
        // This is the single channel, and it accepts one or more sequence lists, as set by the
        // AT_LEAST_ONE multiplicity in INPUTS_CHANNEL.
        addInputChannel(INPUTS_CHANNEL.createDefaultInputChannel());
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
        // The receiver source is a precondition. If it was never set, the run aborts with
        // AlgoWarningException before any input is read.
        if (metadataValueReceiverSource == null) {
            throw new AlgoWarningException("No metadata value receiver has been set");
        }

        MetadataValueReceiver metadataValueReceiver
                = metadataValueReceiverSource.getMetadataValueReceiver();
        KnownEndIterator inputsIterator = getInputObjectsIterator();
        // Only the first input object is used and any further inputs are ignored. For example,
        // inputs named "reads_a" and "reads_b" produce the single value "READS_A". With no input,
        // no value is set and the method returns normally.
        if (inputsIterator.hasNext()) {
            ClcObject input = (ClcObject) inputsIterator.next();
            metadataValueReceiver.setMetadataValue("Uppercase",
                    MetadataValue.stringValue(input.getName().toUpperCase()));
        }
    }

    @Override
    public void setMetadataValueReceiverSource(
            MetadataValueReceiverSource metadataValueReceiverSource) {
        // The source is only stored here. calculate asks it for the receiver each time it runs.
        this.metadataValueReceiverSource = metadataValueReceiverSource;
    }
}
