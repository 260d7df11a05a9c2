/*
 * Keys for expression measures that a Tag stores as Double. Unlike the sibling enums, each one
 * carries a separate, longer description, and there is no getDefault or valueOfName.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

public enum ExpressionDataTagPropertyEnum implements TagPropertyEnum<Double>
{
		EXPRESSION_VALUE("Expression value", "Expression value either dirrectly from microarray measurements, or a derived value from other measurements (e.g. read counts for RNA-Seq experiments)"),
		TOTAL_COUNTS("Total counts", "Total counts from RNA-Seq experiments"),
		UNIQUE_COUNTS("Unique counts", "Unique counts from RNA-Seq experiments"),
		RPKM("RPKM", "Read Per Kilobase of exon Model value"),
		TPM("TPM", "Transcripts Per Million"),
		;

		private String name;
		private String description;
		ExpressionDataTagPropertyEnum(String n, String d)
		{
			name = n;
			description = d;
		}
		public String getName()
		{
			return name;
		}
		public String getDescription()
		{
			return description;
		}
		/**
		 * Gives the short name, for example "RPKM", while getDescription gives the long text.
		 */
		public String toString()
		{
			return name;
		}
}
