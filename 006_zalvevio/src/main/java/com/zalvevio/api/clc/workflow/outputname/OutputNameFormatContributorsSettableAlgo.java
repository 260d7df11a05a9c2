/*
 * Lets an algorithm receive the contributors that resolve its output-name placeholders.
 */
package com.zalvevio.api.clc.workflow.outputname;

import java.util.Collection;

public interface OutputNameFormatContributorsSettableAlgo {
    void setOutputNameFormatContributors(Collection<? extends OutputNameFormatContributor> contributors);
}
