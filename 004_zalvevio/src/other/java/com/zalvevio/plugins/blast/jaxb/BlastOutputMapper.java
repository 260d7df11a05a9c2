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

/**
 * Basic mapper class used for converting {@code BlastOutput} and associated
 * Blast XML elements into {@code BlastOutput} Clc classes.
 */
public final class  BlastOutputMapper {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Algo, "BlastOutputMapper");

    private BlastOutputMapper() {}

    /**
     * Maps each iteration of the Blast XML output to its own Clc blast output,
     * paired with the next query sequence.
     */
    public static List<com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput> toBlastOutputs(BlastOutput output, String name, Iterator<? extends BasicSequence> sequences) {
        List<com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput> blastOutputs = new ArrayList<com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput>();
        // Read once here and converted again for each output in the loop, so each output gets its
        // own BlastStatistics built from the same XML element.
        BlastOutputMbstat blastOutputMbstat = output.blastOutputMbstat;
        BlastOutputIterations blastOutputIterations = output.getBlastOutputIterations();
        BlastOutputParam blastOutputParam = output.getBlastOutputParam();
        if (blastOutputIterations != null) {
            List<Iteration> iterations = blastOutputIterations.getIteration();
            if (iterations != null) {
                for (Iterator<Iteration> iterator = iterations.iterator(); iterator.hasNext(); ) {
                    Iteration blastIteration = iterator.next();
                    // Takes one sequence per iteration, so the iterator must yield at least as
                    // many sequences as there are iterations, in the same order as the queries.
                    BasicSequence input = sequences.next();
                    Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(input);
                    com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput blastOutput;
                    if (sequence == null) {
                        blastOutput = new com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput(name);
                    } else {
                        blastOutput = new com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput(name, sequence);
                    }

                    // Converted before the output is filled in, because its query length may be
                    // needed just below. Any HSP failures are recorded on this output's
                    // annotation.
                    BlastIteration iteration = toIteration(blastIteration, blastOutput);
                    try {
                        // The query length is copied from the iteration only when no sequence
                        // could be created for this query.
                        if (sequence == null) {
                            blastOutput.setQueryLen(iteration.getQueryLen());
                        }
                    } catch (NumberFormatException e) {
                        // The NumberFormatException is rethrown unchanged, so it reaches the
                        // caller of toBlastOutputs.
                        throw passThrough(e);
                    }
                    try {
                        blastOutput.setQueryID(iteration.getQueryID());
                        blastOutput.setQueryDef(iteration.getQueryDef());
                        blastOutput.setProgram(output.getBlastOutputProgram());
                        blastOutput.setVersion(output.getBlastOutputVersion());
                        blastOutput.setReference(output.getBlastOutputReference());
                        blastOutput.setDb(output.getBlastOutputDb());
                        // Query ID and definition come from the iteration, but the query sequence
                        // comes from the top-level element, so every output in the list gets the
                        // same value.
                        blastOutput.setQuerySeq(output.getBlastOutputQuerySeq());
                        if (blastOutputParam != null) {
                            // A new BlastParameters is built for each output from the same
                            // parameters element.
                            blastOutput.setParam(toParameters(blastOutputParam.getParameters()));
                        }
                    } catch (NumberFormatException e) {
                        throw passThrough(e);
                    }
                    try {
                        if (blastOutputMbstat != null) {
                            blastOutput.setMbstat(toStatistics(blastOutputMbstat.getStatistics()));
                        }
                    } catch (NumberFormatException e) {
                        throw passThrough(e);
                    }
                    blastOutput.addIteration(iteration);
                    // Outputs are added in iteration order, so the list's index matches the
                    // position of the iteration in the XML.
                    blastOutputs.add(blastOutput);
                }
            }
        }


        // Returns an empty list when the XML has no iterations element or no iterations in it.
        return blastOutputs;
    }

    /**
     * Maps the Blast XML output to a single Clc blast output for the given query sequence.
     */
    public static com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput toBlastOutput(BlastOutput output, String referenceId, Sequence sequence) {
        com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput blastOutput;
        if (sequence == null) {
            blastOutput = new com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput(referenceId);
        } else {
            blastOutput = new com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput(referenceId, sequence);
        }
        blastOutput.setProgram(output.getBlastOutputProgram());
        blastOutput.setVersion(output.getBlastOutputVersion());
        blastOutput.setReference(output.getBlastOutputReference());
        blastOutput.setDb(output.getBlastOutputDb());
        blastOutput.setQueryID(output.getBlastOutputQueryID());
        blastOutput.setQueryDef(output.getBlastOutputQueryDef());
        // An absent or unparsable query length becomes 0. For example, "350" gives 350 and "abc"
        // gives 0.
        blastOutput.setQueryLen(toInt(output.getBlastOutputQueryLen()));
        blastOutput.setQuerySeq(output.getBlastOutputQuerySeq());
        BlastOutputParam blastOutputParam = output.getBlastOutputParam();
        try {
            if (blastOutputParam != null) {
                blastOutput.setParam(toParameters(blastOutputParam.getParameters()));
            }
        } catch (NumberFormatException e) {
            throw passThrough(e);
        }
        final BlastOutputIterations blastOutputIterations = output.getBlastOutputIterations();
        if (blastOutputIterations != null) {
            List<Iteration> iterations = blastOutputIterations.getIteration();
            if (iterations != null) {
                for (Iterator<Iteration> j = iterations.iterator(); j.hasNext(); ) {
                    Iteration iteration = j.next();
                    // Every iteration is added to this one output. Each iteration keeps its own
                    // query ID, definition and length.
                    blastOutput.addIteration(toIteration(iteration, blastOutput));
                }
            }
            // Read only inside this branch, so the mbstat statistics stay unset when the XML has
            // no iterations element.
            BlastOutputMbstat blastOutputMbstat = output.blastOutputMbstat;
            try {
                if (blastOutputMbstat != null) {
                    blastOutput.setMbstat(toStatistics(blastOutputMbstat.getStatistics()));
                }
            } catch (NumberFormatException e) {
                throw passThrough(e);
            }
        }
        return blastOutput;
    }

    private static BlastStatistics toStatistics(Statistics statistics) {
        BlastStatistics stat = new BlastStatistics();
        try {
            if (statistics != null) {
                stat.setDbNum(toInt(statistics.getStatisticsDbNum()));
                stat.setDbLen(toLong(statistics.getStatisticsDbLen()));
                stat.setHspLen(toInt(statistics.getStatisticsHspLen()));
                stat.setEffSpace(toDouble(statistics.getStatisticsEffSpace()));
                stat.setKappa(toDouble(statistics.getStatisticsKappa()));
                stat.setLambda(toDouble(statistics.getStatisticsLambda()));
                stat.setEntropy(toDouble(statistics.getStatisticsEntropy()));
            }
        } catch (NumberFormatException e) {
            throw passThrough(e);
        }
        return stat;
    }

    /**
     * Any exception from parsing, including null input, gives 0. For example, "12a" gives 0, and a
     * value beyond the long range also gives 0.
     */
    private static long toLong(String value) {
      try {
        return Long.parseLong(value);
      } catch( Exception e) { }
      return 0l;
    }

    /**
     * Same rule as toLong, but for int. A value above Integer.MAX_VALUE, such as "3000000000",
     * gives 0.
     */
    private static int toInt(String value) {
      try {
        return Integer.parseInt(value);
      } catch( Exception e) { }
      return 0;
    }

    /**
     * Null is checked first, and an unparsable value keeps the initial 0.0. For example, "1e-5"
     * gives 0.00001 and "n/a" gives 0.0.
     */
    private static double toDouble(String value)  {
        double r = 0.0;
        try {
            if (value != null) {
                r = Double.parseDouble(value);
            }
        } catch (NumberFormatException e) {
        }
        return r;
    }

    /**
     * The output is passed down only so that toHsp can attach failure annotations to it. Hits are
     * added in XML order.
     */
    private static BlastIteration toIteration(Iteration iteration, com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput output) {
        BlastIteration iter = new BlastIteration();
        iter.setIterNum(toInt(iteration.getIterationIterNum()));
        iter.setQueryID(iteration.getIterationQueryID());
        iter.setQueryDef(iteration.getIterationQueryDef());
        iter.setQueryLen(toInt(iteration.getIterationQueryLen()));

        IterationHits iterationHits = iteration.getIterationHits();
        if (iterationHits != null) {
            List<Hit> hits = iterationHits.getHit();
            if (hits != null) {
                // Each hit is converted in full, with its HSPs, before it is added to the
                // iteration.
                for (Iterator<Hit> k = hits.iterator(); k.hasNext(); ) {
                    Hit hit = k.next();
                    iter.addHit(toHit(hit, output));
                }
            }
        }
        IterationStat iterationStat = iteration.getIterationStat();
        try {
            if (iterationStat != null) {
                iter.setStat(toStatistics(iterationStat.getStatistics()));
            }
        } catch (NumberFormatException e) {
            throw passThrough(e);
        }
        iter.setMessage(iteration.getIterationMessage());
        return iter;
    }

    private static BlastHit toHit(Hit hit, com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput output) {
        BlastHit h = new BlastHit();
        // Hit number and length become 0 when missing or not numeric. Text fields are copied as
        // they are.
        h.setNum(toInt(hit.getHitNum()));
        h.setId(hit.getHitId());
        h.setDef(hit.getHitDef());
        h.setAccession(hit.getHitAccession());
        h.setLen(toInt(hit.getHitLen()));
        HitHsps hitHsps = hit.getHitHsps();
        if (hitHsps != null) {
            List<Hsp> hsps = hitHsps.getHsp();
            if (hsps != null) {
                for (Iterator<Hsp> k2 = hsps.iterator(); k2.hasNext(); ) {
                    Hsp hsp = k2.next();
                    // Any exception while converting one HSP is logged, and that HSP is skipped.
                    // The hit is still returned with the HSPs that converted.
                    try {
                        h.addHsp(toHsp(hsp, h, output));
                    } catch (Exception e) {
                        logger.error("", e);
                    }
                }
            }

        }
        return h;
    }

    /**
     * Numeric fields default to 0 or 0.0 when missing. The alignment strings are copied first so
     * that their lengths can be compared.
     */
    private static BlastHsp toHsp(Hsp hsp, BlastHit h, com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput output) {
        BlastHsp blastHsp = new BlastHsp();
        blastHsp.setNum(toInt(hsp.getHspNum()));
        blastHsp.setBitScore(toDouble(hsp.getHspBitScore()));
        blastHsp.setScore(toDouble(hsp.getHspScore()));
        blastHsp.setEvalue(toDouble(hsp.getHspEvalue()));
        blastHsp.setQueryFrom(toInt(hsp.getHspQueryFrom()));
        blastHsp.setQueryTo(toInt(hsp.getHspQueryTo()));
        blastHsp.setHitFrom(toInt(hsp.getHspHitFrom()));
        blastHsp.setHitTo(toInt(hsp.getHspHitTo()));
        blastHsp.setPatternFrom(toInt(hsp.getHspPatternFrom()));
        blastHsp.setPatternTo(toInt(hsp.getHspPatternTo()));
        blastHsp.setQueryFrame(toInt(hsp.getHspQueryFrame()));
        blastHsp.setHitFrame(toInt(hsp.getHspHitFrame()));
        blastHsp.setIdentity(toInt(hsp.getHspIdentity()));
        blastHsp.setPositive(toInt(hsp.getHspPositive()));
        blastHsp.setGaps(toInt(hsp.getHspGaps()));
        blastHsp.setAlignLen(toInt(hsp.getHspAlignLen()));
        blastHsp.setDensity(toInt(hsp.getHspDensity()));
        blastHsp.setQseq(hsp.getHspQseq());
        blastHsp.setHseq(hsp.getHspHseq());
        blastHsp.setMidline(hsp.getHspMidline());
        // The query and hit alignment strings must be the same length. For example, a hit
        // alignment of 10 characters against a query alignment of 9 is rejected.
        if (blastHsp.getHseq().length() != blastHsp.getQseq().length()) {
            String msg = "Failure to add HSP to HIT: " + h.getAccession() + ". length(hSeq) != length(qSeq). " + blastHsp.getHseq().length() + " != " + blastHsp.getQseq().length();
            Object failureAnnotation = output.getAnnotation("failure");
            // The annotation accumulates all failures; the exception carries only this one
            String failureMessage = msg;
            if (failureAnnotation != null) {
                // The newest message is put first, ahead of earlier ones. After failures A and
                // then B, the annotation reads "B", a newline, then "A".
                failureMessage += "\n" + failureAnnotation.toString();
            }
            output.addAnnotation("failure", failureMessage);
            // Thrown after the annotation is updated. toHit catches it, so this HSP is left out
            // while the rest of the hit is kept.
            throw new RuntimeException(msg);
        }
        return blastHsp;
    }


    /**
     * The parameters element is used without a null check, so callers pass it only when its
     * enclosing element is present. Expect and inclusion thresholds parse to 0.0, and the scoring
     * values parse to 0, when absent.
     */
    private static BlastParameters toParameters(Parameters parameters) {
        BlastParameters param = new BlastParameters();
        param.setMatrix(parameters.getParametersMatrix());
        param.setExpect(toDouble(parameters.getParametersExpect()));
        param.setInclude(toDouble(parameters.getParametersInclude()));
        param.setScMatch(toInt(parameters.getParametersScMatch()));
        param.setScMismatch(toInt(parameters.getParametersScMismatch()));
        param.setGapOpen(toInt(parameters.getParametersGapOpen()));
        param.setGapExtend(toInt(parameters.getParametersGapExtend()));
        param.setFilter(parameters.getParametersFilter());
        param.setPattern(parameters.getParametersPattern());
        param.setEntrezQuery(parameters.getParametersEntrezQuery());
        return param;
    }

    private static NumberFormatException passThrough(NumberFormatException e) {
        // Returns the exception unchanged so the caller can rethrow it
        return e;
    }

}
