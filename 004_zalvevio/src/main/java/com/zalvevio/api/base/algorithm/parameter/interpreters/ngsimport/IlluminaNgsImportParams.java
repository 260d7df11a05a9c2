/*
 * Defines the Illumina-specific import options on top of the read-orientation parameters:
 * failed-read removal, quality-score encoding, MiSeq demultiplexing, trimming and lane joining.
 * For each encoding, QualityScoreType holds the accepted byte range used to validate quality data,
 * plus an optional trimming rule. createKeyChecker wraps the inherited checker so that the trim
 * option is enabled only when the chosen encoding is ILLUMINA_TRIM. Validation is left to the
 * parent checker.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;

import java.util.Collection;

/**
 * Provides Keys and behavior for importing paired Illumina reads. Does not
 * guarantee that the input fastq file are in fact paired.
 */
public class IlluminaNgsImportParams extends NgsImportParamsReadOrientation
{
    public static final String CLASS_KEY = "IlluminaNgsImportParams";
    public static final String REMOVE_FAILED_READS_DESCRIPTION = "Fastq files specify whether a read passed the quality filter or not. This option makes it possible to ignore these reads during import.";
    public static final String MISEQ_DEMULTIPLEXING_DESCRIPTION = "The first line of each read often includes an index sequence or sample number. This option produces one output for each unique index or sample.";
    public static final String MERGE_LANES_DESCRIPTION = "Files originating from the same sample, but different lanes on the instrument, will be joined on import";
    public static final String TRIM_DESCRIPTION = "<html><div>Only for <i>Illumina pipeline 1.5 to 1.7:</i> the fastq files from these pipelines contain trimming information.<br>Select this option if you want to trim the reads.</div></html>";

    /**
     * The group passes through getGroupOrHidden, so a subclass can move all Illumina options into
     * the hidden group by overriding that one method.
     */
    protected final ParameterGroup illuminaGroup = getGroupOrHidden(ParameterGroup.childOf(topGroup, "Illumina options"));
    public final BooleanKey useQSeqFilter = Keys.newBooleanKey(this, "useQSeqFilter").
            describedAs(REMOVE_FAILED_READS_DESCRIPTION).
            labelled("Remove failed reads").
            withOptionKey("discard-failed-reads").
            defaultsTo(true).
            inGroup(illuminaGroup).done();

    public final EnumKey<QualityScoreType> qualityScore = Keys.newEnumKey(this, "qualityScore", QualityScoreType.class).
            withOptionKey("quality-score").
            describedAs("Quality scores").labelled("Quality scores").
            inGroup(illuminaGroup).
            defaultsTo(QualityScoreType.SANGER).done();

    public final BooleanKey miSeqDemultiplexing = Keys.newBooleanKey(this, "miSeqDemultiplexing").
            withOptionKey("miseq-demultiplexing").
            describedAs(MISEQ_DEMULTIPLEXING_DESCRIPTION).
            labelled("MiSeq de-multiplexing").
            inGroup(illuminaGroup).
            defaultsTo(false).done();

    public final BooleanKey illuminaTrim = Keys.newBooleanKey(this, "illuminaTrim").
            withOptionKey("illumina-trim").
            describedAs(TRIM_DESCRIPTION).
            labelled("Trim reads").
            inGroup(illuminaGroup).
            defaultsTo(false).done();


    public final BooleanKey joinLanes = Keys.newBooleanKey(this, "joinLanes")
            .withOptionKey("join-lanes")
            .describedAs(MERGE_LANES_DESCRIPTION)
            .labelled("Join reads from different lanes")
            .inGroup(illuminaGroup)
            .defaultsTo(false)
            .done();



    public IlluminaNgsImportParams(AlgoParameters p)
    {
        super(p, FileFilters.createIlluminaFileFilter());

        // Field initializers have run once super returns, so every key exists here; registering
        // them makes them part of getKeyObjects, setToDefault and the key-name sets.
        keys.addKeys(useQSeqFilter, qualityScore, miSeqDemultiplexing, illuminaTrim, joinLanes);
    }

    /**
     * The PhredOffset basically determines what basecalls in a fastq file are valid.
     * Thus, it also controls the validation of fastq files and is needed for the import validation.
     */
    public enum QualityScoreType
    {
        SANGER("NCBI/Sanger or Illumina Pipeline 1.8 and later", 33, 93),
        ILLUMINA_OLD("Illumina Pipeline 1.2 and earlier", 55, 104),
        ILLUMINA_PHRED("Illumina Pipeline 1.3 and 1.4", 64, 104),
        /**
         * ILLUMINA_TRIM is the only constant that overrides trim and willTrim.
         */
        ILLUMINA_TRIM("Illumina Pipeline 1.5 to 1.7", 66, 104)
                {
                    @Override
                    public DoubleInt trim(byte[] basecalls)
                    {
                        // Skips leading values of 2 or below, then trailing ones, and returns the
                        // kept range as a start and an exclusive end. For {2, 1, 70, 80, 2}, s
                        // stops at 2 and e at 4, giving (2, 4).
                        int s = 0;
                        while (s < basecalls.length && basecalls[s] <= 2)
                        {
                            s++;
                        }

                        // read is all bad
                        if (s == basecalls.length)
                        {
                            // Returning early keeps the backward scan from reaching 0, which would
                            // give an inverted range such as (n, 0); an empty array also ends
                            // here.
                            return new DoubleInt(0, 0);
                        }

                        int e = basecalls.length;
                        // basecalls[e - 1] is checked because e is exclusive. A kept value must
                        // exist, since s < length, so the loop stops at or after s + 1.
                        while (e > 0 && basecalls[e - 1] <= 2)
                        {
                            e--;
                        }

                        return new DoubleInt(s, e);
                    }

                    @Override
                    public boolean willTrim(){ return true; }
                };


        private final String desc;

        /**
         * Inclusive bounds for valid; one byte outside min..max makes the whole array invalid, so
         * SANGER rejects 94.
         */
        private int min;
        private int max;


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
         * An empty array is valid. Java bytes are signed, so any raw value above 127 reads as
         * negative and fails the min check.
         */
        public boolean valid(byte[] basecalls)
        {
            for (byte b : basecalls)
            {
                if (b < min || b > max)
                {
                    return false;
                }
            }
            return true;
        }

        /**
         * The default keeps the whole read: start 0, with the exclusive end at its length.
         */
        public DoubleInt trim(byte[] basecalls)
        {
            return new DoubleInt(0, basecalls.length);
        }

        public boolean willTrim() { return false; };
    }


    @Override
    public KeyChecker createKeyChecker(ApplicationContext context)
    {
        // Returns an anonymous caching checker that delegates everything to the superclass checker
        // except the enabled state of illuminaTrim.
        return new CachingKeyChecker(getAlgoParameters())
        {
            // Built once per checker from the context captured by createKeyChecker and shared by
            // both overrides.
            private final KeyChecker superKeyChecker = IlluminaNgsImportParams.super.createKeyChecker(context);


            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection sel, Activity activity) throws InterruptedException
            {
                // Keys are matched by their string key, not by identity. The trim option follows
                // the current quality-score value, so it is enabled only while ILLUMINA_TRIM is
                // selected.
                if (key.getKey().equals(illuminaTrim.getKey()))
                {
                    return qualityScore.get().equals(QualityScoreType.ILLUMINA_TRIM);
                }

                return superKeyChecker.isEnabled(key, sel, activity);
            }


            @Override
            public void validate(Collection<? extends Key<?>> toValidate, AlgoInputSelection inputSelection, ParameterValidationHandler handler, Activity activity) throws InterruptedException
            {
                // The whole collection goes to the parent checker unchanged; no Illumina-specific
                // rules are added.
                superKeyChecker.validate(toValidate, inputSelection, handler, activity);
            }
        };
    }
}
