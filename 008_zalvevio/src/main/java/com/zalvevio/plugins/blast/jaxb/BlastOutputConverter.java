/*
 * Converts a parsed BLAST XML tree, held in the jaxb element classes, into the API's BlastOutput
 * model. convertOutput builds a single result from the top-level query fields. convertOutputs
 * builds one result per iteration, pairs each with the next query sequence from the caller's
 * iterator, and takes query ID and definition from that iteration. Both pass down through
 * convertIteration, convertHit and convertHsp. These copy text fields as they are and turn numeric
 * text into numbers with the lenient parse helpers, so absent or malformed numbers become zero
 * instead of failing. Parameter and statistics blocks are converted only when their wrapper
 * element is present.
 */
package com.zalvevio.plugins.blast.jaxb;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastIteration;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastParameters;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastStatistics;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BlastOutputConverter {

    private BlastOutputConverter() {}

    /**
     * Results come back in iteration order. An absent iterations element or iteration list gives
     * an empty list and leaves the iterator untouched.
     */
    public static List<BlastOutput> convertOutputs(com.zalvevio.plugins.blast.jaxb.BlastOutput jaxbBlastOutput, String output, Iterator<? extends BasicSequence> iterator) {

        List<BlastOutput> blastOutputList = new ArrayList<BlastOutput>();

        // Read once and shared across the loop. The same Mbstat and parameter elements are
        // converted again for every output, so each result gets its own BlastStatistics and
        // BlastParameters objects.
        BlastOutputMbstat blastOutputMbstat = jaxbBlastOutput.blastOutputMbstat;

        BlastOutputParam blastOutputParam = jaxbBlastOutput.getBlastOutputParam();
        BlastOutputIterations blastOutputIterations = jaxbBlastOutput.getBlastOutputIterations();
        if (blastOutputIterations != null) {

            List<Iteration> iterationList = blastOutputIterations.getIteration();
            if (iterationList != null) {

                // one query sequence is consumed per iteration
                for (com.zalvevio.plugins.blast.jaxb.Iteration iteration : iterationList) {

                    BlastIteration blastIteration = convertIteration(iteration);
                    // The iterator must yield at least one sequence per iteration. Under the
                    // Iterator contract, next() throws NoSuchElementException when it runs out,
                    // which aborts the whole conversion.
                    BasicSequence sequence = iterator.next();

                    Sequence querySequence = FactoryManager.getInstance().getSequenceFactory().createSequence(sequence);
                    BlastOutput blastOutput;
                    // When the factory yields no sequence, the output is built without one, and
                    // its length comes from the iteration's query length field instead.
                    if (querySequence == null) {
                        blastOutput = new BlastOutput(output);
                        blastOutput.setQueryLen(blastIteration.getQueryLen());
                    } else {
                        blastOutput = new BlastOutput(output, querySequence);
                    }

                    // Query identity comes from the iteration rather than the top-level header,
                    // because each iteration here stands for a separate query.
                    blastOutput.setQueryID(blastIteration.getQueryID());
                    blastOutput.setQueryDef(blastIteration.getQueryDef());

                    blastOutput.setProgram(jaxbBlastOutput.getBlastOutputProgram());
                    blastOutput.setVersion(jaxbBlastOutput.getBlastOutputVersion());
                    blastOutput.setReference(jaxbBlastOutput.getBlastOutputReference());
                    blastOutput.setDb(jaxbBlastOutput.getBlastOutputDb());

                    // Unlike ID and definition, the query residues come from the top-level header,
                    // so every output in the list carries the same value.
                    blastOutput.setQuerySeq(jaxbBlastOutput.getBlastOutputQuerySeq());
                    if (blastOutputParam != null) {
                        blastOutput.setParam(convertParameters(blastOutputParam.getParameters()));
                    }
                    if (blastOutputMbstat != null) {
                        blastOutput.setMbstat(convertStatistics(blastOutputMbstat.getStatistics()));
                    }
                    // Each output holds exactly one iteration, the one it was built from.
                    blastOutput.addIteration(blastIteration);
                    blastOutputList.add(blastOutput);
                }
            }
        }


        return blastOutputList;
    }

    /**
     * Single-query counterpart. All iterations go into one output and the query fields come from
     * the top-level header. A null querySequence builds the output without a sequence.
     */
    public static BlastOutput convertOutput(com.zalvevio.plugins.blast.jaxb.BlastOutput jaxbBlastOutput, String output, Sequence querySequence) {

        BlastOutput blastOutput;
        if (querySequence == null) {
            blastOutput = new BlastOutput(output);
        } else {
            blastOutput = new BlastOutput(output, querySequence);
        }

        blastOutput.setProgram(jaxbBlastOutput.getBlastOutputProgram());
        blastOutput.setVersion(jaxbBlastOutput.getBlastOutputVersion());
        blastOutput.setReference(jaxbBlastOutput.getBlastOutputReference());
        blastOutput.setDb(jaxbBlastOutput.getBlastOutputDb());

        blastOutput.setQueryID(jaxbBlastOutput.getBlastOutputQueryID());
        blastOutput.setQueryDef(jaxbBlastOutput.getBlastOutputQueryDef());
        // The header's length field is parsed leniently, so a missing or malformed length becomes
        // 0.
        blastOutput.setQueryLen(parseIntOrZero(jaxbBlastOutput.getBlastOutputQueryLen()));
        blastOutput.setQuerySeq(jaxbBlastOutput.getBlastOutputQuerySeq());

        BlastOutputParam blastOutputParam = jaxbBlastOutput.getBlastOutputParam();
        if (blastOutputParam != null) {
            blastOutput.setParam(convertParameters(blastOutputParam.getParameters()));
        }

        BlastOutputIterations blastOutputIterations = jaxbBlastOutput.getBlastOutputIterations();
        if (blastOutputIterations == null) {
            // Returning here skips both the iteration loop and the Mbstat step below. An output
            // without an iterations element therefore carries no Mbstat statistics.
            return blastOutput;
        }

        List<Iteration> iterationList = blastOutputIterations.getIteration();
        if (iterationList != null) {

            for (com.zalvevio.plugins.blast.jaxb.Iteration iteration : iterationList) {
                blastOutput.addIteration(convertIteration(iteration));
            }
        }

        BlastOutputMbstat blastOutputMbstat = jaxbBlastOutput.blastOutputMbstat;
        if (blastOutputMbstat != null) {
            blastOutput.setMbstat(convertStatistics(blastOutputMbstat.getStatistics()));
        }

        return blastOutput;

    }

    /**
     * A missing statistics element yields a freshly constructed BlastStatistics with none of its
     * setters called.
     */
    private static BlastStatistics convertStatistics(com.zalvevio.plugins.blast.jaxb.Statistics statistics) {

        BlastStatistics blastStatistics = new BlastStatistics();
        if (statistics == null) {
            return blastStatistics;
        }

        blastStatistics.setDbNum(parseIntOrZero(statistics.getStatisticsDbNum()));
        // Database length is parsed as long because residue totals can exceed int range. For
        // example, 3000000000 would make Integer.parseInt fail and turn into 0.
        blastStatistics.setDbLen(parseLongOrZero(statistics.getStatisticsDbLen()));
        blastStatistics.setHspLen(parseIntOrZero(statistics.getStatisticsHspLen()));
        blastStatistics.setEffSpace(parseDoubleOrZero(statistics.getStatisticsEffSpace()));
        blastStatistics.setKappa(parseDoubleOrZero(statistics.getStatisticsKappa()));
        blastStatistics.setLambda(parseDoubleOrZero(statistics.getStatisticsLambda()));
        blastStatistics.setEntropy(parseDoubleOrZero(statistics.getStatisticsEntropy()));

        return blastStatistics;
    }

    /**
     * Long.parseLong throws NumberFormatException for null, empty or malformed text, and every
     * exception is caught. So "12x" returns 0, while "3000000000" returns 3000000000.
     */
    private static long parseLongOrZero(String value) {
        long longValue;
        try {
            longValue = Long.parseLong(value);
        } catch (Exception ex) {
            longValue = 0;
        }
        return longValue;
    }

    /**
     * String.valueOf turns null into the text "null", which fails to parse and returns 0. parseInt
     * does not trim or accept decimals, so " 7" and "7.0" also give 0, while "-1" gives -1.
     */
    private static int parseIntOrZero(Object value) {
        int intValue;
        try {
            intValue = Integer.parseInt(String.valueOf(value));
        } catch (Exception ex) {
            intValue = 0;
        }
        return intValue;
    }

    /**
     * Double.parseDouble trims surrounding whitespace and accepts exponent notation, so an e-value
     * written as "1e-05" becomes 1.0E-5. Null and malformed text give 0.
     */
    private static double parseDoubleOrZero(Object value) {
        double doubleValue;
        try {
            doubleValue = Double.parseDouble(String.valueOf(value));
        } catch (Exception ex) {
            doubleValue = 0;
        }
        return doubleValue;
    }

    /**
     * Hits are appended in list order. Missing hit or stat elements are skipped rather than
     * treated as errors, leaving the iteration with no hits or no stat set.
     */
    private static BlastIteration convertIteration(com.zalvevio.plugins.blast.jaxb.Iteration iteration) {

        BlastIteration blastIteration = new BlastIteration();

        blastIteration.setIterNum(parseIntOrZero(iteration.getIterationIterNum()));

        blastIteration.setQueryID(iteration.getIterationQueryID());
        blastIteration.setQueryDef(iteration.getIterationQueryDef());
        blastIteration.setQueryLen(parseIntOrZero(iteration.getIterationQueryLen()));

        IterationHits hits = iteration.getIterationHits();
        if (hits != null) {
            List<Hit> hitList = hits.getHit();
            if (hitList != null) {
                for (Hit hit : hitList) {
                    blastIteration.addHit(convertHit(hit));
                }
            }
        }

        IterationStat iterationStat = iteration.getIterationStat();
        if (iterationStat != null) {
            blastIteration.setStat(convertStatistics(iterationStat.getStatistics()));
        }
        blastIteration.setMessage(iteration.getIterationMessage());

        return blastIteration;
    }

    /**
     * Builds one hit with its HSPs in list order. A missing HSP container leaves the hit with no
     * HSPs.
     */
    private static BlastHit convertHit(Hit hit) {

        BlastHit blastHit = new BlastHit();

        blastHit.setNum(parseIntOrZero(hit.getHitNum()));
        blastHit.setId(hit.getHitId());
        blastHit.setDef(hit.getHitDef());
        blastHit.setAccession(hit.getHitAccession());
        blastHit.setLen(parseIntOrZero(hit.getHitLen()));

        HitHsps hsps = hit.getHitHsps();
        if (hsps != null) {
            List<Hsp> hspList = hsps.getHsp();
            if (hspList != null) {
                for (Hsp hsp : hspList) {
                    blastHit.addHsp(convertHsp(hsp));
                }
            }
        }

        return blastHit;
    }

    private static BlastHsp convertHsp(Hsp hsp) {

        BlastHsp blastHsp = new BlastHsp();

        blastHsp.setNum(parseIntOrZero(hsp.getHspNum()));
        // Bit score, raw score and e-value go through the double parser, while positions, frames
        // and counts go through the int parser. A decimal value in any int field therefore turns
        // into 0.
        blastHsp.setBitScore(parseDoubleOrZero(hsp.getHspBitScore()));
        blastHsp.setScore(parseDoubleOrZero(hsp.getHspScore()));
        blastHsp.setEvalue(parseDoubleOrZero(hsp.getHspEvalue()));
        blastHsp.setQueryFrom(parseIntOrZero(hsp.getHspQueryFrom()));
        blastHsp.setQueryTo(parseIntOrZero(hsp.getHspQueryTo()));
        blastHsp.setHitFrom(parseIntOrZero(hsp.getHspHitFrom()));
        blastHsp.setHitTo(parseIntOrZero(hsp.getHspHitTo()));
        blastHsp.setPatternFrom(parseIntOrZero(hsp.getHspPatternFrom()));
        blastHsp.setPatternTo(parseIntOrZero(hsp.getHspPatternTo()));
        blastHsp.setQueryFrame(parseIntOrZero(hsp.getHspQueryFrame()));
        blastHsp.setHitFrame(parseIntOrZero(hsp.getHspHitFrame()));
        blastHsp.setIdentity(parseIntOrZero(hsp.getHspIdentity()));
        blastHsp.setPositive(parseIntOrZero(hsp.getHspPositive()));
        blastHsp.setGaps(parseIntOrZero(hsp.getHspGaps()));
        blastHsp.setAlignLen(parseIntOrZero(hsp.getHspAlignLen()));
        blastHsp.setDensity(parseIntOrZero(hsp.getHspDensity()));
        // The aligned query, hit and midline strings are copied as they are, without parsing.
        blastHsp.setQseq(hsp.getHspQseq());
        blastHsp.setHseq(hsp.getHspHseq());
        blastHsp.setMidline(hsp.getHspMidline());

        return blastHsp;
    }

    /**
     * Matrix, filter, pattern and Entrez query stay as text. The expect and inclusion thresholds
     * become doubles and the scoring and gap values become ints, each defaulting to 0 when absent
     * or malformed.
     */
    private static BlastParameters convertParameters(com.zalvevio.plugins.blast.jaxb.Parameters parameters) {

        BlastParameters blastParameters = new BlastParameters();

        blastParameters.setMatrix(parameters.getParametersMatrix());
        blastParameters.setExpect(parseDoubleOrZero(parameters.getParametersExpect()));
        blastParameters.setInclude(parseDoubleOrZero(parameters.getParametersInclude()));

        blastParameters.setScMatch(parseIntOrZero(parameters.getParametersScMatch()));
        blastParameters.setScMismatch(parseIntOrZero(parameters.getParametersScMismatch()));

        blastParameters.setGapOpen(parseIntOrZero(parameters.getParametersGapOpen()));
        blastParameters.setGapExtend(parseIntOrZero(parameters.getParametersGapExtend()));

        blastParameters.setFilter(parameters.getParametersFilter());
        blastParameters.setPattern(parameters.getParametersPattern());
        blastParameters.setEntrezQuery(parameters.getParametersEntrezQuery());

        return blastParameters;
    }
}
