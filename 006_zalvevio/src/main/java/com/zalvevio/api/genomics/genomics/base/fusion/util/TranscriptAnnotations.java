package com.zalvevio.api.genomics.genomics.base.fusion.util;

/**
 * Annotation keys read from transcript features.
 */
public class TranscriptAnnotations
{
	public static final String PRIORITY = "Priority";

	/**
	 * The presence of this annotation marks a transcript as de novo.
	 */
	public static final String DE_NOVO = "DETECT_FUSION_GENES_DENOVO";
}
