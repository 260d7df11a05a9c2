/*
 * For each input sequence list, looks up values in the metadata columns chosen in the parameters
 * and posts a new list. The new list's name is the input name followed by those values written as
 * a query string. The lookup is built by MetadataLookupSettableHelper from three things: the
 * source stored by setMetadataLookupSource, the table object from the parameters, and the
 * application context. Parameters are always wrapped in DummyMetadataSettableParameters through
 * createParameters, both for the framework's interpreter and inside calculate.
 */
package com.zalvevio.progene.base.workflow.developer;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableAlgo;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableHelper;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DummyMetadataSettable extends Algo implements MetadataLookupSettableAlgo {

    /* ------------- Class fields  ------------- */
    /**
     * The class key.
     */
    public static final String CLASS_KEY = "workflow_developer_metadata_settable";

    /**
     * The algo name.
     */
    public static final String NAME = "Dummy metadata settable";

    /**
     * The algo version.
     */
    public static final double VERSION = 1.0;

    /**
     * The input channel.
     */
    public static final ChannelDescription<SequenceList> INPUTS_CHANNEL
            = ChannelDescription.create("Inputs",
                                        SequenceList.class,
                                        "inputs",
                                        Multiplicity.AT_LEAST_ONE
            );

    /**
     * The output channel.
     */
    public static final ChannelDescription<SequenceList> OUTPUTS_CHANNEL
            = ChannelDescription.create("Outputs",
                                        SequenceList.class,
                                        "outputs",
                                        Multiplicity.AT_LEAST_ONE
            );


    /* ------------- Instance fields  ------------- */
    /**
     * The metadata lookup source.
     */
    private MetadataLookupSource metadataLookupSource;


    /* ------------- Constructors  ------------- */
    /**
     * Constructor.
     * @param context application context
     */
    public DummyMetadataSettable(ApplicationContext context) {
        super(context);
        addInputChannel(INPUTS_CHANNEL.createDefaultInputChannel());
        // The algorithm has one input channel and one output channel, and both carry sequence
        // lists.
        addOutputChannel(OUTPUTS_CHANNEL.createDefaultOutputChannel());
    }


    /* ------------- Methods  ------------- */
    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        // The interpreter handed to the framework is the same parameters type that calculate
        // reads, so both see the same fields.
        return createParameters(params);
    }

    /**
     * This method is protected, so a subclass can override it to supply its own parameters object.
     * That object is then used in both places.
     */
    protected DummyMetadataSettableParameters createParameters(AlgoParameters parameters) {
        return new DummyMetadataSettableParameters(parameters);
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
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
    public void calculate(OutputHandler outputs, CallableExecutor controller)
    throws AlgoException, InterruptedException {

        // The current parameters are wrapped again at the start of each run, so calculate reads
        // the table object and columns set for this run.
        DummyMetadataSettableParameters parameter = createParameters(getParameters());
        MetadataLookup lookup = MetadataLookupSettableHelper.getMetadataLookup(
                metadataLookupSource, parameter.metadataTableObject, getApplicationContext());

        // The order of this list fixes the order of the name=value pairs in every output name.
        List<String> columnNames = parameter.columns.getAll();

        KnownEndIterator iterator = getInputObjectsIterator();
        // Results are collected here and posted in a single call after the loop.
        Collection clcObjects = new ArrayList<>();
        while (iterator.hasNext()) {
            SequenceList instance = (SequenceList) iterator.next();
            String name = instance.getName();
            StringBuilder result = new StringBuilder(name);
            boolean first = true;

            // Appends the looked up values as a query string: name?col1=v1&col2=v2
            for (String columnName : columnNames) {
                // The first flag puts "?" before the first pair and "&" before each later one. For
                // example, with columns [A, B] and values 1 and 2 for a list named "s", the output
                // name is "s?A=1&B=2". With no columns selected, the name stays unchanged.
                if (first) {
                    result.append("?");
                } else {
                    result.append("&");
                }
                first = false;
                result.append(columnName).append("=");
                // The value is looked up for this input object and this column, then taken in its
                // string form.
                String value = lookup.getValueOrFail(instance, columnName).getStringValue();
                result.append(value);
            }
            String newName = result.toString();
            // The output is a new object created from the input's createObject, not the input
            // itself. Only its name is set here.
            SequenceList element = (SequenceList) instance.createObject();
            element.setName(newName);
            clcObjects.add(element);
        }
        // All outputs are posted together. With no inputs, an empty collection is posted.
        post(OUTPUTS_CHANNEL, outputs, clcObjects);
    }


    @Override
    public void setMetadataLookupSource(MetadataLookupSource metadataReceiverSource) {
        // Despite the parameter name, this stores the lookup source that calculate passes to
        // MetadataLookupSettableHelper.
        this.metadataLookupSource = metadataReceiverSource;
    }




}
