/*
 * Adds Illumina options to the read-orientation import parameters: four keys in a child group of
 * the shared top group, registered with the inherited key container so they are listed and
 * defaulted with the rest. The nested QualityScoreType gives each quality encoding an inclusive
 * byte range that valid checks, plus a trim rule; only ILLUMINA_TRIM overrides trim and willTrim.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.math.misc.DoubleInt;

/**
 * The parameters which may be used with the algorithm importing Illumina reads.
 */
public class IlluminaNgsImportParams extends NgsImportParamsReadOrientation
{
	protected final ParameterGroup illuminaGroup = ParameterGroup.childOf(topGroup, "Illumina options");
	public final BooleanKey useQSeqFilter = Keys.newBooleanKey(this, "useQSeqFilter")//
			.describedAs("Remove failed reads") //
			.labelled("Remove failed reads")//
			.withOptionKey("discard-failed-reads")//
			.defaultsTo(true)//
			.inGroup(illuminaGroup)//
			.done();
	public final EnumKey<QualityScoreType> qualityScore = Keys.newEnumKey(this, "qualityScore", QualityScoreType.class)//
			.withOptionKey("quality-score")//
			.describedAs("Quality score")//
			.labelled("Quality score")//
			.inGroup(illuminaGroup)//
			.defaultsTo(QualityScoreType.SANGER)//
			.done();
	public final BooleanKey miSeqDemultiplexing = Keys.newBooleanKey(this, "miSeqDemultiplexing")//
			.withOptionKey("miseq-demultiplexing")//
			.describedAs("MiSeq de-multiplexing")//
			.labelled("MiSeq de-multiplexing")//
			.inGroup(illuminaGroup)//
			.defaultsTo(false)//
			.done();

	public final BooleanKey illuminaTrim = Keys.newBooleanKey(this, "illuminaTrim")//
			.withOptionKey("illumina-trim")//
			.describedAs("Illumina trim")//
			.labelled("Illumina trim")//
			.inGroup(illuminaGroup)//
			.defaultsTo(false)//
			.done();

	public IlluminaNgsImportParams(AlgoParameters algoParameters)
	{
		super(algoParameters);
		// getKeyObjects and setToDefault both work through this container, so a key declared but
		// not added here would be ignored by them.
		keys.addKeys(useQSeqFilter, qualityScore, miSeqDemultiplexing, illuminaTrim);
	}

	@Override
	public String getClassKey()
	{
		return "IlluminaNgsImportParams";
	}

	/**
	 * Enumeration for choosing which quality score type that should be used by the algorithm.
	 */
	public static enum QualityScoreType
	{
		/**
		 * The SANGER type is the default for the import algorithms These quality scores are used for instance in NCBI.
		 */
		SANGER("NCBI/Sanger or Illumina Pipeline 1.8 and later", 33, 93),
		ILLUMINA_OLD("Illumina Pipeline 1.2 and earlier", 55, 104),
		ILLUMINA_PHRED("Illumina Pipeline 1.3 and 1.4", 64, 104),
		ILLUMINA_TRIM("Illumina Pipeline 1.5 to 1.7", 66, 104) {

			@Override
			public DoubleInt trim(byte[] quality)
			{
				// Scans forward for the first byte above 2; bytes of 2 or less count as trimmable.
				// For {2, 2, 40, 35, 2} this gives first = 2.
				int first = 0;
				for (; first < quality.length; ++first)
				{
					if (quality[first] > 2)
					{
						break;
					}
				}
				// Every byte is 2 or less, or the array is empty: the whole read is trimmed,
				// returned as (0, 0).
				if (first == quality.length)
				{
					return new DoubleInt(0, 0);
				}
				// last is an exclusive end, walking back until the byte before it exceeds 2; for
				// {2, 2, 40, 35, 2} it stops at 4, giving (2, 4). It always finds such a byte
				// because the forward scan already did.
				int last = quality.length;
				for (; last > 0; --last)
				{
					if (quality[last - 1] > 2)
					{
						break;
					}
				}
				return new DoubleInt(first, last);
			}

			@Override
			public boolean willTrim()
			{
				return true;
			}

		};
		private final String desc;
		private int min, max;

		@Override
		public String toString()
		{
			return desc;
		}

		QualityScoreType(String desc, int min, int max)
		{
			this.desc = desc;
			this.min = min;
			this.max = max;
		}

		/**
		 * True only if every byte lies in [min, max] inclusive; an empty array counts as valid.
		 */
		public boolean valid(byte[] quality)
		{
			for (byte b : quality)
			{
				if (b < min || b > max)
				{
					return false;
				}
			}
			return true;
		}

		/**
		 * Default rule keeps the whole read as the pair (0, length).
		 */
		public DoubleInt trim(byte[] quality)
		{
			return new DoubleInt(0, quality.length);
		}

		public boolean willTrim()
		{
			return false;
		}
	}
}
