/*
 * Works out a sample name by formatting a pattern against the first input object. The output-name
 * context takes contributors from the holder, the first input's name, the default contributors and
 * a contributor for {basename}. A blank pattern is replaced by a default that depends on whether
 * the run is inside a workflow. The formatted string is returned.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.workflow.outputname.OutputNameContext;
import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatContributor;
import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatContributorsHolder;
import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatter;
import com.zalvevio.api.clc.workflow.outputname.PredefinedOutputNameFormatContributorsContext;
import com.zalvevio.api.free.datatypes.ClcObject;

import org.apache.commons.lang3.StringUtils;

public class SampleReportSampleNameFormatter {
    public static String formatSampleName(String sampleNamePattern, OutputNameFormatContributorsHolder outputNameFormatContributorsHolder, KnownEndIteratorProvider<? extends ClcObject> inputObjectsIteratorProvider, ApplicationContext applicationContext) {

        // Only the first input is read, so the provider must yield at least one object.
        KnownEndIterator<? extends ClcObject> iterator = inputObjectsIteratorProvider.iterator();
        ClcObject firstInput = iterator.next();

        String firstInputName = firstInput.getName();

        OutputNameContext.Builder builder = OutputNameContext.begin();
        builder.addFromHolder(outputNameFormatContributorsHolder);
        builder.inputName(firstInputName);
        builder.addDefaultContributors(PredefinedOutputNameFormatContributorsContext.byApplicationContext(applicationContext));
        // The {basename} contributor is added after the defaults and is built from the same first
        // input name.
        builder.addContributor(new BaseNameOutputNameFormatContributor(firstInputName));

        // isBlank covers null, empty and whitespace-only patterns. A workflow run falls back to
        // {metadata}, while a standalone run uses {basename}.
        if (StringUtils.isBlank(sampleNamePattern)) {
            if (outputNameFormatContributorsHolder.isInWorkflow()) {
                sampleNamePattern = "{metadata}";
            } else {
                sampleNamePattern = SampleReportNamePatterns.BASE_NAME;
            }
        }

        OutputNameContext ctx = builder.finish();
        String sampleName = OutputNameFormatter.format(sampleNamePattern, ctx);

        return sampleName;
    }

    /**
     * Resolves the {basename} token. The token is compared with its braces and ignoring case, so
     * "{BaseName}" also matches. The replacement is the first input name with its last
     * parenthesised part removed.
     */
    private static class BaseNameOutputNameFormatContributor implements OutputNameFormatContributor {
        private final String firstInputName;

        public BaseNameOutputNameFormatContributor(String firstInputName) {
            this.firstInputName = firstInputName;
        }

        @Override
        public boolean canHandleToken(String tokenString) {
            return SampleReportNamePatterns.BASE_NAME.equalsIgnoreCase(tokenString);
        }

        @Override
        public String getReplacement(String tokenString) {
            return AlgoOutputNamingTools.extractBaseString(firstInputName);
        }
    }
}
