/*
 * Converts an unmarshalled BLAST XML tree into the application's BlastOutput objects. map splits a
 * multi-query result into one output per iteration, pairing each iteration with the next sequence
 * from the query iterator. mapPSI folds every iteration of one result into a single output. Both
 * descend through mapIteration, mapHit and mapHsp, and numeric strings are parsed leniently, with
 * bad or missing text becoming zero. An HSP whose aligned query and hit strings differ in length
 * is dropped: mapHsp records a "failure" annotation on the output and throws, and mapHit logs the
 * error and skips that HSP.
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

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.slf4j.Logger;

public final class BlastOutputMapper {


    /**
     * Used only by mapHit, to log HSPs that mapHsp rejected.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo,
            "BlastOutputMapper");

    /**
     * Holds no state; every member is static.
     */
    private BlastOutputMapper() {
    }

    /**
     * Returns an empty list when the iterations block or its list is absent. Otherwise next() is
     * called once per iteration without hasNext, so the iterator must yield at least as many
     * sequences as there are iterations, or a NoSuchElementException ends the mapping.
     */
    public static List<com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput> map(BlastOutput bo, String rid,
            final Iterator<? extends BasicSequence> query) {
        List<com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput> resList = new ArrayList<com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput>();
        BlastOutputMbstat blastOutputMbstat = bo.blastOutputMbstat;
        BlastOutputIterations blastOutputIterations = bo.getBlastOutputIterations();
        BlastOutputParam blastOutputParam = bo.getBlastOutputParam();
        if (blastOutputIterations == null) {
            return resList;
        }
        List<Iteration> iterationList = blastOutputIterations.getIteration();
        if (iterationList == null) {
            return resList;
        }
        // Cleaned once before the loop, so every output shares the same reference string.
        String blastOutputReference = bo.getBlastOutputReference();
        // the &auml; entity in the reference fails the xml parsing
        blastOutputReference = blastOutputReference.replaceAll("&auml;", "a");

        for (int i = 0; i < iterationList.size(); i++) {
            // Iteration i is paired with the i-th query, so the iterator's order must match the
            // iteration order in the XML.
            BasicSequence basicSequence = query.next();
            Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(basicSequence);
            com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput res;
            // With no sequence, the output gets only the rid, and only then is the query length
            // copied from the iteration.
            if (sequence == null)
                res = new com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput(rid);
            else
                res = new com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput(rid, sequence);
            BlastIteration mapIteration = mapIteration(iterationList.get(i), res);
            // Dropping the list's reference lets each JAXB iteration be collected while later ones
            // are mapped; afterwards the list holds nulls, so the same tree cannot be passed to
            // map twice.
            iterationList.set(i, null); // help jaxb gc

            if (sequence == null)
                res.setQueryLen(mapIteration.getQueryLen());
            res.setQueryID(mapIteration.getQueryID());
            res.setQueryDef(mapIteration.getQueryDef());

            // Header fields come from the shared root and repeat on every output, while param and
            // mbstat are mapped anew, giving each output its own objects.
            res.setProgram(bo.getBlastOutputProgram());
            res.setVersion(bo.getBlastOutputVersion());
            res.setReference(blastOutputReference);
            res.setDb(bo.getBlastOutputDb());
            res.setQuerySeq(bo.getBlastOutputQuerySeq());

            if (blastOutputParam != null)
                res.setParam(mapBlastParam(blastOutputParam.getParameters()));
            if (blastOutputMbstat != null)
                res.setMbstat(mapMbstat(blastOutputMbstat.getStatistics()));
            res.addIteration(mapIteration);

            resList.add(res);
        }
        return resList;
    }

    /**
     * Builds a single output holding all iterations; the query id, definition and length come from
     * the root header rather than from an iteration, and the reference is copied without the
     * entity replacement map applies.
     */
    public static com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput mapPSI(BlastOutput bo, String rid,
            Sequence sequence) {
        com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput res;
        if (sequence == null)
            res = new com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput(rid);
        else
            res = new com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput(rid, sequence);

        // first add the "header"
        res.setProgram(bo.getBlastOutputProgram());
        res.setVersion(bo.getBlastOutputVersion());
        res.setReference(bo.getBlastOutputReference());
        res.setDb(bo.getBlastOutputDb());
        res.setQueryID(bo.getBlastOutputQueryID());
        res.setQueryDef(bo.getBlastOutputQueryDef());
        // A missing or unparseable length becomes 0.
        res.setQueryLen(stringToInt(bo.getBlastOutputQueryLen()));
        res.setQuerySeq(bo.getBlastOutputQuerySeq());

        // then add param
        BlastOutputParam blastOutputParam = bo.getBlastOutputParam();
        if (blastOutputParam != null)
            res.setParam(mapBlastParam(blastOutputParam.getParameters()));

        // then add iterations and stats
        BlastOutputIterations blastOutputIterations = bo.getBlastOutputIterations();
        if (blastOutputIterations != null)
            {
                List<Iteration> iterationList = blastOutputIterations.getIteration();
                if (iterationList != null)
                    for (Iteration iter : iterationList)
                        res.addIteration(mapIteration(iter, res));
                // Overall statistics are read only inside the iterations block, so a result with
                // no iterations element gets no mbstat even if one is present.
                BlastOutputMbstat blastOutputMbstat = bo.blastOutputMbstat;
                if (blastOutputMbstat != null)
                    res.setMbstat(mapMbstat(blastOutputMbstat.getStatistics()));
            }
        return res;
    }

    /**
     * A null Statistics still yields a BlastStatistics object with default fields, never null; it
     * serves both overall and per-iteration stats.
     */
    private static com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastStatistics mapMbstat(Statistics s) {
        com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastStatistics res = new com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastStatistics();
        if (s != null)
            {
                res.setDbNum(stringToInt(s.getStatisticsDbNum()));
                res.setDbLen(stringToLong(s.getStatisticsDbLen()));
                res.setHspLen(stringToInt(s.getStatisticsHspLen()));
                res.setEffSpace(stringToDouble(s.getStatisticsEffSpace()));
                res.setKappa(stringToDouble(s.getStatisticsKappa()));
                res.setLambda(stringToDouble(s.getStatisticsLambda()));
                res.setEntropy(stringToDouble(s.getStatisticsEntropy()));
            }
        return res;
    }

    /**
     * Any exception gives 0: null, "12x" and out-of-range values such as "99999999999999999999"
     * all map to 0, indistinguishable from a real zero.
     */
    private static long stringToLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same rule for int: "3000000000" exceeds the int range, throws inside parseInt, and becomes
     * 0.
     */
    private static int stringToInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parses a double, giving 0 for null or unparseable input.
     */
    private static double stringToDouble(String s) {
        // Only NumberFormatException is caught, because null is screened before parsing; "1e-5"
        // parses to 1.0E-5.
        double ret = 0.0;
        try {
            if (s != null)
                ret = Double.parseDouble(s);
        } catch (java.lang.NumberFormatException e) {
        }
        return ret;
    }

    /**
     * Unmarshalling never yields null, because bad or missing text becomes 0; marshalling maps
     * null back to null. The adapter holds no state, so one shared INSTANCE is enough.
     */
    static final class IntToStringXmlAdapter extends
            XmlAdapter<String, Integer> {
        static final IntToStringXmlAdapter INSTANCE = new IntToStringXmlAdapter();

        @Override
        public Integer unmarshal(String s) throws Exception {
            return stringToInt(s);
        }

        @Override
        public String marshal(Integer v) throws Exception {
            return (v != null) ? Integer.toString(v) : null;
        }
    }

    /**
     * Mirrors the int adapter for doubles, with the same rule that bad or missing text unmarshals
     * to 0.0.
     */
    static final class DoubleToStringXmlAdapter extends
            XmlAdapter<String, Double> {
        static final DoubleToStringXmlAdapter INSTANCE = new DoubleToStringXmlAdapter();

        @Override
        public Double unmarshal(String s) throws Exception {
            return stringToDouble(s);
        }

        @Override
        public String marshal(Double v) throws Exception {
            return (v != null) ? Double.toString(v) : null;
        }
    }

    /**
     * The owning output is passed down only so mapHsp can annotate failures on it; missing hits or
     * stats leave those fields unset.
     */
    private static BlastIteration mapIteration(Iteration i,
            com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput bo) {
        BlastIteration res = new BlastIteration();
        res.setIterNum(stringToInt(i.getIterationIterNum()));
        res.setQueryID(i.getIterationQueryID());
        res.setQueryDef(i.getIterationQueryDef());
        res.setQueryLen(stringToInt(i.getIterationQueryLen()));

        IterationHits iterationHits = i.getIterationHits();
        if (iterationHits != null) {
            List<Hit> hitList = iterationHits.getHit();
            if (hitList != null) {
                for (Hit hit : hitList) {
                    res.addHit(mapHit(hit, bo));
                }

            }
        }

        IterationStat iterationStat = i.getIterationStat();
        if (iterationStat != null)
            res.setStat(mapMbstat(iterationStat.getStatistics()));

        res.setMessage(i.getIterationMessage());
        return res;
    }

    /**
     * Each HSP is mapped on its own, so one bad HSP does not lose the hit: three HSPs with the
     * second mismatched leave two on the hit.
     */
    private static BlastHit mapHit(Hit hit, com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput bo) {
        BlastHit res = new BlastHit();
        res.setNum(stringToInt(hit.getHitNum()));
        res.setId(hit.getHitId());
        res.setDef(hit.getHitDef());
        res.setAccession(hit.getHitAccession());
        res.setLen(stringToInt(hit.getHitLen()));

        HitHsps hitHsps = hit.getHitHsps();
        if (hitHsps != null) {
            List<Hsp> hspList = hitHsps.getHsp();
            if (hspList != null) {
                for (Hsp hsp : hspList) {
                    try {
                        res.addHsp(mapHsp(hsp, res, bo));
                    } catch (Exception e) {
                        // The catch covers any exception from mapHsp, not only the length check,
                        // and each dropped HSP is logged with an empty message.
                        LOGGER.error("", e);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Copies the HSP's values directly without string parsing, then checks that both aligned
     * strings have the same length.
     */
    private static BlastHsp mapHsp(Hsp h, BlastHit from,
            com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput bo) {
        BlastHsp res = new BlastHsp();

        res.setNum(h.getHspNum());
        res.setBitScore(h.getHspBitScore());
        res.setScore(h.getHspScore());
        res.setEvalue(h.getHspEvalue());
        res.setQueryFrom(h.getHspQueryFrom());
        res.setQueryTo(h.getHspQueryTo());
        res.setHitFrom(h.getHspHitFrom());
        res.setHitTo(h.getHspHitTo());
        res.setPatternFrom(h.getHspPatternFrom());
        res.setPatternTo(h.getHspPatternTo());
        res.setQueryFrame(h.getHspQueryFrame());
        res.setHitFrame(h.getHspHitFrame());
        res.setIdentity(h.getHspIdentity());
        res.setPositive(h.getHspPositive());
        res.setGaps(h.getHspGaps());
        res.setAlignLen(h.getHspAlignLen());
        res.setDensity(h.getHspDensity());
        res.setQseq(h.getHspQseq());
        res.setHseq(h.getHspHseq());
        res.setMidline(h.getHspMidline());

        // check sequences
        if (res.getHseq().length() != res.getQseq().length()) {
            // the aligned sequences differ in length, so the alignment is not
            // valid: record the failure on the output and throw an exception
            String message = "Failure to add HSP to HIT: " + from.getAccession()
                    + ". length(hSeq) != length(qSeq). " + res.getHseq().length() + " != "
                    + res.getQseq().length();
            // Failures accumulate under one key, with the newest message first and earlier ones
            // after a newline.
            Object annotation = bo.getAnnotation("failure");
            String err = message;
            if (annotation != null)
                err = err + "\n" + annotation.toString();
            bo.addAnnotation("failure", err);
            // The exception is thrown after the annotation is stored, so the output keeps the
            // record even though mapHit swallows the exception.
            throw new RuntimeException(message);
        }

        return res;
    }

    /**
     * Numeric fields are parsed leniently, so an expect of "10" becomes 10.0 and a missing
     * gap-open becomes 0; the text fields are copied as they are.
     */
    private static BlastParameters mapBlastParam(Parameters p) {
        BlastParameters res = new BlastParameters();

        res.setMatrix(p.getParametersMatrix());
        res.setExpect(stringToDouble(p.getParametersExpect()));
        res.setInclude(stringToDouble(p.getParametersInclude()));
        res.setScMatch(stringToInt(p.getParametersScMatch()));
        res.setScMismatch(stringToInt(p.getParametersScMismatch()));
        res.setGapOpen(stringToInt(p.getParametersGapOpen()));
        res.setGapExtend(stringToInt(p.getParametersGapExtend()));
        res.setFilter(p.getParametersFilter());
        res.setPattern(p.getParametersPattern());
        res.setEntrezQuery(p.getParametersEntrezQuery());

        return res;
    }
}
