/*
 * Defines the parameter key for naming a workflow output, a mandatory guided string whose default
 * pattern is "{1}". Two static blocks build the tooltip entries and search guides shared by all
 * instances, adding a "{name} or {1}" entry before the common output name patterns. The
 * constructor uses both static lists to build the key, places it in a subgroup of the workflow
 * output group and wraps it in a KeyContainer used for defaults and key lookups.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.output.OutputNamePatterns;
import com.zalvevio.api.base.output.PatternAndDescription;
import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * An interpreter of parameters for output catching. It allows the user to define the name of the output.
 */
public class OutputWorkflowElementInterpreter extends AlgoParametersInterpreter {

    public final GuidedStringKey outputKey;

    /**
     * Used as the key default, so an untouched output is named by the "{1}" pattern that the
     * tooltip describes as the tool's default output name.
     */
    public static final String DEFAULT_OUTPUT_PARAMETER = "{1}";

    private final ParameterGroup firstStep = ParameterGroup.topLevel("output-workflow-group", "Workflow output");
    /**
     * The subgroup is a child of firstStep, so both instance fields must be initialised in this
     * order, which field declaration order ensures.
     */
    private final ParameterGroup outputNameGroup = ParameterGroup.childOf(firstStep, " Workflow output name");

    protected KeyContainer keys;

    /**
     * Holds an HTML entity and is used both as the tooltip description and as the details of the
     * name search guides.
     */
    public static final String NAME_DETAILS = "default name for the tool&rsquo;s output";
    private static final List<PatternAndDescription> WORKFLOW_OUTPUT_NAME_PATTERNS_TOOLTIP_CONTENT;

    static {
	// The workflow-specific entry comes first, followed by every common output name pattern in its
	// existing order.
	WORKFLOW_OUTPUT_NAME_PATTERNS_TOOLTIP_CONTENT = Stream.concat(
		Stream.of(PatternAndDescription.of("{name} or {1}", NAME_DETAILS)),
		OutputNamePatterns.OUTPUT_NAME_PATTERNS_TOOLTIP_CONTENT.stream()).toList();
    }

    private static final List<SearchGuide> WORKFLOW_OUTPUT_NAME_SEARCH_GUIDES;

    static {
	// Joins the name guides with the common pattern guides in that order, matching the order of
	// the tooltip content.
	WORKFLOW_OUTPUT_NAME_SEARCH_GUIDES = OutputNamePatterns.getConcatenatedSearchGuides(new List[]{
		OutputNamePatterns.getNameSearchGuides(NAME_DETAILS),
		OutputNamePatterns.OUTPUT_NAME_PATTERNS_SEARCH_GUIDES});
    }

    public OutputWorkflowElementInterpreter(final AlgoParameters algoParameters) {
	super(algoParameters);

	// Exactly one value is allowed and it is mandatory, so the output name can never be left out.
	outputKey = ((GuidedStringKeyBuilder)((GuidedStringKeyBuilder)((GuidedStringKeyBuilder)((GuidedStringKeyBuilder)((GuidedStringKeyBuilder)((GuidedStringKeyBuilder)Keys.newGuidedStringKey(this, "outputpattern")
		.labelled("Custom output name"))
		.withMultiplicity(1, 1))
		.mandatory())
		.describedAs(OutputNamePatterns.getTooltip("output", WORKFLOW_OUTPUT_NAME_PATTERNS_TOOLTIP_CONTENT)))
		.defaultsTo(DEFAULT_OUTPUT_PARAMETER))
		.setGuides(WORKFLOW_OUTPUT_NAME_SEARCH_GUIDES)
		.inGroup(outputNameGroup))
		.done();
	// Only this key is held, so setToDefault restores the "{1}" pattern.
	keys = new KeyContainer(new Key[]{outputKey});
    }

    @Override
    public void setToDefault() {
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
	return "workflow_output_parameters";
    }

}
