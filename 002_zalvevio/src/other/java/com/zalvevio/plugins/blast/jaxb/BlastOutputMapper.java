/*
 * Converts a parsed BLAST result tree into the application's BLAST output objects, in one of two
 * shapes. mapOutputs makes one output per iteration and pairs each with the next query from the
 * caller's iterator. mapOutput puts every iteration into a single output. Both go down through
 * mapIteration, mapHit and mapHsp, and use mapParameters and mapStatistics for the shared
 * sections. The parse helpers turn text fields into numbers and fall back to zero, so a missing or
 * malformed number never aborts the mapping. Only an HSP whose sequence lengths differ is
 * rejected, and mapHit logs and drops it.
 */
package com.zalvevio.plugins.blast.jaxb;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastIteration;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastParameters;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastStatistics;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public final class BlastOutputMapper
{
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Algo, "BlastOutputMapper");
	private BlastOutputMapper()
	{
	}
	/**
	 * Makes one output per iteration, in document order. The program, version, parameters and
	 * Mbstat sections are copied into each output, and each one gets its own freshly mapped
	 * parameter and statistics objects.
	 */
	public static List<com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput> mapOutputs(BlastOutput bOutput, String name, Iterator<? extends BasicSequence> queries)
	{
		List<com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput> retlist = new ArrayList<com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput>();

		BlastOutputMbstat statNode = bOutput.blastOutputMbstat;
		BlastOutputIterations iterNode = bOutput.getBlastOutputIterations();
		BlastOutputParam paramNode = bOutput.getBlastOutputParam();

		if(iterNode!= null)
		{
			List<Iteration> iterations = iterNode.getIteration();
			if(iterations!= null)
			{
				for(Iteration iter : iterations)
				{
					// Consumes one query per iteration, so the iterator must hold at least as many
					// queries as there are iterations. Otherwise next() throws and no list is
					// returned.
					BasicSequence query = queries.next();
					Sequence q = FactoryManager.getInstance().getSequenceFactory().createSequence(query);

					com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput output = null;
					// A null sequence still yields an output, built without a sequence; its query
					// length then comes from the iteration instead.
					if(q == null)
					{
						output = new com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput(name);
					}
					else
					{
						output = new com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput(name, q);
					}

					// iterations
					BlastIteration it = mapIteration(iter,output);

					try
					{

						if(q == null)
						{
							// The length is taken from the iteration only when there is no
							// sequence. With a sequence, the output is left to its constructor for
							// that value.
							int len  = it.getQueryLen();
							output.setQueryLen(len);
						}

						// basic
						output.setQueryID(it.getQueryID());
						output.setQueryDef(it.getQueryDef());

						// general info - same in all iterations...
						output.setProgram(bOutput.getBlastOutputProgram());
						output.setVersion(bOutput.getBlastOutputVersion());
						output.setReference(bOutput.getBlastOutputReference());
						output.setDb(bOutput.getBlastOutputDb());
						output.setQuerySeq(bOutput.getBlastOutputQuerySeq());
						// "iteration stuff"
						if(paramNode != null)
						{
							output.setParam(mapParameters(paramNode.getParameters()));
						}
					}
					catch (NumberFormatException e)
					{
						throw e;
					}

					try
					{
						if(statNode != null)
						{
							output.setMbstat(mapStatistics(statNode.getStatistics()));
						}

					}
					catch (NumberFormatException e)
					{
						throw e;
					}
					output.addIteration(it);
					retlist.add(output);
				}
			}
		}
		return retlist;
	}
	/**
	 * Builds a single output that holds every iteration, with the query ID, definition and length
	 * taken from the top-level fields rather than from any iteration.
	 */
	public static com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput mapOutput(BlastOutput bOutput, String name, Sequence s)
	{
		com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput retoutput = null;

		if(s == null)
		{
			retoutput = new com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput(name);
		}
		else
		{
			retoutput = new com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput(name, s);
		}

		// general info - same in all iterations...
		retoutput.setProgram(bOutput.getBlastOutputProgram());
		retoutput.setVersion(bOutput.getBlastOutputVersion());
		retoutput.setReference(bOutput.getBlastOutputReference());
		retoutput.setDb(bOutput.getBlastOutputDb());
		retoutput.setQueryID(bOutput.getBlastOutputQueryID());
		retoutput.setQueryDef(bOutput.getBlastOutputQueryDef());
		// A missing or non-numeric length becomes 0. For example, null or "n/a" both give 0.
		retoutput.setQueryLen(parseIntOrZero(bOutput.getBlastOutputQueryLen()));

		retoutput.setQuerySeq(bOutput.getBlastOutputQuerySeq());
		BlastOutputParam paramNode = bOutput.getBlastOutputParam();
		try
		{
			if(paramNode != null)
			{
				retoutput.setParam(mapParameters(paramNode.getParameters()));
			}
		}
		catch (NumberFormatException e)
		{
			throw e;
		}
		BlastOutputIterations iterNode = bOutput.getBlastOutputIterations();

		if(iterNode!= null)
		{
			List<Iteration> iterations = iterNode.getIteration();
			if(iterations!= null)
			{
				for(Iteration iter : iterations)
				{
					BlastIteration it = mapIteration(iter, retoutput);
					retoutput.addIteration(it);
				}
			}
			// The Mbstat section is read only when the iterations node exists, so an output
			// without one never gets statistics even if the section is present.
			BlastOutputMbstat statNode = bOutput.blastOutputMbstat;
			try
			{

				if(statNode != null)
				{
					retoutput.setMbstat(mapStatistics(statNode.getStatistics()));
				}

			}
			catch (NumberFormatException e)
			{
				throw e;
			}


		}

		return retoutput;
	}
	/**
	 * Returns an empty statistics object, not null, when the node has no statistics, so callers
	 * always get something to store. Missing numbers become zero.
	 */
	private static BlastStatistics mapStatistics(Statistics stat)
	{
		BlastStatistics ret = new BlastStatistics();
		try
		{
			if(stat != null)
			{
				ret.setDbNum(parseIntOrZero(stat.getStatisticsDbNum()));
				ret.setDbLen(parseLongOrZero(stat.getStatisticsDbLen()));
				ret.setHspLen(parseIntOrZero(stat.getStatisticsHspLen()));
				ret.setEffSpace(parseDoubleOrZero(stat.getStatisticsEffSpace()));
				ret.setKappa(parseDoubleOrZero(stat.getStatisticsKappa()));
				ret.setLambda(parseDoubleOrZero(stat.getStatisticsLambda()));
				ret.setEntropy(parseDoubleOrZero(stat.getStatisticsEntropy()));
			}

		}
		catch (NumberFormatException e)
		{
			throw e;
		}
		return ret;
	}
	/**
	 * Any failure gives 0, including a null input, because Long.parseLong(null) throws and the
	 * broad catch swallows it.
	 */
	private static long parseLongOrZero(String real)
	{
		long retval = 0;
		try
		{
			retval = Long.parseLong(real);
		}
		catch(Exception e)	{}
		return retval;
	}
	/**
	 * Behaves like the long variant: "42" gives 42, while " 42", "4.2", null and values beyond the
	 * int range all give 0.
	 */
	private static int parseIntOrZero(String real)
	{
		int retval = 0;
		try
		{
			retval = Integer.parseInt(real);
		}
		catch(Exception e)	{}
		return retval;
	}
	private static double parseDoubleOrZero(String real)
	{
		double retval = 0;
		try
		{
			// The null guard is needed here because Double.parseDouble(null) throws a
			// NullPointerException, which this catch would not take.
			if( real != null)
			{
				retval = Double.parseDouble(real);
			}
		}
		catch(NumberFormatException e) {}
		return retval;
	}
	/**
	 * Maps one iteration with all its hits. The root output is passed down only so that HSP
	 * failures can be recorded on it as an annotation.
	 */
	private static BlastIteration mapIteration(Iteration iter, com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput root)
	{
		BlastIteration ret = new BlastIteration();

		ret.setIterNum(parseIntOrZero(iter.getIterationIterNum()));

		ret.setQueryID(iter.getIterationQueryID());
		ret.setQueryDef(iter.getIterationQueryDef());
		ret.setQueryLen(parseIntOrZero(iter.getIterationQueryLen()));
		IterationHits iHitsNode = iter.getIterationHits();
		if(iHitsNode != null)
		{
			List<Hit> hits =	iHitsNode.getHit();
			if(hits != null)
			{
				for(Hit hit : hits)
				{
					BlastHit bhit = mapHit(hit, root);
					ret.addHit(bhit);
				}
			}
		}
		IterationStat iStatsNode = iter.getIterationStat();
		try
		{
			if(iStatsNode != null)
			{
				ret.setStat(mapStatistics(iStatsNode.getStatistics()));
			}

		}
		catch (NumberFormatException e)
		{
			throw e;		}
		ret.setMessage(iter.getIterationMessage());
		return ret;
	}
	/**
	 * An HSP that fails to map is logged and skipped, so a hit can end up with fewer HSPs than the
	 * source, or none, and is still returned.
	 */
	private static BlastHit mapHit(Hit hit, com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput root)
	{
		BlastHit ret = new BlastHit();
		ret.setNum(parseIntOrZero(hit.getHitNum()));
		ret.setId(hit.getHitId());
		ret.setDef(hit.getHitDef());
		ret.setAccession(hit.getHitAccession());
		ret.setLen(parseIntOrZero(hit.getHitLen()));
		HitHsps hspsNode = hit.getHitHsps();
		if(hspsNode != null)
		{
			List<Hsp> hsps =	hspsNode.getHsp();
			if(hsps != null)
			{
				for(Hsp hsp : hsps)
				{
					try
					{
						BlastHsp h =  mapHsp(hsp, ret, root);
						ret.addHsp(h);
					}
					catch (Exception e)
					{
						logger.error("",e);
					}
				}
			}
		}
		return ret;
	}
	/**
	 * Copies every numeric field through the zero fallback, then checks that the aligned query and
	 * hit strings match in length before the HSP is accepted.
	 */
	private static BlastHsp mapHsp(Hsp hsp, BlastHit parent, com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput root)
	{
		BlastHsp ret = new BlastHsp();

		ret.setNum(parseIntOrZero(hsp.getHspNum()));
		ret.setBitScore(parseDoubleOrZero(hsp.getHspBitScore()));
		ret.setScore(parseDoubleOrZero(hsp.getHspScore()));

		ret.setEvalue(parseDoubleOrZero(hsp.getHspEvalue()));

		ret.setQueryFrom(parseIntOrZero(hsp.getHspQueryFrom()));
		ret.setQueryTo(parseIntOrZero(hsp.getHspQueryTo()));
		ret.setHitFrom(parseIntOrZero(hsp.getHspHitFrom()));
		ret.setHitTo(parseIntOrZero(hsp.getHspHitTo()));
		ret.setPatternFrom(parseIntOrZero(hsp.getHspPatternFrom()));
		ret.setPatternTo(parseIntOrZero(hsp.getHspPatternTo()));

		ret.setQueryFrame(parseIntOrZero(hsp.getHspQueryFrame()));
		ret.setHitFrame(parseIntOrZero(hsp.getHspHitFrame()));
		ret.setIdentity(parseIntOrZero(hsp.getHspIdentity()));
		ret.setPositive(parseIntOrZero(hsp.getHspPositive()));

		ret.setGaps(parseIntOrZero(hsp.getHspGaps()));
		ret.setAlignLen(parseIntOrZero(hsp.getHspAlignLen()));
		ret.setDensity(parseIntOrZero(hsp.getHspDensity()));

		ret.setQseq(hsp.getHspQseq());
		ret.setHseq(hsp.getHspHseq());
		ret.setMidline(hsp.getHspMidline());
		// A length mismatch rejects the HSP. For example, with an hseq of 50 characters and a qseq
		// of 48, the message ends "50 != 48".
		if(ret.getHseq().length() != ret.getQseq().length())
		{
			String msg = "Failure to add HSP to HIT: " + parent.getAccession() + ". length(hSeq) != length(qSeq). " +  ret.getHseq().length() + " != " +  ret.getQseq().length();
			Object fail = root.getAnnotation("failure");
			// earlier failures on the same output are kept in the annotation
			String annotationMsg = msg;
			if(fail != null)
			{
				// The new message goes first and older failures follow on later lines, so the
				// annotation lists the newest failure at the top.
				annotationMsg = annotationMsg + "\n" + fail.toString();
			}
			root.addAnnotation("failure", annotationMsg);
			// The throw is what mapHit catches, so the bad HSP is left out of its hit.
			throw new RuntimeException(msg);
		}
		return ret;
	}
	/**
	 * Text fields are copied as they are and numeric ones go through the zero fallbacks, so for
	 * example an unparsable expect value becomes 0.0.
	 */
	private static BlastParameters mapParameters(Parameters param)
	{
		BlastParameters ret = new BlastParameters();

		ret.setMatrix(param.getParametersMatrix());
		ret.setExpect(parseDoubleOrZero(param.getParametersExpect()));
		ret.setInclude(parseDoubleOrZero(param.getParametersInclude()));
		ret.setScMatch(parseIntOrZero(param.getParametersScMatch()));

		ret.setScMismatch(parseIntOrZero(param.getParametersScMismatch()));
		ret.setGapOpen(parseIntOrZero(param.getParametersGapOpen()));
		ret.setGapExtend(parseIntOrZero(param.getParametersGapExtend()));
		ret.setFilter(param.getParametersFilter());

		ret.setPattern(param.getParametersPattern());
		ret.setEntrezQuery(param.getParametersEntrezQuery());
		return ret;
	}

}
