/*
 * Defines the one parameter of a workflow output element: a mandatory guided string key,
 * "outputpattern", holding the pattern for naming the output. The constructor first fills the
 * guides list with two workflow-specific placeholders followed by the common export output guides,
 * then hands that list to the key builder. The built key is placed in a KeyContainer that the
 * reset and listing methods use, and subclasses can reach that container.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Parameter interpreter for Output elements to a workflow
 */
public class OutputWorkflowElementInterpreter extends AlgoParametersInterpreter {

    /**
     * Per the key's description text, {1} is the same as {name}, the tool's default output name.
     */
    private static final String DEFAULT_OUTPUT_PARAMETER = "{1}";

    public final GuidedStringKey outputKey;

    private final ParameterGroup firstStep = ParameterGroup.topLevel("output-workflow-group", "Workflow output");
    private final ParameterGroup outputNameGroup = ParameterGroup.childOf(firstStep, " Workflow output name");
    /**
     * Filled in the constructor before the key is built, because the builder receives it through
     * setGuides.
     */
    private final List<SearchGuide> guides = CreateList.of();
    protected KeyContainer keys;

    /**
     * Constructs an interpreter holding the given parameters
     *
     * @param parameters the parameters to use
     */
    public OutputWorkflowElementInterpreter(AlgoParameters parameters) {
        super(parameters);

        // Order of the finished list: the {name} guide, then the {input} guide, then the common
        // export guides.
        guides.add(new SearchGuide("{name}", "Standard, default name", new SearchGuide.GuideSelection(6, 6)));
        guides.add(new SearchGuide("{input}", "Name of the input(s) of the workflow", new SearchGuide.GuideSelection(7, 7)));
        guides.addAll(ExportAlgoParameters.getCommonOutputSearchGuides());

        // The description text uses HTML markup to list the placeholders ({name}/{1}, {input}/{2},
        // {input:1}/{2:1}, {host}, {user} and the timestamp fields), and the key defaults to
        // "{1}".
        outputKey = ((GuidedStringKeyBuilder) Keys.newGuidedStringKey(this, "outputpattern")
                .labelled("Custom output name")
                .withMultiplicity(1, 1)
                .mandatory()
                .describedAs("Placeholders available for defining custom output names are:<br/>&nbsp;&bull;&nbsp;{name}"
                        + " or {1} - default name for the tool&rsquo;s output<br/>&nbsp;&bull;&nbsp;{input} or {2} - name"
                        + " of the input to the workflow<br/>&nbsp;&bull;&nbsp;{input:1} or {2:1} - the name of input number"
                        + " 1<br/>&nbsp;&bull;&nbsp;{host} - name of the machine the job is run on<br/>&nbsp;&bull;&nbsp;{user}"
                        + " - name of the user who launched the job<br/>&nbsp;&bull;&nbsp;{year},"
                        + " {month}, {day}, {hour}, {minute}, and {second}<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;- timestamp information based on the time an output is<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;created.")
                .defaultsTo(DEFAULT_OUTPUT_PARAMETER))
                .setGuides(guides)
                .inGroup(outputNameGroup)
                .done();

        // Protected and not final, so a subclass can replace this container.
        keys = new KeyContainer(outputKey);

    }

    @Override
    public void setToDefault() {
        // Puts the output pattern back to its default, "{1}".
        keys.setToDefault();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    /** {@inheritDoc} */
    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public String getClassKey() {
        // Fixed identifier for this interpreter type.
        return "workflow_output_parameters";
    }

}
