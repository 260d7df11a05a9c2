/*
 * Builds the search guides and help texts for the sample name pattern, with one variant for
 * standalone runs and one for workflows. The standalone variant offers {basename} and {name}. The
 * workflow variant adds the shared output-name patterns. Both descriptions start with the same
 * preamble and end with a note naming the pattern used when none is given.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.base.output.OutputNamePatterns;
import com.zalvevio.api.base.output.PatternAndDescription;
import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.List;
import java.util.stream.Stream;

public class SampleReportNamePatterns {
    public static final String BASE_NAME = "{basename}";
    private static final String PATTERN_DESCRIPTION_PREAMBLE = "Specify the sample name, either to an explicit name or through a pattern. ";
    private static final String OUTPUT_TYPE = "sample";


    public static final String BASE_NAME_DESCRIPTION = "name with last occurring (...) removed";

    /**
     * The arguments alternate pattern, description, pattern, description.
     */
    public static final List<SearchGuide> PATTERN_GUIDES_STANDALONE = OutputNamePatterns.getSearchGuides("{basename}", BASE_NAME_DESCRIPTION, "{name}", "name of the first input");

    public static final String PATTERN_DESCRIPTION_STANDALONE = PATTERN_DESCRIPTION_PREAMBLE + OutputNamePatterns.getTooltipFromSearchGuides(OUTPUT_TYPE, PATTERN_GUIDES_STANDALONE) + "<br/>" +
            "If omitted, the {basename} pattern will be used.";


    public static final List<SearchGuide> PATTERN_GUIDES_WORKFLOW = OutputNamePatterns.getConcatenatedSearchGuides(OutputNamePatterns.getSearchGuides("{basename}", BASE_NAME_DESCRIPTION), OutputNamePatterns.getNameSearchGuides("name of the first input"), OutputNamePatterns.OUTPUT_NAME_PATTERNS_SEARCH_GUIDES);

    /**
     * Static fields initialize in textual order. This list must therefore stay above
     * PATTERN_DESCRIPTION_WORKFLOW, or it would still be null when that description is built. The
     * same holds for BASE_NAME_DESCRIPTION above the guide lists.
     */
    private static final List<PatternAndDescription> TOOLTIP_CONTENT = Stream.concat(Stream.of(PatternAndDescription.of(BASE_NAME, BASE_NAME_DESCRIPTION),
            PatternAndDescription.of("{name} or {1}", "name of the first input")),
            OutputNamePatterns.OUTPUT_NAME_PATTERNS_TOOLTIP_CONTENT.stream()).toList();
    /**
     * The {metadata} default stated here matches the fallback that SampleReportSampleNameFormatter
     * applies when running in a workflow.
     */
    public static final String PATTERN_DESCRIPTION_WORKFLOW = PATTERN_DESCRIPTION_PREAMBLE + OutputNamePatterns.getTooltip(OUTPUT_TYPE, TOOLTIP_CONTENT) + "<br/>" +
            "If omitted, the {metadata} pattern will be used.";
}
