/*
 * Lists the small RNA annotation outputs with a name pattern each, in which {0} stands for the
 * input's name; the two grouped outputs reuse their Grouping's pattern.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna.Grouping;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.text.MessageFormat;

enum AnnotateOutput
{
	ANNOTATED("{0} annotated"),
	UNANNOTATED("{0} unannotated"),
	GROUPED_BY_REFERENCE(Grouping.REFERENCE.outputNamePattern),
	GROUPED_BY_MATURE(Grouping.MATURE.outputNamePattern),
	;

	public final String nameFormat;

	private AnnotateOutput(final String nameFormat)
	{
		this.nameFormat = nameFormat;
	}

	public String getOutputObjectName(final ClcObject input)
	{
		// For example, ANNOTATED with an input named "S1" gives "S1 annotated".
		return MessageFormat.format(nameFormat, input.getName());
	}
}
