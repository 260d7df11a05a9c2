/*
 * Lists the three GO categories an enrichment test can target: biological process, molecular
 * function and cellular component. Each constant takes its name from the matching
 * ExpressionAnnotationColumnEnum column and carries a user-facing explanation. The name serves as
 * both toString and getName, and the explanation is returned by getDescription.
 */
package com.zalvevio.api.genomics.base.gis.go;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.main.base.data.experiment.ExpressionAnnotationColumnEnum;

@SuppressWarnings("javadoc")
public enum GoType implements Named, Described {
	GO_BIO_PROC(ExpressionAnnotationColumnEnum.GO_BIO_PROC.getName(), "Test for enriched GO biological processes. " +
	"A GO biological process is a series of events or molecular functions, such as 'lipid storage' or 'chemical homeostasis'."),
	GO_MOL_FUNC(ExpressionAnnotationColumnEnum.GO_MOL_FUNC.getName(), "Test for enriched GO molecular functions. " +
			"The GO molecular functions of a gene product are the jobs that it does, or the abilities that it has," +
			" such as 'retinoic acid receptor activity' or 'transcription regulator activity'"),
	GO_CELL_COMP(ExpressionAnnotationColumnEnum.GO_CELL_COMP.getName(), "Test for enriched GO cellular components. " +
			"A GO cellular component ontology describes locations, such as 'nuclear inner membrane' or 'ubiquitin ligase complex'.");


	/**
	 * This is the default for the goType key in GeneSetTestingParameters.
	 */
	public static GoType getDefault() {
		return GO_BIO_PROC;
	}

	/**
	 * decs holds the annotation column name, so the displayed name and getName are always that
	 * column name.
	 */
	public final String decs;
	public final String longDescription;

	private GoType(String decs, String longDescription) {
		this.decs = decs;
		this.longDescription = longDescription;
	}

	@Override
	public String toString() {
		return decs;
	}

	@Override
	public String getName() {
		return decs;
	}

	@Override
	public String getDescription() {
		return longDescription;
	}
}
